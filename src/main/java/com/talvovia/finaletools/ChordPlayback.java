package com.talvovia.finaletools;

import com.talvovia.util.IntIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;

/**
   Chord playback setup. Each record holds six playback keys; a key of 0 ends the list.
 */
final class ChordPlayback extends Other {

	/**
	 * Pdk interface
	 */
	private final Pdk fx;

	/**
	 * This constructor simply sets the extension to be used.
	 *
	 * @param fx				Pdk interface
	 */
	public ChordPlayback(Pdk fx) {
		super(fx, Extag.XOT_CHORD_PLAYBACK);
		this.fx = fx;
	}

	private short[] keys = {0, 0, 0, 0, 0, 0};

	public short getKeys(final int i) {
		return keys[i];
	}

	public void setKeys(final int i, final short key) {
		this.keys[i] = key;
	}


	/**
	   This method loads the chord playback records for cmper one after another, until a record
	   cannot be loaded or a record contains a key of 0, and returns the distinct keys found, sorted.

	   <p>
	   If no key is negative and no key equals 12, 12 is subtracted from every key.

	 * @param cmper						Music part number
	 * @return Returns array of keys
	 */
	public short[] getAll(short cmper) {
		try {
			ArrayList<Short> array = new ArrayList<Short>();

			IntIntHashMap dedup = new IntIntHashMap();

			short index = 0;
			boolean hasMiddleC = false;
			boolean hasNegative = false;
			while (this.load(cmper, index)) {
				boolean hasZero = false;
				for (int i = 0; i < 6; i++) {
					short key = keys[i];
					if (key == 0) {
						hasZero = true;
						break;
					}
					if (! dedup.containsKey(key)) {
						array.add(new Short(key));
						dedup.put(key, 0);
					}
					if (key < 0)
						hasNegative = true;
					if (key == 12)
						hasMiddleC = true;
				}
				// a zero key ends the whole list
				if (hasZero)
					break;
				index++;
			}
			short[] result = new short[array.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = array.get(i);
			Arrays.sort(result);
			if (! hasNegative && ! hasMiddleC) {
				for (int i = 0; i < result.length; i++)
					result[i] -=  12;
			}
			return result;
		}
		catch (Exception e) {
			throw new DoletRuntimeException(e, errorMessage);
		}
	}

	/**
	 * Decodes a string that is stored masked in the class file.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 62;
					break;
				case 1:
					mask = 111;
					break;
				case 2:
					mask = 56;
					break;
				case 3:
					mask = 61;
					break;
				default:
					mask = 124;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	private static String errorMessage = decode("");
}
