package com.talvovia.finaletools;

import java.util.Arrays;

/**
 * The playback values of a chord (semitones from the root), as a key: two
 * arrays of the same values in the same order are equal.
 */
final class HarmArray {

	private final int[] values;

	public HarmArray(int first, int second, int third) {
		values = new int[] { first, second, third };
	}

	/**
	 * Shorts widen to ints, so arrays from either constructor with the same values are equal.
	 */
	public HarmArray(short[] playback) {
		values = new int[playback.length];
		for (int i = 0; i < playback.length; i++) {
			values[i] = playback[i];
		}
	}

	public int[] getValues() {
		// This returns a copy, so a caller cannot change a key already used in a hash set or map.
		return values.clone();
	}

	public boolean equals(Object o) {
		return o instanceof HarmArray && Arrays.equals(values, ((HarmArray) o).values);
	}

	public int hashCode() {
		return Arrays.hashCode(values);
	}
}
