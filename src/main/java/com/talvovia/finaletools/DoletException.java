/*
 * Checked exception that carries only a message string.
 */
package com.talvovia.finaletools;

class DoletException extends Exception {

	public DoletException(String msg) {
		super(msg);
	}

}
