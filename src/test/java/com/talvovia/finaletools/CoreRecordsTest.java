package com.talvovia.finaletools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoreRecordsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordsSurviveTheDocumentFile() throws Exception {
		Pdk fx = new Pdk();
		NamePosFull pos = new NamePosFull(fx);
		pos.setHorizAdjust((short) -12);
		pos.setVertAdjust((short) 30);
		pos.setExpandSingleWord(true);
		assertTrue(pos.create((short) 3));
		RawText text = new RawText(fx, Version.FIN_2K8, Extag.TX_FILE_INFO);
		text.setText("Sonata in C\nfirst movement \\ allegro");
		assertTrue(text.create(RawText.FileInfoID.TITLE));

		File file = folder.newFile("doc.txt");
		fx.save(file);
		Pdk reopened = Pdk.open(file);

		NamePosFull back = new NamePosFull(reopened);
		assertTrue(back.load((short) 3));
		assertEquals(-12, back.getHorizAdjust());
		assertEquals(30, back.getVertAdjust());
		assertTrue(back.isExpandSingleWord());
		Header header = new Header(reopened, Version.FIN_2K8);
		assertTrue(header.load());
		assertEquals("Sonata in C\nfirst movement \\ allegro", header.getTitle());
		assertFalse(back.load((short) 4));
	}

	@Test
	public void compositeTimesCompareOverAllTheirIncis() {
		Pdk fx = new Pdk();
		for (short cmper = 1; cmper <= 3; cmper++) {
			for (short inci = 0; inci < 2; inci++) {
				CompositeTimeUpper upper = new CompositeTimeUpper(fx);
				upper.setMain(0, (short) (cmper == 3 && inci == 1 ? 2 : 3));
				upper.setFraction(1, (short) 1);
				assertTrue(upper.create(cmper, inci));
			}
		}
		assertTrue(CompositeTimeUpper.allIncisEqual(fx, (short) 1, (short) 2));
		assertFalse(CompositeTimeUpper.allIncisEqual(fx, (short) 1, (short) 3));
		// a missing time signature is never equal, not even to another missing one
		assertFalse(CompositeTimeUpper.allIncisEqual(fx, (short) 7, (short) 8));

		CompositeTimeUpper.deleteAllIncis(fx, (short) 2);
		assertFalse(new CompositeTimeUpper(fx).load((short) 2, (short) 0));
		assertFalse(CompositeTimeUpper.allIncisEqual(fx, (short) 1, (short) 2));
	}

	@Test
	public void caretCommandsSetTheTextsStyleAndLeaveItsWords() {
		Pdk fx = new Pdk();
		RawText text = new RawText(fx, Version.FIN_2K8, Extag.TX_TEXT_BLOCK);
		text.setText("^size(14)^nfx(3)Allegro moderato");
		assertTrue(text.create((short) 1));
		RawText back = new RawText(fx, Version.FIN_2K8, Extag.TX_TEXT_BLOCK);
		assertTrue(back.load((short) 1));
		assertEquals("Allegro moderato", back.toString());
		assertEquals(14, back.getSize());
		assertEquals(3, back.getEfx());
	}

	@Test
	public void durationsScaleWidthsToEdus() {
		// three units where two units make a quarter: a dotted quarter
		assertEquals(1536, Duration.getEdus(3, 2));
		assertEquals(0, Duration.getEdus(3, 0));
	}
}
