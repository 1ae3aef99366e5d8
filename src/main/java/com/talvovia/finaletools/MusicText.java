package com.talvovia.finaletools;

import com.talvovia.fonttools.FinaleFont;
import com.talvovia.fonttools.TextFont;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The MusicXML form of a text the score shows as a direction: a text or shape
 * expression, the text of a custom line, a measure or page text.
 * <p>
 * The text is read in runs of one font, size and effects (the caret commands
 * of the text change them). A text font's characters are words; a music
 * font's characters are what the font's tables name them (see MusicChar):
 * dynamics, articulations and ornaments (notations), direction symbols,
 * metronome beat units; characters with no meaning are kept as words in the
 * music font. A text that is all dynamic marks (such as "mf" or "sfz") is
 * written as dynamics.
 */
final class MusicText
{
	/** Font number of a run whose font no caret command or record has given: plain text. */
	private static final short NO_FONT = -1;

	/** The dynamic marks of MusicXML 1.0. */
	private static final Set DYNAMICS = new HashSet(Arrays.asList(new String[] { "p", "pp", "ppp", "pppp",
			"ppppp", "pppppp", "f", "ff", "fff", "ffff", "fffff", "ffffff", "mp", "mf", "sf", "sfp", "sfpp", "fp",
			"rf", "rfz", "sfz", "sffz", "fz" }));

	/** The dynamic marks added after MusicXML 1.0. */
	private static final Set LATER_DYNAMICS = new HashSet(Arrays.asList(new String[] { "n", "pf", "sfzp" }));

	/** Music-font letters that dynamic marks are built from, where the font has no glyph for the mark. */
	private static final String DYNAMIC_LETTERS = "mpfszrn";

	private final Pdk fx;
	private final Version version;

	/**
	 * These hold the results of the last createXml call. reset clears all five first, so one
	 * instance can serve many texts without values leaking between them.
	 */
	private Element direction = null;
	private Element notations = null;
	private Element sound = null;
	private String name = "";
	private boolean includesFixedPortion = false;

	/** A run of text in one font, size and effects. */
	private static final class Run
	{
		/**
		 * The font may be NO_FONT. A size or efx of 0 means the text has not given one yet.
		 */
		final short font;
		final short size;
		final short efx;
		final StringBuffer text = new StringBuffer();

		Run(short font, short size, short efx)
		{
			this.font = font;
			this.size = size;
			this.efx = efx;
		}
	}

	/** What a piece of the text becomes. */
	private static final int WORDS = 0;
	/**
	 * The kinds a Piece takes. createElements handles BEAT_UNIT and BEAT_UNIT_DOT in its default
	 * case.
	 */
	private static final int DYNAMIC = 1;
	private static final int NOTATION = 2;
	private static final int SYMBOL = 3;
	private static final int BEAT_UNIT = 4;
	private static final int BEAT_UNIT_DOT = 5;
	private static final int METRONOME = 6;

	/** A piece of the text: words in a font, or a music symbol. */
	private static final class Piece
	{
		final int kind;
		/** The words, the dynamic mark, the beat unit or the tempo; or the symbol's name. */
		final StringBuffer text = new StringBuffer();
		/** The element that holds a notation (articulations, ornaments ...; notations itself). */
		final String parent;
		/** The font of words, or of a notation's or symbol's glyph; null where the words are in no particular font. */
		final String fontName;
		/** The glyph of a notation or a symbol, in its font. */
		char glyph = 0;
		final short size;
		final short efx;
		/** For a metronome mark: its beat unit, the number of dots, and whether it is in parentheses. */
		String beatUnit = "";
		int dots = 0;
		boolean parentheses = false;

		Piece(int kind, String text, String parent, String fontName, short size, short efx)
		{
			this.kind = kind;
			this.text.append(text);
			this.parent = parent;
			this.fontName = fontName;
			this.size = size;
			this.efx = efx;
		}
	}

	public MusicText(Pdk fx, Version version)
	{
		this.fx = fx;
		this.version = version;
	}

	/** The direction, with its direction types; null where the text has none. */
	public Element getDirection()
	{
		return direction;
	}

	/** The notations the text holds (articulations, fermatas, ornaments); null where none. */
	public Element getNotations()
	{
		return notations;
	}

	/** The playback of the text as a sound element; null where none. */
	public Element getSound()
	{
		return sound;
	}

	/** The text as it reads: its words, dynamic marks and the names of its symbols. */
	public String getName()
	{
		return name;
	}

	/** Whether any of the text has a fixed size, not scaled with the page and staff. */
	public boolean isIncludesFixedPortion()
	{
		return includesFixedPortion;
	}

	/**
	 * Builds the direction, notations and sound of a text expression.
	 *
	 * @param version1 true to write MusicXML 1.0 (no enclosures, no later dynamic marks)
	 */
	public void createXml(Document doc, TextExpression expression, boolean version1)
	{
		try
		{
			reset();
			RawText rawText = new RawText(fx, version, Extag.TX_TEXT_EXPRESSION);
			rawText.setText(expression.getText());
			List runs;
			// From 2K4 on, the text's caret commands carry its font, so the first run starts with
			// no font. Earlier versions start it from the expression record's font, size and efx.
			if (version.GE(Version.FIN_2K4))
			{
				/* the text's caret commands set its font */
				runs = parseRuns(rawText, expression, NO_FONT, (short) 0, (short) 0);
			}
			else
			{
				runs = parseRuns(rawText, expression, expression.getFont(), expression.getSize(), expression.getEfx());
			}
			build(doc, runs, version1);
			// Justification and enclosure go on the first words only. A text with no words, such
			// as one that is all dynamics, gets neither.
			if (direction != null)
			{
				Element first = firstTextElement();
				if (first != null)
				{
					if (expression.getMeasExprAlign() == 1)
					{
						first.setAttribute("justify", "center");
					}
					else if (expression.getMeasExprAlign() == 2)
					{
						first.setAttribute("justify", "right");
					}
					if (!version1 && expression.isNewEnclosure())
					{
						String enclosure = enclosure(expression.getCmper());
						if (enclosure.length() > 0)
						{
							first.setAttribute("enclosure", enclosure);
						}
					}
				}
			}
			// The sound is built even when the text gives no direction.
			sound = expression.createPlayback(doc, version1);
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, "MusicText.createXml(TextExpression)");
		}
	}

	/**
	 * Builds the direction and notations of a shape expression from the
	 * characters its shape draws, and its sound from its playback.
	 *
	 * @param version1 true to write MusicXML 1.0
	 */
	public void createXml(Document doc, ShapeExpression expression, boolean version1)
	{
		try
		{
			reset();
			Shape shape = new Shape(fx);
			if (shape.load(expression.getShapedef()))
			{
				List runs = new ArrayList();
				Run run = null;
				// Consecutive characters with the same font, size and efx share one run. A change
				// in any of the three starts a new run.
				for (int ii = 0, count = shape.getCharCount(); ii < count; ii++)
				{
					short font = shape.getCharFont(ii);
					short size = shape.getCharSize(ii);
					short efx = shape.getCharEfx(ii);
					if (run == null || run.font != font || run.size != size || run.efx != efx)
					{
						run = new Run(font, size, efx);
						runs.add(run);
					}
					run.text.append(shape.getChar(ii));
				}
				build(doc, runs, version1);
			}
			sound = expression.createPlayback(doc, version1);
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, "MusicText.createXml(ShapeExpression)");
		}
	}

	/**
	 * Builds the direction of a custom line's text at one end.
	 *
	 * @param end false for the text at the line's start, true for the text at its end
	 */
	public void createXml(Document doc, CustomLineDefinition line, boolean end)
	{
		try
		{
			reset();
			RawText rawText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
			short textID = end ? line.getRightEndTextID() : line.getLeftStartTextID();
			// An ID of 0 means that end of the line has no text, and direction stays null.
			if (textID != 0 && rawText.load(textID))
			{
				build(doc, parseRuns(rawText, null, NO_FONT, (short) 0, (short) 0), false);
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, "MusicText.createXml(CustomLineDefinition)");
		}
	}

	/**
	 * Builds the direction of the text of a text block (a measure or page text).
	 *
	 * @param version1 true to write MusicXML 1.0
	 */
	void createXml(Document doc, TextBlock block, boolean version1)
	{
		try
		{
			reset();
			RawText rawText = block.loadRawText();
			if (rawText != null)
			{
				build(doc, parseRuns(rawText, null, NO_FONT, (short) 0, (short) 0), version1);
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, "MusicText.createXml(TextBlock)");
		}
	}

	private void reset()
	{
		direction = null;
		notations = null;
		sound = null;
		name = "";
		includesFixedPortion = false;
	}

	//----------------------------------------------------------------
	//	reading the text
	//----------------------------------------------------------------

	/**
	 * Splits a raw text into runs of one font, size and effects: its caret
	 * commands change them (the record's font, size and efx after the host
	 * has read a command), insert values, or stand for a caret ("^^").
	 */
	private static List parseRuns(RawText rawText, Expression expression, short font, short size, short efx)
	{
		List runs = new ArrayList();
		// The first run is always added, even if it stays empty; build skips empty runs.
		Run run = new Run(font, size, efx);
		runs.add(run);
		String t = rawText.getText();
		while (t.length() > 0)
		{
			int caret = t.indexOf('^');
			if (caret < 0)
			{
				run.text.append(t);
				break;
			}
			run.text.append(t.substring(0, caret));
			t = t.substring(caret);
			// "^^" is a literal caret. Both characters are consumed.
			if (t.length() > 1 && t.charAt(1) == '^')
			{
				run.text.append('^');
				t = t.substring(2);
				continue;
			}
			// A positive insert length means t began with an insert command. That many characters
			// are consumed and replaced by the inserted value.
			String inserted = rawText.insertValue(t, expression);
			if (rawText.getInsertLength() > 0)
			{
				run.text.append(inserted);
				t = t.substring(rawText.getInsertLength());
				continue;
			}
			// The record's font, size and efx are taken before the command is parsed. Comparing
			// them after tells which of the three the command changed.
			short oldFont = rawText.getFont();
			short oldSize = rawText.getSize();
			short oldEfx = rawText.getEfx();
			String rest = rawText.parseCaretCommand(t);
			// parseCaretCommand returns t unchanged when it recognizes no command.
			if (rest.equals(t))
			{
				/* no command the host knows: the caret is a character of the text */
				run.text.append('^');
				t = t.substring(1);
				continue;
			}
			t = rest;
			// An attribute the command left alone keeps the run's value. That value may differ
			// from the record's, for example NO_FONT.
			short newFont = rawText.getFont() != oldFont ? rawText.getFont() : run.font;
			// Without this, a font-0 command at the start of a post-2K4 text would leave the text
			// as plain words.
			if (newFont == NO_FONT && rawText.getFont() == 0 && rawText.getSize() == oldSize
					&& rawText.getEfx() == oldEfx)
			{
				/* a command that changed nothing the record shows set the font the record already had: font 0 */
				newFont = 0;
			}
			short newSize = rawText.getSize() != oldSize ? rawText.getSize() : run.size;
			short newEfx = rawText.getEfx() != oldEfx ? rawText.getEfx() : run.efx;
			// A new run starts only when something really changed. A run left without text is
			// dropped, so back-to-back commands leave no empty runs.
			if (newFont != run.font || newSize != run.size || newEfx != run.efx)
			{
				if (run.text.length() == 0)
				{
					runs.remove(run);
				}
				run = new Run(newFont, newSize, newEfx);
				runs.add(run);
			}
		}
		return runs;
	}

	/**
	 * Turns the runs into pieces (words, dynamics, symbols) and builds the
	 * direction and notations from them.
	 */
	private void build(Document doc, List runs, boolean version1)
	{
		List pieces = new ArrayList();
		for (int ii = 0; ii < runs.size(); ii++)
		{
			Run run = (Run) runs.get(ii);
			if (run.text.length() == 0)
			{
				continue;
			}
			if (Efx.isAbsolute(run.efx))
			{
				includesFixedPortion = true;
			}
			addRun(pieces, run);
		}
		// Order matters. wordsAsDynamics acts only when every piece is words, findMetronome needs
		// the BEAT_UNIT pieces, and createElements reads the final kinds.
		wordsAsDynamics(pieces, version1);
		findMetronome(pieces);
		createElements(doc, pieces, version1);
	}

	/** Whether a font is a music font, and its name; NO_FONT and unknown numbers are text fonts. */
	private String[] fontOf(short font)
	{
		// Returns a pair: "music" or "" for the kind, and the font name. A null name means plain
		// text in no particular font.
		if (font == NO_FONT)
		{
			return new String[] { "", null };
		}
		FontInfo fontInfo = new FontInfo(fx, version);
		String defaultMusic = FontInfo.getDefaultMusicFontName() == null ? "" : FontInfo.getDefaultMusicFontName();
		if (!fontInfo.load(font))
		{
			/* font 0 is always the document's music font */
			return font == 0 ? new String[] { "music", defaultMusic } : new String[] { "", null };
		}
		String fontName = fontInfo.getFontName();
		if (fontInfo.isMusicFont() || fontInfo.isMusicTextFont())
		{
			return new String[] { "music", fontName.length() > 0 ? fontName : defaultMusic };
		}
		return new String[] { "", fontName.length() > 0 ? fontName : null };
	}

	/** Adds the pieces of a run: its words, or what each of its music characters means. */
	private void addRun(List pieces, Run run)
	{
		// An empty music font name is passed to FinaleFont.findFont as it stands.
		String[] font = fontOf(run.font);
		if (font[0].length() == 0)
		{
			addWords(pieces, run.text.toString(), font[1], run);
			return;
		}
		String fontName = font[1];
		/* the font's tables, as MusicChar reads them */
		FinaleFont finaleFont = FinaleFont.findFont(fontName, true);
		for (int ii = 0; ii < run.text.length(); ii++)
		{
			char c = run.text.charAt(ii);
			// With no font table, every character has no name, so the whole run becomes words in
			// the music font.
			String charName = finaleFont == null || finaleFont.getName(c) == null ? "" : finaleFont.getName(c);
			String parent = finaleFont == null || finaleFont.getParent(c) == null ? "" : finaleFont.getParent(c);
			if (charName.length() == 0)
			{
				/* a character with no meaning: the font draws it */
				addWords(pieces, Character.toString(c), fontName, run);
			}
			else if (parent.equals("dynamics")
					|| (parent.length() == 0 && charName.length() == 1 && DYNAMIC_LETTERS.indexOf(charName) >= 0))
			{
				// Consecutive dynamic letters merge into one mark, even across runs: 'm' then 'f'
				// gives "mf".
				Piece last = last(pieces);
				if (last != null && last.kind == DYNAMIC)
				{
					last.text.append(charName);
				}
				else
				{
					pieces.add(new Piece(DYNAMIC, charName, "", null, run.size, run.efx));
				}
			}
			else if (parent.equals("articulations") || parent.equals("ornaments") || parent.equals("technical")
					|| parent.equals("notations"))
			{
				pieces.add(new Piece(NOTATION, charName, parent, fontName, run.size, run.efx));
				// The original character is kept so that MusicChar can build the element from the
				// font's table.
				last(pieces).glyph = c;
			}
			else if (parent.equals("direction-type"))
			{
				pieces.add(new Piece(SYMBOL, charName, "", fontName, run.size, run.efx));
				last(pieces).glyph = c;
			}
			else if (parent.equals("beat-unit"))
			{
				// Beat units carry no font. Their meaning is taken up by findMetronome.
				pieces.add(new Piece(BEAT_UNIT, charName, "", null, run.size, run.efx));
			}
			else if (charName.equals("beat-unit-dot"))
			{
				pieces.add(new Piece(BEAT_UNIT_DOT, charName, "", null, run.size, run.efx));
			}
			else if (parent.equals("accidental-mark"))
			{
				// The accidental becomes a Unicode sign, so its words carry no font.
				addWords(pieces, accidentalText(charName, c), null, run);
			}
			else if (parent.length() == 0 && charName.indexOf(' ') < 0)
			{
				/* characters named by themselves: digits, '=', parentheses */
				addWords(pieces, charName, null, run);
			}
			else
			{
				/* a symbol with no place in a direction (a clef, a rest): the font draws it */
				addWords(pieces, Character.toString(c), fontName, run);
			}
		}
	}

	private static Piece last(List pieces)
	{
		return pieces.isEmpty() ? null : (Piece) pieces.get(pieces.size() - 1);
	}

	/** Adds words, to the last piece where it is words in the same font. */
	private static void addWords(List pieces, String text, String fontName, Run run)
	{
		Piece last = last(pieces);
		// Words join the last piece only when size, efx and font all match, with two null fonts
		// counting as equal.
		if (last != null && last.kind == WORDS && last.size == run.size && last.efx == run.efx
				&& (last.fontName == null ? fontName == null : last.fontName.equals(fontName)))
		{
			last.text.append(text);
			return;
		}
		pieces.add(new Piece(WORDS, text, "", fontName, run.size, run.efx));
	}

	/**
	 * The Unicode sign of an accidental a music font draws: the character a
	 * Unicode text font has for it (see TextFont), else the musical symbol
	 * of a double accidental.
	 */
	private static String accidentalText(String accidental, char c)
	{
		FinaleFont unicode = TextFont.getFont("");
		if (unicode.hasSymbol(accidental))
		{
			return Character.toString(unicode.getSymbol(accidental));
		}
		if (accidental.equals("double-sharp"))
		{
			// This is a surrogate pair: one code point held in two chars, so the string's length
			// is 2.
			return "\uD834\uDD2A";
		}
		if (accidental.equals("flat-flat"))
		{
			return "\uD834\uDD2B";
		}
		// The fallback is the music font's own character.
		return Character.toString(c);
	}

	private static boolean isDynamic(String mark, boolean version1)
	{
		// The later marks count only when not writing MusicXML 1.0.
		return DYNAMICS.contains(mark) || (!version1 && LATER_DYNAMICS.contains(mark));
	}

	/**
	 * A text that is only words, all of them dynamic marks ("mf", "sfz"), is
	 * made dynamics, one mark each.
	 */
	private static void wordsAsDynamics(List pieces, boolean version1)
	{
		StringBuffer all = new StringBuffer();
		for (int ii = 0; ii < pieces.size(); ii++)
		{
			Piece piece = (Piece) pieces.get(ii);
			if (piece.kind != WORDS)
			{
				return;
			}
			all.append(piece.text);
		}
		// An empty or all-blank text splits to [""], which is why the next check looks at
		// marks[0]. "mf  sfz" splits to "mf" and "sfz".
		String[] marks = all.toString().trim().split("\\s+");
		if (marks.length == 0 || marks[0].length() == 0)
		{
			return;
		}
		for (int ii = 0; ii < marks.length; ii++)
		{
			if (!isDynamic(marks[ii], version1))
			{
				return;
			}
		}
		// Every mark takes the first piece's size and efx. The fonts of the words are dropped.
		Piece first = (Piece) pieces.get(0);
		pieces.clear();
		for (int ii = 0; ii < marks.length; ii++)
		{
			pieces.add(new Piece(DYNAMIC, marks[ii], "", null, first.size, first.efx));
		}
	}

	/**
	 * Makes a beat unit (with its dots) followed by the words "= number" a
	 * metronome mark; a "(" before it and a ")" after it make its parentheses.
	 */
	private static void findMetronome(List pieces)
	{
		for (int ii = 0; ii < pieces.size(); ii++)
		{
			Piece unit = (Piece) pieces.get(ii);
			if (unit.kind != BEAT_UNIT)
			{
				continue;
			}
			// Example: a unit, one dot, then words " = 120 bpm". This gives per-minute "120" with
			// 1 dot, and the remaining words " bpm".
			int next = ii + 1;
			int dots = 0;
			while (next < pieces.size() && ((Piece) pieces.get(next)).kind == BEAT_UNIT_DOT)
			{
				dots++;
				next++;
			}
			/* the words after the unit, which may be in several fonts */
			StringBuffer after = new StringBuffer();
			// "= 120" may span words pieces in several fonts, so the piece texts are joined and
			// matched as one string.
			for (int jj = next; jj < pieces.size() && ((Piece) pieces.get(jj)).kind == WORDS; jj++)
			{
				after.append(((Piece) pieces.get(jj)).text);
			}
			String text = after.toString();
			int at = skipSpaces(text, 0);
			if (at >= text.length() || text.charAt(at) != '=')
			{
				continue;
			}
			int from = skipSpaces(text, at + 1);
			int to = from;
			// The tempo may hold '.' and '-', so "112-120" is kept whole.
			while (to < text.length() && (Character.isDigit(text.charAt(to)) || text.charAt(to) == '.'
					|| text.charAt(to) == '-'))
			{
				to++;
			}
			if (to == from)
			{
				continue;
			}
			Piece metronome = new Piece(METRONOME, text.substring(from, to), "", null, unit.size, unit.efx);
			metronome.beatUnit = unit.text.toString();
			metronome.dots = dots;

			/* parentheses round the mark */
			Piece before = ii > 0 ? (Piece) pieces.get(ii - 1) : null;
			// Parentheses need both a "(" ending the words before the unit and a ")" right after
			// the tempo. A lone parenthesis is left as words.
			int close = skipSpaces(text, to);
			if (before != null && before.kind == WORDS && before.text.toString().trim().endsWith("(")
					&& close < text.length() && text.charAt(close) == ')')
			{
				// This cuts the "(" and anything after it, such as trailing spaces.
				before.text.setLength(before.text.toString().lastIndexOf('('));
				to = close + 1;
				metronome.parentheses = true;
			}

			/* the mark takes the unit, its dots and the words it used */
			for (int jj = next - 1; jj >= ii; jj--)
			{
				pieces.remove(jj);
			}
			// used counts characters of the joined text. Whole pieces are removed until the last
			// one, which loses only its used prefix.
			int used = to;
			while (used > 0 && ii < pieces.size() && ((Piece) pieces.get(ii)).kind == WORDS)
			{
				Piece words = (Piece) pieces.get(ii);
				int length = words.text.length();
				if (length <= used)
				{
					pieces.remove(ii);
					used -= length;
				}
				else
				{
					words.text.delete(0, used);
					used = 0;
				}
			}
			// The mark takes the unit's place. It is not BEAT_UNIT, so the loop passes over it.
			pieces.add(ii, metronome);
		}
	}

	private static int skipSpaces(String text, int at)
	{
		while (at < text.length() && Character.isWhitespace(text.charAt(at)))
		{
			at++;
		}
		return at;
	}

	//----------------------------------------------------------------
	//	writing the elements
	//----------------------------------------------------------------

	/** Builds the direction, its direction types and the notations from the pieces. */
	private void createElements(Document doc, List pieces, boolean version1)
	{
		StringBuffer readable = new StringBuffer();
		Element directionType = null;
		Element dynamics = null;
		boolean wordsOpen = false;
		for (int ii = 0; ii < pieces.size(); ii++)
		{
			Piece piece = (Piece) pieces.get(ii);
			String text = piece.text.toString();
			switch (piece.kind)
			{
			case WORDS:
				readable.append(text);
				// Blank words are kept only between two words pieces, such as a space in another
				// font between words. They always go into the readable name.
				if (text.trim().length() == 0 && !(ii > 0 && ((Piece) pieces.get(ii - 1)).kind == WORDS
						&& ii + 1 < pieces.size() && ((Piece) pieces.get(ii + 1)).kind == WORDS))
				{
					/* blank words only as a space between words */
					continue;
				}
				// Consecutive words share one direction-type. Any other kind except a notation
				// closes it.
				if (!wordsOpen)
				{
					directionType = addDirectionType(doc);
					wordsOpen = true;
				}
				// Clearing this makes the next dynamic start a new dynamics element.
				dynamics = null;
				directionType.appendChild(createWords(doc, text, piece));
				continue;
			case DYNAMIC:
				// Consecutive marks are separated by a space in the name: "mf sfz".
				if (ii > 0 && ((Piece) pieces.get(ii - 1)).kind == DYNAMIC)
				{
					readable.append(' ');
				}
				readable.append(text);
				wordsOpen = false;
				// In MusicXML 1.0 a mark outside the 1.0 list becomes words. Later versions put it
				// in other-dynamics.
				if (isDynamic(text, version1) || !version1)
				{
					if (dynamics == null)
					{
						directionType = addDirectionType(doc);
						dynamics = doc.createElement("dynamics");
						// A size of 0 means none was given, so no font size is written.
						if (piece.size > 0)
						{
							DomTools.addFontSize(dynamics, piece.size, piece.efx, false);
						}
						directionType.appendChild(dynamics);
					}
					if (isDynamic(text, version1))
					{
						dynamics.appendChild(doc.createElement(text));
					}
					else
					{
						dynamics.appendChild(DomTools.createTextElement(doc, "other-dynamics", text));
					}
				}
				else
				{
					directionType = addDirectionType(doc);
					directionType.appendChild(createWords(doc, text, piece));
					dynamics = null;
				}
				continue;
			// Notations go to their own element, so words and dynamics on either side stay
			// grouped.
			case NOTATION:
				readable.append(elementName(text));
				addNotation(doc, piece);
				continue;
			case SYMBOL:
				readable.append(elementName(text));
				wordsOpen = false;
				dynamics = null;
				directionType = addDirectionType(doc);
				directionType.appendChild(createSymbol(doc, piece));
				continue;
			case METRONOME:
				readable.append(piece.beatUnit).append('=').append(text);
				wordsOpen = false;
				dynamics = null;
				directionType = addDirectionType(doc);
				directionType.appendChild(createMetronome(doc, piece));
				continue;
			default:
				/* a beat unit that starts no metronome mark: its name */
				readable.append(text);
				if (!wordsOpen)
				{
					directionType = addDirectionType(doc);
					wordsOpen = true;
				}
				dynamics = null;
				directionType.appendChild(createWords(doc, text, piece));
				continue;
			}
		}
		// The name keeps unwritten blank words before trimming.
		name = readable.toString().trim();
	}

	private Element addDirectionType(Document doc)
	{
		// The direction is created only by the first direction-type, so a text that writes none
		// leaves it null.
		if (direction == null)
		{
			direction = doc.createElement("direction");
		}
		Element directionType = doc.createElement("direction-type");
		direction.appendChild(directionType);
		return directionType;
	}

	/** The element a symbol's name stands for: its first word. */
	private static String elementName(String symbol)
	{
		int space = symbol.indexOf(' ');
		return space < 0 ? symbol : symbol.substring(0, space);
	}

	/** The element of a notation's or symbol's glyph, as MusicChar makes it from the font's table. */
	private Element createSymbol(Document doc, Piece piece)
	{
		return MusicChar.create(fx, doc, piece.glyph, piece.fontName).getElement();
	}

	/** Adds a notation, inside its parent (articulations ...) unless that is the notations element. */
	private void addNotation(Document doc, Piece piece)
	{
		if (notations == null)
		{
			notations = doc.createElement("notations");
		}
		Element symbol = createSymbol(doc, piece);
		if (piece.parent.equals("notations"))
		{
			notations.appendChild(symbol);
			return;
		}
		// All notations with the same parent share one element.
		Element parent = DomTools.getFirstChild(notations, piece.parent, true);
		if (parent == null)
		{
			parent = doc.createElement(piece.parent);
			notations.appendChild(parent);
		}
		parent.appendChild(symbol);
	}

	/** A metronome mark: its beat unit (as MusicChar makes it, for a unit it knows), dots and tempo. */
	private Element createMetronome(Document doc, Piece piece)
	{
		Element metronome = doc.createElement("metronome");
		if (piece.parentheses)
		{
			metronome.setAttribute("parentheses", "yes");
		}
		Element beatUnit = MusicChar.createBeatUnit(doc, piece.beatUnit);
		// For a beat unit MusicChar does not know, only the dots and per-minute are written.
		if (beatUnit != null)
		{
			metronome.appendChild(beatUnit);
		}
		for (int ii = 0; ii < piece.dots; ii++)
		{
			metronome.appendChild(doc.createElement("beat-unit-dot"));
		}
		metronome.appendChild(DomTools.createTextElement(doc, "per-minute", piece.text.toString()));
		return metronome;
	}

	/** A words element with the font of its piece. */
	private static Element createWords(Document doc, String text, Piece piece)
	{
		Element words = DomTools.createTextElement(doc, "words", text);
		if (piece.fontName != null && piece.fontName.length() > 0)
		{
			words.setAttribute("font-family", piece.fontName);
		}
		if (piece.size > 0)
		{
			DomTools.addFontSize(words, piece.size, piece.efx, false);
		}
		if ((piece.efx & Efx.ITALIC) != 0)
		{
			words.setAttribute("font-style", "italic");
		}
		if ((piece.efx & Efx.BOLD) != 0)
		{
			words.setAttribute("font-weight", "bold");
		}
		if ((piece.efx & Efx.UNDERLINE) != 0)
		{
			words.setAttribute("underline", "1");
		}
		if ((piece.efx & Efx.STRIKEOUT) != 0)
		{
			words.setAttribute("line-through", "1");
		}
		return words;
	}

	/** The first words of the direction, which carry its justification and enclosure; null where none. */
	private Element firstTextElement()
	{
		return DomTools.getFirstOfAll(direction, "words");
	}

	/** The MusicXML enclosure of a text expression's enclosure; empty where it has none. */
	private String enclosure(short expression)
	{
		TextExpEnclosure textEnclosure = new TextExpEnclosure(fx);
		if (!textEnclosure.load(expression))
		{
			return "";
		}
		Enclosure enclosure = textEnclosure.getEnclosure();
		short sides = enclosure.getSides();
		// A side count outside 1 to XML_SHAPES.length gives no enclosure.
		if (sides < 1 || sides > Enclosure.XML_SHAPES.length)
		{
			return "";
		}
		// Equal aspect turns 1 side into a square and 2 into a circle. Otherwise the table is
		// indexed by sides - 1.
		if (enclosure.isEqualAspect() && sides == 1)
		{
			return "square";
		}
		if (enclosure.isEqualAspect() && sides == 2)
		{
			return "circle";
		}
		return Enclosure.XML_SHAPES[sides - 1];
	}

	//----------------------------------------------------------------
	//	chord suffix fonts
	//----------------------------------------------------------------

	/**
	 * The plain text of characters of the jazz chord text font: its letters,
	 * digits and the signs chord suffixes are written with (printable ASCII)
	 * stand for themselves; the font's other characters are ornaments of the
	 * font with no text, and are dropped.
	 */
	public static String stripJazzText(String text)
	{
		StringBuffer plain = new StringBuffer(text.length());
		for (int ii = 0; ii < text.length(); ii++)
		{
			char c = text.charAt(ii);
			// Printable ASCII, 0x20 to 0x7E, is kept: "m7b5" stays. Control characters and
			// anything above 0x7E are dropped.
			if (c >= 0x20 && c < 0x7F)
			{
				plain.append(c);
			}
		}
		return plain.toString();
	}

	/**
	 * The plain text of characters of the extended jazz chord text font,
	 * which adds the Latin-1 characters (such as the degree and slashed-o
	 * signs of diminished and half-diminished chords) to those of the jazz
	 * text font; its hard space is a space, and its other characters are
	 * dropped.
	 */
	public static String stripJazzTextExtended(String text)
	{
		StringBuffer plain = new StringBuffer(text.length());
		for (int ii = 0; ii < text.length(); ii++)
		{
			char c = text.charAt(ii);
			// The hard space is tested first, so it always becomes ' '. The range after it keeps
			// 0x20 to 0x7E and 0xA1 to 0xFF, except the soft hyphen.
			if (c == RawText.HARD_SPACE)
			{
				plain.append(' ');
			}
			else if ((c >= 0x20 && c < 0x7F) || (c > 0xA0 && c <= 0xFF && c != RawText.SOFT_HYPHEN))
			{
				plain.append(c);
			}
		}
		return plain.toString();
	}
}
