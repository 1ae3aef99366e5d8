package com.talvovia.fonttools;

/**
 * The standard character layout that the music fonts share: clefs, accidentals, notes, rests,
 * articulations, fermatas, ornaments, dynamics, directions and noteheads at the positions the
 * standard layout puts them (see {@link StandardLayout} for the naming scheme).
 * Also the font used for any music font name that is not known.
 */
public class GenericMusicFont extends MusicFont {

	private static GenericMusicFont instance;

	/** Fills the tables with the standard layout and makes them read-only. */
	protected GenericMusicFont() {
		StandardLayout.addMusicCharacters(this);
		StandardLayout.addNoteheads(this);
		// Must come last: after it every put throws UnsupportedOperationException, including one
		// in a subclass constructor, which runs afterwards.
		StandardLayout.lock(this);
	}

	/**
	 * Get the single instance of the generic music font.
	 *
	 * @return the font.
	 */
	public static synchronized GenericMusicFont getInstance() {
		// Each subclass keeps its own instance field, so this one is only ever the generic font.
		if (instance == null)
			instance = new GenericMusicFont();
		return instance;
	}
}
