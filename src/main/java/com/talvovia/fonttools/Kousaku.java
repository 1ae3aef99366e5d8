package com.talvovia.fonttools;

/**
 * A music font of the standard layout, same positions.
 */
public class Kousaku extends GenericMusicFont {

	private static Kousaku instance;

	protected Kousaku() {
	}

	/**
	 * Get the single instance of this font.
	 *
	 * @return the font.
	 */
	public static synchronized Kousaku getInstance() {
		// Built on the first call; every later call returns that object.
		if (instance == null)
			instance = new Kousaku();
		return instance;
	}
}
