package com.talvovia.finaletools;

/**
 * This class wraps Finale's chord suffix table.
 */
final class ChordSuffix extends Other {
    /**
     * Holder for symbol
     */
    private short symbol = 0;

    /**
     * Holder for xdisp
     */
    private short xdisp = 0;

    /**
     * Holder for ydisp
     */
    private short ydisp = 0;

    /**
     * Packed size and font; see SizeFont.
     */
    private short sizeFont = 0;

    /**
     * Holder for efx
     */
    private short efx = 0;

    /**
     * Holder for flag
     */
    private short flag = 0;

    /**
     * Pdk interface
     */
    private final Pdk fx;

    /**
     * This constructor simply sets the extension to be used.
     *
     * @param fx				Pdk interface
     */
    public ChordSuffix(Pdk fx) {
        super(fx, Extag.OT_CHORD_SUFFIX);
        this.fx = fx;
    }

    /**
     * Getter for symbol
     *
     * @return Returns symbol
     */
    public short getSymbol() {
        return symbol;
    }

    /**
     * Setter for symbol
     *
     * @param __symbol		Symbol to set
     */
    public void setSymbol(final short __symbol) {
        symbol = __symbol;
    }

    /**
     * Getter for xdisp
     *
     * @return Returns xdisp
     */
    public short getXdisp() {
        return xdisp;
    }

    /**
     * Setter for xdisp
     *
     * @param __xdisp		xdisp to set
     */
    public void setXdisp(final short __xdisp) {
        xdisp = __xdisp;
    }

    /**
     * Getter for ydisp
     *
     * @return Returns ydisp
     */
    public short getYdisp() {
        return ydisp;
    }

    /**
     * Setter for ydisp
     *
     * @param __ydisp		ydisp to set
     */
    public void setYdisp(final short __ydisp) {
        ydisp = __ydisp;
    }

    /**
     * Getter for sizeFont
     *
     * @return Returns sizeFont
     */
    public short getSizeFont() {
        return sizeFont;
    }

    /**
     * Setter for sizeFont
     *
     * @param __sizeFont		sizeFont to set
     */
    public void setSizeFont(final short __sizeFont) {
        sizeFont = __sizeFont;
    }

    /**
     * Getter for the size part of sizeFont
     */
    public short getSize() {
        return SizeFont.getSize(sizeFont);
    }

    public void setSize(short __size) {
        sizeFont = SizeFont.setSize(sizeFont, __size);
    }

    /**
     * Getter for FontID
     *
     * @return Returns FontID
     */
    public short getFont() {
        return SizeFont.getFont(sizeFont);
    }

    /**
     * Setter for FontID
     *
     * @param __font		Font
     */
    public void setFont(final short __font) {
        sizeFont = SizeFont.setFont(sizeFont, __font);
    }

    /**
     * Getter for efx
     *
     * @return Returns efx
     */
    public short getEfx() {
        return efx;
    }

    /**
     * Setter for efx
     *
     * @param __efx		Effects flags
     */
    public void setEfx(final short __efx) {
        efx = __efx;
    }

    /**
     * Getter for flags
     *
     * @return Returns flags
     */
    public short getFlag() {
        return flag;
    }

    /**
     * Setter for flags
     *
     * @param __flag		Flag flags
     */
    public void setFlag(final short __flag) {
        flag = __flag;
    }

    /**
     * Sets or clears the given bit of flag.
     */
    private void setFlagBit(final short bit, boolean value) {
        if (value)
            flag |= bit;
        else
            flag &= ~bit;
    }

    public boolean isNumber() {
        return ((flag & ChordSuffix$Flags.IS_NUMBER) != 0);
    }

    public void setNumber(final boolean value) {
        setFlagBit(ChordSuffix$Flags.IS_NUMBER, value);
    }

    public boolean isPreFlat() {
        return ((flag & ChordSuffix$Flags.PRE_FLAT) != 0);
    }

    public void setPreFlat(final boolean value) {
        setFlagBit(ChordSuffix$Flags.PRE_FLAT, value);
    }

    public boolean isPreSharp() {
        return ((flag & ChordSuffix$Flags.PRE_SHARP) != 0);
    }

    public void setPreSharp(final boolean value) {
        setFlagBit(ChordSuffix$Flags.PRE_SHARP, value);
    }

    public boolean isPrePlus() {
        return ((flag & ChordSuffix$Flags.PRE_PLUS) != 0);
    }

    public void setPrePlus(final boolean value) {
        setFlagBit(ChordSuffix$Flags.PRE_PLUS, value);
    }

    public boolean isPreMinus() {
        return ((flag & ChordSuffix$Flags.PRE_MINUS) != 0);
    }

    public void setPreMinus(final boolean value) {
        setFlagBit(ChordSuffix$Flags.PRE_MINUS, value);
    }

	private boolean allFontsMatch = false;
	private String allInciString = "";
    private boolean allInciComputed = false;


	/**
	 * Provide information to API with a simple String return
	 *
	 * @return Returns string form of record
	 */
	public String getString() {
		try {
			StringBuffer text = new StringBuffer();

			if (flag != 0) {
				// only the first prefix that is set is used
				if (isPreFlat())
					text.append("");
				else if (isPreSharp())
					text.append("");
				else if (isPreMinus())
					text.append("");
				else if (isPrePlus())
					text.append("");
				if (isNumber()) {
					text.append(Short.toString(symbol));
					return text.toString();
				}
			}

			short fontID = SizeFont.getFont(sizeFont);
			FontInfo fi = new FontInfo(fx, getVersion());
			if (fi.load(fontID)) {
				char c = (char) (symbol & 0xFF);
				if (fi.isStandardTextFont())
					text.append(c);
				else if (fi.getFontName().equals(texts[2])) {
					text.append(MusicText.stripJazzText(Character.toString(c)));
				}
				else if (fi.getFontName().equals(texts[0])) {
					text.append(MusicText.stripJazzTextExtended(Character.toString(c)));
				}
				else {
					String lookup = ChordChar.fromFont(c, fi.getFontName());
					if (lookup.length() > 0) {
						text.append(lookup);
					}
					else
						text.append(c);
				}
			}
			return text.toString();
		}
		catch (Exception e) {
			throw new DoletRuntimeException(e, texts[1]);
		}
	}

	/**
	   Concatenates the strings of all suffix records for cmper and saves the result. allFontsMatch is
	   true if every record uses the same font.
	 */
	public void computeAllInci(short cmper) {
		try {
			StringBuffer inci = new StringBuffer();

			short index = 0;
			boolean valid = true;
			allFontsMatch = true;
			short compareFont = 0;
			while (valid) {
				valid = this.load(cmper, index);
				if (! valid)
					continue;
				inci.append(getString());
				if (index == 0)
					compareFont = SizeFont.getFont(this.getSizeFont());
				else {
					if (SizeFont.getFont(this.getSizeFont()) != compareFont)
						allFontsMatch = false;
				}
				index++;
			}
			allInciString = inci.toString();
            allInciComputed = true;
		}
		catch (Exception e) {
			throw new DoletRuntimeException(e, texts[3]);
		}
	}

	public String getAllInciString(short cmper) {
		computeAllInci(cmper);
		return allInciString;
	}

	public String getAllInciString() {
		computeAllInci(this.getCmper());
		return allInciString;
	}

	public boolean isAllFontsMatch() {
		computeAllInci(this.getCmper());
		return allFontsMatch;
	}

    /**
     * Decodes a string that is stored masked in the class file.
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 34;
                    break;
                case 1:
                    mask = 110;
                    break;
                case 2:
                    mask = 99;
                    break;
                case 3:
                    mask = 12;
                    break;
                default:
                    mask = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private final static String[] texts;
    static {
        texts = new String[] {
        decode(""),
        decode(""),
        decode(""),
        decode("")
        };
    }

}
