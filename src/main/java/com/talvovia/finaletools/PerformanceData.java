package com.talvovia.finaletools;

/** How a note plays: its start and end moved (in EDUs) and its velocity changed. */
final class PerformanceData extends EntryDetail {

	private short	noteID		= 0;
	/**
	 * Offsets in EDUs, not times: 0 leaves the start or end where the entry itself puts it.
	 */
	private short	startAdd	= 0;
	private short	endAdd		= 0;
	private short	velocity	= 0;

	public PerformanceData(Pdk fx) {
		super(fx, Extag.ED_PERFORMANCE_DATA);
	}

	public short getNoteID() {
		return noteID;
	}

	public void setNoteID(short noteID) {
		this.noteID = noteID;
	}

	public short getStartAdd() {
		return startAdd;
	}

	public void setStartAdd(short startAdd) {
		this.startAdd = startAdd;
	}

	public short getEndAdd() {
		return endAdd;
	}

	public void setEndAdd(short endAdd) {
		this.endAdd = endAdd;
	}

	public void setVelocity(short velocity) {
		this.velocity = velocity;
	}
}
