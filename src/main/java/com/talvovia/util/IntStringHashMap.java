package com.talvovia.util;

import java.util.HashMap;

/** A map from int keys to strings; {@link #get} answers the default value for a missing key. */
public final class IntStringHashMap extends Lockable {

	private final HashMap<Integer, String> map = new HashMap<Integer, String>();
	private final String defaultValue;

	/** A map whose missing keys answer an empty string. */
	public IntStringHashMap() {
		this("");
	}

	public IntStringHashMap(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String get(int key) {
		String value = map.get(key);
		// A stored null also answers the default, so only containsKey tells it from a missing key.
		return value == null ? defaultValue : value;
	}

	public boolean containsKey(int key) {
		return map.containsKey(key);
	}

	public void put(int key, String value) {
		checkLock();
		map.put(key, value);
	}

	public void clear() {
		checkLock();
		map.clear();
	}
}
