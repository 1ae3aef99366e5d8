/*
 * Record kind that uses only inci 0. Each two-key storage call forwards to the three-key form in
 * Detail with inci fixed at 0, so callers never supply an inci.
 */
package com.talvovia.finaletools;

abstract class DetailNoInci extends Detail {

	protected DetailNoInci(Pdk fx, Extag finetype) {
		super(fx, finetype);
	}

	protected DetailNoInci(Pdk fx, Extag finetype, Version version) {
		super(fx, finetype, version);
	}

	//----------------------------------------------------------------
	//	copy ctor
	//----------------------------------------------------------------

	protected DetailNoInci(DetailNoInci d) {
		super(d);
	}

	//----------------------------------------------------------------
	//	storage operations with inci 0
	//----------------------------------------------------------------

	boolean create(short cmper1, short cmper2) {
		return create(cmper1, cmper2, (short)0);
	}

	boolean load(short cmper1, short cmper2) {
		return load(cmper1, cmper2, (short)0);
	}

	boolean previous(short cmper1, short cmper2) {
		// Starts from the key with inci 0; which record previous and next reach is decided by
		// fx.loadDetail.
		return previous(cmper1, cmper2, (short)0);
	}

	boolean next(short cmper1, short cmper2) {
		return next(cmper1, cmper2, (short)0);
	}

}
