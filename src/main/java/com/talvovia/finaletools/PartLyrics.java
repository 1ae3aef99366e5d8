package com.talvovia.finaletools;

import org.w3c.dom.Element;

/**
 * The lyrics of a part: the syllable a MusicXML lyric gives, as a lyric text
 * of the document holds it.
 */
final class PartLyrics {

    private static final String TEXT = "text";
    private static final String ELISION = "elision";

    /**
     * A lyric text separates its syllables by spaces and hyphens: spaces
     * within a syllable, and the joins of elided syllables, are hard spaces.
     */
    private static final char HARD_SPACE = '\u00A0';

    private PartLyrics() {
    }

    /**
     * The syllable of a lyric: its texts, elided ones joined by the elision's
     * text (a hard space where it has none), without the hyphen that joins it
     * to the next syllable. A lyric without text (an extension, humming,
     * laughing) gives an empty string.
     *
     * @param lyric the lyric element
     * @param font the lyric font in force, or null: where given, a text in
     *            another font (family, size, style, weight) is preceded by the
     *            caret commands of its font and followed by those of this one
     *            (from FIN_2K4)
     * @param encoding null, or where the encoding of the syllable is put
     */
    static String getLyricText(Pdk fx, Version version, Element lyric,
            DefaultFontPrefs font, StringBuffer encoding) {
        StringBuffer sb = new StringBuffer();
        // Caret font commands are written only where a lyric font is given and the document is
        // FIN_2K4 or later.
        boolean carets = font != null && version.GE(Version.FIN_2K4);
        String join = null;
        for (Element e = DomTools.getFirstChild(lyric); e != null; e = DomTools.nextElementSibling(e)) {
            if (e.getTagName().equals(ELISION)) {
                String text = e.getTextContent();
                // An elision with blank text joins by a hard space, otherwise its text is kept
                // untrimmed. An elision before the first text is dropped, since no text precedes
                // it to join.
                join = text.trim().length() > 0 ? text : String.valueOf(HARD_SPACE);
            } else if (e.getTagName().equals(TEXT)) {
                // Inner spaces become hard so the lyric text does not split the syllable. A blank
                // text adds nothing and leaves a pending join for the next text.
                String text = e.getTextContent().trim().replace(' ', HARD_SPACE);
                if (text.length() == 0) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(join == null ? String.valueOf(HARD_SPACE) : join);
                }
                // An elision joins only the text that follows it.
                join = null;
                DefaultFontPrefs own = carets ? textFont(fx, version, e, font) : null;
                if (own != null) {
                    // The text's own font carets, the syllable, then the lyric font's carets, so
                    // the font switches back after it.
                    sb.append(own.carets()).append(text).append(font.carets());
                } else {
                    sb.append(text);
                }
            }
        }
        String syllable = sb.toString();
        if (encoding != null) {
            // Cleared first, so an empty syllable leaves an empty encoding.
            encoding.setLength(0);
            if (syllable.length() > 0) {
                encoding.append(new CharsetChooser(fx).getEncoding(syllable));
            }
        }
        return syllable;
    }

    /** The font of a text where it differs from the lyric font; else null. */
    private static DefaultFontPrefs textFont(Pdk fx, Version version, Element text,
            DefaultFontPrefs font) {
        DefaultFontPrefs own = new DefaultFontPrefs(fx, version);
        // Starts from the lyric font, so whatever the text element leaves unset stays the lyric
        // font's.
        own.copyFrom(font);
        Layout.loadFont(text, own);
        return own.fontMatches(font) ? null : own;
    }
}
