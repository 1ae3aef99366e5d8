package com.talvovia.finaletools;

/**
 * Where an articulation goes against its entry, worked out from the
 * articulation's placement rule (ArticulationDefinition$AutoVert) and the
 * entry's stem.
 *
 * A mark placed by the notehead or stem side rule has its vertical offsets
 * measured away from the note on the side it is put; when the rule puts it
 * below the note those offsets are mirrored ("reversed": a larger offset is
 * lower, and a move up on the page lowers the offset). The reverse cutoff
 * tells where a mark's offset passes from one side of the note to the other:
 * a mark is above the note when its offset is greater than a cutoff of 0 or
 * more, or, for a mirrored offset (negative cutoff), smaller than the cutoff.
 */
final class Placement {

	static final String ABOVE = "above";
	static final String BELOW = "below";

	private final short autoVert;
	private final boolean frozenStem;

	/**
	 * Not mirrored and cutoff 0 until computeReverseSettings() is called.
	 */
	private boolean reverseOffset = false;
	private int reverseCutoff = 0;

	/**
	 * @param autoVert the placement rule, see ArticulationDefinition$AutoVert
	 * @param frozenStem true if the entry's stem direction is fixed (frozen, or
	 *            set for its layer), so that a reader will not turn it
	 */
	public Placement(short autoVert, boolean frozenStem) {
		this.autoVert = autoVert;
		this.frozenStem = frozenStem;
	}

	/**
	 * Works out whether the mark's offsets are mirrored for a stem direction,
	 * and the cutoff between above and below that goes with it.
	 *
	 * @param stem the entry's stem direction: "up", "down", or anything else
	 *            when not known
	 */
	public void computeReverseSettings(String stem) {
		boolean sided = autoVert == ArticulationDefinition$AutoVert.NOTE_SIDE
				|| autoVert == ArticulationDefinition$AutoVert.STEM_SIDE;
		// Only a side rule can mirror offsets, and only when it puts the mark below: NOTE_SIDE
		// with an up stem does.
		reverseOffset = sided && BELOW.equals(ruleSide(stem));
		/* a mirrored offset must point back past the note to be above it */
		reverseCutoff = reverseOffset ? -1 : 0;
	}

	public boolean isReverseOffset() {
		return reverseOffset;
	}

	public int getReverseCutoff() {
		return reverseCutoff;
	}

	/**
	 * The MusicXML placement of the mark.
	 *
	 * @param proposedAbove true if the mark's offset puts it above the note
	 *            (see getReverseCutoff())
	 * @param stem the entry's stem direction ("up" or "down"; anything else
	 *            when not known)
	 * @return "above" or "below"
	 */
	public String convertToXml(boolean proposedAbove, String stem) {
		switch (autoVert) {
			case ArticulationDefinition$AutoVert.ABOVE:
				return ABOVE;
			case ArticulationDefinition$AutoVert.BELOW:
				return BELOW;
			case ArticulationDefinition$AutoVert.NOTE_SIDE:
			case ArticulationDefinition$AutoVert.STEM_SIDE:
				/*
					A mark on a free stem follows the stem wherever it is drawn;
					on a fixed stem it stays where its offset puts it.
				 */
				String side = ruleSide(stem);
				// With the stem unknown (side "") or fixed, the offset decides.
				if (!frozenStem && side.length() > 0) {
					return side;
				}
				return proposedAbove ? ABOVE : BELOW;
			// Rules other than these four keep the side the offset gives.
			default:
				return proposedAbove ? ABOVE : BELOW;
		}
	}

	/** The side the rule puts the mark on for a stem direction; "" if the rule does not say. */
	private String ruleSide(String stem) {
		// Stem strings other than the Entry constants count as unknown, neither up nor down.
		boolean up = Entry.UP_STEM.equals(stem);
		boolean down = Entry.DOWN_STEM.equals(stem);
		switch (autoVert) {
			case ArticulationDefinition$AutoVert.ABOVE:
				return ABOVE;
			case ArticulationDefinition$AutoVert.BELOW:
				return BELOW;
			case ArticulationDefinition$AutoVert.NOTE_SIDE:
				// Note side is opposite the stem: an up stem puts the mark below.
				return up ? BELOW : down ? ABOVE : "";
			case ArticulationDefinition$AutoVert.STEM_SIDE:
				// Stem side follows the stem: an up stem puts the mark above.
				return up ? ABOVE : down ? BELOW : "";
			default:
				return "";
		}
	}
}
