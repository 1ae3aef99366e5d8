package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame: the entries of one staff, measure and layer, in their order. The
 * entries are loaded from the host into memory, changed there, and written
 * back by save(); new entries get their entry numbers when inserted.
 */
final class Tgf {

	private final Pdk fx;

	private short slot = 0;
	private short inst = 0;
	private short meas = 0;
	private short layer = 0;
	/**
	 * Set by load and cleared by free. insertEntry, deleteEntry and save refuse while it is false.
	 */
	private boolean loaded = false;
	private final List<Entry> entries = new ArrayList<Entry>();

	/**
	 * @param fx the document
	 * @param version the document's version; the host keeps frames of every
	 *            version in the one form
	 */
	public Tgf(Pdk fx, Version version) {
		// The version is not kept, because the host holds frames of every version in one form.
		this.fx = fx;
	}

	/**
	 * Loads the frame of a staff (a slot of the staff list), measure and layer
	 * (0-based).
	 *
	 * @param list the staff list the slot is in (its system; InstrumentUsed.GLOBAL: the score's)
	 * @param staffSlot the staff's slot, 1-based
	 * @param measure the measure
	 * @param layerIndex the layer, 0-based
	 * @param keep true: the frame's entries as the document holds them; false:
	 *            an empty frame whose save() replaces the entries the document
	 *            holds (the frame is being written anew)
	 * @return true if the document holds the frame; a frame it does not hold
	 *         is loaded empty and made by save()
	 */
	public boolean load(short list, short staffSlot, short measure, short layerIndex, boolean keep) {
		entries.clear();
		slot = staffSlot;
		// Entries are held per instrument, so the slot is turned into one through the staff list.
		inst = fx.slotToInst(staffSlot, list);
		meas = measure;
		layer = layerIndex;
		// Marked loaded even where the document holds no frame, so that an empty frame can be
		// filled and saved to make it.
		loaded = true;
		List<Entry> held = fx.loadTgfEntries(inst, meas, layer);
		if (held == null) {
			return false;
		}
		if (keep) {
			// With keep false, the held entries are dropped and save() replaces them.
			entries.addAll(held);
		}
		return true;
	}

	public short getNumEntries() {
		return (short) entries.size();
	}

	/** The entry at an index, or null past the frame's entries. */
	public Entry getEntry(int index) {
		if (index < 0 || index >= entries.size()) {
			return null;
		}
		return entries.get(index);
	}

	/**
	 * Inserts new blank entries before the entry at an index (at the end for
	 * the entry count), each with a new entry number.
	 *
	 * @return false if the index is outside the frame
	 */
	public boolean insertEntry(short index, short count) {
		if (!loaded || index < 0 || index > entries.size() || count < 0) {
			return false;
		}
		for (int i = 0; i < count; i++) {
			// index + i keeps the new entries in order ahead of the old one. For example, index 2
			// and count 3 fill 2, 3 and 4.
			entries.add(index + i, new Entry(fx.newEntryNumber()));
		}
		return true;
	}

	/**
	 * Removes entries starting at an index.
	 *
	 * @return false if they are not all in the frame
	 */
	public boolean deleteEntry(short index, short count) {
		// index + count is summed as an int, so two shorts cannot wrap here.
		if (!loaded || index < 0 || count < 0 || index + count > entries.size()) {
			return false;
		}
		// Clearing the subList view removes the range from entries itself.
		entries.subList(index, index + count).clear();
		return true;
	}

	/** Writes the frame's entries, in their order, to the document. */
	public boolean save() {
		if (!loaded) {
			return false;
		}
		return fx.saveTgfEntries(inst, meas, layer, entries);
	}

	/**
	 * Writes the frame and loads it again, so that the entries hold what the
	 * host makes of them (durations, positions, note IDs). Entries got from
	 * the frame before are not the frame's any more.
	 */
	public boolean saveAndReload() {
		if (!save()) {
			return false;
		}
		entries.clear();
		// The list is refilled with new objects, so entries callers hold keep the values from
		// before save.
		entries.addAll(fx.loadTgfEntries(inst, meas, layer));
		return true;
	}

	/** Lets go of the frame's entries; the frame must be loaded again to be used. */
	public void free() {
		entries.clear();
		loaded = false;
	}

	public short getInst() {
		return inst;
	}

	public short getStaffSlot() {
		return slot;
	}

	public short getMeas() {
		return meas;
	}

	public short getLayer() {
		return layer;
	}
}
