package com.talvovia.finaletools;

/**
 * A smart shape's control point adjustment (part of a smart shape record):
 * how far its two control points move, whether the adjustment is on, and
 * the direction (over or under) it was made for.
 */
final class SsCtlPtAdj {

	private static final short	ON			= 1;
	/** The bits of the flag word that hold the direction context. */
	private static final short	DIR_CONTEXT	= 0x0300;

	private short	x1offset	= 0;
	private short	y1offset	= 0;
	private short	x2offset	= 0;
	private short	y2offset	= 0;
	private short	flag		= 0;

	public short getFlag() {
		return flag;
	}

	/**
	 * Replaces the whole word, the on bit and the direction bits included.
	 */
	public void setFlag(short flag) {
		this.flag = flag;
	}

	public boolean isOn() {
		return (flag & ON) != 0;
	}

	public void setOn(boolean val) {
		if (val) {
			flag |= ON;
		} else {
			// Clears bit 0 only; the direction bits stay.
			flag &= ~ON;
		}
	}

	/** Sets the direction context (256 under, 512 over) in the flag word. */
	public void setDirContext(short dirContext) {
		// Only bits 8 and 9 of dirContext are kept, and the other bits of flag stay: flag 0x0001
		// with 512 gives 0x0201.
		flag = (short) ((flag & ~DIR_CONTEXT) | (dirContext & DIR_CONTEXT));
	}

	public void setX1offset(short x1offset) {
		this.x1offset = x1offset;
	}

	public void setY1offset(short y1offset) {
		this.y1offset = y1offset;
	}

	public void setX2offset(short x2offset) {
		this.x2offset = x2offset;
	}

	public void setY2offset(short y2offset) {
		this.y2offset = y2offset;
	}
}
