package com.talvovia.finaletools;

/** A staff list of the instruments an item is forced (shown even where hidden) in parts. */
final class StaffListForceParts extends StaffList {

	/**
	 * The tag alone decides which staff list records are read.
	 */
	public StaffListForceParts(Pdk fx) {
		super(fx, Extag.OT_STAFF_LIST_FORCE_PARTS);
	}
}
