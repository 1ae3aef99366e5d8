package com.talvovia.finaletools;

/** The attributes of a staff: the record of instrument number cmper. */
final class StaffSpec extends OtherNoInci {

	/** Stem settings; see StaffSpec$Flags. */
	private short flag = 0;
	/**
	 * Alternate notation of the staff: 0 none, 1 slash, 2 rhythmic, 3 blank,
	 * 4 one bar repeat, 5 two bar repeat, 6 blank with rests.
	 */
	private short altNotation = 0;
	/** Alternate notation settings; see StaffSpec$AltFlags. */
	private short altFlags = 0;
	/** The text block of the staff's full name; 0: none. */
	private short fullNameID = 0;
	/**
	 * The staff's transposition: the diatonic steps, half steps and octaves
	 * that its written notes are moved by to sound.
	 */
	private short transposeDiatonic = 0;
	private short transposeChromatic = 0;
	private short transposeOctave = 0;
	/** The fret instrument of a tablature staff; 0: none. */
	private short fretInstID = 0;

	/**
	 * Kept so the full name's text block is loaded when it is asked for.
	 */
	private final Pdk fx;

	public StaffSpec(final Pdk fx) {
		super(fx, Extag.OT_STAFF_SPEC);
		this.fx = fx;
	}

	public void setFullNameID(final short fullNameID) {
		this.fullNameID = fullNameID;
	}

	/** The staff's full name, its text's caret commands applied; empty where it has none. */
	public String getFullName() {
		// A new block on each call, so the name is read again every time.
		final TextBlock block = new TextBlock(fx, getVersion());
		// A fullNameID of 0 or less, or a block that does not load, gives "".
		final RawText text = fullNameID > 0 && block.load(fullNameID) ? block.loadRawText() : null;
		return text == null ? "" : text.toString();
	}

	public short getTransposeDiatonic() {
		return transposeDiatonic;
	}

	public short getTransposeChromatic() {
		return transposeChromatic;
	}

	public short getTransposeOctave() {
		return transposeOctave;
	}

	/**
	 * The three parts are set together, as one transposition.
	 */
	public void setTranspose(final short diatonic, final short chromatic, final short octave) {
		this.transposeDiatonic = diatonic;
		this.transposeChromatic = chromatic;
		this.transposeOctave = octave;
	}

	public short getFretInstID() {
		return fretInstID;
	}

	public void setFretInstID(final short fretInstID) {
		this.fretInstID = fretInstID;
	}

	public short getAltNotation() {
		return altNotation;
	}

	public boolean isRhythmicUpstem() {
		// Reads the bit whatever altNotation holds.
		return (altFlags & StaffSpec$AltFlags.RHYTHMIC_UPSTEM) != 0;
	}

	public boolean isShowStems() {
		// Stems show unless HIDE_STEMS is set, so the default flag of 0 shows them.
		return (flag & StaffSpec$Flags.HIDE_STEMS) == 0;
	}

	public boolean isStemDirAlwaysDown() {
		return (flag & StaffSpec$Flags.STEM_DIR_ALWAYS_DOWN) != 0;
	}

	public boolean isStemDirAlwaysUp() {
		return (flag & StaffSpec$Flags.STEM_DIR_ALWAYS_UP) != 0;
	}
}
