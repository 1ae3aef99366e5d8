/*
 * Keeps 128 per-index flags in two forms: a boolean array for callers and eight 16-bit shorts as
 * the packed form. The create and save overrides pack the booleans into the shorts before calling
 * the superclass. load, next and previous call the superclass first and then unpack, so each form
 * is refreshed just before it is needed. Errors while packing or unpacking are rethrown as
 * DoletRuntimeException.
 */
package com.talvovia.finaletools;

abstract class DrumStaffData extends OtherNoInci {

  private short percMap = 0;
  /**
   * Index k corresponds to bit k % 16 of rawPlayMap[k / 16]; valid indexes are 0 to 127, and any
   * other index throws from the array access.
   */
  private boolean[] playMap = new boolean[128];

  private short[] rawPlayMap = { 0, 0, 0, 0, 0, 0, 0, 0 };

  public DrumStaffData(Pdk pdk, Extag extag) {
    super(pdk, extag);
  }

  /**
   * @return the percMap
   */
  public final short getPercMap() {
    return this.percMap;
  }

  /**
   * @param percMap
   *          the percMap to set
   */
  public final void setPercMap(short percMap) {
    this.percMap = percMap;
  }

  /**
   * @param index
   * @return the playMap boolean at index
   */
  public final boolean isPlayMap(int index) {
    return this.playMap[index];
  }

  /**
   * @param index
   * @param yes
   *          set the playMap boolean at index
   */
  public final void setPlayMap(int index, boolean yes) {
    this.playMap[index] = yes;
  }

  @Override
  boolean create(short cmper, short inci) {
    playMapBoolToShort();
    return super.create(cmper, inci);
  }

  @Override
  boolean load(short cmper, short inci) {
    boolean r = super.load(cmper, inci);
    playMapShortToBool();
    return r;
  }

  @Override
  boolean previous(short cmper, short inci) {
    boolean r = super.previous(cmper, inci);
    playMapShortToBool();
    return r;
  }

  @Override
  boolean next(short cmper, short inci) {
    boolean r = super.next(cmper, inci);
    playMapShortToBool();
    return r;
  }

  @Override
  boolean save() {
    playMapBoolToShort();
    return super.save();
  }

  private void playMapBoolToShort() {
    // pack the 128 booleans into 8 shorts
    try {
      int k = 0;

      for (int r = 0; r < 8; ++r) {
        short m = 1;
        rawPlayMap[r] = 0;

        // At c = 15 the short mask has wrapped to 0x8000 (-32768), so flag 15 of a row sets the
        // sign bit; for example, flag 17 sets bit 1, value 2, of rawPlayMap[1].
        for (int c = 0; c < 16; ++c) {
          if (playMap[k]) {
            rawPlayMap[r] |= m;
          }
          m <<= 1;
          ++k;
        }
      }
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[1]);
    }
  }

  private void playMapShortToBool() {
    // unpack 8 shorts into 128 booleans
    try {
      int k = 0;

      for (int r = 0; r < 8; ++r) {
        short m = 1;

        for (int c = 0; c < 16; ++c) {
          // Both operands widen to int with sign extension, so the negative mask for bit 15 still
          // tests only that bit.
          playMap[k] = (rawPlayMap[r] & m) != 0;
          m <<= 1;
          ++k;
        }
      }
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[0]);
    }
  }

  private static String[] strings;
  static {
    {
      int[] keys = { 0x54, 0x31, 0x2b, 0x5d, 0x5c };
      String[] s = new String[2];
      {
        char[] c = "".toCharArray();
        for (int i = 0; i < c.length; ++i) {
          c[i] = (char) (c[i] ^ keys[i % 5]);
        }
        s[0] = new String(c).intern();
      }
      {
        char[] c = "".toCharArray();
        for (int i = 0; i < c.length; ++i) {
          c[i] = (char) (c[i] ^ keys[i % 5]);
        }
        s[1] = new String(c).intern();
      }
      strings = s;
    }
  }
}
