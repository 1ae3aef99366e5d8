package com.talvovia.finaletools;

/**
 * Interface <interface>ChordDef$FbData</interface> groups definitions used with the Finale ChordDef field FbData.
 */

public interface ChordDef$FbData {

    public static final short USE_FRET_FONT    =  (short)(1 << 15);
    public static final short FRET_INCI        =  0x7FFF;
}
