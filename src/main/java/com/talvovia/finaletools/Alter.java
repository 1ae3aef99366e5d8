package com.talvovia.finaletools;

/** The size of an entry's noteheads, as a percent of the normal size. */
final class Alter extends EntryDetailNoInci {

	/**
	 * A percent of the normal notehead size, e.g. 70 draws them at 70%.
	 */
	private short	percent	= 0;

	public Alter(Pdk fx) {
		super(fx, Extag.ED_ALTER);
	}

	public short getPercent() {
		return percent;
	}

	public void setPercent(short percent) {
		this.percent = percent;
	}
}
