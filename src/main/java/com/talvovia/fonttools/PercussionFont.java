package com.talvovia.fonttools;

import java.util.HashMap;

/**
 * A PercussionFont is a music font of percussion noteheads. It keeps the noteheads at
 * the positions of the standard music-font layout; its other characters carry no meaning here.
 */
public class PercussionFont extends FinaleFont {

	// Cache of loaded fonts.
	private static final HashMap<String, PercussionFont> fontMappings = new HashMap<String, PercussionFont>();

	protected PercussionFont() {
		StandardLayout.addNoteheads(this);
		StandardLayout.lock(this);
	}

	/**
	 * Get an instance of a font by name; one instance is made per name.
	 *
	 * @param fontName The font face name.
	 *
	 * @return the font.
	 */
	public static synchronized PercussionFont getFont(String fontName) {
		PercussionFont font = fontMappings.get(fontName);
		if (font == null) {
			font = new PercussionFont();
			fontMappings.put(fontName, font);
		}
		return font;
	}
}
