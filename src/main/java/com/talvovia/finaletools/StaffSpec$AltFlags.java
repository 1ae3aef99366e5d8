package com.talvovia.finaletools;

/**
 * Bits of StaffSpec's altFlags word.
 */
interface StaffSpec$AltFlags {
  /** In rhythmic notation (alternate notation 2), stems point up. */
  public static final short RHYTHMIC_UPSTEM = 1;
}
