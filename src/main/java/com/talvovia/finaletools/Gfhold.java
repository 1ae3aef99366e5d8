package com.talvovia.finaletools;

/**
 * What a staff holds in a measure (keyed by the staff's instrument and the
 * measure): the frame of entries of each layer, and the measure's clef. The
 * clef is a clef number, or, for a measure whose clef changes, the cmper of
 * a list of clef elements (each a clef at an EDU position in the measure).
 * After a load, the measure's clefs can be read in order: the clef at the
 * start of the measure and then each change.
 */
final class Gfhold extends DetailNoInci {

	/** The frame of each layer (0: the layer has no entries). */
	private short[]	frames		= new short[4];
	/** The clef number, or the cmper of the clef list. */
	private short	clef		= 0;
	private boolean	clefList	= false;

	private final Pdk		fx;
	/** The next clef of the measure to read; null when all are read. */
	private ClefElement		pending		= null;

	public Gfhold(Pdk fx) {
		super(fx, Extag.DT_GFHOLD);
		this.fx = fx;
	}

	/** Loads the staff's record for the measure and starts reading its clefs from the first. */
	boolean load(short inst, short meas) {
		// Values are cleared first, so a failed load leaves neither the values nor a pending clef
		// from an earlier measure.
		frames = new short[4];
		clef = 0;
		clefList = false;
		pending = null;
		if (!super.load(inst, meas))
			return false;
		if (clefList) {
			ClefElement first = new ClefElement(fx);
			// Where the list has no element at inci 0, pending stays null and the measure has no
			// clef to read.
			if (first.load(clef, (short)0))
				pending = first;
		} else {
			// A single clef is read as one clef at EDU 0.
			pending = new ClefElement(fx);
			pending.setClef(clef);
			pending.setClefEdu((short)0);
		}
		return true;
	}

	/** The frame of a layer (0-based), or 0 where the layer has none. */
	public short getFrame(short layer) {
		if (layer < 0 || layer >= frames.length)
			return 0;
		return frames[layer];
	}

	public short getClef() {
		return clef;
	}

	public void setClef(short clef) {
		this.clef = clef;
	}

	/** Whether getClef() is the cmper of a clef list rather than a clef. */
	public boolean isClefList() {
		return clefList;
	}

	public void setClefList(boolean clefList) {
		this.clefList = clefList;
	}

	//----------------------------------------------------------------
	//	reading the measure's clefs in order
	//----------------------------------------------------------------

	/** Whether a clef of the measure is still to be read. */
	public boolean isMoreClefs() {
		return pending != null;
	}

	/** The EDU position of the next clef to read (0 where none is left). */
	public int getClefEdus() {
		return pending == null ? 0 : pending.getClefEdu();
	}

	/** Reads the next clef: answers its clef number and moves on to the one after. */
	public short nextClef() {
		if (pending == null)
			throw new IllegalStateException();
		short value = pending.getClef();
		// A single clef is read once. A list moves on to the next inci with the same element and
		// ends at the first inci that fails to load.
		if (!clefList || !pending.load(clef, (short)(pending.getInci() + 1)))
			pending = null;
		return value;
	}

	/** The clef in force at an EDU position of the measure (of the loaded record). */
	public Clef findClef(int edu) {
		return new Clef(fx, clefAt(edu));
	}

	/** The clef number in force at an EDU position of the measure. */
	short clefAt(int edu) {
		if (!clefList)
			return clef;
		// The result is 0 where the list has no element.
		short value = 0;
		ClefElement element = new ClefElement(fx);
		for (short ii = 0; element.load(clef, ii); ii++) {
			// The first element counts whatever its position. A change exactly at edu is in force
			// there.
			if (ii > 0 && element.getClefEdu() > edu)
				break;
			value = element.getClef();
		}
		return value;
	}
}
