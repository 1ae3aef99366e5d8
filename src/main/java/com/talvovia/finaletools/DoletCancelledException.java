/*
 * A DoletException that carries one fixed message, built from a masked constant when the class
 * loads; it is created without arguments.
 */
package com.talvovia.finaletools;

final class DoletCancelledException extends DoletException {

	public DoletCancelledException() {
		super(message);
	}

	private static String message = decode("");

	/** Removes the XOR mask from an encoded string constant. */
	private static String decode(String s) {
		// Each char is XORed with a mask chosen by its index modulo 5, then the string is
		// interned.
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 113;
				break;
			case 1:
				mask = 45;
				break;
			case 2:
				mask = 8;
				break;
			case 3:
				mask = 93;
				break;
			default:
				mask = 21;
				break;
			}
			c[i] = (char) (c[i] ^ mask);
		}
		return new String(c).intern();
	}

}
