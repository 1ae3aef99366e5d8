package com.talvovia.finaletools;

/**
 * Base class for the document's settings records. Each kind is a single record
 * of the document, kept at cmper 0.
 */
abstract class Settings extends OtherNoInci {

	protected Settings(Pdk fx, Extag tag) {
		super(fx, tag);
	}

	/**
	 * Loads the document's record of this kind (cmper 0).
	 *
	 * @return false where the document has none
	 */
	boolean load() {
		// Every settings kind is one record at cmper 0, so callers pass no number.
		return load((short) 0);
	}
}
