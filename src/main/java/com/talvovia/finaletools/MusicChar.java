package com.talvovia.finaletools;

import com.talvovia.fonttools.FinaleFont;
import com.talvovia.fonttools.MusicFont;
import com.talvovia.fonttools.MusicTextFont;
import com.talvovia.fonttools.TextFont;
import com.talvovia.util.StringHashSet;
import com.talvovia.util.StringStringHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Music character name and parent information.
 */
final class MusicChar {
	/** The parent element created for this character, or null. */
    private Element xmlParent = null;
    /** The full element representing this character. */
    private Element element = null;
    /** A second element placed beside it under the parent, in some cases. */
    private Element element2 = null;
    /** The information bits for this character. */
    private String   parent = "";
    private String   name = "";
    private final Pdk fx;
    /** Known metronome directions. */
    private static final StringStringHashMap metronomeDirectionNames = new StringStringHashMap();
    /** Known metronome directions. */
    private static final StringStringHashMap metronomeDirectionTexts = new StringStringHashMap();
	private static final StringHashSet metronomeBeatUnits = new StringHashSet();
	/** Encoded string table, decoded when the class is loaded. */
	private static String[] strs = {
		/*   0 */ decodeText(decodeChars("")),
		/*   1 */ decodeText(decodeChars("")),
		/*   2 */ decodeText(decodeChars("")),

		/*   3 */ decodeText(decodeChars("")),

		/*   4 */ decodeText(decodeChars("")),
		/*   5 */ decodeText(decodeChars("")),

		/*   6 */ decodeText(decodeChars("")),
		/*   7 */ decodeText(decodeChars("")),
		/*   8 */ decodeText(decodeChars("")),
		/*   9 */ decodeText(decodeChars("")),
		/*  10 */ decodeText(decodeChars("")),
		/*  11 */ decodeText(decodeChars("")),
		/*  12 */ decodeText(decodeChars("")),
		/*  13 */ decodeText(decodeChars("")),
		/*  14 */ decodeText(decodeChars("")),
		/*  15 */ decodeText(decodeChars("")),
		/*  16 */ decodeText(decodeChars("")),
		/*  17 */ decodeText(decodeChars("")),
		/*  18 */ decodeText(decodeChars("")),

		/*  19 */ decodeText(decodeChars("")),
		/*  20 */ decodeText(decodeChars("")),
		/*  21 */ decodeText(decodeChars("")),
		/*  22 */ decodeText(decodeChars("")),
		/*  23 */ decodeText(decodeChars("")),
		/*  24 */ decodeText(decodeChars("")),
		/*  25 */ decodeText(decodeChars("")),
		/*  26 */ decodeText(decodeChars("")),
		/*  27 */ decodeText(decodeChars("")),
		/*  28 */ decodeText(decodeChars("")),
		/*  29 */ decodeText(decodeChars("")),
		/*  30 */ decodeText(decodeChars("")),
		/*  31 */ decodeText(decodeChars("")),
		/*  32 */ decodeText(decodeChars("")),
		/*  33 */ decodeText(decodeChars("")),
		/*  34 */ decodeText(decodeChars("")),
		/*  35 */ decodeText(decodeChars("")),
		/*  36 */ decodeText(decodeChars("")),
		/*  37 */ decodeText(decodeChars("")),
		/*  38 */ decodeText(decodeChars("")),
		/*  39 */ decodeText(decodeChars("")),
		/*  40 */ decodeText(decodeChars("")),
		/*  41 */ decodeText(decodeChars("")),
		/*  42 */ decodeText(decodeChars("")),
		/*  43 */ decodeText(decodeChars("")),
		/*  44 */ decodeText(decodeChars("")),
		/*  45 */ decodeText(decodeChars("")),
		/*  46 */ decodeText(decodeChars("")),
		/*  47 */ decodeText(decodeChars("")),
		/*  48 */ decodeText(decodeChars("")),
		/*  49 */ decodeText(decodeChars("")),
		/*  50 */ decodeText(decodeChars("")),
		/*  51 */ decodeText(decodeChars("")),
		/*  52 */ decodeText(decodeChars("")),
		/*  53 */ decodeText(decodeChars("")),
		/*  54 */ decodeText(decodeChars("")),
		/*  55 */ decodeText(decodeChars("")),
		/*  56 */ decodeText(decodeChars("")),
		/*  57 */ decodeText(decodeChars("")),
		/*  58 */ decodeText(decodeChars("")),
		/*  59 */ decodeText(decodeChars("")),
		/*  60 */ decodeText(decodeChars("")),
		/*  61 */ decodeText(decodeChars("")),
		/*  62 */ decodeText(decodeChars("")),
		/*  63 */ decodeText(decodeChars("")),
	};
    static { // static initializer to set up some of the data we just defined...
        metronomeDirectionNames.put(decodeText(decodeChars("")), strs[16]);
        metronomeDirectionTexts.put(decodeText(decodeChars("")), Character.toString((char)0xA0));
        metronomeDirectionNames.put(decodeText(decodeChars("")), strs[16]);
        metronomeDirectionTexts.put(decodeText(decodeChars("")), "");
        metronomeDirectionNames.put(decodeText(decodeChars("")), strs[16]);
        metronomeDirectionTexts.put(decodeText(decodeChars("")), "");
        metronomeDirectionNames.put(decodeText(decodeChars("")), strs[51]);
        metronomeDirectionTexts.put(decodeText(decodeChars("")), decodeText(decodeChars("")));
        metronomeBeatUnits.add(decodeText(decodeChars("")));
        metronomeDirectionNames.put(decodeText(decodeChars("")), strs[51]);
        metronomeDirectionTexts.put(decodeText(decodeChars("")), decodeText(decodeChars("")));
        metronomeBeatUnits.add(decodeText(decodeChars("")));
        metronomeDirectionNames.put(decodeText(decodeChars("")), strs[51]);
        metronomeDirectionTexts.put(decodeText(decodeChars("")), decodeText(decodeChars("")));
        metronomeBeatUnits.add(decodeText(decodeChars("")));
        metronomeDirectionNames.put(decodeText(decodeChars("")), strs[51]);
        metronomeDirectionTexts.put(decodeText(decodeChars("")), decodeText(decodeChars("")));
        metronomeBeatUnits.add(decodeText(decodeChars("")));
        metronomeDirectionNames.put(decodeText(decodeChars("")), strs[51]);
        metronomeDirectionTexts.put(decodeText(decodeChars("")), decodeText(decodeChars("")));
        metronomeBeatUnits.add(decodeText(decodeChars("")));
        metronomeDirectionNames.put(decodeText(decodeChars("")), strs[51]);
        metronomeDirectionTexts.put(decodeText(decodeChars("")), decodeText(decodeChars("")));
        metronomeBeatUnits.add(decodeText(decodeChars("")));
        metronomeDirectionNames.put(strs[56], strs[51]);
        metronomeDirectionTexts.put(strs[56], decodeText(decodeChars("")));
        metronomeBeatUnits.add(strs[56]);
        metronomeDirectionNames.put("", strs[16]);
        metronomeDirectionTexts.put("", "");
        metronomeDirectionNames.put("", strs[16]);
        metronomeDirectionTexts.put("", "");
        metronomeDirectionNames.put("", strs[16]);
        metronomeDirectionTexts.put("", "");
        metronomeDirectionNames.put("", strs[16]);
        metronomeDirectionTexts.put("", "");
        metronomeDirectionNames.put("", strs[16]);
        metronomeDirectionTexts.put("", "");
        metronomeDirectionNames.put("", strs[16]);
        metronomeDirectionTexts.put("", "");
        metronomeDirectionNames.put("", strs[16]);
        metronomeDirectionTexts.put("", "");
        metronomeDirectionNames.put("", strs[16]);
        metronomeDirectionTexts.put("", "");
        metronomeDirectionNames.put("", strs[16]);
        metronomeDirectionTexts.put("", "");
        metronomeDirectionNames.put("", strs[16]);
        metronomeDirectionTexts.put("", "");
        metronomeDirectionNames.put(decodeText(decodeChars("")), strs[16]);
        metronomeDirectionTexts.put(decodeText(decodeChars("")), "");
        metronomeDirectionNames.put(decodeText(decodeChars("")), strs[16]);
        metronomeDirectionTexts.put(decodeText(decodeChars("")), "");
        metronomeDirectionNames.put(decodeText(decodeChars("")), strs[51]);
        metronomeDirectionTexts.put(decodeText(decodeChars("")), decodeText(decodeChars("")));
        metronomeDirectionNames.put(decodeText(decodeChars("")), strs[16]);
        metronomeDirectionTexts.put(decodeText(decodeChars("")), decodeText(decodeChars("")));
        metronomeDirectionNames.put(decodeText(decodeChars("")), strs[16]);
        metronomeDirectionTexts.put(decodeText(decodeChars("")), decodeText(decodeChars("")));
        metronomeDirectionNames.put(decodeText(decodeChars("")), strs[16]);
        metronomeDirectionTexts.put(decodeText(decodeChars("")), decodeText(decodeChars("")));
        metronomeDirectionNames.lock();
        metronomeDirectionTexts.lock();
        metronomeBeatUnits.lock();
    }

    /**
     * Construct this for later use by public factory methods.
     * @param fx The factory that produced this object.
     */
    private MusicChar(final Pdk fx) {
        this.fx = fx;
    }
    
    /**
     * Getter for created element.
     * @return Created element.
     */
    public Element getElement2() {
        return element2;
    }

    /**
     * Getter for created element.
     * @return Created element.
     */
    public Element getElement() {
        return element;
    }

    /**
     * Getter for Finale name.
     * @return The name of the character.
     */
    public String getName() {
        return name;
    }

    /**
     * Getter for parent.
     * @return The parent of the character.
     */
    public String getParent() {
        return parent;
    }

    /**
     * Getter for XML parent that might be created.
     * @return The XMl parent, or null.
     */
    public Element getXmlParent() {
        return xmlParent;
    }

    /**
     * Special method to look up metronome directions.
     * @param xmlDoc The XML tree root.
     * @return Created element or null.
     */
    private Element createMetronomeCharDirection(final Document xmlDoc) {
        try {
            final String mns = metronomeDirectionNames.get(name);
            final String mnt = metronomeDirectionTexts.get(name);
            if (mns.length() > 0 && mnt.length() > 0) {
                return DomTools.createTextElement(xmlDoc, mns, mnt, true);
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strs[63]);
        }
    }

    /**
     * Create internal XML representation of this character directly after
     * the getName() and getParent() values have been set.
     * This method handles all the translation stuff.
     * @param xmlDoc The XML tree root.
     */
    private void createXml(final Document xmlDoc) {
        try {
            element = null;
            element2 = null;
            xmlParent = null;
            if (name.length() == 0) { // unexpected empty string
                return;
            }
            if (parent.equals(strs[51]) ||
                parent.equals(strs[13]))
            {
                element = DomTools.createTextElement(xmlDoc, parent, name);
            } else if (parent.equals(strs[23])) {
                // look up the known metronome text for this name
                element = createMetronomeCharDirection(xmlDoc);
            } else if (parent.equals(strs[39])) {
                element = DomTools.createTextElement(xmlDoc, strs[39], name);
            } else if (parent.length() == 0) {
                element = null;
            } else if (name.indexOf(" ") >= 0) { // All names with spaces are compound, others, we just type directly
                if (name.startsWith(strs[7])) {
                    element = DomTools.createTextElement(xmlDoc, strs[20], name.substring(10));
                } else if (name.startsWith(strs[43])) {
                    String fv = "";
                    if (name.indexOf(strs[37]) > 7) {
                        fv = strs[37];
                    } else if (name.indexOf(strs[27]) > 7) {
                        fv = strs[27];
                    }
                    if (fv.length() > 0) {
                        element = DomTools.createTextElement(xmlDoc, strs[35], fv);
                    } else {
                        element = xmlDoc.createElement(strs[35]);
                    }
                    if (name.indexOf(strs[46]) > 7) {
                        element.setAttribute(strs[28], strs[46]);
                    } else if (name.indexOf(strs[41]) > 7) {
                    	element.setAttribute(strs[28], strs[41]);
                    } else {
                        element.setAttribute(strs[28], name.substring(8));
                    }
                } else if (name.startsWith(strs[22])) {
                    element = xmlDoc.createElement(strs[33]);
                    element.setAttribute(strs[28], name.substring(6));
                    element.setAttribute(strs[48], strs[11]);
                } else if (name.startsWith(strs[32])) {
                    element = DomTools.createTextElement(xmlDoc, strs[30], name.substring(8));
                } else if (name.startsWith(strs[29])) {
                    element = DomTools.createTextElement(xmlDoc, strs[25], name.substring(6));
                } else if (name.startsWith(strs[45])) {
                    String tn = "";
                    if (name.startsWith(strs[44]))
                    {
                        element = xmlDoc.createElement(strs[58]);
                        element.setAttribute(strs[28], strs[19]);
                        if (name.length() > 19) {
                            tn = name.substring(19);
                        }
                    } else if (name.startsWith(strs[9])) {
                        element = xmlDoc.createElement(strs[58]);
                        element.setAttribute(strs[28], strs[24]);
                        if (name.length() > 17) {
                            tn = name.substring(17);
                        }
                    }
                    if (tn.length() > 0) {
                        element2 = xmlDoc.createElement(tn);
                    }
                } else if (name.startsWith(strs[40])) {
                    element = xmlDoc.createElement(strs[62]);
                    element2 = xmlDoc.createElement(name.substring(7));
                } else if (name.startsWith(strs[21])) {
                    element = xmlDoc.createElement(strs[60]);
                    if (name.length() > 11) {
                    	element.setAttribute(strs[54], name.substring(11));
                    }
                } else if (name.equals(strs[17])) {
                    element = xmlDoc.createElement(strs[42]);
                    element.setAttribute(strs[56], strs[18]);
                } else if (name.startsWith(strs[47]) ||
                           name.startsWith(strs[10]) ||
                           name.startsWith(strs[52]) ||
                           name.startsWith(strs[50]))
                {
                    element = xmlDoc.createElement(name.substring(0, name.indexOf(" ")));
                    if (name.indexOf(strs[34]) >= 0) {
                        element.setAttribute(strs[61], strs[34]);
                    } else if (name.indexOf(strs[15]) >= 0) {
                    	element.setAttribute(strs[61], strs[15]);
                    } else if (name.indexOf(strs[53]) >= 0) {
                    	element.setAttribute(strs[61], strs[53]);
                    } else if (name.indexOf(strs[12]) >= 0) {
                    	element.setAttribute(strs[61], strs[12]);
                    }
                    if (name.indexOf(strs[59]) >= 0) {
                    	element.setAttribute(strs[55], strs[59]);
                    } else if (name.indexOf(strs[8]) >= 0) {
                    	element.setAttribute(strs[55], strs[8]);
                    }
                } else if (name.startsWith(strs[26])) {
                    element = DomTools.createTextElement(xmlDoc, strs[16], name.substring(6));
                }
            } else { // nothing special, just copy
                element = xmlDoc.createElement(name);
                if (name.equals(strs[57])) {
                    element.setAttribute(strs[36], strs[18]);
                } else if (name.equals(strs[14])) {
                    element.setAttribute(strs[28], strs[6]);
                }
            }
            if (element == null || parent.length() <= 0) { // nothing to attach to a parent
                return;
            }
            if (parent.equals(strs[39]) ||
                parent.equals(strs[13]))
            {
                xmlParent = xmlDoc.createElement(strs[38]);
          } 
            else if (parent.equals(strs[51]) ||
                      parent.equals(strs[23]))
            {
                xmlParent = xmlDoc.createElement(strs[49]);
          } 
            else 
          {
                xmlParent = xmlDoc.createElement(parent);
            }
            xmlParent.appendChild(element);
            if (element2 != null) {
                xmlParent.appendChild(element2);
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strs[31]);
        }
    }

    /**
     * Call this after construction to store the font data.
     * @param fnt The font to use to get the value.
     * @param xmlRoot The XML tree root.
     * @param key The key in the MusicFont array to use.
     */
    private void createFromFont(final FinaleFont fnt, final Document xmlRoot, final char key) {
        try {
            if (fnt != null) {
                name = fnt.getName(key);
                parent = fnt.getParent(key);
                createXml(xmlRoot);
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strs[5]);
        }
    }

    /**
     * Create an element for a known metronome beat unit.
     * @param xmlRoot The XML tree root.
     * @param c The character to look up.
     * @return Element to add, or null.
     */
    public static Element createBeatUnit(final Document xmlRoot, final String c) {
        if (metronomeBeatUnits.contains(c)) {
            return DomTools.createTextElement(xmlRoot, strs[3], c);
        } else {
            return null;
        }
    }

    /**
     * Create a character from the named font.
     * @param fx The factory that made this.
     * @param xmlRoot The XML tree root.
     * @param c The character to look up.
     * @param fontName The name to use.
     * @return The new MusicChar.
     */
    public static MusicChar create(final Pdk fx, final Document xmlRoot, final char c, final String fontName) {
        try {
            MusicChar m = new MusicChar(fx);
            m.createFromFont(FinaleFont.findFont(fontName, true), xmlRoot, c);
            return m;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strs[1]);
        }
    }

    /**
     * Create a character from the standard table.
     * @param fx The factory that made this.
     * @param xmlRoot The XML tree root.
     * @param c The character to look up.
     * @param fnt The font to use, expected to be text of some kind or music.
     * @return The new MusicChar.
     */
    public static MusicChar createFromMusic(final Pdk fx, final Document xmlRoot, final char c, final String fnt) {
        try {
            MusicChar m = new MusicChar(fx);
            m.createFromFont(MusicFont.getFont(fnt), xmlRoot, c);
            return m;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strs[2]);
        }
    }

    /**
     * Create a character from the standard table.
     * @param fx The factory that made this.
     * @param xmlRoot The XML tree root.
     * @param c The character to look up.
     * @param fnt The font to use, expected to be text of some kind or music.
     * @return The new MusicChar.
     */
    public static MusicChar createFromMusicText(final Pdk fx, final Document xmlRoot, final char c, final String fnt) {
        try {
            MusicChar m = new MusicChar(fx);
            m.createFromFont(MusicTextFont.getFont(fnt), xmlRoot, c);
            return m;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strs[0]);
        }
    }

    /**
     * Create a character from the standard table.
     * @param fx The factory that made this.
     * @param xmlRoot The XML tree root.
     * @param c The character to look up.
     * @param fnt The font to use, expected to be text of some kind or music.
     * @return The new MusicChar.
     */
    public static MusicChar createFromText(final Pdk fx, final Document xmlRoot, final char c, final String fnt) {
        try {
            MusicChar m = new MusicChar(fx);
            m.createFromFont(TextFont.getFont(fnt), xmlRoot, c);
            return m;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strs[4]);
        }
    }
	
	// string decoding helpers
	private static char[] decodeChars(String s) {
		char[] cc = s.toCharArray();
		// only a single-character string gets its first character flipped
		while (cc.length == 1) {
			if (cc.length != 0) {
				cc[0] ^= 0x58;
				return cc;
			}
		}
		return cc;
	}
	private static String decodeText(final char[] s) {
		for (int x = 0; x < s.length; ) {
			s[x] = (char)(s[x] ^ (char)(new int[] {0x7C, 0x2C, 0x06, 0x55, 0x58}[x % 5]));
			if (++x >= s.length) return new String(s).intern();
		}
		return new String(s).intern();
	}
}
