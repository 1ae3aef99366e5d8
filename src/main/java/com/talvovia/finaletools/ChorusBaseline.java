package com.talvovia.finaletools;

/**
 * Chorus lyric baseline; everything is inherited from LyricBaseline.
 */
final class ChorusBaseline extends LyricBaseline {
    public ChorusBaseline(Pdk pdk, Extag xort, Version version) {
        super(pdk, xort, version);
    }
}
