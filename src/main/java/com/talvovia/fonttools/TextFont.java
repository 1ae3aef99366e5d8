package com.talvovia.fonttools;

import java.util.HashMap;

/**
 * A TextFont is a plain text font. Of its characters only the music symbols that
 * Unicode text fonts have (sharp, flat, natural, quarter and eighth note) carry a meaning here.
 */
public class TextFont extends FinaleFont {

	// Cache of loaded fonts.
	private static final HashMap<String, TextFont> fontMappings = new HashMap<String, TextFont>();

	protected TextFont() {
		StandardLayout.addTextCharacters(this);
		StandardLayout.lock(this);
	}

	/**
	 * Get an instance of a font by name; one instance is made per name.
	 *
	 * @param fontName The font face name.
	 *
	 * @return the font.
	 */
	public static synchronized TextFont getFont(String fontName) {
		TextFont font = fontMappings.get(fontName);
		if (font == null) {
			font = new TextFont();
			fontMappings.put(fontName, font);
		}
		return font;
	}
}
