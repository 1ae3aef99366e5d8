package com.talvovia.finaletools;

/**
 * The definition of a percussion note of a percussion map: the noteheads it
 * shows for short (closed) and for half and longer (open) notes, and whether
 * the definition is in use, so that its noteheads replace the entry's own.
 * Keyed by the percussion map and the note's MIDI key.
 */
final class Percussion extends DetailNoInci {

	/**
	 * All three fields keep these defaults until the record is loaded from the document.
	 */
	private short closedNotehead = 0;
	private short openNotehead = 0;
	private boolean active = false;

	public Percussion(Pdk fx) {
		super(fx, Extag.DT_PERCUSSION_NOTE_DEF);
	}

	public short getClosedNotehead() {
		return closedNotehead;
	}

	public short getOpenNotehead() {
		return openNotehead;
	}

	/**
	 * When false, the entry keeps its own noteheads.
	 */
	public boolean isActive() {
		return active;
	}
}
