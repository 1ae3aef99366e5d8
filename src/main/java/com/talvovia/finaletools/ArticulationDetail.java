package com.talvovia.finaletools;

/** An articulation placed on an entry: its definition and its offsets. */
final class ArticulationDetail extends EntryDetail {

	/** The articulation definition (its OT_ARTICULATION_DEFINITION cmper). */
	private short	imrkdef		= 0;
	/** Horizontal offset. */
	private short	posadd		= 0;
	/** Vertical offset from the note. */
	private short	noteadd		= 0;
	/** Horizontal offset of the end of a repeated (iterated) mark. */
	private short	posadder	= 0;

	public ArticulationDetail(Pdk fx) {
		super(fx, Extag.ED_ARTICULATION);
	}

	public short getImrkdef() {
		return imrkdef;
	}

	public short getPosadd() {
		return posadd;
	}

	/**
	 * Articulation.createDetail sets posadd from the MusicXML x offset as given and noteadd from
	 * the y offset, with its sign flipped for marks the rule puts below.
	 */
	public void setPosadd(short posadd) {
		this.posadd = posadd;
	}

	public short getNoteadd() {
		return noteadd;
	}

	public short getPosadder() {
		return posadder;
	}

	public void setImrkdef(short imrkdef) {
		this.imrkdef = imrkdef;
	}

	public void setNoteadd(short noteadd) {
		this.noteadd = noteadd;
	}

}
