/*
 * Holds six short values, addressed by index 0 to 5, registered under Extag.XDT_CLEF_OCTAVE.
 */
package com.talvovia.finaletools;

import java.util.Arrays;

final class ClefOctave extends Detail {
  /**
   * Any index outside 0 to 5 throws ArrayIndexOutOfBoundsException, in the setter too.
   */
  public short getOcadds(int index) {
    return this.ocadds[index];
  }
  public void setOcadds(int index, short value) {
    this.ocadds[index] = value;
  }
  private short[] ocadds = new short[]{
      0, 0, 0, 0, 0, 0
  };
  public ClefOctave(final Pdk pdk) {
    super(pdk, Extag.XDT_CLEF_OCTAVE);
  }

  /**
   * Zeroes all six values in the existing array.
   */
  public void clear() {
        Arrays.fill(ocadds, (short)0);
  }
}
