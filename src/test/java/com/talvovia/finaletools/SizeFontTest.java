package com.talvovia.finaletools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SizeFontTest {

	@Test
	public void sizeAndFontArePackedApart() {
		short packed = SizeFont.set((short) 12, (short) 200);
		assertEquals(12, SizeFont.getSize(packed));
		assertEquals(200, SizeFont.getFont(packed));
		packed = SizeFont.setSize(packed, (short) 9);
		assertEquals(9, SizeFont.getSize(packed));
		assertEquals(200, SizeFont.getFont(packed));
		packed = SizeFont.setFont(packed, (short) 3);
		assertEquals(9, SizeFont.getSize(packed));
		assertEquals(3, SizeFont.getFont(packed));
		// out of range: only the low eight bits are kept
		assertEquals(4, SizeFont.getFont(SizeFont.set((short) 10, (short) 260)));
	}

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
