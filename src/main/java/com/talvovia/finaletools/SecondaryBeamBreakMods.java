package com.talvovia.finaletools;

/**
 * Where an entry breaks the secondary beams that run through it. The mask
 * has a bit for each beam that may break: bit 0 for beam 2 (the 16th
 * beam), bit 1 for beam 3, and so on up to beam 10; beam 1 never breaks here.
 */
final class SecondaryBeamBreakMods extends EntryDetailNoInci {

	/** The most beams an entry can have (a 4096th note). */
	private static final int	MAX_BEAMS	= 10;

	private short	mask	= 0;

	public SecondaryBeamBreakMods(Pdk fx) {
		super(fx, Extag.ED_SECONDARY_BEAM_BREAK_MODS);
	}

	/**
	 * Breaks the entry's beams from a level on: the entry keeps beams 1 to
	 * level (at least the first) and breaks the rest.
	 */
	static void add(Pdk fx, Entry entry, int level) {
		short breaks = 0;
		// Level 2 sets bits 1 to 8 (beams 3 to 10), mask 510; level 1 or below starts at beam 2,
		// mask 511.
		for (int beam = Math.max(level + 1, 2); beam <= MAX_BEAMS; beam++)
			breaks |= 1 << (beam - 2);
		// Level 10 or more breaks nothing, so no record is written and the entry is left alone.
		if (breaks == 0)
			return;
		SecondaryBeamBreakMods mods = new SecondaryBeamBreakMods(fx);
		boolean exists = mods.load(entry.getEntnum());
		mods.mask = breaks;
		if (exists) {
			mods.save();
		} else {
			mods.create(entry.getEntnum());
		}
		entry.setSecondaryBeam(true);
	}

	/**
	 * The number of beams an entry continues from the entry before it: of
	 * its beams, those before the first secondary beam it breaks (as add()
	 * writes the mask); all of them where it breaks none.
	 *
	 * @param entnum the entry
	 * @param beams the entry's beams
	 * @return the beams it keeps (1 to beams)
	 */
	static int getBeams(Pdk fx, int entnum, int beams) {
		SecondaryBeamBreakMods mods = new SecondaryBeamBreakMods(fx);
		if (!mods.load(entnum) || mods.mask == 0)
			return beams;
		for (int beam = 2; beam <= MAX_BEAMS; beam++) {
			// The first broken beam ends what is kept: mask 510 first breaks beam 3, keeping 2.
			if ((mods.mask & (1 << (beam - 2))) != 0)
				return Math.min(beams, beam - 1);
		}
		return beams;
	}
}
