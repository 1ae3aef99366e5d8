package com.talvovia.finaletools;

/**
 * Base class for a detail attached to an entry. An entry detail is keyed by
 * its entry number, held in the two detail keys (cmper1 the high 16 bits,
 * cmper2 the low 16 bits), and an inci.
 */
abstract class EntryDetail extends Detail {

	protected EntryDetail(Pdk fx, Extag finetype) {
		super(fx, finetype);
	}

	protected EntryDetail(Pdk fx, Extag finetype, Version version) {
		super(fx, finetype, version);
	}

	//----------------------------------------------------------------
	//	the entry number in the detail keys
	//----------------------------------------------------------------

	private static short entnumHigh(int entnum) {
		// Unsigned shift, so a negative entry number keeps its top bits. Example: 0x12345 gives a
		// high key of 0x0001 and a low key of 0x2345.
		return (short) (entnum >>> 16);
	}

	private static short entnumLow(int entnum) {
		return (short) entnum;
	}

	/** The number of the entry this detail belongs to. */
	public final int getEntnum() {
		// Each key is masked to 16 bits, undoing sign extension, so keys 1 and (short)0x8000 read
		// back as 0x18000, not as a negative number.
		return ((getCmper1() & 0xFFFF) << 16) | (getCmper2() & 0xFFFF);
	}

	//----------------------------------------------------------------
	//	storage operations by entry number
	//----------------------------------------------------------------

	/** Creates this detail for an entry; an inci of -1 takes the entry's first free inci. */
	boolean create(int entnum, short inci) {
		return create(entnumHigh(entnum), entnumLow(entnum), inci);
	}

	boolean load(int entnum, short inci) {
		return load(entnumHigh(entnum), entnumLow(entnum), inci);
	}

}
