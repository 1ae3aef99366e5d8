package com.talvovia.finaletools;

/**
 * Bits of StaffSpec's flag word. Nothing stops both stem bits being set.
 */
interface StaffSpec$Flags {
  /** All stems of the staff point up. */
  public static final short STEM_DIR_ALWAYS_UP = 1;
  /** All stems of the staff point down. */
  public static final short STEM_DIR_ALWAYS_DOWN = 2;
  /** The staff shows no stems. */
  public static final short HIDE_STEMS = 4;
}
