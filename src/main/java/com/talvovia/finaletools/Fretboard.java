package com.talvovia.finaletools;

/** A fretboard diagram of a chord: its first fret and whether that fret's number shows. */
final class Fretboard extends Detail {

	private static final short	SHOW_NUM	= 1;

	/** The fret at the top of the diagram. */
	private short	fretNum	= 0;
	private short	flag	= 0;

	public Fretboard(Pdk fx) {
		super(fx, Extag.XDT_FRETBOARD);
	}

	public short getFretNum() {
		return fretNum;
	}

	/** Whether the number of the top fret shows beside the diagram. */
	public boolean isShowNum() {
		return (flag & SHOW_NUM) != 0;
	}
}
