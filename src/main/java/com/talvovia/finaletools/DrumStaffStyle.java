package com.talvovia.finaletools;

/**
 * Provides access to all of the defaults for a drum staff determined by the
 * associated style setting.
 * 
 */
final class DrumStaffStyle extends DrumStaffData {

  public DrumStaffStyle(Pdk pdk) {
    super(pdk, Extag.OT_DRUM_STAFF_STYLE);
  }
}
