/*
 * Declares eight short constants, numbered 0 through 7, that name chord display styles.
 */
package com.talvovia.finaletools;

/**
 * The values are consecutive and distinct, so each style has its own number.
 */
interface ChordPrefs$ChordStyle {
    final static short NORMAL = 0;
    final static short ROMAN = 1;
    final static short NASHVILLE = 2;
    final static short GERMAN = 3;
    final static short SOLFEGGIO = 4;
    final static short EUROPEAN = 5;
    final static short SCANDINAVIAN = 6;
    final static short NASHVILLE_B = 7;
}
