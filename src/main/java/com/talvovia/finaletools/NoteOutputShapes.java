package com.talvovia.finaletools;

/**
 * The note-attached shapes of one kind (one MusicXML element name) that a
 * part is writing, with the entry and MIDI key of each shape's two notes.
 */
final class NoteOutputShapes extends OutputShapes {

	/**
	 * These arrays run parallel to the base class's slots: an index here is the same slot, from 0
	 * to MAX_SHAPES - 1.
	 */
	private final Entry[] startEntry = new Entry[MAX_SHAPES];
	private final Entry[] endEntry = new Entry[MAX_SHAPES];
	private final short[] startMidi = new short[MAX_SHAPES];
	private final short[] endMidi = new short[MAX_SHAPES];

	public void setStartEntry(int index, Entry entry) {
		startEntry[index] = entry;
	}

	public void setEndEntry(int index, Entry entry) {
		endEntry[index] = entry;
	}

	public void setStartMidi(int index, short midi) {
		startMidi[index] = midi;
	}

	public void setEndMidi(int index, short midi) {
		endMidi[index] = midi;
	}

	protected void clear(int index) {
		// The base slot state is reset first, then this kind's ends, so a reused slot keeps
		// nothing of its last shape.
		super.clear(index);
		startEntry[index] = null;
		endEntry[index] = null;
		startMidi[index] = 0;
		endMidi[index] = 0;
	}
}
