/*
 * Bit masks of a note's flag word; each constant is a distinct single bit, so flags combine with |
 * and are tested with &.
 */
package com.talvovia.finaletools;

/** Bits of a note's flag word (Note.flag). */
interface Note$Flags {
	public static final int SET_BIT = 0x0001;
	public static final int ACCIDENTAL = 0x0002;
	public static final int CROSS_STAFF = 0x0004;
	public static final int FREEZE_ACCI = 0x0008;
	public static final int NO_PLAYBACK = 0x0010;
	public static final int NO_SPACING = 0x0020;
	public static final int PAREN_ACCIDENTAL = 0x0040;
	/**
	 * Tie start and end are separate bits, so one note's word may carry both.
	 */
	public static final int TIE_START = 0x0080;
	public static final int TIE_END = 0x0100;
	public static final int UP_SPLIT = 0x0200;
}
