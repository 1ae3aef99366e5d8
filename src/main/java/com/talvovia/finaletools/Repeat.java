package com.talvovia.finaletools;

/**
 * Base class for the repeat records of a measure (backward repeat bars and
 * endings): their flag word (RepeatFlags), what their jump does, and the
 * staves they are shown on.
 */
abstract class Repeat extends OtherNoInci {

  /** See RepeatFlags. */
  private short flag = 0;
  /** What the jump does, a RepeatAction value; FIN_2K5 and later. */
  private short repeatAction = RepeatAction.JUMP_AUTO;
  /** The staff list the repeat is shown on (0: all staves). */
  private short staffList = 0;
  /** The repeat is shown on the top staff of each system only. */
  private boolean topStaffOnly = false;

  protected Repeat(final Pdk fx, final Extag tag, final Version version) {
    super(fx, tag, version);
  }

  /**
   * True when any bit of the given mask is set in flag.
   */
  protected boolean isFlagBit(final short bit) {
    return (this.flag & bit) != 0;
  }

  /**
   * Sets or clears only the given bits; the rest of flag is kept.
   */
  protected void setFlagBit(final short bit, final boolean value) {
    if (value) {
      this.flag |= bit;
    } else {
      this.flag &= ~bit;
    }
  }

  protected short getRepeatAction() {
    return this.repeatAction;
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

  /**
   * Both setters write bits of the same flag word, see RepeatFlags.
   */
  public void setIndivPlac(final boolean value) {
    this.setFlagBit(RepeatFlags.INDIV_PLAC, value);
  }
  public void setJumpRelative(final boolean value) {
    this.setFlagBit(RepeatFlags.JUMP_RELATIVE, value);
  }
}
