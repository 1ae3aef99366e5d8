package com.talvovia.fonttools;

/**
 * A music font of the standard layout, same positions.
 */
public class Chaconne extends GenericMusicFont {

	private static Chaconne instance;

	/**
	 * Adds nothing: the GenericMusicFont constructor has already filled and locked the standard
	 * tables.
	 */
	protected Chaconne() {
	}

	/**
	 * Get the single instance of this font.
	 *
	 * @return the font.
	 */
	public static synchronized Chaconne getInstance() {
		if (instance == null)
			instance = new Chaconne();
		return instance;
	}
}
