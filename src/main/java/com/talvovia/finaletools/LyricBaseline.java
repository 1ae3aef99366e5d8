package com.talvovia.finaletools;

/**
 * Base class for the lyric baselines. A system and staff hold a record for
 * each lyric number (verse 1, verse 2, ...) that has a baseline of its own.
 */
abstract class LyricBaseline extends Baseline {

	private short	lyricNumber	= 0;

	protected LyricBaseline(Pdk fx, Extag finetype, Version version) {
		super(fx, finetype, version);
	}

	/**
	 * Loads each record of the system and staff in turn until one holds the lyric number; that
	 * record stays loaded. Returns false once load() fails with no match.
	 */
	protected boolean loadFor(short system, short inst, short number) {
		for (short ii = 0; load(system, inst, ii); ii++) {
			if (lyricNumber == number)
				return true;
		}
		return false;
	}

	/** The baseline of a lyric number on a staff in a system, in EVPUs. */
	public int getTotalOffset(short number, short system, short inst) {
		// The arguments come in a different order from totalOffset()'s.
		return totalOffset(system, inst, number);
	}
}
