package com.talvovia.finaletools;

/**
 * The instructions a shape is drawn by, and the number of operands each takes
 * from the shape's data, in order.
 */
interface Shape$Instruction {
  /** No operands. */
  public static final short START_OBJECT = 1;
  /** No operands. */
  public static final short STOP_OBJECT = 2;
  /** No operands. */
  public static final short START_GROUP = 3;
  /** No operands. */
  public static final short STOP_GROUP = 4;
  /** Moves the pen, drawing nothing: dx, dy. */
  public static final short RMOVETO = 5;
  /** Sets the font of the characters drawn after it: font, size, efx. */
  public static final short SET_FONT = 6;
  /** Draws a character: its code. */
  public static final short DRAW_CHAR = 7;

  /** The number of operands of each instruction, by its number (1 to 17). */
  public static final short[] OPERANDS = { 0, 0, 0, 0, 0, 2, 3, 1, 1, 2, 6, 6, 2, 2, 1, 3, 0, 0 };
}
