package com.talvovia.finaletools;

/**
 * Bits of Enclosure's flag word; its setter changes only its own bit.
 */
interface Enclosure$Flags {
  /** The enclosure keeps equal width and height (a square, a circle). */
  public static final short EQUAL_ASPECT = 0x0001;
}
