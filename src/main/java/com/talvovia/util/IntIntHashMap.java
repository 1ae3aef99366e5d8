package com.talvovia.util;

import java.util.HashMap;

/** A map from int keys to int values; {@link #get} answers the default value for a missing key. */
public final class IntIntHashMap extends Lockable {

	private final HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
	private final int defaultValue;

	/** A map whose missing keys answer 0. */
	public IntIntHashMap() {
		this(0);
	}

	public IntIntHashMap(int defaultValue) {
		this.defaultValue = defaultValue;
	}

	public int get(int key) {
		Integer value = map.get(key);
		// A stored value equal to the default reads the same as a missing key; containsKey tells
		// them apart.
		return value == null ? defaultValue : value.intValue();
	}

	public boolean containsKey(int key) {
		return map.containsKey(key);
	}

	public void put(int key, int value) {
		checkLock();
		map.put(key, value);
	}

	public void clear() {
		checkLock();
		map.clear();
	}
}
