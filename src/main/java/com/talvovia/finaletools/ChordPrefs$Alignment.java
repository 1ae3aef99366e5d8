package com.talvovia.finaletools;

/**
 * This interface handles just alignment.
 */
interface ChordPrefs$Alignment {
    final static short LEFT = 0;
    final static short RIGHT = 1;
    final static short CENTER = 2;
    final static short FULL = 3;
}
