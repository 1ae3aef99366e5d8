package com.talvovia.finaletools;

/** A staff list of the instruments an item is shown in parts. */
final class StaffListParts extends StaffList {

	/**
	 * The tag picks the parts' staff list records.
	 */
	public StaffListParts(Pdk fx) {
		super(fx, Extag.OT_STAFF_LIST_PARTS);
	}
}
