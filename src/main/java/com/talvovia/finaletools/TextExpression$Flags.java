package com.talvovia.finaletools;

/**
 * Bits of TextExpression.flag, set and cleared through setFlagBit.
 */
interface TextExpression$Flags {
  /** The expression has an enclosure (OT_TEXT_EXP_ENCLOSURE at the expression's cmper). */
  public static final short NEW_ENCLOSURE = 1;
}
