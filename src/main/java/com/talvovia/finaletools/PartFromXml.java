package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One part of a MusicXML score into its staves of the document: the part's
 * measures, one MeasureFromXml each, and what the part keeps from measure to
 * measure (divisions, clefs, keys and times, transposition, staff lines,
 * lyric texts, running lines and slurs, the page and system it is on).
 */
final class PartFromXml {

	// MusicXML names of the part's frame
	private static final String MEASURE = "measure";
	private static final String FIFTHS = "fifths";
	private static final String MODE = "mode";
	private static final String BEATS = "beats";
	private static final String BEAT_TYPE = "beat-type";
	private static final String SENZA_MISURA = "senza-misura";
	private static final String DIATONIC = "diatonic";
	private static final String CHROMATIC = "chromatic";
	private static final String OCTAVE_CHANGE = "octave-change";
	private static final String STAFF_LINES = "staff-lines";
	private static final String STAFF_TUNING = "staff-tuning";
	private static final String LINE = "line";
	private static final String CAPO = "capo";
	private static final String MULTIPLE_REST = "multiple-rest";
	private static final String LOCATION = "location";
	private static final String LEFT = "left";
	private static final String MIDDLE = "middle";
	private static final String BAR_STYLE = "bar-style";
	private static final String REPEAT = "repeat";
	private static final String DIRECTION = "direction";
	private static final String FORWARD_REPEAT = "forward";
	private static final String BACKWARD_REPEAT = "backward";
	private static final String PLACEMENT = "placement";
	private static final String OFFSET = "offset";
	private static final String NUMBER = "number";
	private static final String TYPE = "type";
	private static final String START = "start";
	private static final String STOP = "stop";
	private static final String CONTINUE = "continue";
	private static final String ABOVE = "above";
	private static final String BELOW = "below";
	private static final String LINE_TYPE = "line-type";
	private static final String DASHED = "dashed";
	private static final String WEDGE = "wedge";
	private static final String CRESCENDO = "crescendo";
	private static final String DIMINUENDO = "diminuendo";
	private static final String OCTAVE_SHIFT = "octave-shift";
	private static final String SIZE = "size";
	private static final String UP = "up";
	private static final String DOWN = "down";
	private static final String DASHES = "dashes";
	private static final String BRACKET = "bracket";
	private static final String WAVY_LINE = "wavy-line";
	private static final String GLISSANDO = "glissando";
	private static final String SLIDE = "slide";
	private static final String LYRIC = "lyric";
	private static final String NAME = "name";
	private static final String SYLLABIC = "syllabic";
	private static final String BEGIN = "begin";
	private static final String CHORUS = "chorus";
	private static final String SECTION = "section";
	private static final String ACCIDENTAL = "accidental";
	private static final String BEAM = "beam";
	private static final String SCORE_INSTRUMENT = "score-instrument";
	private static final String MIDI_INSTRUMENT = "midi-instrument";
	private static final String MIDI_UNPITCHED = "midi-unpitched";
	private static final String ID = "id";

	/** The lines of a standard staff. */
	private static final int STANDARD_LINES = 5;
	/** The frets of a fret instrument made for a tuned staff: MusicXML's staff details do not give them. */
	private static final short STANDARD_FRETS = 24;

	private final FinaleFromXml parent;
	private final Pdk fx;
	private final Version version;
	private final Element partElement;
	private final short startSlot;
	private final short staves;
	private final short measureCount;

	/** The measure being loaded (1-based) and its element. */
	private short measure = 0;
	private Element measureElement = null;

	/**
	 * One division per quarter until the part's attributes set divisions.
	 */
	private int divisions = 1;
	private int divBeat = Duration$Type.QUARTER;
	private short partBeats = 4;
	private short partDivbeat = Duration$Type.QUARTER;
	/**
	 * The sounding key in fifths of the part's first staff; floatKeys compares it with the
	 * document's key.
	 */
	private int partKey = 0;
	private boolean floatKeys = false;
	private boolean floatTime = false;

	private final Clef[] clefs;
	private final int[] writtenFifths;
	private final String[] modes;
	private final int[] transposeDiatonic;
	private final int[] transposeChromatic;
	private final int[] transposeOctave;
	private final int[] staffLines;
	private final short[] layers;

	private short pageNumber = 1;
	private short systemNumber = 1;

	/** Lyric texts (raw text numbers) and the syllables used so far, by verse, chorus or section index. */
	private final Map<Short, Short> verseTexts = new HashMap<Short, Short>();
	private final Map<Short, Short> chorusTexts = new HashMap<Short, Short>();
	private final Map<Short, Short> sectionTexts = new HashMap<Short, Short>();
	private final Map<Short, Short> verseSyllables = new HashMap<Short, Short>();
	private final Map<Short, Short> chorusSyllables = new HashMap<Short, Short>();
	private final Map<Short, Short> sectionSyllables = new HashMap<Short, Short>();

	/** The MIDI key of each of the part's unpitched instruments, by instrument id. */
	private final Map<String, Short> unpitchedKeys = new HashMap<String, Short>();

	/** Smart shapes started and not yet stopped, by kind, number and staff. */
	private final Map<String, SmartShape> openShapes = new HashMap<String, SmartShape>();
	/** The wavy line running on each staff, or null. */
	private final SmartShape[] wavyLines;

	private final boolean noBeams;
	private final boolean noAccidentals;

	/** The barlines, repeats and endings, read measure after measure (the backward repeats' target, the endings). */
	private final Barlines barlines;

	/**
	 * @param parent the import
	 * @param fx the document
	 * @param scorePart the part's entry in the part list
	 * @param part the part element
	 * @param startSlot the slot (1-based) of the part's first staff
	 * @param staves the number of staves of the part
	 * @param measureCount the number of measures of the score
	 */
	public PartFromXml(FinaleFromXml parent, Pdk fx, Element scorePart, Element part,
			short startSlot, short staves, short measureCount) {
		this.parent = parent;
		this.fx = fx;
		this.version = parent.getVersion();
		this.partElement = part;
		this.startSlot = startSlot;
		this.staves = staves;
		this.measureCount = measureCount;
		this.clefs = new Clef[staves];
		this.writtenFifths = new int[staves];
		this.modes = new String[staves];
		this.transposeDiatonic = new int[staves];
		this.transposeChromatic = new int[staves];
		this.transposeOctave = new int[staves];
		this.staffLines = new int[staves];
		this.layers = new short[staves];
		this.wavyLines = new SmartShape[staves];
		this.barlines = new Barlines(fx, version);
		for (int i = 0; i < staves; i++) {
			// Every staff starts with a treble clef and five lines until its attributes say
			// otherwise.
			clefs[i] = new Clef(fx, Clef$Type.TREBLE);
			modes[i] = "";
			staffLines[i] = STANDARD_LINES;
		}
		readInstruments(scorePart);
		Boolean beams = parent.getSupports(BEAM);
		// A declared supports value wins; without one, a part with no beam (or accidental) element
		// anywhere is taken as giving none.
		noBeams = beams != null ? !beams.booleanValue()
				: part.getElementsByTagName(BEAM).getLength() == 0;
		Boolean accidentals = parent.getSupports(ACCIDENTAL);
		noAccidentals = accidentals != null ? !accidentals.booleanValue()
				: part.getElementsByTagName(ACCIDENTAL).getLength() == 0;
	}

	/**
	 * Loads the part's measures into its staves.
	 *
	 * @throws DoletException after the part is loaded, if some of its music
	 *             could not be placed
	 */
	public void load() throws DoletException {
		StringBuffer problems = new StringBuffer();
		ArrayList<Element> measures = FinaleFromXml.children(partElement, MEASURE);
		// All lyric texts are made before the first measure is loaded, so every note's lyric finds
		// its text number.
		createLyricTexts(measures);
		// Measures beyond the score's measure count are ignored.
		for (int i = 0; i < measures.size() && i < measureCount; i++) {
			measure = (short)(i + 1);
			measureElement = measures.get(i);
			// Only the part at slot 1 writes the barlines, repeats and endings, so the measure
			// records shared by all parts get them once.
			if (startSlot == 1) {
				MeasureSpec spec = new MeasureSpec(fx, version);
				if (spec.load(measure)) {
					barlines.createForFinale(measureElement, spec, parent.getRepeats());
					spec.save();
				}
			}
			try {
				new MeasureFromXml(fx, this, measureElement, measure).load();
			} catch (DoletException e) {
				problems.append(problems.length() > 0 ? " " : "").append(e.getMessage());
			}
		}
		finishShapes();
		if (problems.length() > 0) {
			throw new DoletException(problems.toString());
		}
	}

	//----------------------------------------------------------------
	//	the part's frame: instruments, attributes, clefs, lyric texts
	//----------------------------------------------------------------

	/** Reads the MIDI keys of the part's unpitched instruments from the part list. */
	private void readInstruments(Element scorePart) {
		if (scorePart == null) {
			return;
		}
		for (Element midi : FinaleFromXml.children(scorePart, MIDI_INSTRUMENT)) {
			Element unpitched = DomTools.getFirstChild(midi, MIDI_UNPITCHED);
			if (unpitched != null) {
				// midi-unpitched counts from 1 and the stored key from 0: 36 is kept as 35, and
				// text that cannot be read as a number gives 0.
				unpitchedKeys.put(midi.getAttribute(ID),
						Short.valueOf((short)(DomTools.getIntText(unpitched, 1) - 1)));
			}
		}
		for (Element inst : FinaleFromXml.children(scorePart, SCORE_INSTRUMENT)) {
			if (!unpitchedKeys.containsKey(inst.getAttribute(ID))) {
				// An instrument without midi-unpitched is kept with -1, which getPercussion takes
				// as no percussion note.
				unpitchedKeys.put(inst.getAttribute(ID), Short.valueOf((short)-1));
			}
		}
	}

	/** The staff (0-based) an attribute is for (its number attribute, 1 by default); -1 if outside the part. */
	int staffOf(Element e) {
		// The number attribute counts from 1, with 1 by default: number 3 in a two-staff part
		// gives -1.
		int staff = DomTools.getIntAttribute(e, NUMBER, 1) - 1;
		return staff >= 0 && staff < staves ? staff : -1;
	}

	/**
	 * Staff details (see Layout): the number of staff lines, and the tuning
	 * of a fretted staff, which becomes the staff's fret instrument.
	 */
	void loadStaffDetails(Element details) {
		int staff = staffOf(details);
		if (staff < 0) {
			return;
		}
		Element lines = DomTools.getFirstChild(details, STAFF_LINES);
		if (lines != null) {
			staffLines[staff] = DomTools.getIntText(lines, STANDARD_LINES);
		}
		ArrayList<Element> tunings = FinaleFromXml.children(details, STAFF_TUNING);
		if (tunings.size() > 0) {
			short[] openNotes = new short[tunings.size()];
			for (Element tuning : tunings) {
				// line 1 is the bottom line, the lowest string; the instrument counts from the top
				int string = tunings.size() - DomTools.getIntAttribute(tuning, LINE, 0);
				if (string >= 0 && string < openNotes.length) {
					openNotes[string] = Pitch.midiNote(tuning);
				}
			}
			FretInstrument inst = new FretInstrument(fx);
			inst.setNumStrings((short)tunings.size());
			inst.setNumFrets(STANDARD_FRETS);
			inst.setOpenNotes(openNotes);
			// The capo is 0 where the staff details have none.
			inst.setCapo((short)DomTools.getIntText(DomTools.getFirstChild(details, CAPO), 0));
			StaffSpec spec = new StaffSpec(fx);
			// The instrument is created first; the staff is linked to it only when that creation
			// and the staff's load both succeed.
			if (inst.create((short)-1) && spec.load(fx.slotToInst((short)(startSlot + staff)))) {
				spec.setFretInstID(inst.getCmper());
				spec.save();
			}
		}
	}

	/**
	 * Makes the lyric texts of the part: one text for each verse, chorus
	 * and section, its syllables in the order of the notes, so that the
	 * lyrics of the notes number their syllables in it.
	 */
	private void createLyricTexts(ArrayList<Element> measures) {
		Map<String, StringBuffer> texts = new HashMap<String, StringBuffer>();
		ArrayList<String> order = new ArrayList<String>();
		for (Element m : measures) {
			NodeList lyrics = m.getElementsByTagName(LYRIC);
			for (int i = 0; i < lyrics.getLength(); i++) {
				Element lyric = (Element)lyrics.item(i);
				String syllable = PartLyrics.getLyricText(fx, version, lyric, null, null);
				// Empty syllables are skipped, so they take no place in the text and are not
				// numbered.
				if (syllable.length() == 0) {
					continue;
				}
				// The key is kind, slash, 0-based index: verse 1 gives "/0", chorus 2 gives
				// "chorus/1".
				String key = lyricKind(lyric) + "/" + lyricIndex(lyric);
				StringBuffer text = texts.get(key);
				if (text == null) {
					text = new StringBuffer();
					texts.put(key, text);
					// Keys are kept in the order first met, so the texts are made in that order.
					order.add(key);
				} else if (text.length() > 0 && text.charAt(text.length() - 1) != '-') {
					text.append(' ');
				}
				text.append(syllable);
				String syllabic = DomTools.getText(DomTools.getFirstChild(lyric, SYLLABIC)).trim();
				// A begin or middle syllable gets a hyphen unless it ends with one already.
				if ((syllabic.equals(BEGIN) || syllabic.equals(MIDDLE)) && !syllable.endsWith("-")) {
					text.append('-');
				}
			}
		}
		for (String key : order) {
			// The kind is the part before the slash, empty for verses; the index after it parses
			// as a short.
			String kind = key.substring(0, key.indexOf('/'));
			Short index = Short.valueOf(key.substring(key.indexOf('/') + 1));
			Extag tag = kind.equals(CHORUS) ? Extag.TX_CHORUS_LYRIC
					: kind.equals(SECTION) ? Extag.TX_SECTION_LYRIC : Extag.TX_VERSE_LYRIC;
			RawText text = new RawText(fx, version, tag);
			text.setText(texts.get(key).toString());
			// Only texts that were made are recorded; a lyric whose text failed reads as 0.
			if (text.create((short)-1)) {
				Map<Short, Short> numbers = kind.equals(CHORUS) ? chorusTexts
						: kind.equals(SECTION) ? sectionTexts : verseTexts;
				numbers.put(index, Short.valueOf(text.getRawTextNumber()));
			}
		}
	}

	/** A lyric's kind by its name: chorus, section, or else verse. */
	private static String lyricKind(Element lyric) {
		String name = lyric.getAttribute(NAME).toLowerCase();
		// Names are compared in lower case; any other name, empty included, is a verse.
		return name.equals(CHORUS) || name.equals(SECTION) ? name : "";
	}

	/** A lyric's verse (0-based) by its number. */
	private static short lyricIndex(Element lyric) {
		short number = DomTools.getShortAttribute(lyric, NUMBER, (short)1);
		// Numbers below 1 are taken as 1: 0 and 1 give index 0, and 3 gives 2.
		return (short)(Math.max(1, number) - 1);
	}

	private static short get(Map<Short, Short> map, short index) {
		Short value = map.get(Short.valueOf(index));
		// 0 where the map has no entry for the index.
		return value == null ? 0 : value.shortValue();
	}

	//----------------------------------------------------------------
	//	keys, times, divisions, transposition
	//----------------------------------------------------------------

	/** How many fifths a staff's transposition moves the written key from the sounding one. */
	private int fifthsChange(int staff) {
		// E.g. diatonic -1 and chromatic -2 give -14 + 12 = -2: a written key of 2 sharps sounds
		// with 0.
		return 7 * transposeChromatic[staff] - 12 * transposeDiatonic[staff];
	}

	/**
	 * A key: its fifths and mode for its staff (all staves without a
	 * number); the document's key of the measure, which sounds, where no
	 * earlier part set it.
	 */
	public void setKey(Element key) {
		int fifths = DomTools.getIntText(DomTools.getFirstChild(key, FIFTHS), 0);
		String mode = DomTools.getText(DomTools.getFirstChild(key, MODE)).trim();
		int first = 0;
		int last = staves - 1;
		// Without a number attribute the key goes to every staff; with a number outside the part
		// it is ignored.
		if (key.hasAttribute(NUMBER)) {
			first = staffOf(key);
			last = first;
			if (first < 0) {
				return;
			}
		}
		for (int i = first; i <= last; i++) {
			writtenFifths[i] = fifths;
			modes[i] = mode;
		}
		// The part's key is that of its first staff, made sounding.
		partKey = writtenFifths[0] + fifthsChange(0);
		// The first part to set a key for the measure decides the document's key there; later
		// parts only compare against it.
		if (!parent.isKeyDeclared(measure)) {
			parent.setMeasureKey(measure, partKey, "minor".equals(modes[0]));
		}
		checkFloat(true, false);
	}

	/**
	 * A time signature: the measures from this one on get its beats (a
	 * compound time in beats of three of its units), where no earlier part set them.
	 */
	public void setTime(Element time) {
		// A time without a measure sets nothing.
		if (DomTools.getFirstChild(time, SENZA_MISURA) != null) {
			return;
		}
		ArrayList<Element> beats = FinaleFromXml.children(time, BEATS);
		ArrayList<Element> types = FinaleFromXml.children(time, BEAT_TYPE);
		int total = 0;
		int unit = 0;
		int count = 0;
		for (int i = 0; i < beats.size() && i < types.size(); i++) {
			int type = DomTools.getIntText(types.get(i), 4);
			// A beat type that does not divide a whole note into whole EDUs is skipped with its
			// beats.
			if (type <= 0 || Duration$Type.WHOLE % type != 0) {
				continue;
			}
			unit = Duration$Type.WHOLE / type;
			int n = 0;
			// Composite beats such as 3+2 add up to 5.
			for (String part : DomTools.getText(beats.get(i)).split("\\+")) {
				try {
					n += Integer.parseInt(part.trim());
				} catch (NumberFormatException e) {
					// a beat count that is no number adds nothing
				}
			}
			total += n * unit;
			// count holds the beats of the last pair only.
			count = n;
		}
		if (total <= 0) {
			return;
		}
		short b;
		short d;
		// A single pair with more than 3 beats, a multiple of 3, of eighths or shorter is
		// compound: 6/8 becomes 2 beats of three eighths, 12/16 4 of three sixteenths; 3/8 keeps
		// 3.
		if (beats.size() == 1 && count > 3 && count % 3 == 0 && unit <= Duration$Type.QUARTER / 2) {
			b = (short)(count / 3);
			d = (short)(3 * unit);
		} else if (total % unit == 0) {
			b = (short)(total / unit);
			d = (short)unit;
		} else {
			// Where the last unit does not divide the total, the beats are single EDUs.
			b = (short)total;
			d = 1;
		}
		partBeats = b;
		partDivbeat = d;
		divBeat = d;
		// The first part to set a time for the measure decides it; the part's own beats are kept
		// in any case.
		if (!parent.isTimeDeclared(measure)) {
			parent.setMeasureTime(measure, b, d);
		}
		checkFloat(false, true);
	}

	/** A transposition for its staff (all staves without a number), kept in the staff's record too. */
	public void loadTranspose(Element transpose) {
		int first = 0;
		int last = staves - 1;
		if (transpose.hasAttribute(NUMBER)) {
			first = staffOf(transpose);
			last = first;
			if (first < 0) {
				return;
			}
		}
		for (int i = first; i <= last; i++) {
			// A missing diatonic, chromatic or octave change element counts as 0.
			transposeDiatonic[i] = DomTools.getIntText(DomTools.getFirstChild(transpose, DIATONIC), 0);
			transposeChromatic[i] = DomTools.getIntText(DomTools.getFirstChild(transpose, CHROMATIC), 0);
			transposeOctave[i] = DomTools.getIntText(DomTools.getFirstChild(transpose, OCTAVE_CHANGE), 0);
			StaffSpec spec = new StaffSpec(fx);
			// Each staff's record is updated on its own, so one that fails to load keeps its old
			// transposition while the part's arrays hold the new one.
			if (spec.load(fx.slotToInst((short)(startSlot + i)))) {
				spec.setTranspose((short)transposeDiatonic[i], (short)transposeChromatic[i], (short)transposeOctave[i]);
				spec.save();
			}
		}
	}

	/**
	 * The tonic of the key a staff shows in the current measure, as written
	 * (see Pitch): the document's key of the measure, which sounds, in the
	 * staff's mode, with the staff's transposition taken off.
	 */
	public Pitch getTonic(short staff) {
		// A staff outside the part is taken as the nearest one.
		int s = Math.max(0, Math.min(staff, staves - 1));
		return Pitch.fromKey(fx, parent.getMeasureKey(measure), modes[s])
				.toWritten(transposeDiatonic[s], transposeChromatic[s], transposeOctave[s]);
	}

	/**
	 * Where the key or time changes in a measure: whether the part's own key
	 * and time differ from the ones the document shows there (its notes are
	 * then read in the document's key, and spread over its measure).
	 */
	public void checkFloat(boolean isKeyChange, boolean isTimeChange) {
		if (isKeyChange) {
			// The part's key floats where its sounding key differs from the document's key of the
			// measure.
			floatKeys = partKey != parent.getMeasureKey(measure);
		}
		if (isTimeChange) {
			MeasureSpec spec = new MeasureSpec(fx, version);
			if (spec.load(measure)) {
				// Times are compared by measure length, so 6/8 against 3/4 does not float;
				// floatTime is left as it was if the measure record fails to load.
				floatTime = partBeats * partDivbeat != spec.getBeats() * spec.getDivbeat();
			}
		}
	}

	/**
	 * Sets the length of a pickup (implicit) or overfull measure to the
	 * length of its music, once for the score.
	 *
	 * @param maxDivisions the length of the measure's music, in the divisions
	 *            in force at its end (XmlEvents): those the part holds once the
	 *            measure's attributes have set them (setDivisions)
	 */
	public void checkTimeSig(int maxDivisions) {
		if (parent.isTimeChecked(measure) || maxDivisions <= 0 || divisions <= 0) {
			return;
		}
		// Marked before loading, so the first part to check a measure decides its length for all
		// parts.
		parent.setTimeChecked(measure);
		// Divisions into EDUs, rounded: with 2 divisions, 3 divisions make one and a half
		// quarters.
		int length = (int)Math.round((double)maxDivisions * Duration$Type.QUARTER / divisions);
		MeasureSpec spec = new MeasureSpec(fx, version);
		if (!spec.load(measure)) {
			return;
		}
		int nominal = spec.getBeats() * spec.getDivbeat();
		boolean implicit = measureElement != null && measureElement.getAttribute("implicit").equals("yes");
		// Only measures longer than their time, or shorter ones marked implicit, are changed.
		if (length == nominal || (length < nominal && !implicit)) {
			return;
		}
		int unit = spec.getDivbeat();
		// gcd always divides the length, so the loop runs once at most: e.g. a unit of 1024 and a
		// length of 1536 give 3 beats of 512.
		while (unit > 1 && length % unit != 0) {
			unit = gcd(unit, length);
		}
		spec.setBeats((short)(length / unit));
		spec.setDivbeat((short)unit);
		spec.save();
	}

	private static int gcd(int a, int b) {
		// Ends when b is 0; with both arguments positive the result is positive.
		return b == 0 ? a : gcd(b, a % b);
	}

	public boolean getTimeSigChecked(int measureIndex) {
		// The index counts from 0; the document's measures count from 1.
		return parent.isTimeChecked(measureIndex + 1);
	}

	/** Whether the document's key is set at a measure (0-based). */
	public boolean isKeyChange(int measureIndex) {
		return parent.isKeyDeclared(measureIndex + 1);
	}

	/** Whether the document's time is set at a measure (0-based). */
	public boolean isTimeChange(int measureIndex) {
		return parent.isTimeDeclared(measureIndex + 1);
	}

	public boolean isFloatKeys() {
		return floatKeys;
	}

	public boolean isFloatTime() {
		return floatTime;
	}

	public int getDivisions() {
		return divisions;
	}

	public void setDivisions(int divisions) {
		// Divisions of 0 or less are ignored, keeping the last value, so conversions never divide
		// by 0.
		if (divisions > 0) {
			this.divisions = divisions;
		}
	}

	/** The length of a beat of the part's time, in EDUs. */
	public int getDivBeat() {
		return divBeat;
	}

	//----------------------------------------------------------------
	//	barlines, directions, measure styles
	//----------------------------------------------------------------

	/**
	 * A barline: its style and repeat go to the measure's right barline, or,
	 * on the left, the repeat to the measure and the style to the barline
	 * before it. A barline within the measure has no place in the document.
	 *
	 * @param position where it is in the measure, in EDUs
	 * @param endPosition the measure's length
	 */
	public void loadBarline(Element barline, int position, int endPosition) {
		String location = barline.getAttribute(LOCATION);
		// A barline is dropped where it is marked middle, or has no location and lies strictly
		// inside the measure.
		if (location.equals(MIDDLE) || (location.length() == 0 && position > 0 && position < endPosition)) {
			return;
		}
		// A barline without a location at the measure's start or end is treated as a right
		// barline.
		boolean left = location.equals(LEFT);
		String style = DomTools.getText(DomTools.getFirstChild(barline, BAR_STYLE)).trim();
		Element repeat = DomTools.getFirstChild(barline, REPEAT);
		MeasureSpec spec = new MeasureSpec(fx, version);
		if (!spec.load(measure)) {
			return;
		}
		if (left) {
			if (repeat != null && repeat.getAttribute(DIRECTION).equals(FORWARD_REPEAT)) {
				spec.setForRepBar(true);
				spec.save();
			}
			MeasureSpec before = new MeasureSpec(fx, version);
			// The first measure has no barline before it, so a left style there is dropped.
			if (style.length() > 0 && measure > 1 && before.load((short)(measure - 1))) {
				before.setXmlBarline(style);
				before.save();
			}
			return;
		}
		if (style.length() > 0) {
			spec.setXmlBarline(style);
		}
		// A backward repeat is kept only on a right barline, a forward one only on a left.
		if (repeat != null && repeat.getAttribute(DIRECTION).equals(BACKWARD_REPEAT)) {
			spec.setBackRepBar(true);
		}
		spec.save();
	}

	/**
	 * A direction: its texts become expressions of the measure, its lines
	 * (wedges, octave shifts, dashes, brackets) smart shapes.
	 *
	 * @param staff the staff (0-based)
	 * @param position where it is in the measure, in EDUs
	 */
	public void loadDirection(Element direction, short staff, int position) {
		Direction kinds = new Direction(direction, version);
		kinds.analyze();
		String placement = direction.getAttribute(PLACEMENT);
		// Without an offset element the offset is 0.
		int offset = DomTools.getIntText(DomTools.getFirstChild(direction, OFFSET), 0);
		NodeList types = kinds.getChildren();
		for (int i = 0; types != null && i < types.getLength(); i++) {
			for (Element e = DomTools.getFirstChild((Element)types.item(i)); e != null; e = DomTools.nextElementSibling(e)) {
				String tag = e.getTagName();
				if (Direction.isSmartShapeTag(tag)) {
					loadDirectionShape(e, staff, position);
				} else if (Direction.isTextTag(tag)) {
					new InputText(e, placement, offset, staff + 1, parent, fx, version)
							.createAllText(measure, position, this);
				}
			}
		}
	}

	/** A line of a direction: started, or stopped and made. */
	private void loadDirectionShape(Element line, short staff, int position) {
		String tag = line.getTagName();
		String type = line.getAttribute(TYPE);
		// The key holds kind, number and staff, so a stop ends only a line of the same kind and
		// number on the same staff; a stop with no open line makes nothing.
		String key = tag + "/" + line.getAttribute(NUMBER) + "/" + staff;
		if (type.equals(STOP)) {
			stopShape(key, staff, position);
			return;
		}
		short preset = SmartShape$Preset.INVALID;
		boolean dashed = line.getAttribute(LINE_TYPE).equals(DASHED);
		if (tag.equals(WEDGE)) {
			// A wedge of any other type, continue included, starts nothing.
			preset = type.equals(CRESCENDO) ? SmartShape$Preset.CRESC
					: type.equals(DIMINUENDO) ? SmartShape$Preset.DECRESC : preset;
		} else if (tag.equals(OCTAVE_SHIFT)) {
			// Only size 15 gives two octaves; any other size, 8 by default, gives one.
			boolean two = DomTools.getIntAttribute(line, SIZE, 8) == 15;
			// shifted down means the notes are written lower: they sound higher
			if (type.equals(DOWN)) {
				preset = two ? SmartShape$Preset.TWO_OCTAVE_UP : SmartShape$Preset.OCTAVE_UP;
			} else if (type.equals(UP)) {
				preset = two ? SmartShape$Preset.TWO_OCTAVE_DOWN : SmartShape$Preset.OCTAVE_DOWN;
			}
		} else if (tag.equals(DASHES) && type.equals(START)) {
			preset = SmartShape$Preset.DASH_LINE;
		} else if (tag.equals(BRACKET) && type.equals(START)) {
			preset = dashed ? SmartShape$Preset.DASH_LINE_DOWN : SmartShape$Preset.SOLID_LINE_DOWN;
		}
		if (preset != SmartShape$Preset.INVALID) {
			// A start under a key already open replaces the shape held there.
			openShapes.put(key, startShape(preset, false, staff, position));
		}
	}

	/** A new smart shape starting at a position of the current measure (an entry if entry based). */
	private SmartShape startShape(short preset, boolean entryBased, short staff, int eduOrEntry) {
		SmartShape shape = new SmartShape(fx, version);
		shape.setShapeType(preset);
		shape.setEntryBased(entryBased);
		shape.setStartInst(fx.slotToInst((short)(startSlot + staff)));
		shape.setStartMeas(measure);
		shape.setStartEduEntry(eduOrEntry);
		// The end is set to the start, so until stopped the shape ends where it starts.
		shape.setEndInst(shape.getStartInst());
		shape.setEndMeas(measure);
		shape.setEndEduEntry(eduOrEntry);
		return shape;
	}

	/** Ends a started smart shape at a position of the current measure (an entry if entry based) and makes it. */
	private boolean stopShape(String key, short staff, int eduOrEntry) {
		SmartShape shape = openShapes.remove(key);
		if (shape == null) {
			return false;
		}
		// The end's staff is the stop's, which may differ from the start's.
		shape.setEndInst(fx.slotToInst((short)(startSlot + staff)));
		shape.setEndMeas(measure);
		shape.setEndEduEntry(eduOrEntry);
		return shape.create((short)-1);
	}

	/** Makes the shapes still running at the end of the part, ending where they got to. */
	private void finishShapes() {
		for (int i = 0; i < staves; i++) {
			if (wavyLines[i] != null) {
				// Running wavy lines are made as far as they got; shapes still in openShapes are
				// dropped without being made.
				wavyLines[i].create((short)-1);
				wavyLines[i] = null;
			}
		}
		openShapes.clear();
	}

	/**
	 * A measure style: a multimeasure rest over its number of measures; the
	 * other styles have no place in the document's measures.
	 */
	public void loadMeasureStyle(Element style, int position) {
		Element rest = DomTools.getFirstChild(style, MULTIPLE_REST);
		if (rest == null) {
			return;
		}
		int count = DomTools.getIntText(rest, 1);
		// A count below 2 makes no multimeasure rest.
		if (count < 2) {
			return;
		}
		MultimeasureRest record = new MultimeasureRest(fx);
		// The rest stops before the measure after its last, capped at one past the score's last
		// measure: measure 5 with count 4 stops before 9.
		record.setStopBefore((short)Math.min(measure + count, measureCount + 1));
		// Where creation fails, the record at this measure is loaded and given the new end
		// instead.
		if (!record.create(measure)) {
			record.load(measure);
			record.setStopBefore((short)Math.min(measure + count, measureCount + 1));
			record.save();
		}
	}

	//----------------------------------------------------------------
	//	lines of notes: wavy lines, slurs, glissandos
	//----------------------------------------------------------------

	/**
	 * A wavy line (trill extension) of a staff: a start element starts one
	 * (a trill mark with its wavy line, a trill); continue and stop elements
	 * take it on to the end of the note, a stop makes it; without an element
	 * a running line is taken on to the position.
	 *
	 * @param line the wavy-line or trill-mark element, or null
	 * @param partner the accidental mark of a trill, or null
	 * @param staff the staff (0-based)
	 * @param start the note's position in the measure, in EDUs
	 * @param placement above or below
	 * @param yOffset vertical offset, in EVPUs
	 * @param duration the note's length, in EDUs
	 */
	public void loadMeasureShape(Element line, Element partner, short staff, int start,
			String placement, int yOffset, int duration) {
		// A staff outside the part is ignored.
		if (staff < 0 || staff >= staves) {
			return;
		}
		if (line == null) {
			// With no element, a running line is only stretched to the note's start.
			if (wavyLines[staff] != null) {
				wavyLines[staff].setEndMeas(measure);
				wavyLines[staff].setEndEduEntry(start);
			}
			return;
		}
		String type = line.getAttribute(TYPE);
		// A trill mark or a wavy-line start first makes any line running on the staff, then starts
		// a new one at the note.
		if (!line.getTagName().equals(WAVY_LINE) || type.equals(START)) {
			if (wavyLines[staff] != null) {
				wavyLines[staff].create((short)-1);
			}
			// A trill mark, or a wavy line with a trill's accidental, starts a trill; a plain wavy
			// line starts a trill extension.
			boolean trill = !line.getTagName().equals(WAVY_LINE) || partner != null;
			wavyLines[staff] = startShape(trill ? SmartShape$Preset.TRILL : SmartShape$Preset.TRILL_EXT,
					false, staff, start);
			// below gives -1, above 1, and any other placement 0.
			wavyLines[staff].setDir((short)(placement.equals(BELOW) ? -1 : placement.equals(ABOVE) ? 1 : 0));
		}
		SmartShape running = wavyLines[staff];
		if (running == null) {
			return;
		}
		running.setEndMeas(measure);
		// The line runs to the note's end: a note at 480 lasting 240 ends it at 720.
		running.setEndEduEntry(start + duration);
		if (type.equals(STOP)) {
			running.create((short)-1);
			wavyLines[staff] = null;
		}
	}

	/** Whether a wavy line runs on a staff. */
	public boolean isValidWavyLineShape(short staff) {
		return staff >= 0 && staff < staves && wavyLines[staff] != null;
	}

	/**
	 * A slur of an entry: a start starts one at the entry, a stop ends it
	 * there and makes it (dashed, above or below as the start says).
	 */
	public void loadSlur(Element slur, Entry entry, short staff, String finaleStem) {
		String type = slur.getAttribute(TYPE);
		// The key has no staff, so a slur may stop on another staff than it started.
		String key = slur.getTagName() + "/" + slur.getAttribute(NUMBER);
		if (type.equals(START)) {
			boolean dashed = slur.getAttribute(LINE_TYPE).equals(DASHED);
			String placement = slur.getAttribute(PLACEMENT);
			short preset;
			if (placement.equals(ABOVE)) {
				preset = dashed ? SmartShape$Preset.DASH_SLUR_UP : SmartShape$Preset.SLUR_UP;
			} else if (placement.equals(BELOW)) {
				preset = dashed ? SmartShape$Preset.DASH_SLUR_DOWN : SmartShape$Preset.SLUR_DOWN;
			} else {
				preset = dashed ? SmartShape$Preset.DASH_SLUR_AUTO : SmartShape$Preset.SLUR_AUTO;
			}
			// Slurs are entry based: the start and end are entry numbers, not EDUs.
			openShapes.put(key, startShape(preset, true, staff, entry.getEntnum()));
		} else if (type.equals(STOP)) {
			stopShape(key, staff, entry.getEntnum());
		}
	}

	/**
	 * A line from note to note (glissando, slide; other note lines are
	 * slurs): started at a note, made when its stop note comes.
	 */
	public void loadNoteheadShape(Element line, Entry entry, Note note, short staff) {
		String tag = line.getTagName();
		String type = line.getAttribute(TYPE);
		String key = tag + "/" + line.getAttribute(NUMBER);
		if (type.equals(START)) {
			short preset = tag.equals(GLISSANDO) ? SmartShape$Preset.GLISSANDO
					: tag.equals(SLIDE) ? (staff == getTabStaff() ? SmartShape$Preset.TAB_SLIDE : SmartShape$Preset.GLISSANDO)
					: SmartShape$Preset.SLUR_AUTO;
			SmartShape shape = startShape(preset, true, staff, entry.getEntnum());
			if (note != null) {
				shape.setStartNoteID(note.getNoteID());
			}
			openShapes.put(key, shape);
		} else if (type.equals(STOP) || type.equals(CONTINUE)) {
			SmartShape shape = openShapes.get(key);
			if (shape != null && note != null) {
				shape.setEndNoteID(note.getNoteID());
			}
			if (type.equals(STOP)) {
				stopShape(key, staff, entry.getEntnum());
			}
		}
	}

	//----------------------------------------------------------------
	//	what the measures ask of the part
	//----------------------------------------------------------------

	public FinaleFromXml getParent() {
		return parent;
	}

	public Version getVersion() {
		return version;
	}

	public short getStaves() {
		return staves;
	}

	/** The slot (1-based) of the part's first staff in the score's staff list. */
	public short getStartSlot() {
		return startSlot;
	}

	/** The staff (instrument) of the part's first staff. */
	public short getStartStaff() {
		return fx.slotToInst(startSlot);
	}

	public short getMeasureCount() {
		return measureCount;
	}

	/** The clef in force on a staff (0-based). */
	public Clef getClef(int staff) {
		// null for a staff outside the part.
		return staff >= 0 && staff < staves ? clefs[staff] : null;
	}

	/** The number of lines of a staff (0-based). */
	public int getStaffLines(int staff) {
		return staff >= 0 && staff < staves ? staffLines[staff] : STANDARD_LINES;
	}

	public int getStaffLines(short staff) {
		return getStaffLines((int)staff);
	}

	/** The fret instrument of a staff's tuning, as the staff's record keeps it (0-based staff; 0: none). */
	public short getStaffFretInstID(short staff) {
		StaffSpec spec = new StaffSpec(fx);
		// 0 for a staff outside the part or whose record cannot be loaded.
		return staff >= 0 && staff < staves && spec.load(fx.slotToInst((short)(startSlot + staff)))
				? spec.getFretInstID() : 0;
	}

	/** The tablature staff of the part (0-based): the first whose clef in force is a tablature clef; -1 if none. */
	public short getTabStaff() {
		for (short i = 0; i < staves; i++) {
			// Clefs in force now, so the answer can change from measure to measure.
			short clef = clefs[i].getFinaleValue();
			if (clef == Clef$Type.TAB_1 || clef == Clef$Type.TAB_2) {
				return i;
			}
		}
		return -1;
	}

	/** Whether the part's first staff has a percussion clef. */
	public boolean isPercussionStaff() {
		short clef = clefs[0].getFinaleValue();
		return clef == Clef$Type.PERCUSSION || clef == Clef$Type.PERCUSSION_2;
	}

	/**
	 * The percussion note an unpitched instrument of the part plays on its
	 * staff's percussion map, if the map has it in use; else null.
	 */
	public Percussion getPercussion(String instrumentID) {
		Short midiKey = unpitchedKeys.get(instrumentID);
		// No instrument, or one kept with -1, has no percussion note.
		if (midiKey == null || midiKey.shortValue() < 0) {
			return null;
		}
		DrumStaff drums = new DrumStaff(fx);
		// Only the first staff's percussion map is used, and a map of 0 means none.
		if (!drums.load(getStartStaff()) || drums.getPercMap() == 0) {
			return null;
		}
		Percussion note = new Percussion(fx);
		if (note.load(drums.getPercMap(), midiKey.shortValue()) && note.isActive()) {
			return note;
		}
		return null;
	}

	/** Whether the part has no beams, so that entries are beamed by beats. */
	public boolean isNoBeams() {
		return noBeams;
	}

	/** Whether the part gives no accidentals, so that altered notes show theirs. */
	public boolean isNoAccidentals() {
		return noAccidentals;
	}

	/** The document's tuplet options, for the part's tuplets. */
	public TupletPrefs getTupletPrefs() {
		return parent.getTupletPrefs();
	}

	/** The number of layers a staff (0-based) has in the current measure. */
	public void setLayers(short staff, short count) {
		// A staff outside the part is ignored.
		if (staff >= 0 && staff < staves) {
			layers[staff] = count;
		}
	}

	public short getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(short pageNumber) {
		this.pageNumber = pageNumber;
	}

	public short getSystemNumber() {
		return systemNumber;
	}

	/** The part's system from the measure being loaded on: it starts there, on the part's page (see Layout). */
	public void setSystemNumber(short systemNumber) {
		this.systemNumber = systemNumber;
		// The layout gets the current page, so a new page number must be set before the system
		// that starts on it.
		parent.getLayout().startSystem(systemNumber, pageNumber, measure);
	}

	/** The verse text (its raw text number) of a verse (0-based), 0 if it has none. */
	public short getVerseRawtext(short verse) {
		// 0 where the verse has no text, or its text could not be made.
		return get(verseTexts, verse);
	}

	public short getChorusRawtext(short chorus) {
		return get(chorusTexts, chorus);
	}

	public short getSectionRawtext(short section) {
		return get(sectionTexts, section);
	}

	/** The number of the last syllable of a verse used so far. */
	public short getVerseSyllable(short verse) {
		return get(verseSyllables, verse);
	}

	public void setVerseSyllable(short verse, short syllable) {
		verseSyllables.put(Short.valueOf(verse), Short.valueOf(syllable));
	}

	public short getChorusSyllable(short chorus) {
		return get(chorusSyllables, chorus);
	}

	public void setChorusSyllable(short chorus, short syllable) {
		chorusSyllables.put(Short.valueOf(chorus), Short.valueOf(syllable));
	}

	public short getSectionSyllable(short section) {
		return get(sectionSyllables, section);
	}

	public void setSectionSyllable(short section, short syllable) {
		sectionSyllables.put(Short.valueOf(section), Short.valueOf(syllable));
	}
}
