package com.talvovia.finaletools;

/**
 * Bits of StaffSystemSpec's flag word.
 */
interface StaffSystemSpec$Flags {
  /** The system has its own instrument list (OT_INSTRUMENT_USED at the system's cmper). */
  public static final short INST_LIST = 1;
}
