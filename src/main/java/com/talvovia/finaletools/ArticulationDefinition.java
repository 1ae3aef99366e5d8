package com.talvovia.finaletools;

/**
 * An articulation's definition: where its symbol goes against the entry.
 * The record of articulation number cmper.
 */
final class ArticulationDefinition extends OtherNoInci {

  /** Offsets of the main symbol from the entry, in EVPUs. */
  private short xoffset = 0;
  private short yoffset = 0;
  /** Offsets of the flipped symbol from the entry, in EVPUs. */
  private short x2offset = 0;
  private short y2offset = 0;
  /** Vertical placement, see ArticulationDefinition$AutoVert. */
  private short autoVert = ArticulationDefinition$AutoVert.MANUAL;
  /** See ArticulationDefinition$Flags. */
  private short flag = 0;
  /** The main and the flipped symbol: a character (in its font), or a shape where the shape number is not 0. */
  private short charMain = 0;
  private short fontMain = 0;
  private short sizeMain = 0;
  private short efxMain = 0;
  /**
   * A mainShape other than 0 makes the main symbol a shape, and Articulation then ignores
   * charMain; altShape does the same for the flipped symbol.
   */
  private short mainShape = 0;
  private short charAlt = 0;
  private short fontAlt = 0;
  private short sizeAlt = 0;
  private short efxAlt = 0;
  private short altShape = 0;

  public ArticulationDefinition(final Pdk fx) {
    super(fx, Extag.OT_ARTICULATION_DEFINITION);
  }

  /**
   * The placement rule of the articulation, for an entry whose stem is frozen
   * (true) or free.
   */
  public Placement getPlacement(final boolean frozenStem) {
    // Built from autoVert's value at call time; changing autoVert later does not change a
    // Placement already returned.
    return new Placement(this.autoVert, frozenStem);
  }

  public short getXoffset() {
    return this.xoffset;
  }
  public short getYoffset() {
    return this.yoffset;
  }
  public short getX2offset() {
    return this.x2offset;
  }
  public short getY2offset() {
    return this.y2offset;
  }
  /**
   * ABOVE_SYMBOL and BELOW_SYMBOL are separate bits, so both or neither may be set.
   */
  public boolean isAboveSymbol() {
    return (this.flag & ArticulationDefinition$Flags.ABOVE_SYMBOL) != 0;
  }
  public boolean isBelowSymbol() {
    return (this.flag & ArticulationDefinition$Flags.BELOW_SYMBOL) != 0;
  }
  public boolean isAvoidStaffLines() {
    return (this.flag & ArticulationDefinition$Flags.AVOID_STAFF_LINES) != 0;
  }
  public boolean isOutsideStaff() {
    return (this.flag & ArticulationDefinition$Flags.OUTSIDE_STAFF) != 0;
  }
  public boolean isImrkIterant() {
    return (this.flag & ArticulationDefinition$Flags.IMRK_ITERANT) != 0;
  }
  public boolean isHorzIterant() {
    return (this.flag & ArticulationDefinition$Flags.HORZ_ITERANT) != 0;
  }
  /**
   * Sets or clears one bit and leaves the rest of flag unchanged; e.g. false with
   * AVOID_STAFF_LINES clears only that bit.
   */
  private void setFlagBit(final short bit, final boolean value) {
    if (value)
      this.flag |= bit;
    else
      this.flag &= ~bit;
  }

  public short getCharMain() {
    return this.charMain;
  }
  public void setCharMain(final short value) {
    this.charMain = value;
  }
  public short getFontMain() {
    return this.fontMain;
  }
  public void setFontMain(final short value) {
    this.fontMain = value;
  }
  public void setSizeMain(final short value) {
    this.sizeMain = value;
  }
  public void setEfxMain(final short value) {
    this.efxMain = value;
  }
  public short getMainShape() {
    return this.mainShape;
  }
  public short getCharAlt() {
    return this.charAlt;
  }
  public void setCharAlt(final short value) {
    this.charAlt = value;
  }
  public short getFontAlt() {
    return this.fontAlt;
  }
  public void setFontAlt(final short value) {
    this.fontAlt = value;
  }
  public void setSizeAlt(final short value) {
    this.sizeAlt = value;
  }
  public void setEfxAlt(final short value) {
    this.efxAlt = value;
  }
  public short getAltShape() {
    return this.altShape;
  }
  public void setAutoVert(final short value) {
    this.autoVert = value;
  }
  public void setAboveSymbol(final boolean value) {
    setFlagBit(ArticulationDefinition$Flags.ABOVE_SYMBOL, value);
  }
  public void setBelowSymbol(final boolean value) {
    setFlagBit(ArticulationDefinition$Flags.BELOW_SYMBOL, value);
  }
  public void setAvoidStaffLines(final boolean value) {
    setFlagBit(ArticulationDefinition$Flags.AVOID_STAFF_LINES, value);
  }
  public void setOutsideStaff(final boolean value) {
    setFlagBit(ArticulationDefinition$Flags.OUTSIDE_STAFF, value);
  }

}
