/*
 * Stem adjustment data for one entry, a shape ID plus horizontal and vertical offsets, stored as
 * an entry detail without an inci. The up and down subclasses differ only in their tag.
 */
package com.talvovia.finaletools;

abstract class CustomStemMods extends EntryDetailNoInci {

	private short	shapeID		= 0;
	private short	horizAdjust	= 0;
	private short	vertAdjust	= 0;

	protected CustomStemMods(Pdk fx, Extag finetype) {
		super(fx, finetype);
	}

	public short getShapeID() {
		return shapeID;
	}

	public void setShapeID(short shapeID) {
		this.shapeID = shapeID;
	}

	public short getHorizAdjust() {
		return horizAdjust;
	}

	public void setHorizAdjust(short horizAdjust) {
		this.horizAdjust = horizAdjust;
	}

	public short getVertAdjust() {
		return vertAdjust;
	}

	public void setVertAdjust(short vertAdjust) {
		this.vertAdjust = vertAdjust;
	}

}
