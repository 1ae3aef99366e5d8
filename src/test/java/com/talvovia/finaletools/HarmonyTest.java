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
			assertTrue(record.create(cmper, (short) i));
		}
	}

	@Test
	public void aSuffixIsReadAsItsKindWhateverItsSpelling() {
		Pdk fx = new Pdk();
		// spaces dropped, case folded, minor mark before a major one, degrees in parentheses
		suffix(fx, (short) 4, "mi (Maj7)");
		Harmony harmony = new Harmony(fx);
		assertTrue(harmony.loadFromFinale((short) 4, false));
		assertEquals("major-minor", harmony.getName());
		assertTrue(harmony.isLoadedFromSuffix());
	}

	@Test
	public void anUnknownSuffixIsNamedByTheChordsPlaybackNotes() {
		Pdk fx = new Pdk();
		suffix(fx, (short) 4, "alt");
		ChordPlayback playback = new ChordPlayback(fx);
		short[] keys = { -12, -8, -5, -2 };
		for (int i = 0; i < keys.length; i++) {
			playback.setKeys(i, keys[i]);
		}
		assertTrue(playback.create((short) 4, (short) 0));
		Harmony harmony = new Harmony(fx);
		assertTrue(harmony.loadFromFinale((short) 4, false));
		assertEquals("dominant", harmony.getName());
		assertFalse(harmony.isLoadedFromSuffix());
	}
}
