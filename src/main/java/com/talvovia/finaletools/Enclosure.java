package com.talvovia.finaletools;

/**
 * The frame drawn round a text: its shape and line. Held by the records of
 * enclosed texts (RepeatEnclosure, TextExpEnclosure).
 */
final class Enclosure {

  /** The MusicXML enclosure shapes, in the order of sides 1, 2, .... */
  static final String[] XML_SHAPES = { "rectangle", "oval", "triangle",
      "diamond", "pentagon", "hexagon", "heptagon", "octagon" };

  /** The shape: 0 none, 1 rectangle, 2 ellipse, 3 triangle, 4 diamond, 5 pentagon ... 8 octagon. */
  private short sides = 0;
  /** Width of the line, in EFIXes. */
  private short lineWidth = 0;
  /** See Enclosure$Flags. */
  private short flag = 0;

  public short getSides() {
    return this.sides;
  }
  public void setSides(final short value) {
    // The value is stored unchecked; XML_SHAPES holds sides 1 to 8 at index sides - 1, and 0 has
    // no shape.
    this.sides = value;
  }
  public void setLineWidth(final short value) {
    this.lineWidth = value;
  }
  public boolean isEqualAspect() {
    return (this.flag & Enclosure$Flags.EQUAL_ASPECT) != 0;
  }
  public void setEqualAspect(final boolean value) {
    // Only the EQUAL_ASPECT bit changes; the other flag bits stay.
    if (value) {
      this.flag |= Enclosure$Flags.EQUAL_ASPECT;
    } else {
      this.flag &= ~Enclosure$Flags.EQUAL_ASPECT;
    }
  }
}
