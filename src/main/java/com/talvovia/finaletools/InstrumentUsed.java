package com.talvovia.finaletools;

/**
 * One slot of a staff list: the staves of a system from top to bottom. The
 * record of system cmper (GLOBAL: the whole score) at inci slot - 1.
 */
final class InstrumentUsed extends Other {

  /** The system number of the whole score's staff list. */
  public static final short GLOBAL = 0;

  /** The staff (instrument) at this slot. */
  private short inst = 0;
  /** The staff's size in a system's staff list, in percent of the system's staff height. */
  private short percent = 100;

  /** The first and last staff of the list last computed; not part of the record. */
  private transient short firstInst = 0;
  private transient short lastInst = 0;

  public InstrumentUsed(final Pdk fx) {
    super(fx, Extag.OT_INSTRUMENT_USED);
  }

  public short getInst() {
    return this.inst;
  }
  public void setInst(final short value) {
    this.inst = value;
  }
  public void setPercent(final short value) {
    this.percent = value;
  }

  /**
   * Finds the top and the bottom staff of a system's staff list (0 for both
   * where the list is empty), for getFirstInst() and getLastInst().
   */
  public void computeFirstLast(final short system) {
    short first = 0;
    short last = 0;
    // load fills this record's inst for the slot. The first slot it cannot load ends the list, so
    // the slots must run on from 0 without gaps.
    for (short slot = 0; load(system, slot); ++slot) {
      if (slot == 0)
        first = this.inst;
      // This is overwritten at each slot, so it ends on the bottom staff.
      last = this.inst;
    }
    // Kept only here. The getters give the values of the last call, and 0 before any call.
    this.firstInst = first;
    this.lastInst = last;
  }

  public short getFirstInst() {
    return this.firstInst;
  }
  public short getLastInst() {
    return this.lastInst;
  }
}
