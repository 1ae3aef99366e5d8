/*
 * Holds one entry's numbers, its notes and two flag words, and gives a getter and setter for each
 * named bit. The bits of ef come from Entry$Flags and those of xef from Entry$ExtFlags; every bit
 * setter goes through setFlagBit or setExtFlagBit, which change that one bit and leave the rest.
 * Notes are kept in a list that getNote grows on demand, while numNotes says how many of them
 * count, so getNoteWithID searches only that many. getFrozenStem and isForward combine several
 * bits into one answer.
 */
package com.talvovia.finaletools;

import java.util.ArrayList;

/**
 * An entry of a frame: a note, chord or rest with its duration, flags and
 * notes. The host computes the actual duration (tuplets applied; grace
 * notes take none) and the elapsed duration (where the entry starts in the
 * measure) when it loads the frame.
 */
final class Entry {

	/**
	 * Fixed by the constructor; there is no setter, so an entry keeps its number.
	 */
	private int entnum = 0;
	private short dura = 0;
	private int actdur = 0;
	private int elldur = 0;
	/**
	 * Kept apart from notes.size(): the list may hold more notes than this count, or fewer, and
	 * getNoteWithID searches only the first numNotes.
	 */
	private short numNotes = 0;
	private int ef = 0;
	private short xef = 0;
	private short orgposi = 0;
	/**
	 * The list object is never replaced; getNote returns the stored Note itself, so changes made
	 * through it stay in the entry.
	 */
	private final ArrayList<Note> notes = new ArrayList<Note>();

	Entry(int entnum) {
		this.entnum = entnum;
	}

	public int getEntnum() {
		return entnum;
	}

	public short getDura() {
		return dura;
	}

	public void setDura(short dura) {
		this.dura = dura;
	}

	public int getActdur() {
		return actdur;
	}

	public int getElldur() {
		return elldur;
	}

	public short getNumNotes() {
		return numNotes;
	}

	public void setNumNotes(short numNotes) {
		this.numNotes = numNotes;
	}

	public int getEf() {
		return ef;
	}

	public void setEf(int ef) {
		this.ef = ef;
	}

	public short getXef() {
		return xef;
	}

	public void setXef(short xef) {
		this.xef = xef;
	}

	public short getOrgposi() {
		return orgposi;
	}

	public void setOrgposi(short orgposi) {
		this.orgposi = orgposi;
	}

	/**
	 * The note at an index. A note past the entry's note count is made
	 * blank, to be filled and then taken in by raising the count.
	 */
	public Note getNote(int index) {
		// A negative index yields null rather than an exception, and nothing is added.
		if (index < 0) {
			return null;
		}
		// Pads with blank notes up to the index, so the list is at least index + 1 long
		// afterwards; on an empty list, getNote(2) adds three notes and returns the third. The
		// count is not raised here.
		while (notes.size() <= index) {
			notes.add(new Note());
		}
		return notes.get(index);
	}

	/** The note of the entry's note count with this ID, or null. */
	public Note getNoteWithID(short noteID) {
		// Both bounds are needed: numNotes may exceed the notes made so far, and the list may hold
		// blank notes past the count. With numNotes 2 and three notes stored, only the first two
		// are compared; if IDs repeat, the first match wins.
		for (int i = 0; i < numNotes && i < notes.size(); i++) {
			if (notes.get(i).getNoteID() == noteID) {
				return notes.get(i);
			}
		}
		return null;
	}

	/**
	 * The stem direction a frozen stem keeps, in the form the stemming
	 * computes it: "double", "up" or "down".
	 */
	public String getFrozenStem() {
		// The double bit is tested first, so an entry with both DOUBLE_STEM and UPSTEM set reports
		// double. FREEZE_STEM itself is not checked here.
		if ((ef & Entry$Flags.DOUBLE_STEM) != 0) {
			return DOUBLE_STEM;
		}
		return (ef & Entry$Flags.UPSTEM) != 0 ? UP_STEM : DOWN_STEM;
	}

	/**
	 * These strings are matched by EntryMetrics.overrideStemDirection with equals; it maps up to
	 * 1, down to -1 and anything else, double included, to no override.
	 */
	static final String UP_STEM = "up";
	static final String DOWN_STEM = "down";
	static final String DOUBLE_STEM = "double";

	/** A hidden rest: it takes its time but shows nothing (a MusicXML forward). */
	public boolean isForward() {
		// Both conditions must hold: ef 0x1000 (IGNORED only) gives true, while 0x1002 (IGNORED
		// and NOTE) gives false.
		return (ef & Entry$Flags.IGNORED) != 0 && (ef & Entry$Flags.NOTE) == 0;
	}

	public boolean isArticulation() {
		return (ef & Entry$Flags.ARTICULATION) != 0;
	}

	public void setArticulation(boolean value) {
		setFlagBit(Entry$Flags.ARTICULATION, value);
	}

	public boolean isBeamBit() {
		return (ef & Entry$Flags.BEAM_BIT) != 0;
	}

	public void setBeamBit(boolean value) {
		setFlagBit(Entry$Flags.BEAM_BIT, value);
	}

	public boolean isChord() {
		return (ef & Entry$Flags.CHORD) != 0;
	}

	public void setChord(boolean value) {
		setFlagBit(Entry$Flags.CHORD, value);
	}

	public boolean isCrossStaff() {
		return (ef & Entry$Flags.CROSS_STAFF) != 0;
	}

	public void setCrossStaff(boolean value) {
		setFlagBit(Entry$Flags.CROSS_STAFF, value);
	}

	public void setDoubleStem(boolean value) {
		setFlagBit(Entry$Flags.DOUBLE_STEM, value);
	}

	public void setEntrySorted(boolean value) {
		setFlagBit(Entry$Flags.ENTRY_SORTED, value);
	}

	public boolean isFloatRest() {
		return (ef & Entry$Flags.FLOAT_REST) != 0;
	}

	public void setFloatRest(boolean value) {
		setFlagBit(Entry$Flags.FLOAT_REST, value);
	}

	public boolean isFreezeStem() {
		return (ef & Entry$Flags.FREEZE_STEM) != 0;
	}

	public void setFreezeStem(boolean value) {
		setFlagBit(Entry$Flags.FREEZE_STEM, value);
	}

	public boolean isGraceNote() {
		return (ef & Entry$Flags.GRACE_NOTE) != 0;
	}

	public void setGraceNote(boolean value) {
		setFlagBit(Entry$Flags.GRACE_NOTE, value);
	}

	public boolean isIgnored() {
		return (ef & Entry$Flags.IGNORED) != 0;
	}

	public void setIgnored(boolean value) {
		setFlagBit(Entry$Flags.IGNORED, value);
	}

	public void setInTuplet(boolean value) {
		setFlagBit(Entry$Flags.IN_TUPLET, value);
	}

	public boolean isNote() {
		return (ef & Entry$Flags.NOTE) != 0;
	}

	public void setNote(boolean value) {
		setFlagBit(Entry$Flags.NOTE, value);
	}

	public boolean isNoteDetail() {
		return (ef & Entry$Flags.NOTE_DETAIL) != 0;
	}

	public void setNoteDetail(boolean value) {
		setFlagBit(Entry$Flags.NOTE_DETAIL, value);
	}

	public boolean isPerformanceData() {
		return (ef & Entry$Flags.PERFORMANCE_DATA) != 0;
	}

	public void setPerformanceData(boolean value) {
		setFlagBit(Entry$Flags.PERFORMANCE_DATA, value);
	}

	public void setReverseDownstem(boolean value) {
		setFlagBit(Entry$Flags.REVERSE_DOWNSTEM, value);
	}

	public void setReverseUpstem(boolean value) {
		setFlagBit(Entry$Flags.REVERSE_UPSTEM, value);
	}

	public boolean isSecondaryBeam() {
		return (ef & Entry$Flags.SECONDARY_BEAM) != 0;
	}

	public void setSecondaryBeam(boolean value) {
		setFlagBit(Entry$Flags.SECONDARY_BEAM, value);
	}

	public void setSetBit(boolean value) {
		setFlagBit(Entry$Flags.SET_BIT, value);
	}

	public boolean isSpecialAlts() {
		return (ef & Entry$Flags.SPECIAL_ALTS) != 0;
	}

	public void setSpecialAlts(boolean value) {
		setFlagBit(Entry$Flags.SPECIAL_ALTS, value);
	}

	public boolean isSplitStem() {
		return (ef & Entry$Flags.SPLIT_STEM) != 0;
	}

	public void setSplitStem(boolean value) {
		setFlagBit(Entry$Flags.SPLIT_STEM, value);
	}

	public void setStemDetail(boolean value) {
		setFlagBit(Entry$Flags.STEM_DETAIL, value);
	}

	public void setTupletStart(boolean value) {
		setFlagBit(Entry$Flags.TUPLET_START, value);
	}

	public void setUpstemBit(boolean value) {
		setFlagBit(Entry$Flags.UPSTEM, value);
	}

	public boolean isV1Controller() {
		return (ef & Entry$Flags.V1_CONTROLLER) != 0;
	}

	public void setV1Controller(boolean value) {
		setFlagBit(Entry$Flags.V1_CONTROLLER, value);
	}

	public boolean isV2() {
		return (ef & Entry$Flags.V2) != 0;
	}

	public void setV2(boolean value) {
		setFlagBit(Entry$Flags.V2, value);
	}

	public boolean isLyricDetail() {
		return (xef & Entry$ExtFlags.LYRIC_DETAIL) != 0;
	}

	public void setLyricDetail(boolean value) {
		setExtFlagBit(Entry$ExtFlags.LYRIC_DETAIL, value);
	}

	public boolean isNoPlayback() {
		return (xef & Entry$ExtFlags.NO_PLAYBACK) != 0;
	}

	public void setNoPlayback(boolean value) {
		setExtFlagBit(Entry$ExtFlags.NO_PLAYBACK, value);
	}

	public boolean isNoSpacing() {
		return (xef & Entry$ExtFlags.NO_SPACING) != 0;
	}

	public void setNoSpacing(boolean value) {
		setExtFlagBit(Entry$ExtFlags.NO_SPACING, value);
	}

	public boolean isSlashGrace() {
		return (xef & Entry$ExtFlags.SLASH_GRACE) != 0;
	}

	public void setSlashGrace(boolean value) {
		setExtFlagBit(Entry$ExtFlags.SLASH_GRACE, value);
	}

	public boolean isSmartShapeDetail() {
		return (xef & Entry$ExtFlags.SMART_SHAPE_DETAIL) != 0;
	}

	public boolean isStaffExprDetail() {
		return (xef & Entry$ExtFlags.STAFF_EXPR_DETAIL) != 0;
	}

	public void setStaffExprDetail(boolean value) {
		setExtFlagBit(Entry$ExtFlags.STAFF_EXPR_DETAIL, value);
	}

	/**
	 * OR sets the mask, AND with its complement clears it, and all other bits keep their value.
	 * With ef 0x12, clearing CHORD (0x10) leaves 0x02; setting a bit already set changes nothing.
	 */
	private void setFlagBit(int bit, boolean value) {
		if (value) {
			ef |= bit;
		} else {
			ef &= ~bit;
		}
	}

	/**
	 * The compound assignments narrow the int result back to short, keeping the low 16 bits:
	 * clearing NO_PLAYBACK uses ~0x0008, which is 0xFFFFFFF7, so every other bit of xef survives.
	 */
	private void setExtFlagBit(short bit, boolean value) {
		if (value) {
			xef |= bit;
		} else {
			xef &= ~bit;
		}
	}
}
