package com.talvovia.fonttools;

/**
 * The handwritten-style music font. It keeps the standard layout at the same positions; only the glyph shapes differ.
 */
public class Jazz extends GenericMusicFont {

	private static Jazz instance;

	/**
	 * Empty: the superclass constructor fills and locks the shared layout before this body runs.
	 */
	protected Jazz() {
	}

	/**
	 * Get the single instance of this font.
	 *
	 * @return the font.
	 */
	public static synchronized Jazz getInstance() {
		if (instance == null)
			instance = new Jazz();
		return instance;
	}
}
