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

  public ArticulationDefinition(final Pdk fx) {
    super(fx, Extag.OT_ARTICULATION_DEFINITION);
  }

  /**
   * The placement rule of the articulation, for an entry whose stem is frozen
   * (true) or free.
   */
  public Placement getPlacement(final boolean frozenStem) {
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
}
