package com.talvovia.finaletools;

/**
 * Single bits of ScoreExpression's flag word, so they combine with OR.
 */
interface ScoreExpression$Flags {
  /** The expression is a shape expression (else a text expression). */
  public static final short SHAPE_OBJECT = 1;
  /** The expression shows on the staves of a staff list (else on the top staff). */
  public static final short LIST_INST = 2;
  /** The expression's position is measured from the start of the measure. */
  public static final short VECTOR_START = 4;
}
