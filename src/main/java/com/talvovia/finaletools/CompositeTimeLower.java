/*
 * A record of three short values, each with a chain-start flag, addressed by index 0 to 2 and
 * registered under Extag.OT_COMPOSITE_TIME_LOWER. The static helpers walk a numbered series of
 * records by calling load with an item and a rising index until load returns false. allIncisEqual
 * compares two series position by position, using equals over the six fields. deleteAllIncis
 * counts one series and then deletes its records from the highest index down.
 */
package com.talvovia.finaletools;

final class CompositeTimeLower extends Other {
  /**
   * An index outside 0 to 2 reads as 0. setMain ignores it, isChainstart returns false and
   * setChainstart ignores it.
   */
  public short getMain(int index) {
    switch (index) {
      case 0: return this.main1;
      case 1: return this.main2;
      case 2: return this.main3;
      default: return 0;
    }
  }
  public void setMain(int index, short value) {
    switch (index) {
      case 0: this.main1 = value; break;
      case 1: this.main2 = value; break;
      case 2: this.main3 = value; break;
    }
  }
  public boolean isChainstart(int index) {
    switch (index) {
      case 0: return this.chainstart1;
      case 1: return this.chainstart2;
      case 2: return this.chainstart3;
    }
    return false;
  }
  public void setChainstart(int index, boolean value) {
    switch (index) {
      case 0: this.chainstart1 = value; break;
      case 1: this.chainstart2 = value; break;
      case 2: this.chainstart3 = value; break;
    }
  }
  private short main1 = 0;
  private boolean chainstart1 = false;
  private short main2 = 0;
  private boolean chainstart2 = false;
  private short main3 = 0;
  private boolean chainstart3 = false;
  public CompositeTimeLower(final Pdk pdk) {
    super(pdk, Extag.OT_COMPOSITE_TIME_LOWER);
  }

  /**
   * Compares only the six value fields after a class check; hashCode folds the same six.
   */
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final CompositeTimeLower that = (CompositeTimeLower) o;

    if (this.chainstart1 != that.chainstart1) return false;
    if (this.chainstart2 != that.chainstart2) return false;
    if (this.chainstart3 != that.chainstart3) return false;
    if (this.main1 != that.main1) return false;
    if (this.main2 != that.main2) return false;
    if (this.main3 != that.main3) return false;

    return true;
  }

  public int hashCode() {
    int result = this.main1;
    result = 31 * result + (this.chainstart1 ? 1 : 0);
    result = 31 * result + this.main2;
    result = 31 * result + (this.chainstart2 ? 1 : 0);
    result = 31 * result + this.main3;
    result = 31 * result + (this.chainstart3 ? 1 : 0);
    return result;
  }

  /**
   * Returns true only when both series have the same length, contain at least one record and match
   * at every index. For example, lengths 2 and 3 return false at index 2, and two empty series
   * return false because i is still 0.
   */
  public static boolean allIncisEqual(final Pdk fx, final short list1, final short list2) {
    try {
      final CompositeTimeLower item1 = new CompositeTimeLower(fx);
      final CompositeTimeLower item2 = new CompositeTimeLower(fx);

      short i = 0;
      boolean flag1;
      boolean flag2;
      while (i <= 0x7fff) {
        flag1 = item1.load(list1, i);
        flag2 = item2.load(list2, i);
        // Once either load fails the series has ended. A length mismatch gives false, and a shared
        // end gives true only if at least one pair was compared.
        if (!flag1 || !flag2) {
          if (flag1 || flag2) return false;
          return i > 0;
        }
        if (!item1.equals(item2)) return false;
        ++i;
      }
      return false;
    } catch (Exception e) {
      throw new DoletRuntimeException(e, strings[0]);
    }
  }

  /**
   * Loads index 0, 1, 2 and so on until load fails, to count the records. It then reloads and
   * deletes each one from the highest index down to 0, so three records are deleted at 2, 1, 0. An
   * item with no records leaves i at -1, and nothing is deleted.
   */
  public static void deleteAllIncis(final Pdk fx, final short item) {
    try {
      final CompositeTimeLower timeLower = new CompositeTimeLower(fx);
      short i = 0;
      while (timeLower.load(item, i)) {
        ++i;
      }
      for (--i; i >= 0; --i) {
        // Each index below the count was loadable in the counting pass.
        timeLower.load(item, i);
        timeLower.delete();
      }
    } catch (Exception e) {
      throw new DoletRuntimeException(e, strings[1]);
    }
  }

  /**
   * Built once at class load through toChars and fromChars. Index 0 goes with allIncisEqual's
   * exceptions and index 1 with deleteAllIncis's, both passed to DoletRuntimeException.
   */
  private static String[] strings = {

      CompositeTimeLower.fromChars(CompositeTimeLower.toChars("")),
      CompositeTimeLower.fromChars(CompositeTimeLower.toChars(""))
  };

  /**
   * XORs each char in place with a key that cycles every five positions and returns the interned
   * string. It uses the same scheme as Clef with its own keys.
   */
  private static final String fromChars(final char[] chars) {
    int key = -1;
    for (int j = 0, n = chars.length; j < n; ++j) {
      switch (j % 5) {
        case 0:
          key = 0x2c;
          break;
        case 1:
          key = 0x1b;
          break;
        case 2:
          key = 0x76;
          break;
        case 3:
          key = 0x2e;
          break;
        default:
          key = 0x29;
      }
      chars[j] ^= key;
    }
    return new String(chars).intern();
  }

  /**
   * Returns the chars unchanged. Unlike Clef.toChars, a single-character input is left as it is.
   */
  private static final char[] toChars(final String string) {
    final char[] chars = string.toCharArray();
    return chars;
  }
}
