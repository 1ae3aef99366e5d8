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
  /** Sets the width of lines: the width. */
  public static final short LINE_WIDTH = 8;
  /** Draws a line: dx, dy. */
  public static final short RLINETO = 9;
  /** Draws a curve: dx1, dy1, dx2, dy2, dx, dy. */
  public static final short CURVETO = 10;
  /** Draws a slur: dx1, dy1, dx2, dy2, dx, dy. */
  public static final short SLUR = 11;
  /** Draws a rectangle: width, height. */
  public static final short RECTANGLE = 12;
  /** Draws an ellipse: width, height. */
  public static final short ELLIPSE = 13;
  /** Draws a bracket: its kind. */
  public static final short BRACKET = 14;
  /** Draws a graphic: width, height, the graphic's number. */
  public static final short EXTERNAL_GRAPHIC = 15;
  /** No operands. */
  public static final short STROKE = 16;
  /** No operands. */
  public static final short FILL = 17;

  /** The number of operands of each instruction, by its number. */
  public static final short[] OPERANDS = { 0, 0, 0, 0, 0, 2, 3, 1, 1, 2, 6, 6, 2, 2, 1, 3, 0, 0 };
}
