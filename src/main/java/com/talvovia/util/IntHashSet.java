/*
 * Keeps int values in a HashSet of boxed Integers; after lock, add and clear throw
 * UnsupportedOperationException, but contains still answers.
 */
package com.talvovia.util;

import java.util.HashSet;

/** A set of int values. */
public final class IntHashSet extends Lockable {

	private final HashSet<Integer> set = new HashSet<Integer>();

	public boolean contains(int value) {
		return set.contains(value);
	}

	public void add(int value) {
		checkLock();
		set.add(value);
	}

	public void clear() {
		checkLock();
		set.clear();
	}
}
