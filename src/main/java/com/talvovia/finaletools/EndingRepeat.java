package com.talvovia.finaletools;

/**
 * An ending (a bracket over one or more measures for given passes): the
 * passes it is played on, where it ends, and its bracket's shape. The record
 * of the measure (cmper) the ending starts at.
 */
final class EndingRepeat extends Repeat {

  /** How many passes the ending is played on. */
  private short numTotalPasses = 0;
  /** The passes the ending is played on. */
  private short[] multiTotalPasses = new short[0];
  /**
   * The measure after the ending's last one: relative to this measure where
   * the jump is relative (or automatic), else absolute; 0 where the ending ends
   * at this measure.
   */
  private short nextEnd = 0;
  /** Horizontal position of the text, in EVPUs. */
  private short textPos = 0;
  /** Vertical position of the text, in EVPUs. */
  private short textLine = 0;
  /** Adjustment of the bracket's front hook, in EVPUs. */
  private short line = 0;
  /** Adjustment of the bracket's height, in EVPUs. */
  private short line2 = 0;
  /** Adjustment of the bracket's back hook, in EVPUs. */
  private short endLine = 0;
  /** Where the bracket's end lies horizontally, in EVPUs. */
  private short pos2 = 0;

  public EndingRepeat(final Pdk fx, final Version version) {
    super(fx, Extag.OT_ENDING_REPEAT, version);
  }

  public short getNumTotalPasses() {
    return this.numTotalPasses;
  }
  public void setNumTotalPasses(final short value) {
    this.numTotalPasses = value;
  }

  /** The index'th pass the ending is played on; 0 where none is set there. */
  public short getMultiTotalPasses(final int index) {
    // Reading past the end gives 0 rather than an exception; a negative index still throws.
    return index < this.multiTotalPasses.length ? this.multiTotalPasses[index] : 0;
  }
  public void setMultiTotalPasses(final int index, final short value) {
    // The array grows to exactly index + 1, keeping the passes set before and filling any gap with
    // 0.
    if (index >= this.multiTotalPasses.length) {
      final short[] passes = new short[index + 1];
      System.arraycopy(this.multiTotalPasses, 0, passes, 0, this.multiTotalPasses.length);
      this.multiTotalPasses = passes;
    }
    this.multiTotalPasses[index] = value;
  }

  public short getNextEnd() {
    return this.nextEnd;
  }
  public void setNextEnd(final short value) {
    this.nextEnd = value;
  }
  public void setTextPos(final short value) {
    this.textPos = value;
  }
  public void setTextLine(final short value) {
    this.textLine = value;
  }
  public short getLine() {
    return this.line;
  }
  public short getLine2() {
    return this.line2;
  }
  public short getEndLine() {
    return this.endLine;
  }
  public short getPos2() {
    return this.pos2;
  }
  public void setMultActuate(final boolean value) {
    this.setFlagBit(RepeatFlags.MULT_ACTUATE, value);
  }
  /** Jump on actuation: the trigger excludes repeating until actuated. */
  public void setJumpOnActu(final boolean value) {
    this.setFlagBit(RepeatFlags.JUMP_ON_ACTU, value);
    // Turning jump on actuation on clears repeat until actuated; turning it off leaves that bit as
    // it is.
    if (value)
      this.setFlagBit(RepeatFlags.REP_UNTIL_ACT, false);
  }

  /**
   * The absolute number of the measure after the ending's last one, or 0 where
   * the ending ends at its own measure or jumps to no measure. From FIN_2K5
   * the repeat action says how nextEnd counts (automatic and relative jumps
   * count from this measure, absolute ones from the start, the others go to no
   * measure); before, the relative-jump bit does.
   */
  public short getComputedNextEnd() {
    boolean relative;
    // From FIN_2K5 the repeat action decides how nextEnd counts, and the relative-jump bit is not
    // read.
    if (getVersion().GE(Version.FIN_2K5)) {
      if (getRepeatAction() == RepeatAction.JUMP_ABSOLUTE)
        relative = false;
      else if (getRepeatAction() == RepeatAction.JUMP_AUTO
          || getRepeatAction() == RepeatAction.JUMP_RELATIVE)
        relative = true;
      else
        return 0;
    }
    else {
      // Before FIN_2K5 only the relative-jump bit decides.
      relative = isFlagBit(RepeatFlags.JUMP_RELATIVE);
    }
    // A nextEnd of 0 stays 0 even for a relative jump: the ending ends at this measure.
    if (!relative || this.nextEnd == 0)
      return this.nextEnd;
    // At measure 12 with nextEnd 3, this gives 15; the short cast wraps a sum past 32767.
    return (short)(getCmper() + this.nextEnd);
  }
}
