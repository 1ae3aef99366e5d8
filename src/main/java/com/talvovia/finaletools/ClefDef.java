/*
 * Holds one clef definition's display settings as short fields, registered with its superclass
 * under Extag.GB_CLEF_DEF. Most accessors pass values through unchanged. The flag field also has
 * boolean accessors for its IS_SHAPE and USE_OWN_FONT bits; these read or change one bit and leave
 * the rest of flag as it is.
 */
package com.talvovia.finaletools;

final class ClefDef extends Globals {
  public short getAdjust() {
    return this.adjust;
  }
  public void setAdjust(final short value) {
    this.adjust = value;
  }
  public short getClefChar() {
    return this.clefChar;
  }
  public void setClefChar(final short value) {
    this.clefChar = value;
  }
  public short getClefYdisp() {
    return this.clefYdisp;
  }
  public void setClefYdisp(final short value) {
    this.clefYdisp = value;
  }
  public short getBaseAdjust() {
    return this.baseAdjust;
  }
  public void setBaseAdjust(final short value) {
    this.baseAdjust = value;
  }
  public short getShapeID() {
    return this.shapeID;
  }
  public void setShapeID(final short value) {
    this.shapeID = value;
  }
  public short getFont() {
    return this.font;
  }
  public void setFont(final short value) {
    this.font = value;
  }
  public short getSize() {
    return this.size;
  }
  public void setSize(final short value) {
    this.size = value;
  }
  public short getEfx() {
    return this.efx;
  }
  public void setEfx(final short value) {
    this.efx = value;
  }
  public short getFlag() {
    return this.flag;
  }
  public void setFlag(final short value) {
    this.flag = value;
  }
  /**
   * Tests only the IS_SHAPE bit, so other bits set in flag do not affect the result.
   */
  public boolean isShape() {
    return (this.flag & ClefDef$Flags.IS_SHAPE) != 0;
  }
  public void setShape(final boolean value) {
    this.setFlagBit(ClefDef$Flags.IS_SHAPE, value);
  }
  public boolean isUseOwnFont() {
    return (this.flag & ClefDef$Flags.USE_OWN_FONT) != 0;
  }
  public void setUseOwnFont(final boolean value) {
    this.setFlagBit(ClefDef$Flags.USE_OWN_FONT, value);
  }
  public ClefDef(final Pdk fx) {
    super(fx, Extag.GB_CLEF_DEF);
  }
  /**
   * Sets or clears just the given bit. For example, flag 3 with USE_OWN_FONT set to false becomes
   * 1, and with IS_SHAPE set to true it stays 3.
   */
  private void setFlagBit(final short bit, final boolean value) {
    if (value) {
      this.flag |= bit;
    } else {
      this.flag &= ~bit;
    }
  }
  private short adjust = 0;
  private short clefChar = 0;
  private short clefYdisp = 0;
  private short baseAdjust = 0;
  private short shapeID = 0;
  private short font = 0;
  private short size = 0;
  private short efx = 0;
  /**
   * setFlag replaces every bit at once, overwriting anything setShape or setUseOwnFont stored.
   */
  private short flag = 0;
}
