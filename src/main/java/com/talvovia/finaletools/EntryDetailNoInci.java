package com.talvovia.finaletools;

/** Base class for an entry detail of which an entry has at most one (inci 0). */
abstract class EntryDetailNoInci extends EntryDetail {

	protected EntryDetailNoInci(Pdk fx, Extag finetype) {
		super(fx, finetype);
	}

	//----------------------------------------------------------------
	//	storage operations with inci 0
	//----------------------------------------------------------------

	boolean create(int entnum) {
		// Always inci 0, never -1, so there is no search for a free inci: one record per entry.
		return create(entnum, (short)0);
	}

	boolean load(int entnum) {
		return load(entnum, (short)0);
	}

}
