package com.talvovia.finaletools;

/**
 * Baseline of the expressions placed below the notes; everything is inherited from Baseline.
 */
final class ExprBaselineBelow extends Baseline {
    public ExprBaselineBelow(Pdk pdk) {
        // Only the Extag passed here sets this apart from the above-staff baseline.
        super(pdk, Extag.XDT_EXPR_BASELINE_BELOW);
    }
}
