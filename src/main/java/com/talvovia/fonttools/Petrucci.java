package com.talvovia.fonttools;

/**
 * The older default music font. It keeps the standard layout at the same positions.
 */
public class Petrucci extends GenericMusicFont {

	private static Petrucci instance;

	protected Petrucci() {
	}

	/**
	 * Get the single instance of this font.
	 *
	 * @return the font.
	 */
	public static synchronized Petrucci getInstance() {
		// Built lazily under the class lock; each font class keeps its own instance.
		if (instance == null)
			instance = new Petrucci();
		return instance;
	}
}
