package com.talvovia.fonttools;

/**
 * A PercussionFont is a music font of percussion noteheads. It keeps the noteheads at
 * the positions of the standard music-font layout; its other characters carry no meaning here.
 */
public class PercussionFont extends FinaleFont {

	// The fonts of this kind all have the same tables: one instance serves every name.
	private static final PercussionFont INSTANCE = new PercussionFont();

	protected PercussionFont() {
		// Only the notehead tables are filled; names, parents and symbols stay empty.
		StandardLayout.addNoteheads(this);
		StandardLayout.lock(this);
	}

	/**
	 * Get the font of a name.
	 *
	 * @param fontName The font face name.
	 *
	 * @return the font.
	 */
	public static PercussionFont getFont(String fontName) {
		// The name is not read; one instance serves every percussion font.
		return INSTANCE;
	}
}
