package com.talvovia.fonttools;

/**
 * The engraver-style music font set. Its main font keeps the standard layout at the same positions.
 */
public class EngraverFontSet extends GenericMusicFont {

	private static EngraverFontSet instance;

	/**
	 * Empty on purpose: the superclass constructor runs first and locks the tables, so any put
	 * here would throw.
	 */
	protected EngraverFontSet() {
	}

	/**
	 * Get the single instance of this font.
	 *
	 * @return the font.
	 */
	public static synchronized EngraverFontSet getInstance() {
		if (instance == null)
			instance = new EngraverFontSet();
		return instance;
	}
}
