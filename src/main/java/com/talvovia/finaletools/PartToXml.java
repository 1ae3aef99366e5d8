package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One part of the export: the staves of the score's staff list it takes
 * (from its start slot on), written measure by measure. It makes the part's
 * measure elements with the attributes that open them (divisions, key, time,
 * staves, clefs, transposition), has a MeasureToXml fill each measure, and
 * keeps what the measures of the part share: each staff's clef, attributes
 * and notation style, the key and transposition, the voices used, the slurs
 * and note-attached shapes running from measure to measure, the percussion
 * instruments, and the barlines and endings.
 */
final class PartToXml
{
	/** Alternate notations of a staff (StaffSpec.getAltNotation()). */
	private static final int NORMAL = 0;
	private static final int SLASH = 1;
	private static final int RHYTHMIC = 2;
	private static final int BLANK = 3;
	private static final int ONE_BAR_REPEAT = 4;
	private static final int TWO_BAR_REPEAT = 5;
	private static final int BLANK_WITH_RESTS = 6;

	private final Pdk fx;
	private final FinaleToXml parent;
	private final Document doc;
	private final Element scorePart;
	private final Element partElement;
	private final Version version;
	private final short number;
	private final short startSlot;
	private final short staves;

	/** The part's measure elements, measure 1 first. */
	private final List measures = new ArrayList();
	private short finaleMeasure = 1;

	/* the staves */
	private final short[] insts;
	private final StaffSpec[] staffSpecs;
	private final Clef[] clefs;
	private final MeasureItems[] measureItems;
	/** The measure in which each staff's notation style next changes, 0 for none. */
	private final short[] styleChanges;
	private Clef lastClefLoaded = null;

	/* key and transposition (written = sounding - transposition) */
	private int concertFifths = 0;
	private String mode = "major";
	private int transposeDiatonic = 0;
	private int transposeChromatic = 0;
	private int transposeOctave = 0;
	private boolean octaveUp = false;
	private Pitch tonic = null;

	/* voices */
	private final Set voicesUsed = new HashSet();
	private int voices = 0;

	/* shapes running from measure to measure */
	private final SlurOutputShapes slurs = new SlurOutputShapes();
	private final Map noteheadShapes = new HashMap();

	/* percussion and tablature */
	private final boolean percussion;
	private short percussionMap = 0;
	private final Set percussionKeys = new TreeSet();
	private final int tabStaff;
	/** The tablature staff's fret instrument, or null. */
	private final FretInstrument fretInstrument;

	private final Stemming stemming;

	/** The barlines, repeats and endings of the measures, one measure after the other. */
	private final Barlines barlines;
	/** The left barline of the measure being written, or null. */
	private Element leftBarline = null;

	private boolean anyOffset = false;

	/**
	 * @param fx the document
	 * @param parent the export
	 * @param doc the MusicXML document
	 * @param scorePart the part's entry in the part list
	 * @param partElement the part element to fill
	 * @param number the part's number, from 1
	 * @param startSlot the slot (1-based) of the part's first staff
	 * @param staves the number of staves of the part
	 */
	public PartToXml(Pdk fx, FinaleToXml parent, Document doc, Element scorePart, Element partElement,
			short number, short startSlot, short staves)
	{
		this.fx = fx;
		this.parent = parent;
		this.doc = doc;
		this.scorePart = scorePart;
		this.partElement = partElement;
		this.version = parent.getVersion();
		this.number = number;
		this.startSlot = startSlot;
		this.staves = staves;

		insts = new short[staves];
		staffSpecs = new StaffSpec[staves];
		clefs = new Clef[staves];
		measureItems = new MeasureItems[staves];
		styleChanges = new short[staves];

		boolean anyPercussion = false;
		int tab = -1;
		Gfhold gf = new Gfhold(fx);
		DrumStaff drum = new DrumStaff(fx);
		for (short ii = 0; ii < staves; ii++)
		{
			insts[ii] = fx.slotToInst((short) (startSlot + ii));
			staffSpecs[ii] = new StaffSpec(fx);
			staffSpecs[ii].load(insts[ii]);

			/* the clef the staff starts with */
			gf.load(insts[ii], (short) 1);
			// The staff's first clef in measure 1.
			clefs[ii] = new Clef(fx, gf.clefAt(0));
			short clef = clefs[ii].getFinaleValue();

			if (drum.load(insts[ii]))
			{
				anyPercussion = true;
				// With several drum staves, the last one's percussion map is kept.
				percussionMap = drum.getPercMap();
			}
			else if (clef == Clef$Type.PERCUSSION || clef == Clef$Type.PERCUSSION_2)
			{
				anyPercussion = true;
			}
			// Only the first tablature staff counts.
			if (tab < 0 && (clef == Clef$Type.TAB_1 || clef == Clef$Type.TAB_2))
			{
				tab = ii;
			}
			measureItems[ii] = new MeasureItems(fx, this, ii);
		}
		percussion = anyPercussion;
		tabStaff = tab;
		FretInstrument inst = new FretInstrument(fx);
		// Null where no staff is tablature or its fret instrument does not load.
		fretInstrument = tab >= 0 && inst.load(staffSpecs[tab].getFretInstID()) ? inst : null;

		/* the part's transposition, as its first staff keeps it; an octave down is Transpose.addOctaveDown()'s */
		octaveUp = staffSpecs[0].getTransposeOctave() < 0;
		transposeDiatonic = staffSpecs[0].getTransposeDiatonic();
		transposeChromatic = staffSpecs[0].getTransposeChromatic();
		// Since written = sounding - transposition, an octave of -1 means written an octave up.
		// That is kept in octaveUp and the octave raised by one: -1 becomes 0, -2 becomes -1.
		transposeOctave = staffSpecs[0].getTransposeOctave() + (octaveUp ? 1 : 0);
		computeTonic();
		stemming = new Stemming(fx, this);
		barlines = new Barlines(fx, version);
	}

	//----------------------------------------------------------------
	//	the part's measures
	//----------------------------------------------------------------

	/**
	 * Writes the part: makes its measures and fills them one by one.
	 */
	public void load()
	{
		short count = parent.getMeasureCount();
		// Every measure element exists and is in the part before any is filled, so getMeasure()
		// finds any measure while one is being written.
		for (short m = 1; m <= count; m++)
		{
			Element measure = createMeasure(m);
			partElement.appendChild(measure);
			measures.add(measure);
		}
		for (short ii = 0; ii < staves; ii++)
		{
			// A staff in another notation starts its style in measure 1; findNextStyleChange()
			// then moves it on.
			styleChanges[ii] = (short) (styleOf(ii) == NORMAL ? 0 : 1);
		}
		for (short m = 1; m <= count; m++)
		{
			finaleMeasure = m;
			parent.setCurrentMeasure(m);
			// createMeasure() ran over all measures and left the key at the part's last key
			// change, so each measure's key is taken again before it is filled.
			takeKey(parent.getMeasureSpec(m));
			// Only the part's last measure gets the final barline.
			barlines.setFinalBarline(m == count);
			barlines.createXml(doc, parent.getMeasureSpec(m), parent.getLayout(), parent.getSystemNumber(), false);
			parent.setRightBarlineWidth(m, barlines.getRightBarWidth());
			new MeasureToXml(fx, this, doc, m).load();
		}
		// Runs after all measures, because the percussion keys are gathered while the notes are
		// written.
		declareInstruments();
	}

	/**
	 * A measure element with what opens it: a print of the new system or
	 * page it starts, and the attributes: the divisions, key, staves, clefs
	 * and transposition in the first measure, and the time signature where it
	 * changes.
	 */
	private Element createMeasure(short m)
	{
		Element measure = doc.createElement("measure");
		measure.setAttribute("number", Integer.toString(m));
		// Measure 1 never gets a print. A later measure that starts a system starts a new page
		// where the page turns, else a new system.
		if (m > 1 && parent.isFirstMeasureOnSystem(m))
		{
			Element print = doc.createElement("print");
			print.setAttribute(parent.isNewPage(m) ? "new-page" : "new-system", "yes");
			measure.appendChild(print);
		}

		MeasureSpec spec = parent.getMeasureSpec(m);
		// Measure 1 always states key and time; later measures only where they differ from the
		// measure before, so most measures get no attributes.
		boolean timeChange = m == 1;
		boolean keyChange = m == 1;
		if (m > 1)
		{
			MeasureSpec before = parent.getMeasureSpec((short) (m - 1));
			timeChange = before.getBeats() != spec.getBeats() || before.getDivbeat() != spec.getDivbeat();
			keyChange = before.getKeySig() != spec.getKeySig();
		}
		if (!timeChange && !keyChange)
		{
			return measure;
		}

		// Children are appended in the order MusicXML requires: divisions, key, time, staves,
		// clef, transpose.
		Element attributes = doc.createElement("attributes");
		measure.appendChild(attributes);
		if (m == 1)
		{
			attributes.appendChild(DomTools.createTextElement(doc, "divisions", FinaleToXml.DIVISIONS));
		}
		if (keyChange)
		{
			// The written key must reflect this measure's key now, while the element is made.
			takeKey(spec);
			attributes.appendChild(createKey());
		}
		if (timeChange)
		{
			attributes.appendChild(createTime(spec));
		}
		if (m == 1)
		{
			if (staves > 1)
			{
				attributes.appendChild(DomTools.createTextElement(doc, "staves", staves));
			}
			for (short ii = 0; ii < staves; ii++)
			{
				Element clef = createClef(clefs[ii], ii);
				if (clef != null)
				{
					attributes.appendChild(clef);
				}
			}
			if (transposeDiatonic != 0 || transposeChromatic != 0 || transposeOctave != 0)
			{
				attributes.appendChild(DomTools.createTranspose(doc, transposeDiatonic, transposeChromatic,
						transposeOctave, false));
			}
		}
		return measure;
	}

	/** The key the part shows: the written key of the document's key. */
	private Element createKey()
	{
		Element key = doc.createElement("key");
		key.appendChild(DomTools.createTextElement(doc, "fifths", writtenFifths()));
		key.appendChild(DomTools.createTextElement(doc, "mode", mode));
		return key;
	}

	/**
	 * A time signature: beats of a quarter or shorter note (4096 EDUs a
	 * whole note), a dotted beat as three of the next shorter note, or else
	 * the measure's length in the longest note value that counts it.
	 */
	private Element createTime(MeasureSpec spec)
	{
		int beats = spec.getBeats();
		int divbeat = spec.getDivbeat();
		int beatType;
		// A plain beat: 1024 EDUs gives beat type 4.
		if (divbeat > 0 && Duration$Type.WHOLE % divbeat == 0)
		{
			beatType = Duration$Type.WHOLE / divbeat;
		}
		else if (divbeat > 0 && divbeat % 3 == 0 && Duration$Type.WHOLE % (divbeat / 3) == 0)
		{
			// A dotted beat: 1536 EDUs is three of 512, a beat type of 8, so 2 beats become 6/8.
			beats *= 3;
			beatType = Duration$Type.WHOLE / (divbeat / 3);
		}
		else
		{
			// Otherwise the beat type doubles, up to 64, until it counts the measure exactly. One
			// beat of 640 EDUs gives 5/32. Past the cap the count rounds down, but is at least 1.
			// A divbeat of 0 gives 1/1.
			int total = beats * divbeat;
			beatType = 1;
			while (beatType < 64 && (total * beatType) % Duration$Type.WHOLE != 0)
			{
				beatType *= 2;
			}
			beats = Math.max(1, total * beatType / Duration$Type.WHOLE);
		}
		Element time = doc.createElement("time");
		time.appendChild(DomTools.createTextElement(doc, "beats", beats));
		time.appendChild(DomTools.createTextElement(doc, "beat-type", beatType));
		return time;
	}

	/**
	 * A staff's clef element, as Clef makes it (numbered in a part of several
	 * staves); null where Clef makes none.
	 */
	private Element createClef(Clef clef, int staff)
	{
		Element element = clef.createXml(doc);
		if (element != null && staves > 1)
		{
			element.setAttribute("number", Integer.toString(staff + 1));
		}
		return element;
	}

	/** The measure's attributes element at its start, made where it has none. */
	private Element startAttributes(Element measure)
	{
		Node first = measure.getFirstChild();
		while (first != null && first.getNodeType() != Node.ELEMENT_NODE)
		{
			first = first.getNextSibling();
		}
		// Only an attributes element that is the measure's first element counts; text nodes before
		// it are skipped. Otherwise a new one goes in front, or is appended where the measure is
		// empty.
		if (first != null && ((Element) first).getTagName().equals("attributes"))
		{
			return (Element) first;
		}
		Element attributes = doc.createElement("attributes");
		measure.insertBefore(attributes, first);
		return attributes;
	}

	/** Lists the part's instruments in its score-part: its staves' or its percussion notes'. */
	private void declareInstruments()
	{
		List ids = new ArrayList();
		List keys = new ArrayList();
		if (percussion)
		{
			// percussionKeys is a TreeSet, so instruments are listed in ascending key order.
			for (Object key : percussionKeys)
			{
				ids.add(percussionInstrumentID(((Short) key).shortValue()));
				keys.add(key);
			}
		}
		else if (getInstruments() > 1)
		{
			// Only where the staves hold different instruments, one entry per staff; a part of a
			// single instrument lists none.
			for (short ii = 0; ii < staves; ii++)
			{
				ids.add(getLayerInstruments((short) 0, ii));
				keys.add(null);
			}
		}
		// All score-instruments come first, then the midi-instruments, the order score-part
		// requires.
		for (int ii = 0; ii < ids.size(); ii++)
		{
			Element instrument = doc.createElement("score-instrument");
			instrument.setAttribute("id", (String) ids.get(ii));
			instrument.appendChild(doc.createElement("instrument-name"));
			scorePart.appendChild(instrument);
		}
		for (int ii = 0; ii < ids.size(); ii++)
		{
			// Staff instruments have no key and get no midi-instrument.
			if (keys.get(ii) == null)
			{
				continue;
			}
			Element midi = doc.createElement("midi-instrument");
			midi.setAttribute("id", (String) ids.get(ii));
			/* MusicXML numbers MIDI keys from 1 */
			midi.appendChild(DomTools.createTextElement(doc, "midi-unpitched", ((Short) keys.get(ii)).shortValue() + 1));
			scorePart.appendChild(midi);
		}
	}

	public FinaleToXml getParent()
	{
		return parent;
	}

	public Version getVersion()
	{
		return version;
	}

	/** The part's number, from 1. */
	public short getNumber()
	{
		return number;
	}

	/** The slot (1-based) of the part's first staff in the score's staff list. */
	public short getStartSlot()
	{
		return startSlot;
	}

	public short getStaves()
	{
		return staves;
	}

	/** A measure element of the part (0 for measure 1). */
	public Element getMeasure(int index)
	{
		// An index out of range gives null rather than an exception.
		return index >= 0 && index < measures.size() ? (Element) measures.get(index) : null;
	}

	/** The measure being written. */
	public short getFinaleMeasure()
	{
		return finaleMeasure;
	}

	/** A staff's attributes (0 the part's first staff). */
	public StaffSpec getStaffSpec(short staff)
	{
		return staffSpecs[staff];
	}

	/** The items attached to the measures of a staff. */
	public MeasureItems getMeasureItems(short staff)
	{
		return measureItems[staff];
	}

	public Stemming getStemming()
	{
		return stemming;
	}

	//----------------------------------------------------------------
	//	clefs
	//----------------------------------------------------------------

	/** The clef in force on a staff. */
	public Clef getClef(short staff)
	{
		return clefs[staff];
	}

	/**
	 * Reads the clefs of a staff's measure up to a position: the clef in
	 * force there becomes the staff's clef.
	 *
	 * @param gf the staff's measure, whose clefs are read in order; null
	 *            where the staff has nothing in the measure (its clef goes on)
	 * @param clef the clef in force before
	 * @param staff the staff of the part
	 * @param edu the position reached, in EDUs
	 * @return the clef element where the clef changes (see createClef()), else null
	 */
	public Element loadClef(Gfhold gf, Clef clef, short staff, int edu)
	{
		Clef current = clef;
		Element element = null;
		// Every clef up to the position is read, but only the last change's element is returned. A
		// clef equal to the one in force makes no element.
		while (gf != null && gf.isMoreClefs() && gf.getClefEdus() <= edu)
		{
			Clef next = new Clef(fx, gf.nextClef());
			if (!next.equals(current))
			{
				current = next;
				element = createClef(next, staff);
			}
		}
		// Set even where nothing changes, so getClef() follows the position reached.
		clefs[staff] = current;
		lastClefLoaded = current;
		return element;
	}

	/** The clef the last loadClef() left in force. */
	public Clef getLastClefLoaded()
	{
		return lastClefLoaded;
	}

	//----------------------------------------------------------------
	//	key and transposition
	//----------------------------------------------------------------

	/** The written key: the document's key moved by the transposition. */
	private int writtenFifths()
	{
		// Subtracts the transposition's interval in fifths: 7 per semitone less 12 per diatonic
		// step. A transposition of diatonic -1, chromatic -2 is -14 + 12 = -2 fifths, so concert
		// B-flat major (-2) is written 0, C major.
		return concertFifths - (7 * transposeChromatic - 12 * transposeDiatonic);
	}

	private void computeTonic()
	{
		// The octave is lowered back by one where octaveUp, so the tonic follows the staff's whole
		// transposition.
		tonic = Pitch.fromKey(fx, concertFifths, mode).toWritten(transposeDiatonic, transposeChromatic,
				transposeOctave + (octaveUp ? -1 : 0));
	}

	/** Takes the document's key of a measure (see MeasureSpec's keySig). */
	private void takeKey(MeasureSpec spec)
	{
		// The low byte, read as signed, is the fifths: 0xFD gives -3. The byte above it is 1 for
		// minor, and any other value counts as major.
		concertFifths = (byte) spec.getKeySig();
		mode = ((spec.getKeySig() >> 8) & 0xFF) == 1 ? "minor" : "major";
		computeTonic();
	}

	/** The tonic of the key as the part shows it (see Pitch). */
	public Pitch getTonic()
	{
		return tonic;
	}

	/**
	 * Takes the key of a key element (the written key; its fifths and mode):
	 * an element without fifths leaves the key as it is.
	 */
	public void setKey(Element key)
	{
		Element fifths = DomTools.getFirstChild(key, "fifths", true);
		if (fifths == null || !DomTools.isInteger(fifths))
		{
			return;
		}
		// The inverse of writtenFifths(): written 0 with diatonic -1, chromatic -2 gives concert
		// -2.
		concertFifths = DomTools.getIntText(fifths) + (7 * transposeChromatic - 12 * transposeDiatonic);
		Element keyMode = DomTools.getFirstChild(key, "mode", true);
		if (keyMode != null && DomTools.getText(keyMode).trim().length() > 0)
		{
			mode = DomTools.getText(keyMode).trim();
		}
		computeTonic();
	}

	/**
	 * Takes the transposition of a transpose element (diatonic, chromatic,
	 * octave-change); an element with none of them leaves it as it is. The
	 * key keeps its sound.
	 */
	public void setTranspose(Element transpose)
	{
		Element diatonic = DomTools.getFirstChild(transpose, "diatonic", true);
		Element chromatic = DomTools.getFirstChild(transpose, "chromatic", true);
		Element octave = DomTools.getFirstChild(transpose, "octave-change", true);
		if (diatonic == null && chromatic == null && octave == null)
		{
			return;
		}
		transposeDiatonic = diatonic == null ? 0 : DomTools.getIntText(diatonic, 0);
		transposeChromatic = chromatic == null ? 0 : DomTools.getIntText(chromatic, 0);
		transposeOctave = octave == null ? 0 : DomTools.getIntText(octave, 0);
		computeTonic();
	}

	/** Whether the part is written an octave above its sound, besides its transposition. */
	public boolean isOctaveUp()
	{
		return octaveUp;
	}

	/**
	 * Whether the transposition is chromatic only: the written key cannot
	 * follow it, so altered notes show their accidentals.
	 */
	public boolean isTransposeChromatic()
	{
		// Shifts by whole octaves (a chromatic multiple of 12) do not count, nor does any
		// transposition with a diatonic step.
		return transposeChromatic % 12 != 0 && transposeDiatonic == 0;
	}

	//----------------------------------------------------------------
	//	voices
	//----------------------------------------------------------------

	public boolean isVoicesUsed(int voice)
	{
		return voicesUsed.contains(Integer.valueOf(voice));
	}

	public void setVoicesUsed(int voice, boolean used)
	{
		if (used)
		{
			voicesUsed.add(Integer.valueOf(voice));
		}
		else
		{
			voicesUsed.remove(Integer.valueOf(voice));
		}
	}

	/** How many voices the part uses. */
	public int getVoices()
	{
		return voices;
	}

	public void setVoices(int voices)
	{
		this.voices = voices;
	}

	//----------------------------------------------------------------
	//	what a staff shows
	//----------------------------------------------------------------

	private int styleOf(short staff)
	{
		return staffSpecs[staff].getAltNotation();
	}

	/**
	 * The print-object value of a layer's entries, notes and rests, on a
	 * staff: "no" where the staff's notation is blank, else "" (the entries
	 * decide).
	 */
	public String defaultPrintObject(short layer, short staff)
	{
		return styleOf(staff) == BLANK ? "no" : "";
	}

	public boolean isShowRests(short staff)
	{
		int style = styleOf(staff);
		return style == NORMAL || style == RHYTHMIC || style == BLANK_WITH_RESTS;
	}

	public boolean isShowTies(short staff)
	{
		int style = styleOf(staff);
		return style == NORMAL || style == RHYTHMIC;
	}

	public boolean isShowDots(short staff)
	{
		int style = styleOf(staff);
		return style == NORMAL || style == RHYTHMIC;
	}

	public boolean isShowBeams(short staff)
	{
		int style = styleOf(staff);
		return style == NORMAL || style == RHYTHMIC;
	}

	/** Whether a staff's entry details (articulations, expressions, chords) show. */
	public boolean isExportEntryDetails(short layer, short staff)
	{
		int style = styleOf(staff);
		return style == NORMAL || style == SLASH || style == RHYTHMIC;
	}

	/**
	 * The measure in which a staff's notation style changes next: the first
	 * measure for a staff in a notation other than the normal one, and the
	 * last where it ends; 0 for none.
	 */
	public short getStyleChangeMeasure(short staff)
	{
		return styleChanges[staff];
	}

	/** Moves on to the staff's next style change, after the current one. */
	public void findNextStyleChange(short staff)
	{
		short count = parent.getMeasureCount();
		short next = 0;
		// Goes from the start at measure 1 to the stop at the last measure, then to 0: with 12
		// measures, 1, 12, 0. A one-measure part goes straight to 0.
		if (styleOf(staff) != NORMAL && styleChanges[staff] > 0 && styleChanges[staff] < count)
		{
			next = count;
		}
		styleChanges[staff] = next;
	}

	/**
	 * Writes a staff's notation style into a measure: at its start where the
	 * part begins (or the style changes there), and its end at the end of
	 * the part's last measure.
	 *
	 * @param measure the measure element
	 * @param staff the staff of the part
	 * @param counter the position reached in the measure, in EDUs
	 *            (Integer.MAX_VALUE: its end)
	 * @param first true at the start of the part's first measure
	 */
	public void switchStaffStyle(Element measure, short staff, int counter, boolean first)
	{
		int style = styleOf(staff);
		// Blank styles are shown through print-object and the show flags, not through a
		// measure-style.
		if (style == NORMAL || style == BLANK || style == BLANK_WITH_RESTS)
		{
			return;
		}
		boolean start = first;
		// The stop is written only at the end of the part's last measure.
		boolean stop = counter == Integer.MAX_VALUE && finaleMeasure == parent.getMeasureCount();
		if (!start && !stop)
		{
			return;
		}
		// A start goes into the attributes at the measure's head; a stop goes into new attributes
		// appended after the music.
		Element attributes = start ? startAttributes(measure) : doc.createElement("attributes");
		Element measureStyle = doc.createElement("measure-style");
		if (staves > 1)
		{
			measureStyle.setAttribute("number", Integer.toString(staff + 1));
		}
		Element mark;
		if (style == ONE_BAR_REPEAT || style == TWO_BAR_REPEAT)
		{
			mark = doc.createElement("measure-repeat");
			// Only the start carries the number of measures repeated.
			if (start)
			{
				mark.appendChild(doc.createTextNode(style == ONE_BAR_REPEAT ? "1" : "2"));
			}
		}
		else
		{
			mark = doc.createElement("slash");
			mark.setAttribute("use-stems", style == RHYTHMIC ? "yes" : "no");
		}
		mark.setAttribute("type", start ? "start" : "stop");
		measureStyle.appendChild(mark);
		attributes.appendChild(measureStyle);
		if (!start)
		{
			measure.appendChild(attributes);
		}
	}

	//----------------------------------------------------------------
	//	durations
	//----------------------------------------------------------------

	/**
	 * Checks a duration written, in EDUs: a note, rest or measure of no length
	 * cannot be written.
	 */
	public void checkDuration(int duration)
	{
		// Zero and negative durations both fail, naming the measure being written.
		if (duration <= 0)
		{
			throw new IllegalArgumentException("duration " + duration + " in measure " + finaleMeasure);
		}
	}

	/**
	 * Checks a duration written in a tuplet of actual notes in the time of
	 * normal ones: it needs a length and a ratio.
	 */
	public void checkDuration(int duration, int actual, int normal)
	{
		checkDuration(duration);
		if (actual <= 0 || normal <= 0)
		{
			throw new IllegalArgumentException("tuplet " + actual + ":" + normal + " in measure " + finaleMeasure);
		}
	}

	//----------------------------------------------------------------
	//	barlines and endings
	//----------------------------------------------------------------

	/**
	 * The barlines of the measure being written (Barlines makes them for the
	 * measure, as the part's first staff shows them). At the measure's start
	 * its left barline (forward repeat, ending start) goes first, and its
	 * right barline (barline style, ending stop, backward repeat) goes before
	 * it, for MeasureToXml moves the right barline to the measure's end once
	 * the music is written. At the end of the first staff's music the
	 * ending's text is scaled like the staff.
	 *
	 * @param measure the measure element
	 * @param start true at the measure's start, false at the end of its first staff
	 * @param metrics the measure's layout on the first staff, or null
	 */
	public void adjustEndings(Element measure, boolean start, MeasureMetrics metrics)
	{
		if (!start)
		{
			if (leftBarline != null && metrics != null && metrics.isUseAdjustY())
			{
				DomTools.scaleFontSize(leftBarline, metrics.getAdjustY());
			}
			return;
		}
		// Kept so the call at the end of the first staff can scale its text.
		leftBarline = barlines.getClonedLeft(insts[0]);
		if (leftBarline != null)
		{
			measure.insertBefore(leftBarline, measure.getFirstChild());
		}
		Element right = barlines.getClonedRight(insts[0]);
		if (right != null)
		{
			// Inserted in front after the left barline, so it ends up first; MeasureToXml later
			// moves it to the measure's end.
			measure.insertBefore(right, measure.getFirstChild());
		}
	}

	/** Notes that a direction of the part was placed with an offset. */
	public void setAnyOffset(boolean anyOffset)
	{
		// Once set it stays set; passing false never clears it.
		this.anyOffset = this.anyOffset || anyOffset;
	}

	//----------------------------------------------------------------
	//	slurs and note-attached shapes
	//----------------------------------------------------------------

	public SlurOutputShapes getSlurs()
	{
		return slurs;
	}

	/** The running shapes of one kind (MusicXML element name), made when first asked for. */
	public NoteOutputShapes getNoteheadShapeTable(String tagName)
	{
		NoteOutputShapes table = (NoteOutputShapes) noteheadShapes.get(tagName);
		if (table == null)
		{
			table = new NoteOutputShapes();
			noteheadShapes.put(tagName, table);
		}
		return table;
	}

	/** At the end of a measure: the shapes that have ended give up their numbers. */
	public void clearShapes(short measure)
	{
		slurs.clearIDs();
		for (Object table : noteheadShapes.values())
		{
			((NoteOutputShapes) table).clearIDs();
		}
	}

	/**
	 * Writes a slur's start or stop into a note's notations. A start is placed
	 * by the slur's direction: up or down as the shape says, an automatic one
	 * against the stem it starts at.
	 *
	 * @param index the slur's slot in getSlurs()
	 */
	public void loadSlur(Element notations, SmartShape smartShape, boolean end, int index)
	{
		Element slur = doc.createElement("slur");
		slur.setAttribute("type", end ? "stop" : "start");
		slur.setAttribute("number", Integer.toString(slurs.getNumber(index)));
		short type = smartShape.getShapeType();
		if (type == SmartShape$Preset.DASH_SLUR_DOWN || type == SmartShape$Preset.DASH_SLUR_UP
				|| type == SmartShape$Preset.DASH_SLUR_AUTO)
		{
			slur.setAttribute("line-type", "dashed");
		}
		if (!end)
		{
			String placement = "";
			if (type == SmartShape$Preset.SLUR_UP || type == SmartShape$Preset.DASH_SLUR_UP)
			{
				placement = "above";
			}
			else if (type == SmartShape$Preset.SLUR_DOWN || type == SmartShape$Preset.DASH_SLUR_DOWN)
			{
				placement = "below";
			}
			else if (Entry.UP_STEM.equals(slurs.getStartStem(index)))
			{
				placement = "below";
			}
			else if (Entry.DOWN_STEM.equals(slurs.getStartStem(index)))
			{
				placement = "above";
			}
			DomTools.setPlacement(slur, placement);
		}
		notations.appendChild(slur);
	}

	/**
	 * Writes a note-attached shape's start or stop (glissando, slide) into a
	 * note's notations, numbered by its slot; a bend is written at its start.
	 *
	 * @param base the shape's element
	 * @param table the running shapes of its kind
	 * @param index the shape's slot in the table
	 */
	public void loadNoteheadShape(Element notations, SmartShape smartShape, Element base, NoteOutputShapes table,
			boolean end, int index)
	{
		if (base == null)
		{
			return;
		}
		// Cloned so the same base serves every note.
		Element shape = (Element) base.cloneNode(true);
		// A bend is written once, at its start, with no type or number.
		if (smartShape.isBendShape())
		{
			if (!end)
			{
				notations.appendChild(shape);
			}
			return;
		}
		shape.setAttribute("type", end ? "stop" : "start");
		shape.setAttribute("number", Integer.toString(table.getNumber(index)));
		notations.appendChild(shape);
	}

	//----------------------------------------------------------------
	//	instruments, percussion and tablature
	//----------------------------------------------------------------

	/** How many instruments the part's notes name: one for each staff of a part of several. */
	public int getInstruments()
	{
		Set distinct = new HashSet();
		for (int ii = 0; ii < staves; ii++)
		{
			// Staves that share an instrument count once.
			distinct.add(Short.valueOf(insts[ii]));
		}
		return distinct.size();
	}

	/** The instrument (score-instrument id) a layer of a staff plays. */
	public String getLayerInstruments(short layer, short staff)
	{
		// Numbered by staff from 1: the second staff of part P1 is P1-I2.
		return partElement.getAttribute("id") + "-I" + (staff + 1);
	}

	/** The instruments a staff's sounds apply to. */
	public String getExpressionInstruments(int staff)
	{
		if (staff < 0 || staff >= staves)
		{
			return null;
		}
		return getLayerInstruments((short) 0, (short) staff);
	}

	public boolean isPercussionStaff()
	{
		return percussion;
	}

	/** The percussion map's definition of a MIDI key, or null where it has none. */
	public Percussion getPercussion(short midiNote)
	{
		Percussion definition = new Percussion(fx);
		return definition.load(percussionMap, midiNote) ? definition : null;
	}

	private String percussionInstrumentID(short midiNote)
	{
		// Numbered from 1 like midi-unpitched: key 36 of part P1 is P1-X37.
		return partElement.getAttribute("id") + "-X" + (midiNote + 1);
	}

	/** The instrument element of a percussion note; the part lists its instrument. */
	public Element createPercussionInstrument(short midiNote)
	{
		// Keys outside MIDI's 0 to 127 get no instrument and are not listed.
		if (midiNote < 0 || midiNote > 127)
		{
			return null;
		}
		percussionKeys.add(Short.valueOf(midiNote));
		Element instrument = doc.createElement("instrument");
		instrument.setAttribute("id", percussionInstrumentID(midiNote));
		return instrument;
	}

	/** The font name of the document's default font of a number. */
	private String defaultFont(short number)
	{
		DefaultFontPrefs font = new DefaultFontPrefs(fx, version);
		// A number without a font falls back to the music font.
		if (!font.load(number))
		{
			font.load(FinaleFromXml.FONT_MUSIC);
		}
		return font.getFontName();
	}

	/** The font of a staff's noteheads: the music font, or the percussion notes' font. */
	public String getNoteheadFont(short staff)
	{
		return defaultFont(percussion ? FinaleFromXml.FONT_PERCUSSION_NOTE : FinaleFromXml.FONT_MUSIC);
	}

	public String getNoteheadFont(int staff)
	{
		return getNoteheadFont((short) staff);
	}

	/** The font of a staff's accidentals. */
	public String getAccidentalFont(short staff)
	{
		return defaultFont(percussion ? FinaleFromXml.FONT_PERCUSSION_ACCIDENTAL : FinaleFromXml.FONT_MUSIC);
	}

	/** The staff (0-based) of the part that shows tablature, -1 for none. */
	public int getTabStaff()
	{
		return tabStaff;
	}

	/** Whether the part is tablature in the form before FIN_2K3: a staff for each string. */
	public boolean isPre2003Tab()
	{
		return tabStaff >= 0 && version.LT(Version.FIN_2K3);
	}

	/**
	 * The MIDI key of an open string (0 the top string) of the tablature
	 * staff's fret instrument; 0 where it has no such string or the staff no
	 * instrument.
	 */
	public int getStringTuning(int string)
	{
		return fretInstrument == null ? 0 : fretInstrument.getOpenNote(string);
	}

	/** The fret of the capo of the tablature staff's fret instrument (0: none). */
	public int getCapo()
	{
		return fretInstrument == null ? 0 : fretInstrument.getCapo();
	}
}
