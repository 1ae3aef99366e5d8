package com.talvovia.finaletools;

/**
 * Baseline of the fretboards; everything is inherited from Baseline.
 */
final class FretboardBaseline extends Baseline {
    /**
     * This only picks the fretboard baseline tag.
     */
    public FretboardBaseline(Pdk pdk) {
        super(pdk, Extag.XDT_FRETBOARD_BASELINE);
    }
}
