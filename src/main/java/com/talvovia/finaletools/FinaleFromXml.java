package com.talvovia.finaletools;

import com.talvovia.fonttools.FinaleFont;
import com.talvovia.util.StringIntHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The import start: a MusicXML file into a document. The host makes it with
 * the document (a new one) and calls load(); it reads the part list and makes
 * a staff for each staff of each part, the measures, the file information and
 * the credits, and then loads each part (PartFromXml). It keeps what is the
 * score's rather than a part's: the default fonts and lines, the articulations,
 * chords and text expressions made so far, the repeats and the layout.
 */
final class FinaleFromXml {

	/** The import's mode flag; the callers work with 0 only. */
	static int flag = 0;

	/** The import's option word; the callers work with 0 only. */
	static int z = 0;

	/** Whether fonts are written as the document's own (intersecting) fonts. */
	static boolean isItrsct() {
		// Always true, so fonts are always written as the document's own.
		return true;
	}

	// MusicXML names of the score's frame
	private static final String SCORE_PARTWISE = "score-partwise";
	private static final String PART_LIST = "part-list";
	private static final String SCORE_PART = "score-part";
	private static final String PART_NAME = "part-name";
	private static final String PART = "part";
	private static final String MEASURE = "measure";
	private static final String ID = "id";
	private static final String ATTRIBUTES = "attributes";
	private static final String STAVES = "staves";
	private static final String WORK = "work";
	private static final String WORK_TITLE = "work-title";
	private static final String MOVEMENT_TITLE = "movement-title";
	private static final String IDENTIFICATION = "identification";
	private static final String CREATOR = "creator";
	private static final String RIGHTS = "rights";
	private static final String TYPE = "type";
	private static final String COMPOSER = "composer";
	private static final String LYRICIST = "lyricist";
	private static final String ARRANGER = "arranger";
	private static final String ENCODING = "encoding";
	private static final String SUPPORTS = "supports";
	private static final String ELEMENT = "element";
	private static final String ATTRIBUTE = "attribute";
	private static final String ACCIDENTAL = "accidental";
	private static final String YES = "yes";
	private static final String CREDIT = "credit";
	private static final String DEFAULTS = "defaults";
	private static final String APPEARANCE = "appearance";
	private static final String LINE_WIDTH = "line-width";
	private static final String NOTE_SIZE = "note-size";
	private static final String DISTANCE = "distance";
	private static final String WAVY_LINE = "wavy-line";
	private static final String START = "start";
	private static final String STOP = "stop";
	private static final String NUMBER = "number";

	/**
	 * The numbers the document keeps its default fonts under (DefaultFontPrefs);
	 * the ending font is number 6 (Barlines).
	 */
	static final short FONT_MUSIC = 0;
	static final short FONT_TEXT = 1;
	static final short FONT_ARTICULATION = 2;
	static final short FONT_PERCUSSION_NOTE = 3;
	static final short FONT_PERCUSSION_ACCIDENTAL = 4;
	static final short FONT_CHORD = 5;

	/** The accidentals a note shows by itself; the others are drawn with a font character. */
	private static final String[] NOTE_ACCIDENTALS = { "sharp", "flat", "natural", "double-sharp",
			"sharp-sharp", "flat-flat", "natural-sharp", "natural-flat" };

	/** EFIXes (1/64 EVPU) in an EVPU. */
	private static final int EFIX = 64;

	private final Pdk fx;
	private final Version version;

	private Layout layout = null;
	private InputRepeats repeats = null;

	private DefaultFontPrefs musicFont = null;
	private DefaultFontPrefs textFont = null;
	private DefaultFontPrefs articulationFont = null;
	private DefaultFontPrefs percNoteFont = null;
	private DefaultFontPrefs percAcciFont = null;
	/**
	 * One entry per layer the document allows, filled by loadSettings.
	 */
	private final LayerPrefs[] layerPrefs;

	/** What the file says it encodes: supports element name to yes/no. */
	private final Map<String, Boolean> supports = new HashMap<String, Boolean>();

	private final Map<String, Articulation> articulations = new HashMap<String, Articulation>();
	private final StringIntHashMap chords = new StringIntHashMap(-1);
	private final Map<Short, InputChordSuffix> chordSuffixes = new HashMap<Short, InputChordSuffix>();
	private final StringIntHashMap textExpressions = new StringIntHashMap(0);
	private final Map<String, Character> accidentalChars = new HashMap<String, Character>();

	private short blankStemID = 0;
	private short bothBracketTextID = 0;
	private short fretStyleID = -1;
	private short fretInstID = -1;
	private boolean showFretboards = false;
	private boolean wavyLinesAlwaysStop = false;

	// defaults from the file's appearance, with the document's own settings where the file has none
	private short clefPercent = 75;
	private short clefOffset = 0;
	private short enclosureWidth = 64;
	/**
	 * These are in EFIXes: 2 * EFIX is 128 (two EVPUs) and 18 * EFIX is 1152.
	 */
	private short defaultLineThickness = 2 * EFIX;
	private short defaultDashLength = 18 * EFIX;
	private short defaultDashSpace = 18 * EFIX;
	/**
	 * This one is in EVPUs, unlike the EFIX fields above.
	 */
	private short defaultHookLength = 12;
	private TupletPrefs tupletPrefs = null;

	/** The score-wide key and time of each measure (index measure - 1) and who set them. */
	private int[] measureKeys = new int[0];
	private boolean[] keyDeclared = new boolean[0];
	private boolean[] timeDeclared = new boolean[0];
	private boolean[] timeChecked = new boolean[0];

	/**
	 * @param fx the document to fill: a new one
	 */
	public FinaleFromXml(Pdk fx) {
		this.fx = fx;
		this.version = fx.getVersion();
		this.layerPrefs = new LayerPrefs[fx.getMaxLayers()];
	}

	/**
	 * Reads a MusicXML file into the document.
	 *
	 * @throws DoletException if the file is no partwise MusicXML score or some
	 *             of its music could not be placed (the rest is loaded)
	 */
	public void load(File file) throws DoletException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Names are matched as written: a prefixed "score-partwise" would not be recognized.
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			try {
				// the DTD named in the file is not needed and may not be reachable
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception e) {
				// Fallback for parsers that reject the feature name above.
				factory.setExpandEntityReferences(false);
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(file);
		} catch (Exception e) {
			// Any parser setup or parse failure becomes a DoletException carrying the file name.
			throw new DoletException(file + ": " + e.getMessage());
		}
		load(doc);
	}

	/**
	 * Reads a parsed MusicXML score into the document.
	 */
	public void load(Document doc) throws DoletException {
		Element score = doc.getDocumentElement();
		if (score == null || !score.getTagName().equals(SCORE_PARTWISE)) {
			throw new DoletException("Not a partwise MusicXML score: "
					+ (score == null ? "" : score.getTagName()));
		}
		FontInfo.resetStatics(fx);
		readSupports(score);
		wavyLinesAlwaysStop = wavyLinesStop(score);

		Element defaults = DomTools.getFirstChild(score, DEFAULTS);
		layout = new Layout(fx, version);
		layout.loadFromDefaults(defaults);
		Harmony.setLayout(layout);
		repeats = new InputRepeats(fx, version);
		// Runs after the Layout is made, because the music and word fonts come from it.
		loadSettings(defaults);

		// The parts and their staves, in the order of the part list
		Map<String, Element> partElements = new HashMap<String, Element>();
		short measureCount = 0;
		for (Element part : children(score, PART)) {
			partElements.put(part.getAttribute(ID), part);
			// The longest part sets the measure count. The cast to short keeps counts only up to
			// 32767.
			measureCount = (short)Math.max(measureCount, children(part, MEASURE).size());
		}
		// Measures, and the key/time arrays indexed by them, exist before any staff or part is
		// made.
		createMeasures(measureCount);

		ArrayList<PartFromXml> parts = new ArrayList<PartFromXml>();
		short slot = 1;
		Element partList = DomTools.getFirstChild(score, PART_LIST);
		if (partList != null) {
			// Parts load in part-list order. A score-part with no matching part is skipped, and a
			// part not named in the list is never loaded.
			for (Element scorePart : children(partList, SCORE_PART)) {
				Element part = partElements.get(scorePart.getAttribute(ID));
				if (part == null) {
					continue;
				}
				short staves = countStaves(part);
				createStaves(slot, staves, DomTools.getText(DomTools.getFirstChild(scorePart, PART_NAME)).trim());
				parts.add(new PartFromXml(this, fx, scorePart, part, slot, staves, measureCount));
				// Parts take consecutive slots: parts of 2 and 1 staves starting at slot 1 get
				// slots 1-2 and 3.
				slot += staves;
			}
		}

		loadHeader(score);
		NodeList credits = score.getElementsByTagName(CREDIT);
		for (int i = 0; i < credits.getLength(); i++) {
			// Credits are made after the staves and the file information, but before any part's
			// music.
			new InputText((Element)credits.item(i), this, fx, version).createAllText();
		}

		StringBuffer problems = new StringBuffer();
		// One failing part does not stop the others. Their messages are joined with spaces and
		// thrown once, after the layout is saved.
		for (PartFromXml part : parts) {
			try {
				part.load();
			} catch (DoletException e) {
				problems.append(problems.length() > 0 ? " " : "").append(e.getMessage());
			}
		}
		// Saved even when a part failed, so the music that did load keeps its layout.
		layout.save(measureCount);
		if (problems.length() > 0) {
			throw new DoletException(problems.toString());
		}
	}

	//----------------------------------------------------------------
	//	the score's frame
	//----------------------------------------------------------------

	/** The element children of an element with a name, in order. */
	static ArrayList<Element> children(Element e, String name) {
		ArrayList<Element> list = new ArrayList<Element>();
		// Direct children only, unlike getElementsByTagName, which searches all descendants.
		for (Element c = DomTools.getFirstChild(e); c != null; c = DomTools.nextElementSibling(c)) {
			if (c.getTagName().equals(name)) {
				list.add(c);
			}
		}
		return list;
	}

	/** The most staves any attributes of a part give it (at least one). */
	private static short countStaves(Element part) {
		int staves = 1;
		NodeList list = part.getElementsByTagName(STAVES);
		for (int i = 0; i < list.getLength(); i++) {
			// Only staves inside attributes count; a staves element anywhere else is ignored.
			if (((Element)list.item(i).getParentNode()).getTagName().equals(ATTRIBUTES)) {
				staves = Math.max(staves, DomTools.getIntText(list.item(i), 1));
			}
		}
		return (short)staves;
	}

	/**
	 * Makes the staves of a part: a staff each, at the following slots of the
	 * score's staff list; the first staff carries the part's name, and the
	 * staves of a part of several form a group.
	 */
	private void createStaves(short firstSlot, short staves, String partName) throws DoletException {
		if (staves > 1) {
			GroupSpec group = new GroupSpec(fx);
			group.setStartInst(firstSlot);
			group.setEndInst((short)(firstSlot + staves - 1));
			short number = 1;
			// Tries group numbers from 1 upward and takes the first that create accepts.
			while (!group.create(InstrumentUsed.GLOBAL, number)) {
				number++;
			}
		}
		for (short i = 0; i < staves; i++) {
			short slot = (short)(firstSlot + i);
			// A staff's number equals its slot.
			short inst = slot;
			StaffSpec spec = new StaffSpec(fx);
			TextBlock name = new TextBlock(fx, version);
			// Only the first staff gets the part name. An empty name, or a text block that fails
			// to be made, leaves the staff unnamed.
			if (i == 0 && partName.length() > 0 && name.createText(Extag.TX_TEXT_BLOCK, partName, "")) {
				spec.setFullNameID(name.getCmper());
			}
			// A staff that cannot be made aborts the whole load before any part's music is read.
			if (!spec.create(inst)) {
				throw new DoletException("Staff " + inst + " could not be made: the document is not empty.");
			}
			InstrumentUsed used = new InstrumentUsed(fx);
			used.setInst(inst);
			// The score's staff list is stored from 0, so slot 1 goes at position 0.
			used.create(InstrumentUsed.GLOBAL, (short)(slot - 1));
		}
	}

	/** Makes the measures, in common time until a part gives their time. */
	private void createMeasures(short measureCount) throws DoletException {
		// All four arrays are indexed by measure - 1.
		measureKeys = new int[measureCount];
		keyDeclared = new boolean[measureCount];
		timeDeclared = new boolean[measureCount];
		timeChecked = new boolean[measureCount];
		for (short m = 1; m <= measureCount; m++) {
			MeasureSpec spec = new MeasureSpec(fx, version);
			if (!spec.create(m)) {
				throw new DoletException("Measure " + m + " could not be made: the document is not empty.");
			}
		}
	}

	/** The file information: title, composer, copyright, lyricist, arranger, subtitle. */
	private void loadHeader(Element score) {
		String title = "";
		String subtitle = "";
		Element work = DomTools.getFirstChild(score, WORK);
		if (work != null) {
			title = DomTools.getText(DomTools.getFirstChild(work, WORK_TITLE)).trim();
		}
		String movement = DomTools.getText(DomTools.getFirstChild(score, MOVEMENT_TITLE)).trim();
		// With no work title, the movement title becomes the title. With both, the movement title
		// becomes the subtitle.
		if (title.length() == 0) {
			title = movement;
		} else {
			subtitle = movement;
		}
		String composer = "";
		String lyricist = "";
		String arranger = "";
		String rights = "";
		Element ident = DomTools.getFirstChild(score, IDENTIFICATION);
		if (ident != null) {
			for (Element creator : children(ident, CREATOR)) {
				String type = creator.getAttribute(TYPE);
				String text = DomTools.getText(creator).trim();
				// An untyped creator counts as composer only while none is set; a later typed
				// composer still replaces it. For each type the last one wins, and any other type
				// is dropped.
				if (type.equals(COMPOSER) || (type.length() == 0 && composer.length() == 0)) {
					composer = text;
				} else if (type.equals(LYRICIST)) {
					lyricist = text;
				} else if (type.equals(ARRANGER)) {
					arranger = text;
				}
			}
			rights = DomTools.getText(DomTools.getFirstChild(ident, RIGHTS)).trim();
		}
		createFileInfo(RawText.FileInfoID.TITLE, title);
		createFileInfo(RawText.FileInfoID.SUBTITLE, subtitle);
		createFileInfo(RawText.FileInfoID.COMPOSER, composer);
		createFileInfo(RawText.FileInfoID.LYRICIST, lyricist);
		createFileInfo(RawText.FileInfoID.ARRANGER, arranger);
		createFileInfo(RawText.FileInfoID.COPYRIGHT, rights);
		// RawText gets every field, empty ones included, even though createFileInfo makes no
		// record for those.
		RawText.setTitleText(title);
		RawText.setSubtitleText(subtitle);
		RawText.setComposerText(composer);
		RawText.setLyricistText(lyricist);
		RawText.setArrangerText(arranger);
		RawText.setCopyrightText(rights);
	}

	private void createFileInfo(short id, String text) {
		// Empty text makes no record.
		if (text.length() == 0) {
			return;
		}
		RawText info = new RawText(fx, version, Extag.TX_FILE_INFO);
		info.setText(text);
		// If create fails, the existing record is loaded and overwritten instead.
		if (!info.create(id)) {
			info.load(id);
			info.setText(text);
			info.save();
		}
	}

	/** Reads what the file says it encodes (supports elements without an attribute). */
	private void readSupports(Element score) {
		supports.clear();
		Element ident = DomTools.getFirstChild(score, IDENTIFICATION);
		Element encoding = ident == null ? null : DomTools.getFirstChild(ident, ENCODING);
		if (encoding == null) {
			return;
		}
		for (Element s : children(encoding, SUPPORTS)) {
			// Supports that name an attribute are skipped. For a repeated element, the last one
			// wins.
			if (s.getAttribute(ATTRIBUTE).length() == 0) {
				// Only type "yes" stores true; any other type stores false.
				supports.put(s.getAttribute(ELEMENT), Boolean.valueOf(s.getAttribute(TYPE).equals(YES)));
			}
		}
	}

	/** Whether the file says it encodes an element (yes), does not (no), or neither (null). */
	Boolean getSupports(String element) {
		return supports.get(element);
	}

	/** Whether every wavy line the file starts it also stops, so none is continued without a stop. */
	private static boolean wavyLinesStop(Element score) {
		Map<String, Integer> open = new HashMap<String, Integer>();
		NodeList lines = score.getElementsByTagName(WAVY_LINE);
		int starts = 0;
		for (int i = 0; i < lines.getLength(); i++) {
			Element line = (Element)lines.item(i);
			String key = line.getAttribute(NUMBER);
			Integer count = open.get(key);
			int n = count == null ? 0 : count.intValue();
			if (line.getAttribute(TYPE).equals(START)) {
				open.put(key, Integer.valueOf(n + 1));
				starts++;
			} else if (line.getAttribute(TYPE).equals(STOP) && n > 0) {
				// A stop with no open start of its number is ignored, so a stray stop cannot
				// cancel a later start.
				open.put(key, Integer.valueOf(n - 1));
			}
		}
		for (Integer n : open.values()) {
			if (n.intValue() != 0) {
				return false;
			}
		}
		// A file with no wavy lines gives false. Example: start and stop on number 1 plus a lone
		// start on number 2 gives false.
		return starts > 0;
	}

	/**
	 * The default fonts (the document's, else the file's), the layer options,
	 * and the sizes the file's appearance gives (else the document's settings).
	 */
	private void loadSettings(Element defaults) {
		musicFont = loadFont(FONT_MUSIC, layout.getMusicFont());
		textFont = loadFont(FONT_TEXT, layout.getWordFont());
		// Order matters: the articulation and percussion fonts fall back to musicFont and the
		// chord font to textFont, so those two load first.
		articulationFont = loadFont(FONT_ARTICULATION, musicFont);
		percNoteFont = loadFont(FONT_PERCUSSION_NOTE, musicFont);
		percAcciFont = loadFont(FONT_PERCUSSION_ACCIDENTAL, musicFont);
		Harmony.setChordFont(loadFont(FONT_CHORD, textFont));
		tupletPrefs = new TupletPrefs(fx, version);
		tupletPrefs.load((short)0);
		for (short i = 0; i < layerPrefs.length; i++) {
			layerPrefs[i] = new LayerPrefs(fx);
			layerPrefs[i].load(i);
		}

		Settings72 frontHook = new Settings72(fx);
		// Document values replace the built-in defaults only where they are positive.
		if (frontHook.load() && frontHook.getFrontHookLength() > 0) {
			defaultHookLength = frontHook.getFrontHookLength();
		}
		Settings58 thin = new Settings58(fx);
		if (thin.load() && thin.getBarlineThinThickness() > 0) {
			defaultLineThickness = thin.getBarlineThinThickness();
		}

		Element appearance = defaults == null ? null : DomTools.getFirstChild(defaults, APPEARANCE);
		// Without an appearance element, the document's values and the built-in defaults stay.
		if (appearance == null) {
			return;
		}
		double evpus = Position.getEvpuFactor();
		for (Element width : children(appearance, LINE_WIDTH)) {
			String type = width.getAttribute(TYPE);
			double tenths = DomTools.getDoubleText(width, -1);
			// Values of 0 or less are skipped.
			if (tenths <= 0) {
				continue;
			}
			// Tenths go to EVPUs by the file's scaling, then to EFIXes: 1.5 tenths at a factor of
			// 0.8 give round(76.8) = 77.
			short efix = (short)Math.round(tenths * evpus * EFIX);
			// Of the line widths, only bracket and enclosure are used; other types are ignored.
			if (type.equals("bracket")) {
				defaultLineThickness = efix;
			} else if (type.equals("enclosure")) {
				enclosureWidth = efix;
			}
		}
		for (Element size : children(appearance, NOTE_SIZE)) {
			double percent = DomTools.getDoubleText(size, -1);
			// Only the cue size sets the clef percent.
			if (size.getAttribute(TYPE).equals("cue") && percent > 0) {
				clefPercent = (short)Math.round(percent);
			}
		}
		for (Element distance : children(appearance, DISTANCE)) {
			double tenths = DomTools.getDoubleText(distance, -1);
			if (distance.getAttribute(TYPE).equals("hyphen") && tenths > 0) {
				// dashed lines take the spacing of lyric hyphens
				defaultDashSpace = (short)Math.round(tenths * evpus * EFIX);
				defaultDashLength = defaultDashSpace;
			}
		}
	}

	/** A default font of the document; where it has none, a copy of another. */
	private DefaultFontPrefs loadFont(short number, DefaultFontPrefs otherwise) {
		DefaultFontPrefs font = new DefaultFontPrefs(fx, version);
		// The fallback is copied only when the document lacks the font. With no fallback, the
		// unloaded record is returned as it is.
		if (!font.load(number) && otherwise != null) {
			font.copyFrom(otherwise);
		}
		return font;
	}

	//----------------------------------------------------------------
	//	the score's measures, as the parts set them
	//----------------------------------------------------------------

	/** The key (sharps, flats if negative) the document shows in a measure (1-based). */
	int getMeasureKey(int measure) {
		// Measures outside the score read as key 0.
		return measure >= 1 && measure <= measureKeys.length ? measureKeys[measure - 1] : 0;
	}

	/** Whether an earlier part set the key at a measure. */
	boolean isKeyDeclared(int measure) {
		return measure >= 1 && measure <= keyDeclared.length && keyDeclared[measure - 1];
	}

	/** Whether an earlier part set the time at a measure. */
	boolean isTimeDeclared(int measure) {
		return measure >= 1 && measure <= timeDeclared.length && timeDeclared[measure - 1];
	}

	/**
	 * Sets the key the document shows from a measure on (until a later key),
	 * in the measures' MeasureSpec records too.
	 *
	 * @param fifths sharps, flats if negative
	 * @param minor whether the key is a minor key
	 */
	void setMeasureKey(int measure, int fifths, boolean minor) {
		if (measure < 1 || measure > measureKeys.length) {
			return;
		}
		keyDeclared[measure - 1] = true;
		MeasureSpec spec = new MeasureSpec(fx, version);
		for (int m = measure; m <= measureKeys.length; m++) {
			// Fills forward to the next measure whose key a part set. A later call for an earlier
			// measure therefore stops there instead of overwriting it.
			if (m > measure && keyDeclared[m - 1]) {
				break;
			}
			measureKeys[m - 1] = fifths;
			// A measure the document cannot load is skipped but still keeps the key in
			// measureKeys.
			if (spec.load((short) m)) {
				// Mode goes in the high byte and fifths in the low byte: 3 flats minor gives (1 <<
				// 8) | 0xFD = 0x01FD.
				spec.setKeySig((short) (((minor ? 1 : 0) << 8) | (fifths & 0xFF)));
				spec.save();
			}
		}
	}

	/**
	 * Sets the time of the measures from one on (until a later time).
	 *
	 * @param beats beats a measure
	 * @param divbeat EDUs a beat
	 */
	void setMeasureTime(int measure, short beats, short divbeat) {
		if (measure < 1 || measure > timeDeclared.length) {
			return;
		}
		timeDeclared[measure - 1] = true;
		MeasureSpec spec = new MeasureSpec(fx, version);
		for (int m = measure; m <= timeDeclared.length; m++) {
			// Same forward fill as keys, but the time is kept only in the MeasureSpec records.
			if (m > measure && timeDeclared[m - 1]) {
				break;
			}
			if (spec.load((short)m)) {
				spec.setBeats(beats);
				spec.setDivbeat(divbeat);
				spec.save();
			}
		}
	}

	/** Whether a part has set a measure's length from its music (see PartFromXml.checkTimeSig). */
	boolean isTimeChecked(int measure) {
		return measure >= 1 && measure <= timeChecked.length && timeChecked[measure - 1];
	}

	void setTimeChecked(int measure) {
		if (measure >= 1 && measure <= timeChecked.length) {
			timeChecked[measure - 1] = true;
		}
	}

	//----------------------------------------------------------------
	//	what the measures ask of the score
	//----------------------------------------------------------------

	public Version getVersion() {
		return version;
	}

	public Layout getLayout() {
		return layout;
	}

	public InputRepeats getRepeats() {
		return repeats;
	}

	public DefaultFontPrefs getMusicFont() {
		return musicFont;
	}

	public DefaultFontPrefs getTextFont() {
		return textFont;
	}

	public DefaultFontPrefs getArticulationFont() {
		return articulationFont;
	}

	public DefaultFontPrefs getPercNoteFont() {
		return percNoteFont;
	}

	public DefaultFontPrefs getPercAcciFont() {
		return percAcciFont;
	}

	/** The options of a layer (0-based); the last layer's past the document's layers. */
	public LayerPrefs getLayerPrefs(short layer) {
		// Clamped at both ends: a negative layer gives the first layer's options.
		int i = Math.max(0, Math.min(layer, layerPrefs.length - 1));
		return layerPrefs[i];
	}

	/** The articulations made so far, by name. */
	public Map<String, Articulation> getArticulations() {
		return articulations;
	}

	/** The chord suffixes made so far, by chord name (-1 where there is none). */
	public StringIntHashMap getChords() {
		return chords;
	}

	/** The fretboards of a chord suffix (-2 for suffix 0), or null. */
	public InputChordSuffix getChordSuffix(short suffix) {
		return chordSuffixes.get(Short.valueOf(suffix));
	}

	public void putChordSuffix(short suffix, InputChordSuffix fretboards) {
		chordSuffixes.put(Short.valueOf(suffix), fretboards);
	}

	/** The text expressions made so far, by their text and font (0 where there is none). */
	public StringIntHashMap getTextExpressions() {
		return textExpressions;
	}

	/**
	 * The character of the percussion accidental font for a MusicXML
	 * accidental that a note cannot show by itself; 0 for the others and for
	 * those the font has no character for.
	 */
	public char getAccidentalChar(String accidental) {
		// Trimmed first, so " sharp" and "sharp" share one cache entry.
		String name = accidental.trim();
		// Results are cached, 0 included, so the font is searched at most once per name.
		Character known = accidentalChars.get(name);
		if (known != null) {
			return known.charValue();
		}
		char c = 0;
		boolean noteShows = false;
		for (int i = 0; i < NOTE_ACCIDENTALS.length; i++) {
			if (NOTE_ACCIDENTALS[i].equals(name)) {
				noteShows = true;
			}
		}
		// Accidentals a note shows by itself, and an empty name, get 0 without a font lookup.
		if (!noteShows && name.length() > 0) {
			FinaleFont font = FinaleFont.findFont(percAcciFont.getFontName(), true);
			if (font != null && font.hasSymbol(name)) {
				c = font.getSymbol(name);
			}
		}
		accidentalChars.put(name, Character.valueOf(c));
		return c;
	}

	/** A blank shape, made at its first use, that blanks stems. */
	public short getBlankStemID() {
		// 0 means not made yet. If create fails it stays 0, and the next call tries again.
		if (blankStemID == 0) {
			Shape blank = new Shape(fx);
			if (blank.create((short)-1)) {
				blankStemID = blank.getCmper();
			}
		}
		return blankStemID;
	}

	/** The text that custom lines show at both ends, once made (0 before). */
	public short getBothBracketTextID() {
		return bothBracketTextID;
	}

	public void setBothBracketTextID(short textID) {
		this.bothBracketTextID = textID;
	}

	/** The fretboard style chords get: the document's first, or the last made (0: none). */
	public short getFretStyleID() {
		// -1 until the first call. The answer, 0 included, is kept and not looked up again.
		if (fretStyleID < 0) {
			FretStyle style = new FretStyle(fx);
			fretStyleID = style.next((short)0) ? style.getCmper() : 0;
		}
		return fretStyleID;
	}

	public void setFretStyleID(short styleID) {
		this.fretStyleID = styleID;
	}

	/** The fret instrument of fretboards where the staff has none: the document's first (0: none). */
	public short getFretInstID() {
		if (fretInstID < 0) {
			FretInstrument inst = new FretInstrument(fx);
			fretInstID = inst.next((short)0) ? inst.getCmper() : 0;
		}
		return fretInstID;
	}

	public boolean isShowFretboards() {
		return showFretboards;
	}

	public void setShowFretboards(boolean show) {
		this.showFretboards = show;
	}

	/** Whether the file stops each wavy line it starts (so notes without one do not continue it). */
	public boolean isWavyLinesAlwaysStop() {
		return wavyLinesAlwaysStop;
	}

	/** Whether the file gives every accidental shown, so the notes keep theirs as they are. */
	public boolean isNoAccidentals() {
		// Only an explicit yes counts; "no" and an absent supports both give false.
		return Boolean.TRUE.equals(supports.get(ACCIDENTAL));
	}

	/** Size, in percent, of clefs that change within a measure. */
	public short getClefPercent() {
		return clefPercent;
	}

	/** Vertical offset of clefs that change within a measure. */
	public short getClefOffset() {
		return clefOffset;
	}

	/** Space between augmentation dots, in EVPUs: half a staff space at the file's scaling. */
	public short getSpaceBetweenDots() {
		// Computed on every call from the current scaling.
		return (short)Math.round(Position.XML_HALF_SPACE * Position.getEvpuFactor());
	}

	/** Line width of text enclosures, in EFIXes. */
	public short getEnclosureWidth() {
		return enclosureWidth;
	}

	/** Line thickness of custom lines, in EFIXes. */
	public short getDefaultLineThickness() {
		return defaultLineThickness;
	}

	/** Dash length of dashed custom lines, in EFIXes. */
	public short getDefaultDashLength() {
		return defaultDashLength;
	}

	/** Space between the dashes of dashed custom lines, in EFIXes. */
	public short getDefaultDashSpace() {
		return defaultDashSpace;
	}

	/** Hook length of bracket lines, in EVPUs. */
	public short getDefaultHookLength() {
		return defaultHookLength;
	}

	/** The document's tuplet options. */
	TupletPrefs getTupletPrefs() {
		return tupletPrefs;
	}

	/** Vertical offset of tuplets, from the document's tuplet options. */
	public short getDefaultTupletOffsetY() {
		// Valid only after load() has read the settings; until then tupletPrefs is null.
		return tupletPrefs.getTupOffY();
	}
}
