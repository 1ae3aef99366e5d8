package com.talvovia.finaletools;

/**
 * Chorus lyric baseline adjustment; everything is inherited from LyricBaseline.
 */
final class ChorusBaselineAdjust extends LyricBaseline {
    public ChorusBaselineAdjust(Pdk pdk, Version version) {
        super(pdk, Extag.XDT_CHORUS_BASELINE_ADJUST_2007, version);
    }
}
