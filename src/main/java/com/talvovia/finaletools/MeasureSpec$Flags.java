package com.talvovia.finaletools;

/** Bits of a measure's flag word. */
interface MeasureSpec$Flags {
  /** The measure holds score expressions. */
  public static final short DYNAM = 0x0001;
  /** The measure holds repeat marks (text repeats) that jumps lead to. */
  public static final short REPEATS = 0x0002;
  /** A multimeasure rest is broken at this measure. */
  public static final short BREAK_REST = 0x0004;
  /** The right barline's style: one of the MeasureSpec$Barline values. */
  public static final short BARLINE_BITS = 0x00F0;
  /** A forward repeat bar at the measure's start. */
  public static final short FOR_REP_BAR = 0x0100;
  /** A backward repeat bar at the measure's end. */
  public static final short BACK_REP_BAR = 0x0200;
  /** The measure starts or ends an ending (its repeat records say which). */
  public static final short BAR_ENDING = 0x0400;
  /** All the repeat bits. */
  public static final short REPT_BITS = FOR_REP_BAR | BACK_REP_BAR | BAR_ENDING;
}
