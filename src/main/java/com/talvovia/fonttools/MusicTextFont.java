package com.talvovia.fonttools;

/**
 * A MusicTextFont is a text font that carries music symbols: the notes, dot, digits,
 * parentheses and equals sign that metronome marks are written with.
 */
public class MusicTextFont extends FinaleFont {

	// The fonts of this kind all have the same tables: one instance serves every name.
	private static final MusicTextFont INSTANCE = new MusicTextFont();

	protected MusicTextFont() {
		StandardLayout.addMusicTextCharacters(this);
		// Locked once filled, so no caller can change the one shared instance.
		StandardLayout.lock(this);
	}

	/**
	 * Get the font of a name.
	 *
	 * @param fontName The font face name.
	 *
	 * @return the font.
	 */
	public static MusicTextFont getFont(String fontName) {
		// The name is not read: every name, null included, gives the same font.
		return INSTANCE;
	}
}
