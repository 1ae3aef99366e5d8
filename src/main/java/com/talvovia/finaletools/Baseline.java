package com.talvovia.finaletools;

/**
 * Base class for the baselines that chords, fretboards, expressions and
 * lyrics sit on. A baseline detail is keyed by a system (cmper1; 0 for every
 * system) and a staff (cmper2; 0 for the system's own baseline). A staff's
 * baseline is the system's baseline plus the staff's adjustment; where a
 * system has no record of its own, the record for every system applies.
 */
abstract class Baseline extends Detail {

	/** The baseline's vertical offset, in EVPUs. */
	private short	baselineDisplacement	= 0;

	protected Baseline(Pdk fx, Extag finetype) {
		super(fx, finetype);
	}

	protected Baseline(Pdk fx, Extag finetype, Version version) {
		super(fx, finetype, version);
	}

	/** Loads the record at this system and staff (for lyrics, of this lyric number). */
	protected boolean loadFor(short system, short inst, short lyricNumber) {
		return load(system, inst, (short)0);
	}

	/** The displacement of the system's record, or of the record for every system. */
	private int displacement(short system, short inst, short lyricNumber) {
		if (loadFor(system, inst, lyricNumber))
			return baselineDisplacement;
		// The record for every system (system 0) is a fallback only for a real system; for system
		// 0 itself, it is the record already tried.
		if (system != 0 && loadFor((short)0, inst, lyricNumber))
			return baselineDisplacement;
		// With neither record there is no displacement.
		return 0;
	}

	/** The system's baseline plus the staff's adjustment. */
	protected int totalOffset(short system, short inst, short lyricNumber) {
		int offset = displacement(system, (short)0, lyricNumber);
		// Example: a system record of 24 and a staff record of -6 give 18; staff 0 gives the
		// system's 24 alone.
		if (inst != 0)
			offset += displacement(system, inst, lyricNumber);
		return offset;
	}

	/** The baseline of a staff in a system, in EVPUs. */
	public int getTotalOffset(short system, short inst) {
		return totalOffset(system, inst, (short)0);
	}
}
