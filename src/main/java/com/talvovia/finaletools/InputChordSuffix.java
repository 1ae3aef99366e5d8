package com.talvovia.finaletools;

/**
 * The fretboard diagrams of one chord suffix as the import makes them. The
 * suffix holds groups of diagrams (FretGroup records at the suffix, incis
 * 0, 1, ...); a group holds at most one diagram for each root (its
 * fretboard index, see Chord.getFretboardIndex), a Fretboard record at
 * (suffix, group, index). A chord whose diagram a group already holds for
 * its root uses that group; else a group without a diagram for the root
 * takes it; else a new group does.
 */
final class InputChordSuffix {

	private final Pdk fx;
	/** The suffix whose groups these are: its cmper, -2 for suffix 0. */
	private final short suffix;

	/**
	 * @param suffix the chord suffix (its cmper; -2 stands for suffix 0)
	 */
	public InputChordSuffix(Pdk fx, short suffix) {
		this.fx = fx;
		this.suffix = suffix;
	}

	/**
	 * Makes a new group of diagrams for a fret instrument.
	 *
	 * @param fretInstID the fret instrument (its cmper)
	 * @return the group's number, -1 where it could not be made
	 */
	public short createNewGroup(short fretInstID) {
		FretGroup group = new FretGroup(fx);
		group.setFretInstID(fretInstID);
		// Inci -1 leaves the number to create, and getInci gives the number it took.
		if (!group.create(suffix, (short)-1)) {
			return -1;
		}
		return group.getInci();
	}

	/**
	 * Puts a diagram into a group for a root.
	 *
	 * @return whether the group took it (false where it has one for the root)
	 */
	public boolean createNewFretboard(short group, short index, Fretboard fretboard) {
		// A diagram is refused where the group does not exist.
		if (group < 0 || !new FretGroup(fx).load(suffix, group)) {
			return false;
		}
		return fretboard.create(suffix, group, index);
	}

	/** The first group without a diagram for a root; -1 where every group has one. */
	public short getEmptyGroupInci(short index) {
		FretGroup group = new FretGroup(fx);
		Fretboard held = new Fretboard(fx);
		// The scan stops at the first inci whose group fails to load, so a missing group ends it
		// even if later groups exist.
		for (short inci = 0; group.load(suffix, inci); inci++) {
			if (!held.load(suffix, inci, index)) {
				return inci;
			}
		}
		return -1;
	}

	/** The first group whose diagram for a root is the same as a diagram; -1 where none is. */
	public short getMatchingGroupInci(Fretboard fretboard, short index) {
		FretGroup group = new FretGroup(fx);
		Fretboard held = new Fretboard(fx);
		for (short inci = 0; group.load(suffix, inci); inci++) {
			// A group with no diagram for the root is passed over, not taken as a match.
			if (held.load(suffix, inci, index) && held.matches(fretboard)) {
				return inci;
			}
		}
		return -1;
	}
}
