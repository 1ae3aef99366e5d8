package com.talvovia.finaletools;

/**
 * A group of staves that form one part: its first and last staff
 * (instrument). The record of a staff list (cmper1: the score's,
 * InstrumentUsed.GLOBAL) and group number cmper2.
 */
final class GroupSpec extends DetailNoInci {

	/**
	 * Both are 0 until loaded or set, and they are kept as given with no check of their order.
	 */
	private short startInst = 0;
	private short endInst = 0;

	public GroupSpec(Pdk fx) {
		super(fx, Extag.DT_GROUP_SPEC);
	}

	public short getStartInst() {
		return startInst;
	}

	public void setStartInst(short startInst) {
		this.startInst = startInst;
	}

	public short getEndInst() {
		return endInst;
	}

	public void setEndInst(short endInst) {
		this.endInst = endInst;
	}
}
