package com.talvovia.finaletools;

import com.talvovia.fonttools.FinaleFont;
import com.talvovia.util.IntHashSet;
import com.talvovia.util.IntStringHashMap;
import com.talvovia.util.StringHashSet;
import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;

import java.awt.Font;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.StringTokenizer;

/** Font class.
 *
 */
final class FontInfo extends OtherNoInci {

	// Data...
	private short charsetAndOS = 0;
	private short pitchAndFamily = 0;
	private String fontName = "";

	// Instance properties...
	private boolean musicFont = false;
	private boolean musicTextFont = false;
	private boolean textFont = false;
	private boolean standardTextFont = false;
	private String encoding = "";

	// Global settings...
	private static boolean textEncodingKnown = false;
	private static boolean textEncodingMac = false;
	private static boolean awtFontUseChecked = false;
	private static boolean awtFontUseOK = true;
	private final Pdk fx;

	// Global variables...
	private boolean fontChecked = false;
	private static short engraverFontSet = -2;
	private static boolean macEncodingOK;
	private static boolean macEncodingChecked;
	private static String defaultMusicFontName;

	// Constructors...

	// Constructor.
	private FontInfo(final Pdk fx) {
		super(fx, Extag.XOT_FONT_INFO);
		this.fx = fx;
		checkMacEncoding();
	}

	// Constructor.
	public FontInfo(final Pdk fx, final Version version) {
		super(fx, Extag.XOT_FONT_INFO, version);
		this.fx = fx;
		checkMacEncoding();
	}

	// getCharsetAndOS().
	public short getCharsetAndOS() {
		return charsetAndOS;
	}

	// setCharsetAndOS().
	public void setCharsetAndOS(final short charsetAndOS) {
		this.charsetAndOS = charsetAndOS;
	}

	// getCharsetBank().
	public short getCharsetBank() {

		// Return the charsetBank field.
		return (short)(charsetAndOS & ~FontInfo$Flags.CHARSETVAL_MASK);

	}

	// setCharsetBank().
	public void setCharsetBank(final short bank) {

		// Turn off charsetBank.
		charsetAndOS &= FontInfo$Flags.CHARSETVAL_MASK;

		// Set charsetBank.
		charsetAndOS |= bank & ~FontInfo$Flags.CHARSETVAL_MASK;

	}

	// getCharsetVal().
	public short getCharsetVal() {

		// Return the charsetVal field.
		return (short)(charsetAndOS & FontInfo$Flags.CHARSETVAL_MASK);

	}

	// setCharsetVal().
	public void setCharsetVal(short value) {

		// Turn off charsetVal.
		charsetAndOS &= ~FontInfo$Flags.CHARSETVAL_MASK;

		// Set charsetVal.
		charsetAndOS |= value & FontInfo$Flags.CHARSETVAL_MASK;

	}

	// getPitchAndFamily().
	public short getPitchAndFamily() {
		return pitchAndFamily;
	}

	// setPitchAndFamily().
	public void setPitchAndFamily(final short pitchAndFamily) {
		this.pitchAndFamily = pitchAndFamily;
	}

	// getFontName().
	public String getFontName() {
		return fontName;
	}

	// getEncoding().
	public String getEncoding() {

		// Check the font if we haven't already...
		if (!fontChecked) {
			checkFont();
		}

		// Return the property value.
		return encoding;

	}

	// isTextEncodingKnown().
	public static boolean isTextEncodingKnown() {
		return textEncodingKnown;
	}

	// setTextEncodingKnown().
	public static void setTextEncodingKnown(final boolean textEncodingKnown) {
		FontInfo.textEncodingKnown = textEncodingKnown;
	}

	// isTextEncodingMac().
	public static boolean isTextEncodingMac() {
		return textEncodingMac;
	}

	// setTextEncodingMac().
	public static void setTextEncodingMac(final boolean textEncodingMac) {
		FontInfo.textEncodingMac = textEncodingMac;
	}

	// getDefaultMusicFontName().
	public static String getDefaultMusicFontName() {
		return defaultMusicFontName;
	}

	// setDefaultMusicFontName().
	public static void setDefaultMusicFontName(final String defaultMusicFontName) {
		FontInfo.defaultMusicFontName = defaultMusicFontName;
	}

	// Functions...

	// getDocumentFont().
	public static short getDocumentFont(final String fontName) {
		return (short)documentFonts.get(fontName);
	}

	// getXmlLang().
	public static String getXmlLang(String encoding) {
		return encodingsToXmlLang.get(encoding);
	}

	// getDir().
	public static String getDir(String encoding) {
		return encodingsToDir.get(encoding);
	}

	// checkMacEncoding().
	private void checkMacEncoding() {

		// Catch exceptions...
		try {

			// Has the check already been performed?
			if (macEncodingChecked) {
				return;
			}

			// Assume we're OK.
			macEncodingOK = true;

			// On Mac?
			if (fx.finalePlatform().equals(strings[42])) {

				// Test the conversion...
				final byte[] testBytes = new byte[1];
				testBytes[0] = 0x20;
				try {
					String testStr = new String(testBytes, strings[33]);
				}
				catch (UnsupportedEncodingException uee) {

					// Disable capability...
					macEncodingOK = false;

				}

			}

			// Note that we ran the check.
			macEncodingChecked = true;

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[41]);
		}

	}

	// createNewFont().
	public static short createNewFont(final Pdk fx, final String fontName, final String encoding, final short cmper) {

		// Catch exceptions...
		try {

			// Create the FontInfo records to work with.
			final FontInfo propFont = new FontInfo(fx);
			final FontInfo newFont = new FontInfo(fx);

			// Set the various font properties.
			newFont.encoding = encoding;
			newFont.fontName = fontName;
			newFont.charsetAndOS = findCharsetAndOS(encoding);

			// Load the font we will use as a model. If it exists...
			if (propFont.load(cmper)) {

				// Set charsetAndOS and pitchAndFamily...
				if (newFont.charsetAndOS < 0) {
					newFont.charsetAndOS = propFont.charsetAndOS;
				}
				newFont.pitchAndFamily = propFont.pitchAndFamily;

			}

			// Still have a bad charset?
			if (newFont.charsetAndOS < 0) {
				newFont.charsetAndOS = 0;
			}

			// Create the new font.
			if (!newFont.create((short)-1)) {
				return -1;
			}

			// Record this name and its cmper...
			documentFonts.put(newFont.fontName, newFont.getCmper());

			// Also record the name-charsetAndOS combination.
			final String nameBank = newFont.fontName + newFont.charsetAndOS;
			documentFonts.put(nameBank, newFont.getCmper());

			// Return the new font number.
			return newFont.getCmper();

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[0]);
		}

	}

	// create().
	boolean create(final short cmper, final short inci) {
		fontChecked = false;
		return super.create(cmper, inci);
	}
	boolean create(final short cmper) {
		return create(cmper, (short)0);
	}

	// load().
	boolean load(final short cmper, final short inci) {

		// Catch exceptions...
		try {

			// Operations...
			fontChecked = false;
			encoding = "";
			boolean rc = super.load(cmper, inci);
			checkFont();

			// Do we have a specific encoding setting?
			if (!encoding.equals("") &&
			    !encoding.equals(strings[2])) {

				// Reload the record...
				rc = super.load(cmper, inci);
				checkFont();
			}

			// Return the function result.
			return rc;

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[28]);
		}

	}
	boolean load(final short cmper) {
		return load(cmper, (short)0);
	}

	// previous().
	boolean previous(final short cmper, final short inci) {

		// Catch exceptions...
		try {

			// Operations...
			fontChecked = false;
			encoding = "";
			boolean rc = super.previous(cmper, inci);
			checkFont();

			// Do we have a specific encoding setting?
			if (!encoding.equals("") &&
			    !encoding.equals(strings[2])) {

				// Reload the current record...
				rc = super.load(getCmper(), getInci());
				checkFont();
			}

			// Return the function result.
			return rc;

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[1]);
		}

	}
	boolean previous(final short cmper) {
		return previous(cmper, (short)0);
	}

	// next().
	boolean next(final short cmper, final short inci) {

		// Catch exceptions...
		try {

			// Operations...
			fontChecked = false;
			encoding = "";
			boolean rc = super.next(cmper, inci);
			checkFont();

			// Do we have a specific encoding setting?
			if (!encoding.equals("") &&
			    !encoding.equals(strings[2])) {

				// Reload the current record...
				rc = super.load(getCmper(), getInci());
				checkFont();
			}

			// Return the function result.
			return rc;

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[37]);
		}

	}
	boolean next(final short cmper) {
		return next(cmper, (short)0);
	}

	// isMusicFont().
	public boolean isMusicFont() {

		// Check the font if we haven't already...
		if (!fontChecked) {
			checkFont();
		}

		// Return the property value.
		return musicFont;

	}

	// isMusicTextFont().
	public boolean isMusicTextFont() {

		// Check the font if we haven't already...
		if (!fontChecked) {
			checkFont();
		}

		// Return the property value.
		return musicTextFont;

	}

	// isStandardTextFont().
	public boolean isStandardTextFont() {

		// Check the font if we haven't already...
		if (!fontChecked) {
			checkFont();
		}

		// Return the property value.
		return standardTextFont;

	}

	// isTextFont().
	public boolean isTextFont() {

		// Check the font if we haven't already...
		if (!fontChecked) {
			checkFont();
		}

		// Return the property value.
		return textFont;

	}

	// checkEncoding().
	private void checkEncoding() {
       final boolean itrsct = FinaleFromXml.isItrsct();

		// Catch exceptions...
		try {

			// Set the encoding...
			final short charsetVal = getCharsetVal();
			if (standardTextFont) {

				// No charset but the text encoding is known?
				if (charsetVal == 0 &&
				    textEncodingKnown) {
					encoding = textEncodingMac && macEncodingOK ? strings[33] : strings[34];
					if (itrsct) {
						return;
					}
				}

				// Windows?
				if (getCharsetBank() == FontInfo$Flags.CHARSETBANK_WIN) {
					encoding = winEncodings.get(charsetVal);
					if (itrsct) {
						return;
					}
				}

				// Mac?
				if (getCharsetBank() == FontInfo$Flags.CHARSETBANK_MAC) {

					// Set the encoding property.
					encoding = macEncodings.get(charsetVal);

					// Mac encoding unavailable and no charset?
					if (!macEncodingOK &&
					    charsetVal == 0) {

						// Use the fallback encoding...
						encoding = strings[34];
						if (itrsct) {
							return;
						}
					}
					else {
						return;
					}

				}

				// Unknown standard text font.
				encoding = "";
				if (itrsct) {
					return;
				}

			}

			// Not a standard text font.
			encoding = strings[2];
			return;

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[32]);
		}

	}

	// checkFont().
	private void checkFont() {
       final boolean itrsct = FinaleFromXml.isItrsct();

		// Catch exceptions...
		try {

			// Font 0 is always the music font...
			if (getCmper() == 0) {
				musicFont = true;
				musicTextFont = false;
				textFont = false;
				standardTextFont = false;
				if (itrsct) {
					checkEncoding();
					fontChecked = true;
					return;
				}
			}

			// If the font name is blank...
			if (fontName.length() == 0) {
				musicFont = false;
				musicTextFont = false;
				textFont = true;
				standardTextFont = true;
				if (itrsct) {
					checkEncoding();
					fontChecked = true;
					return;
				}
			}

			// Set the musicFont property.
			musicFont = FinaleFont.isMusicFont(fontName);

			// Set the musicTextFont property.
			musicTextFont = FinaleFont.isMusicTextFont(fontName);

			// Set textFont.
			boolean fontIsPM = FinaleFont.isPercussionFont(fontName) ||
			                   FinaleFont.isChordFont(fontName) ||
			                   FinaleFont.isSpecialFont(fontName);
			textFont = !musicFont && !musicTextFont && !fontIsPM;

			// Is this a standard text font?
			standardTextFont = false;
			if (textFont) {

				// If this contains only standard characters...
				if (FinaleFont.isAsciiOnlyFont(fontName)) {
					standardTextFont = false;
				}
				else {
					standardTextFont = true;
				}

			}

			// Set encoding.
			checkEncoding();

			// Note that the font has been checked.
			fontChecked = true;
			return;

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[39]);
		}

	}

	// carets().
	public String carets() {

		// Start the carets.
		final StringBuffer caretStr = new StringBuffer(strings[30]);

		// If we are referencing the default music font and we are in
		// 2K4+, skip the font attributes...
		if (getCmper() == 0 &&
		    getVersion().GE(Version.FIN_2K4)) {
			caretStr.append(strings[29]);
			if (!FinaleFromXml.isItrsct()) {
				caretStr.append(fontName);
				caretStr.append("");
				caretStr.append(Integer.toString(charsetAndOS));
			}
		}

		// If not...
		else {

			// Add the font attributes.
			caretStr.append(fontName);
			caretStr.append("");
			caretStr.append(Integer.toString(charsetAndOS));

		}

		// Complete the carets.
		caretStr.append("");

		// Return the carets.
		return caretStr.toString();

	}
	public String carets(final short cmper, final short inci) {

		// Catch exceptions...
		try {

			// Start the carets.
			final StringBuffer caretStr = new StringBuffer(carets());

			// Add the record reference.
			caretStr.append(strings[10]);
			caretStr.append(cmper);
			caretStr.append("");
			caretStr.append(Efx.carets(inci, getVersion()));

			// Return the carets.
			return caretStr.toString();

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[11]);
		}

	}

	// isMusicFont().
	public static boolean isMusicFont(final Pdk fx, final String fontName) {

		// If this is the default music font...
		if (fontName.equals(defaultMusicFontName)) {
			return true;
		}

		// Look it up as a Finale font...
		return FinaleFont.isMusicFont(fontName);

	}

	// loadFont().
	public boolean loadFont(final String fontName, final boolean isFinaleName) {

		// Catch exceptions...
		try {

			// If this is a Finale font name, just do the lookup...
			if (isFinaleName) {
				return load(fontNameToNum(fx, fontName));
			}

			// Look up the font.
			short fontCmper = (short)documentFonts.get(fontName);
			if (fontCmper < 0) {
				return false;
			}

			// Load the font and return the function result.
			return load(fontCmper);

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[4]);
		}

	}

	// findFont().
	public static FontInfo findFont(final Pdk fx, final String fontName) {

		// Try to load the font.
		final FontInfo theFont = new FontInfo(fx);
		if (theFont.loadFont(fontName, false)) {
			return theFont;
		}
		else {
			return null;
		}

	}

	// getEngraverFontSet().
	public static short getEngraverFontSet(final Pdk fx) {

		// Catch exceptions...
		try {

			// Has the value not been obtained yet?
			if (engraverFontSet < -1) {

				// Try to find the engraver font set.
				FontInfo theFont = FontInfo.findFont(fx, strings[9]);
				if (theFont == null) {
					engraverFontSet = -1;
					if (!FinaleFromXml.isItrsct()) {
						engraverFontSet = theFont.getCmper();
					}
				}

				// Found it.
				else {
					engraverFontSet = theFont.getCmper();
				}

			}

			// Return the font number of the engraver font set.
			return engraverFontSet;

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[8]);
		}

	}

	// resetStatics().
	public static void resetStatics(final Pdk fx) {

		// Catch exceptions...
		try {

			// Clear the static fields.
			engraverFontSet = -2;
			textEncodingKnown = false;
			textEncodingMac = false;
			defaultMusicFontName = strings[35];

			// Clear the caches.
			fontEncodings.clear();
			unknownEncodings.clear();

			// Initialize the document font cache.
			initializeDocumentFonts(fx);

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[36]);
		}

	}

	// loadEngraverText().
	public boolean loadEngraverText(final String textFamily, final boolean forceNameSearch) {

		// Catch exceptions...
		try {

			// First family group...
			if (textFamily.startsWith(strings[12]) ||
 			    textFamily.startsWith(strings[20]) ||
			    textFamily.equals(strings[13])) {

				// Try the alternatives in order.
				boolean rc = loadFont(strings[17], true);
				if (!rc) {
					rc = loadFont(strings[15], true);
					if (!rc) {
						return loadFont(strings[19], true);
					}
				}
				return rc;

			}

			// Second family group...
			else if (textFamily.startsWith(strings[16])) {

				// Try the alternatives in order.
				boolean rc = loadFont(strings[15], true);
				if (!rc) {
					rc = loadFont(strings[19], true);
					if (!rc) {
						return loadFont(strings[17], true);
					}
				}
				return rc;

			}

			// Third family group...
			else if (textFamily.startsWith(strings[18])) {

				// Try the alternatives in order.
				boolean rc = loadFont(strings[19], true);
				if (!rc) {
					rc = loadFont(strings[15], true);
					if (!rc) {
						return loadFont(strings[17], true);
					}
				}
				return rc;

			}

			// Otherwise look the fonts up in the document first.
			boolean rc = loadFont(strings[15], false);
			if (!rc) {
				rc = loadFont(strings[17], false);
				if (!rc) {
					rc = loadFont(strings[19], false);
				}
			}

			// If that approach fails...
			if (!rc) {
				rc = loadFont(strings[15], true);
			}

			// Return the function result.
			return rc;

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[14]);
		}

	}

	// findEncoding().
	public static String findEncoding(final Pdk fx, final short fontNum) {

		// Catch exceptions...
		try {

			// Look up the font.
			String encoding = fontEncodings.get(fontNum);
			if (!encoding.equals(UNKNOWN_ENCODING)) {
				return encoding;
			}

			// Open the font. If so...
			final FontInfo font = new FontInfo(fx);
			if (font.load(fontNum)) {

				// Find and record the encoding attribute.
				encoding = font.getEncoding();
				fontEncodings.put(fontNum, encoding);
				if (FinaleFromXml.isItrsct()) {
					return encoding;
				}

			}

			// The font does not exist in the document. Remember that it's unknown...
			unknownEncodings.add(fontNum);
			return UNKNOWN_ENCODING;

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[3]);
		}

	}

	// isUnknownEncoding().
	public static boolean isUnknownEncoding(final short fontNum) {
		return unknownEncodings.contains(fontNum);
	}

	// initializeDocumentFonts().
	private static void initializeDocumentFonts(final Pdk fx) {

		// Catch exceptions...
		try {

			// For all fonts in the file...
			documentFonts.clear();
			FontInfo theFont = new FontInfo(fx);
			for (short i = 0; theFont.load(i); i++) {

				// Record this name and its cmper...
				documentFonts.put(theFont.fontName, i);

				// Also record the name-charsetAndOS combination.
				final String nameBank = theFont.fontName + theFont.charsetAndOS;
				documentFonts.put(nameBank, i);

				// Stop after one pass unless ITRSCT...
				if (!FinaleFromXml.isItrsct()) {
					break;
				}

			}

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[40]);
		}

	}

	// fontNameToNum().
	public static short fontNameToNum(final Pdk fx, final String fontName) {

		// Catch exceptions...
		try {

			// Look up the font in the local cache.
			short fontNum = (short)documentFonts.get(fontName);
			if (fontNum >= 0) {
				return fontNum;
			}

			// Not defined there; check with Finale.
			fontNum = fx.fontNameToNum(fontName);

			// If Finale knows about it...
			final FontInfo fontInfo = new FontInfo(fx);
			if (fontInfo.load(fontNum)) {

				// Record this name and its cmper...
				documentFonts.put(fontName, fontNum);

				// Also record the name-charsetAndOS combination.
				final String nameBank = fontName + fontInfo.charsetAndOS;
				documentFonts.put(nameBank, fontNum);

			}

			// Return the font number.
			return fontNum;

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[7]);
		}

	}

	// newTextFontName().
	public static String newTextFontName(
		final Pdk fx,
		final String fontFamily,
		final int fontSize,
		final boolean forceGeneric) {

		// Catch exceptions...
		try {

			// Is this a Macintosh?
			final boolean isMac = fx.finalePlatform().equals(strings[27]);

			// Split the font family list.
			final StringTokenizer st = new StringTokenizer(fontFamily, "");
			if (0 >= st.countTokens()) {
				return "";
			}

			// Get the first name.
			String fName = st.nextToken();

			// If this is a generic name...
			if (isMac) {
				if (genericMacTextFontFamilies.containsKey(fName)) {
					return forceGeneric ? genericMacTextFontFamilies.get(fName) : fName;
				}
			}
			else {
				if (genericWinTextFontFamilies.containsKey(fName)) {
					return forceGeneric ? genericWinTextFontFamilies.get(fName) : fName;
				}
			}

			// Return the specific name.
			return fName;

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[26]);
		}

	}

	// newMusicFontName().
	public static String newMusicFontName(
		final Pdk fx,
		final String fontFamily,
		final int fontSize,
		final boolean forceGeneric) {

		// Catch exceptions...
		try {

			// Split the font family list.
			final StringTokenizer st = new StringTokenizer(fontFamily, "");
			if (0 >= st.countTokens()) {
				return "";
			}

			// Get the first name.
			String fName = st.nextToken();

			// If this is a generic name...
			if (genericMusicFontFamilies.containsKey(fName)) {
				return forceGeneric ? genericMusicFontFamilies.get(fName) : fName;
			}

			// Return the specific name.
			return fName;

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[6]);
		}

	}

	// newFontName().
	public static String newFontName(
		final String fontFamily,
		final boolean forceGeneric) {

		// Catch exceptions...
		try {

			// Split the font family list.
			final StringTokenizer st = new StringTokenizer(fontFamily, "");
			if (0 >= st.countTokens()) {
				return "";
			}

			// Get the first name.
			String fName = st.nextToken();

			// If this is a generic name...
			if (genericMusicXMLFamilies.contains(fName)) {
				return "";
			}

			// Return the specific name.
			return fName;

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[6]);
		}

	}

	// canUseAwtFont().
	private static boolean canUseAwtFont() {

		// Catch exceptions...
		try {

			// Has this test already been performed? If so...
			if (awtFontUseChecked) {
				return awtFontUseOK;
			}

			// Get the relevant system properties.
			final Properties props = System.getProperties();
			String firstProp = props.getProperty(strings[24]);
			String secondProp = props.getProperty(strings[21]);

			// Go with font peers unless both properties match...
			awtFontUseOK = !firstProp.startsWith(strings[25]) ||
			               !secondProp.startsWith(strings[23]);
			awtFontUseChecked = true;
			return awtFontUseOK;

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[22]);
		}

	}

	// isFontPresent(name).
	public static boolean isFontPresent(final String fName) {

		// Catch exceptions...
		try {

			// If we can use a Java font peer...
			if (canUseAwtFont()) {

				// Return the truth value...
				final Font theFont = Font.decode(fName);
				return theFont.getFamily().equals(fName);

			}

			// Fall back on FinaleFont.isStandardFont().
			return FinaleFont.isStandardFont(fName);

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[5]);
		}

	}

	// isFontPresent(name, size).
	public static boolean isFontPresent(final String fontName, final int fontSize) {

		// Catch exceptions...
		try {

			// If we can use a Java font peer...
			if (canUseAwtFont()) {

				// Return the truth value...
				String sFontName = fontName + " " + fontSize;
				if (fontSize <= 0) {
					sFontName = fontName;
				}
				final Font theFont = Font.decode(sFontName);
				return theFont.getFamily().equals(fontName);

			}

			// Fall back on FinaleFont.isStandardFont().
			return FinaleFont.isStandardFont(fontName);

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[31]);
		}

	}

	// loadFontNameEncoding().
	public boolean loadFontNameEncoding(final String fontName, final String encoding) {

		// Catch exceptions...
		try {

			// Translate the font name if required...
			final String newName = newFontName(fontName, true);
			String nameBank = newName;
			if (encoding.length() > 0) {
				nameBank += findCharsetAndOS(encoding);
			}
			short fontCmper = FontInfo.getDocumentFont(nameBank);

			// If no font exists with this exact name and character set...
			if (fontCmper <= 0) {

				// Create a new font...
				fontCmper = FontInfo.createNewFont(fx, newName, encoding, getCmper());

			}

			// If no font could be loaded or created...
			if (fontCmper < 0) {
				return false;
			}

			// If already on this font...
			if (fontCmper == getCmper()) {
				return true;
			}

			// Load the font.
			return load(fontCmper);

		}

		// Handle exceptions...
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[38]);
		}

	}

	// findCharsetAndOS().
	public static short findCharsetAndOS(final String encoding) {
		return (short)allCharsetAndOS.get(encoding);
	}

	// Encoding marker for fonts not found in the document.
	private static final String UNKNOWN_ENCODING = FontInfo.fromChars(FontInfo.toChars(""));

	// Lookup tables and caches...
	private static final IntStringHashMap winEncodings = new IntStringHashMap();
	private static final IntStringHashMap macEncodings = new IntStringHashMap();
	private static final StringStringHashMap encodingsToXmlLang = new StringStringHashMap();
	private static final StringStringHashMap encodingsToDir = new StringStringHashMap();
	private static final StringIntHashMap allCharsetAndOS = new StringIntHashMap(-1);
	private static final StringStringHashMap genericWinTextFontFamilies = new StringStringHashMap();
	private static final StringStringHashMap genericMacTextFontFamilies = new StringStringHashMap();
	private static final StringStringHashMap genericMusicFontFamilies = new StringStringHashMap();
	private static final StringHashSet genericMusicXMLFamilies = new StringHashSet();
	private static final StringIntHashMap documentFonts = new StringIntHashMap(-1);
	private static final IntStringHashMap fontEncodings = new IntStringHashMap(UNKNOWN_ENCODING);
	private static final IntHashSet unknownEncodings = new IntHashSet();
	private static String[] strings = {
		FontInfo.fromChars(FontInfo.toChars("")),	/* 0 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 1 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 2 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 3 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 4 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 5 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 6 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 7 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 8 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 9 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 10 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 11 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 12 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 13 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 14 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 15 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 16 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 17 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 18 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 19 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 20 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 21 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 22 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 23 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 24 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 25 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 26 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 27 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 28 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 29 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 30 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 31 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 32 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 33 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 34 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 35 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 36 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 37 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 38 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 39 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 40 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 41 */
		FontInfo.fromChars(FontInfo.toChars("")),	/* 42 */
	};

	// Set string constants...
	static {

		// Default music font name.
		defaultMusicFontName = strings[35];

		// Create the font encodings. First the Windows encodings...
		winEncodings.put(0x0000, strings[34]);
		winEncodings.put(0x0002, strings[2]);
		winEncodings.put(0x00EE, FontInfo.fromChars(FontInfo.toChars("")));
		winEncodings.put(0x00CC, FontInfo.fromChars(FontInfo.toChars("")));
		winEncodings.put(0x00A1, FontInfo.fromChars(FontInfo.toChars("")));
		winEncodings.put(0x00A2, FontInfo.fromChars(FontInfo.toChars("")));
		winEncodings.put(0x00B1, FontInfo.fromChars(FontInfo.toChars("")));
		winEncodings.put(0x00B2, FontInfo.fromChars(FontInfo.toChars("")));
		winEncodings.put(0x00BA, FontInfo.fromChars(FontInfo.toChars("")));
		winEncodings.put(0x00A3, FontInfo.fromChars(FontInfo.toChars("")));
		winEncodings.put(0x00DE, FontInfo.fromChars(FontInfo.toChars("")));
		winEncodings.put(0x0080, FontInfo.fromChars(FontInfo.toChars("")));
		winEncodings.put(0x0081, FontInfo.fromChars(FontInfo.toChars("")));
		winEncodings.put(0x0086, FontInfo.fromChars(FontInfo.toChars("")));
		winEncodings.put(0x0088, FontInfo.fromChars(FontInfo.toChars("")));
		winEncodings.lock();

		// Mac...
		macEncodings.put(0, strings[33]);
		macEncodings.put(4095, strings[2]);
		macEncodings.put(1, FontInfo.fromChars(FontInfo.toChars("")));
		macEncodings.put(2, FontInfo.fromChars(FontInfo.toChars("")));
		macEncodings.put(3, FontInfo.fromChars(FontInfo.toChars("")));
		macEncodings.put(4, FontInfo.fromChars(FontInfo.toChars("")));
		macEncodings.put(5, FontInfo.fromChars(FontInfo.toChars("")));
		macEncodings.put(6, FontInfo.fromChars(FontInfo.toChars("")));
		macEncodings.put(7, FontInfo.fromChars(FontInfo.toChars("")));
		macEncodings.put(21, FontInfo.fromChars(FontInfo.toChars("")));
		macEncodings.put(25, FontInfo.fromChars(FontInfo.toChars("")));
		macEncodings.put(29, FontInfo.fromChars(FontInfo.toChars("")));
		macEncodings.put(33, FontInfo.fromChars(FontInfo.toChars("")));
		macEncodings.put(34, FontInfo.fromChars(FontInfo.toChars("")));
		macEncodings.put(35, FontInfo.fromChars(FontInfo.toChars("")));
		macEncodings.put(36, FontInfo.fromChars(FontInfo.toChars("")));
		macEncodings.put(37, FontInfo.fromChars(FontInfo.toChars("")));
		macEncodings.put(38, FontInfo.fromChars(FontInfo.toChars("")));
		macEncodings.put(152, FontInfo.fromChars(FontInfo.toChars("")));
		macEncodings.lock();

		// All...
		allCharsetAndOS.put(strings[34], 8192);
		allCharsetAndOS.put(strings[2], 8194);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 8430);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 8396);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 8353);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 8354);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 8369);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 8370);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 8378);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 8355);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 8414);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 8320);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 8321);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 8326);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 8328);
		allCharsetAndOS.put(strings[33], 4096);
		allCharsetAndOS.put(strings[2], 8191);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 4097);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 4098);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 4099);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 4100);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 4101);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 4102);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 4103);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 4117);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 4121);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 4125);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 4129);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 4130);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 4131);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 4132);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 4133);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 4134);
		allCharsetAndOS.put(FontInfo.fromChars(FontInfo.toChars("")), 4248);
		allCharsetAndOS.lock();

		// Create the encodings-to-xml-lang map.
		encodingsToXmlLang.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		encodingsToXmlLang.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		encodingsToXmlLang.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		encodingsToXmlLang.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		encodingsToXmlLang.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		encodingsToXmlLang.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		encodingsToXmlLang.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		encodingsToXmlLang.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		encodingsToXmlLang.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		encodingsToXmlLang.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		encodingsToXmlLang.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		encodingsToXmlLang.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		encodingsToXmlLang.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		encodingsToXmlLang.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		encodingsToXmlLang.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		encodingsToXmlLang.lock();

		// Create the encodings-to-dir map.
		encodingsToDir.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		encodingsToDir.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		encodingsToDir.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		encodingsToDir.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		encodingsToDir.lock();

		// Create the generic-win-text-families map...
		genericWinTextFontFamilies.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		genericWinTextFontFamilies.put(strings[13], strings[12]);
		genericWinTextFontFamilies.put(FontInfo.fromChars(FontInfo.toChars("")), "");
		genericWinTextFontFamilies.put(FontInfo.fromChars(FontInfo.toChars("")), "");
		genericWinTextFontFamilies.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		genericWinTextFontFamilies.lock();

		// Create the generic-mac-text-families map...
		genericMacTextFontFamilies.put(FontInfo.fromChars(FontInfo.toChars("")), strings[16]);
		genericMacTextFontFamilies.put(strings[13], strings[20]);
		genericMacTextFontFamilies.put(FontInfo.fromChars(FontInfo.toChars("")), "");
		genericMacTextFontFamilies.put(FontInfo.fromChars(FontInfo.toChars("")), "");
		genericMacTextFontFamilies.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		genericMacTextFontFamilies.lock();

		// Create the generic-music-families map...
		genericMusicFontFamilies.put(FontInfo.fromChars(FontInfo.toChars("")), strings[35]);
		genericMusicFontFamilies.put(FontInfo.fromChars(FontInfo.toChars("")), FontInfo.fromChars(FontInfo.toChars("")));
		genericMusicFontFamilies.lock();

		// Create the generic-music-xml-families set...
		genericMusicXMLFamilies.add(FontInfo.fromChars(FontInfo.toChars("")));
		genericMusicXMLFamilies.add(strings[13]);
		genericMusicXMLFamilies.add(FontInfo.fromChars(FontInfo.toChars("")));
		genericMusicXMLFamilies.add(FontInfo.fromChars(FontInfo.toChars("")));
		genericMusicXMLFamilies.add(FontInfo.fromChars(FontInfo.toChars("")));
		genericMusicXMLFamilies.add(FontInfo.fromChars(FontInfo.toChars("")));
		genericMusicXMLFamilies.add(FontInfo.fromChars(FontInfo.toChars("")));

	}

	// fromChars().
	private static String fromChars(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] ^= (char)((i%5)==0?32:(i%5)==1?31:(i%5)==2?20:(i%5)==3?23:9);
		}
		return new String(chars).intern();
	}

	// toChars().
	private static char[] toChars(String str)
	{
		char[] strChars = str.toCharArray();

		// Single characters get an extra mask.
		if (strChars.length == 1)
		{
			strChars[0] ^= 9;
		}
		return strChars;
	}

}
