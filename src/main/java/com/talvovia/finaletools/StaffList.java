package com.talvovia.finaletools;

import com.talvovia.util.IntHashSet;

/**
 * A staff list: the instruments (staves) an item such as a repeat shows on.
 * The list of number cmper is held in records of incis 0, 1, ..., each holding
 * six instrument numbers; a number of 0 ends the list. A list may name the top
 * or the bottom staff of the system instead of an instrument. The kinds of
 * list (score or parts, regular or forced) differ only in their tag.
 */
abstract class StaffList extends Other {

	/** In a staff list, the top staff of the system. */
	public static final short TOP_STAFF = -1;

	/** In a staff list, the bottom staff of the system. */
	public static final short BOTTOM_STAFF = -2;

	private short[] insts = { 0, 0, 0, 0, 0, 0 };

	protected StaffList(Pdk fx, Extag tag) {
		super(fx, tag);
	}

	/**
	 * The instruments of a staff list.
	 *
	 * @param list  the staff list's number
	 * @param first the system's top instrument, for {@link #TOP_STAFF}
	 * @param last  the system's bottom instrument, for {@link #BOTTOM_STAFF}
	 * @return the instrument numbers in the list (empty where there is no list)
	 */
	public IntHashSet getInstSet(final int list, final int first, final int last) {
		final IntHashSet set = new IntHashSet();
		// The walk ends at the first inci whose record does not load, so a list with no records
		// gives an empty set.
		for (short inci = 0; load((short) list, inci); inci++) {
			for (int i = 0; i < insts.length; i++) {
				final short inst = insts[i];
				// A 0 ends the whole list, and records after it are not loaded.
				if (inst == 0)
					return set;
				if (inst == TOP_STAFF)
					set.add(first);
				else if (inst == BOTTOM_STAFF)
					set.add(last);
				else
					set.add(inst);
			}
		}
		return set;
	}
}
