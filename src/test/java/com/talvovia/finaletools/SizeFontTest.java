/*
 * Checks that a font name FontInfo's tables do not know, created in an empty Pdk, loads back as a
 * standard text font and not as a music font.
 */
package com.talvovia.finaletools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SizeFontTest {

	@Test
	public void aFontTheTablesDoNotKnowIsAStandardTextFont() {
		Pdk fx = new Pdk();
		short cmper = FontInfo.createNewFont(fx, "Unlisted Font", "", (short) 0);
		FontInfo font = new FontInfo(fx, Version.FIN_2K8);
		assertTrue(font.load(cmper));
		assertTrue(font.isTextFont());
		assertTrue(font.isStandardTextFont());
		assertFalse(font.isMusicFont());
	}
}
