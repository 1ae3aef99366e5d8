package com.talvovia.finaletools;

/**
 * Baseline of the expressions placed above the notes; everything is inherited from Baseline.
 */
final class ExprBaselineAbove extends Baseline {
    public ExprBaselineAbove(Pdk pdk) {
        // Only the Extag passed here sets this apart from the below-staff baseline.
        super(pdk, Extag.XDT_EXPR_BASELINE_ABOVE);
    }
}
