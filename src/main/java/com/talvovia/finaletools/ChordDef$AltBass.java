package com.talvovia.finaletools;

/**
 * Interface <interface>ChordDef$AltBass</interface> groups definitions used with the Finale ChordDef field AltBass.
 */

public interface ChordDef$AltBass {
    public static final short DOWNSIDE_BIT     =  (1 <<  7);
    public static final short SUBTEXT_BIT      =  (1 << 14);   // chord suffix is centered and in a smaller size
    public static final short SHOW_ALT_BASS    =  (1 <<  6);
    public static final short PLAY_ALT_BASS    =  (1 <<  5);
}
