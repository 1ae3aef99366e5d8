package com.talvovia.finaletools;

/**
 * Base class for the expression definitions (text and shape): their playback
 * value and their placement against the note they are attached to.
 */
abstract class Expression extends OtherNoInci {

	/** The playback value, inserted for the value caret command. */
	private short value = 0;
	/** The playback controller, inserted for the control caret command. */
	private short auxdata1 = 0;
	/** Horizontal offset from the note, in EVPUs. */
	private short defaultNoteX = 0;
	/** Vertical offset from the note where no metrics are used, in EVPUs. */
	private short defaultNoteY = 0;
	/** Vertical adjustment where aligned to a baseline. */
	private short noteYadjustBaseline = 0;
	/** Vertical adjustment where aligned to the entry. */
	private short noteYadjustEntry = 0;
	/**
	 * Vertical alignment to the note: 0 staff reference line, 1 above-staff
	 * baseline, 2 below-staff baseline, 3 top note, 4 bottom note, 5 above
	 * entry, 6 below entry, 7 above staff or entry, 8 below staff or entry.
	 */
	private short vertNoteAlign = 0;

	protected Expression(Pdk fx, Extag tag, Version version) {
		super(fx, tag, version);
	}

	public short getValue() {
		return value;
	}

	public void setValue(short value) {
		this.value = value;
	}

	public short getAuxdata1() {
		return auxdata1;
	}

	public void setAuxdata1(short auxdata1) {
		this.auxdata1 = auxdata1;
	}

	public short getDefaultNoteX() {
		return defaultNoteX;
	}

	public short getDefaultNoteY() {
		return defaultNoteY;
	}

	public short getNoteYadjustBaseline() {
		return noteYadjustBaseline;
	}

	public short getNoteYadjustEntry() {
		return noteYadjustEntry;
	}

	public short getVertNoteAlign() {
		return vertNoteAlign;
	}
}
