package com.talvovia.finaletools;

/**
 * A chord symbol on an entry: its root, alternate bass and suffix, what of it
 * shows and plays, its fretboard, and its offsets.
 */
final class Chord extends EntryDetail implements ChordDef {

	/** Where a scale number and an alteration lie in the reg and altBass words. */
	private static final int	ALTER_SHIFT	= 8;

	private short	reg			= 0;
	private short	altBass		= 0;
	private short	capoData	= 0;
	private short	fbData		= 0;
	private short	suffix		= 0;
	private short	fbStyleID	= 0;
	private short	lineadd		= 0;
	private short	posadd		= 0;
	private short	fbLineadd	= 0;
	private short	fbPosadd	= 0;

	public Chord(Pdk fx, Version version) {
		super(fx, Extag.ED_CHORD, version);
	}

	private static short setBits(short word, short bits, boolean val) {
		return (short) (val ? word | bits : word & ~bits);
	}

	/** A word with a scale number (bits 0-4) and an alteration (signed, bits 8-11) put in. */
	private static short setPitch(short word, int scaleNum, int alter) {
		int pitch = (scaleNum & ChordDef$Reg.SCALE_NUM)
				| ((alter << ALTER_SHIFT) & ChordDef$Reg.RLBITS);
		return (short) ((word & ~(ChordDef$Reg.SCALE_NUM | ChordDef$Reg.RLBITS)) | pitch);
	}

	private static int alterOf(short word) {
		// the four alteration bits, sign-extended
		return (word << (28 - ALTER_SHIFT)) >> 28;
	}

	//----------------------------------------------------------------
	//	the root and the alternate bass
	//----------------------------------------------------------------

	public void setRootScaleNum(int scaleNum) {
		reg = setPitch(reg, scaleNum, alterOf(reg));
	}

	public void setRootAlter(int alter) {
		reg = setPitch(reg, reg & ChordDef$Reg.SCALE_NUM, alter);
	}

	public void setAltBassScaleNum(int scaleNum) {
		altBass = setPitch(altBass, scaleNum, alterOf(altBass));
	}

	public void setAltBassAlter(int alter) {
		altBass = setPitch(altBass, altBass & ChordDef$Reg.SCALE_NUM, alter);
	}

	//----------------------------------------------------------------
	//	what shows and plays
	//----------------------------------------------------------------

	public void setShowRoot(boolean val) {
		reg = setBits(reg, ChordDef$Reg.SHOW_ROOT, val);
	}

	public void setShowSuffix(boolean val) {
		reg = setBits(reg, ChordDef$Reg.SHOW_SUFFIX, val);
	}

	public void setPlayChord(boolean val) {
		reg = setBits(reg, ChordDef$Reg.PLAY_CHORD, val);
	}

	public void setPlayRoot(boolean val) {
		reg = setBits(reg, ChordDef$Reg.PLAY_ROOT, val);
	}

	public void setShowFretboard(boolean val) {
		reg = setBits(reg, ChordDef$Reg.HIDE_FRETBOARD, !val);
	}

	public void setShowAltBass(boolean val) {
		altBass = setBits(altBass, ChordDef$AltBass.SHOW_ALT_BASS, val);
	}

	public void setPlayAltBass(boolean val) {
		altBass = setBits(altBass, ChordDef$AltBass.PLAY_ALT_BASS, val);
	}

	public void setUseLocalCapo(boolean val) {
		capoData = setBits(capoData, ChordDef$CapoData.USE_LOCAL_CAPO, val);
	}

	//----------------------------------------------------------------
	//	the fretboard
	//----------------------------------------------------------------

	/** Whether the fretboard is drawn with the fretboard font (else from a fretboard group). */
	public void setUseFretFont(boolean val) {
		fbData = setBits(fbData, ChordDef$FbData.USE_FRET_FONT, val);
	}

	/** The fretboard group (its inci) the chord's fretboard is taken from. */
	public void setFretInci(short inci) {
		fbData = (short) ((fbData & ~ChordDef$FbData.FRET_INCI) | (inci & ChordDef$FbData.FRET_INCI));
	}

	//----------------------------------------------------------------
	//	ChordDef
	//----------------------------------------------------------------

	public short getReg() {
		return reg;
	}

	public void setReg(short reg) {
		this.reg = reg;
	}

	public short getAltBass() {
		return altBass;
	}

	public void setAltBass(short altBass) {
		this.altBass = altBass;
	}

	public short getCapoData() {
		return capoData;
	}

	public void setCapoData(short capoData) {
		this.capoData = capoData;
	}

	public short getFbData() {
		return fbData;
	}

	public void setFbData(short fbData) {
		this.fbData = fbData;
	}

	public short getSuffix() {
		return suffix;
	}

	public void setSuffix(short suffix) {
		this.suffix = suffix;
	}

	public short getFbStyleID() {
		return fbStyleID;
	}

	public void setFbStyleID(short fbStyleID) {
		this.fbStyleID = fbStyleID;
	}

	public short getLineadd() {
		return lineadd;
	}

	public void setLineadd(short lineadd) {
		this.lineadd = lineadd;
	}

	public short getPosadd() {
		return posadd;
	}

	public void setPosadd(short posadd) {
		this.posadd = posadd;
	}

	public short getFbLineadd() {
		return fbLineadd;
	}

	public void setFbLineadd(short fbLineadd) {
		this.fbLineadd = fbLineadd;
	}

	public short getFbPosadd() {
		return fbPosadd;
	}

	public void setFbPosadd(short fbPosadd) {
		this.fbPosadd = fbPosadd;
	}
}
