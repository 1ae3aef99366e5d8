package com.talvovia.finaletools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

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

	private static final String HARMONY = "harmony";
	private static final String ROOT = "root";
	private static final String BASS = "bass";
	private static final String STEP = "step";
	private static final String ALTER = "alter";
	private static final String TEXT = "text";
	private static final String PRINT_OBJECT = "print-object";
	private static final String NO = "no";

	private static final String STEPS = "CDEFGAB";
	private static final int[] SEMITONES = { 0, 2, 4, 5, 7, 9, 11 };

	private final Pdk fx;

	public Chord(Pdk fx, Version version) {
		super(fx, Extag.ED_CHORD, version);
		this.fx = fx;
	}

	private static short setBits(short word, short bits, boolean val) {
		return (short) (val ? word | bits : word & ~bits);
	}

	/** A word with a scale number (bits 0-4) and an alteration (signed, bits 8-11) put in. */
	private static short setPitch(short word, int scaleNum, int alter) {
		// The scale number is cut to the SCALE_NUM bits and the shifted alteration to the RLBITS
		// bits, so a negative alteration stays as its two's-complement low bits, which alterOf()
		// sign-extends back.
		int pitch = (scaleNum & ChordDef$Reg.SCALE_NUM)
				| ((alter << ALTER_SHIFT) & ChordDef$Reg.RLBITS);
		// Both fields are cleared before the new pitch goes in, so no old bits survive; the word's
		// other bits (show, play and the like) are kept.
		return (short) ((word & ~(ChordDef$Reg.SCALE_NUM | ChordDef$Reg.RLBITS)) | pitch);
	}

	/**
	 * A short with alteration bits 1111 gives -1 and 0001 gives 1; the four bits hold -8 to 7, and
	 * the bits above them are shifted out.
	 */
	private static int alterOf(short word) {
		// the four alteration bits, sign-extended
		return (word << (28 - ALTER_SHIFT)) >> 28;
	}

	//----------------------------------------------------------------
	//	the root and the alternate bass
	//----------------------------------------------------------------

	public void setRootScaleNum(int scaleNum) {
		// Changes the scale number and keeps the alteration already in the word.
		reg = setPitch(reg, scaleNum, alterOf(reg));
	}

	public void setRootAlter(int alter) {
		// Changes the alteration and keeps the scale number already in the word.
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
		// The word holds a hide bit, so the value is stored inverted.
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
		// Only the FRET_INCI bits of inci are kept, and the other bits of fbData stay.
		fbData = (short) ((fbData & ~ChordDef$FbData.FRET_INCI) | (inci & ChordDef$FbData.FRET_INCI));
	}

	//----------------------------------------------------------------
	//	export
	//----------------------------------------------------------------

	/**
	 * The chord symbol as a MusicXML harmony element.
	 * <ul>
	 * <li>The root and the alternate bass are spelt in the part's key: a
	 * scale step from the key's tonic and an alteration of the key's note on
	 * that step (see Pitch).</li>
	 * <li>The kind and the degrees are what the chord dictionary (Harmony)
	 * writes for the chord's suffix (Harmony.loadXml), where it names the
	 * chord; the bass goes between the kind and the degrees.</li>
	 * <li>What the chord does not show is written but not printed: a root
	 * gets an empty text, a bass that only plays an empty step text; a
	 * chord that shows nothing (no root, suffix, bass or fretboard) prints
	 * no object.</li>
	 * <li>Its place: relative-x from its horizontal offset, default-y from
	 * the chord baseline of the staff in the system plus its vertical
	 * offset.</li>
	 * </ul>
	 *
	 * @param part the part (its key and the system of the measure)
	 * @param inst the staff's instrument, whose baseline the chord sits on
	 * @param displayStaff the staff in the part (from 1), 0 for none
	 * @param metrics the layout of the measure on the staff, or null
	 * @return the harmony element
	 */
	public Element createXml(Document doc, PartToXml part, short inst, int displayStaff, MeasureMetrics metrics) {
		try {
			boolean showRoot = (reg & ChordDef$Reg.SHOW_ROOT) != 0;
			boolean showSuffix = (reg & ChordDef$Reg.SHOW_SUFFIX) != 0;
			boolean showBass = (altBass & ChordDef$AltBass.SHOW_ALT_BASS) != 0;
			boolean playBass = (altBass & ChordDef$AltBass.PLAY_ALT_BASS) != 0;
			boolean hideFretboard = (reg & ChordDef$Reg.HIDE_FRETBOARD) != 0;

			Element harmony = doc.createElement(HARMONY);
			if (!showRoot && !showSuffix && !showBass && hideFretboard) {
				harmony.setAttribute(PRINT_OBJECT, NO);
			}
			// The offset is the chord's own vertical offset plus the chord baseline of this system
			// and instrument; default-y is written only where the sum is not 0.
			int y = lineadd + new ChordBaseline(fx).getTotalOffset(part.getParent().getSystemNumber(), inst);
			if (y != 0) {
				DomTools.addDefaultY(harmony, Position.adjustDefaultY(y, metrics, false));
			}
			DomTools.addRelativeX(harmony, posadd, 1);

			// The root is appended before the dictionary writes the kind, so the kind is the
			// root's next sibling, which the bass insertion below relies on.
			Element root = spell(doc, part, ROOT, reg, showRoot);
			harmony.appendChild(root);

			Harmony dictionary = new Harmony(fx);
			dictionary.loadFromFinale(suffix, false);
			// Harmony names a chord without suffix records by its fallback notes: null where its table has none
			if (dictionary.getName() != null) {
				dictionary.loadXml(harmony);
			}

			if (showBass || playBass) {
				// The bass goes after the kind and before the degrees; where there is no kind, or
				// nothing after it, insertBefore with null appends it at the end.
				Node kind = root.getNextSibling();
				harmony.insertBefore(spell(doc, part, BASS, altBass, showBass),
						kind == null ? null : kind.getNextSibling());
			}

			// The staff comes after the bass and the degrees.
			DomTools.appendStaff(harmony, displayStaff);
			return harmony;
		} catch (Exception e) {
			// Every failure is rethrown as one runtime exception naming this method.
			throw new DoletRuntimeException(e, "Chord.createXml");
		}
	}

	/**
	 * A root or bass element (name) of a reg or altBass word, spelt in the
	 * part's key; its step prints empty where it is not shown, in lower case
	 * where the chord shows in small letters.
	 */
	private Element spell(Document doc, PartToXml part, String name, short word, boolean shown) {
		Note note = new Note();
		// The same masks serve the reg and altBass words, since setPitch lays both out alike.
		note.setTcd((short) (word & ChordDef$Reg.SCALE_NUM));
		note.setAlteration((short) alterOf(word));
		Pitch spelt = new Pitch(fx);
		Element pitch = spelt.createXmlPitch(doc, note, part.getTonic());
		// The step letter is taken from the pitch Pitch writes in the part's key, so it follows
		// the key's spelling.
		String stepName = DomTools.getText(DomTools.getFirstChild(pitch, STEP, true));

		Element element = doc.createElement(name);
		Element step = DomTools.createTextElement(doc, name + "-" + STEP, stepName);
		// An empty text keeps the step in the data while nothing prints.
		if (!shown) {
			step.setAttribute(TEXT, "");
		} else if ((reg & ChordDef$Reg.LOWERCASE) != 0) {
			// Small letters are read from the reg word, even for the bass, so the bass follows the
			// root's case.
			step.setAttribute(TEXT, stepName.toLowerCase());
		}
		element.appendChild(step);
		// An alter element is written only for a nonzero alteration.
		if (spelt.getXmlAlter() != 0) {
			element.appendChild(DomTools.createTextElement(doc, name + "-" + ALTER, spelt.getXmlAlter()));
		}
		return element;
	}

	//----------------------------------------------------------------
	//	import
	//----------------------------------------------------------------

	/**
	 * The place of a chord's fretboard diagram among the diagrams of a
	 * fretboard group (see InputChordSuffix): the pitch class of its root, 0
	 * (C) to 11 (B). A diagram gives the same shape for enharmonic roots, so
	 * C sharp and D flat share one.
	 *
	 * @param root the harmony's root element (root-step, root-alter)
	 * @return the index; -1 where the root has no step letter
	 */
	public short getFretboardIndex(Element root) {
		int step = -1;
		int alter = 0;
		// Any child whose name ends in step or alter counts (root-step, bass-alter); of repeated
		// ones, the last wins.
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = n.getNodeName();
			if (name.endsWith(STEP)) {
				String text = DomTools.getText(n).trim();
				// Only a single letter A to G, in either case, gives a step; any other text leaves
				// -1.
				step = text.length() == 1 ? STEPS.indexOf(Character.toUpperCase(text.charAt(0))) : -1;
			} else if (name.endsWith(ALTER)) {
				alter = DomTools.getIntText(n);
			}
		}
		if (step < 0) {
			return -1;
		}
		// floorMod keeps the index in 0 to 11 for any alteration: C flat gives floorMod(0 - 1, 12)
		// = 11, B sharp gives (11 + 1) mod 12 = 0.
		return (short) Math.floorMod(SEMITONES[step] + alter, 12);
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
