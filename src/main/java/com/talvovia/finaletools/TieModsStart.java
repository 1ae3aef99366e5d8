package com.talvovia.finaletools;

/** Changes to the tie that starts at a note. */
final class TieModsStart extends TieMods {

	public TieModsStart(Pdk fx) {
		// Only the tag sets this apart from TieModsEnd; the fields are shared.
		super(fx, Extag.ED_TIE_MODS_START);
	}
}
