package com.talvovia.finaletools;

/**
 * The layout metrics of an entry, as the host's engraving reports them
 * (filled by Pdk.getTgfEntryMetrics()): page positions in EVPUs, y rising up
 * the page. The articulation positions are worked out from them the way the
 * host places a mark: the main position on the notehead side of the entry,
 * the flipped one on the stem side.
 */
final class EntryMetrics {

	/** A staff space, and half of one, in EVPUs. */
	private static final int SPACE = Position.defaultEvpuSpace;
	private static final int HALF_SPACE = Position.defaultEvpuHalfSpace;

	/** The rectangle around the noteheads (or the rest). */
	private MetricsRect headRect = new MetricsRect(0.0, 0.0, 0.0, 0.0);
	/** The rectangle of the stem; no higher than the heads where there is none. */
	private MetricsRect stemRect = new MetricsRect(0.0, 0.0, 0.0, 0.0);
	/** The IDs of the entry's notes, and where each notehead is. */
	private short[] noteIDs = new short[0];
	private double[] noteX = new double[0];
	private double[] noteY = new double[0];
	/** The highest and lowest notehead (the rest's center for a rest). */
	private double topNote = 0.0;
	private double bottomNote = 0.0;
	/** The top and bottom staff lines. */
	private double staffTop = 0.0;
	private double staffBottom = 0.0;
	/** The stem direction the engraving chose. */
	private boolean stemUp = true;

	/** A stem direction that overrides the engraving's for marks: 1 up, -1 down, 0 none. */
	private int stemOverride = 0;

	/**
	 * @param fx the document whose layout the metrics describe
	 */
	public EntryMetrics(Pdk fx) {
	}

	public MetricsRect getHeadRect() {
		return headRect;
	}

	public MetricsRect getStemRect() {
		return stemRect;
	}

	public double getTopNote() {
		return topNote;
	}

	public double getBottomNote() {
		return bottomNote;
	}

	/**
	 * Matches by note ID, not by object, so any Note carrying one of the entry's IDs is found.
	 * Returns -1 when none matches.
	 */
	private int indexOf(Note note) {
		for (int i = 0; i < noteIDs.length; i++) {
			if (noteIDs[i] == note.getNoteID()) {
				return i;
			}
		}
		return -1;
	}

	/** The left of a note's head; the entry's heads' left for a note it does not know. */
	public double getNoteX(Note note) {
		int i = note == null ? -1 : indexOf(note);
		return i < 0 ? headRect.getLeft() : noteX[i];
	}

	/**
	 * The vertical center of a note's head before the reduction; the heads'
	 * center for a note it does not know.
	 */
	public int getNoteY(Note note, double yReduction) {
		int i = note == null ? -1 : indexOf(note);
		double y = i < 0 ? headRect.getVertCenter() : noteY[i];
		// Rounds after dividing: a y of 45 with a reduction of 2.0 gives 23. A reduction of 0
		// divides to Infinity, which Math.round turns into Integer.MAX_VALUE.
		return (int) Math.round(y / yReduction);
	}

	/**
	 * Makes marks follow a stem direction ("up" or "down"); anything else
	 * leaves them to the engraving's stem.
	 */
	public void overrideStemDirection(String direction) {
		if (Entry.UP_STEM.equals(direction)) {
			stemOverride = 1;
		} else if (Entry.DOWN_STEM.equals(direction)) {
			stemOverride = -1;
		} else {
			stemOverride = 0;
		}
	}

	/**
	 * The stem direction marks go by: with a frozen stem the override (if
	 * any), else the engraving's own.
	 */
	private boolean isMarkStemUp(boolean frozen) {
		// An unfrozen stem ignores any override, and an override of 0 falls back to the
		// engraving's direction.
		if (frozen && stemOverride != 0) {
			return stemOverride > 0;
		}
		return stemUp;
	}

	/**
	 * The height of an articulation's main position, before the reduction:
	 * a space beyond the noteheads away from the stem.
	 */
	public int getArticY(ArticulationDefinition artic, double yReduction, boolean frozen) {
		// The main position sits opposite the stem: a stem up puts the mark below the bottom note.
		boolean above = !isMarkStemUp(frozen);
		double y = above ? topNote + SPACE : bottomNote - SPACE;
		return (int) Math.round(fitToStaff(artic, y, above) / yReduction);
	}

	/**
	 * The height of an articulation's flipped position, before the
	 * reduction: half a space beyond the stem's end.
	 */
	public int getArticFlipY(ArticulationDefinition artic, double yReduction, boolean frozen) {
		boolean above = isMarkStemUp(frozen);
		// Takes whichever is farther out, the stem end or half a space past the notes, then adds
		// another half space. A missing stem, no higher than the heads, therefore still leaves the
		// mark two half spaces past the notes.
		double y = above
				? Math.max(stemRect.getTop(), topNote + HALF_SPACE) + HALF_SPACE
				: Math.min(stemRect.getBottom(), bottomNote - HALF_SPACE) - HALF_SPACE;
		return (int) Math.round(fitToStaff(artic, y, above) / yReduction);
	}

	/**
	 * Moves a mark out of the staff if it must sit outside it, and off a
	 * staff line (by half a space, away from the notes) if it must avoid them.
	 */
	private double fitToStaff(ArticulationDefinition artic, double y, boolean above) {
		// Runs before the staff-line check. A mark moved out of the staff lies outside
		// staffTop..staffBottom, so it is never shifted again.
		if (artic.isOutsideStaff()) {
			y = above ? Math.max(y, staffTop + HALF_SPACE) : Math.min(y, staffBottom - HALF_SPACE);
		}
		// y rises up the page, so staffTop is the larger bound. Only positions between the outer
		// lines are checked.
		if (artic.isAvoidStaffLines() && y <= staffTop && y >= staffBottom) {
			double fromTop = (staffTop - y) / SPACE;
			// A position is on a line when its distance from the top line is a whole number of
			// spaces. The tolerance absorbs rounding in the division.
			if (Math.abs(fromTop - Math.rint(fromTop)) < 1e-9) {
				y += above ? HALF_SPACE : -HALF_SPACE;
			}
		}
		return y;
	}
}
