package com.talvovia.finaletools;

/** The string a note is played on, on a tablature staff. */
final class TablatureMods extends EntryDetail {

	/**
	 * The note ID of the note this string is for; 0 until set or loaded.
	 */
	private short	noteID			= 0;
	private short	stringNumber	= 0;

	public TablatureMods(Pdk fx) {
		super(fx, Extag.ED_TABLATURE_MODS);
	}

	public short getNoteID() {
		return noteID;
	}

	public void setNoteID(short noteID) {
		this.noteID = noteID;
	}

	public short getStringNumber() {
		return stringNumber;
	}

	public void setStringNumber(short stringNumber) {
		this.stringNumber = stringNumber;
	}
}
