package com.talvovia.finaletools;

/** Settings of the document: the thickness of thin barlines. */
final class Settings58 extends Settings {

	/** Thickness of a thin barline, in EFIXes (1/64 EVPU). */
	private short barlineThinThickness = 0;

	public Settings58(Pdk fx) {
		super(fx, Extag.XOT_SETTINGS_58);
	}

	/**
	 * EFIXes, 64 to an EVPU: 128 is 2 EVPUs.
	 */
	public short getBarlineThinThickness() {
		return barlineThinThickness;
	}
}
