package com.talvovia.finaletools;

/** A multimeasure rest: the record of the measure (cmper) it starts at. */
final class MultimeasureRest extends OtherNoInci {

  /** The measure the rest stops before. */
  private short stopBefore = 0;

  public MultimeasureRest(final Pdk fx) {
    super(fx, Extag.OT_MULTIMEASURE_REST);
  }

  /**
   * This bound is exclusive: a rest starting at measure 5 with stopBefore 9 covers measures 5 to
   * 8.
   */
  public short getStopBefore() {
    return this.stopBefore;
  }

  public void setStopBefore(final short stopBefore) {
    this.stopBefore = stopBefore;
  }
}
