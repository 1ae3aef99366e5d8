/*
 * Named bit masks for an entry's 32-bit flag word, which Entry reads with ef & mask and writes
 * through its setFlagBit. Each constant is a distinct single bit, running from bit 0 up to bit 24,
 * so any set of them can be combined with | without overlap.
 */
package com.talvovia.finaletools;

/** Bits of an entry's flag word (Entry.ef). */
interface Entry$Flags {
	public static final int SET_BIT = 0x00000001;
	public static final int NOTE = 0x00000002;
	public static final int V1_CONTROLLER = 0x00000004;
	public static final int V2 = 0x00000008;
	public static final int CHORD = 0x00000010;
	public static final int FLOAT_REST = 0x00000020;
	public static final int GRACE_NOTE = 0x00000040;
	public static final int NOTE_DETAIL = 0x00000080;
	public static final int ARTICULATION = 0x00000100;
	public static final int TUPLET_START = 0x00000200;
	public static final int IN_TUPLET = 0x00000400;
	public static final int PERFORMANCE_DATA = 0x00000800;
	public static final int IGNORED = 0x00001000;
	public static final int SPECIAL_ALTS = 0x00002000;
	public static final int BEAM_BIT = 0x00004000;
	public static final int SECONDARY_BEAM = 0x00008000;
	public static final int FREEZE_STEM = 0x00010000;
	public static final int STEM_DETAIL = 0x00020000;
	public static final int UPSTEM = 0x00040000;
	public static final int REVERSE_UPSTEM = 0x00080000;
	public static final int REVERSE_DOWNSTEM = 0x00100000;
	public static final int DOUBLE_STEM = 0x00200000;
	public static final int SPLIT_STEM = 0x00400000;
	public static final int CROSS_STAFF = 0x00800000;
	/**
	 * The highest bit in use, 1 << 24; the top seven bits of the word carry no named flag.
	 */
	public static final int ENTRY_SORTED = 0x01000000;
}
