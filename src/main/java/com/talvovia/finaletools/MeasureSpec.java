package com.talvovia.finaletools;

/**
 * A measure: its time signature, its right barline and its repeat bits. The
 * record of measure number cmper.
 */
final class MeasureSpec extends OtherNoInci {

  /** Beats in the measure. */
  private short beats = 4;
  /** Length of a beat, in EDUs (1024 a quarter). */
  private short divbeat = Duration$Type.QUARTER;
  /** See MeasureSpec$Flags. */
  private short flag = MeasureSpec$Barline.NORMAL;
  /**
   * The key signature (concert pitch): the low byte is the number of fifths
   * as a signed byte (sharps positive, flats negative), the high byte the
   * mode (0 major, 1 minor). 0 is C major.
   */
  private short keySig = 0;

  /**
   * The MusicXML bar-style of each barline style, by style (bits shifted
   * down): a normal barline needs none.
   */
  private static final String[] XML_BARLINES = { "none", "", "light-light", "dashed",
      "heavy", "light-heavy", "tick" };

  /**
   * A new measure has four quarter beats and a normal barline, with no other flag bits set.
   */
  public MeasureSpec(final Pdk fx, final Version version) {
    super(fx, Extag.OT_MEASURE_SPEC, version);
  }

  private void setFlagBit(final short bit, final boolean value) {
    if (value) {
      // ~bit widens to int; the compound assignment narrows it back to short.
      this.flag |= bit;
    } else {
      this.flag &= ~bit;
    }
  }

  public short getBeats() {
    return this.beats;
  }
  public void setBeats(final short value) {
    this.beats = value;
  }
  public short getDivbeat() {
    return this.divbeat;
  }
  public void setDivbeat(final short value) {
    this.divbeat = value;
  }

  /** The key signature: fifths in the low byte (signed), mode in the high byte (0 major, 1 minor). */
  public short getKeySig() {
    return this.keySig;
  }
  public void setKeySig(final short value) {
    this.keySig = value;
  }

  public void setDynam(final boolean value) {
    this.setFlagBit(MeasureSpec$Flags.DYNAM, value);
  }
  public boolean isRepeats() {
    return (this.flag & MeasureSpec$Flags.REPEATS) != 0;
  }
  public void setBreakRest(final boolean value) {
    this.setFlagBit(MeasureSpec$Flags.BREAK_REST, value);
  }
  public boolean isForRepBar() {
    return (this.flag & MeasureSpec$Flags.FOR_REP_BAR) != 0;
  }
  public void setForRepBar(final boolean value) {
    this.setFlagBit(MeasureSpec$Flags.FOR_REP_BAR, value);
  }
  public boolean isBackRepBar() {
    return (this.flag & MeasureSpec$Flags.BACK_REP_BAR) != 0;
  }
  public void setBackRepBar(final boolean value) {
    this.setFlagBit(MeasureSpec$Flags.BACK_REP_BAR, value);
  }
  public boolean isBarEnding() {
    return (this.flag & MeasureSpec$Flags.BAR_ENDING) != 0;
  }
  public void setBarEnding(final boolean value) {
    this.setFlagBit(MeasureSpec$Flags.BAR_ENDING, value);
  }

  /** The right barline's style, a MeasureSpec$Barline value. */
  public short getBarlineBits() {
    return (short)(this.flag & MeasureSpec$Flags.BARLINE_BITS);
  }
  public void setBarlineBits(final short value) {
    // Only the barline bits change, and other bits of value are dropped: 0x0250 sets FINAL and
    // leaves the repeat bits alone.
    this.flag &= ~MeasureSpec$Flags.BARLINE_BITS;
    this.flag |= (value & MeasureSpec$Flags.BARLINE_BITS);
  }

  /** The repeat bits (MeasureSpec$Flags.REPT_BITS) that are set. */
  public short getReptBits() {
    return (short)(this.flag & MeasureSpec$Flags.REPT_BITS);
  }
  public void setReptBits(final short value) {
    // Only the REPT_BITS change; other bits of value are dropped.
    this.flag &= ~MeasureSpec$Flags.REPT_BITS;
    this.flag |= (value & MeasureSpec$Flags.REPT_BITS);
  }

  /**
   * The MusicXML bar-style of the right barline: empty for a normal barline
   * and for styles MusicXML has no name for.
   */
  public String getXmlBarline() {
    // Masked to 0x00F0, the style runs from 0 to 15. FINAL (0x0050) gives 5, light-heavy; 7 and
    // above give an empty string.
    final int style = getBarlineBits() >> 4;
    return style < XML_BARLINES.length ? XML_BARLINES[style] : "";
  }

  /**
   * Sets the right barline's style from a MusicXML bar-style; a style with no
   * barline of its own (regular, heavy-light, unknown) gives a normal barline.
   */
  public void setXmlBarline(final String barStyle) {
    short bits = MeasureSpec$Barline.NORMAL;
    // A null barStyle throws. dotted, heavy-heavy and short share styles with dashed, heavy and
    // tick, so getXmlBarline() returns those names instead.
    if (barStyle.equals("none"))
      bits = MeasureSpec$Barline.NONE;
    else if (barStyle.equals("light-light"))
      bits = MeasureSpec$Barline.DOUBLE;
    else if (barStyle.equals("dashed") || barStyle.equals("dotted"))
      bits = MeasureSpec$Barline.DASHED;
    else if (barStyle.equals("heavy") || barStyle.equals("heavy-heavy"))
      bits = MeasureSpec$Barline.THICK;
    else if (barStyle.equals("light-heavy"))
      bits = MeasureSpec$Barline.FINAL;
    else if (barStyle.equals("tick") || barStyle.equals("short"))
      bits = MeasureSpec$Barline.TICK;
    setBarlineBits(bits);
  }
}
