package com.talvovia.finaletools;

/** A text or shape expression attached to an entry. */
final class StaffExpression extends EntryDetail {

	private static final short	TEXT_OBJECT	= 1;
	private static final short	NOTE_BELOW	= 2;

	/** The expression: a text expression or a shape expression cmper. */
	private short	dynumber	= 0;
	private short	posadd		= 0;
	private short	lineadd		= 0;
	private short	flag		= 0;

	public StaffExpression(Pdk fx) {
		super(fx, Extag.ED_STAFF_EXPRESSION);
	}

	/**
	 * Sets or clears one bit and leaves the others as they are.
	 */
	private void setFlagBit(short bit, boolean val) {
		if (val) {
			flag |= bit;
		} else {
			flag &= ~bit;
		}
	}

	public short getDynumber() {
		return dynumber;
	}

	public void setDynumber(short dynumber) {
		this.dynumber = dynumber;
	}

	public short getPosadd() {
		return posadd;
	}

	public void setPosadd(short posadd) {
		this.posadd = posadd;
	}

	public short getLineadd() {
		return lineadd;
	}

	public void setLineadd(short lineadd) {
		this.lineadd = lineadd;
	}

	/** Whether the expression is a text expression (else a shape expression). */
	public boolean isTextObject() {
		// With the bit clear, dynumber is read as a shape expression cmper.
		return (flag & TEXT_OBJECT) != 0;
	}

	public void setTextObject(boolean val) {
		setFlagBit(TEXT_OBJECT, val);
	}

	/** Whether the expression is placed below the note. */
	public void setNoteBelow(boolean val) {
		// Only bit 2 changes; the text flag is kept.
		setFlagBit(NOTE_BELOW, val);
	}
}
