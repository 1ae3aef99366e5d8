package com.talvovia.finaletools;

/**
 * A backward repeat bar's jump: when it jumps and where to. The record of the
 * measure (cmper) that holds the bar.
 */
final class BackwardRepeat extends Repeat {

  /** The pass that ends the repeat (repeat until actuated) or triggers the jump. */
  private short actuate = 0;
  /** The measure jumped to (relative to this one where JUMP_RELATIVE is set); before FIN_2K5. */
  private short target = 0;

  public BackwardRepeat(final Pdk fx, final Version version) {
    super(fx, Extag.OT_BACKWARD_REPEAT, version);
  }

  public short getActuate() {
    return this.actuate;
  }
  public void setActuate(final short value) {
    this.actuate = value;
  }
  public void setTarget(final short value) {
    this.target = value;
  }

  /** Repeat until the actuate pass: the trigger excludes jumping on actuation. */
  public boolean isRepUntilAct() {
    return this.isFlagBit(RepeatFlags.REP_UNTIL_ACT);
  }
  public void setRepUntilAct(final boolean value) {
    this.setFlagBit(RepeatFlags.REP_UNTIL_ACT, value);
    // REP_UNTIL_ACT and JUMP_ON_ACTU exclude each other, so turning the first on clears the
    // second; turning it off leaves JUMP_ON_ACTU as it was.
    if (value)
      this.setFlagBit(RepeatFlags.JUMP_ON_ACTU, false);
  }

  /** Jump on every pass (RepeatFlags.JUMP_ALWAYS: no trigger bit); turning it off makes the bar jump on actuation. */
  public void setJumpAlways(final boolean value) {
    // Both trigger bits are cleared first so exactly one state results: no bit means jump always,
    // JUMP_ON_ACTU alone means jump on actuation.
    this.setFlagBit((short)(RepeatFlags.REP_UNTIL_ACT | RepeatFlags.JUMP_ON_ACTU), false);
    if (!value)
      this.setFlagBit(RepeatFlags.JUMP_ON_ACTU, true);
  }
}
