/*
 * Checks records tied to entries and notes, on an empty Pdk or on one opened from a small text
 * document in a temporary file: detail lookup by full entry number, cross-staff slot mapping, tie
 * mods per note, an ordered clef list, and baselines summed from two records.
 */
package com.talvovia.finaletools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talvovia.util.IntIntHashMap;

public class EntryDetailTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the FIN_2K8 header, then one record per line in UTF-8; closing in finally leaves the
	 * file complete before Pdk.open reads it.
	 */
	private Pdk document(String... lines) throws Exception {
		File file = folder.newFile();
		Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
		try {
			out.write("VERSION FIN_2K8\n");
			for (String line : lines)
				out.write(line + "\n");
		} finally {
			out.close();
		}
		return Pdk.open(file);
	}

	@Test
	public void entryDetailsAreFoundByTheirWholeEntryNumber() {
		Pdk fx = new Pdk();
		int[] entnums = { 70000, 4464, 40000 }; // 70000 and 4464 share their low 16 bits
		for (int i = 0; i < entnums.length; i++) {
			PerformanceData data = new PerformanceData(fx);
			data.setNoteID((short) (i + 1));
			// Each record is created with inci -1; the loop below expects it back at inci 0 only,
			// and the matching note IDs show that 70000 = 65536 + 4464 does not collide with 4464.
			assertTrue(data.create(entnums[i], (short) -1));
		}
		for (int i = 0; i < entnums.length; i++) {
			PerformanceData back = new PerformanceData(fx);
			assertTrue(back.load(entnums[i], (short) 0));
			assertEquals(i + 1, back.getNoteID());
			assertEquals(entnums[i], back.getEntnum());
			assertFalse(back.load(entnums[i], (short) 1));
		}
	}

	@Test
	public void crossStaffNotesMapToTheSlotsOfTheirStaves() throws Exception {
		Pdk fx = document("OT_INSTRUMENT_USED 0 0 inst=5", "OT_INSTRUMENT_USED 0 1 inst=7");
		Entry entry = new Entry(40000);
		for (short id = 1; id <= 2; id++) {
			Note note = entry.getNote(id - 1);
			note.setNoteID(id);
			// Note 1 moves to staff 7 and note 2 to staff 5, the staves of slots 1 and 0 in the
			// document.
			CrossStaff.add(fx, entry, (short) (id == 1 ? 7 : 5), note);
			assertTrue(note.isCrossStaff());
		}
		assertTrue(entry.isCrossStaff());
		IntIntHashMap slots = CrossStaff.createSlotMap(fx, 40000);
		// Slots are expected one-based: staff 7 in slot 1 gives 2, staff 5 in slot 0 gives 1, and
		// note 3, with no cross-staff record, gives -1.
		assertEquals(2, slots.get(1));
		assertEquals(1, slots.get(2));
		assertEquals(-1, slots.get(3));
	}

	@Test
	public void tieModsAreLoadedForTheirNoteAndEnd() {
		Pdk fx = new Pdk();
		Entry entry = new Entry(12);
		Note first = entry.getNote(0);
		first.setNoteID((short) 1);
		Note second = entry.getNote(1);
		second.setNoteID((short) 2);
		TieModsStart start = new TieModsStart(fx);
		start.setNoteID((short) 2);
		start.setFreeze(true);
		start.setDown(true);
		assertTrue(start.create(12, (short) -1));
		TieModsEnd end = new TieModsEnd(fx);
		end.setNoteID((short) 1);
		assertTrue(end.create(12, (short) -1));

		// Each kind should load only for its own note: the start mod for note 2, whose freeze and
		// down read as under, and the end mod for note 1, which sets no direction and reads empty.
		TieMods mods = new TieModsStart(fx);
		assertFalse(mods.loadForNote(entry, first));
		assertTrue(mods.loadForNote(entry, second));
		assertEquals("under", mods.getOrientation());
		mods = new TieModsEnd(fx);
		assertTrue(mods.loadForNote(entry, first));
		assertEquals("", mods.getOrientation());
		assertFalse(mods.loadForNote(entry, second));
	}

	@Test
	public void aClefListIsReadInOrderOfPosition() throws Exception {
		Pdk fx = document("DT_GFHOLD 2 6 0 frames=0,4,0,0 clef=9 clefList=true",
				"XOT_CLEF_ELEMENT 9 0 clefEdu=0 clef=0",
				"XOT_CLEF_ELEMENT 9 1 clefEdu=512 clef=3",
				"XOT_CLEF_ELEMENT 9 2 clefEdu=1024 clef=1");
		Gfhold gf = new Gfhold(fx);
		assertTrue(gf.load((short) 2, (short) 6));
		assertEquals(0, gf.getFrame((short) 0));
		assertEquals(4, gf.getFrame((short) 1));
		// 700 EDUs lie between the elements at 512 and 1024, so the clef in force is 3.
		assertEquals(3, gf.clefAt(700));
		int[][] clefs = { { 0, 0 }, { 512, 3 }, { 1024, 1 } };
		for (int[] c : clefs) {
			// Position is read before nextClef, which the loop expects to step on until no element
			// is left.
			assertTrue(gf.isMoreClefs());
			assertEquals(c[0], gf.getClefEdus());
			assertEquals(c[1], gf.nextClef());
		}
		assertFalse(gf.isMoreClefs());
	}

	@Test
	public void aBaselineIsTheSystemsBaselinePlusTheStaffsAdjustment() throws Exception {
		Pdk fx = document(
				"XDT_EXPR_BASELINE_ABOVE 0 0 0 baselineDisplacement=-100",
				"XDT_EXPR_BASELINE_ABOVE 2 0 0 baselineDisplacement=-80",
				"XDT_EXPR_BASELINE_ABOVE 0 5 0 baselineDisplacement=10",
				"XDT_VERSE_BASELINE_2006 0 0 0 lyricNumber=1 baselineDisplacement=-50",
				"XDT_VERSE_BASELINE_2006 0 0 1 lyricNumber=2 baselineDisplacement=-90");
		ExprBaselineAbove above = new ExprBaselineAbove(fx);
		// The first argument 2 has its own record, so -80 + 10 = -70 with the adjustment for 5; 1
		// has none and falls back to the 0 record, giving -100 + 10 = -90.
		assertEquals(-70, above.getTotalOffset((short) 2, (short) 5));
		assertEquals(-90, above.getTotalOffset((short) 1, (short) 5));
		VerseBaseline verse = new VerseBaseline(fx, Extag.XDT_VERSE_BASELINE_2006, Version.FIN_2K8);
		// The expected -90 is the lyric-number-2 record with no adjustment added.
		assertEquals(-90, verse.getTotalOffset((short) 2, (short) 1, (short) 3));
	}

}
