package com.talvovia.finaletools;

/** A staff list of the instruments an item is shown in the score. */
final class StaffListScore extends StaffList {

	/**
	 * The tag picks the score's staff list records.
	 */
	public StaffListScore(Pdk fx) {
		super(fx, Extag.OT_STAFF_LIST_SCORE);
	}
}
