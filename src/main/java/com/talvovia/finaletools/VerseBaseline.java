package com.talvovia.finaletools;

/**
 * Verse lyric baseline; everything is inherited from LyricBaseline.
 */
final class VerseBaseline extends LyricBaseline {
    /**
     * The record tag comes from the caller instead of being fixed here.
     */
    public VerseBaseline(Pdk pdk, Extag xort, Version version) {
        super(pdk, xort, version);
    }
}
