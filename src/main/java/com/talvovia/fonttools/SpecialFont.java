package com.talvovia.fonttools;

/**
 * A SpecialFont is a special-purpose symbol font whose characters have no MusicXML meaning:
 * it names no character and no notehead, so every look-up answers none and callers write its
 * characters as they are.
 */
public class SpecialFont extends FinaleFont {

	// The fonts of this kind all have the same tables: one instance serves every name.
	private static final SpecialFont INSTANCE = new SpecialFont();

	protected SpecialFont() {
		// Locks empty tables, so every look-up finds nothing and any later put throws.
		StandardLayout.lock(this);
	}

	/**
	 * Get the font of a name.
	 *
	 * @param fontName The font face name.
	 *
	 * @return the font.
	 */
	public static SpecialFont getFont(String fontName) {
		// The name is not read; every name gives the same empty font.
		return INSTANCE;
	}
}
