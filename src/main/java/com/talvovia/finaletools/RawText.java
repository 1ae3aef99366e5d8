/*
 * Models one text record of a Pdk, identified by an Extag and a number, with its text, encoding
 * and font attributes; create, load, save, delete and previous/next stepping all hand the object
 * to the Pdk, which fills or stores its fields. toString turns raw text into display text by
 * scanning for carets: insertValue resolves commands from the caretCommands table and from static
 * header strings shared by every instance, and other commands go to the Pdk's parseCaretCommand.
 * Static helpers build throwaway instances to parse, enumerate, delete or create records.
 */
package com.talvovia.finaletools;

import com.talvovia.util.StringStringHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class RawText {

    private short rawTextNumber = 0;

    public short getRawTextNumber() {
        return rawTextNumber;
    }

    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Static blocks run before any instance exists, so strings[4] is already set when this default
     * is taken.
     */
    private String encoding = strings[4];

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    private short font = 0;

    public short getFont() {
        return font;
    }

    private short size = 0;

    public short getSize() {
        return size;
    }

    private short efx = 0;

    public short getEfx() {
        return efx;
    }

    private int red = 0;

    public int getRed() {
        return red;
    }

    private int green = 0;

    public int getGreen() {
        return green;
    }

    private int blue = 0;

    public int getBlue() {
        return blue;
    }

    private int tracking = 0;

    public int getTracking() {
        return tracking;
    }

    private int baselineShift = 0;

    public int getBaselineShift() {
        return baselineShift;
    }

    private int superscript = 0;

    public int getSuperscript() {
        return superscript;
    }

    private boolean singleCaret = false;

    public boolean isSingleCaret() {
        return singleCaret;
    }

    /**
     * Set by insertValue to the length of the caret command it matched, or 0 when nothing matched;
     * toString relies on it to know how far to skip past a command.
     */
    private int insertLength = 0;

    public int getInsertLength() {
        return insertLength;
    }

    private final Extag tag;
    private final Pdk fx;
    private final Version version;

    private final int tagValue;

    /**
     * Title, composer and the other header strings below are class-wide, so a refresh by one
     * instance is seen by all; checkHeaderEncoding and the static setters are the only writers
     * shown.
     */
    static private String titleText = "";

    public static String getTitleText() {
        return titleText;
    }

    public static void setTitleText(String titleText) {
        RawText.titleText = titleText;
    }

    static private String composerText = "";

    public static String getComposerText() {
        return composerText;
    }

    public static void setComposerText(String composerText) {
        RawText.composerText = composerText;
    }

    static private String copyrightText = "";

    public static String getCopyrightText() {
        return copyrightText;
    }

    public static void setCopyrightText(String copyrightText) {
        RawText.copyrightText = copyrightText;
    }

    static private String descriptionText = "";

    public static String getDescriptionText() {
        return descriptionText;
    }

    public static void setDescriptionText(String descriptionText) {
        RawText.descriptionText = descriptionText;
    }

    static private String partnameText = "";

    public static String getPartnameText() {
        return partnameText;
    }

    public static void setPartnameText(String partnameText) {
        RawText.partnameText = partnameText;
    }

    static private String lyricistText = "";

    public static String getLyricistText() {
        return lyricistText;
    }

    public static void setLyricistText(String lyricistText) {
        RawText.lyricistText = lyricistText;
    }

    static private String arrangerText = "";

    public static String getArrangerText() {
        return arrangerText;
    }

    public static void setArrangerText(String arrangerText) {
        RawText.arrangerText = arrangerText;
    }

    static private String subtitleText = "";

    public static String getSubtitleText() {
        return subtitleText;
    }

    public static void setSubtitleText(String subtitleText) {
        RawText.subtitleText = subtitleText;
    }

    /**
     * Encoding the cached header strings were last loaded under; checkHeaderEncoding reloads them
     * only when an instance's encoding differs from this.
     */
    static private String headerEncoding = "";

    public static String getHeaderEncoding() {
        return headerEncoding;
    }

    public static void setHeaderEncoding(String headerEncoding) {
        RawText.headerEncoding = headerEncoding;
    }

    /**
     * Per-field encodings; getFileInfo records here the encoding each file-info record was loaded
     * with, chosen by its FileInfoID.
     */
    static private String partnameEncoding = "";

    static private String titleEncoding = "";

    static private String composerEncoding = "";

    static private String copyrightEncoding = "";

    static private String descriptionEncoding = "";

    static private String lyricistEncoding = "";

    static private String arrangerEncoding = "";

    static private String subtitleEncoding = "";

    /**
     * These insert constants are also used as keys in caretCommands, each mapped to itself, which
     * is how insertValue tells inserts from literal replacements.
     */
    static public final String COPYRIGHT_INSERT = charsToString(xorChars(""));
    static public final String PARTNAME_INSERT = charsToString(xorChars(""));
    static public final String ARRANGER_INSERT = charsToString(xorChars(""));
    static public final String LYRICIST_INSERT = charsToString(xorChars(""));
    static public final String DESCRIPTION_INSERT = charsToString(xorChars(""));
    static public final String VALUE_INSERT = charsToString(xorChars(""));
    static public final String CONTROL_INSERT = charsToString(xorChars(""));
    static public final String SUBTITLE_INSERT = charsToString(xorChars(""));
    static public final String COMPOSER_INSERT = charsToString(xorChars(""));
    static public final String TITLE_INSERT = charsToString(xorChars(""));
    public static final char UNDERTIE = '\u203F';
    public static final char SOFT_HYPHEN = '\u00AD';
    public static final char HARD_SPACE = '\u00A0';

    /**
     * Maps a caret command to its replacement: an empty value yields nothing, a value equal to its
     * key marks an insert that insertValue resolves itself, and any other value is returned as
     * literal replacement text. lock() is called after all entries are added.
     */
    private static StringStringHashMap caretCommands = new StringStringHashMap();
    static {
        caretCommands.put(charsToString(xorChars("")), "");
        caretCommands.put(charsToString(xorChars("")), "");
        caretCommands.put(charsToString(xorChars("")), charsToString(xorChars("")));
        caretCommands.put(charsToString(xorChars("")), charsToString(xorChars("")));
        caretCommands.put(charsToString(xorChars("")), "");
        caretCommands.put(charsToString(xorChars("")), "");
        caretCommands.put(VALUE_INSERT, VALUE_INSERT);
        caretCommands.put(CONTROL_INSERT, CONTROL_INSERT);
        caretCommands.put(TITLE_INSERT, TITLE_INSERT);
        caretCommands.put(COMPOSER_INSERT, COMPOSER_INSERT);
        caretCommands.put(COPYRIGHT_INSERT, COPYRIGHT_INSERT);
        caretCommands.put(DESCRIPTION_INSERT, DESCRIPTION_INSERT);
        caretCommands.put(PARTNAME_INSERT, PARTNAME_INSERT);
        caretCommands.put(LYRICIST_INSERT, LYRICIST_INSERT);
        caretCommands.put(ARRANGER_INSERT, ARRANGER_INSERT);
        caretCommands.put(SUBTITLE_INSERT, SUBTITLE_INSERT);
        caretCommands.put(charsToString(xorChars("")), "");
        caretCommands.put(charsToString(xorChars("")), "");
        caretCommands.put(charsToString(xorChars("")), "");
        caretCommands.lock();
    }

    /**
     * Lookup from a combined int tag value to the Extag constants this class accepts for text
     * records; wrapped as unmodifiable once filled.
     */
    private static Map tags = new HashMap();
    static {
        tags.put(new Integer(Extag.TX_TEXT_BLOCK.getValue()), Extag.TX_TEXT_BLOCK);
        tags.put(new Integer(Extag.TX_TEXT_EXPRESSION.getValue()), Extag.TX_TEXT_EXPRESSION);
        tags.put(new Integer(Extag.TX_SMART_SHAPE.getValue()), Extag.TX_SMART_SHAPE);
        tags.put(new Integer(Extag.TX_FILE_INFO.getValue()), Extag.TX_FILE_INFO);
        tags.put(new Integer(Extag.TX_VERSE_LYRIC.getValue()), Extag.TX_VERSE_LYRIC);
        tags.put(new Integer(Extag.TX_SECTION_LYRIC.getValue()), Extag.TX_SECTION_LYRIC);
        tags.put(new Integer(Extag.TX_CHORUS_LYRIC.getValue()), Extag.TX_CHORUS_LYRIC);
        tags = Collections.unmodifiableMap(tags);
    }

    /**
     * strings[4] is the default encoding; the other entries are the message text passed to
     * DoletRuntimeException by the methods that wrap exceptions.
     */
    static private String[] strings;
    static {
        String[] a = new String[8];
        a[0] = charsToString(xorChars(""));
        a[1] = charsToString(xorChars(""));
        a[2] = charsToString(xorChars(""));
        a[3] = charsToString(xorChars(""));
        a[4] = charsToString(xorChars(""));
        a[5] = charsToString(xorChars(""));
        a[6] = charsToString(xorChars(""));
        a[7] = charsToString(xorChars(""));
        strings = a;
    }

    public RawText(Pdk fx, Version version, Extag tag) {
        this.fx = fx;
        this.version = version;
        this.tag = tag;
        tagValue = tag.getValue();
    }

    public RawText(Pdk fx, Version version, short id) {
        this.fx = fx;
        this.version = version;
        // Packs Etag.TEXT's value into the upper 16 bits and the id into the lower 16, so a record
        // id is turned into a full tag value; a combination not in tags falls back to
        // TX_TEXT_BLOCK.
        Integer tv = new Integer(((Etag.TEXT.getValue() << 16) | (int) id));
        if (tags.containsKey(tv))
            this.tag = (Extag) tags.get(tv);
        else
            this.tag = Extag.TX_TEXT_BLOCK;
        tagValue = tag.getValue();
    }

    boolean create(short n) {
        return fx.createRawText(this, n);
    }

    boolean load(short n) {
        // Passes 0 as the last argument, while previous and next pass -1 and 1 to the same
        // loadRawText call.
        return fx.loadRawText(this, n, 0);
    }

    boolean save() {
        return fx.saveRawText(this);
    }

    boolean delete() {
        return fx.deleteRawText(this);
    }

    boolean previous(short n) {
        return fx.loadRawText(this, n, -1);
    }

    boolean next(short n) {
        return fx.loadRawText(this, n, 1);
    }

    private void checkHeaderEncoding() {
        try {
            if (version.LT(Version.FIN_2K1) || version.GE(Version.FIN_2K8))
                return;
            if (!RawText.headerEncoding.equals(encoding)) {
                Header h = new Header(fx, version);
                h.setEncoding(encoding);
                if (h.load()) {
                    titleText = h.getTitle();
                    composerText = h.getComposer();
                    copyrightText = h.getUserCopyright();
                    descriptionText = h.getDescription();
                    if (descriptionText == null)
                        descriptionText = "";
                    headerEncoding = encoding;
                }
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[5]);
        }
    }

    private void checkFileInfoEncoding(short fileInfoID) {
        switch (fileInfoID) {
        case FileInfoID.TITLE:
            break;
        case FileInfoID.COMPOSER:
            break;
        case FileInfoID.COPYRIGHT:
            break;
        case FileInfoID.DESCRIPTION:
            break;
        case FileInfoID.LYRICIST:
            break;
        case FileInfoID.ARRANGER:
            break;
        case FileInfoID.SUBTITLE:
            break;
        default:
            break;
        }
    }

    /**
     * Record ids for the file-info fields, used by getFileInfo to pick which per-field encoding to
     * record.
     */
    interface FileInfoID {
        short TITLE = 1;
        short COMPOSER = 2;
        short COPYRIGHT = 3;
        short DESCRIPTION = 4;
        short LYRICIST = 5;
        short ARRANGER = 6;
        short SUBTITLE = 7;
    }

    public String parseCaretCommand(String text) {
        return fx.parseCaretCommand(this, text);
    }

    public boolean any() {
        return fx.anyRawText(this);
    }

    /**
     * @param expression
     *            may be <code>null</code>, in which case special Finale
     *            auxdata are ignored
     * @param text
     *            raw text that may or may not start with a caret
     * 
     * @return replacement for the caret command at the start of the text, or
     *         an empty string
     */

    public String insertValue(String text, Expression expression) {
        try {
            // Reset first so every early return leaves insertLength at 0, which toString reads as
            // no match.
            insertLength = 0;
            if (text.length() == 0)
                return "";
            else if (text.charAt(0) != '^')
                return "";
            int n = text.indexOf("");
            if (n < 0)
                return "";
            // The command runs from the caret through index n inclusive.
            String caretCommand = text.substring(0, n + 1);
            String parsedCommand = caretCommands.get(caretCommand);
            if (parsedCommand.length() == 0)
                return "";
            else if (parsedCommand.equals(caretCommand)) {
                if (parsedCommand.equals(TITLE_INSERT)) {
                    insertLength = caretCommand.length();
                    checkHeaderEncoding();
                    return titleText;
                } else if (parsedCommand.equals(COMPOSER_INSERT)) {
                    insertLength = caretCommand.length();
                    checkHeaderEncoding();
                    return composerText;
                } else if (parsedCommand.equals(COPYRIGHT_INSERT)) {
                    insertLength = caretCommand.length();
                    checkHeaderEncoding();
                    return copyrightText;
                } else if (parsedCommand.equals(DESCRIPTION_INSERT)) {
                    insertLength = caretCommand.length();
                    checkHeaderEncoding();
                    return descriptionText;
                } else if (parsedCommand.equals(PARTNAME_INSERT)) {
                    insertLength = caretCommand.length();
                    checkHeaderEncoding();
                    return partnameText;
                } else if (parsedCommand.equals(LYRICIST_INSERT)) {
                    insertLength = caretCommand.length();
                    return lyricistText;
                } else if (parsedCommand.equals(ARRANGER_INSERT)) {
                    insertLength = caretCommand.length();
                    return arrangerText;
                } else if (parsedCommand.equals(SUBTITLE_INSERT)) {
                    insertLength = caretCommand.length();
                    return subtitleText;
                } else if (expression != null) {
                    if (parsedCommand.equals(VALUE_INSERT)) {
                        insertLength = caretCommand.length();
                        return Short.toString(expression.getValue());
                    } else if (parsedCommand.equals(CONTROL_INSERT)) {
                        insertLength = caretCommand.length();
                        return Short.toString(expression.getAuxdata1());
                    } else
                        return "";
                } else
                    // leave text argument unchanged
                    return "";
            } else {
                // Literal replacement: the mapped text stands in for the whole command.
                insertLength = caretCommand.length();
                return parsedCommand;
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[2]);
        }
    }

    public String insertValue(String text) {
        // Without an expression, value and control inserts return an empty string with
        // insertLength 0.
        return insertValue(text, (Expression) null);
    }

    /**
     * Copies plain text up to each caret, then tries insertValue; on a match it appends the
     * replacement and skips insertLength chars, else the Pdk parses the command and returns the
     * text to continue from. For example, with a caret at index 2 and insertLength 5, the first 2
     * chars are copied, then the replacement, and scanning resumes at t.substring(5). Exceptions
     * are rethrown wrapped with strings[7].
     */
    public String toString() {
        try {
            if (text.length() == 0)
                return "";
            String t = text;
            StringBuffer sb = new StringBuffer(text.length());
            boolean eol = false;
            // Ensures the text is reloaded in the font's encoding at most once per call, so a
            // mismatch cannot cause endless reloading.
            boolean badFontCheck = false;
            while (!eol) {
                // Snapshot of t at the start of this pass, compared after parsing to detect that
                // no progress was made.
                String localT = t;
                int caretIndex = t.indexOf('^');
                if (caretIndex < 0) {
                    sb.append(t);
                    eol = true;
                    continue;
                } else if (caretIndex > 0) {
                    sb.append(t.substring(0, caretIndex));
                    t = t.substring(caretIndex);
                }
                String inserted = insertValue(t);
                if (insertLength > 0) {
                    sb.append(inserted);
                    t = t.substring(insertLength);
                } else {
                    String caretText = t;
                    t = fx.parseCaretCommand(this, caretText);
                    // If parsing returned the text unchanged, scanning stops here, since another
                    // pass would see the same caret forever.
                    if (t.equals(localT) || t.equals(caretText)) {
                        t = "";
                        eol = true;
                    }
                    String fontEncoding = FontInfo.findEncoding(fx, font);
                    // A known font encoding that differs from the current one replaces it; the
                    // reload below only happens while nothing has been output yet.
                    if (!FontInfo.isUnknownEncoding(font) && !encoding.equals(fontEncoding)) {
                        encoding = fontEncoding;
                        // reload the text once, now in the font's encoding
                        if (sb.length() == 0) {
                            if (!badFontCheck) {
                                load(rawTextNumber);
                                badFontCheck = true;
                                // load has refreshed text, so the scan restarts from its beginning
                                // with an empty buffer.
                                t = text;
                                eol = false;
                                continue;
                            }
                        }
                    }
                    if (singleCaret)
                        sb.append("");
                    else if (font == FontInfo.getEngraverFontSet(fx) && t.length() > 0 && t.charAt(0) == 'I') {
                        sb.append(UNDERTIE);
                        t = t.substring(1);
                    }
                }
            }
            return sb.toString();
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[7]);
        }
    }

    /**
     * Loads record id of the given tag with the encoding cleared first, then returns its parsed
     * text; errors are wrapped with strings[1].
     */
    static String getParsedText(Pdk fx, Version version, Extag tag, short id) {
        try {
            RawText rawText = new RawText(fx, version, tag);
            rawText.encoding = "";
            rawText.load(id);
            return rawText.toString();
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[1]);
        }
    }

    /**
     * Same as above, but the tag is derived from the id through the id-based constructor.
     */
    static String getParsedText(Pdk fx, Version version, short fileInfoID, short id) {
        try {
            RawText rawText = new RawText(fx, version, fileInfoID);
            rawText.encoding = "";
            rawText.load(id);
            return rawText.toString();
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[1]);
        }
    }

    /**
     * Parses the given text in the given encoding without loading anything from the Pdk.
     */
    static String getParsedText(Pdk fx, Version version, Extag tag, String text, String encoding) {
        try {
            RawText rawText = new RawText(fx, version, tag);
            rawText.encoding = encoding;
            rawText.text = text;
            return rawText.toString();
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[1]);
        }
    }

    /**
     * Walks the records with next, starting from 0 and then from each loaded record's number,
     * deleting each one; the loop ends when next reports no further record, whatever delete
     * returned.
     */
    public static void deleteAll(Pdk fx, Version version, Extag tag) {
        try {
            RawText rawText = new RawText(fx, version, tag);
            short n = 0;
            while (true) {
                if (rawText.next(n))
                    n = rawText.getRawTextNumber();
                else
                    break;
                boolean success = rawText.delete();
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[6]);
        }
    }

    /**
     * Returns null for versions before FIN_2K8 or when the Pdk fails to create record id.
     */
    public static RawText createFileInfo(Pdk fx, Version version, short id, String text, String encoding) {
        try {
            if (version.LT(Version.FIN_2K8))
                return null;
            RawText rawText = new RawText(fx, version, Extag.TX_FILE_INFO);
            rawText.setText(text);
            rawText.setEncoding(encoding);
            return rawText.create(id) ? rawText : null;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[3]);
        }
    }

    /**
     * Returns an empty string before FIN_2K8 or when loading fails; otherwise records the encoding
     * used in the per-field static chosen by id, and an unknown id just returns the parsed text.
     */
    public static String getFileInfo(Pdk fx, Version version, short id) {
        try {
            if (version.LT(Version.FIN_2K8))
                return "";
            RawText rawText;
            rawText = new RawText(fx, version, Extag.TX_FILE_INFO);
            if (!rawText.load(id))
                return "";
            String parsed = rawText.toString();
            switch (id) {
            case FileInfoID.TITLE:
                titleEncoding = rawText.encoding;
                return parsed;
            case FileInfoID.COMPOSER:
                composerEncoding = rawText.encoding;
                return parsed;
            case FileInfoID.COPYRIGHT:
                copyrightEncoding = rawText.encoding;
                return parsed;
            case FileInfoID.DESCRIPTION:
                descriptionEncoding = rawText.encoding;
                return parsed;
            case FileInfoID.LYRICIST:
                lyricistEncoding = rawText.encoding;
                return parsed;
            case FileInfoID.ARRANGER:
                arrangerEncoding = rawText.encoding;
                return parsed;
            case FileInfoID.SUBTITLE:
                subtitleEncoding = rawText.encoding;
                return parsed;
            }
            return parsed;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[0]);
        }
    }

    // first decoding step of an obfuscated string constant
    private static char[] xorChars(String s) {
        char[] cs = s.toCharArray();
        // Only a one-char array is changed here, with a single XOR; other lengths pass through
        // unchanged.
        if (cs.length == 1)
            cs[0] ^= 0x76;
        return cs;
    }

    // second decoding step of an obfuscated string constant
    private static String charsToString(char[] cs) {
        // XORs each char with a key picked by index modulo 5, then interns the result so equal
        // strings share one instance.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 3;
                break;
            case 1:
                key = 41;
                break;
            case 2:
                key = 19;
                break;
            case 3:
                key = 56;
                break;
            default:
                key = 118;
                break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

}
