package com.talvovia.finaletools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Checks that Tgf's insertEntry and deleteEntry keep the entry list in order and give each
 * inserted entry its own number.
 */
public class TgfTest {

	@Test
	public void insertAndDeleteKeepTheEntriesInOrder() {
		Tgf tgf = new Tgf(new Pdk(), Version.FIN_2K8);
		// Before any load the insert is refused; after a load that finds nothing in the empty Pdk,
		// inserting two entries at index 0 works.
		assertFalse(tgf.insertEntry((short) 0, (short) 1));
		assertFalse(tgf.load(InstrumentUsed.GLOBAL, (short) 1, (short) 1, (short) 0, true));
		assertTrue(tgf.insertEntry((short) 0, (short) 2));
		int first = tgf.getEntry(0).getEntnum();
		int last = tgf.getEntry(1).getEntnum();
		// Inserting one entry at index 1 puts it between the two and pushes the last to index 2;
		// index 4 lies past the three entries and is refused.
		assertTrue(tgf.insertEntry((short) 1, (short) 1));
		int middle = tgf.getEntry(1).getEntnum();
		assertFalse(tgf.insertEntry((short) 4, (short) 1));
		assertEquals(last, tgf.getEntry(2).getEntnum());
		assertEquals(3, new java.util.HashSet<Integer>(java.util.Arrays.asList(first, middle, last)).size());

		// Deleting three entries from index 1, with only two there, is refused and removes
		// nothing.
		assertFalse(tgf.deleteEntry((short) 1, (short) 3));
		assertTrue(tgf.deleteEntry((short) 0, (short) 1));
		assertEquals(2, tgf.getNumEntries());
		assertEquals(middle, tgf.getEntry(0).getEntnum());
		assertEquals(last, tgf.getEntry(1).getEntnum());
		assertEquals(null, tgf.getEntry(2));
	}

}
