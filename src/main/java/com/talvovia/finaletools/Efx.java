package com.talvovia.finaletools;

/** The text-effect bits of a font setting (an efx word) and their caret command. */
final class Efx {

	static final short BOLD = 0x01;
	static final short ITALIC = 0x02;
	static final short UNDERLINE = 0x04;
	static final short STRIKEOUT = 0x20;
	static final short ABSOLUTE = 0x40;
	static final short HIDDEN = 0x80;

	/** The style bits that plain text has none of. */
	private static final short STYLES = BOLD | ITALIC | UNDERLINE | STRIKEOUT;

	private Efx() {
	}

	private static short set(short efx, short bit, boolean on) {
		return (short) (on ? (efx | bit) : (efx & ~bit));
	}

	/** Plain clears the style bits; the size and visibility bits stay. */
	static short setPlain(short efx, boolean plain) {
		// Hidden and absolute bits stay; plain false leaves efx as it is and sets no style.
		return plain ? (short) (efx & ~STYLES) : efx;
	}

	static short setBold(short efx, boolean on) {
		return set(efx, BOLD, on);
	}

	static short setItalic(short efx, boolean on) {
		return set(efx, ITALIC, on);
	}

	static short setUnderline(short efx, boolean on) {
		return set(efx, UNDERLINE, on);
	}

	static short setStrikeout(short efx, boolean on) {
		return set(efx, STRIKEOUT, on);
	}

	static short setHidden(short efx, boolean on) {
		return set(efx, HIDDEN, on);
	}

	static short setAbsolute(short efx, boolean on) {
		return set(efx, ABSOLUTE, on);
	}

	/** True where the size is in points, not scaled with the page. */
	static boolean isAbsolute(short efx) {
		return (efx & ABSOLUTE) != 0;
	}

	/**
	 * The caret command that sets these effects in a text block. Absolute sizes
	 * came with FIN_2K4; an older document gets the bit dropped.
	 */
	static String carets(short efx, Version version) {
		// The mask reads the short unsigned, so a word with bit 15 set prints as up to 65535, not
		// as a negative number.
		int bits = efx & 0xFFFF;
		// Before FIN_2K4, the absolute bit is cleared from the command.
		if (version.LT(Version.FIN_2K4))
			bits &= ~ABSOLUTE;
		return "^nfx(" + bits + ")";
	}
}
