package com.talvovia.finaletools;

/** Bits of an entry's extra flag word (Entry.xef). */
interface Entry$ExtFlags {
	/**
	 * Each is one bit of the 16-bit xef word; combine with | and test with &.
	 */
	public static final short LYRIC_DETAIL = 0x0001;
	public static final short SMART_SHAPE_DETAIL = 0x0002;
	public static final short STAFF_EXPR_DETAIL = 0x0004;
	public static final short NO_PLAYBACK = 0x0008;
	public static final short NO_SPACING = 0x0010;
	public static final short SLASH_GRACE = 0x0020;
}
