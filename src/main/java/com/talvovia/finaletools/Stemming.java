package com.talvovia.finaletools;

/**
 * The stem direction of entries: the one the document's engraving gives an
 * entry (getFinaleStem(): "up", "down", "double", or "" for an entry without
 * notes to go by) and the one MusicXML writes (getXmlStem(): the staff's
 * override, else the entry's own for notes shorter than a whole note).
 *
 * An entry's direction comes, in this order, from the engraving's metrics
 * (where given), its frozen stem, its layer's stem direction, and else the
 * rule: the note of the entry's beam group farthest from the middle line of
 * the staff decides (stems down for notes on or above it, up below it).
 */
final class Stemming {

	/**
	 * Stems are kept as these strings; "" means no direction.
	 */
	private static final String UP = Entry.UP_STEM;
	private static final String DOWN = Entry.DOWN_STEM;

	/** The middle line of a five-line staff, in steps from the top line. */
	private static final int MIDDLE_LINE = -4;
	/** Middle C (C4) in steps from C0. */
	private static final int MIDDLE_C = 28;
	/** Where a clef without a definition puts middle C, in steps from the top line (a treble clef's). */
	private static final int TREBLE_MIDDLE_C = -10;

	private final Pdk fx;
	private final PartToXml exportPart;
	private final PartFromXml importPart;

	private String xmlOverride = "";
	private String finaleStem = "";
	private String xmlStem = "";
	private EntryMetrics metrics = null;
	private boolean metricsOK = false;
	private double defaultY = 0.0;
	private String instrument = "";

	/** Stemming for an export. */
	public Stemming(Pdk fx, PartToXml part) {
		this.fx = fx;
		this.exportPart = part;
		this.importPart = null;
	}

	/** Stemming for an import. */
	public Stemming(Pdk fx, PartFromXml part) {
		this.fx = fx;
		this.exportPart = null;
		this.importPart = part;
	}

	/** Starts a new layer: no override, no metrics, no entry. */
	public void reset() {
		xmlOverride = "";
		finaleStem = "";
		xmlStem = "";
		metrics = null;
		metricsOK = false;
		defaultY = 0.0;
		instrument = "";
	}

	/** The stem MusicXML writes for every entry of the staff ("up", "down", "none"; "" for none). */
	public void setXmlOverride(String xmlOverride) {
		this.xmlOverride = xmlOverride == null ? "" : xmlOverride;
	}

	/** The engraving's metrics of the next entry. */
	public void setMetrics(EntryMetrics metrics) {
		this.metrics = metrics;
	}

	/**
	 * The MusicXML instrument of the next entry (import): a percussion
	 * instrument of the part places its notes like an unpitched staff.
	 */
	public void setInstrument(String instrument) {
		this.instrument = instrument == null ? "" : instrument;
	}

	public String getFinaleStem() {
		return finaleStem;
	}

	public String getXmlStem() {
		return xmlStem;
	}

	/** Whether the direction came from the metrics, which give the stem's end. */
	public boolean isMetricsOK() {
		return metricsOK;
	}

	/** The height of the stem's end on the page (EVPUs, up positive), from the metrics. */
	public double getDefaultY() {
		return defaultY;
	}

	/**
	 * Works out the stem of an entry.
	 *
	 * @param tgf the frame
	 * @param gf the staff's measure record, for its clefs (null: the part's clef of the staff)
	 * @param entryIndex the entry's index in the frame
	 * @param staff the part's staff (0-based)
	 * @param layerStem the layer's stem direction ("up", "down", or "" for none)
	 * @param unfrozen true to leave out the entry's frozen stem and the
	 *            metrics: the direction the entry would have if not frozen
	 */
	public void entryStem(Tgf tgf, Gfhold gf, short entryIndex, int staff, String layerStem, boolean unfrozen) {
		try {
			// Cleared first, so a missing entry leaves every result empty.
			finaleStem = "";
			xmlStem = "";
			metricsOK = false;
			defaultY = 0.0;
			Entry entry = tgf.getEntry(entryIndex);
			if (entry == null) {
				return;
			}

			String stem = "";
			// The metrics come first. Unfrozen skips both them and the freeze.
			if (!unfrozen && metrics != null) {
				stem = metricsStem(metrics);
			}
			// Empty when there are no metrics, or when their stem reaches past neither end of the
			// heads.
			if (stem.length() == 0) {
				if (!unfrozen && entry.isFreezeStem()) {
					stem = entry.getFrozenStem();
				} else if (UP.equals(layerStem) || DOWN.equals(layerStem)) {
					stem = layerStem;
				} else {
					stem = ruleStem(tgf, gf, entryIndex, staff);
				}
			}
			finaleStem = stem;

			// The override wins even for whole notes and rests. Otherwise only notes shorter than
			// a whole note get a stem, and xmlStem stays "" for the rest.
			if (xmlOverride.length() > 0) {
				xmlStem = xmlOverride;
			} else if (entry.isNote() && entry.getDura() < Duration$Type.WHOLE) {
				xmlStem = finaleStem;
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, "Stemming.entryStem");
		} finally {
			// Metrics belong to one entry only. They are dropped on every way out, so the next
			// entry never reuses them.
			metrics = null;
		}
	}

	/**
	 * The stem an entry has by the rule alone (no freeze, no layer direction).
	 *
	 * @return "up", "down", or "" for an entry without notes to go by
	 */
	public String defaultStem(Tgf tgf, Gfhold gf, short entryIndex, int staff) {
		try {
			return ruleStem(tgf, gf, entryIndex, staff);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, "Stemming.defaultStem");
		}
	}

	/** The direction the metrics' stem goes from the heads; "" if no stem is drawn. */
	private String metricsStem(EntryMetrics m) {
		MetricsRect heads = m.getHeadRect();
		MetricsRect stem = m.getStemRect();
		// Up is positive, so a stem top above the heads' top means up. It is tested before down.
		if (stem.getTop() > heads.getTop()) {
			metricsOK = true;
			defaultY = stem.getTop();
			return UP;
		}
		if (stem.getBottom() < heads.getBottom()) {
			metricsOK = true;
			defaultY = stem.getBottom();
			return DOWN;
		}
		return "";
	}

	/**
	 * The rule: over the notes of the entry's beam group, the one farthest
	 * from the middle line decides; on a tie the one above.
	 */
	private String ruleStem(Tgf tgf, Gfhold gf, short entryIndex, int staff) {
		Entry entry = tgf.getEntry(entryIndex);
		if (entry == null) {
			return "";
		}
		int tonic = tonicStep(staff);
		int first = entryIndex;
		int last = entryIndex;
		// A quarter or longer is a group of one: only the entry itself decides.
		if (isBeamable(entry)) {
			// Walks back to the entry whose beam bit starts the group, stopping early at an
			// unbeamable entry or the frame's start.
			while (!tgf.getEntry(first).isBeamBit()) {
				int previous = neighbour(tgf, first, -1, entry);
				if (previous < 0 || !isBeamable(tgf.getEntry(previous))) {
					break;
				}
				first = previous;
			}
			while (true) {
				int next = neighbour(tgf, last, 1, entry);
				// Stops before the next entry with its beam bit set, which starts a new group.
				if (next < 0 || !isBeamable(tgf.getEntry(next)) || tgf.getEntry(next).isBeamBit()) {
					break;
				}
				last = next;
			}
		}

		boolean found = false;
		int farthest = 0;
		for (int ii = first; ii <= last; ii++) {
			Entry e = tgf.getEntry(ii);
			// neighbour picks only entries of the same kind, but the range between first and last
			// can hold other voices, grace kinds and rests, so they are skipped here.
			if (!e.isNote() || e.isV2() != entry.isV2() || e.isGraceNote() != entry.isGraceNote()) {
				continue;
			}
			/* middle C's distance from the middle line, with the clef at the entry */
			int middleC = middleCPosition(gf, e, staff) - MIDDLE_LINE;
			for (int jj = 0; jj < e.getNumNotes(); jj++) {
				// tonic + tcd is the note's step from C0. In treble, middleC is -6, so B4 (34)
				// gives 34 - 28 - 6 = 0, on the middle line.
				int position = tonic + e.getNote(jj).getTcd() - MIDDLE_C + middleC;
				// On equal distance the higher note wins: +3 and -3 give +3, so stems go down.
				if (!found || Math.abs(position) > Math.abs(farthest)
						|| (Math.abs(position) == Math.abs(farthest) && position > farthest)) {
					farthest = position;
					found = true;
				}
			}
		}
		if (!found) {
			return "";
		}
		// A note on the middle line (0) turns stems down.
		return farthest >= 0 ? DOWN : UP;
	}

	/** The next entry of the same voice and grace kind in a direction; -1 if none. */
	private static int neighbour(Tgf tgf, int index, int direction, Entry like) {
		// Skips entries of another voice or grace kind; -1 past either end of the frame.
		for (int ii = index + direction; ii >= 0 && ii < tgf.getNumEntries(); ii += direction) {
			Entry e = tgf.getEntry(ii);
			if (e.isV2() == like.isV2() && e.isGraceNote() == like.isGraceNote()) {
				return ii;
			}
		}
		return -1;
	}

	/** Entries shorter than a quarter are beamed. */
	private static boolean isBeamable(Entry entry) {
		return entry.getDura() < Duration$Type.QUARTER;
	}

	/** Where harmonic level 0 is shown, in steps from C0. */
	private int tonicStep(int staff) {
		Pitch tonic;
		if (exportPart != null) {
			// A percussion staff has no tonic and falls back to Pitch.fromKey with 0.
			tonic = exportPart.isPercussionStaff() ? null : exportPart.getTonic();
		} else {
			boolean percussion = importPart.isPercussionStaff()
					|| (instrument.length() > 0 && importPart.getPercussion(instrument) != null);
			tonic = percussion ? null : importPart.getTonic((short) staff);
		}
		if (tonic == null) {
			tonic = Pitch.fromKey(fx, 0, "");
		}
		return tonic.getDiatonic();
	}

	/** Where the clef at an entry puts middle C, in steps from the staff's top line. */
	private int middleCPosition(Gfhold gf, Entry entry, int staff) {
		short clef;
		if (gf != null) {
			// The measure's clef at the entry's position wins over the part's clef.
			clef = gf.clefAt(entry.getElldur());
		} else {
			Clef partClef = exportPart != null ? exportPart.getClef((short) staff) : importPart.getClef(staff);
			if (partClef == null) {
				return TREBLE_MIDDLE_C;
			}
			clef = partClef.getFinaleValue();
		}
		ClefDef def = new ClefDef(fx);
		// A clef whose definition does not load is placed like a treble clef.
		if (def.load(clef)) {
			return def.getAdjust();
		}
		return TREBLE_MIDDLE_C;
	}
}
