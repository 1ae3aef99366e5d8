package com.talvovia.finaletools;

/**
 * A backward repeat bar's jump: when it jumps and where to. The record of the
 * measure (cmper) that holds the bar.
 */
final class BackwardRepeat extends OtherNoInci {

  /** See RepeatFlags. */
  private short flag = 0;
  /** The pass that ends the repeat (repeat until actuated) or triggers the jump. */
  private short actuate = 0;
  /** The measure jumped to (relative to this one where JUMP_RELATIVE is set); before FIN_2K5. */
  private short target = 0;
  /** What the jump does, a RepeatAction value; FIN_2K5 and later. */
  private short repeatAction = RepeatAction.JUMP_AUTO;
  /** The staff list the bar is shown on (0: all staves). */
  private short staffList = 0;
  /** The bar is shown on the top staff of each system only. */
  private boolean topStaffOnly = false;

  public BackwardRepeat(final Pdk fx, final Version version) {
    super(fx, Extag.OT_BACKWARD_REPEAT, version);
  }

  private void setFlagBit(final short bit, final boolean value) {
    if (value) {
      this.flag |= bit;
    } else {
      this.flag &= ~bit;
    }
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
  public void setRepeatAction(final short value) {
    this.repeatAction = value;
  }
  public short getStaffList() {
    return this.staffList;
  }
  public boolean isTopStaffOnly() {
    return this.topStaffOnly;
  }

  public void setIndivPlac(final boolean value) {
    this.setFlagBit(RepeatFlags.INDIV_PLAC, value);
  }
  public void setJumpRelative(final boolean value) {
    this.setFlagBit(RepeatFlags.JUMP_RELATIVE, value);
  }

  /** Repeat until the actuate pass: the trigger excludes jumping on actuation. */
  public boolean isRepUntilAct() {
    return (this.flag & RepeatFlags.REP_UNTIL_ACT) != 0;
  }
  public void setRepUntilAct(final boolean value) {
    this.setFlagBit(RepeatFlags.REP_UNTIL_ACT, value);
    if (value)
      this.setFlagBit(RepeatFlags.JUMP_ON_ACTU, false);
  }

  /** Jump on every pass (RepeatFlags.JUMP_ALWAYS: no trigger bit); turning it off makes the bar jump on actuation. */
  public void setJumpAlways(final boolean value) {
    this.setFlagBit((short)(RepeatFlags.REP_UNTIL_ACT | RepeatFlags.JUMP_ON_ACTU), false);
    if (!value)
      this.setFlagBit(RepeatFlags.JUMP_ON_ACTU, true);
  }
}
