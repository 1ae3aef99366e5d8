package com.talvovia.finaletools;

/** Settings of the document: thick barlines and the spaces of double and final barlines. */
final class Settings67 extends Settings {

	/** Thickness of a heavy barline, in EFIXes (1/64 EVPU). */
	private short barlineHeavyThickness = 0;

	/** Space between the lines of a double barline, in EFIXes. */
	private short barlineDblSpace = 0;

	/** Space between the lines of a final barline, in EFIXes. */
	private short barlineFinalSpace = 0;

	public Settings67(Pdk fx) {
		super(fx, Extag.XOT_SETTINGS_67);
	}

	/**
	 * All three values are EFIXes; 64 make an EVPU, so 320 is 5 EVPUs.
	 */
	public short getBarlineHeavyThickness() {
		return barlineHeavyThickness;
	}

	/**
	 * 0 until load() has read the record.
	 */
	public short getBarlineDblSpace() {
		return barlineDblSpace;
	}

	public short getBarlineFinalSpace() {
		return barlineFinalSpace;
	}
}
