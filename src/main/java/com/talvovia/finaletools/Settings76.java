package com.talvovia.finaletools;

/** Settings of the document: the hook at the end of an ending bracket and the score's system scaling. */
final class Settings76 extends Settings {

	/** Length of the hook at the end of an ending bracket, in EVPUs. */
	private short backHookLength = 0;

	/** System scaling of the score, in percent of full size. */
	private short scoreSystemScaling = 0;

	public Settings76(Pdk fx) {
		super(fx, Extag.XOT_SETTINGS_76);
	}

	/**
	 * EVPUs; the other end's hook length is in Settings72.
	 */
	public short getBackHookLength() {
		return backHookLength;
	}

	/**
	 * Percent: 100 is full size, 50 half size.
	 */
	public short getScoreSystemScaling() {
		return scoreSystemScaling;
	}
}
