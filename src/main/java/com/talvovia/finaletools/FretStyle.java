package com.talvovia.finaletools;

/**
 * A style of fretboard diagram: its name, how many frets it shows and how it
 * writes the number of its first fret. The record of style number cmper.
 */
final class FretStyle extends OtherNoInci {

  private String name = "";
  /** Frets shown in a diagram. */
  private short numFretCount = 4;
  /** Text written after the first fret's number (e.g. "fr"). */
  private String fretNumText = "";
  /** Font, size and effects of the first fret's number. */
  private short fretNumFont = 0;
  private short fretNumSize = 0;
  private short fretNumEfx = 0;

  public FretStyle(final Pdk fx) {
    super(fx, Extag.XOT_FRET_STYLE);
  }

  public void setName(final String value) {
    this.name = value;
  }
  public String getFretNumText() {
    return this.fretNumText;
  }
  public void setFretNumText(final String value) {
    this.fretNumText = value;
  }

  /** Takes all of another style's settings (not its number). */
  public void copyFrom(final FretStyle other) {
    this.name = other.name;
    this.numFretCount = other.numFretCount;
    this.fretNumText = other.fretNumText;
    this.fretNumFont = other.fretNumFont;
    this.fretNumSize = other.fretNumSize;
    this.fretNumEfx = other.fretNumEfx;
  }
}
