package com.talvovia.finaletools;

/** The text of an ending's bracket, where it is not just its pass numbers. The record of the measure (cmper). */
final class EndingRepeatText extends OtherNoInci {

  /**
   * Starts empty, not null, for a record whose text was never set.
   */
  private String text = "";

  public EndingRepeatText(final Pdk fx) {
    super(fx, Extag.OT_ENDING_REPEAT_TEXT);
  }

  public String getText() {
    return this.text;
  }
  public void setText(final String value) {
    this.text = value;
  }
}
