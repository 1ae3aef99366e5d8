package com.talvovia.fonttools;

/**
 * A TextFont is a plain text font. Of its characters only the music symbols that
 * Unicode text fonts have (sharp, flat, natural, quarter and eighth note) carry a meaning here.
 */
public class TextFont extends FinaleFont {

	// The fonts of this kind all have the same tables: one instance serves every name.
	private static final TextFont INSTANCE = new TextFont();

	protected TextFont() {
		StandardLayout.addTextCharacters(this);
		StandardLayout.lock(this);
	}

	/**
	 * Get the font of a name.
	 *
	 * @param fontName The font face name.
	 *
	 * @return the font.
	 */
	public static TextFont getFont(String fontName) {
		return INSTANCE;
	}
}
