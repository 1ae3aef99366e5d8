package com.talvovia.finaletools;

/**
 * Interface <interface>ChordDef$Reg</interface> groups definitions used with the Finale ChordDef field Reg.
 */

public interface ChordDef$Reg {
    public static final short PLAY_CHORD       =  (1 <<  7);   // set means chord symbol is allowed to generate playback
    public static final short SHOW_ROOT        =  (1 <<  6);   // set means root of chord symbol always remains displayed
    public static final short PLAY_ROOT        =  (1 <<  5);   // set means the chord root is always played
    public static final short HIDE_FRETBOARD   =  (1 << 14);   // set means the fretboard is hidden
    public static final short SHOW_SUFFIX      =  (1 << 13);   // set means the "suffix" of the chord symbol remains displayed
    public static final short PLAY_FRETBOARD   =  (1 << 12);   // play the fretboard
    public static final short RLBITS           = ((1 << 11)|(1 << 10)|(1 << 9)|(1 << 8));
    public static final short SCALE_NUM        = ((1 <<  4)|(1 << 3)|(1 << 2)|(1 << 1)|(1 << 0));   // The harmonic scale number
    public static final short LOWERCASE        = (short)(1 << 15);   // show the chord in small/lowercase letters
}
