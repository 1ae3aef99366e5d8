/*
 * Stores cross-staff note records for an entry; each record ties a note ID to an instrument and is
 * keyed by the entry number and an inci. add writes a record and flags both the entry and the
 * note. createSlotMap reads the records back as a map from note ID to staff slot.
 */
package com.talvovia.finaletools;

import com.talvovia.util.IntIntHashMap;

/** Defines a cross staff note */
final class CrossStaff extends EntryDetail {
	private short			noteID			= 0;

	private short			instrument		= 0;

	public CrossStaff(Pdk fx) {
		super(fx, Extag.ED_CROSS_STAFF);
	}

	public short getInstrument() {
		return instrument;
	}

	public void setInstrument(short instrument) {
		this.instrument = instrument;
	}

	public short getNoteID() {
		return noteID;
	}

	public void setNoteID(short noteID) {
		this.noteID = noteID;
	}

	static IntIntHashMap createSlotMap(Pdk fx, int entnum) {
		// The map is constructed with -1 as its argument.
		IntIntHashMap slotMap = new IntIntHashMap(-1);
		CrossStaff cs = new CrossStaff(fx);
		short i = 0;
		// Loads inci 0, 1, 2 and so on until a load fails; the post-increment moves i forward even
		// on the failing call. If a noteID repeats, the later record's slot replaces the earlier
		// one.
		while (cs.load(entnum, i++)) {
			slotMap.put(cs.noteID, fx.instToSlot(cs.instrument));
			if (FinaleFromXml.flag != 0)
				break;
		}
		return slotMap;
	}

	/** Add a cross-staffed note. */
	static public void add(Pdk fx, Entry beamedEntry, short instrument, Note note) {
		try {
			// A null note leaves the entry untouched and creates no record.
			if (note == null)
				return;
			CrossStaff cs = new CrossStaff(fx);
			cs.noteID = note.getNoteID();
			cs.instrument = instrument;
			cs.create(beamedEntry.getEntnum(), (short) -1);
			// The entry is flagged only after create returns, so an exception from create leaves
			// the entry and note flags unchanged.
			beamedEntry.setSecondaryBeam(true);
			beamedEntry.setCrossStaff(true);
			note.setCrossStaff(true);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, message);
		}
	}

	/**
	 * Message for the wrapped runtime exception in add.
	 */
	private static String message = decode("");

	/** Removes the XOR mask from an encoded string constant. */
	private static String decode(String s) {
		// Each char is XORed with a mask chosen by its index modulo 5, then the string is
		// interned.
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 66;
				break;
			case 1:
				mask = 60;
				break;
			case 2:
				mask = 96;
				break;
			case 3:
				mask = 28;
				break;
			default:
				mask = 29;
				break;
			}
			c[i] = (char) (c[i] ^ mask);
		}
		return new String(c).intern();
	}

}
