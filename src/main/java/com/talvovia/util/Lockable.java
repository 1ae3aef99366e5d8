package com.talvovia.util;

/** The lock that the collections share: once locked, a collection refuses changes. */
abstract class Lockable {

	private boolean locked = false;

	/** After this call the collection refuses changes. */
	public void lock() {
		// There is no unlock: once set, every checked change throws.
		locked = true;
	}

	void checkLock() {
		if (locked)
			throw new UnsupportedOperationException("locked");
	}
}
