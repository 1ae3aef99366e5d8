package com.talvovia.finaletools;

/**
 * The smart shapes of a kind (slurs, or a kind of note-attached shape) that
 * a part is writing: each shape that has been started and not yet ended
 * holds a slot, and the slot's index gives the MusicXML number of the
 * shape's start and stop elements (index + 1), so that shapes running at the
 * same time get different numbers and a number is used again once its shape
 * has ended. A slot also keeps what is known of the shape's two ends.
 */
abstract class OutputShapes {

	/** MusicXML numbers a shape from 1 to 16. */
	static final int MAX_SHAPES = 16;

	/**
	 * All arrays are indexed by slot; a slot is held while used is true, whatever ended says.
	 */
	private final boolean[] used = new boolean[MAX_SHAPES];
	private final boolean[] ended = new boolean[MAX_SHAPES];
	private final short[] shapeNum = new short[MAX_SHAPES];
	private final int[] staff = new int[MAX_SHAPES];
	private final Note[] startNote = new Note[MAX_SHAPES];
	private final Note[] endNote = new Note[MAX_SHAPES];
	private final EntryMetrics[] startEntryMetrics = new EntryMetrics[MAX_SHAPES];
	private final EntryMetrics[] endEntryMetrics = new EntryMetrics[MAX_SHAPES];

	/**
	 * The slot of a shape: the one it holds, else a free one, taken for it
	 * (the one with the lowest MusicXML number).
	 *
	 * @param shape the smart shape's number
	 * @param displayStaff the staff (1-based, 0 in a one-staff part) of the
	 *            entry the shape is met at; a shape taking a new slot is kept
	 *            as being on this staff
	 * @return the slot index, or -1 when all numbers are taken
	 */
	public int getShapeIndex(short shape, int displayStaff) {
		return getShapeIndex(shape, displayStaff, false);
	}

	/**
	 * The slot of a shape, as getShapeIndex(short, int), where with byStaff
	 * a shape only finds the slot it holds on the same staff, so that a
	 * shape met on another staff takes a slot (and number) of its own there.
	 */
	public int getShapeIndex(short shape, int displayStaff, boolean byStaff) {
		for (int ii = 0; ii < MAX_SHAPES; ii++) {
			// A held slot is found before any free one, so a shape met again keeps its number;
			// with byStaff a shape on another staff does not match.
			if (used[ii] && shapeNum[ii] == shape && (!byStaff || staff[ii] == displayStaff)) {
				return ii;
			}
		}
		for (int ii = 0; ii < MAX_SHAPES; ii++) {
			// The lowest free index wins, which gives the lowest free MusicXML number.
			if (!used[ii]) {
				// Cleared before being marked used, so nothing of the slot's last shape stays, its
				// ended flag included.
				clear(ii);
				used[ii] = true;
				shapeNum[ii] = shape;
				staff[ii] = displayStaff;
				return ii;
			}
		}
		// All 16 numbers are held: callers must check for -1 before using it as an index.
		return -1;
	}

	/** Frees the slots (and numbers) of the shapes whose end has been reached. */
	public void clearIDs() {
		for (int ii = 0; ii < MAX_SHAPES; ii++) {
			// An ended shape keeps its slot and number until this call, so its stop can still be
			// written with the number its start had.
			if (used[ii] && ended[ii]) {
				used[ii] = false;
			}
		}
	}

	/** Whether any shape holds a slot. */
	public boolean inUse() {
		for (int ii = 0; ii < MAX_SHAPES; ii++) {
			if (used[ii]) {
				return true;
			}
		}
		return false;
	}

	/** Whether the shape of a slot is running: started and its end not yet reached. */
	protected boolean isRunning(int index) {
		return used[index] && !ended[index];
	}

	/** Whether the end of the shape of a slot has been reached. */
	public boolean isDone(int index) {
		// The flag stays true on a freed slot until the slot is taken again.
		return ended[index];
	}

	/** The MusicXML number of the shape of a slot. */
	public int getNumber(int index) {
		// Slot 0 gives number 1 and slot 15 gives 16.
		return index + 1;
	}

	public void setStartNote(int index, Note note) {
		startNote[index] = note;
	}

	public void setEndNote(int index, Note note) {
		endNote[index] = note;
	}

	public void setStartEntryMetrics(int index, EntryMetrics metrics) {
		startEntryMetrics[index] = metrics;
	}

	/** Records the metrics of the entry the shape ends at: the shape's end has been reached. */
	public void setEndEntryMetrics(int index, EntryMetrics metrics) {
		endEntryMetrics[index] = metrics;
		// The only place a slot is marked as ended, so clearIDs frees only shapes whose end
		// metrics were recorded.
		ended[index] = true;
	}

	/** Empties a slot for a new shape. */
	protected void clear(int index) {
		ended[index] = false;
		shapeNum[index] = 0;
		staff[index] = 0;
		startNote[index] = null;
		endNote[index] = null;
		startEntryMetrics[index] = null;
		endEntryMetrics[index] = null;
	}
}
