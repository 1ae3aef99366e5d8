package com.talvovia.finaletools;

/**
 * A tuplet starting at an entry: tupNum notes of tupSymDur EDUs in the time
 * of refNum notes of refDur EDUs, and how its number and bracket are drawn.
 */
final class Tuplet extends EntryDetail {

	/**
	 * These are single bits of flag, so each one is set or cleared on its own without touching the
	 * others.
	 */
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
			// The compound assignment narrows the int result back to short, so the other bits of
			// flag are kept.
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

	public short getRefNum() {
		return refNum;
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

	public short getPosStyle() {
		return posStyle;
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

	public boolean isAutoBrack() {
		return (flag & AUTO_BRACK) != 0;
	}

	public void setAutoBrack(boolean val) {
		setFlagBit(AUTO_BRACK, val);
	}

	public void setAutoBrack2(boolean val) {
		setFlagBit(AUTO_BRACK2, val);
	}

	/** Takes the document's default styles, offset, hooks and flags for a new tuplet. */
	public void setFromPrefs(TupletPrefs prefs) {
		// The whole flag word is overwritten. Set any single bits, such as with setAutoBrack,
		// after this call, not before.
		numStyle = prefs.getNumStyle();
		posStyle = prefs.getPosStyle();
		brackStyle = prefs.getBrackStyle();
		tupOffY = prefs.getTupOffY();
		leftHookLen = prefs.getLeftHookLen();
		rightHookLen = prefs.getRightHookLen();
		flag = prefs.getFlag();
	}

	/** Whether the tuplet is placed by the engraver's rules (its offsets are its own). */
	public boolean isEngraverTuplet() {
		return (flag & ENGRAVER_TUPLET) != 0;
	}

	/**
	 * Takes the tuplet's numbers and note durations from a MusicXML
	 * time-modification (see TimeModification.loadFromXml()).
	 *
	 * @param defaultDura the EDUs of the tuplet's notes where the
	 *            time-modification gives none (0: keep the record's own)
	 */
	public void setFromTimeMod(TimeModification timeMod, int defaultDura) {
		// The numbers are cast to short, so a value above Short.MAX_VALUE wraps around.
		tupNum = (short) timeMod.getActualNotes();
		refNum = (short) timeMod.getNormalNotes();
		// A duration of 0 or less counts as not given. For example, no actual duration and
		// defaultDura 512 gives tupSymDur 512.
		int actual = timeMod.getActualDura() > 0 ? timeMod.getActualDura() : defaultDura;
		int normal = timeMod.getNormalDura() > 0 ? timeMod.getNormalDura() : defaultDura;
		// If neither value is positive, the field keeps what it held before.
		if (actual > 0) {
			tupSymDur = (short) actual;
		}
		if (normal > 0) {
			refDur = (short) normal;
		}
	}
}
