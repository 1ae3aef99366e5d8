/*
 * A closed set of record kinds, each a constant built through the private constructor, so no other
 * instances exist and kinds can be compared with ==. Each carries an int code from getValue,
 * numbered 1 to 25 in declaration order.
 */
package com.talvovia.finaletools;

/** The kinds of record the host keeps; each {@link Extag} belongs to one. */
final class Etag {

	public static final Etag OTHER = new Etag(1);
	public static final Etag OTHER_2INCI = new Etag(2);
	public static final Etag OTHER_3INCI = new Etag(3);
	public static final Etag OTHER_4INCI = new Etag(4);
	public static final Etag OTHER_5INCI = new Etag(5);
	public static final Etag OTHER_6INCI = new Etag(6);
	public static final Etag OTHER_7INCI = new Etag(7);
	public static final Etag OTHER_8INCI = new Etag(8);
	/**
	 * The code is the next in sequence, 9, not the 11 of the name; likewise OTHER_13INCI holds 10.
	 */
	public static final Etag OTHER_11INCI = new Etag(9);
	public static final Etag OTHER_13INCI = new Etag(10);
	public static final Etag OTHER_STRING = new Etag(11);
	public static final Etag OTHER_NULL_TERM_ARRAY = new Etag(12);
	public static final Etag SPECIAL_OTHER = new Etag(13);
	public static final Etag DETAIL = new Etag(14);
	public static final Etag DETAIL_2INCI = new Etag(15);
	public static final Etag DETAIL_3INCI = new Etag(16);
	public static final Etag DETAIL_4INCI = new Etag(17);
	public static final Etag DETAIL_STRING = new Etag(18);
	public static final Etag SPECIAL_DETAIL = new Etag(19);
	public static final Etag ENTRY_DETAIL = new Etag(20);
	public static final Etag ENTRY_DETAIL_2INCI = new Etag(21);
	public static final Etag ENTRY_DETAIL_3INCI = new Etag(22);
	public static final Etag TEXT = new Etag(23);
	public static final Etag PREFS = new Etag(24);
	public static final Etag GLOBALS = new Etag(25);

	/**
	 * Unique per constant: no two constants share a code.
	 */
	private final int value;

	private Etag(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
