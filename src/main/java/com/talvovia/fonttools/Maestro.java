package com.talvovia.fonttools;

/**
 * The default music font of the host (and its older name). It is the reference for the standard layout and has no characters of its own beyond it.
 */
public class Maestro extends GenericMusicFont {

	private static Maestro instance;

	/**
	 * No characters of its own: the tables are exactly those GenericMusicFont fills, already
	 * locked here.
	 */
	protected Maestro() {
	}

	/**
	 * Get the single instance of this font.
	 *
	 * @return the font.
	 */
	public static synchronized Maestro getInstance() {
		if (instance == null)
			instance = new Maestro();
		return instance;
	}
}
