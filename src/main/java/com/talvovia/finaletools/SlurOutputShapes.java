package com.talvovia.finaletools;

/**
 * The slurs a part is writing. Besides the two ends of each slur (staff,
 * layer, system, stem, metrics), it gathers what decides the direction of
 * an automatically directed slur from the entries under it: whether any of
 * them is a regular (non-grace) note, has a frozen stem, is in a measure of
 * several voices, or has its stem up or down.
 */
final class SlurOutputShapes extends OutputShapes {

	/**
	 * Parallel arrays, one slot per slur, indexed 0 to MAX_SHAPES - 1; an index outside that
	 * throws.
	 */
	private final int[] startSystem = new int[MAX_SHAPES];
	private final int[] endSystem = new int[MAX_SHAPES];
	private final short[] startInst = new short[MAX_SHAPES];
	private final short[] endInst = new short[MAX_SHAPES];
	private final short[] startLayer = new short[MAX_SHAPES];
	private final short[] endLayer = new short[MAX_SHAPES];
	private final boolean[] startGrace = new boolean[MAX_SHAPES];
	private final boolean[] endGrace = new boolean[MAX_SHAPES];
	private final boolean[] startCrossStaff = new boolean[MAX_SHAPES];
	private final boolean[] endCrossStaff = new boolean[MAX_SHAPES];
	private final String[] startStem = new String[MAX_SHAPES];
	private final String[] endStem = new String[MAX_SHAPES];
	private final boolean[] startMultiVoice = new boolean[MAX_SHAPES];
	private final MeasureMetrics[] startMeasureMetrics = new MeasureMetrics[MAX_SHAPES];
	private final MeasureMetrics[] endMeasureMetrics = new MeasureMetrics[MAX_SHAPES];
	/** The last measure of the system the slur starts on, when it goes on to another. */
	private final MeasureMetrics[] firstSystemMetrics = new MeasureMetrics[MAX_SHAPES];
	/** The first measure of the system the slur ends on, when it comes from another. */
	private final MeasureMetrics[] lastSystemMetrics = new MeasureMetrics[MAX_SHAPES];

	/**
	 * Gathered while the entries under a slur are passed; clear resets them with the slot.
	 */
	private final boolean[] regularNoteFound = new boolean[MAX_SHAPES];
	private final boolean[] frozenFound = new boolean[MAX_SHAPES];
	private final boolean[] multiVoiceFound = new boolean[MAX_SHAPES];
	private final boolean[] upstemFound = new boolean[MAX_SHAPES];
	private final boolean[] downstemFound = new boolean[MAX_SHAPES];

	/** Whether a running slur has an end on an instrument. */
	private boolean isRunningOn(int index, short inst) {
		// Either end counts, so a slur from one staff to another is updated by both instruments.
		return isRunning(index) && (startInst[index] == inst || endInst[index] == inst);
	}

	//----------------------------------------------------------------
	//	the entries under the running slurs of an instrument
	//----------------------------------------------------------------

	public void setAllRegularNoteFound(boolean found, short inst) {
		// Only running slurs are touched. The value is assigned, not or-ed, so a later call with
		// false undoes an earlier true.
		for (int ii = 0; ii < MAX_SHAPES; ii++) {
			if (isRunningOn(ii, inst)) {
				regularNoteFound[ii] = found;
			}
		}
	}

	public void setAllFrozenFound(boolean found, short inst) {
		for (int ii = 0; ii < MAX_SHAPES; ii++) {
			if (isRunningOn(ii, inst)) {
				frozenFound[ii] = found;
			}
		}
	}

	public void setAllMultiVoiceFound(boolean found, short inst) {
		for (int ii = 0; ii < MAX_SHAPES; ii++) {
			if (isRunningOn(ii, inst)) {
				multiVoiceFound[ii] = found;
			}
		}
	}

	public void setAllUpstemFound(boolean found, short inst) {
		for (int ii = 0; ii < MAX_SHAPES; ii++) {
			if (isRunningOn(ii, inst)) {
				upstemFound[ii] = found;
			}
		}
	}

	public void setAllDownstemFound(boolean found, short inst) {
		for (int ii = 0; ii < MAX_SHAPES; ii++) {
			if (isRunningOn(ii, inst)) {
				downstemFound[ii] = found;
			}
		}
	}

	/**
	 * At the last measure of a system: the running slurs of an instrument
	 * that start on the system keep its metrics, where their first part ends.
	 */
	public void setAllFirstSystemMetrics(MeasureMetrics metrics, int system, short inst) {
		for (int ii = 0; ii < MAX_SHAPES; ii++) {
			// Only slurs starting on this system take its last measure.
			if (isRunningOn(ii, inst) && startSystem[ii] == system) {
				firstSystemMetrics[ii] = metrics;
			}
		}
	}

	/**
	 * At the first measure of a system: the running slurs of an instrument
	 * that come from an earlier system and end on this one keep its metrics,
	 * where their last part starts.
	 */
	public void setAllLastSystemMetrics(MeasureMetrics metrics, int system, short inst) {
		for (int ii = 0; ii < MAX_SHAPES; ii++) {
			// A slur that starts and ends on the same system never gets these metrics; they stay
			// null.
			if (isRunningOn(ii, inst) && endSystem[ii] == system && startSystem[ii] != system) {
				lastSystemMetrics[ii] = metrics;
			}
		}
	}

	//----------------------------------------------------------------
	//	one slur
	//----------------------------------------------------------------

	public void setRegularNoteFound(int index, boolean found) {
		// These set one slot, where the setAll methods set every running slur of an instrument.
		regularNoteFound[index] = found;
	}

	public void setFrozenFound(int index, boolean found) {
		frozenFound[index] = found;
	}

	public void setMultiVoiceFound(int index, boolean found) {
		multiVoiceFound[index] = found;
	}

	public void setUpstemFound(int index, boolean found) {
		upstemFound[index] = found;
	}

	public void setDownstemFound(int index, boolean found) {
		downstemFound[index] = found;
	}

	public void setStartSystem(int index, int system) {
		startSystem[index] = system;
	}

	public void setEndSystem(int index, int system) {
		endSystem[index] = system;
	}

	/** The instrument the slur starts on; 0 while not known. */
	public short getStartInst(int index) {
		return startInst[index];
	}

	public void setStartInst(int index, short inst) {
		startInst[index] = inst;
	}

	/** The instrument the slur ends on; 0 while not known. */
	public short getEndInst(int index) {
		return endInst[index];
	}

	public void setEndInst(int index, short inst) {
		endInst[index] = inst;
	}

	public void setStartLayer(int index, short layer) {
		startLayer[index] = layer;
	}

	public void setEndLayer(int index, short layer) {
		endLayer[index] = layer;
	}

	public void setStartGrace(int index, boolean grace) {
		startGrace[index] = grace;
	}

	public void setEndGrace(int index, boolean grace) {
		endGrace[index] = grace;
	}

	public void setStartCrossStaff(int index, boolean crossStaff) {
		startCrossStaff[index] = crossStaff;
	}

	public void setEndCrossStaff(int index, boolean crossStaff) {
		endCrossStaff[index] = crossStaff;
	}

	/** The stem direction at the slur's start ("" while not known). */
	public String getStartStem(int index) {
		return startStem[index];
	}

	public void setStartStem(int index, String stem) {
		startStem[index] = stem;
	}

	public void setEndStem(int index, String stem) {
		endStem[index] = stem;
	}

	public void setStartMultiVoice(int index, boolean multiVoice) {
		startMultiVoice[index] = multiVoice;
	}

	public void setStartMeasureMetrics(int index, MeasureMetrics metrics) {
		startMeasureMetrics[index] = metrics;
	}

	public void setEndMeasureMetrics(int index, MeasureMetrics metrics) {
		endMeasureMetrics[index] = metrics;
	}

	/**
	 * A reused slot must carry nothing from the slur before it. The stems reset to "" rather than
	 * null, so getStartStem returns "" after a clear.
	 */
	protected void clear(int index) {
		super.clear(index);
		startSystem[index] = 0;
		endSystem[index] = 0;
		startInst[index] = 0;
		endInst[index] = 0;
		startLayer[index] = 0;
		endLayer[index] = 0;
		startGrace[index] = false;
		endGrace[index] = false;
		startCrossStaff[index] = false;
		endCrossStaff[index] = false;
		startStem[index] = "";
		endStem[index] = "";
		startMultiVoice[index] = false;
		startMeasureMetrics[index] = null;
		endMeasureMetrics[index] = null;
		firstSystemMetrics[index] = null;
		lastSystemMetrics[index] = null;
		regularNoteFound[index] = false;
		frozenFound[index] = false;
		multiVoiceFound[index] = false;
		upstemFound[index] = false;
		downstemFound[index] = false;
	}
}
