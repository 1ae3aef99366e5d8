package com.talvovia.finaletools;

/** Base class for a global record of the document: kept like a prefs record, by number. */
abstract class Globals extends Prefs {

	/**
	 * This adds nothing to Prefs, and the tag names the record kind.
	 */
	public Globals(Pdk fx, Extag tag) {
		super(fx, tag);
	}
}
