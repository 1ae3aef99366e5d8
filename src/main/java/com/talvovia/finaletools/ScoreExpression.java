package com.talvovia.finaletools;

/**
 * An expression assigned to a measure: the records of measure number cmper,
 * one for each expression (inci).
 */
final class ScoreExpression extends Other {

	/** Number of the expression definition (text or shape expression cmper). */
	private short dynumber = 0;
	/** Horizontal position in the measure, in EVPUs. */
	private short posadd = 0;
	/** Vertical position from the staff's reference line, in EVPUs. */
	private short lineadd = 0;
	/** Staff list the expression shows on (from 2008). */
	private short staffList = 0;
	/** Instrument list the expression shows on (before 2008). */
	private short listNum = 0;
	/** See ScoreExpression$Flags. */
	private short flag = 0;

	public ScoreExpression(final Pdk fx, final Version version) {
		super(fx, Extag.OT_SCORE_EXPRESSION, version);
	}

	/**
	 * Sets or clears only this bit; the other bits of flag are kept.
	 */
	private void setFlagBit(final short bit, final boolean value) {
		if (value) {
			this.flag |= bit;
		} else {
			this.flag &= ~bit;
		}
	}

	public short getDynumber() {
		return dynumber;
	}

	public void setDynumber(final short value) {
		this.dynumber = value;
	}

	public short getPosadd() {
		return posadd;
	}

	/**
	 * Counted from the start of the measure where VECTOR_START is set.
	 */
	public void setPosadd(final short value) {
		this.posadd = value;
	}

	public short getLineadd() {
		return lineadd;
	}

	public void setLineadd(final short value) {
		this.lineadd = value;
	}

	public short getStaffList() {
		return staffList;
	}

	public void setStaffList(final short value) {
		this.staffList = value;
	}

	public short getListNum() {
		return listNum;
	}

	public void setListNum(final short value) {
		this.listNum = value;
	}

	/**
	 * When set, dynumber names a shape expression, otherwise a text expression.
	 */
	public boolean isShapeObject() {
		return (flag & ScoreExpression$Flags.SHAPE_OBJECT) != 0;
	}

	public void setShapeObject(final boolean value) {
		setFlagBit(ScoreExpression$Flags.SHAPE_OBJECT, value);
	}

	/**
	 * When set, staffList or listNum, whichever the version uses, picks the staves; otherwise only
	 * the top staff.
	 */
	public boolean isListInst() {
		return (flag & ScoreExpression$Flags.LIST_INST) != 0;
	}

	public void setListInst(final boolean value) {
		setFlagBit(ScoreExpression$Flags.LIST_INST, value);
	}

	public void setVectorStart(final boolean value) {
		setFlagBit(ScoreExpression$Flags.VECTOR_START, value);
	}
}
