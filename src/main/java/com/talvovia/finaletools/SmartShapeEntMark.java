package com.talvovia.finaletools;

/** Marks an entry as an end of a smart shape. */
final class SmartShapeEntMark extends EntryDetail {

	/** The smart shape (its OT_SMART_SHAPE cmper). */
	private short	shapeNum	= 0;

	/**
	 * Reads as an ED_SMART_SHAPE_ENT_MARK entry detail.
	 */
	public SmartShapeEntMark(Pdk fx) {
		super(fx, Extag.ED_SMART_SHAPE_ENT_MARK);
	}

	public short getShapeNum() {
		return shapeNum;
	}
}
