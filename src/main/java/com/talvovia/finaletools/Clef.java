/*
 * Converts between numeric clef codes and a description made of a sign, a staff line and an octave
 * change. setFromFinale takes one byte of a short as the code and fills the three fields from
 * parallel tables indexed by that code. createFinale goes the other way: it reads child elements
 * of a node and picks a code from their values and the file Version. createXml writes the current
 * sign, line and octave change back as elements, and staffStepReference builds a Pitch from two
 * more per-code tables. The percussion and tab defaults can be set, and only createFinale reads
 * them.
 */
package com.talvovia.finaletools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class Clef {

  /**
   * Built once at class load by passing each literal through toChars and then fromChars. Entries
   * are reached by index as child element names, sign values compared in createFinale and text
   * handed to DoletRuntimeException.
   */
  private static String[] strings =
  {
      Clef.fromChars(Clef.toChars("")),
      Clef.fromChars(Clef.toChars("")),
      Clef.fromChars(Clef.toChars("")),
      Clef.fromChars(Clef.toChars("")),
      Clef.fromChars(Clef.toChars("")),
      Clef.fromChars(Clef.toChars("")),
      Clef.fromChars(Clef.toChars("")),
      Clef.fromChars(Clef.toChars("")),
      Clef.fromChars(Clef.toChars("")),
      Clef.fromChars(Clef.toChars("")),
      Clef.fromChars(Clef.toChars("")),
      Clef.fromChars(Clef.toChars("")),
      Clef.fromChars(Clef.toChars("")),
      Clef.fromChars(Clef.toChars("")),
      Clef.fromChars(Clef.toChars("")),
  };

  /**
   * Sign for each clef code, indexed by finaleValue, with 18 entries for codes 0 through MAX_CLEF,
   * so the order must follow Clef$Type. Codes 4 and 12 share strings[7], and code 17 uses
   * strings[9].
   */
  private static final String[] signs = new String[]{
       "", "", "", "",
      strings[7],
      "", "", "", "", "", "",
      "", strings[7],
      "", "",
      Clef.fromChars(Clef.toChars("")),
      Clef.fromChars(Clef.toChars("")),
      strings[9]
  };

  /**
   * Staff line for each code. Code 15 (NONE) has 0, and createXml writes only positive lines, so
   * NONE gets no line element.
   */
  private static final int[] lines = new int[]{
      2, 3, 4, 4,
      3,
      2, 4, 3, 1, 5, 2,
      1, 3,
      2, 4,
      0,
      5,
      5
  };
  /**
   * Octave change for each code: -1 for codes 5 and 6 (TREBLE_8VB, BASS_8VB), +1 for codes 13 and
   * 14 (TREBLE_8VA, BASS_8VA), and 0 for all others.
   */
  private static final int[] changes = new int[]{
      0, 0, 0, 0,
      0,
      -1, -1, 0, 0, 0, 0,
      0, 0,
      1, 1,
      0,
      0,
      0
  };

  /**
   * Step name for each code, handed with the matching staffStepOctave entry to the Pitch
   * constructor in staffStepReference.
   */
  private static final String[] staffStepPitch = new String[]{
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      ""
  };

  /**
   * Octave for each code, paired with staffStepPitch. For example, code 3 (BASS) gives octave 3
   * and code 13 (TREBLE_8VA) gives 6.
   */
  private static final short[] staffStepOctave = new short[]{
      5, 4, 4, 3,
      5,
      4, 2, 4, 5, 4, 4,
      5, 5,
      6, 4,
      5,
      5,
      5
  };

  /**
   * Handed to every Pitch that staffStepReference creates; the copy constructor shares it with the
   * copy.
   */
  private final Pdk fx;

  /**
   * The Finale Clef value.
   */
  public short getFinaleValue() {
    return finaleValue;
  }

  public int getClefOctaveChange() {
    return clefOctaveChange;
  }

  public int getLine() {
    return line;
  }

  public String getSign() {
    return sign;
  }
  /**
   * A Clef built from fx alone keeps code 0 and this blank sign until setFromFinale or
   * createFinale runs, and until then createXml returns null for it.
   */
  private short finaleValue = 0;
  private String sign = "";
  private int line = 0;
  private int clefOctaveChange = 0;
  /**
   * createFinale returns these for the percussion sign from FIN_2K1 on and for the strings[10]
   * sign from FIN_2K3 on. Setting them afterwards does not change an already chosen finaleValue.
   */
  private short percussionDefault = Clef$Type.PERCUSSION_2;
  private short tabDefault = Clef$Type.TAB_1;

  public short getPercussionDefault() {
    return percussionDefault;
  }

  public void setPercussionDefault(final short percussionDefault) {
    this.percussionDefault = percussionDefault;
  }

  public short getTabDefault() {
    return tabDefault;
  }

  public void setTabDefault(final short tabDefault) {
    this.tabDefault = tabDefault;
  }

  /**
   * isScoreClef true takes the code from the high byte of finaleValue; false takes it from the low
   * byte.
   */
  public Clef(final Pdk fx, final short finaleValue, final boolean isScoreClef) {
    this.fx = fx;
    this.setFromFinale(finaleValue, isScoreClef);
  }

  public Clef(final Pdk fx) {
    this.fx = fx;
  }

  /**
   * Always reads the code from the low byte.
   */
  public Clef(final Pdk fx, final short finaleValue) {
    this.fx = fx;
    this.setFromFinale(finaleValue, false);
  }

  /**
   * Copies all six value fields and shares the same fx and sign references.
   */
  public Clef(final Clef clef) {
    this.fx = clef.fx;
    this.finaleValue = clef.finaleValue;
    this.sign = clef.sign;
    this.line = clef.line;
    this.clefOctaveChange = clef.clefOctaveChange;
    this.percussionDefault = clef.percussionDefault;
    this.tabDefault = clef.tabDefault;
  }

  /**
   * Compares code, octave change, line and sign. The percussion and tab defaults are ignored, so
   * two clefs that differ only in those are equal, in line with hashCode.
   */
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || this.getClass() != o.getClass()) {
      return false;
    }

    final Clef clef = (Clef) o;

    if (this.finaleValue != clef.finaleValue) {
      return false;
    }
    if (this.clefOctaveChange != clef.clefOctaveChange) {
      return false;
    }
    if (this.line != clef.line) {
      return false;
    }
    return !(this.sign != null ? !this.sign.equals(clef.sign) : clef.sign != null);
  }

  /**
   * Folds the same four fields as equals with the usual multiply-by-31 chain, so equal clefs
   * always hash alike.
   */
  public int hashCode() {
    int result = this.finaleValue;
    result = 31 * result + (this.sign != null ? this.sign.hashCode() : 0);
    result = 31 * result + this.line;
    result = 31 * result + this.clefOctaveChange;
    return result;
  }

  /**
   * Alternates label strings from the table with code, sign, line and octave change.
   */
  public String toString() {
    return Clef.strings[14] + this.finaleValue + Clef.strings[11] + this.sign
        + Clef.strings[13] + this.line + Clef.strings[12] + this.clefOctaveChange;
  }

  /**
   * Overwrites sign, line and octave change from node's children, then picks a code and both
   * stores and returns it. The first sign test that matches decides. Any exception, including one
   * from a missing sign element, comes out wrapped in DoletRuntimeException.
   */
  public short createFinale(final Element node, final Version version) {
    try {
      // The sign is stored trimmed and lower-cased before the branch tests below compare it.
      this.sign = com.talvovia.finaletools.DomTools.getText(com.talvovia.finaletools.DomTools.getFirstChild(
          node,
          Clef.strings[5]))
          .trim().toLowerCase();
      final Element staffLine = com.talvovia.finaletools.DomTools.getFirstChild(node, Clef.strings[2]);

      if (staffLine != null) {
        final String value = com.talvovia.finaletools.DomTools.getText(staffLine).trim();
        try {
          this.line = Integer.parseInt(value);
        } catch (NumberFormatException nfex) {
          this.line = 0;

        }
      } else {
        this.line = 0;
      }

      // Read the same way as the line: missing or unparsable text gives 0.
      final Element clefOctaveChange = com.talvovia.finaletools.DomTools.getFirstChild(node, Clef.strings[3]);

      if (clefOctaveChange != null) {
        final String value = com.talvovia.finaletools.DomTools.getText(clefOctaveChange).trim();
        try {
          this.clefOctaveChange = Integer.parseInt(value);

        } catch (NumberFormatException nfex) {
          this.clefOctaveChange = 0;

        }
      } else {
        this.clefOctaveChange = 0;
      }

      if (this.sign.equals("")) {
        if ((this.line == 1) && (version.GE(Version.FIN_2K1))) {
          this.finaleValue = Clef$Type.FRENCH_VIOLIN;
        } else if (this.clefOctaveChange == -1) {
          this.finaleValue = Clef$Type.TREBLE_8VB;
        } else if ((this.clefOctaveChange == 1) && (version.GE(Version.FIN_2K1))) {
          this.finaleValue = Clef$Type.TREBLE_8VA;
        } else {
          this.finaleValue = Clef$Type.TREBLE;
        }
      } else if (this.sign.equals("")) {
        if (this.line == 3) {
          this.finaleValue = Clef$Type.BARITONE;
        } else if (this.clefOctaveChange == -1) {
          this.finaleValue = Clef$Type.BASS_8VB;
        } else if ((this.clefOctaveChange == 1) && (version.GE(Version.FIN_2K1))) {
          this.finaleValue = Clef$Type.BASS_8VA;
        } else {
          this.finaleValue = Clef$Type.BASS;
        }
      } else if (this.sign.equals("")) {
        if (version.GE(Version.FIN_2K1)) {
          switch (this.line) {
            case 1: {
              this.finaleValue = Clef$Type.SOPRANO;
              break;
            }
            case 2: {
              this.finaleValue = Clef$Type.MEZZO_SOPRANO;
              break;
            }
            case 3: {
              this.finaleValue = Clef$Type.ALTO;
              break;
            }
            case 4: {
              this.finaleValue = Clef$Type.TENOR;
              break;
            }
            case 5: {
              this.finaleValue = Clef$Type.BARITONE_C;
              break;
            }
            default: {
              this.finaleValue = Clef$Type.ALTO;
            }
          }
        } else if (this.line == 4) {
          this.finaleValue = Clef$Type.TENOR;
        } else {
          this.finaleValue = Clef$Type.ALTO;
        }
      } else if (this.sign.equals(Clef.strings[7])) {
        // Before FIN_2K1 the fixed PERCUSSION code is used. Later versions use percussionDefault,
        // which is PERCUSSION_2 unless it was changed.
        if (version.LT(Version.FIN_2K1)) {
          this.finaleValue = Clef$Type.PERCUSSION;
        } else {
          this.finaleValue = this.percussionDefault;
        }
      } else if (this.sign.equals(Clef.strings[10])) {
        // Before FIN_2K3 this sign maps to TREBLE_8VB. From then on it uses tabDefault, which is
        // TAB_1 unless it was changed.
        if (version.LT(Version.FIN_2K3)) {
          this.finaleValue = Clef$Type.TREBLE_8VB;
        } else {
          this.finaleValue = this.tabDefault;
        }
      } else if (this.sign.equals(Clef.strings[9])) {
        // NONE is returned only from FIN_2K3 on; older versions get TREBLE.
        if (version.GE(Version.FIN_2K3)) {
          this.finaleValue = Clef$Type.NONE;
        } else {
          this.finaleValue = Clef$Type.TREBLE;
        }
      } else {
        // Any sign that matches no test becomes TREBLE.
        this.finaleValue = Clef$Type.TREBLE;
      }


      return this.finaleValue;
    } catch (Exception e) {
      throw new DoletRuntimeException(e, Clef.strings[8]);
    }

  }

  /**
   * Returns null when the sign is blank after trimming, so callers must handle a missing element.
   * Otherwise the child names match those createFinale reads, so the line and octave change
   * written here read back the same.
   */
  public Element createXml(final Document doc) {
    try {
      if (this.sign.trim().length() == 0) {
        return null;
      }
      final Element clefElement = doc.createElement(Clef.strings[6]);
      final Element signNode = com.talvovia.finaletools.DomTools.createTextElement(doc, Clef.strings[5], this.sign);
      clefElement.appendChild(signNode);

      if (this.line > 0) {
        final Element lineNode = com.talvovia.finaletools.DomTools.createTextElement(doc, Clef.strings[2], this.line);
        clefElement.appendChild(lineNode);
      }

      if (this.clefOctaveChange != 0) {
        final Element clefOctaveChangeNode = com.talvovia.finaletools.DomTools.createTextElement(doc,
            Clef.strings[3],
            this.clefOctaveChange);
        clefElement.appendChild(clefOctaveChangeNode);
      }
      return clefElement;

    } catch (Exception e) {
      throw new DoletRuntimeException(e, Clef.strings[4]);
    }
  }

  /**
   * Initialize this clef from the specified clef value.
   *
   * @param clef           The clef value.
   * @param isScoreDefault <code>true</code> to read the clef from the high byte of the value,
   *                       or <code>false</code> to read it from the low byte.
   */
  public void setFromFinale(final short clef, final boolean isScoreDefault) {
    // Both masks give 0 to 255, so only the upper bound check can fail, and codes 18 to 255 take
    // the else branch. Example: 0x0305 gives code 3 (BASS) when isScoreDefault is true and code 5
    // (TREBLE_8VB) when it is false.
    try {
      if (isScoreDefault) {
        this.finaleValue = (short) ((clef & 0xFF00) >>> 8);
      } else {
        this.finaleValue = (short) (clef & 0xFF);
      }
      if ((this.finaleValue >= 0) && (this.finaleValue <= Clef$Type.MAX_CLEF)) {
        this.sign = Clef.signs[this.finaleValue];
        this.line = Clef.lines[this.finaleValue];
        this.clefOctaveChange = Clef.changes[this.finaleValue];
      } else {
        // Out-of-range values keep finaleValue but take the defaults of the first clef
        this.sign = Clef.signs[0];
        this.line = Clef.lines[0];
        this.clefOctaveChange = Clef.changes[0];
      }
    } catch (Exception e) {
      throw new DoletRuntimeException(e, Clef.strings[1]);
    }
  }

  /**
   * An out-of-range code is reset to TREBLE in this object before indexing, so the call can change
   * finaleValue. For example, code 200 becomes 0 and stays 0 afterwards.
   */
  public Pitch staffStepReference() {
    try {
      if ((this.finaleValue < 0) || (this.finaleValue > Clef$Type.MAX_CLEF)) {
        this.finaleValue = Clef$Type.TREBLE;
      }
      return new Pitch(this.fx, Clef.staffStepPitch[this.finaleValue], Clef.staffStepOctave[this.finaleValue]);
    } catch (Exception e) {
      throw new DoletRuntimeException(e, Clef.strings[0]);
    }
  }

  /**
   * XORs each char in place with a key that cycles through five values by position, then returns
   * the interned string, so equal results share one instance.
   */
  private static final String fromChars(final char[] chars) {
    int key = -1;
    for (int j = 0, n = chars.length; j < n; ++j) {
      switch (j % 5) {
        case 0:
          key = 0x79;
          break;
        case 1:
          key = 0x13;
          break;
        case 2:
          key = 0x15;
          break;
        case 3:
          key = 0x1c;
          break;
        default:
          key = 0x3d;
      }
      chars[j] ^= key;
    }
    return new String(chars).intern();
  }

  /**
   * A one-character input is XORed with 0x3d here, before fromChars applies its own key for
   * position 0.
   */
  private static final char[] toChars(final String string) {
    final char[] chars = string.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x3d;
    }
    return chars;
  }
}
