package com.talvovia.finaletools;

/**
 * Provides access to all of the defaults for a drum staff determined by the
 * associated non-incidental setting.
 *
 */
final class DrumStaff extends DrumStaffData {

  public DrumStaff(Pdk pdk) {
    super(pdk, Extag.OT_DRUM_STAFF);
  }

}
