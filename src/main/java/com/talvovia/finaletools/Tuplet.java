package com.talvovia.finaletools;

/**
 * A tuplet starting at an entry: tupNum notes of tupSymDur EDUs in the time
 * of refNum notes of refDur EDUs, and how its number and bracket are drawn.
 */
final class Tuplet extends EntryDetail {

	private static final short	AUTO_BRACK		= 1;
	private static final short	AUTO_BRACK2		= 2;
	private static final short	ENGRAVER_TUPLET	= 4;

	private short	tupNum			= 0;
	private short	tupSymDur		= 0;
	private short	refNum			= 0;
	private short	refDur			= 0;
	private short	numStyle		= 0;
	private short	posStyle		= 0;
	private short	brackStyle		= 0;
	private short	tupOffY			= 0;
	private short	leftHookLen		= 0;
	private short	rightHookLen	= 0;
	private short	flag			= 0;

	public Tuplet(Pdk fx, Version version) {
		super(fx, Extag.ED_TUPLET, version);
	}

	private void setFlagBit(short bit, boolean val) {
		if (val) {
			flag |= bit;
		} else {
			flag &= ~bit;
		}
	}

	/** The number of the entry the tuplet starts at. */
	public int getEntryNumber() {
		return getEntnum();
	}

	public short getTupNum() {
		return tupNum;
	}

	public short getTupSymDur() {
		return tupSymDur;
	}

	public void setTupSymDur(short tupSymDur) {
		this.tupSymDur = tupSymDur;
	}

	public short getRefDur() {
		return refDur;
	}

	public void setRefDur(short refDur) {
		this.refDur = refDur;
	}

	public short getNumStyle() {
		return numStyle;
	}

	public void setNumStyle(short numStyle) {
		this.numStyle = numStyle;
	}

	public void setPosStyle(short posStyle) {
		this.posStyle = posStyle;
	}

	public short getBrackStyle() {
		return brackStyle;
	}

	public void setBrackStyle(short brackStyle) {
		this.brackStyle = brackStyle;
	}

	public void setTupOffY(short tupOffY) {
		this.tupOffY = tupOffY;
	}

	public short getLeftHookLen() {
		return leftHookLen;
	}

	public void setLeftHookLen(short leftHookLen) {
		this.leftHookLen = leftHookLen;
	}

	public short getRightHookLen() {
		return rightHookLen;
	}

	public void setRightHookLen(short rightHookLen) {
		this.rightHookLen = rightHookLen;
	}

	public void setAutoBrack(boolean val) {
		setFlagBit(AUTO_BRACK, val);
	}

	public void setAutoBrack2(boolean val) {
		setFlagBit(AUTO_BRACK2, val);
	}

	/** Whether the tuplet is placed by the engraver's rules (its offsets are its own). */
	public boolean isEngraverTuplet() {
		return (flag & ENGRAVER_TUPLET) != 0;
	}
}
