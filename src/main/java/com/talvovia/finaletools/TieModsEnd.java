package com.talvovia.finaletools;

/** Changes to the tie that ends at a note. */
final class TieModsEnd extends TieMods {

	public TieModsEnd(Pdk fx) {
		// Only the tag sets this apart from TieModsStart; the fields are shared.
		super(fx, Extag.ED_TIE_MODS_END);
	}
}
