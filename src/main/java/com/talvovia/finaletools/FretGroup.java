package com.talvovia.finaletools;

/**
 * A group of fretboard diagrams of a chord suffix, one diagram for each root
 * (see InputChordSuffix), for one fret instrument. The record of the suffix
 * (cmper) at the group's number (inci).
 */
final class FretGroup extends Other {

	/** The fret instrument (its cmper) the group's diagrams are for. */
	private short fretInstID = 0;

	/**
	 * A new group holds fret instrument 0 until setFretInstID is called.
	 */
	public FretGroup(Pdk fx) {
		super(fx, Extag.XOT_FRET_GROUP);
	}

	public void setFretInstID(short fretInstID) {
		this.fretInstID = fretInstID;
	}
}
