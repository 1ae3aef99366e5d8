package com.talvovia.finaletools;

/**
 * The packed size-and-font word that some records keep (e.g. ChordSuffix's sizeFont, a text
 * expression's font): the point size in the low byte (bits 0-7) and the font number (the
 * FontInfo cmper) in the high byte (bits 8-15). Both parts are unsigned, 0..255; a value out of
 * that range keeps only its low eight bits.
 */
final class SizeFont {

	private static final int SIZE_MASK = 0x00FF;
	private static final int FONT_MASK = 0xFF00;
	private static final int FONT_SHIFT = 8;

	private SizeFont() {
	}

	/** The point size held in a packed word. */
	static short getSize(short sizeFont) {
		// The result is always 0 to 255, never negative.
		return (short) (sizeFont & SIZE_MASK);
	}

	/** The packed word with its size replaced and its font kept. */
	static short setSize(short sizeFont, short size) {
		return (short) ((sizeFont & FONT_MASK) | (size & SIZE_MASK));
	}

	/** The font number held in a packed word. */
	static short getFont(short sizeFont) {
		// Masking to an int before the unsigned shift keeps the sign out: the word 0x8010 gives
		// font 128, size 16.
		return (short) ((sizeFont & FONT_MASK) >>> FONT_SHIFT);
	}

	/** The packed word with its font replaced and its size kept. */
	static short setFont(short sizeFont, short font) {
		// A font above 255 keeps its low byte only: 300 is stored as 44.
		return (short) (((font << FONT_SHIFT) & FONT_MASK) | (sizeFont & SIZE_MASK));
	}

	/** The packed word for a size and a font. */
	static short set(short size, short font) {
		// Built from 0 so no bits of another word remain.
		return setFont(setSize((short) 0, size), font);
	}

	/** The caret command that sets the text size of what follows it. */
	static String sizeCarets(short size) {
		return "^size(" + size + ")";
	}
}
