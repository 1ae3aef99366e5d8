package com.talvovia.finaletools;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Tuplets as MusicXML writes them: a time-modification on each note of a
 * tuplet (actual-notes notes in the time of normal-notes) and tuplet start
 * and stop notations on its first and last note.
 *
 * Export: the tuplets of a frame (layer) are read entry by entry from the
 * Tuplet details of the entries they start at; a tuplet of tupNum notes of
 * tupSymDur EDUs runs over the entries of its voice (and grace kind) whose
 * notated durations fill tupNum * tupSymDur, the way the import ends them.
 * Import: a time-modification (and the tuplet start that may come with it)
 * is read into the numbers and note durations of a tuplet.
 */
final class TimeModification {

	private static final String TIME_MODIFICATION = "time-modification";
	private static final String ACTUAL_NOTES = "actual-notes";
	private static final String NORMAL_NOTES = "normal-notes";
	private static final String NORMAL_TYPE = "normal-type";
	private static final String NORMAL_DOT = "normal-dot";
	private static final String TUPLET = "tuplet";
	private static final String TUPLET_ACTUAL = "tuplet-actual";
	private static final String TUPLET_NORMAL = "tuplet-normal";
	private static final String TUPLET_NUMBER = "tuplet-number";
	private static final String TUPLET_TYPE = "tuplet-type";
	private static final String TUPLET_DOT = "tuplet-dot";
	private static final String TYPE = "type";
	private static final String START = "start";
	private static final String STOP = "stop";
	private static final String NUMBER = "number";
	private static final String BRACKET = "bracket";
	private static final String SHOW_NUMBER = "show-number";
	private static final String YES = "yes";
	private static final String NO = "no";
	private static final String NONE = "none";
	private static final String ACTUAL = "actual";
	private static final String BOTH = "both";
	private static final String ABOVE = "above";
	private static final String BELOW = "below";

	/** MusicXML numbers tuplets from 1 to 6. */
	private static final int MAX_NUMBER = 6;

	/** The tuplet placements of Tuplet.posStyle (bits 4 to 6). */
	private static final int POS_STEM_SIDE = 1;
	private static final int POS_NOTE_SIDE = 2;
	private static final int POS_ABOVE = 3;
	private static final int POS_BELOW = 4;

	private final Pdk fx;

	/**
	 * Both 1 means no tuplet. They are set by the last loadFromFinale or loadFromXml.
	 */
	private int actualNotes = 1;
	private int normalNotes = 1;
	/** Import: the EDUs of a note of the tuplet and of a normal note. */
	private int actualDura = 0;
	private int normalDura = 0;

	/** Export: the element made for the last entry, and that entry. */
	private Element lastElement = null;
	/**
	 * Lets cloneElement tell the other notes of a chord from a new entry.
	 */
	private int lastEntnum = 0;

	/** Export: the tuplets of the frame that have started and not yet been left. */
	private final ArrayList<Running> running = new ArrayList<Running>();

	/** A tuplet of the frame, from the entry it starts at to the one it ends at. */
	private static final class Running {
		final Tuplet tuplet;
		final int start;
		final int end;
		final int number;
		final boolean grace;
		final boolean v2;

		Running(Tuplet tuplet, int start, int end, int number, boolean grace, boolean v2) {
			this.tuplet = tuplet;
			this.start = start;
			this.end = end;
			this.number = number;
			this.grace = grace;
			this.v2 = v2;
		}

		boolean holds(int index, Entry entry) {
			// An entry of another voice or grace kind inside the index range is not part of the
			// tuplet.
			return index >= start && index <= end && entry.isGraceNote() == grace && entry.isV2() == v2;
		}
	}

	public TimeModification(Pdk fx) {
		this.fx = fx;
	}

	/** Starts a new frame. */
	public void reset() {
		running.clear();
		lastElement = null;
		lastEntnum = 0;
		actualNotes = 1;
		normalNotes = 1;
		actualDura = 0;
		normalDura = 0;
	}

	/** The tuplet's number of notes (for the last entry: 1 outside tuplets). */
	public int getActualNotes() {
		return actualNotes;
	}

	/** The number of normal notes in whose time the tuplet's notes go (1 outside tuplets). */
	public int getNormalNotes() {
		return normalNotes;
	}

	/** Import: the EDUs of a note of the tuplet (its symbolic duration). */
	public int getActualDura() {
		return actualDura;
	}

	/** Import: the EDUs of a normal note. */
	public int getNormalDura() {
		return normalDura;
	}

	//----------------------------------------------------------------
	//	export
	//----------------------------------------------------------------

	/**
	 * Reads the tuplets an entry starts and works out the time-modification
	 * of the entry from the tuplets it is in (nested ones multiply).
	 *
	 * @param doc the MusicXML document
	 * @param tgf the frame
	 * @param entry the entry
	 * @param entryIndex its index in the frame
	 * @param version the document's version
	 * @return the time-modification element, or null outside tuplets
	 */
	public Element loadFromFinale(Document doc, Tgf tgf, Entry entry, short entryIndex, Version version) {
		try {
			lastElement = null;
			// Set first, so that cloneElement never hands this entry the previous entry's element.
			lastEntnum = entry.getEntnum();
			actualNotes = 1;
			normalNotes = 1;

			/* forget the tuplets that have been left */
			for (int ii = running.size() - 1; ii >= 0; ii--) {
				// A tuplet that ends at this entry is kept, so that appendXmlTuplets can still
				// write its stop.
				if (running.get(ii).end < entryIndex) {
					running.remove(ii);
				}
			}

			if ((entry.getEf() & Entry$Flags.TUPLET_START) != 0) {
				// An entry can start several nested tuplets; one Tuplet detail is read per inci
				// until a load fails.
				for (short inci = 0; ; inci++) {
					Tuplet tuplet = new Tuplet(fx, version);
					if (!tuplet.load(entry.getEntnum(), inci)) {
						break;
					}
					// A zero or negative field would give a zero ratio or an empty span, so such
					// tuplets are ignored.
					if (tuplet.getTupNum() <= 0 || tuplet.getTupSymDur() <= 0 || tuplet.getRefNum() <= 0
							|| tuplet.getRefDur() <= 0) {
						continue;
					}
					// For example, tupNum 3 of tupSymDur 512 give 1536 EDUs to fill.
					int end = findEnd(tgf, entryIndex, entry, tuplet.getTupNum() * tuplet.getTupSymDur());
					int number = freeNumber();
					// With all six numbers taken, the tuplet is dropped: it gets no
					// time-modification and no notations.
					if (number > 0) {
						running.add(new Running(tuplet, entryIndex, end, number, entry.isGraceNote(), entry.isV2()));
					}
				}
			}

			Tuplet single = null;
			int levels = 0;
			// Nested tuplets multiply: 3 in 2 inside 5 in 4 gives 15 in 8.
			for (int ii = 0; ii < running.size(); ii++) {
				Running r = running.get(ii);
				if (!r.holds(entryIndex, entry)) {
					continue;
				}
				int[] ratio = ratio(r.tuplet);
				actualNotes *= ratio[0];
				normalNotes *= ratio[1];
				single = r.tuplet;
				levels++;
			}
			// Only nested ratios are reduced. For example, 6 in 4 inside 3 in 2 gives 18 in 8,
			// which becomes 9 in 4, while a lone 6 in 4 stays as it is.
			int common = gcd(actualNotes, normalNotes);
			if (levels > 1 && common > 1) {
				actualNotes /= common;
				normalNotes /= common;
			}
			// Equal numbers change no durations, so no element is made and the getters report 1
			// and 1.
			if (levels == 0 || actualNotes == normalNotes) {
				actualNotes = 1;
				normalNotes = 1;
				return null;
			}

			Element timeMod = doc.createElement(TIME_MODIFICATION);
			timeMod.appendChild(DomTools.createTextElement(doc, ACTUAL_NOTES, actualNotes));
			timeMod.appendChild(DomTools.createTextElement(doc, NORMAL_NOTES, normalNotes));

			/* the normal note's type, where the tuplet's notes are not of the entry's type */
			if (levels == 1 && single.getTupSymDur() != entry.getDura()) {
				Duration normal = new Duration(fx);
				// Where the duration cannot be parsed, the type is left out and only the numbers
				// remain.
				if (normal.parse(single.getTupSymDur())) {
					timeMod.appendChild(DomTools.createTextElement(doc, NORMAL_TYPE, normal.getType()));
					for (int ii = 0; ii < normal.getDots(); ii++) {
						timeMod.appendChild(doc.createElement(NORMAL_DOT));
					}
				}
			}
			lastElement = timeMod;
			return timeMod;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, "TimeModification.loadFromFinale");
		}
	}

	/**
	 * A copy of the last time-modification, for another note of the same
	 * entry (a chord).
	 *
	 * @return the copy, or null if the entry has none
	 */
	public Element cloneElement(Entry entry) {
		// Only for the entry last passed to loadFromFinale. It is a deep copy so that each note
		// gets its own element.
		if (lastElement == null || entry.getEntnum() != lastEntnum) {
			return null;
		}
		return (Element) lastElement.cloneNode(true);
	}

	/**
	 * Appends the tuplet notations of an entry (after loadFromFinale()): a
	 * stop for each tuplet of the frame that ends at it, a start for each
	 * that starts at it. With the part's entry details exported, a start
	 * tells whether the tuplet has a bracket, how its number shows and where
	 * it goes.
	 *
	 * @param notations the note's notations element
	 * @param tgf the frame
	 * @param entryIndex the entry's index in the frame
	 * @param finaleStem the entry's stem direction
	 * @param part the part
	 * @param staff the staff of the part (0-based)
	 */
	public void appendXmlTuplets(Element notations, Tgf tgf, short entryIndex, String finaleStem, PartToXml part,
			short staff) {
		try {
			Document doc = notations.getOwnerDocument();
			boolean details = part.isExportEntryDetails(tgf.getLayer(), staff);

			/* tuplets started before end first, the innermost first */
			for (int ii = running.size() - 1; ii >= 0; ii--) {
				Running r = running.get(ii);
				if (r.end == entryIndex && r.start < entryIndex) {
					notations.appendChild(stop(doc, r));
				}
			}
			for (int ii = 0; ii < running.size(); ii++) {
				Running r = running.get(ii);
				if (r.start == entryIndex) {
					notations.appendChild(start(doc, r, details, finaleStem));
				}
			}
			// A tuplet spanning only this entry starts and stops here, so its stop follows every
			// start.
			for (int ii = running.size() - 1; ii >= 0; ii--) {
				Running r = running.get(ii);
				if (r.end == entryIndex && r.start == entryIndex) {
					notations.appendChild(stop(doc, r));
				}
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, "TimeModification.appendXmlTuplets");
		}
	}

	private static Element stop(Document doc, Running r) {
		Element e = doc.createElement(TUPLET);
		e.setAttribute(TYPE, STOP);
		e.setAttribute(NUMBER, Integer.toString(r.number));
		return e;
	}

	private static Element start(Document doc, Running r, boolean details, String stem) {
		Element e = doc.createElement(TUPLET);
		e.setAttribute(TYPE, START);
		e.setAttribute(NUMBER, Integer.toString(r.number));
		// Without entry details, the start carries only its number.
		if (!details) {
			return e;
		}
		Tuplet t = r.tuplet;
		// The bracket attribute is written only where the bracket is not automatic.
		if (!t.isAutoBrack()) {
			e.setAttribute(BRACKET, t.getBrackStyle() != 0 ? YES : NO);
		}
		if (t.getNumStyle() == 0) {
			e.setAttribute(SHOW_NUMBER, NONE);
		} else if (t.getNumStyle() == 1) {
			e.setAttribute(SHOW_NUMBER, ACTUAL);
		} else {
			e.setAttribute(SHOW_NUMBER, BOTH);
		}
		boolean up = Entry.UP_STEM.equals(stem);
		boolean down = Entry.DOWN_STEM.equals(stem);
		String placement = "";
		// Placement is bits 4 to 6 of posStyle; for example, 0x30 gives 3, which is above.
		switch ((t.getPosStyle() >> 4) & 7) {
			case POS_STEM_SIDE:
				// Stem-side and note-side placement need a known stem; without one, placement
				// stays empty.
				placement = up ? ABOVE : down ? BELOW : "";
				break;
			case POS_NOTE_SIDE:
				placement = up ? BELOW : down ? ABOVE : "";
				break;
			case POS_ABOVE:
				placement = ABOVE;
				break;
			case POS_BELOW:
				placement = BELOW;
				break;
			default:
				break;
		}
		DomTools.setPlacement(e, placement);
		return e;
	}

	/**
	 * The ratio of a tuplet as actual and normal notes: tupNum notes in the
	 * time of refNum when both are of one duration, else counted in notes of
	 * the tuplet's duration where the reference time holds a whole number of
	 * them (3 quarters in the time of a half: 3 in 2), else reduced.
	 */
	static int[] ratio(Tuplet tuplet) {
		int actual = tuplet.getTupNum();
		int normal = tuplet.getRefNum();
		if (tuplet.getTupSymDur() != tuplet.getRefDur()) {
			int time = tuplet.getRefNum() * tuplet.getRefDur();
			if (time % tuplet.getTupSymDur() == 0) {
				normal = time / tuplet.getTupSymDur();
			} else {
				// For example, tupNum 3 of 1024 against refNum 1 of 1536: 1536 does not divide by
				// 1024, so 3072 in 1536 reduces to 2 in 1.
				actual = tuplet.getTupNum() * tuplet.getTupSymDur();
				normal = time;
				int common = gcd(actual, normal);
				actual /= common;
				normal /= common;
			}
		}
		return new int[] { actual, normal };
	}

	/**
	 * The index of the entry a tuplet ends at: the first from its start
	 * whose notated durations (counting entries of the start's voice and
	 * grace kind) fill the tuplet; the frame's last such entry if they never do.
	 */
	private static int findEnd(Tgf tgf, int start, Entry first, int total) {
		int sum = 0;
		// The start entry always matches itself, so end is never before start.
		int end = start;
		for (int ii = start; ii < tgf.getNumEntries(); ii++) {
			Entry e = tgf.getEntry(ii);
			// Entries of another voice or grace kind are neither counted nor chosen as the end.
			if (e.isGraceNote() != first.isGraceNote() || e.isV2() != first.isV2()) {
				continue;
			}
			end = ii;
			sum += e.getDura();
			// Uses >= so that an overfull last entry still closes the tuplet.
			if (sum >= total) {
				break;
			}
		}
		return end;
	}

	/** The lowest MusicXML tuplet number no running tuplet has; 0 if none is left. */
	private int freeNumber() {
		// A number is free again once its tuplet has been left and removed from running.
		for (int number = 1; number <= MAX_NUMBER; number++) {
			boolean taken = false;
			for (int ii = 0; ii < running.size() && !taken; ii++) {
				taken = running.get(ii).number == number;
			}
			if (!taken) {
				return number;
			}
		}
		return 0;
	}

	//----------------------------------------------------------------
	//	import
	//----------------------------------------------------------------

	/**
	 * Reads a time-modification: the tuplet's numbers of actual and normal
	 * notes, both of the normal-type's duration, else of the entry's. A tuplet
	 * start whose tuplet-actual and tuplet-normal give numbers (and types)
	 * overrides them, as they are what the tuplet shows.
	 *
	 * @param timeMod the time-modification element
	 * @param tupletStart the tuplet start notation, or null
	 * @param entryDur the notated EDUs of the entry
	 * @return true if the element describes a tuplet
	 */
	public boolean loadFromXml(Element timeMod, Element tupletStart, short entryDur) {
		try {
			// A missing or non-positive count makes the return below false.
			actualNotes = intChild(timeMod, ACTUAL_NOTES);
			normalNotes = intChild(timeMod, NORMAL_NOTES);
			/* the tuplet counts notes of the normal type, else of the entry's */
			normalDura = typeEdus(timeMod, NORMAL_TYPE, NORMAL_DOT, entryDur);
			actualDura = normalDura;

			if (tupletStart != null) {
				Element shownActual = DomTools.getFirstChild(tupletStart, TUPLET_ACTUAL, true);
				Element shownNormal = DomTools.getFirstChild(tupletStart, TUPLET_NORMAL, true);
				if (shownActual != null && shownNormal != null) {
					int a = intChild(shownActual, TUPLET_NUMBER);
					int n = intChild(shownNormal, TUPLET_NUMBER);
					// The shown numbers replace the others only when both are positive; their
					// types default to the durations already found.
					if (a > 0 && n > 0) {
						actualNotes = a;
						normalNotes = n;
						actualDura = typeEdus(shownActual, TUPLET_TYPE, TUPLET_DOT, actualDura);
						normalDura = typeEdus(shownNormal, TUPLET_TYPE, TUPLET_DOT, normalDura);
					}
				}
			}
			// Equal products mean no tuplet. 3 notes of 512 against 3 of 512 give false; against 2
			// of 512 (1536 and 1024) they give true.
			return actualNotes > 0 && normalNotes > 0 && actualDura > 0 && normalDura > 0
					&& actualNotes * actualDura != normalNotes * normalDura;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, "TimeModification.loadFromXml");
		}
	}

	/** The EDUs of a note type given by a child (and its dots); the default without one. */
	private static int typeEdus(Element e, String typeName, String dotName, int notSet) {
		Element type = DomTools.getFirstChild(e, typeName, true);
		if (type == null) {
			return notSet;
		}
		int dots = 0;
		// Dots are counted among e's own children, since the dots are siblings of the type.
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE && ((Element) c).getTagName().equals(dotName)) {
				dots++;
			}
		}
		int edus = Duration.symbolicEdus(type.getTextContent().trim(), dots);
		// An unknown type name leaves the default in place.
		return edus > 0 ? edus : notSet;
	}

	private static int intChild(Element e, String name) {
		return DomTools.getIntText(DomTools.getFirstChild(e, name, true));
	}

	private static int gcd(int a, int b) {
		// Taking absolute values makes the result positive for negative inputs.
		a = Math.abs(a);
		b = Math.abs(b);
		while (b != 0) {
			int t = a % b;
			a = b;
			b = t;
		}
		// gcd(0, 0) gives 1, so callers can divide by the result without checking for zero.
		return a == 0 ? 1 : a;
	}
}
