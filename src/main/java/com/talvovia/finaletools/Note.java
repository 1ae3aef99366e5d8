package com.talvovia.finaletools;

/**
 * A note of an entry. Its pitch is held the way the host holds it: a
 * harmonic level (tcd: diatonic steps from the key's tonic in the octave of
 * middle C) and an alteration (chromatic steps from the key signature's
 * pitch of that step).
 */
final class Note {

	/** The packed pitch (exnote) keeps the alteration in its low bits. */
	static final int ALTERATION_BITS = 4;

	/**
	 * Pitch and every flag start at 0, so a new note reads as the key's tonic in the middle-C
	 * octave with no alteration and no flags set.
	 */
	private short noteID = 0;
	private short tcd = 0;
	private short alteration = 0;
	private int flag = 0;

	Note() {
	}

	public short getNoteID() {
		return noteID;
	}

	public void setNoteID(short noteID) {
		this.noteID = noteID;
	}

	public short getTcd() {
		return tcd;
	}

	public void setTcd(short tcd) {
		this.tcd = tcd;
	}

	public short getAlteration() {
		return alteration;
	}

	public void setAlteration(short alteration) {
		this.alteration = alteration;
	}

	/**
	 * The note's pitch in one word, as the host passes it to its pitch
	 * services: the harmonic level above the alteration's four low bits.
	 */
	public short getExnote() {
		// The alteration is masked to its four low bits, so a negative one is kept in two's
		// complement: tcd 3 with alteration -1 gives (3 << 4) | 15 = 63. An alteration outside
		// -8..7 loses its high bits, and a tcd above 2047 or below -2048 wraps when cast to short.
		return (short) ((tcd << ALTERATION_BITS) | (alteration & ((1 << ALTERATION_BITS) - 1)));
	}

	/**
	 * Replaces the whole flag word at once; each of the setters below changes only its own bit and
	 * keeps the others.
	 */
	public void setFlag(int flag) {
		this.flag = flag;
	}

	/**
	 * Sets or clears just the bits of the mask, so several flags can be changed one by one in any
	 * order.
	 */
	private void setFlagBit(int bit, boolean value) {
		if (value) {
			flag |= bit;
		} else {
			flag &= ~bit;
		}
	}

	public void setSetBit(boolean value) {
		setFlagBit(Note$Flags.SET_BIT, value);
	}

	public boolean isAccidental() {
		return (flag & Note$Flags.ACCIDENTAL) != 0;
	}

	public void setAccidental(boolean value) {
		setFlagBit(Note$Flags.ACCIDENTAL, value);
	}

	public boolean isCrossStaff() {
		return (flag & Note$Flags.CROSS_STAFF) != 0;
	}

	public void setCrossStaff(boolean value) {
		setFlagBit(Note$Flags.CROSS_STAFF, value);
	}

	public boolean isFreezeAcci() {
		return (flag & Note$Flags.FREEZE_ACCI) != 0;
	}

	public void setFreezeAcci(boolean value) {
		setFlagBit(Note$Flags.FREEZE_ACCI, value);
	}

	public boolean isNoPlayback() {
		return (flag & Note$Flags.NO_PLAYBACK) != 0;
	}

	public void setNoPlayback(boolean value) {
		setFlagBit(Note$Flags.NO_PLAYBACK, value);
	}

	public boolean isNoSpacing() {
		return (flag & Note$Flags.NO_SPACING) != 0;
	}

	public void setNoSpacing(boolean value) {
		setFlagBit(Note$Flags.NO_SPACING, value);
	}

	public boolean isParenAccidental() {
		return (flag & Note$Flags.PAREN_ACCIDENTAL) != 0;
	}

	public void setParenAccidental(boolean value) {
		setFlagBit(Note$Flags.PAREN_ACCIDENTAL, value);
	}

	public boolean isTieStart() {
		return (flag & Note$Flags.TIE_START) != 0;
	}

	public void setTieStart(boolean value) {
		setFlagBit(Note$Flags.TIE_START, value);
	}

	public boolean isTieEnd() {
		return (flag & Note$Flags.TIE_END) != 0;
	}

	public void setTieEnd(boolean value) {
		setFlagBit(Note$Flags.TIE_END, value);
	}

	public boolean isUpSplit() {
		return (flag & Note$Flags.UP_SPLIT) != 0;
	}

	public void setUpSplit(boolean value) {
		setFlagBit(Note$Flags.UP_SPLIT, value);
	}
}
