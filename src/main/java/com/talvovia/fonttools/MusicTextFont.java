package com.talvovia.fonttools;

import java.util.HashMap;

/**
 * A MusicTextFont is a text font that carries music symbols: the notes, dot, digits,
 * parentheses and equals sign that metronome marks are written with.
 */
public class MusicTextFont extends FinaleFont {

	// Cache of loaded fonts.
	private static final HashMap<String, MusicTextFont> fontMappings = new HashMap<String, MusicTextFont>();

	protected MusicTextFont() {
		StandardLayout.addMusicTextCharacters(this);
		StandardLayout.lock(this);
	}

	/**
	 * Get an instance of a font by name; one instance is made per name.
	 *
	 * @param fontName The font face name.
	 *
	 * @return the font.
	 */
	public static synchronized MusicTextFont getFont(String fontName) {
		MusicTextFont font = fontMappings.get(fontName);
		if (font == null) {
			font = new MusicTextFont();
			fontMappings.put(fontName, font);
		}
		return font;
	}
}
