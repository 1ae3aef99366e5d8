package com.talvovia.finaletools;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A fretted instrument, for fretboard diagrams and tablature staves: its
 * strings and frets, each string's open note and the fret of the capo. The
 * record of fret instrument number cmper.
 */
final class FretInstrument extends OtherNoInci {

  private short numStrings = 0;
  private short numFrets = 0;
  /** The MIDI key of each open string, the top string first. */
  private short[] openNotes = new short[0];
  private short capo = 0;

  public FretInstrument(final Pdk fx) {
    super(fx, Extag.XOT_FRET_INSTRUMENT);
  }

  public void setNumStrings(final short value) {
    this.numStrings = value;
  }
  public void setNumFrets(final short value) {
    this.numFrets = value;
  }
  /** The MIDI key of an open string (0 the top string); 0 where the instrument has no such string. */
  public short getOpenNote(final int string) {
    // A string out of range gives 0 rather than throwing, as for an instrument with no such
    // string.
    return string >= 0 && string < this.openNotes.length ? this.openNotes[string] : 0;
  }
  public void setOpenNotes(final short[] value) {
    this.openNotes = value;
  }
  public short getCapo() {
    return this.capo;
  }
  public void setCapo(final short value) {
    this.capo = value;
  }

  /**
   * Whether a MusicXML frame fits the instrument: as many strings, no more
   * frets shown than it has, and each dot on one of its strings and frets.
   */
  public boolean matchesXmlFrame(final Element frame) {
    // A frame without frame-strings reads as -1, so it fits no instrument that has strings.
    if (Fretboard.childNumber(frame, "frame-strings", -1) != this.numStrings)
      return false;
    // A frame without frame-frets reads as 0 and so passes this test.
    if (Fretboard.childNumber(frame, "frame-frets", 0) > this.numFrets)
      return false;
    final NodeList notes = frame.getElementsByTagName("frame-note");
    for (int k = 0, n = notes.getLength(); k < n; ++k) {
      final Element note = (Element)notes.item(k);
      final int string = Fretboard.childNumber(note, "string", 0);
      final int fret = Fretboard.childNumber(note, "fret", 0);
      // Strings count from 1, and fret 0 is an open string. A frame-note without a string reads as
      // 0 and fails the frame.
      if (string < 1 || string > this.numStrings || fret < 0 || fret > this.numFrets)
        return false;
    }
    return true;
  }

  /** The number of the document's first fret instrument that fits a MusicXML frame, or -1. */
  public static short findXmlFrameMatch(final Pdk fx, final Element frame) {
    final FretInstrument inst = new FretInstrument(fx);
    short cmper = 0;
    // Each pass starts after the cmper just loaded. A fit returns at once, so the first instrument
    // in record order wins.
    while (inst.next(cmper)) {
      cmper = inst.getCmper();
      if (inst.matchesXmlFrame(frame))
        return cmper;
    }
    // The result is also -1 where the document has no fret instrument.
    return -1;
  }
}
