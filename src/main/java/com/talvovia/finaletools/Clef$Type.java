/*
 * Numeric clef codes 0 to 17. Clef uses them as indexes into its per-code tables, as the value
 * setFromFinale reads and as the value createFinale returns.
 */
package com.talvovia.finaletools;

interface Clef$Type {
  public static final short TREBLE = 0;
  public static final short ALTO = 1;
  public static final short TENOR = 2;
  public static final short BASS = 3;
  public static final short PERCUSSION = 4;
  public static final short TREBLE_8VB = 5;
  public static final short BASS_8VB = 6;
  public static final short BARITONE = 7;
  public static final short FRENCH_VIOLIN = 8;
  public static final short BARITONE_C = 9;
  public static final short MEZZO_SOPRANO = 10;
  public static final short SOPRANO = 11;
  public static final short PERCUSSION_2 = 12;
  public static final short TREBLE_8VA = 13;
  public static final short BASS_8VA = 14;
  public static final short NONE = 15;
  public static final short TAB_1 = 16;
  public static final short TAB_2 = 17;
  /**
   * Clef tests codes against this upper bound before it indexes its 18-entry tables, so any new
   * code past TAB_2 must raise it.
   */
  public static final short MAX_CLEF = TAB_2;
}
