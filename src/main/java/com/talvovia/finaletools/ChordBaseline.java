package com.talvovia.finaletools;

/**
 * Baseline of the chord symbols; everything is inherited from Baseline.
 */
final class ChordBaseline extends Baseline {
    public ChordBaseline(Pdk pdk) {
        // Only the chord-baseline tag is chosen here.
        super(pdk, Extag.XDT_CHORD_BASELINE);
    }
}
