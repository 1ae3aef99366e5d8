package com.talvovia.finaletools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the MusicXML beams of one voice (regular or grace notes) of a
 * layer. The entries are handed in one after the other; an entry's note
 * element comes with the call for the entry after it, when it is known how
 * many beams join the two, and the last one with a closing call. Each beam
 * level of a note gets a beam element numbered by level: begin, continue or
 * end where it joins its neighbours, a forward or backward hook where it
 * joins neither.
 */
final class Beaming {

	private static final String BEAM = "beam";
	private static final String NUMBER = "number";
	private static final String BEGIN = "begin";
	private static final String CONTINUE = "continue";
	private static final String END = "end";
	private static final String FORWARD_HOOK = "forward hook";
	private static final String BACKWARD_HOOK = "backward hook";
	private static final String GRACE = "grace";
	private static final String SLASH = "slash";
	private static final String YES = "yes";
	/** Children of a note that follow its beams. */
	private static final String[] AFTER_BEAMS = { "notations", "lyric", "play" };

	/** Flagged (unbeamed) grace notes get a slash. */
	private final boolean slashFlagged;
	/** Secondary beams go on over rests; otherwise only the primary one does. */
	private final boolean secondaryOverRest;

	private boolean showBeams = true;
	private boolean overRest = false;
	private short firstNotePercent = 100;

	/** An entry was handed in whose element is still to come. */
	private boolean pending = false;
	/** Its number of beams (0 for an entry that takes none, like a rest). */
	private int pendingBeams = 0;
	/** The number of beams joining it to the entry before it. */
	private int pendingLeft = 0;
	/** The entry whose beams were written last. */
	private int writtenEntnum = 0;

	/**
	 * @param fx the document
	 * @param slashFlagged true to slash flagged grace notes (for a voice of grace notes)
	 * @param secondaryOverRest true if secondary beams go on over rests
	 */
	public Beaming(Pdk fx, boolean slashFlagged, boolean secondaryOverRest) {
		this.slashFlagged = slashFlagged;
		this.secondaryOverRest = secondaryOverRest;
	}

	/** Starts a new layer: nothing is pending, the beam note size is 100%. */
	public void reset() {
		pending = false;
		pendingBeams = 0;
		pendingLeft = 0;
		overRest = false;
		writtenEntnum = 0;
		firstNotePercent = 100;
	}

	public void setShowBeams(boolean showBeams) {
		this.showBeams = showBeams;
	}

	/** The entries go on over a rest (which is not handed in). */
	public void setOverRest(boolean overRest) {
		this.overRest = overRest;
	}

	/** The size of the first note of the beam group, in percent. */
	public short getFirstNotePercent() {
		return firstNotePercent;
	}

	public void setFirstNotePercent(short firstNotePercent) {
		this.firstNotePercent = firstNotePercent;
	}

	/**
	 * The number of beams the next entry can be joined by: the beams of the
	 * entry handed in last, only the primary one over a rest unless secondary
	 * beams go on over rests, and none where beams are not shown.
	 */
	public int getPossible() {
		if (!pending || !showBeams) {
			return 0;
		}
		if (overRest && !secondaryOverRest) {
			// Example: over a rest, a sixteenth with 2 beams offers only 1 to the next entry
			// unless secondary beams go on over rests.
			return Math.min(pendingBeams, 1);
		}
		return pendingBeams;
	}

	/**
	 * Hands in an entry, and writes the beams of the one before it.
	 *
	 * @param previous the note element of the entry handed in before (the
	 *            first note of a chord), or null
	 * @param previousEntnum its entry number
	 * @param xmlBeam the number of beams that may join this entry to the one
	 *            before (0: the beam is broken before it)
	 * @param beams this entry's number of beams (by its duration)
	 * @param noBeam true if this entry takes no beams (a rest)
	 */
	public void add(Element previous, int previousEntnum, int xmlBeam, int beams, boolean noBeam) {
		int join = 0;
		if (!noBeam) {
			// The join is the least of what the source allows, this entry's beams and what the
			// previous entry offers. Example: xmlBeam 3, beams 2, possible 1 gives 1.
			join = Math.min(Math.min(xmlBeam, beams), getPossible());
		}
		// The previous entry's right-hand join is known only now, so its beams are written in this
		// call.
		if (pending) {
			write(previous, previousEntnum, join);
		}
		pending = true;
		pendingLeft = join;
		pendingBeams = noBeam ? 0 : beams;
		// overRest covers only the gap before this entry, so it is cleared once the entry is
		// handed in.
		overRest = false;
	}

	/**
	 * Closes the beams: writes those of the last entry handed in, which joins
	 * nothing after it.
	 *
	 * @param previous the note element of the entry handed in last, or null
	 * @param previousEntnum its entry number
	 */
	public void add(Element previous, int previousEntnum) {
		if (pending) {
			write(previous, previousEntnum, 0);
		}
		pending = false;
		pendingLeft = 0;
		pendingBeams = 0;
		overRest = false;
	}

	/** Writes the pending entry's beams on its element, once. */
	private void write(Element note, int entnum, int right) {
		// Beams are written once per entry number, so a chord or a repeated call adds no second
		// set; a null element returns without being marked as written.
		if (note == null || entnum == writtenEntnum) {
			return;
		}
		writtenEntnum = entnum;
		// An entry with no beams gets nothing, not even a grace slash.
		if (pendingBeams <= 0) {
			return;
		}
		// A beamable entry joined on neither side is flagged; it gets a slash only where flagged
		// grace notes are slashed.
		if (!showBeams || (pendingLeft == 0 && right == 0)) {
			if (slashFlagged) {
				slash(note);
			}
			return;
		}
		Document doc = note.getOwnerDocument();
		Element before = null;
		// Beams must come before notations, lyric and play in a note. They go ahead of the first
		// of these found, or at the end where none is found (insertBefore with null appends).
		for (int ii = 0; ii < AFTER_BEAMS.length && before == null; ii++) {
			before = DomTools.getFirstChild(note, AFTER_BEAMS[ii], true);
		}
		for (int level = 1; level <= pendingBeams; level++) {
			String value;
			// Example: pendingLeft 2, right 1, pendingBeams 3 gives level 1 continue, level 2 end,
			// level 3 backward hook.
			if (level <= pendingLeft && level <= right) {
				value = CONTINUE;
			} else if (level <= pendingLeft) {
				value = END;
			} else if (level <= right) {
				value = BEGIN;
			} else {
				// A level joined on neither side hooks forward where nothing joins on the left,
				// and backward otherwise.
				value = pendingLeft == 0 ? FORWARD_HOOK : BACKWARD_HOOK;
			}
			Element beam = DomTools.createTextElement(doc, BEAM, value);
			beam.setAttribute(NUMBER, Integer.toString(level));
			note.insertBefore(beam, before);
		}
	}

	/** Marks a grace note as slashed. */
	private static void slash(Element note) {
		Element grace = DomTools.getFirstChild(note, GRACE, true);
		if (grace != null) {
			grace.setAttribute(SLASH, YES);
		}
	}
}
