package com.talvovia.finaletools;

import com.talvovia.fonttools.FinaleFont;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An articulation as both sides see it: the document's articulation
 * definition and the MusicXML element(s) that stand for it, its main glyph
 * and the glyph it shows when flipped to the other side of the note. The
 * export keeps one for each definition it meets and places it on each
 * entry that uses it; the import keeps one for each MusicXML name it meets
 * and makes a definition for it, and a detail for each entry that has it.
 * <p>
 * A glyph is a character of a font, whose table (com.talvovia.fonttools)
 * names the MusicXML element it stands for ("staccato", "fermata upright":
 * an element and the value of its type) and the element that holds it
 * ("articulations", "ornaments", "technical", "dynamics", "accidental-mark",
 * or "notations" itself), or a shape; a shape that draws only characters is
 * text.
 */
final class Articulation {

	private static final String	NOTATIONS		= "notations";
	private static final String	ORNAMENTS		= "ornaments";
	private static final String	ARTICULATIONS	= "articulations";
	private static final String	TECHNICAL		= "technical";
	private static final String	ACCIDENTAL_MARK	= "accidental-mark";
	private static final String	DYNAMICS		= "dynamics";
	private static final String	WAVY_LINE		= "wavy-line";
	private static final String	DIRECTION		= "direction";
	private static final String	DIRECTION_TYPE	= "direction-type";
	private static final String	WORDS			= "words";
	private static final String	TYPE			= "type";
	private static final String	START			= "start";
	private static final String	STOP			= "stop";
	private static final String	UPRIGHT			= " upright";
	private static final String	INVERTED		= " inverted";

	private final Pdk		fx;
	private final Version	version;

	/** The definition (import: the one made for the name; export: the one read). */
	private short			cmper			= 0;
	/** Import: the definitions that force the mark above and below (0: none made yet). */
	private short			aboveCmper		= 0;
	private short			belowCmper		= 0;

	/** The MusicXML name the articulation is known by. */
	private String			mainName		= "";
	private Element			mainElement		= null;
	private Element			flippedElement	= null;
	/** The element that holds each glyph's element ("notations": none of its own). */
	private String			mainParent		= "";
	private String			flippedParent	= "";
	/** The text of each glyph drawn by a shape that holds only text; null for others. */
	private String			mainText		= null;
	private String			flippedText		= null;
	/** Whether the mark repeats horizontally (a trill's wavy line). */
	private boolean			horizontalRepeat	= false;

	/** Placement on the current entry. */
	private boolean			flipped			= false;
	private int				relXevpus		= 0;
	private int				relXevpus2		= 0;
	private int				defaultYevpus	= 0;
	private boolean			useDefaultY		= false;
	/** An accidental mark of the entry written straight into its notations, not yet under an ornament. */
	private Element			accidentalMark	= null;

	public Articulation(Pdk fx, Version version) {
		this.fx = fx;
		this.version = version;
	}

	public String getMainName() {
		return mainName;
	}

	public Element getMainElement() {
		return mainElement;
	}

	public Element getFlippedElement() {
		return flippedElement;
	}

	/**
	 * Whether the flipped glyph is in use: when flipped, unless it stands for
	 * nothing (no element, no text) and the main one does; else where the
	 * main glyph stands for nothing.
	 */
	private boolean usesFlipped() {
		boolean mainShows = mainElement != null || mainText != null;
		boolean flippedShows = flippedElement != null || flippedText != null;
		// Example: flipped, with no flipped element or text but with a main element, uses the main
		// glyph. Not flipped, with a main glyph that shows nothing but a flipped one that shows,
		// uses the flipped one.
		return flipped ? flippedShows || !mainShows : !mainShows && flippedShows;
	}

	/** The element of the glyph in use (see usesFlipped()); null for a glyph of text. */
	public Element getElement() {
		return usesFlipped() ? flippedElement : mainElement;
	}

	/** Whether the glyph in use is a shape that holds only text. */
	public boolean isShapeText() {
		return (usesFlipped() ? flippedText : mainText) != null;
	}

	/** Whether the entry uses the flipped glyph (the mark is on its other side). */
	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}

	public void setRelXevpus(int relXevpus) {
		this.relXevpus = relXevpus;
	}

	/** The horizontal position of the end of a repeated mark. */
	public void setRelXevpus2(int relXevpus2) {
		this.relXevpus2 = relXevpus2;
	}

	public void setDefaultYevpus(int defaultYevpus) {
		this.defaultYevpus = defaultYevpus;
	}

	public void setUseDefaultY(boolean useDefaultY) {
		this.useDefaultY = useDefaultY;
	}

	public Element getAccidentalMark() {
		return accidentalMark;
	}

	public void setAccidentalMark(Element accidentalMark) {
		this.accidentalMark = accidentalMark;
	}

	//----------------------------------------------------------------
	//	export
	//----------------------------------------------------------------

	/**
	 * Reads an articulation definition: the element of its main and its
	 * flipped glyph (the main one's where it has no flipped glyph), or their
	 * text, and whether it repeats horizontally. A definition that cannot be
	 * read, or glyphs that stand for no notation, leave no element.
	 *
	 * @param doc the MusicXML document the elements are made in
	 * @param imrkdef the definition's number
	 */
	public void loadFromFinale(Document doc, short imrkdef) {
		try {
			ArticulationDefinition def = new ArticulationDefinition(fx);
			if (!def.load(imrkdef))
				return;
			cmper = imrkdef;
			// Only a horizontally repeated mark counts; a vertically repeated one gets no wavy
			// line in loadXml.
			horizontalRepeat = def.isImrkIterant() && def.isHorzIterant();

			MusicChar main = glyph(doc, def.getMainShape(), def.getCharMain(), def.getFontMain());
			// A definition with neither a flipped shape nor a flipped character flips to its main
			// glyph, so both sides share its name, parent and text.
			boolean ownFlip = def.getAltShape() != 0 || def.getCharAlt() != 0;
			MusicChar flip = ownFlip ? glyph(doc, def.getAltShape(), def.getCharAlt(), def.getFontAlt()) : main;

			// The name always comes from the main glyph, even where only the flipped one is shown.
			mainName = main == null ? "" : main.getName();
			mainParent = main == null ? "" : main.getParent();
			mainText = shapeText(def.getMainShape());
			mainElement = element(main);
			flippedParent = flip == null ? "" : flip.getParent();
			// glyph() gives null for a shape and shapeText() gives null for a character, so each
			// side has either an element or text, not both.
			flippedText = ownFlip ? shapeText(def.getAltShape()) : mainText;
			flippedElement = element(flip);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, "Articulation.loadFromFinale");
		}
	}

	/**
	 * A glyph of a font as MusicChar reads it: the name and parent the font's
	 * table gives the character, and the element MusicChar makes of them;
	 * null for a shape.
	 */
	private MusicChar glyph(Document doc, short shape, short c, short font) {
		if (shape != 0)
			return null;
		FontInfo info = new FontInfo(fx, version);
		// A font number that cannot be loaded passes an empty name on.
		String fontName = info.load(font) ? info.getFontName() : "";
		return MusicChar.create(fx, doc, (char) (c & 0xFFFF), fontName);
	}

	/** The text of a shape that draws only characters; null for another shape or none. */
	private String shapeText(short shape) {
		Shape s = new Shape(fx);
		if (shape == 0 || !s.load(shape) || !s.isAllText())
			return null;
		StringBuffer sb = new StringBuffer();
		for (int ii = 0; ii < s.getCharCount(); ii++)
			sb.append(s.getChar(ii));
		return sb.toString();
	}

	/**
	 * A glyph's element, where its parent is one that a note's notations hold;
	 * else none.
	 */
	private static Element element(MusicChar glyph) {
		if (glyph == null)
			return null;
		String parent = glyph.getParent();
		// Parents outside a note's notations give no element, so loadXml writes nothing for such a
		// glyph unless it is text.
		if (!parent.equals(ACCIDENTAL_MARK) && !parent.equals(ARTICULATIONS) && !parent.equals(ORNAMENTS)
				&& !parent.equals(TECHNICAL) && !parent.equals(DYNAMICS) && !parent.equals(NOTATIONS))
			return null;
		return glyph.getElement();
	}

	/**
	 * Writes the articulation onto a note. The glyph in use goes into the
	 * note's notations, in the last element of its parent there (made where
	 * there is none), with its placement (a fermata's is its type), relative
	 * x and, where used, default y; a horizontally repeated ornament gets a
	 * wavy line from it to the end of the repeat.
	 * <p>
	 * An accidental mark goes into an ornaments element written earlier for
	 * the entry, else straight into the notations, where the next ornament of
	 * the entry takes it (see getAccidentalMark()).
	 * <p>
	 * A glyph of text is written as words in a direction before the note, on
	 * the note's staff where the part has more than one.
	 *
	 * @param notations the notations element of the note
	 * @param displayStaff the note's staff in the part (from 1)
	 * @param staves the number of staves of the part
	 * @param placement "above", "below", or empty where none is written
	 */
	public void loadXml(Element notations, int displayStaff, short staves, String placement) {
		try {
			Document doc = notations.getOwnerDocument();
			// A null source is a glyph of text or one that stands for no notation; only text is
			// written.
			Element source = getElement();
			if (source == null) {
				if (isShapeText())
					writeText(notations, displayStaff, staves, placement);
				return;
			}
			String parent = usesFlipped() ? flippedParent : mainParent;
			// A deep copy, because one definition's element is placed on many entries and each
			// note gets its own placement and offsets.
			Element mark = (Element) source.cloneNode(true);
			DomTools.setPlacement(mark, placement);
			DomTools.addRelativeX(mark, relXevpus, 1);
			if (useDefaultY)
				DomTools.addDefaultY(mark, defaultYevpus);

			// An accidental mark belongs inside an ornaments element. It joins the last one when
			// that has none yet; otherwise it waits in notations, remembered, so the next ornament
			// of the entry moves it in.
			if (parent.equals(ACCIDENTAL_MARK)) {
				Element ornaments = lastChild(notations, ORNAMENTS);
				if (ornaments != null && lastChild(ornaments, ACCIDENTAL_MARK) == null) {
					ornaments.appendChild(mark);
				} else {
					notations.appendChild(mark);
					accidentalMark = mark;
				}
				return;
			}

			// A glyph whose parent is notations itself, such as a fermata, goes straight into
			// notations.
			Element holder = notations;
			if (!parent.equals(NOTATIONS)) {
				// The last holder of that name is reused, so marks of one kind on the note share
				// one element.
				holder = lastChild(notations, parent);
				if (holder == null)
					holder = (Element) notations.appendChild(doc.createElement(parent));
			}
			holder.appendChild(mark);

			if (parent.equals(ORNAMENTS)) {
				// The wavy line's start and stop follow the trill mark in the same ornaments
				// element, at the start and end horizontal positions.
				if (horizontalRepeat) {
					Element start = doc.createElement(WAVY_LINE);
					start.setAttribute(TYPE, START);
					DomTools.addRelativeX(start, relXevpus, 1);
					holder.appendChild(start);
					Element stop = doc.createElement(WAVY_LINE);
					stop.setAttribute(TYPE, STOP);
					DomTools.addRelativeX(stop, relXevpus2, 1);
					holder.appendChild(stop);
				}
				// The mark is moved only while it is still a direct child of these notations; it
				// is cleared so it moves once.
				if (accidentalMark != null && accidentalMark.getParentNode() == notations) {
					holder.appendChild(accidentalMark);
					accidentalMark = null;
				}
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, "Articulation.loadXml");
		}
	}

	/** The text of the glyph in use, as words in a direction placed before the note. */
	private void writeText(Element notations, int displayStaff, short staves, String placement) {
		Node note = notations.getParentNode();
		// A note that is not yet in a measure has nowhere to put a direction before it, so the
		// text is dropped.
		if (note == null || note.getParentNode() == null)
			return;
		Document doc = notations.getOwnerDocument();
		Element direction = doc.createElement(DIRECTION);
		DomTools.setPlacement(direction, placement);
		Element type = (Element) direction.appendChild(doc.createElement(DIRECTION_TYPE));
		Element words = DomTools.createTextElement(doc, WORDS, usesFlipped() ? flippedText : mainText);
		DomTools.addRelativeX(words, relXevpus, 1);
		if (useDefaultY)
			DomTools.addDefaultY(words, defaultYevpus);
		type.appendChild(words);
		// A staff element is written only for a part with more than one staff.
		if (staves > 1)
			DomTools.appendStaff(direction, displayStaff);
		// The direction goes just ahead of the note in the measure, so it applies at the note's
		// position.
		note.getParentNode().insertBefore(direction, note);
	}

	/** The last child element of a name, or null. */
	private static Element lastChild(Element e, String name) {
		// The search runs backwards so the most recently added element is found first; text and
		// other non-element nodes are skipped.
		for (Node n = e.getLastChild(); n != null; n = n.getPreviousSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
				return (Element) n;
		}
		return null;
	}

	//----------------------------------------------------------------
	//	import
	//----------------------------------------------------------------

	/**
	 * Makes the document's articulation definition for a MusicXML name.
	 * <p>
	 * The glyph is the character the font's table gives the name, or the
	 * name with " upright" (a fermata); the flipped glyph is the character of
	 * the same name with upright and inverted swapped, else the same one. A
	 * name the table does not know that is an element and a one-character
	 * text ("fingering 3", in the text font the caller gives such marks) is
	 * that character, a technical mark.
	 * <p>
	 * Where it goes: articulations and technical marks on the notehead side,
	 * avoiding staff lines; other marks (ornaments, fermatas, accidental
	 * marks) above, outside the staff. A definition with a flipped glyph of
	 * its own shows its main glyph on the side it is placed on by default.
	 *
	 * @param name the MusicXML name (an element, with its type or text)
	 * @param font the font to take the character from
	 * @param version the document's version (the one this was made for)
	 * @return false where the font has no character for the name or the
	 *         definition could not be made
	 */
	public boolean createDefinition(String name, DefaultFontPrefs font, Version version) {
		try {
			mainName = name;
			String fontName = font.getFontName();
			FinaleFont table = FinaleFont.findFont(fontName, true);
			String mainKey = name;
			// Table names of a fermata carry its type, so a bare "fermata" falls back to "fermata
			// upright"; the bare name wins where the table has it.
			if (!table.hasSymbol(mainKey) && table.hasSymbol(name + UPRIGHT))
				mainKey = name + UPRIGHT;

			char mainChar;
			String parent;
			if (table.hasSymbol(mainKey)) {
				mainChar = table.getSymbol(mainKey);
				parent = table.getParent(mainChar);
			} else {
				int space = name.indexOf(' ');
				// The fallback needs one word, a space and exactly one character. Example:
				// "fingering 3" has the space at 9 and length 11 = 9 + 2; "fingering 12" returns
				// false.
				if (space < 0 || name.length() != space + 2)
					return false;
				mainChar = name.charAt(space + 1);
				parent = TECHNICAL;
			}

			// Swaps the suffix: "fermata upright" looks for "fermata inverted" and the other way
			// round; any other key flips to itself.
			String flipKey = mainKey.endsWith(UPRIGHT)
					? mainKey.substring(0, mainKey.length() - UPRIGHT.length()) + INVERTED
					: mainKey.endsWith(INVERTED)
							? mainKey.substring(0, mainKey.length() - INVERTED.length()) + UPRIGHT
							: mainKey;
			char flipChar = mainChar;
			if (!flipKey.equals(mainKey) && table.hasSymbol(flipKey))
				flipChar = table.getSymbol(flipKey);

			// A negative font number in the prefs means none is set, so the number is looked up by
			// the font's name.
			short fontNum = font.getFont() >= 0 ? font.getFont() : FontInfo.fontNameToNum(fx, fontName);
			ArticulationDefinition def = new ArticulationDefinition(fx);
			def.setCharMain((short) mainChar);
			def.setFontMain(fontNum);
			def.setSizeMain(font.getSize());
			def.setEfxMain(font.getEfx());
			def.setCharAlt((short) flipChar);
			def.setFontAlt(fontNum);
			def.setSizeAlt(font.getSize());
			def.setEfxAlt(font.getEfx());

			boolean onNote = parent.equals(ARTICULATIONS) || parent.equals(TECHNICAL);
			def.setAutoVert(onNote ? ArticulationDefinition$AutoVert.NOTE_SIDE : ArticulationDefinition$AutoVert.ABOVE);
			def.setAvoidStaffLines(onNote);
			def.setOutsideStaff(!onNote);
			// The above/below flags are set only when there is a distinct flipped character: an
			// inverted main glyph is the below one, any other is the above one.
			if (flipChar != mainChar) {
				def.setAboveSymbol(!mainKey.endsWith(INVERTED));
				def.setBelowSymbol(mainKey.endsWith(INVERTED));
			}
			// The number of the record made is read back with getCmper().
			if (!def.create((short) -1))
				return false;
			cmper = def.getCmper();
			return true;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, "Articulation.createDefinition");
		}
	}

	/**
	 * Places the articulation on an entry: a detail of the definition with
	 * the MusicXML offsets. Where a placement is given that the definition's
	 * rule would not give for the entry's stem, a definition of the same
	 * glyphs that is always on that side is used (made once). The vertical
	 * offset counts away from the note where the rule puts the mark below it.
	 *
	 * @param entnum the entry
	 * @param placement "above", "below", or empty for the rule's side
	 * @param finaleStem the entry's stem direction ("up", "down", or empty)
	 * @param xEvpu the horizontal offset
	 * @param yEvpu the vertical offset (up positive)
	 * @return the detail made, or null where none could be made
	 */
	public ArticulationDetail createDetail(int entnum, String placement, String finaleStem, int xEvpu, int yEvpu) {
		try {
			ArticulationDefinition def = new ArticulationDefinition(fx);
			// No definition made yet (cmper 0 or less), or one that does not load, gives no
			// detail.
			if (cmper <= 0 || !def.load(cmper))
				return null;
			short imrkdef = cmper;
			Placement rule = def.getPlacement(false);
			boolean above = placement.equals(Placement.ABOVE);
			// An explicit placement that the rule already gives for this stem keeps the shared
			// definition; only a conflicting one switches to a forced above/below definition.
			if ((above || placement.equals(Placement.BELOW))
					&& !rule.convertToXml(above, finaleStem).equals(placement)) {
				imrkdef = placedDefinition(def, above);
				if (imrkdef <= 0)
					return null;
				// Reloaded because a cached forced definition was not loaded into def; the rule
				// must be the forced one's.
				def.load(imrkdef);
				rule = def.getPlacement(false);
			}
			rule.computeReverseSettings(finaleStem);

			ArticulationDetail detail = new ArticulationDetail(fx);
			detail.setImrkdef(imrkdef);
			detail.setPosadd((short) xEvpu);
			// MusicXML's y counts up, but a mark the rule puts below counts its offset away from
			// the note. Example: yEvpu 12 becomes noteadd -12.
			detail.setNoteadd((short) (rule.isReverseOffset() ? -yEvpu : yEvpu));
			return detail.create(entnum, (short) -1) ? detail : null;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, "Articulation.createDetail");
		}
	}

	/** The definition like the loaded one that always goes above (or below) the entry; 0 if it cannot be made. */
	private short placedDefinition(ArticulationDefinition def, boolean above) {
		// Each forced definition is made once per Articulation and reused for later entries.
		short made = above ? aboveCmper : belowCmper;
		if (made > 0)
			return made;
		// Only autoVert differs from the loaded definition; create() makes a new record from it.
		def.setAutoVert(above ? ArticulationDefinition$AutoVert.ABOVE : ArticulationDefinition$AutoVert.BELOW);
		if (!def.create((short) -1))
			return 0;
		if (above)
			aboveCmper = def.getCmper();
		else
			belowCmper = def.getCmper();
		return def.getCmper();
	}
}
