package com.talvovia.finaletools;

import com.talvovia.fonttools.FinaleFont;

/** Accidentals drawn with a font's characters. */
final class Accidental {

	/** The parent the font tables give an accidental's character (see com.talvovia.fonttools). */
	private static final String ACCIDENTAL_MARK = "accidental-mark";

	private Accidental() {
	}

	/**
	 * The MusicXML accidental a character of a font draws.
	 *
	 * @param fx the document
	 * @param fontChar the character
	 * @param fontName the font's name; a music font it does not know reads as the standard music font
	 * @return the accidental's MusicXML name, or an empty string if the character is no accidental
	 */
	static String getXml(Pdk fx, short fontChar, String fontName) {
		FinaleFont font = FinaleFont.findFont(fontName, true);
		// The mask keeps all 16 bits of the short as an unsigned character, so a negative short
		// stays the same code point.
		char c = (char) (fontChar & 0xFFFF);
		// Only characters whose font-table parent is accidental-mark count; an unknown font or an
		// unnamed character gives the empty string.
		if (font == null || !font.hasName(c) || !ACCIDENTAL_MARK.equals(font.getParent(c))) {
			return "";
		}
		return font.getName(c);
	}
}
