package com.talvovia.finaletools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TgfTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final short SLOT = 1;
	private static final short LAYER = 0;

	private static Tgf frame(Pdk fx, int meas, boolean keep) {
		Tgf tgf = new Tgf(fx, Version.FIN_2K8);
		tgf.load(InstrumentUsed.GLOBAL, SLOT, (short) meas, LAYER, keep);
		return tgf;
	}

	private static Pdk sample() throws Exception {
		return Pdk.open(new File("stubs/documents/sample.fdoc"));
	}

	@Test
	public void insertAndDeleteKeepTheEntriesInOrder() {
		Tgf tgf = new Tgf(new Pdk(), Version.FIN_2K8);
		assertFalse(tgf.insertEntry((short) 0, (short) 1));
		assertFalse(tgf.load(InstrumentUsed.GLOBAL, SLOT, (short) 1, LAYER, true));
		assertTrue(tgf.insertEntry((short) 0, (short) 2));
		int first = tgf.getEntry(0).getEntnum();
		int last = tgf.getEntry(1).getEntnum();
		assertTrue(tgf.insertEntry((short) 1, (short) 1));
		int middle = tgf.getEntry(1).getEntnum();
		assertFalse(tgf.insertEntry((short) 4, (short) 1));
		assertEquals(last, tgf.getEntry(2).getEntnum());
		assertEquals(3, new java.util.HashSet<Integer>(java.util.Arrays.asList(first, middle, last)).size());

		assertFalse(tgf.deleteEntry((short) 1, (short) 3));
		assertTrue(tgf.deleteEntry((short) 0, (short) 1));
		assertEquals(2, tgf.getNumEntries());
		assertEquals(middle, tgf.getEntry(0).getEntnum());
		assertEquals(last, tgf.getEntry(1).getEntnum());
		assertEquals(null, tgf.getEntry(2));
	}

	@Test
	public void aSavedFrameSurvivesTheDocumentFile() throws Exception {
		Pdk fx = new Pdk();
		Tgf tgf = frame(fx, 3, false);
		tgf.insertEntry((short) 0, (short) 2);
		Entry chord = tgf.getEntry(0);
		chord.setDura((short) 1024);
		chord.setNote(true);
		chord.getNote(0).setNoteID((short) 1);
		chord.getNote(0).setTcd((short) 0);
		chord.getNote(1).setTcd((short) 4);
		chord.getNote(1).setAlteration((short) -1);
		chord.getNote(1).setTieStart(true);
		chord.setNumNotes((short) 2);
		Entry rest = tgf.getEntry(1);
		rest.setDura((short) 3072);
		rest.setFloatRest(true);
		assertTrue(tgf.save());

		File file = folder.newFile("doc.fdoc");
		fx.save(file);
		Tgf back = new Tgf(Pdk.open(file), Version.FIN_2K8);
		assertTrue(back.load(InstrumentUsed.GLOBAL, SLOT, (short) 3, LAYER, true));
		assertEquals(2, back.getNumEntries());
		Entry c = back.getEntry(0);
		assertEquals(chord.getEntnum(), c.getEntnum());
		assertTrue(c.isNote());
		assertEquals(2, c.getNumNotes());
		Note added = c.getNoteWithID((short) 2);
		assertNotNull(added);
		assertEquals(4, added.getTcd());
		assertEquals(-1, added.getAlteration());
		assertTrue(added.isTieStart());
		Entry r = back.getEntry(1);
		assertTrue(r.isFloatRest());
		assertFalse(r.isNote());
		assertEquals(1024, r.getElldur());
		assertEquals(3072, r.getActdur());
	}

	@Test
	public void aFrameLoadedAnewReplacesItsEntriesAndTheirDetails() throws Exception {
		Pdk fx = sample();
		assertEquals(1, fx.count("ED_TUPLET"));
		Tgf tgf = frame(fx, 2, false);
		assertEquals(0, tgf.getNumEntries());
		tgf.insertEntry((short) 0, (short) 1);
		tgf.getEntry(0).setDura((short) 4096);
		assertTrue(tgf.saveAndReload());
		assertEquals(0, fx.count("ED_TUPLET"));
		assertEquals(1, frame(fx, 2, true).getNumEntries());
	}

	@Test
	public void reductionsWaitUntilComputed() throws Exception {
		Pdk fx = sample();
		MeasureMetrics second = new MeasureMetrics(fx);
		assertTrue(fx.getTgfEntryMetrics(frame(fx, 2, true), new EntryMetrics[0], second, false));
		assertEquals(0.0, second.getXReduction(), 0.0);
		second.computeReductions();
		assertEquals(1.0, second.getXReduction(), 0.0);
	}
}
