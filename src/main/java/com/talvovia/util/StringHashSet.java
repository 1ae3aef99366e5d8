/*
 * Keeps strings in a HashSet; after lock, add and clear throw UnsupportedOperationException, but
 * contains still answers.
 */
package com.talvovia.util;

import java.util.HashSet;

/** A set of strings. */
public final class StringHashSet extends Lockable {

	private final HashSet<String> set = new HashSet<String>();

	public boolean contains(String value) {
		return set.contains(value);
	}

	public void add(String value) {
		checkLock();
		set.add(value);
	}

	public void clear() {
		checkLock();
		set.clear();
	}
}
