package com.talvovia.util;

import java.util.HashMap;

/** A map from strings to int values; {@link #get} answers the default value for a missing key. */
public final class StringIntHashMap extends Lockable {

	private final HashMap<String, Integer> map = new HashMap<String, Integer>();
	private final int defaultValue;

	/** A map whose missing keys answer 0. */
	public StringIntHashMap() {
		this(0);
	}

	public StringIntHashMap(int defaultValue) {
		this.defaultValue = defaultValue;
	}

	public int get(String key) {
		Integer value = map.get(key);
		// A stored value equal to the default is indistinguishable here from a missing key;
		// containsKey tells them apart.
		return value == null ? defaultValue : value.intValue();
	}

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

	public void put(String key, int value) {
		checkLock();
		map.put(key, value);
	}

	public void clear() {
		checkLock();
		map.clear();
	}
}
