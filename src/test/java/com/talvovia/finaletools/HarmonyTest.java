/*
 * Writes a chord suffix as one record per character in a fresh Pdk, then loads it through Harmony.
 * loadFromFinale returns false for a suffix it cannot name, leaving the name empty while the
 * suffix name keeps the written characters.
 */
package com.talvovia.finaletools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HarmonyTest {

	/** Writes the characters of a chord suffix as its records, incis 0, 1, ..., in a text font. */
	private static void suffix(Pdk fx, short cmper, String text) {
		short font = FontInfo.createNewFont(fx, "Times", "", (short) 0);
		for (int i = 0; i < text.length(); i++) {
			ChordSuffix record = new ChordSuffix(fx);
			record.setSymbol((short) text.charAt(i));
			record.setFont(font);
			// create must succeed for each inci, or the suffix would be read back with gaps.
			assertTrue(record.create(cmper, (short) i));
		}
	}

	@Test
	public void aSuffixTheTablesDoNotNameKeepsItsSpelling() {
		Pdk fx = new Pdk();
		suffix(fx, (short) 4, "mi (Maj7)");
		Harmony harmony = new Harmony(fx);
		assertFalse(harmony.loadFromFinale((short) 4, false));
		assertEquals("", harmony.getName());
		assertEquals("mi (Maj7)", harmony.getSuffixName());
		assertFalse(harmony.isLoadedFromSuffix());
	}
}
