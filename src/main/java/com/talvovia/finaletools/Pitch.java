package com.talvovia.finaletools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A pitch, and its two forms: the MusicXML one (step, alter, octave; for
 * rests and unpitched notes a displayed step and octave), and the
 * document's, relative to the key: a harmonic level (tcd, diatonic steps
 * from the key's tonic in the octave of middle C) and an alteration
 * (chromatic steps from the key signature's pitch of that step).
 *
 * The key is given by its tonic as the part shows it: a Pitch at harmonic
 * level 0, written (with the part's transposition taken off) and carrying
 * the fifths of the written key (see fromKey() and toWritten()). Unpitched
 * notes show no key: they count from middle C in C.
 */
final class Pitch {

	private static final String PITCH = "pitch";
	private static final String STEP = "step";
	private static final String ALTER = "alter";
	private static final String OCTAVE = "octave";
	private static final String REST = "rest";
	private static final String UNPITCHED = "unpitched";
	private static final String DISPLAY_STEP = "display-step";
	private static final String DISPLAY_OCTAVE = "display-octave";
	private static final String MIDI_INSTRUMENT = "midi-instrument";
	private static final String MIDI_UNPITCHED = "midi-unpitched";
	private static final String ID = "id";

	private static final String STEPS = "CDEFGAB";
	/**
	 * Semitones above C of each step, indexed like STEPS; midi() adds 12 per octave, so C4 gives
	 * 60.
	 */
	private static final int[] SEMITONES = { 0, 2, 4, 5, 7, 9, 11 };
	/** The steps of a MIDI key from C spelt with sharps, and their alterations. */
	private static final int[] MIDI_STEPS = { 0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6 };
	/**
	 * Paired with MIDI_STEPS by key % 12: 61 % 12 = 1 gives step 0 with alter 1, C sharp.
	 */
	private static final int[] MIDI_ALTERS = { 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0 };
	/** Modes by the scale degree (of the major scale) their tonic is on. */
	private static final String[][] MODES = {
		{ "major", "ionian" }, { "dorian" }, { "phrygian" }, { "lydian" }, { "mixolydian" },
		{ "minor", "aeolian" }, { "locrian" } };
	/** The octave of middle C, where harmonic level 0 lies. */
	private static final int MIDDLE_C_OCTAVE = 4;
	/** The middle line of a five-line staff, in steps from the top line. */
	private static final int MIDDLE_LINE = -4;

	private final Pdk fx;

	/** 0 (C) to 6 (B); -1 for no pitch. */
	private int step = -1;
	private int alter = 0;
	private int octave = MIDDLE_C_OCTAVE;
	/** The key the pitch is read in (for a tonic, its key). */
	private int fifths = 0;

	private short tcd = 0;
	private short finaleAlteration = 0;
	private boolean valid = false;
	private String instrumentID = "";

	/**
	 * Holds no pitch (step -1, not valid) until a read or setFromFinale() gives it one.
	 */
	public Pitch(Pdk fx) {
		this.fx = fx;
	}

	/**
	 * A natural pitch.
	 *
	 * @param step the step letter
	 * @param octave the octave
	 */
	public Pitch(Pdk fx, String step, short octave) {
		this.fx = fx;
		this.step = stepIndex(step);
		this.octave = octave;
		this.valid = this.step >= 0;
	}

	private Pitch(Pdk fx, int diatonic, int alter, int fifths) {
		this.fx = fx;
		// floorMod and floorDiv keep the step 0 to 6 below C0 too: diatonic -1 is B in octave -1.
		this.step = Math.floorMod(diatonic, 7);
		this.octave = Math.floorDiv(diatonic, 7);
		this.alter = alter;
		this.fifths = fifths;
		this.valid = true;
	}

	/**
	 * The tonic of a key, in the octave of middle C.
	 *
	 * @param fifths the key signature: sharps (positive) or flats (negative)
	 * @param mode the MusicXML mode; major where it is not known
	 */
	static Pitch fromKey(Pdk fx, int fifths, String mode) {
		// A null or unknown mode leaves degree 0, major.
		int degree = 0;
		for (int ii = 0; ii < MODES.length; ii++) {
			for (int jj = 0; jj < MODES[ii].length; jj++) {
				if (mode != null && MODES[ii][jj].equalsIgnoreCase(mode.trim())) {
					degree = ii;
				}
			}
		}
		// Each fifth moves the tonic four steps up, then the mode adds its degree: -3 fifths minor
		// gives -12 + 5 = -7, step 0, C.
		int step = Math.floorMod(4 * fifths + degree, 7);
		// The tonic takes the key's own alteration: -2 fifths gives step 6 with alter -1, B flat.
		return new Pitch(fx, MIDDLE_C_OCTAVE * 7 + step, keyAlter(fifths, step), fifths);
	}

	/**
	 * The written pitch of this sounding pitch, for a MusicXML transposition
	 * (what is added to the written pitch to get the sounding one). A tonic
	 * moves to the tonic of the written key.
	 */
	Pitch toWritten(int diatonic, int chromatic, int octaveChange) {
		// Each octave change counts as 7 steps here and 12 semitones on the next line.
		int writtenDiatonic = getDiatonic() - diatonic - 7 * octaveChange;
		int writtenMidi = midi() - chromatic - 12 * octaveChange;
		int written = Math.floorMod(writtenDiatonic, 7);
		// MIDI key of the natural written step; what writtenMidi has beyond it is the alter.
		int natural = 12 * (Math.floorDiv(writtenDiatonic, 7) + 1) + SEMITONES[written];
		// The key moves by the transposition in fifths, 7 per semitone less 12 per step: diatonic
		// -1, chromatic -2 adds 2, so -2 fifths becomes 0.
		return new Pitch(fx, writtenDiatonic, writtenMidi - natural, fifths - (7 * chromatic - 12 * diatonic));
	}

	//----------------------------------------------------------------
	//	the document's form to MusicXML
	//----------------------------------------------------------------

	/**
	 * The pitch element of a note.
	 *
	 * @param staff the part's staff (0-based)
	 */
	public Element createXmlPitch(Document doc, Note note, PartToXml part, short staff) {
		return createXmlPitch(doc, note, part.getTonic());
	}

	/** The pitch element of a note in the key of a tonic (see the class comment). */
	Element createXmlPitch(Document doc, Note note, Pitch tonic) {
		try {
			// Sets step, alter and octave first, so the elements below show this note.
			setFromFinale(tonic, note.getTcd(), note.getAlteration());
			Element pitch = doc.createElement(PITCH);
			pitch.appendChild(DomTools.createTextElement(doc, STEP, stepName()));
			// A natural pitch writes no alter element.
			if (alter != 0) {
				pitch.appendChild(DomTools.createTextElement(doc, ALTER, alter));
			}
			pitch.appendChild(DomTools.createTextElement(doc, OCTAVE, octave));
			return pitch;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, "Pitch.createXmlPitch");
		}
	}

	/**
	 * The rest element of a rest placed by its note: the staff position it
	 * is shown at, as a step and octave.
	 */
	public Element createXmlRest(Document doc, Note note, PartToXml part, short staff) {
		try {
			// A rest shows only a position, so no alteration is passed.
			setFromFinale(part.getTonic(), note.getTcd(), 0);
			return displayed(doc, REST);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, "Pitch.createXmlRest");
		}
	}

	/**
	 * The unpitched element of a percussion note: the staff position it is
	 * shown at, counted from middle C in C.
	 *
	 * @param midiNote the MIDI key the note plays (its sound comes with its instrument)
	 */
	public Element createXmlUnpitched(Document doc, Note note, PartToXml part, short staff, short midiNote) {
		try {
			// Unpitched positions ignore the part's key: an empty mode matches no mode, so the
			// tonic is C4 in C.
			setFromFinale(fromKey(fx, 0, ""), note.getTcd(), 0);
			return displayed(doc, UNPITCHED);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, "Pitch.createXmlUnpitched");
		}
	}

	/** The alteration of the last pitch made, as MusicXML's alter. */
	public int getXmlAlter() {
		return alter;
	}

	/**
	 * Places a floating rest, whose layer moves floating rests, by its step
	 * and octave: the given number of steps above the middle line of the
	 * clef's staff.
	 *
	 * @param rest the rest element
	 * @param clef the clef at the rest
	 * @param offset the steps the rest is moved up (down if negative)
	 */
	static void addDefaultRestOffset(Pdk fx, Element rest, Clef clef, short offset) {
		try {
			Pitch top = clef.staffStepReference();
			// A shown position has no accidental, hence alter and fifths 0. A top line at F5 (38)
			// and offset 0 give B4 (34).
			Pitch at = new Pitch(fx, top.getDiatonic() + MIDDLE_LINE + offset, 0, 0);
			Document doc = rest.getOwnerDocument();
			rest.appendChild(DomTools.createTextElement(doc, DISPLAY_STEP, at.stepName()));
			rest.appendChild(DomTools.createTextElement(doc, DISPLAY_OCTAVE, at.octave));
		} catch (Exception e) {
			throw new DoletRuntimeException(e, "Pitch.addDefaultRestOffset");
		}
	}

	/**
	 * The MIDI key of a pitch element (step, alter, octave) or of the shown
	 * position of a rest or unpitched element.
	 *
	 * @return the key (60 for middle C), or -1 if the element has none
	 */
	static short midiNote(Element element) {
		if (element == null) {
			return -1;
		}
		// No Pdk is needed, as only read() and midi() are used.
		Pitch p = new Pitch(null);
		// A root or bass has no octave and so no key; an unpitched element without a display step
		// also gives -1, as no instrument key is looked up here.
		if (!p.read(element) || p.octave == Integer.MIN_VALUE) {
			return -1;
		}
		return (short) p.midi();
	}

	private void setFromFinale(Pitch tonic, int harmLev, int alteration) {
		// Tonic D4 (29, fifths 2) and level 2 give F4 (31); the key makes it F sharp, and
		// alteration -1 F natural.
		int diatonic = tonic.getDiatonic() + harmLev;
		step = Math.floorMod(diatonic, 7);
		octave = Math.floorDiv(diatonic, 7);
		fifths = tonic.fifths;
		alter = keyAlter(fifths, step) + alteration;
		valid = true;
	}

	private Element displayed(Document doc, String name) {
		// Keeps getXmlAlter() at 0 for a shown position.
		alter = 0;
		Element e = doc.createElement(name);
		e.appendChild(DomTools.createTextElement(doc, DISPLAY_STEP, stepName()));
		e.appendChild(DomTools.createTextElement(doc, DISPLAY_OCTAVE, octave));
		return e;
	}

	//----------------------------------------------------------------
	//	MusicXML to the document's form
	//----------------------------------------------------------------

	/** The instrument of the note whose pitch is read next ("" for none). */
	public void setInstrumentID(String instrumentID) {
		// Null is stored as "" so readInstrumentKey() need only test the length.
		this.instrumentID = instrumentID == null ? "" : instrumentID;
	}

	/**
	 * Reads a pitch into the document's form: a note's pitch, the shown
	 * position of a rest or unpitched note (an unpitched note without one
	 * sits at its instrument's MIDI key), or a chord's root or bass, whose
	 * harmonic level is the scale degree (0 to 6) as it has no octave.
	 *
	 * @param element the pitch, rest, unpitched, root or bass element
	 * @param part the part
	 * @param slot the part's staff (0-based), whose key it is read in
	 */
	public void createFinalePitch(Element element, PartFromXml part, short slot) {
		boolean unpitched = element != null && element.getTagName().equals(UNPITCHED);
		createFinalePitch(element, unpitched ? null : part.getTonic(slot));
	}

	/**
	 * Reads a pitch into the document's form in the key of a tonic (see the
	 * class comment); unpitched notes, and a null tonic, count from C.
	 */
	void createFinalePitch(Element element, Pitch tonic) {
		try {
			// Cleared first, so an early return leaves nothing from an earlier element.
			tcd = 0;
			finaleAlteration = 0;
			valid = false;
			if (element == null) {
				return;
			}
			boolean unpitched = element.getTagName().equals(UNPITCHED);
			if (!read(element)) {
				// Only an unpitched element falls back on its instrument's MIDI key.
				if (!unpitched || !readInstrumentKey(element)) {
					return;
				}
			}
			if (unpitched || tonic == null) {
				tonic = fromKey(fx, 0, "");
			}
			if (octave == Integer.MIN_VALUE) {
				// No octave (a root or bass): the scale degree only. Tonic D (1) and root B (6)
				// give 5.
				tcd = (short) Math.floorMod(step - tonic.step, 7);
			} else {
				// Tonic D4 (29) and F sharp 5 (38) give 9.
				tcd = (short) (getDiatonic() - tonic.getDiatonic());
			}
			// F sharp in D major (fifths 2) gives 0; F natural gives -1.
			finaleAlteration = (short) (alter - keyAlter(tonic.fifths, step));
			valid = true;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, "Pitch.createFinalePitch");
		}
	}

	public short getTcd() {
		return tcd;
	}

	public short getFinaleAlteration() {
		return finaleAlteration;
	}

	/** Whether the last element read held a pitch. */
	public boolean isValid() {
		return valid;
	}

	/**
	 * Reads the step, alter and octave children of an element, whatever
	 * their prefix (display-step, root-alter, ...). The octave is
	 * Integer.MIN_VALUE where there is none.
	 *
	 * @return false if there is no step or it is no step letter
	 */
	private boolean read(Element element) {
		step = -1;
		alter = 0;
		octave = Integer.MIN_VALUE;
		for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = ((Element) c).getTagName();
			// The suffix tests match step, display-step, root-step and bass-step alike.
			if (name.endsWith(STEP)) {
				step = stepIndex(DomTools.getText(c));
			} else if (name.endsWith(ALTER)) {
				// An alter that is not a number makes the whole element unreadable.
				if (!DomTools.isDouble(c)) {
					return false;
				}
				alter = DomTools.getIntText(c);
			} else if (name.endsWith(OCTAVE)) {
				if (!DomTools.isInteger(c)) {
					return false;
				}
				octave = DomTools.getIntText(c);
			}
		}
		// A missing or unknown letter fails even when an octave was read.
		return step >= 0;
	}

	/**
	 * Takes the MIDI key of the note's instrument (the midi-unpitched of its
	 * midi-instrument in the MusicXML document), spelt in C.
	 *
	 * @return false if the instrument has none
	 */
	private boolean readInstrumentKey(Element element) {
		if (instrumentID.length() == 0) {
			return false;
		}
		// Searches the whole document; only the first midi-instrument with the ID is used.
		NodeList instruments = element.getOwnerDocument().getElementsByTagName(MIDI_INSTRUMENT);
		for (int ii = 0; ii < instruments.getLength(); ii++) {
			Element instrument = (Element) instruments.item(ii);
			if (!instrument.getAttribute(ID).equals(instrumentID)) {
				continue;
			}
			NodeList keys = instrument.getElementsByTagName(MIDI_UNPITCHED);
			if (keys.getLength() == 0) {
				return false;
			}
			/* MIDI keys are numbered from 1 in MusicXML */
			int key = DomTools.getIntText(keys.item(0)) - 1;
			if (key < 0 || key > 127) {
				return false;
			}
			// Spelt with sharps: MusicXML 39 gives key 38, D2 (38 % 12 = 2, 38 / 12 - 1 = 2).
			step = MIDI_STEPS[key % 12];
			alter = MIDI_ALTERS[key % 12];
			octave = key / 12 - 1;
			return true;
		}
		return false;
	}

	//----------------------------------------------------------------
	//	helpers
	//----------------------------------------------------------------

	/** The pitch's number of steps from C0 (C4 is 28). */
	int getDiatonic() {
		return octave * 7 + step;
	}

	private int midi() {
		// C4 gives 12 * 5 + 0 = 60; alter adds semitones, so C sharp 4 is 61.
		return 12 * (octave + 1) + SEMITONES[step] + alter;
	}

	private String stepName() {
		// Needs step 0 to 6, so only a pitch that has been set may be named.
		return STEPS.substring(step, step + 1);
	}

	private static int stepIndex(String letter) {
		// Only a single letter after trimming counts; case does not matter.
		if (letter == null || letter.trim().length() != 1) {
			return -1;
		}
		return STEPS.indexOf(Character.toUpperCase(letter.trim().charAt(0)));
	}

	/**
	 * The alteration a key signature gives a step: each fifth above C adds a
	 * sharp in the order F C G D A E B, each one below a flat in the reverse
	 * order (and past seven, double ones).
	 */
	static int keyAlter(int fifths, int step) {
		// The step's place in F C G D A E B (F 0, B 6). Fifths 3 sharpens F, C and G; -2 flattens
		// B and E.
		int order = (2 * step + 1) % 7;
		return Math.floorDiv(fifths + 6 - order, 7);
	}
}
