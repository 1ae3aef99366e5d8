package com.talvovia.finaletools;

import com.talvovia.fonttools.FinaleFont;
import com.talvovia.util.StringHashSet;

/** Accidentals drawn with a font's characters. */
final class Accidental {

	/** The accidental values of the MusicXML format. */
	private static final StringHashSet XML_ACCIDENTALS = new StringHashSet();

	static {
		String[] names = { "sharp", "natural", "flat", "double-sharp", "sharp-sharp", "flat-flat",
				"natural-sharp", "natural-flat", "quarter-flat", "quarter-sharp", "three-quarters-flat",
				"three-quarters-sharp", "sharp-down", "sharp-up", "natural-down", "natural-up", "flat-down",
				"flat-up", "double-sharp-down", "double-sharp-up", "flat-flat-down", "flat-flat-up",
				"arrow-down", "arrow-up", "triple-sharp", "triple-flat", "slash-quarter-sharp", "slash-sharp",
				"slash-flat", "double-slash-flat", "sharp-1", "sharp-2", "sharp-3", "sharp-5", "flat-1",
				"flat-2", "flat-3", "flat-4", "sori", "koron", "other" };
		for (String name : names) {
			XML_ACCIDENTALS.add(name);
		}
		XML_ACCIDENTALS.lock();
	}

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
		char c = (char) (fontChar & 0xFFFF);
		if (font == null || !font.hasName(c)) {
			return "";
		}
		String name = font.getName(c);
		return XML_ACCIDENTALS.contains(name) ? name : "";
	}
}
