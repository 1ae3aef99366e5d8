package com.talvovia.finaletools;

/** Settings of the document: the height of ending brackets. */
final class Settings05 extends Settings {

	/** Height of an ending's bracket above the top staff line, in EVPUs. */
	private short endingBracketHeight = 0;

	public Settings05(Pdk fx) {
		super(fx, Extag.XOT_SETTINGS_05);
	}

	/**
	 * 0 until load() has read the record; check what load() returns.
	 */
	public short getEndingBracketHeight() {
		return endingBracketHeight;
	}
}
