package com.talvovia.finaletools;

/**
 * Interface <interface>ChordDef$CapoData</interface> groups definitions used with the Finale ChordDef field CapoData.
 */

public interface ChordDef$CapoData {

    public static final short USE_LOCAL_CAPO   =  (1 << 6);   // Flag-- whether a chord definition uses the capo defn in Preference->Staff->Chord Fretboards
    public static final short CAPO_VALUE       =  0x003F;      // The MIDI value of the capo fret
}
