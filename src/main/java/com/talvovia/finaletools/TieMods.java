package com.talvovia.finaletools;

/** Changes to the tie at one end of a note: its direction and its vertical offset. */
abstract class TieMods extends EntryDetail {

	/**
	 * FREEZE fixes the direction; DOWN gives that direction once it is fixed.
	 */
	private static final short	FREEZE	= 1;
	private static final short	DOWN	= 2;

	/** MusicXML orientation of a tie drawn above or below the notes. */
	private static final String	OVER	= "over";
	private static final String	UNDER	= "under";

	private short	noteID	= 0;
	private short	ystart	= 0;
	private short	flag	= 0;

	protected TieMods(Pdk fx, Extag finetype) {
		super(fx, finetype);
	}

	private void setFlagBit(short bit, boolean val) {
		if (val) {
			flag |= bit;
		} else {
			flag &= ~bit;
		}
	}

	public void setNoteID(short noteID) {
		this.noteID = noteID;
	}

	public short getYstart() {
		return ystart;
	}

	/** Whether the tie's direction is fixed (else it follows the notes). */
	public boolean isFreeze() {
		return (flag & FREEZE) != 0;
	}

	public void setFreeze(boolean val) {
		setFlagBit(FREEZE, val);
	}

	/** Whether a fixed tie bends down (drawn below the notes). */
	private boolean isDown() {
		return (flag & DOWN) != 0;
	}

	public void setDown(boolean val) {
		setFlagBit(DOWN, val);
	}

	/** The MusicXML orientation of a tie whose direction is fixed, or "" where it is not. */
	public String getOrientation() {
		if (!isFreeze())
			return "";
		// DOWN is read only while FREEZE is set; DOWN alone gives no orientation.
		return isDown() ? UNDER : OVER;
	}

	/** Loads this kind of tie mod of the entry that belongs to the note; false where it has none. */
	public boolean loadForNote(Entry entry, Note note) {
		// Loads inci 0, 1, ... until a load fails; each load sets the noteID that is compared with
		// the note's.
		for (short ii = 0; load(entry.getEntnum(), ii); ii++) {
			if (noteID == note.getNoteID())
				return true;
		}
		return false;
	}
}
