package com.talvovia.util;

import java.util.HashMap;

/** A map from strings to strings; {@link #get} answers the default value for a missing key. */
public final class StringStringHashMap extends Lockable {

	private final HashMap<String, String> map = new HashMap<String, String>();
	private final String defaultValue;

	/** A map whose missing keys answer an empty string. */
	public StringStringHashMap() {
		this("");
	}

	public StringStringHashMap(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String get(String key) {
		String value = map.get(key);
		// A stored null also answers the default, so only containsKey tells it from a missing key.
		return value == null ? defaultValue : value;
	}

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

	public void put(String key, String value) {
		checkLock();
		map.put(key, value);
	}
}
