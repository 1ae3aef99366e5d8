package com.talvovia.fonttools;

/**
 * The character tables the font classes share, written into the protected maps of
 * {@link FinaleFont}.
 *
 * <p>Naming scheme (what {@code MusicChar} and {@code InputText} read back):
 * <ul>
 * <li>a character's <em>name</em> is the MusicXML element it stands for, followed, where the
 * element needs one, by a space and the qualifying value (e.g. {@code "fermata inverted"},
 * {@code "pedal start"}, {@code "clef G"}); characters that stand for themselves in text
 * (digits, {@code '='}, parentheses) are named by themselves;</li>
 * <li>its <em>parent</em> is the MusicXML element that holds that element ({@code "dynamics"},
 * {@code "articulations"}, {@code "ornaments"}, {@code "notations"}, {@code "direction-type"},
 * {@code "accidental-mark"}, {@code "beat-unit"}, {@code "metronome"}), or empty where the
 * character is written by other means (clefs, time signatures, rests, plain text);</li>
 * <li>{@code symbols} maps a name back to its character; where two characters share a name the
 * first one defined is the one the name gives back;</li>
 * <li>noteheads are named by the MusicXML notehead values; {@code noteheadFilled} holds the
 * MusicXML {@code filled} value ("yes", "no", or empty where it does not apply);
 * {@code noteheadClosed} and {@code noteheadOpen} give the filled and the hollow character of a
 * notehead name.</li>
 * </ul>
 */
final class StandardLayout {

	/**
	 * The MusicXML values of the notehead filled attribute.
	 */
	private static final String FILLED = "yes";
	private static final String HOLLOW = "no";

	private StandardLayout() {
	}

	/**
	 * Names a character of a font and makes the name give it back, unless an earlier character
	 * already owns the name.
	 */
	static void addCharacter(FinaleFont font, int c, String name, String parent) {
		// Names and parents are overwritten when a code is added twice, but symbols keeps the
		// first code given a name.
		font.names.put(c, name);
		font.parents.put(c, parent);
		if (!font.symbols.containsKey(name))
			font.symbols.put(name, c);
	}

	/** Adds the characters '0'..'9', each named by itself, with no parent. */
	static void addDigits(FinaleFont font) {
		// Each char widens to its int code, so the keys are 48 to 57.
		for (char c = '0'; c <= '9'; c++)
			addCharacter(font, c, String.valueOf(c), "");
	}

	/**
	 * Records a notehead character. {@code filled} is the MusicXML filled value; a filled
	 * ("yes") or shapeless ("") head becomes the closed character of its name, a hollow ("no")
	 * or shapeless head the open one, unless the name already has one.
	 */
	static void addNotehead(FinaleFont font, int c, String name, String filled) {
		font.noteheadNames.put(c, name);
		font.noteheadFilled.put(c, filled);
		// filled must not be null. "no" skips the closed table, "yes" skips the open one, and ""
		// goes into both.
		if (!filled.equals(HOLLOW) && !font.noteheadClosed.containsKey(name))
			font.noteheadClosed.put(name, c);
		if (!filled.equals(FILLED) && !font.noteheadOpen.containsKey(name))
			font.noteheadOpen.put(name, c);
	}

	/** The noteheads at the positions the standard music-font layout uses. */
	static void addNoteheads(FinaleFont font) {
		addNotehead(font, 207, "normal", FILLED);
		// A second hollow "normal" head: 250 becomes the open character, so 'w' below is only
		// recorded in noteheadNames.
		addNotehead(font, 250, "normal", HOLLOW);
		addNotehead(font, 'w', "normal", HOLLOW);
		// Shapeless, so 192 is both the open and the closed character of "x".
		addNotehead(font, 192, "x", "");
		addNotehead(font, 226, "diamond", FILLED);
		addNotehead(font, 'O', "diamond", HOLLOW);
	}

	/** The notes that metronome marks are written with, as MusicXML beat units. */
	static void addBeatUnits(FinaleFont font) {
		addCharacter(font, 'w', "whole", "beat-unit");
		addCharacter(font, 'h', "half", "beat-unit");
		addCharacter(font, 'q', "quarter", "beat-unit");
		addCharacter(font, 'e', "eighth", "beat-unit");
		addCharacter(font, 'x', "16th", "beat-unit");
		// The dot of a dotted beat unit is a child of metronome, not of beat-unit.
		addCharacter(font, 'k', "beat-unit-dot", "metronome");
	}

	/** The characters of the standard music-font layout. */
	static void addMusicCharacters(FinaleFont font) {
		// clefs and time signatures: written as measure attributes, not as notations
		addCharacter(font, '&', "clef G", "");
		addCharacter(font, '?', "clef F", "");
		addCharacter(font, 'B', "clef C", "");
		addCharacter(font, 'c', "time common", "");
		addCharacter(font, 'C', "time cut", "");
		// Digits have no parent: time signatures are written from them as attributes.
		addDigits(font);

		// accidentals
		addCharacter(font, '#', "sharp", "accidental-mark");
		addCharacter(font, 'b', "flat", "accidental-mark");
		addCharacter(font, 'n', "natural", "accidental-mark");
		addCharacter(font, 220, "double-sharp", "accidental-mark");
		addCharacter(font, 186, "flat-flat", "accidental-mark");

		// 'w' is also a notehead, but noteheads live in separate tables, so both meanings stand.
		addBeatUnits(font);

		// rests
		addCharacter(font, 183, "rest whole", "");
		addCharacter(font, 238, "rest half", "");
		addCharacter(font, 206, "rest quarter", "");
		addCharacter(font, 228, "rest eighth", "");
		addCharacter(font, 197, "rest 16th", "");

		// articulations, fermatas and ornaments
		addCharacter(font, '>', "accent", "articulations");
		// '.' means staccato here; in the music text font the same code is named ".".
		addCharacter(font, '.', "staccato", "articulations");
		addCharacter(font, '-', "tenuto", "articulations");
		addCharacter(font, '^', "strong-accent", "articulations");
		addCharacter(font, ',', "breath-mark", "articulations");
		addCharacter(font, '"', "caesura", "articulations");
		addCharacter(font, 'U', "fermata upright", "notations");
		addCharacter(font, 'u', "fermata inverted", "notations");
		addCharacter(font, 217, "trill-mark", "ornaments");
		addCharacter(font, 'T', "turn", "ornaments");

		// dynamics: single glyphs, then the letters compound markings are built from
		addCharacter(font, 'p', "p", "dynamics");
		addCharacter(font, 185, "pp", "dynamics");
		addCharacter(font, 184, "ppp", "dynamics");
		addCharacter(font, 'P', "mp", "dynamics");
		addCharacter(font, 'F', "mf", "dynamics");
		addCharacter(font, 'f', "f", "dynamics");
		addCharacter(font, 196, "ff", "dynamics");
		addCharacter(font, 236, "fff", "dynamics");
		addCharacter(font, 'S', "sf", "dynamics");
		addCharacter(font, 'Z', "fz", "dynamics");
		// Letters used to spell compound dynamics; no parent, since alone they are not dynamics
		// elements.
		addCharacter(font, 'm', "m", "");
		addCharacter(font, 's', "s", "");
		addCharacter(font, 'z', "z", "");
		addCharacter(font, 'r', "r", "");
		// Also named "r": symbols keeps 'r', added first, so the name "r" gives back 'r', never
		// 142.
		addCharacter(font, 142, "r", "");

		// directions
		addCharacter(font, '%', "segno", "direction-type");
		addCharacter(font, 222, "coda", "direction-type");
		addCharacter(font, 161, "pedal start", "direction-type");
		addCharacter(font, '*', "pedal stop", "direction-type");
	}

	/** The characters of a text font that carries the metronome-mark symbols. */
	static void addMusicTextCharacters(FinaleFont font) {
		addBeatUnits(font);
		addDigits(font);
		addCharacter(font, '(', "(", "");
		addCharacter(font, ')', ")", "");
		addCharacter(font, '=', "=", "");
		// Named by itself, not "staccato": in metronome text it is a plain dot.
		addCharacter(font, '.', ".", "");
	}

	/** The music symbols a Unicode text font has. */
	static void addTextCharacters(FinaleFont font) {
		// Unicode code points, given the same names and parents as the music-font accidentals and
		// notes.
		addCharacter(font, '\u266F', "sharp", "accidental-mark");
		addCharacter(font, '\u266D', "flat", "accidental-mark");
		addCharacter(font, '\u266E', "natural", "accidental-mark");
		addCharacter(font, '\u2669', "quarter", "beat-unit");
		addCharacter(font, '\u266A', "eighth", "beat-unit");
	}

	/** Makes the tables of a font read-only once it is filled. */
	static void lock(FinaleFont font) {
		// Every table must be locked; one left out would stay writable on the shared instance.
		font.names.lock();
		font.parents.lock();
		font.symbols.lock();
		font.noteheadNames.lock();
		font.noteheadFilled.lock();
		font.noteheadOpen.lock();
		font.noteheadClosed.lock();
	}
}
