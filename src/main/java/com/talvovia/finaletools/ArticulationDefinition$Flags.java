package com.talvovia.finaletools;

/**
 * Single-bit masks for ArticulationDefinition's flag; they combine and are set or cleared one at a
 * time through setFlagBit.
 */
interface ArticulationDefinition$Flags {
  /** The main symbol is the one used above the note. */
  public static final short ABOVE_SYMBOL = 0x0001;
  /** The main symbol is the one used below the note. */
  public static final short BELOW_SYMBOL = 0x0002;
  /** The mark is moved off staff lines. */
  public static final short AVOID_STAFF_LINES = 0x0004;
  /** The mark is placed outside the staff. */
  public static final short OUTSIDE_STAFF = 0x0008;
  /** The mark is repeated (a trill extension, a tremolo ...). */
  public static final short IMRK_ITERANT = 0x0010;
  /** A repeated mark runs horizontally (else vertically). */
  public static final short HORZ_ITERANT = 0x0020;
}
