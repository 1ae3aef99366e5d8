package com.talvovia.fonttools;

import java.util.HashMap;

/**
 * A SpecialFont is a special-purpose symbol font whose characters have no MusicXML meaning:
 * it names no character and no notehead, so every look-up answers none and callers write its
 * characters as they are.
 */
public class SpecialFont extends FinaleFont {

	// Cache of loaded fonts.
	private static final HashMap<String, SpecialFont> fontMappings = new HashMap<String, SpecialFont>();

	protected SpecialFont() {
		StandardLayout.lock(this);
	}

	/**
	 * Get an instance of a font by name; one instance is made per name.
	 *
	 * @param fontName The font face name.
	 *
	 * @return the font.
	 */
	public static synchronized SpecialFont getFont(String fontName) {
		SpecialFont font = fontMappings.get(fontName);
		if (font == null) {
			font = new SpecialFont();
			fontMappings.put(fontName, font);
		}
		return font;
	}
}
