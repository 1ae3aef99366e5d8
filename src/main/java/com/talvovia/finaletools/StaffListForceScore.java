package com.talvovia.finaletools;

/** A staff list of the instruments an item is forced (shown even where hidden) in the score. */
final class StaffListForceScore extends StaffList {

	/**
	 * Only this tag differs from the other staff lists.
	 */
	public StaffListForceScore(Pdk fx) {
		super(fx, Extag.OT_STAFF_LIST_FORCE_SCORE);
	}
}
