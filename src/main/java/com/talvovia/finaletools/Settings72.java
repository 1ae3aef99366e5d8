package com.talvovia.finaletools;

/** Settings of the document: the hook at the start of an ending bracket. */
final class Settings72 extends Settings {

	/** Length of the hook at the start of an ending bracket, in EVPUs. */
	private short frontHookLength = 0;

	public Settings72(Pdk fx) {
		super(fx, Extag.XOT_SETTINGS_72);
	}

	/**
	 * In EVPUs, unlike the barline settings, which are in EFIXes.
	 */
	public short getFrontHookLength() {
		return frontHookLength;
	}
}
