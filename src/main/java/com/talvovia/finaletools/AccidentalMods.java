/*
 * Holds one note's accidental override (note, character, font, size and effects) and a flag word;
 * the custom-font setting is kept as one bit of that word, which setCustomFont writes and
 * isCustomFont reads.
 */
package com.talvovia.finaletools;

/** A note's accidental drawn with its own character, font or position. */
final class AccidentalMods extends EntryDetail {

	/**
	 * The bit of flag that marks the custom font.
	 */
	private static final short CUSTOM_FONT = 1;

	private short	noteID		= 0;
	private short	fontChar	= 0;
	private short	fontID		= 0;
	private short	fontSize	= 0;
	private short	efx			= 0;
	private short	flag		= 0;

	public AccidentalMods(Pdk fx) {
		super(fx, Extag.ED_ACCIDENTAL_MODS);
	}

	/**
	 * Sets or clears only the given bits and keeps the rest of flag; for example, flag 3 with bit
	 * 1 cleared becomes 2.
	 */
	private void setFlagBit(short bit, boolean val) {
		if (val) {
			flag |= bit;
		} else {
			flag &= ~bit;
		}
	}

	public short getNoteID() {
		return noteID;
	}

	public void setNoteID(short noteID) {
		this.noteID = noteID;
	}

	public short getFontChar() {
		return fontChar;
	}

	public void setFontChar(short fontChar) {
		this.fontChar = fontChar;
	}

	public short getFontID() {
		return fontID;
	}

	public void setFontID(short fontID) {
		this.fontID = fontID;
	}

	public void setFontSize(short fontSize) {
		this.fontSize = fontSize;
	}

	public void setEfx(short efx) {
		this.efx = efx;
	}

	public boolean isCustomFont() {
		return (flag & CUSTOM_FONT) != 0;
	}

	public void setCustomFont(boolean val) {
		setFlagBit(CUSTOM_FONT, val);
	}
}
