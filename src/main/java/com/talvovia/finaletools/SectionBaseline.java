package com.talvovia.finaletools;

/**
 * Section lyric baseline; everything is inherited from LyricBaseline.
 */
final class SectionBaseline extends LyricBaseline {
    /**
     * Hands pdk, xort and version unchanged to LyricBaseline.
     */
    public SectionBaseline(Pdk pdk, Extag xort, Version version) {
        super(pdk, xort, version);
    }
}
