package com.talvovia.finaletools;

/** Settings of the document: the score's staff height. */
final class Settings93 extends Settings {

	/** Height of a staff of the score, in EVPUs (96 for a standard staff). */
	private short scoreEvpuStaffHeight = 0;

	public Settings93(Pdk fx) {
		super(fx, Extag.XOT_SETTINGS_93);
	}

	/**
	 * EVPUs against 96 for a standard staff: 72 is three quarters.
	 */
	public short getScoreEvpuStaffHeight() {
		return scoreEvpuStaffHeight;
	}
}
