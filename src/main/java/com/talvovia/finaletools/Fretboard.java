package com.talvovia.finaletools;

import java.util.Arrays;
import java.util.Comparator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A fretboard diagram of a chord: its first fret, whether that fret's number
 * shows, how many frets it shows, and its marks. The record of a chord
 * suffix (cmper1), a fretboard group (cmper2) and a root (inci; see
 * InputChordSuffix).
 */
final class Fretboard extends Detail {

	private static final short	SHOW_NUM	= 1;

	private static final String	FRAME_FRETS	= "frame-frets";
	private static final String	FRAME_NOTE	= "frame-note";
	private static final String	STRING		= "string";
	private static final String	FRET		= "fret";
	private static final String	FINGERING	= "fingering";
	private static final String	BARRE		= "barre";
	private static final String	TYPE		= "type";
	private static final String	START		= "start";
	private static final String	STOP		= "stop";

	/** A mark's barre: none, or the string a barre starts or stops on. */
	private static final short	BARRE_NONE	= 0;
	private static final short	BARRE_START	= 1;
	private static final short	BARRE_STOP	= 2;

	/** The fret at the top of the diagram. */
	private short	fretNum		= 0;
	private short	flag		= 0;
	/** The number of frets the diagram shows (0: the instrument's default). */
	private short	numFrets	= 0;
	/**
	 * The marks (dots and open strings), sorted by string then fret: each
	 * its string (from 1), fret (0: open, else the fret's number on the
	 * neck), finger (0: none) and barre (BARRE_NONE, BARRE_START, BARRE_STOP).
	 */
	private short[]	strings		= {};
	private short[]	frets		= {};
	private short[]	fingers		= {};
	private short[]	barres		= {};

	public Fretboard(Pdk fx) {
		super(fx, Extag.XDT_FRETBOARD);
	}

	public short getFretNum() {
		return fretNum;
	}

	/** Whether the number of the top fret shows beside the diagram. */
	public boolean isShowNum() {
		return (flag & SHOW_NUM) != 0;
	}

	/**
	 * Takes the diagram of a MusicXML frame: the first fret (a frame shows its
	 * number where it starts above the first fret), the frets it shows and
	 * its frame-notes, each a mark on a string at a fret with its fingering
	 * and barre. Frame-notes with no string or a negative fret are left out.
	 *
	 * @param frame the frame element
	 * @param fretStartNumber the frame's first-fret (0 or less: none, the
	 *            diagram starts at the first fret)
	 */
	public void loadFromFrame(Element frame, int fretStartNumber) {
		// A first fret of 0 or less becomes 1, and the number shows only above fret 1. For
		// example, 5 gives fret 5 with its number shown, 1 gives fret 1 with no number, and -1
		// also gives fret 1 with no number.
		fretNum = (short) Math.max(1, fretStartNumber);
		flag = fretStartNumber > 1 ? SHOW_NUM : 0;
		// A missing or negative frame-frets gives 0, the instrument's default.
		numFrets = (short) Math.max(0, childNumber(frame, FRAME_FRETS, 0));

		int count = 0;
		// The array is sized by all child nodes, which is at least the number of frame-notes.
		// copyOf trims it to count later.
		short[][] marks = new short[frame.getChildNodes().getLength()][];
		for (Node n = frame.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE || !n.getNodeName().equals(FRAME_NOTE)) {
				continue;
			}
			Element note = (Element) n;
			int string = childNumber(note, STRING, 0);
			// A missing fret reads as -1, so that note is dropped, while fret 0 (an open string)
			// is kept.
			int fret = childNumber(note, FRET, -1);
			if (string < 1 || fret < 0) {
				continue;
			}
			short barre = BARRE_NONE;
			Element barreElement = DomTools.getFirstChild(note, BARRE, true);
			if (barreElement != null) {
				String type = barreElement.getAttribute(TYPE);
				// A barre with any other type, or with none, counts as no barre.
				barre = type.equals(START) ? BARRE_START : type.equals(STOP) ? BARRE_STOP : BARRE_NONE;
			}
			marks[count++] = new short[] { (short) string, (short) fret,
					(short) Math.max(0, childNumber(note, FINGERING, 0)), barre };
		}
		// Sorting makes the marks independent of the order of the frame-notes in the XML, so
		// matches() compares diagrams, not documents.
		short[][] sorted = Arrays.copyOf(marks, count);
		/* by string, then by fret */
		Arrays.sort(sorted, new Comparator<short[]>() {
			public int compare(short[] a, short[] b) {
				// The shorts are subtracted as ints, so the difference cannot overflow.
				return a[0] != b[0] ? a[0] - b[0] : a[1] - b[1];
			}
		});
		strings = new short[count];
		frets = new short[count];
		fingers = new short[count];
		barres = new short[count];
		for (int ii = 0; ii < count; ii++) {
			strings[ii] = sorted[ii][0];
			frets[ii] = sorted[ii][1];
			fingers[ii] = sorted[ii][2];
			barres[ii] = sorted[ii][3];
		}
	}

	/**
	 * Whether another diagram is the same as this one: the same first fret
	 * and number, frets shown and marks.
	 */
	public boolean matches(Fretboard other) {
		// The flag holds the shown-number bit, so diagrams differing only in whether the number
		// shows do not match.
		return fretNum == other.fretNum && flag == other.flag && numFrets == other.numFrets
				&& Arrays.equals(strings, other.strings) && Arrays.equals(frets, other.frets)
				&& Arrays.equals(fingers, other.fingers) && Arrays.equals(barres, other.barres);
	}

	/** The whole number in the first child element of a name, notSet where there is none. */
	static int childNumber(Element e, String name, int notSet) {
		// FretInstrument also uses this to read frame elements.
		return DomTools.getIntText(DomTools.getFirstChild(e, name, true), notSet);
	}
}
