package com.talvovia.finaletools;

/** The right barline styles, as they sit in MeasureSpec$Flags.BARLINE_BITS. */
interface MeasureSpec$Barline {
  /**
   * Styles sit in bits 4 to 7; shifted down by 4, they index MeasureSpec.XML_BARLINES.
   */
  public static final short NONE = 0x0000;
  public static final short NORMAL = 0x0010;
  public static final short DOUBLE = 0x0020;
  public static final short DASHED = 0x0030;
  public static final short THICK = 0x0040;
  public static final short FINAL = 0x0050;
  public static final short TICK = 0x0060;
}
