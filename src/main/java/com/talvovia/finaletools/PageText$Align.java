package com.talvovia.finaletools;

/** Alignments of a page text on its page, and of its lines. */
interface PageText$Align {
  /** Horizontal: at the page's left edge, text aligned left. */
  public static final short LEFT = 0;
  /** Horizontal: at the page's centre, text centred. */
  public static final short CENTER = 1;
  /** Horizontal: at the page's right edge, text aligned right. */
  public static final short RIGHT = 2;
  /** Vertical: at the page's top edge. */
  public static final short TOP = 0;
  /** Vertical: at the page's middle. */
  public static final short MIDDLE = 1;
  /** Vertical: at the page's bottom edge. */
  public static final short BOTTOM = 2;
}
