package com.talvovia.fonttools;

/**
 * A music font in the style of older engraving. It keeps the standard layout at the same positions.
 */
public class GoldenAgeMusic extends GenericMusicFont {

	private static GoldenAgeMusic instance;

	protected GoldenAgeMusic() {
	}

	/**
	 * Get the single instance of this font.
	 *
	 * @return the font.
	 */
	public static synchronized GoldenAgeMusic getInstance() {
		// Synchronized so two threads cannot both see null and build two fonts.
		if (instance == null)
			instance = new GoldenAgeMusic();
		return instance;
	}
}
