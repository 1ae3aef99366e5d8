package com.talvovia.finaletools;

/** Settings of the document: the score's page scaling. */
final class Settings39 extends Settings {

	/** Page scaling of the score, in percent of full size. */
	private short scorePageScaling = 0;

	public Settings39(Pdk fx) {
		super(fx, Extag.XOT_SETTINGS_39);
	}

	/**
	 * Percent: 100 is full size; 0 until the record is loaded.
	 */
	public short getScorePageScaling() {
		return scorePageScaling;
	}
}
