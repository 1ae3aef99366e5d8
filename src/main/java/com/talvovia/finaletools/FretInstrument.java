package com.talvovia.finaletools;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A fretted instrument for fretboard diagrams: its strings and frets. The
 * record of fret instrument number cmper.
 */
final class FretInstrument extends OtherNoInci {

  private short numStrings = 0;
  private short numFrets = 0;

  public FretInstrument(final Pdk fx) {
    super(fx, Extag.XOT_FRET_INSTRUMENT);
  }

  public void setNumStrings(final short value) {
    this.numStrings = value;
  }
  public void setNumFrets(final short value) {
    this.numFrets = value;
  }

  /**
   * Whether a MusicXML frame fits the instrument: as many strings, no more
   * frets shown than it has, and each dot on one of its strings and frets.
   */
  public boolean matchesXmlFrame(final Element frame) {
    if (Fretboard.childNumber(frame, "frame-strings", -1) != this.numStrings)
      return false;
    if (Fretboard.childNumber(frame, "frame-frets", 0) > this.numFrets)
      return false;
    final NodeList notes = frame.getElementsByTagName("frame-note");
    for (int k = 0, n = notes.getLength(); k < n; ++k) {
      final Element note = (Element)notes.item(k);
      final int string = Fretboard.childNumber(note, "string", 0);
      final int fret = Fretboard.childNumber(note, "fret", 0);
      if (string < 1 || string > this.numStrings || fret < 0 || fret > this.numFrets)
        return false;
    }
    return true;
  }

  /** The number of the document's first fret instrument that fits a MusicXML frame, or -1. */
  public static short findXmlFrameMatch(final Pdk fx, final Element frame) {
    final FretInstrument inst = new FretInstrument(fx);
    short cmper = 0;
    while (inst.next(cmper)) {
      cmper = inst.getCmper();
      if (inst.matchesXmlFrame(frame))
        return cmper;
    }
    return -1;
  }
}
