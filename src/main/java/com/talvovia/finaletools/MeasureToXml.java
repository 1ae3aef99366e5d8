/*
 * Converts one measure of one part into XML child elements of a measure element, working staff by
 * staff and, within each staff, layer by layer. The constructor only gathers shared objects from
 * the part and its exporter (slur table, stemming, beat chart, measure spec) and builds four
 * Beaming trackers; load() then drives everything else. For each entry of a frame, load() sets the
 * per-entry fields (staff, layer, entry, entryIndex, entryMetrics) and calls loadEntry, which
 * builds note, rest or forward elements and calls helpers for ties, accidentals, articulations,
 * smart shapes, expressions, tablature and chord symbols. A running time counter, moved by backup
 * and forward elements, keeps voices and layers aligned, while measure items are inserted as
 * directions or merged as notations at the counter positions. The private helpers read those
 * fields instead of parameters, so they only give sensible results when called from inside load().
 */
package com.talvovia.finaletools;

import com.talvovia.util.IntIntHashMap;
import com.talvovia.util.IntStringHashMap;
import com.talvovia.util.StringHashSet;
import com.talvovia.util.StringStringHashMap;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeIterator;

final class MeasureToXml
{
	/**
	 * Returns the version taken from the part in the constructor; the field is final, so it stays
	 * the same for the life of the object.
	 */
	public Version getVersion()
	{
		return version;
	}

	/**
	 * Constructor
	 *
	 * @param fx Connection object
	 * @param part part being converted
	 * @param doc current document
	 * @param measureIndex current measure
	 */
	public MeasureToXml(Pdk fx, PartToXml part, Document doc, short measureIndex)
	{
		// No XML is written here; every step below only stores references or builds helpers that
		// load() uses later. measureIndex is 1-based, which is why the part's measure list is read
		// at measureIndex - 1.
		this.fx = fx;
		// Read once; getVoice uses it to space voice numbers so that each staff, layer and voice
		// pair gets its own number.
		MAX_LAYERS = fx.getMaxLayers();

		this.part = part;
		exporter = part.getParent();
		this.doc = doc;
		this.measureIndex = measureIndex;
		version = part.getVersion();

		staves = part.getStaves();

		/* get the measure we are working on */
		measure = part.getMeasure(measureIndex - 1);

		/* master list of slurs */
		slurs = part.getSlurs();

		/* for beams */
		layers = new int[staves];
		// One slot per staff, left null until load() or setEmptyMeasureWidth fills it from the
		// frame's metrics. Most helpers read measureMetrics[staff] without a null check, so they
		// rely on load() having filled the slot whenever useMetrics is true and the staff has
		// entries.
		measureMetrics = new MeasureMetrics[staves];

		/* instantiate time modification */
		timeMod = new TimeModification(fx);

		// When true, each emitted element is also registered with an OldTabAnalysis, and at the
		// end of load() the whole measure element is replaced by that analysis result.
		oldTab = part.isPre2003Tab();

		/* other stuff */

		beatChart = exporter.getBeatChart(measureIndex);

		// loadEntry asks this spec whether the measure has a bar ending or repeats, to keep a tie
		// end on the first entry even when no matching tie start is found.
		measureSpec = exporter.getMeasureSpec(measureIndex);

		// Both exporter settings are read once and shared by the trackers built below; only the
		// two grace trackers receive alwaysSlashGrace, the regular ones always get false.
		boolean alwaysSlashGrace = exporter.isAlwaysSlashGrace();
		boolean secondaryBeamsOverRest = exporter.isSecondaryBeamsOverRest();
		// Voice 1, voice 2 and the grace notes of each voice get their own tracker so that beams
		// are followed per group; load() resets all four at the start of each layer and flushes
		// them at its end.
		beamingV1 = new Beaming(fx, false, secondaryBeamsOverRest);
		beamingV2 = new Beaming(fx, false, secondaryBeamsOverRest);
		beamingGraceV1 = new Beaming(fx, alwaysSlashGrace, secondaryBeamsOverRest);
		beamingGraceV2 = new Beaming(fx, alwaysSlashGrace, secondaryBeamsOverRest);

		// Stemming is owned by the part; load() resets it per layer and sets its override from
		// computeXmlStemOverride before entries are processed.
		stemming = part.getStemming();
		// dur is reparsed from each entry's duration code in load() before loadEntry reads its
		// type, dots and beam count, so it always describes the current entry.
		dur = new Duration(fx);

		// Gates every position computation that uses entry and measure metrics; for earlier
		// versions the code falls back to offsets taken from definitions and relative positions.
		useMetrics = version.GE(Version.FIN_2K4);
	}

	/**
	 * Add details about the current entry to all active slurs of an instrument
	 *
	 * @param stemDir stem direction of the entry
	 * @param inst instrument of the entry
	 */
	private void addSlurAutoDirectionDetails(String stemDir, short inst)
	{
		// Sets the flags on every active slur of the instrument through the setAll methods, unlike
		// the index overload below which touches one slur. loadEntry calls it for the first note
		// of each chord while any slur is in use. A null stemDir makes equals throw, which the
		// catch wraps.
		try
		{
			/* record regular (non-grace) notes */
			if (!entry.isGraceNote())
			{
				// Grace notes are kept apart so that slurs whose entries are all grace notes can
				// be told from those with regular notes.
				slurs.setAllRegularNoteFound(true, inst);
			}

			/* record frozen stems */
			if (entry.isFreezeStem())
			{
				slurs.setAllFrozenFound(true, inst);
			}

			/* record multi-voice items */
			if (visibleFrameLayers > 1 || entry.isV2() || entry.isV1Controller())
			{
				// An entry counts as multi-voice when more than one visible layer exists in the
				// staff, or the entry is in voice 2, or isV1Controller is set on it.
				slurs.setAllMultiVoiceFound(true, inst);
			}

			/* record the stem direction, needed to resolve automatically directed slurs */
			if (stemDir.equals(strings[9]))
			{
				// strings[9] records an upstem only; the return skips the remaining checks, so one
				// call sets at most one of the two paths below.
				slurs.setAllUpstemFound(true, inst);
				return;
			}

			if (stemDir.equals(strings[12]))
			{
				slurs.setAllDownstemFound(true, inst);
				return;
			}

			if (stemDir.equals(strings[11]))
			{
				slurs.setAllUpstemFound(true, inst);
				// The third value, strings[11], records both directions at once; any other stemDir
				// value, including the empty string, records no direction.
				slurs.setAllDownstemFound(true, inst);
			}
		}
		catch (Exception ex)
		{
			// Any failure is wrapped in the runtime exception with strings[10] as its message, so
			// callers see one exception type.
			throw new DoletRuntimeException(ex, strings[10]);
		}
	}

	/**
	 * Add details about the current entry to an active slur
	 *
	 * @param slurIndex index of slur in slur array
	 * @param stemDir stem direction of the entry
	 */
	private void addSlurAutoDirectionDetails(int slurIndex, String stemDir)
	{
		// Same recording rules as the instrument-wide overload, but for the single slur at
		// slurIndex in the slur table. loadSlur calls it when slurs.isDone reports true for that
		// index, once for each end loaded on this entry.
		try
		{
			/* record regular (non-grace) notes */
			if (!entry.isGraceNote())
			{
				slurs.setRegularNoteFound(slurIndex, true);
			}

			/* record frozen stems */
			if (entry.isFreezeStem())
			{
				slurs.setFrozenFound(slurIndex, true);
			}

			/* record multi-voice items */
			if (visibleFrameLayers > 1 || entry.isV2() || entry.isV1Controller())
			{
				// Multi-voice is judged the same way as in the instrument-wide overload: visible
				// layers above one, voice 2, or isV1Controller.
				slurs.setMultiVoiceFound(slurIndex, true);
			}

			/* record the stem direction, needed to resolve automatically directed slurs */
			if (stemDir.equals(strings[9]))
			{
				slurs.setUpstemFound(slurIndex, true);
				return;
			}

			if (stemDir.equals(strings[12]))
			{
				slurs.setDownstemFound(slurIndex, true);
				return;
			}

			if (stemDir.equals(strings[11]))
			{
				slurs.setUpstemFound(slurIndex, true);
				slurs.setDownstemFound(slurIndex, true);
			}
		}
		catch (Exception ex)
		{
			// Uses strings[83] as the error message, which tells the two overloads apart in a
			// failure report.
			throw new DoletRuntimeException(ex, strings[83]);
		}
	}

	/**
	 * Backs up to the beginning of a measure
	 *
	 * @param staffNum 0-based staff, used to apply a staff style change
	 */
	private void backupToStart(short staffNum)
	{
		// Rewinds the output to the start of the measure before a new layer or an empty staff is
		// written. Nothing happens when counter is 0, so calling it at the first layer of a staff
		// adds no element.
		try
		{
			/*
				If current counter is not zero insert a backup element
				and clear the counter.
			 */
			if (counter > 0)
			{
				// The backup length equals the time written so far; for example after a layer
				// totalling 1024 a backup of 1024 is appended and counter becomes 0. The old
				// counter is kept in lastCounter as the left anchor for later position
				// interpolation.
				DomTools.appendBackup(measure, counter);
				durationV1 = 0;
				lastCounter = counter;
				counter = 0;

				// If a staff style change falls in this measure, the style is switched at position
				// 0 (counter was just cleared), and the stem override is recomputed because the
				// new style can change stem settings.
				if (measureIndex == part.getStyleChangeMeasure(staffNum))
				{
					part.switchStaffStyle(measure, staffNum, counter, false);
					/* recalculate the default stem override */
					String defaultStem = exporter.getLayerPrefs(layer).defaultStem(frameLayers, visibleFrameLayers);
					// computeXmlStemOverride reads the staff field rather than staffNum; load()
					// sets staff to the same index before calling this method.
					stemming.setXmlOverride(computeXmlStemOverride(defaultStem));
				}
			}
		}
		catch (Exception ex)
		{
			throw new DoletRuntimeException(ex, strings[5]);
		}
	}

	/**
	 * See if the current grace entry is an appoggiatura. If so, compute its percentage
	 * of the following entry's duration.
	 * 		1. The current entry must be a grace entry followed by a non-grace entry.
	 * 		   Both must be notes with performance data.
	 * 		2. The current note must have a starting adjustment of 0 to 16.
	 * 		3. The next note must have an ending adjustment of at most 16.
	 * 		4. The difference between the adjustments must not exceed 16.
	 * 		5. The next entry must have a non-zero duration.
	 *
	 * @return appoggiatura percentage if found, else 0
	 */
	private int checkAppoggiatura()
	{
		// Both entries are read from tgf at entryIndex and entryIndex + 1, so the result depends
		// on load() having set both fields for the current frame.
		try
		{
			// Without a loaded frame there is no following entry to compare against.
			if (tgf == null)
			{
				return 0;
			}
			// The last entry in the frame has no successor, and a negative index means no entry is
			// current; both give 0.
			if (entryIndex < 0 || entryIndex >= tgf.getNumEntries() - 1)
			{
				return 0;
			}

			Entry cur = tgf.getEntry(entryIndex);
			Entry next = tgf.getEntry(entryIndex + 1);

			if (!cur.isGraceNote() || next.isGraceNote() ||
					!cur.isPerformanceData() || !next.isPerformanceData() ||
					!cur.isNote() || !next.isNote())
			{
				return 0;
			}

			if (cur.getNumNotes() == 0 || next.getNumNotes() == 0)
			{
				return 0;
			}

			// Only the first note of each chord is matched, by note ID, against the performance
			// records below.
			short curNoteID = cur.getNote(0).getNoteID();
			short nextNoteID = next.getNote(0).getNoteID();

			PerformanceData curData = new PerformanceData(fx);
			short ii = 0;
			boolean exists = true;

			// Performance records are read by index until one with the wanted note ID is found or
			// load returns false. The same exists flag carries into the second search, which only
			// starts when this one found a match.
			while (exists)
			{
				exists = curData.load(cur.getEntnum(), ii);
				if (exists && curData.getNoteID() == curNoteID)
				{
					break;
				}
				ii++;
			}
			if (!exists)
			{
				return 0;
			}

			// Same search for the following entry's first note; ii is reset to 0 so the scan
			// starts at that entry's first record.
			PerformanceData nextData = new PerformanceData(fx);
			ii = 0;
			while (exists)
			{
				exists = nextData.load(next.getEntnum(), ii);
				if (exists && nextData.getNoteID() == nextNoteID)
				{
					break;
				}
				ii++;
			}
			if (!exists)
			{
				return 0;
			}

			// Every adjustment test below is bounded by this value of 16.
			int maxAdjust = 16;

			/*
				Make sure starting adjustment for current note is acceptable
			 */
			if (curData.getStartAdd() < 0)
			{
				return 0;
			}
			if (curData.getStartAdd() > maxAdjust)
			{
				return 0;
			}

			/*
				Make sure ending adjustment for next note is acceptable
			 */
			if (nextData.getEndAdd() > maxAdjust)
			{
				return 0;
			}

			/*
				if next duration is zero there is no point continuing
			 */
			int beatDur = next.getActdur();
			short curEndAdd = curData.getEndAdd();
			short nextStartAdd = nextData.getStartAdd();
			if (beatDur == 0)
			{
				return 0;
			}
			// Worked cases with beatDur 1024: equal adjustments of 256 give 256*100/1024 = 25. If
			// curEndAdd is 250 and nextStartAdd 256, the gap of 6 is within 16, so nextStartAdd
			// gives 25 again; a gap above 16 returns 0 because percent is still 0.0.
			double percent = 0.0;
			if (curEndAdd == nextStartAdd)
			{
				percent = curEndAdd * 100.0 / beatDur;
				return (int) Math.round(percent);
			}

			/*
				Otherwise see what the difference is between the end
				adjustment of the current note and the start adjustment
				of the next note.
			 */
			if (curEndAdd < nextStartAdd)
			{
				// The gap is measured from the current note's end to the next note's start; the
				// percentage always uses nextStartAdd, never curEndAdd, in the unequal cases.
				int difference = nextStartAdd - curEndAdd;
				if (difference > maxAdjust)
				{
					return (int) Math.round(percent);
				}
				percent = nextStartAdd * 100.0 / beatDur;
				return (int) Math.round(percent);
			}
			// The next note starts earlier than the current one ends; within 16 the next start is
			// used, otherwise percent stays 0.0 and 0 is returned.
			int difference = curEndAdd - nextStartAdd;
			if (difference <= maxAdjust)
			{
				percent = nextStartAdd * 100.0 / beatDur;
			}
			return (int) Math.round(percent);
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[99]);
		}
	}

	/**
	 * Returns the layer preferences for a layer.
	 *
	 * @return layer preferences
	 */
	private LayerPrefs getLayerPrefs(short layerNum)
	{
		return exporter.getLayerPrefs(layerNum);
	}

	/**
	 * Return voice number (driven by current staff and layer)
	 *
	 * @return voice number
	 */
	private int getVoice()
	{
		try
		{
			// Voice = 1 + layer of the staff, plus MAX_LAYERS for voice 2, plus MAX_LAYERS * 2 per
			// staff index. With MAX_LAYERS 4, staff 1, layer 2, voice 2 gives 1 + 2 + 4 + 8 = 15,
			// so staff 0 uses voices 1 to 8 and staff 1 uses 9 to 16.
			int voice = 1 + layers[staff];
			boolean v2 = false;
			if (entry != null)
			{
				v2 = entry.isV2();
			}
			if (v2)
			{
				// The voice 2 flag is read from the entry field, which keeps whatever entry load()
				// last set; when entry is null the voice 1 number is used.
				voice += MAX_LAYERS;
			}

			/*
				Adjust voice number for staves.
			*/
			if (staff > 0)
			{
				// Each staff reserves room for both voices of every layer, which is why the factor
				// is MAX_LAYERS * 2.
				voice += MAX_LAYERS * 2 * staff;
			}
			return voice;
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[98]);
		}
	}

	/**
	 * Place the loaded measure items into the measure
	 *
	 * @param mItems
	 * @param firstEntry
	 * @param relCount
	 */
	private void insertDirections(MeasureItems mItems, Element firstEntry, int relCount)
	{
		try
		{
			// Start directions are inserted before firstEntry; insertBefore with a null reference
			// appends, so when no entry has been written yet they go at the end. Other directions
			// are always appended. In older tablature mode each is also registered with the
			// analysis at relCount, in list order.
			int ii;
			int size;
			Element direction;

			/*
				Insert start directions. If the first entry is null then append at the end.
			 */
			ii = 0;
			// The list size is read once, so the list must not change while directions are moved
			// into the measure.
			size = mItems.getStartDirections().size();
			while (ii < size)
			{
				direction = (Element) mItems.getStartDirections().get(ii);
				measure.insertBefore(direction, firstEntry);
				if (oldTab)
				{
					tab.add(direction, relCount);
				}
				ii++;
			}

			/*
				Append the other directions.
			*/
			ii = 0;
			// These directions land after everything written so far, that is at the current
			// counter position of the output.
			size = mItems.getDirections().size();
			while (ii < size)
			{
				direction = (Element) mItems.getDirections().get(ii);
				measure.appendChild(direction);
				if (oldTab)
				{
					tab.add(direction, relCount);
				}
				ii++;
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[79]);
		}
	}

	/**
	 * Load accidental glyph mods that apply
	 *
	 * @param accidental string representing the intended accidental
	 */
	private String loadAccidentalMods(String accidental)
	{
		try
		{
			// Versions before FIN_2K1 and an empty accidental give no modification, so callers
			// keep the displayed accidental.
			if (version.LT(Version.FIN_2K1) || accidental.length() == 0)
			{
				return "";
			}

			AccidentalMods mods = new AccidentalMods(fx);
			boolean exists = false;
			short ii = 0;
			String result = "";

			/*
				Go through the list of accidental mods looking for any
				applicable to the current note.
			 */
			while (!exists)
			{
				// The scan ends on the first record whose note ID matches or when no record is
				// left; a missing record leaves the result empty. exists here means the search is
				// finished, not that a record exists.
				if (!mods.load(entry.getEntnum(), ii))
				{
					exists = true;
					continue;
				}
				if (mods.getNoteID() == note.getNoteID())
				{
					exists = true;
					if (mods.getFontChar() != 0)
					{
						// Only the low byte of the glyph code is used; the font is the staff's
						// accidental font unless the record names its own, and Accidental.getXml
						// turns the pair into accidental text.
						short fontChar = (short) (mods.getFontChar() & 0xFF);
						String tempFont = part.getAccidentalFont(staff);
						if (mods.isCustomFont())
						{
							tempFont = fx.fontNumToName(mods.getFontID());
						}
						result = Accidental.getXml(fx, fontChar, tempFont);
					}
					continue;
				}
				ii++;
			}
			// A modified accidental that conflicts with the displayed one is dropped. The static
			// map gives strings[43] for alter -1 and strings[46] for alter +1: strings[42] and
			// strings[45] are dropped when the displayed text contains strings[46], strings[41]
			// and strings[44] when it contains strings[43]. Any other result is returned as is.
			if (result.length() > 0)
			{
				/*
					Drop a modified accidental that conflicts with the displayed one.
				 */
				if (result.equals(strings[42]))
				{
					if (accidental.indexOf(strings[46]) < 0)
					{
						return result;
					}
					return "";
				}
				if (result.equals(strings[41]))
				{
					if (accidental.indexOf(strings[43]) < 0)
					{
						return result;
					}
					return "";
				}
				if (result.equals(strings[45]))
				{
					if (accidental.indexOf(strings[46]) < 0)
					{
						return result;
					}
					return "";
				}
				// Unlike the three cases above, strings[44] is returned unchanged when strings[43]
				// is absent, by falling through to the final return.
				if (result.equals(strings[44]) && accidental.indexOf(strings[43]) >= 0)
				{
					return "";
				}
			}
			return result;
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[47]);
		}
	}

	/**
	 * Load articulations
	 *
	 * @param notations
	 * @param stemOverride
	 */
	private void loadArticulation(Element notations, String stemOverride)
	{
		// Articulation detail records of the entry are read by index until load returns false;
		// each one is placed above or below and appended to notations through an Articulation
		// object.
		try
		{
			/*
				Loop until all ARTICULATION_DETAIL records processed.
			 */
			short ii = 0;
			ArticulationDetail detail = new ArticulationDetail(fx);
			ArticulationDefinition artic = new ArticulationDefinition(fx);
			Map articulations = exporter.getArticulations();
			// Carried across iterations: each articulation receives the mark left by the previous
			// one and may replace it, so the order of detail records matters.
			Element accidentalMark = null;

			while (true)
			{
				if (!detail.load(entry.getEntnum(), ii))
				{
					return;
				}

				/*
					Look for articulation in the list. If not found create
					a new articulation, load it and add it to the list.
				*/
				String key = Short.toString(detail.getImrkdef());
				// The exporter's map is a cache keyed by definition number, so each articulation
				// definition is loaded from the document once and reused by every later entry of
				// the export.
				Articulation articulation = (Articulation) articulations.get(key);

				// Cache miss: the loaded articulation is stored even when it turns out to have no
				// glyph, so the failed load is not repeated.
				if (articulation == null)
				{
					articulation = new Articulation(fx, version);
					articulation.loadFromFinale(doc, detail.getImrkdef());
					articulations.put(key, articulation);
				}

				/*
					If neither element exists we must skip it.
				*/
				if (articulation.getMainElement() == null && articulation.getFlippedElement() == null)
				{
					// The index must advance before continue; without it the same record would be
					// loaded again and the loop would never end.
					ii++;
					continue;
				}

				/*
					If we cannot find the definition skip.
				*/
				if (!artic.load(detail.getImrkdef()))
				{
					// Same reason as above: a definition that cannot be loaded is skipped without
					// ending the loop.
					ii++;
					continue;
				}

				/*
					Determine whether the main or flipped glyph is used.
				*/
				Placement placement = artic.getPlacement(frozenForArtic);
				// The placement computes its reverse settings from the stem override;
				// reverseOffset flips the sign of the detail's note offset below and reverseCutoff
				// is the threshold used for the above or below decision.
				placement.computeReverseSettings(stemOverride);
				boolean reverseOffset = placement.isReverseOffset();
				int reverseCutoff = placement.getReverseCutoff();
				int yOffset;

				boolean matchesPlacement;
				double yReduction = 1.0;
				// With metrics, the main glyph's measured y, moved by the detail's note offset, is
				// compared with the flipped glyph's y; the first pass only decides which symbol
				// (above or below) to use.
				if (useMetrics)
				{
					/*
						Set the entry metrics stem override for the current articulation.
					 */
					entryMetrics.overrideStemDirection(stemOverride);
					yReduction = measureMetrics[staff].getYReduction();
					int fipY = entryMetrics.getArticY(artic, yReduction, frozenForArtic);
					int flipY = entryMetrics.getArticFlipY(artic, yReduction, frozenForArtic);
					if (reverseOffset)
					{
						fipY -= detail.getNoteadd();
					}
					else
					{
						fipY += detail.getNoteadd();
					}
					// matchesPlacement is true when the adjusted main y is smaller than the
					// flipped y.
					matchesPlacement = fipY < flipY;
				}
				else
				{
					yOffset = artic.getYoffset();
					if (reverseOffset)
					{
						yOffset -= detail.getNoteadd();
					}
					else
					{
						yOffset += detail.getNoteadd();
					}
					/*
						A negative reverse cutoff is compared the other way round.
					 */
					boolean proposedAbove;
					// Example: with cutoff 24 an offset of 30 proposes above; with cutoff -24 an
					// offset of -30 proposes above, since the comparison is reversed for negative
					// cutoffs.
					if (reverseCutoff < 0)
					{
						proposedAbove = yOffset < reverseCutoff;
					}
					else
					{
						proposedAbove = yOffset > reverseCutoff;
					}
					String xmlPlace = placement.convertToXml(proposedAbove, stemOverride);
					// Without metrics, matchesPlacement is true only when the placement converts
					// to strings[37].
					matchesPlacement = xmlPlace.equals(strings[37]);
				}

				boolean useBelow;
				// A match selects the definition's below symbol, a mismatch its above symbol; the
				// choice also fixes which offset pair is used next.
				if (matchesPlacement)
				{
					useBelow = artic.isBelowSymbol();
				}
				else
				{
					useBelow = artic.isAboveSymbol();
				}

				int offsetX;
				int offsetY;

				/*
					Determine which offsets to use
				 */
				if (useBelow)
				{
					// The below symbol takes the second offset pair, the above symbol the first.
					offsetX = artic.getX2offset();
					offsetY = artic.getY2offset();
				}
				else
				{
					offsetX = artic.getXoffset();
					offsetY = artic.getYoffset();
				}

				/*
					Combine offsets (from definition and detail).
				*/
				int relXevpus = offsetX + detail.getPosadd();
				// The second x position is only set for marks that are iterant and horizontally
				// iterant; it adds posadder to the first position, otherwise it stays 0.
				int relXevpus2 = 0;
				if (artic.isImrkIterant() && artic.isHorzIterant())
				{
					relXevpus2 = relXevpus + detail.getPosadder();
				}

				/*
					Compute the vertical position and placement.
				*/
				int defaultY = 0;
				// defYok starts false, so default-y is only written when one of the tests below
				// allows it.
				boolean defYok = false;
				String xmlPlace;
				if (useMetrics)
				{
					// Second pass with metrics: final y is the measured articulation y plus the
					// chosen offsetY, moved by the note offset; a y smaller than the note's y
					// gives strings[37], otherwise strings[38].
					yOffset = entryMetrics.getArticY(artic, yReduction, frozenForArtic) + offsetY;
					if (reverseOffset)
					{
						yOffset -= detail.getNoteadd();
					}
					else
					{
						yOffset += detail.getNoteadd();
					}
					int noteY = entryMetrics.getNoteY(note, measureMetrics[staff].getYReduction());
					xmlPlace = yOffset < noteY
							? strings[37]
							: strings[38];
					/*
						Default-y is used unless the mark avoids staff lines or sits outside
						the staff and lies within 12 positions of the staff.
					*/
					int fipTop = measureMetrics[staff].getFipTopStaffLine();
					int fipBot = measureMetrics[staff].getFipBottom();
					defaultY = (int) Math.round((yOffset - fipTop) * measureMetrics[staff].getAdjustY());
					if (artic.isImrkIterant() && !artic.isHorzIterant())
					{
						defYok = false;
					}
					else if (!artic.isAvoidStaffLines() && !artic.isOutsideStaff())
					{
						defYok = true;
					}
					else
					{
						// Marks that avoid staff lines or sit outside the staff only get default-y
						// outside a 12-unit margin around the staff. With top 96 and bottom 0, y
						// 100 lies inside [-12, 108] so default-y is dropped, while y 120 keeps
						// it.
						defYok = !(yOffset <= fipTop + 12 && yOffset >= fipBot - 12);
					}
				}
				else
				{
					// Without metrics the position starts from the chosen offsetY alone, then
					// follows the same cutoff test as the first pass to pick the placement text.
					yOffset = offsetY;
					if (reverseOffset)
					{
						yOffset -= detail.getNoteadd();
					}
					else
					{
						yOffset += detail.getNoteadd();
					}
					boolean proposedAbove;
					if (reverseCutoff < 0)
					{
						proposedAbove = yOffset < reverseCutoff;
					}
					else
					{
						proposedAbove = yOffset > reverseCutoff;
					}
					xmlPlace = placement.convertToXml(proposedAbove, stemOverride);
				}

				/*
					 Set the accidental mark for cleanup later by Articulation
				 */
				articulation.setAccidentalMark(accidentalMark);

				/*
					Tell Articulation whether we are using main or flipped glyph
				 */
				articulation.setFlipped(useBelow);

				/*
					Set x positions
				 */
				articulation.setRelXevpus(relXevpus);
				// Both x positions must be set before loadXml runs below, which writes them into
				// the output.
				articulation.setRelXevpus2(relXevpus2);

				/*
					If we do not have any glyph or text to work with, give up now!
				 */
				if (articulation.getElement() == null && !articulation.isShapeText())
				{
					// This returns rather than continues, so detail records after one without
					// glyph or text are not processed for this entry.
					return;
				}

				if (articulation.getElement() != null)
				{
					if (articulation.getElement().getTagName().equals(strings[76]))
					{
						// An element tagged strings[76] gets neither default-y nor placement;
						// loadEntry later looks for this same tag to copy it to the other notes of
						// a chord.
						defYok = false;
						xmlPlace = "";
					}
				}

				/*
					Set default y if pertinent.
				*/
				if (defYok)
				{
					// The value was computed relative to the top staff line in the metrics branch;
					// in the non-metrics branch defYok stays false.
					articulation.setDefaultYevpus(defaultY);
					articulation.setUseDefaultY(true);
				}
				else
				{
					articulation.setUseDefaultY(false);
				}

				// loadXml appends the articulation output to notations, using displayStaff and the
				// staff count.
				articulation.loadXml(notations, displayStaff, staves, xmlPlace);

				/*
				 	If one exists get the accidental mark from Articulation after creating
				*/
				accidentalMark = articulation.getAccidentalMark();

				// Advances to the next detail record after a processed one.
				ii++;
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[103]);
		}
	}

	/**
	 * Load horizontal position adjustment for augmentation dots
	 *
	 * @param mod
	 * @param dotNumber
	 */
	private void loadDotMods(Element mod, int dotNumber)
	{
		try
		{
			// Rests and entries without notes have no dot modifications.
			if (note == null)
			{
				return;
			}

			// Dot mod records are scanned by index until the current note's record is found or no
			// record is left; exists means the search is finished.
			DotMods dotmods = new DotMods(fx);
			short ii = 0;
			boolean exists = false;

			/*
				Go through the list of dot mods looking for any applicable to the
				current note.
			 */
			while (!exists)
			{
				if (!dotmods.load(entry.getEntnum(), ii))
				{
					exists = true;
					continue;
				}
				if (dotmods.getNoteID() == note.getNoteID())
				{
					/*
						Horizontal position adjustment for displaced dots, scaled
						by the measure metrics if available.
					 */
					double horizPos = dotmods.getHorizPos();
					// The offset is scaled by the staff's x adjustment when metrics exist, for
					// example 12 with adjustX 1.5 becomes 18.
					if (measureMetrics[staff] != null)
					{
						horizPos = horizPos * measureMetrics[staff].getAdjustX();
					}
					// Only the first dot receives the offset; loadEntry calls this method for
					// every dot, so later dots are left unchanged.
					if (dotNumber == 1)
					{
						DomTools.addRelativeX(mod, horizPos, 1);
					}
					exists = true;
					continue;
				}
				ii++;
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[100]);
		}
	}

	/**
	 * Creates a whole-measure rest for an empty measure
	 */
	private Element loadEmptyMeasure()
	{
		// Builds a single rest lasting the whole measure for a staff without framed layers, and
		// appends it to the measure. durationV1 is set as a side effect; load() then copies it
		// into counter.
		try
		{
			/*
				Compute the duration of the measure.
			 */
			short tempInst = fx.slotToInst((short) (part.getStartSlot() + staff));
			// The duration comes from the instrument in the part's start slot plus the current
			// staff.
			durationV1 = fx.getMeasureDuration(tempInst, part.getFinaleMeasure());

			/*
				Decrease duration by the pickup offset so pickups match.
			 */
			if (part.getFinaleMeasure() == 1)
			{
				// Example: a measure of 4096 with a pickup offset of 3072 gives a rest of 1024,
				// matching the pickup. The offset applies only when the part's source measure is
				// 1.
				durationV1 -= exporter.getPickupOffset();
			}

			/*
				See if the user wants rests shown. If not we use the Finale default
				printing objects value.
			 */
			String defPrintObjValue = part.defaultPrintObject(layer, staff);
			// strings[1] is the same element name loadEntry uses for notes and rests, and
			// strings[0] the same child name used for rests.
			Element rest = doc.createElement(strings[1]);
			Element restType = doc.createElement(strings[0]);

			// A staff that hides rests always gets the hiding attribute; otherwise a non-empty
			// print override from the part's defaults is copied onto the rest.
			if (!part.isShowRests(staff))
			{
				rest.setAttribute(strings[3], strings[2]);
			}
			else
			{
				/* check if Finale has a printing objects override */
				if (defPrintObjValue.length() > 0)
				{
					rest.setAttribute(strings[3], defPrintObjValue);
				}
			}

			rest.appendChild(restType);

			/*
				add duration
			*/
			DomTools.appendDuration(rest, durationV1);
			// The part checks the rest's duration like any other entry's.
			part.checkDuration(durationV1);

			// getVoice uses the entry field, which may still hold the last entry loaded for an
			// earlier staff.
			int voiceNumber = getVoice();

			/* add voice */
			DomTools.appendVoice(rest, voiceNumber);

			/* keep track of voices used */
			if (!part.isVoicesUsed(voiceNumber))
			{
				// A voice is counted once, the first time it is used by the part.
				part.setVoicesUsed(voiceNumber, true);
				part.setVoices(part.getVoices() + 1);
			}

			/* assign a staff */
			DomTools.appendStaff(rest, displayStaff);

			/* append to the measure element */
			return (Element) measure.appendChild(rest);
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[4]);
		}
	}

	/**
	 * Load an entry, creating either a rest or note. There will be one Music
	 * Xml entry for each note in a chord, but only one for each rest.
	 *
	 * @param followStems true to have tie starts follow note stems
	 * @return first note of chord or rest
	 */
	private Element loadEntry(boolean followStems)
	{
		// stage is updated before each step so the error message can name the step and the entry
		// number that failed.
		int stage = 0;
		try
		{
			stage = 1;

			Element entryElement = null;
			boolean ignored;
			boolean noSpacing = false;

			Pitch pitch = new Pitch(fx);
			// Earlier versions only have the ignore flag; later ones use the no-playback and
			// no-spacing flags instead.
			if (version.LT(Version.FIN_2K2))
			{
				ignored = entry.isIgnored();
			}
			else
			{
				ignored = entry.isNoPlayback();
				noSpacing = entry.isNoSpacing();
			}

			// Computed once per entry and shared by all notes of a chord, and by the forward or
			// rest built for forward entries.
			int voiceNumber = getVoice();

			/* keep track of voices used */
			if (!part.isVoicesUsed(voiceNumber))
			{
				part.setVoicesUsed(voiceNumber, true);
				part.setVoices(part.getVoices() + 1);
			}

			/*
				See if the user wants rests shown. If not we use the Finale default
				printing objects value.
			*/
			String defPrintObjValue = part.defaultPrintObject(layer, staff);

			stage = 2;
			// Forward entries take the separate branch at the end; everything below builds real
			// notes or rests.
			if (!entry.isForward())
			{
				stage = 3;
				note = null;
				IntIntHashMap slotMap;
				// Cross-staff entries get a map from note ID to slot; otherwise an empty map whose
				// default is -1, which is only read for cross-staff notes.
				if (entry.isCrossStaff())
				{
					slotMap = CrossStaff.createSlotMap(fx, entry.getEntnum());
				}
				else
				{
					slotMap = new IntIntHashMap(-1);
				}

				// The stored horizontal position is divided by the EVPU factor; it is used as a
				// relative x only when default-x cannot be computed from metrics.
				double posAdd = entry.getOrgposi() / Position.getEvpuFactor();
				// A rest entry makes one element; a note entry makes one element per chord note.
				short numNotes = entry.isNote()
						? entry.getNumNotes()
						: (short) 1;

				Element accidentalElement = null;

				/*
					Create one note element for each note in a chord, but only
					one for a rest.
				*/
				for (short jj = 0; jj < numNotes; jj++)
				{
					stage = 4;
					/*
						get note. test in case corrupt file
					*/
					note = null;
					// Rest entries can still carry a note record, which createXmlRest uses for
					// rest properties; an entry without notes leaves note null.
					if (entry.getNumNotes() > 0)
					{
						note = entry.getNote(jj);
					}
					// noteIndex is read by helpers such as loadEntryShape and the stem code to
					// know the position of the note within the chord.
					noteIndex = jj;

					Element xmlNote = doc.createElement(strings[1]);

					boolean noPlayback = false;
					boolean startTie = false;
					boolean endTie = false;
					boolean hidden = false;
					Element pitchChild = null;
					Element notehead = null;
					if (!entry.isNote())
					{
						stage = 5;
						Element restChild = null;

						// A staff that hides rests always hides them; otherwise a non-empty print
						// override is copied and hidden follows whether it equals strings[2].
						if (!part.isShowRests(staff))
						{
							xmlNote.setAttribute(strings[3], strings[2]);
							hidden = true;
						}
						else
						{
							/* check if Finale has a printing objects override */
							if (defPrintObjValue.length() > 0)
							{
								xmlNote.setAttribute(strings[3], defPrintObjValue);
								hidden = defPrintObjValue.equals(strings[2]);
							}
						}

						// The grace child comes first among the rest's children, before the rest
						// element itself.
						if (entry.isGraceNote())
						{
							xmlNote.appendChild(doc.createElement(strings[53]));
						}

						/*
							Compute rest properties if applicable.
						*/
						if (!entry.isFloatRest() && note != null)
						{
							restChild = pitch.createXmlRest(doc, note, part, staff);
						}

						/* if no rest properties use simple rest definition */
						if (restChild == null)
						{
							restChild = doc.createElement(strings[0]);
						}

						xmlNote.appendChild(restChild);

						// A whole rest that is the only entry in the frame lasts the whole
						// measure; other rests take their actual duration, and grace rests get
						// none.
						boolean fullMeas = entry.getDura() == Duration$Type.WHOLE && tgf.getNumEntries() == 1;

						if (fullMeas)
						{
							DomTools.appendDuration(xmlNote, fx.getMeasureDuration(tgf.getInst(),
									tgf.getMeas()));
						}
						else
						{
							if (!entry.isGraceNote())
							{
								DomTools.appendDuration(xmlNote, entry.getActdur());
							}
						}
						if (!hidden)
						{
							// A measure left below 0 means the left edge is unknown
							// (setMeasureWidth stores -1), and then default-x cannot be computed.
							double left = exporter.getMeasureLeft(measureIndex);
							double relXevpus = 0.0;
							// Relative x is skipped for grace rests and for a lone whole rest, so
							// such a rest keeps its default position.
							if (!entry.isGraceNote() && (tgf.getNumEntries() != 1 || entry.getDura() < Duration$Type.WHOLE)
									&& posAdd != 0.0)
							{
								relXevpus = posAdd;
							}
							// default-x = (head left - measure left) / x reduction * adjust x; for
							// example head left 500, measure left 300, reduction 2 and adjust 1.0
							// give 100.
							if (useMetrics && left >= 0.0)
							{
								double defaultX = entryMetrics.getHeadRect().getLeft() - exporter.getMeasureLeft(measureIndex);
								defaultX /= measureMetrics[staff].getXReduction();
								defaultX *= measureMetrics[staff].getAdjustX();
								DomTools.addDefaultX(xmlNote, defaultX);
							}
							else if (relXevpus != 0.0)
							{
								DomTools.addRelativeX(xmlNote, relXevpus);
							}
						}
						// The appended rest is both the returned element and the target of measure
						// item notations in load().
						entryElement = (Element) measure.appendChild(xmlNote);
					}
					else
					{
						stage = 6;
						// For notes the ignore flag hides the note in every version, separately
						// from the playback test further down.
						if (entry.isIgnored())
						{
							xmlNote.setAttribute(strings[3], strings[2]);
							hidden = true;
						}
						else
						{
							/* check if Finale has a printing objects override */
							if (defPrintObjValue.length() > 0)
							{
								xmlNote.setAttribute(strings[3], defPrintObjValue);
								hidden = defPrintObjValue.equals(strings[2]);
							}
						}

						// No-spacing is set when the entry, the note or the layer preferences ask
						// for it.
						if (noSpacing || note.isNoSpacing() || getLayerPrefs(layer).isNoSpacing())
						{
							xmlNote.setAttribute(strings[58], strings[2]);
						}

						/*
							add note. The first note of a chord is the returned element.
						 */
						if (jj == 0)
						{
							// Only the first chord note is kept as entryElement, so chord symbols
							// and expressions go before the chord as a whole.
							entryElement = (Element) measure.appendChild(xmlNote);
						}
						else
						{
							measure.appendChild(xmlNote);
						}

						stage = 7;
						// The grace element must come before the pitch, so it is appended right
						// after the note is created.
						if (entry.isGraceNote())
						{
							Element grace = doc.createElement(strings[53]);

							if (entry.isSlashGrace())
							{
								grace.setAttribute(strings[56], strings[51]);
							}

							/* if the entry has performance timing, add appoggiatura value */
							if (entry.isPerformanceData())
							{
								// Only a positive percentage is written; checkAppoggiatura
								// compares this entry with the one after it.
								int appogPercent = checkAppoggiatura();
								if (appogPercent > 0)
								{
									grace.setAttribute(strings[77], Integer.toString(appogPercent));
								}
							}
							xmlNote.appendChild(grace);
						}

						/*
							If entry flag or note flag says do not play, mark the note.
						 */
						if (ignored || note.isNoPlayback() || getLayerPrefs(layer).isNoPlayback())
						{
							// noPlayback also suppresses ties and changes the type size below.
							// Regular notes get a strings[62] child; grace notes instead get the
							// empty strings[60] attribute on their grace element.
							noPlayback = true;
							if (!entry.isGraceNote())
							{
								xmlNote.appendChild(doc.createElement(strings[62]));
							}
							else
							{
								Element grace = DomTools.getFirstOfAll(xmlNote, strings[53]);
								if (grace != null)
								{
									grace.setAttribute(strings[60], "");
								}
							}
						}
						/*
							if not the first note add the chord element.
						 */
						if (jj > 0)
						{
							// Every note after the first is marked as a chord member, which places
							// it at the same time as the first.
							xmlNote.appendChild(doc.createElement(strings[50]));
						}

						stage = 8;

						// Percussion staves write an unpitched element from the MIDI number of the
						// note, and an active kit entry for that number replaces the notehead.
						if (part.isPercussionStaff())
						{
							short midiNote = fx.noteToMidi(note.getExnote(), (short) 0);
							pitchChild = pitch.createXmlUnpitched(doc, note, part, staff, midiNote);

							/*
								If this is an active percussion definition override
								the entry notehead.
							*/
							Percussion percKit = part.getPercussion(midiNote);
							if (percKit != null && percKit.isActive())
							{
								String xmlFont = part.getNoteheadFont(staff);
								// Duration codes below Duration$Type.HALF use the kit's closed
								// notehead, all others its open one.
								if (entry.getDura() < Duration$Type.HALF)
								{
									notehead = Notehead.createXml(doc, percKit.getClosedNotehead(),
											xmlFont, entry.getDura(), false);
								}
								else
								{
									notehead = Notehead.createXml(doc, percKit.getOpenNotehead(),
											xmlFont, entry.getDura(), false);
								}
							}
						}
						else
						{
							pitchChild = pitch.createXmlPitch(doc, note, part, staff);
						}

						xmlNote.appendChild(pitchChild);

						// Grace notes carry no duration, so they take no time in the counter of
						// the output.
						if (!entry.isGraceNote())
						{
							DomTools.appendDuration(xmlNote, entry.getActdur());
						}

						stage = 9;
						/*
							Determine whether the note is tied. A tie end is only kept
							if a matching tie start is found or the measure starts an
							ending or repeat.
						 */
						startTie = note.isTieStart();
						endTie = note.isTieEnd();
						if (!noPlayback)
						{
							if (endTie)
							{
								// useAnyway only applies to the first entry of the frame.
								boolean useAnyway = measureSpec.isBarEnding() || measureSpec.isRepeats();
								useAnyway = useAnyway && (entryIndex == 0);

								// The search runs before this note's own tie start is appended, so
								// the note cannot match itself.
								Element accurateStart = startOfTie(xmlNote, voiceNumber);
								if (useAnyway || accurateStart != null)
								{
									Element tieEnd = doc.createElement(strings[61]);
									tieEnd.setAttribute(strings[15], strings[18]);
									xmlNote.appendChild(tieEnd);
								}
								else
								{
									// Clearing endTie here also keeps the tied-to note visible and
									// skips the tie-end notation later.
									endTie = false;
								}
							}
							// Tie starts need no matching search; they are always written for
							// notes that play.
							if (startTie)
							{
								Element tieStart = doc.createElement(strings[61]);
								tieStart.setAttribute(strings[15], strings[13]);
								xmlNote.appendChild(tieStart);
							}
						}

						/*
							At the start of the measure after a pickup, end a tie
							started in the pickup.
						 */
						if (measureIndex == 2 && entryIndex == 0 && exporter.getPickupOffset() > 0 && !endTie
								&& startOfTie(xmlNote, voiceNumber) != null)
						{
							// Second measure, first entry, after a pickup: a tie left open at the
							// end of the pickup is closed even if the note has no tie-end flag.
							endTie = true;
							if (!noPlayback)
							{
								Element tieEnd = doc.createElement(strings[61]);
								tieEnd.setAttribute(strings[15], strings[18]);
								xmlNote.appendChild(tieEnd);
							}
						}

						/*
							Hide a tied-to note if ties are not shown.
						 */
						if (endTie && !part.isShowTies(staff))
						{
							// When the staff hides ties, the note reached by a tie is hidden
							// instead.
							xmlNote.setAttribute(strings[3], strings[2]);
							hidden = true;
						}
						if (!hidden)
						{
							double left = exporter.getMeasureLeft(measureIndex);
							double relXevpus = 0.0;
							// Grace notes never get the relative x from posAdd.
							if (!entry.isGraceNote() && posAdd != 0.0)
							{
								relXevpus = posAdd;
							}
							// Same default-x formula as for rests, but from the note's own x
							// instead of the head rectangle.
							if (useMetrics && left >= 0.0)
							{
								double defaultX = entryMetrics.getNoteX(note) - exporter.getMeasureLeft(measureIndex);
								defaultX /= measureMetrics[staff].getXReduction();
								defaultX *= measureMetrics[staff].getAdjustX();
								DomTools.addDefaultX(xmlNote, defaultX);
							}
							else if (relXevpus != 0.0)
							{
								DomTools.addRelativeX(xmlNote, relXevpus);
							}
						}
					}

					stage = 10;
					/* add instrument for percussion */
					if (part.isPercussionStaff())
					{
						// Percussion notes name their instrument by MIDI number; nothing is added
						// when the part returns no instrument element.
						if (note != null)
						{
							short midiNote = fx.noteToMidi(note.getExnote(), (short) 0);
							Element inst = part.createPercussionInstrument(midiNote);
							if (inst != null)
							{
								xmlNote.appendChild(inst);
							}
						}
					}
					else
					{
						/* add instrument for multi-instrument parts */
						if (part.getInstruments() > 1)
						{
							// Parts with several instruments name the layer's instrument on each
							// note; an empty or missing name adds nothing.
							Element xmlInst = doc.createElement(strings[65]);
							String tempInst = part.getLayerInstruments(layer, staff);
							if (tempInst != null && tempInst.length() > 0)
							{
								xmlInst.setAttribute(strings[40], tempInst);
								xmlNote.appendChild(xmlInst);
							}
						}
					}

					// The voice element comes after instrument and before type, as the element
					// order in the note requires.
					DomTools.appendVoice(xmlNote, voiceNumber);

					stage = 11;
					/*
						add note type and maybe dots.
					 */
					if (dur.isValid())
					{
						// The type element gets a size attribute from noteheadPercent: below 100
						// gives strings[62] unless grace or no playback, above 100 gives
						// strings[59], and 100 gives strings[75] for grace or non-playing notes.
						Element xmlType = DomTools.createTextElement(doc, strings[15], dur.getType());

						/*
							Mark the type size from notehead mods or beam note size.
						*/
						if (entry.isNoteDetail() || (entryBeam != null && entryBeam.getFirstNotePercent() != 100))
						{
							if (entry.isNoteDetail())
							{
								Element headElement = loadNoteheadMods(staff, false);
								if (headElement != null)
								{
									notehead = headElement;
								}
							}
							else
							{
								// Without note detail the beam's first-note percent is reused, so
								// every note of a beam shares the first note's size.
								noteheadPercent = entryBeam.getFirstNotePercent();
							}
							// noteheadPercent is written by loadNoteheadMods or just above, so it
							// reflects the current entry when this test runs.
							if (noteheadPercent > 0 && noteheadPercent < 100)
							{
								if (!entry.isGraceNote() && !noPlayback)
								{
									xmlType.setAttribute(strings[49], strings[62]);
								}
							}
							else if (noteheadPercent > 100)
							{
								xmlType.setAttribute(strings[49], strings[59]);
							}
							else if (entry.isGraceNote() || noPlayback)
							{
								xmlType.setAttribute(strings[49], strings[75]);
							}
						}
						else if (noPlayback)
						{
							xmlType.setAttribute(strings[49], strings[75]);
						}

						xmlNote.appendChild(xmlType);

						// One dot element per dot; each dot is appended even when hidden, because
						// the attribute below hides them all.
						if (dur.getDots() > 0)
						{
							boolean showDot = part.isShowDots(staff);
							for (int kk = 0; kk < dur.getDots(); kk++)
							{
								Element xmlDot = doc.createElement(strings[74]);
								// Dot offsets are only loaded for entries with special alterations
								// and for staves that show dots.
								if (entry.isSpecialAlts() && showDot)
								{
									loadDotMods(xmlDot, kk + 1);
								}
								xmlNote.appendChild(xmlDot);
							}

							// A staff that hides dots marks the whole note with strings[52] set to
							// strings[2].
							if (!showDot)
							{
								xmlNote.setAttribute(strings[52], strings[2]);
							}
						}
					}

					stage = 12;
					/*
						add any accidental. Only for notes. If accidental mods exist they
						may override the accidental.
					 */
					if (entry.isNote() && staff != part.getTabStaff())
					{
						// Accidentals are only written for notes off the tablature staff.
						if (note.isAccidental())
						{
							// The displayed accidental text comes from the static map keyed by the
							// pitch's alter, from -2 to 2.
							String accString = accidentals.get(pitch.getXmlAlter());
							if (entry.isNoteDetail())
							{
								String tempString = loadAccidentalMods(accString);
								if (tempString.length() > 0)
								{
									// A modified accidental that has a quarter-tone alter replaces
									// both the accidental text and the pitch's alter element.
									String modAlter = quarterToneAlter.get(tempString);
									if (modAlter.length() > 0)
									{
										/*
											Replace the alter value for quarter tone accidentals.
										*/
										accString = tempString;
										// The new alter element is inserted before the octave
										// element so the pitch children stay in order.
										Element alter = DomTools.getFirstChild(pitchChild, strings[63]);
										Element oct = DomTools.getFirstChild(pitchChild, strings[73]);
										if (alter != null)
										{
											pitchChild.removeChild(alter);
										}
										alter = DomTools.createTextElement(doc, strings[63], modAlter);
										pitchChild.insertBefore(alter, oct);
									}
								}
							}
							if (accString.length() > 0)
							{
								Element xmlAccidental = DomTools.createTextElement(doc,
										strings[55], accString);
								if (note.isParenAccidental())
								{
									xmlAccidental.setAttribute(strings[64], strings[51]);
								}
								xmlNote.appendChild(xmlAccidental);
							}
						}
						else
						{
							// A note without a displayed accidental still gets one under chromatic
							// transposition, unless the accidental is frozen or the note ends a
							// tie; an alter of 0 adds nothing.
							if (part.isTransposeChromatic() && !note.isFreezeAcci() && !note.isTieEnd())
							{
								String accString = accidentals.get(pitch.getXmlAlter());
								if (accString.length() > 0 && pitch.getXmlAlter() != 0)
								{
									Element xmlAccidental = DomTools.createTextElement(doc, strings[55],
											accString);
									if (note.isParenAccidental())
									{
										xmlAccidental.setAttribute(strings[64], strings[51]);
									}
									xmlNote.appendChild(xmlAccidental);
								}
							}
						}
					}

					/* create a time modification if necessary */
					Element tModification;

					// The time modification is built from the frame for the first note and cloned
					// for the others, so every chord note carries the same one.
					if (jj == 0)
					{
						tModification = timeMod.loadFromFinale(doc, tgf, entry, entryIndex, version);
					}
					else
					{
						tModification = timeMod.cloneElement(entry);
					}

					// The part checks the entry's duration once per entry, with the tuplet ratio
					// when a time modification exists.
					if (tModification != null)
					{
						xmlNote.appendChild(tModification);
						if (jj == 0)
						{
							part.checkDuration(entry.getDura(),
									timeMod.getActualNotes(), timeMod.getNormalNotes());
						}
					}
					else
					{
						if (jj == 0)
						{
							part.checkDuration(entry.getDura());
						}
					}

					stage = 13;
					/*
						add stem if one exists.
					*/
					String xmlStem = stemming.getXmlStem();
					// Only notes with duration codes below Duration$Type.WHOLE get a stem.
					if (entry.isNote() && entry.getDura() < Duration$Type.WHOLE)
					{
						boolean setStemDetails = false;
						// Split stems override the computed stem unless it is strings[67], the
						// value computeXmlStemOverride returns for hidden stems: a single note
						// uses strings[11], an upper split note strings[9] and any other note
						// strings[12].
						if (entry.isSplitStem() && !xmlStem.equals(strings[67]))
						{
							if (entry.getNumNotes() == 1)
							{
								xmlStem = strings[11];
							}
							else if (note.isUpSplit())
							{
								xmlStem = strings[9];
							}
							else
							{
								xmlStem = strings[12];
							}
						}
						else
						{
							/*
								If the metrics values are used and we are setting the stem
								for the first note in the chord set the default y.
							*/
							if (jj == 0 && stemming.isMetricsOK())
							{
								setStemDetails = true;
							}
						}
						if (xmlStem.length() > 0)
						{
							Element stem = DomTools.createTextElement(doc, strings[69], xmlStem);

							// Stem default-y is only written for the first chord note, outside
							// older tablature, for visible stems and for notes that are not
							// cross-staff.
							if (noteIndex > 0 || part.isPre2003Tab() || xmlStem.equals(strings[67]) || (entry
									.isNote() && note.isCrossStaff()))
							{
								setStemDetails = false;
							}
							if (setStemDetails)
							{
								// The stemming y is unreduced, moved to the top staff line,
								// optionally scaled, then turned into staff positions by
								// defaultEvpuFactor.
								int top = measureMetrics[staff].getFipTopStaffLine();
								double defaultY = stemming.getDefaultY();
								defaultY /= measureMetrics[staff].getYReduction();
								defaultY = defaultY - top;
								if (measureMetrics[staff].isUseAdjustY())
								{
									defaultY = defaultY * measureMetrics[staff].getAdjustY();
								}
								/* round the staff position to the nearest half */
								double staffPos = defaultY / Position.defaultEvpuFactor;
								// Rounded to the nearest half: a fraction up to .25 rounds down,
								// from .75 up, otherwise .5. For example 3.2 gives 3, 3.8 gives 4
								// and 3.6 gives 3.5; the US-locale formatter writes the decimal
								// point as a dot.
								int baseLine = (int) Math.floor(staffPos);
								double lineFrac = staffPos - baseLine;
								if (lineFrac <= .25)
								{
									stem.setAttribute(strings[33], Integer.toString(baseLine));
								}
								else if (lineFrac >= .75)
								{
									stem.setAttribute(strings[33], Integer.toString(baseLine + 1));
								}
								else
								{
									staffPos = baseLine + 0.5;
									formatter.setMaximumFractionDigits(1);
									stem.setAttribute(strings[33], formatter.format(staffPos));
								}
							}
							xmlNote.appendChild(stem);
						}
					}

					/*
						Add notehead if one exists.
					 */
					if (notehead != null)
					{
						// A notehead without text is left out, so an unmapped glyph adds nothing.
						if (DomTools.getText(notehead).length() > 0)
						{
							xmlNote.appendChild(notehead);
						}
					}

					stage = 14;
					/*
						assign a staff, following cross-staff notes.
					 */
					if (staves > 1)
					{
						// Staff numbers are only written when the part has more than one staff;
						// cross-staff notes use the mapped slot, for example start slot 5 and slot
						// 6 give staff 2.
						int staffID = staff + 1;
						if (entry.isNote() && note.isCrossStaff())
						{
							// A slot of 0 or below keeps the note's own staff.
							int slot = slotMap.get(note.getNoteID());
							if (slot > 0)
							{
								staffID = slot - part.getStartSlot() + 1;
							}
						}
						DomTools.appendStaff(xmlNote, staffID);
					}

					// Notations are gathered in one element which is removed again below if
					// nothing was added to it.
					Element xmlNotations = DomTools.getFirstChild(xmlNote, strings[68]);
					if (xmlNotations == null)
					{
						xmlNotations = doc.createElement(strings[68]);
						xmlNote.appendChild(xmlNotations);
					}

					stage = 15;
					/*
						add tie notations, if any.
					 */
					if (part.isShowTies(staff))
					{
						// Tie notations follow the endTie and startTie flags fixed above, so a
						// dropped tie end also gets no tie-end notation.
						if (endTie)
						{
							Element endTieElement = doc.createElement(strings[72]);
							endTieElement.setAttribute(strings[15], strings[18]);
							String orientation = "";
							// With special alterations, tie modification records can give an
							// orientation and a vertical offset, scaled by the staff's y
							// adjustment.
							if (entry.isSpecialAlts())
							{
								TieMods mods = new TieModsEnd(fx);
								if (mods.loadForNote(entry, note))
								{
									orientation = mods.getOrientation();
									if (mods.getYstart() != 0 && useMetrics)
									{
										// The offset is only applied when metrics are in use and
										// the record's start y is non-zero.
										double yStart = mods.getYstart();
										if (measureMetrics[staff].isUseAdjustY())
										{
											yStart = yStart * measureMetrics[staff].getAdjustY();
										}
										DomTools.addRelativeY(endTieElement, yStart);
									}
								}
							}
							if (orientation.length() > 0)
							{
								endTieElement.setAttribute(strings[66], orientation);
							}
							xmlNotations.appendChild(endTieElement);
						}
						if (startTie)
						{
							Element startTieElement = doc.createElement(strings[72]);
							startTieElement.setAttribute(strings[15], strings[13]);
							String orientation = "";
							if (entry.isSpecialAlts())
							{
								TieMods mods = new TieModsStart(fx);
								if (mods.loadForNote(entry, note))
								{
									orientation = mods.getOrientation();
									if (mods.getYstart() != 0 && useMetrics)
									{
										double yStart = mods.getYstart();
										if (measureMetrics[staff].isUseAdjustY())
										{
											yStart = yStart * measureMetrics[staff].getAdjustY();
										}
										DomTools.addRelativeY(startTieElement, yStart);
									}
								}
							}
							if (orientation.length() > 0)
							{
								startTieElement.setAttribute(strings[66], orientation);
							}
							else
							{
								// Without an orientation from a tie modification, a tie start can
								// follow the stem: strings[9] gives strings[54] and strings[12]
								// gives strings[78].
								if (followStems)
								{
									/* orient the tie by the stem if requested */
									String directTie = xmlStem;
									// Notes without a written stem (whole notes and longer) take
									// the stem direction from stemming.getFinaleStem instead.
									if (directTie.length() == 0 && entry.getDura() >= Duration$Type.WHOLE)
									{
										directTie = stemming.getFinaleStem();
									}
									if (directTie.length() > 0)
									{
										if (directTie.equals(strings[9]))
										{
											startTieElement.setAttribute(strings[66], strings[54]);
										}
										else if (directTie.equals(strings[12]))
										{
											startTieElement.setAttribute(strings[66], strings[78]);
										}
									}
								}
							}
							xmlNotations.appendChild(startTieElement);
						}
					}

					/* add time modification tuplets */
					if (jj == 0)
					{
						// Tuplet start and stop marks go on the first chord note only.
						timeMod.appendXmlTuplets(xmlNotations, tgf, entryIndex, stemming.getFinaleStem(), part,
								staff);
					}

					/*
						Add smart shapes attached to the entry.
					*/
					if (entry.isSmartShapeDetail())
					{
						loadEntryShape(xmlNotations);
					}

					/*
						Collect information needed for automatic slur direction
					 */
					if (jj == 0 && slurs.inUse())
					{
						// Whole notes and hidden or missing stems fall back to
						// stemming.getFinaleStem so the slur direction still has a stem to use.
						String directSlur = xmlStem;
						if (entry.getDura() >= Duration$Type.WHOLE || directSlur.equals(strings[67]) || directSlur.length() == 0)
						{
							directSlur = stemming.getFinaleStem();
						}
						addSlurAutoDirectionDetails(directSlur, tgf.getInst());
					}

					stage = 16;
					/* add articulations and staff expressions */
					if (jj == 0 && (entry.isArticulation() || entry.isStaffExprDetail()))
					{
						/*
							Do not export entry details if user says don't.
						 */
						if (part.isExportEntryDetails(layer, staff))
						{
							if (entry.isArticulation())
							{
								// Only alternate notation 2 gives an articulation stem override;
								// otherwise stemming.getFinaleStem is used.
								String articStem = computeArticStemOverride();
								if (articStem.length() == 0)
								{
									articStem = stemming.getFinaleStem();
								}

								loadArticulation(xmlNotations, articStem);
								accidentalElement = DomTools.getFirstChild(xmlNotations, strings[76]);
							}
							if (entry.isStaffExprDetail())
							{
								loadStaffExpression(xmlNote, xmlNotations);
							}
						}
					}
					else if (accidentalElement != null)
					{
						// Later chord notes receive a copy of the strings[76] element found after
						// the first note's articulations, because articulations are only loaded
						// for the first note. accidentalElement is declared outside the chord
						// loop, so it survives from one note to the next.
						xmlNotations.appendChild(accidentalElement.cloneNode(true));
					}

					/*
						Tablature is computed last.
					 */
					if (entry.isNote() && (part.isPre2003Tab() || (version.GE(Version.FIN_2K3) && entry
							.isNoteDetail() && !part.isPercussionStaff())))
					{
						// Older tablature parts always get string and fret; later versions only
						// for entries with note detail on non-percussion staves.
						loadTab(xmlNotations, Pitch.midiNote(pitchChild));
					}

					/*
						Remove the notations element if empty.
					*/
					boolean nonempty = xmlNotations.hasChildNodes();
					// nonempty is kept because older tablature registration below also depends on
					// it.
					if (!nonempty)
					{
						xmlNote.removeChild(xmlNotations);
					}

					stage = 17;
					/*
						Add lyric information.
					*/
					boolean anyLyric = false;
					// Lyric padding is asked for on the first entry of a measure that starts a
					// system.
					boolean lyricPadding = entryIndex == 0 && exporter.isFirstMeasureOnSystem(measureIndex);

					if (jj == 0 && entry.isLyricDetail())
					{
						anyLyric = Lyric.loadAll(fx, version, xmlNote, entry, part, tgfInst, lyricPadding, measureMetrics[staff]);
					}

					if (oldTab)
					{
						// In older tablature mode only elements that carry something (a note,
						// tuplet, notations or lyric) are registered.
						if (entry.isNote() || tModification != null || nonempty || anyLyric)
						{
							tab.add(xmlNote, entry.getElldur(), entryIndex, noteIndex);
						}
					}
				}
			}
			/*
				Entry is a forward
			 */
			else
			{
				// A forward entry with no time modification and no grace flag becomes a plain
				// forward element; otherwise a hidden rest is written so the time modification and
				// grace flag have an element to sit on.
				Element tModification = timeMod.loadFromFinale(doc, tgf, entry, entryIndex, version);
				if (tModification == null && !entry.isGraceNote())
				{
					Element forward = doc.createElement(strings[71]);
					DomTools.appendDuration(forward, entry.getActdur());
					DomTools.appendVoice(forward, voiceNumber);
					DomTools.appendStaff(forward, displayStaff);
					entryElement = (Element) measure.appendChild(forward);
				}
				else
				{
					// The hidden rest carries grace, type, dots and time modification like a real
					// rest.
					Element rest = doc.createElement(strings[1]);
					rest.setAttribute(strings[3], strings[2]);
					if (entry.isGraceNote())
					{
						rest.appendChild(doc.createElement(strings[53]));
					}
					rest.appendChild(doc.createElement(strings[0]));
					if (!entry.isGraceNote())
					{
						DomTools.appendDuration(rest, entry.getActdur());
						part.checkDuration(entry.getDura(),
								timeMod.getActualNotes(), timeMod.getNormalNotes());
					}
					DomTools.appendVoice(rest, voiceNumber);
					if (dur.isValid())
					{
						rest.appendChild(DomTools.createTextElement(doc, strings[15], dur.getType()));
						for (int kk = 0; kk < dur.getDots(); kk++)
						{
							rest.appendChild(doc.createElement(strings[74]));
						}
						if (dur.getDots() > 0)
						{
							// Dots on the hidden rest are hidden as well.
							rest.setAttribute(strings[52], strings[2]);
						}
					}

					/* time modification if one exists */
					if (tModification != null)
					{
						rest.appendChild(tModification);
					}
					DomTools.appendStaff(rest, displayStaff);
					entryElement = (Element) measure.appendChild(rest);
					if (oldTab)
					{
						tab.add(rest, entry.getElldur(), entryIndex, noteIndex);
					}
				}
			}

			stage = 18;
			// Chord symbols are loaded by index until load returns false, and only when the part
			// exports entry details for the layer and staff.
			if (entry.isChord() && entryElement != null && part.isExportEntryDetails(layer, staff))
			{
				Chord chord = new Chord(fx, version);
				boolean exists = true;
				short ii = 0;

				while (exists)
				{
					exists = chord.load(entry.getEntnum(), ii);
					if (exists)
					{
						Element element = chord.createXml(doc, part, tgfInst, displayStaff, measureMetrics[staff]);
						if (element != null)
						{
							// Each symbol goes before the entry element, and since each insert
							// goes directly before it, the symbols keep their load order.
							measure.insertBefore(element, entryElement);
							if (oldTab)
							{
								tab.add(element, entry.getElldur());
							}
						}

						ii++;
					}
				}
			}
			// Returns the first chord note, the rest, or the forward; null is returned when a note
			// entry has no notes.
			return entryElement;
		}
		catch (Exception e)
		{
			// The message joins the stage reached and the entry number, so a failure can be traced
			// to a step of this method.
			throw new DoletRuntimeException(e, strings[57] + stage + strings[70] + entry.getEntnum());
		}
	}

	/**
	 * Loads the smart shapes attached to the current entry. The first pass
	 * loads shape ends, the second pass shape starts.
	 */
	private void loadEntryShape(Element notations)
	{
		try
		{
			// Two passes over the entry's smart shape marks: the first loads shape ends, the
			// second shape starts, so a shape ending here is closed before one starting here is
			// opened.
			SmartShapeEntMark entMarks = new SmartShapeEntMark(fx);
			SmartShape smartShape = new SmartShape(fx, version);

			/* shapes already processed in the current pass */
			IntIntHashMap shapeNums = new IntIntHashMap();
			// tagNames keeps tagsProcessed free of duplicates, so each notehead shape table is
			// cleared once.
			StringHashSet tagNames = new StringHashSet();
			ArrayList<String> tagsProcessed = new ArrayList<String>();

			boolean loadedSlur = false;
			boolean loadedNoteheadShape = false;

			// true during the first pass, which the loading helpers receive as their onePass
			// argument.
			boolean measurePass = true;
			for (short ii = 0; ; ii++)
			{
				// Running out of marks ends the first pass and restarts the loop for the second;
				// in the second pass it ends the method.
				if (!entMarks.load(entry.getEntnum(), ii))
				{
					if (!measurePass)
					{
						break;
					}
					measurePass = false;
					// Set to -1 so that the for-loop increment restarts the scan at index 0.
					ii = -1;
					/*
						Clear the IDs of the shapes processed in the first pass.
					 */
					if (!part.isPre2003Tab() && !anyMeasureBasedNotation)
					{
						// IDs from the first pass are cleared before the second, except in older
						// tablature and when this entry received measure-based notations.
						if (loadedSlur)
						{
							slurs.clearIDs();
						}
						if (loadedNoteheadShape)
						{
							for (int jj = 0; jj < tagsProcessed.size(); jj++)
							{
								String tagName = tagsProcessed.get(jj);
								OutputShapes shapes = part.getNoteheadShapeTable(tagName);
								if (shapes != null)
								{
									shapes.clearIDs();
								}
							}
						}
					}

					/* reset stuff */
					shapeNums.clear();
					// shapeNums is cleared so each shape can be processed once more in the second
					// pass.
					tagNames.clear();
					tagsProcessed.clear();
					loadedSlur = false;
					loadedNoteheadShape = false;
					continue;
				}

				/* if shape already done move on to next shape */
				if (shapeNums.containsKey(entMarks.getShapeNum()))
				{
					continue;
				}

				// Marking the shape before loading means a shape listed twice for the entry is
				// handled once per pass.
				shapeNums.put(entMarks.getShapeNum(), 0);

				// Only shapes that load and are attached to entries are handled; other shapes are
				// ignored.
				if (smartShape.load(entMarks.getShapeNum()) && smartShape.isEntryBased())
				{
					String tagName = "";
					switch (smartShape.getShapeType())
					{
						case SmartShape$Preset.SLUR_DOWN:
						case SmartShape$Preset.SLUR_UP:
						case SmartShape$Preset.DASH_SLUR_DOWN:
						case SmartShape$Preset.DASH_SLUR_UP:
						case SmartShape$Preset.SLUR_AUTO:
						case SmartShape$Preset.DASH_SLUR_AUTO:
							/* slurs only on the first note of a chord */
							if (noteIndex == 0)
							{
								// Slurs are only handled for the first note of a chord, so a chord
								// gets one slur element.
								loadSlur(smartShape, notations, measurePass);
								loadedSlur = true;
							}
							break;
						case SmartShape$Preset.GLISSANDO:
						case SmartShape$Preset.TAB_SLIDE:
						case SmartShape$Preset.BEND_CURVE:
							tagName = loadNoteheadShape(smartShape, notations, measurePass);
							loadedNoteheadShape = true;
							break;
						case SmartShape$Preset.BEND_HAT:
							/* only on the last note of a chord */
							if (noteIndex == entry.getNumNotes() - 1)
							{
								// This shape type is only loaded on the last note of a chord.
								tagName = loadNoteheadShape(smartShape, notations, measurePass);
								loadedNoteheadShape = true;
							}
							break;
						default:
							break;
					}

					/*
						Add shape tag to the processed list.
					 */
					if (tagName.length() > 0 && !tagNames.contains(tagName))
					{
						// A tag is recorded once per pass, even when several shapes of that kind
						// were loaded.
						tagNames.add(tagName);
						tagsProcessed.add(tagName);
					}
				}
			}
			// After both passes the IDs are cleared again, this time regardless of measure-based
			// notations.
			if (!part.isPre2003Tab())
			{
				if (loadedSlur)
				{
					slurs.clearIDs();
				}
				if (loadedNoteheadShape)
				{
					for (int jj = 0; jj < tagsProcessed.size(); jj++)
					{
						String tagName = tagsProcessed.get(jj);
						OutputShapes shapes = part.getNoteheadShapeTable(tagName);
						if (shapes != null)
						{
							shapes.clearIDs();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[97]);
		}
	}

	/**
	 * Compute notehead font and size
	 *
	 * @param targetStaff
	 */
	private Element loadNoteheadMods(int targetStaff, boolean forTab)
	{
		try
		{
			// useNoteheadSize stays false, and noteheadPercent becomes 100, unless one of the
			// sources below gives a size other than 100.
			boolean useNoteheadSize = false;
			double percentFactor = 1.0;

			/*
				Figure out percent size value.
			 */
			Element notehead = null;
			Alter alter = new Alter(fx);
			// A stored percent of 0 counts as 100.
			if (alter.load(entry.getEntnum()))
			{
				short notePercent = alter.getPercent() > 0
						? alter.getPercent()
						: (short) 100;
				if (entryBeam != null)
				{
					// The first note of a beam stores its size on the beam; later notes of that
					// beam take the stored size instead of their own, so one beam has one size.
					if (initBeamNote)
					{
						if (notePercent != 100)
						{
							entryBeam.setFirstNotePercent(notePercent);
							percentFactor = notePercent / 100.0;
							useNoteheadSize = true;
						}
					}
					else if (entryBeam.getFirstNotePercent() != 100)
					{
						// A note inside a beam takes the beam's first-note size even when its own
						// record says otherwise.
						percentFactor = entryBeam.getFirstNotePercent() / 100.0;
						useNoteheadSize = true;
					}
				}
				else
				{
					// Without a beam only a size other than 100 is used.
					if (notePercent != 100)
					{
						percentFactor = notePercent / 100.0;
						useNoteheadSize = true;
					}
				}
			}

			if (note != null)
			{
				NoteheadMods mods = new NoteheadMods(fx, version);
				boolean exists = false;
				short ii = 0;

				/*
					Go through the list of notehead mods looking for any
					applicable to the current note.
				 */
				while (!exists)
				{
					// Notehead mod records are scanned by index until the current note's record is
					// found or none is left.
					if (!mods.load(entry.getEntnum(), ii))
					{
						exists = true;
						continue;
					}
					if (mods.getNoteID() == note.getNoteID())
					{
						// A resize multiplies the percent already found, for example 80 percent
						// with a resize of 50 gives 40 percent.
						if (mods.getResizePercent() > 0)
						{
							percentFactor *= mods.getResizePercent() / 100.0;
							useNoteheadSize = true;
						}
						if (mods.getFontChar() != 0)
						{
							// The glyph's low byte and the staff's notehead font, or the record's
							// own font, become a notehead element; forTab is passed on to the
							// builder.
							short fontChar = (short) (mods.getFontChar() & 0xFF);
							String currentFont = part.getNoteheadFont(targetStaff);
							if (mods.isCustomFont())
							{
								currentFont = fx.fontNumToName(mods.getFontID());
							}
							notehead = Notehead.createXml(doc, fontChar, currentFont, entry.getDura(), forTab);
						}
						exists = true;
						continue;
					}
					ii++;
				}
			}

			if (useNoteheadSize)
			{
				// The stored percent is rounded, for example a factor of 0.4 gives 40.
				noteheadPercent = (int) Math.round(percentFactor * 100.0);
			}
			else
			{
				// 100 is stored when no size applied, which loadEntry treats as normal size.
				noteheadPercent = 100;
			}

			return notehead;
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[101]);
		}
	}

	/**
	 * Loads the start or end of a notehead-attached shape for the current note.
	 *
	 * @param smartShape
	 * @param notations
	 * @param onePass true on the first pass, when only shape ends are loaded
	 * @return tag name of the shape, or empty string if nothing was loaded
	 */
	private String loadNoteheadShape(SmartShape smartShape, Element notations, boolean onePass)
	{
		try
		{
			// A note is the shape's source when it matches the shape's start and its target when
			// it matches the end; a note can be both.
			boolean isTarget = false;
			boolean isSource = false;
			String tagName;

			/*
				Shape type 27 is matched by entry only (single-note entries),
				the others by note.
			 */
			if (smartShape.getShapeType() == SmartShape$Preset.BEND_HAT)
			{
				// This shape type is matched by entry and measure only, and only for entries with
				// a single note.
				if (entry.getEntnum() == smartShape.getStartEduEntry() && entry.getNumNotes()
						== 1 && tgf.getMeas() == smartShape.getStartMeas())
				{
					isSource = true;
				}
				if (entry.getEntnum() == smartShape.getEndEduEntry() && entry.getNumNotes()
						== 1 && tgf.getMeas() == smartShape.getEndMeas())
				{
					isTarget = true;
				}
			}
			else
			{
				if (entry.getEntnum() == smartShape.getStartEduEntry()
						&& note.getNoteID() == smartShape.getStartNoteID()
						&& tgf.getMeas() == smartShape.getStartMeas())
				{
					isSource = true;
				}
				if (entry.getEntnum() == smartShape.getEndEduEntry()
						&& note.getNoteID() == smartShape.getEndNoteID()
						&& tgf.getMeas() == smartShape.getEndMeas())
				{
					isTarget = true;
				}
			}
			// A note unrelated to the shape loads nothing.
			if (!(isSource || isTarget))
			{
				return "";
			}
			// First pass: only ends are loaded; a note that is both start and end loads its start
			// here as well, by the tail below.
			if (onePass)
			{
				if (!isTarget)
				{
					return "";
				}
			}
			else
			{
				// Second pass: only pure starts are loaded, since notes that are also ends were
				// handled in the first pass.
				if (isTarget || !isSource)
				{
					return "";
				}
			}

			// The tag element tells which notehead shape table holds the shape.
			Element base = smartShape.getNoteheadShapeTag(doc, isTarget);
			if (base == null)
			{
				return "";
			}
			tagName = base.getTagName();

			NoteOutputShapes table = part.getNoteheadShapeTable(tagName);
			if (table == null)
			{
				return "";
			}
			// The shape's position in the part's table is looked up by definition number and
			// display staff; a negative index loads nothing.
			int ii = table.getShapeIndex(smartShape.getCmper(), displayStaff);
			if (ii < 0)
			{
				return "";
			}
			// The start note's metrics, entry, note and MIDI number are kept in the table for
			// building the shape element.
			if (isSource)
			{
				table.setStartEntryMetrics(ii, entryMetrics);
				table.setStartEntry(ii, entry);
				table.setStartNote(ii, note);
				table.setStartMidi(ii, fx.noteToMidi(note.getExnote(), (short) 0));
			}
			if (isTarget)
			{
				table.setEndEntryMetrics(ii, entryMetrics);
				table.setEndEntry(ii, entry);
				table.setEndNote(ii, note);
				table.setEndMidi(ii, fx.noteToMidi(note.getExnote(), (short) 0));
			}
			// The last argument to part.loadNoteheadShape is false for a start and true for an
			// end.
			if (isSource)
			{
				part.loadNoteheadShape(notations, smartShape, base, table, false, ii);
			}
			else
			{
				part.loadNoteheadShape(notations, smartShape, base, table, true, ii);
			}

			// A shape that only starts or only ends here returns its tag so its IDs can be
			// cleared.
			if (!isSource || !isTarget)
			{
				return tagName;
			}

			/*
				The shape starts and ends on this note; also load its end.
			 */
			int startII = ii;
			// After the start is loaded, the lookup must give the same index for the end to be
			// loaded on this note too; otherwise nothing more is loaded and "" is returned.
			ii = table.getShapeIndex(smartShape.getCmper(), displayStaff);
			if (ii >= 0 && startII == ii)
			{
				base = smartShape.getNoteheadShapeTag(doc, isTarget);
				part.loadNoteheadShape(notations, smartShape, base, table, true, ii);
				return tagName;
			}
			return "";
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[95]);
		}
	}

	/**
	 * Creates definition of a slur shape and adds to the current slur
	 * array for the staff.
	 *
	 * @param smartShape
	 * @param notations
	 * @param onePass true if to load only at end
	 */
	private void loadSlur(SmartShape smartShape, Element notations, boolean onePass)
	{
		try
		{
			// Source and target are matched by entry number and measure only; loadEntryShape calls
			// this for the first chord note.
			boolean isTarget = false;
			boolean isSource = false;

			if (entry.getEntnum() == smartShape.getStartEduEntry() && tgf.getMeas()
					== smartShape.getStartMeas())
			{
				isSource = true;
			}
			if (entry.getEntnum() == smartShape.getEndEduEntry() && tgf.getMeas()
					== smartShape.getEndMeas())
			{
				isTarget = true;
			}
			if (!(isSource || isTarget))
			{
				return;
			}
			// Same pass rules as for notehead shapes: ends in the first pass, pure starts in the
			// second.
			if (onePass)
			{
				if (!isTarget)
				{
					return;
				}
			}
			else
			{
				if (isTarget || !isSource)
				{
					return;
				}
			}

			boolean preSystem = part.isPre2003Tab();
			// The index is found by definition number and display staff, with the older-tablature
			// flag; a negative index loads nothing.
			int shapeIndex = slurs.getShapeIndex(smartShape.getCmper(), displayStaff, preSystem);
			if (shapeIndex < 0)
			{
				return;
			}

			/*
				Get the stem direction of the current entry so automatic slurs
				can be directed. Whole-measure rests and unusable stems use
				Finale's stem.
			*/
			String defaultStem = stemming.getXmlStem();
			// Whole notes and hidden or missing stems use stemming.getFinaleStem so the slur still
			// has a direction to record.
			if (entry.getDura() >= Duration$Type.WHOLE || defaultStem.equals(strings[67]) || defaultStem.length()
					== 0)
			{
				defaultStem = stemming.getFinaleStem();
			}

			// The start side stores system, instrument, layer, grace and cross-staff flags,
			// metrics, stem and note for resolving the slur later.
			if (isSource)
			{
				slurs.setStartSystem(shapeIndex, exporter.getWhichSystem(measureIndex));
				slurs.setStartInst(shapeIndex, tgf.getInst());
				slurs.setStartLayer(shapeIndex, tgf.getLayer());
				slurs.setStartGrace(shapeIndex, entry.isGraceNote());
				slurs.setStartCrossStaff(shapeIndex, entry.isCrossStaff());
				slurs.setStartEntryMetrics(shapeIndex, entryMetrics);
				slurs.setStartStem(shapeIndex, defaultStem);
				slurs.setStartNote(shapeIndex, note);
				slurs.setStartMeasureMetrics(shapeIndex, measureMetrics[staff]);
				if (visibleFrameLayers > 1 || entry.isV2() || entry.isV1Controller())
				{
					slurs.setStartMultiVoice(shapeIndex, true);
				}
				// If the end instrument is still 0 and this staff is the shape's start instrument,
				// the end instrument and system are filled from the shape definition.
				if (tgf.getInst() == smartShape.getStartInst() && slurs.getEndInst(shapeIndex) == 0)
				{
					slurs.setEndInst(shapeIndex, smartShape.getEndInst());
					slurs.setEndSystem(shapeIndex, exporter.getWhichSystem(smartShape.getEndMeas()));
				}
			}
			if (isTarget)
			{
				slurs.setEndSystem(shapeIndex, exporter.getWhichSystem(measureIndex));
				slurs.setEndInst(shapeIndex, tgf.getInst());
				slurs.setEndLayer(shapeIndex, tgf.getLayer());
				slurs.setEndGrace(shapeIndex, entry.isGraceNote());
				slurs.setEndCrossStaff(shapeIndex, entry.isCrossStaff());
				slurs.setEndEntryMetrics(shapeIndex, entryMetrics);
				slurs.setEndStem(shapeIndex, defaultStem);
				slurs.setEndNote(shapeIndex, note);
				slurs.setEndMeasureMetrics(shapeIndex, measureMetrics[staff]);
				// The same filling happens the other way round when the end is reached first.
				if (tgf.getInst() == smartShape.getEndInst() && slurs.getStartInst(shapeIndex)
						== 0)
				{
					slurs.setStartInst(shapeIndex, smartShape.getStartInst());
					slurs.setStartSystem(shapeIndex, exporter.getWhichSystem(smartShape.getStartMeas()));
				}
			}

			// Direction details are recorded once slurs.isDone reports true for the index.
			if (slurs.isDone(shapeIndex))
			{
				addSlurAutoDirectionDetails(shapeIndex, defaultStem);
			}

			// The third argument to part.loadSlur is false for a start, true for an end.
			if (isSource)
			{
				part.loadSlur(notations, smartShape, false, shapeIndex);
			}
			else
			{
				part.loadSlur(notations, smartShape, true, shapeIndex);
			}

			/*
				The slur starts and ends on this entry; also load its end.
			 */
			if (isSource && isTarget)
			{
				int startII = shapeIndex;
				// Loading the start may change the table, so the index is looked up again with the
				// two-argument lookup; only when it is unchanged is the end loaded on this entry.
				shapeIndex = slurs.getShapeIndex(smartShape.getCmper(), displayStaff);
				if (shapeIndex >= 0 && startII == shapeIndex)
				{
					if (slurs.isDone(shapeIndex))
					{
						addSlurAutoDirectionDetails(shapeIndex, defaultStem);
					}
					part.loadSlur(notations, smartShape, true, shapeIndex);
				}
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[84]);
		}
	}

	/**
	 * Compute the vertical reference position of a note-attached expression from
	 * its vertical note alignment.
	 *
	 * @param expression
	 */
	private double computeNoteAttachedDefaultY(Expression expression)
	{
		try
		{
			// The result is a vertical position measured from the top staff line, chosen by the
			// expression's vertical note alignment value.
			double defaultY = 0.0;
			boolean useBaseline = false;
			short systemNumber = exporter.getSystemNumber();
			ExprBaselineAbove above = new ExprBaselineAbove(fx);
			ExprBaselineBelow below = new ExprBaselineBelow(fx);

			// Values from the head and stem rectangles are divided by the y reduction before use.
			double revYReduction = measureMetrics[staff].getYReduction();
			int fipTop = measureMetrics[staff].getFipTopStaffLine();
			double noteY;
			switch (expression.getVertNoteAlign())
			{
				// Value 0 keeps 0 and only adds the baseline adjustment at the end.
				case 0:
					useBaseline = true;
					break;
				case 1:
					// Values 1 and 2 use the total offset of the above or below expression
					// baseline for this system and instrument.
					defaultY = above.getTotalOffset(systemNumber, tgfInst);
					useBaseline = true;
					break;
				case 2:
					defaultY = below.getTotalOffset(systemNumber, tgfInst);
					useBaseline = true;
					break;
				case 3:
					// Values 3 and 4 use the top or bottom note of a note entry, or the head's
					// vertical center for a rest.
					if (entry.isNote())
					{
						noteY = entryMetrics.getTopNote();
					}
					else
					{
						noteY = entryMetrics.getHeadRect().getVertCenter() / revYReduction;
					}
					defaultY = noteY - fipTop;
					break;
				case 4:
					if (entry.isNote())
					{
						noteY = entryMetrics.getBottomNote();
					}
					else
					{
						noteY = entryMetrics.getHeadRect().getVertCenter() / revYReduction;
					}
					defaultY = noteY - fipTop;
					break;
				case 5:
				{
					double stemTop = entryMetrics.getStemRect().getTop() / revYReduction;
					// Values 5 and 6 take the higher top or the lower bottom of head and stem.
					defaultY = Math.max(entryMetrics.getHeadRect().getTop() / revYReduction, stemTop) - fipTop;
					break;
				}
				case 6:
				{
					double stemBase = entryMetrics.getStemRect().getBottom() / revYReduction;
					defaultY = Math.min(entryMetrics.getHeadRect().getBottom() / revYReduction, stemBase) - fipTop;
					break;
				}
				case 7:
				{
					int totalOffset = above.getTotalOffset(systemNumber, tgfInst);
					double stemTop = entryMetrics.getStemRect().getTop() / revYReduction;
					defaultY = Math.max(entryMetrics.getHeadRect().getTop() / revYReduction, stemTop) - fipTop;
					if (totalOffset > defaultY)
					{
						defaultY = totalOffset;
						useBaseline = true;
					}
					break;
				}
				case 8:
				{
					int totalOffset = below.getTotalOffset(systemNumber, tgfInst);
					double stemBase = entryMetrics.getStemRect().getBottom() / revYReduction;
					defaultY = Math.min(entryMetrics.getHeadRect().getBottom() / revYReduction, stemBase) - fipTop;
					if (totalOffset < defaultY)
					{
						defaultY = totalOffset;
						useBaseline = true;
					}
					break;
				}
				default:
					break;
			}
			// Baseline results add the expression's baseline adjustment, all others its entry
			// adjustment.
			if (useBaseline)
			{
				defaultY += (double) expression.getNoteYadjustBaseline();
			}
			else
			{
				defaultY += (double) expression.getNoteYadjustEntry();
			}

			return defaultY;
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[8]);
		}
	}

	/**
	 * Compute an XML stem override based on Staff Attributes.
	 *
	 * @param defaultStem Finale default stem override based on selected layer attributes
	 * @return String representing MusicXML stem direction
	 */
	private String computeXmlStemOverride(String defaultStem)
	{
		// Order of rules: hidden stems win, then always-up or always-down from the staff, else ""
		// so stemming keeps its own result.
		try
		{
			/* for XML rendering look for staff default stems */
			StaffSpec staffSpec = part.getStaffSpec(staff);
			// Alternate notation 2 replaces these two flags with its own rhythmic stem direction.
			boolean alwaysUp = staffSpec.isStemDirAlwaysUp();
			boolean alwaysDown = staffSpec.isStemDirAlwaysDown();

			/* alternate notation 2 has its own stem direction */
			if (staffSpec.getAltNotation() == 2)
			{
				alwaysUp = staffSpec.isRhythmicUpstem();
				alwaysDown = !alwaysUp;
			}

			/*
				If user wants to hide stems return the hidden stem value.
			 */
			boolean hidden = !staffSpec.isShowStems();
			// strings[67] is the hidden-stem value that loadEntry checks when writing stems.
			if (hidden)
			{
				return strings[67];
			}

			/*
				See if all stems are up or down, unless a layer default
				applies in a measure with several visible layers.
			 */
			if (alwaysUp || alwaysDown)
			{
				// A forced direction only applies with fewer than two visible layers or when no
				// layer default stem exists. For example an always-up staff with two visible
				// layers and a layer default returns "", so the layer default is used.
				if (visibleFrameLayers < 2 || defaultStem.length() == 0)
				{
					if (alwaysUp)
					{
						return strings[9];
					}

					if (alwaysDown)
					{
						return strings[12];
					}
				}
			}
			// No override; stemming keeps its own direction.
			return "";
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[96]);
		}
	}

	/**
	 * Compute a stem override for articulations from Staff Attributes. Only
	 * alternate notation 2 gives one.
	 *
	 * @return String representing MusicXML stem direction
	 */
	private String computeArticStemOverride()
	{
		try
		{
			// Only alternate notation 2 gives an override; any other notation returns "" and the
			// caller falls back to stemming.getFinaleStem.
			StaffSpec staffSpec = part.getStaffSpec(staff);

			if (staffSpec.getAltNotation() != 2)
			{
				return "";
			}
			return staffSpec.isRhythmicUpstem() ? strings[9] : strings[12];
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[19]);
		}
	}

	/**
	 * Interpolates a relative-x position for a notation placed between two entries.
	 *
	 * @param edu
	 * @param prevEdu
	 * @param thisEdu
	 * @param adjustFromStart
	 */
	private double interpolateRelativeX(int edu, int prevEdu, int thisEdu, boolean adjustFromStart, int targetStaff)
	{
		try
		{
			// Returns 0 unless edu lies inside [prevEdu, thisEdu] with distinct ends and metrics
			// exist for the staff.
			if (prevEdu == thisEdu || edu < prevEdu || edu > thisEdu || measureMetrics[targetStaff] == null)
			{
				return 0.0;
			}
			// An item exactly at the anchor end needs no shift.
			if (adjustFromStart && edu == prevEdu || !adjustFromStart && edu == thisEdu)
			{
				return 0.0;
			}
			// The nearest beat chart position between the two entries narrows the span so the item
			// is placed against a closer known x.
			int centerEdu = beatChart.closestEdu(edu);
			int leftEdu = prevEdu;
			int rightEdu = thisEdu;
			// Example: prev 0, this 1024, edu 256 from the start, nearest beat 512: the right end
			// becomes 512.
			if (centerEdu > prevEdu && centerEdu < thisEdu)
			{
				if (adjustFromStart && centerEdu > edu)
				{
					rightEdu = centerEdu;
				}
				else if (!adjustFromStart && centerEdu < edu)
				{
					leftEdu = centerEdu;
				}
			}
			int leftX = beatChart.closestEvpuFromEdu(leftEdu);
			int rightX = beatChart.closestEvpuFromEdu(rightEdu);
			double ratio;
			// From the start the ratio is positive, from the end it is negative: with left 512,
			// right 1024 and edu 768 it is -0.5.
			if (adjustFromStart)
			{
				ratio = (double) (edu - leftEdu) / (rightEdu - leftEdu);
			}
			else
			{
				ratio = (double) (edu - rightEdu) / (rightEdu - leftEdu);
			}
			// The ratio scales the x distance between the ends, then horzPercent / 10000 and the x
			// adjustment. With x positions 0 and 200 and the first example, 0.5 * 200 gives 100
			// when horzPercent is 10000 and the adjustment 1.0.
			return ratio * (rightX - leftX) * (measureMetrics[targetStaff].getHorzPercent() / 10000.0)
					* measureMetrics[targetStaff].getAdjustX();
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[48]);
		}
	}

	/**
	 * Load all staff expressions attached to the current entry.
	 *
	 * @param note note element receiving the expressions
	 * @param xmlNotations
	 */
	private void loadStaffExpression(Element note, Element xmlNotations)
	{
		try
		{
			// Expression records of the entry are read by index until load returns false; each
			// becomes a direction, notations on the note, a sound element, or a mix of these.
			StaffExpression exprItem = new StaffExpression(fx);
			short ii = 0;
			while (true)
			{
				Element direction = null;
				Element notations = null;
				Element sound = null;
				if (!exprItem.load(entry.getEntnum(), ii))
				{
					return;
				}
				MusicText xmlObject = null;
				Expression expression;

				// Shape expressions whose shape is all text are exported as text, others only as a
				// playback sound.
				if (!exprItem.isTextObject())
				{
					/*
						Shape expression. Shapes that are all text are exported as text,
						others only as playback.
					 */
					ShapeExpression sExpression = new ShapeExpression(fx, version);
					// Without a loadable shape expression nothing is added, but the loop still
					// moves on.
					if (sExpression.load(exprItem.getDynumber()))
					{
						Shape shape = new Shape(fx);
						if (shape.load(sExpression.getShapedef()) && shape.isAllText())
						{
							xmlObject = new MusicText(fx, version);
							xmlObject.createXml(doc, sExpression, false);
						}
						// Only a shape that is not exported as text gets a playback sound here.
						if (xmlObject == null)
						{
							sound = sExpression.createPlayback(doc, exporter.isSaveToVersion1());
						}
					}
					expression = sExpression;
				}
				else
				{
					/*
						Text expression. Reuse the XML already built for this expression.
					 */
					Map crossRef = exporter.getNoteTextExpressions();
					// Text expressions reuse the exporter's cache, keyed by expression number, so
					// each one is built once per export.
					String key = Short.toString(exprItem.getDynumber());
					xmlObject = (MusicText) crossRef.get(key);
					TextExpression tExpression = new TextExpression(fx, version);
					// A failed load leaves an empty MusicText that is not cached.
					if (xmlObject == null)
					{
						xmlObject = new MusicText(fx, version);
						if (tExpression.load(exprItem.getDynumber()))
						{
							xmlObject.createXml(doc, tExpression, false);
							crossRef.put(key, xmlObject);
						}
					}
					else
					{
						tExpression.load(exprItem.getDynumber());
					}
					expression = tExpression;
				}
				// The three parts are the cached shared objects, which is why they are cloned
				// below before any change.
				if (xmlObject != null)
				{
					direction = xmlObject.getDirection();
					notations = xmlObject.getNotations();
					sound = xmlObject.getSound();
				}

				// Only expressions with a direction or notations get a position; sound-only ones
				// skip to the sound handling.
				if (direction != null || notations != null)
				{
					double horizSpec = exprItem.getPosadd();
					double vertSpec = exprItem.getLineadd();

					/*
						Compute position, from the metrics if available.
					 */
					horizSpec += expression.getDefaultNoteX();
					// With metrics the vertical spec gets the note-attached position and both axes
					// are scaled; otherwise the expression's default y is added.
					if (useMetrics)
					{
						vertSpec = (vertSpec + computeNoteAttachedDefaultY(expression)) * measureMetrics[staff].getAdjustY();
						horizSpec *= measureMetrics[staff].getAdjustX();
					}
					else
					{
						vertSpec += (double) expression.getDefaultNoteY();
					}

					// Both offsets are rounded after division by defaultEvpuFactor.
					int vertTenths = (int) Math.round(vertSpec / Position.defaultEvpuFactor);
					int horizTenths = (int) Math.round(horizSpec / Position.defaultEvpuFactor);
					String placement;
					if (direction != null)
					{
						/* clone object before adding customizations */
						direction = (Element) direction.cloneNode(true);

						// A non-negative vertical offset gives strings[38], a negative one
						// strings[37].
						if (vertSpec >= 0.0)
						{
							placement = strings[38];
						}
						else
						{
							placement = strings[37];
						}
						direction.setAttribute(strings[31], placement);

						// Font sizes are scaled by the y adjustment unless the text has a fixed
						// portion.
						if (useMetrics)
						{
							if (measureMetrics[staff].isUseAdjustY() && !xmlObject.isIncludesFixedPortion())
							{
								DomTools.scaleFontSize(direction, measureMetrics[staff].getAdjustY());
							}
							DomTools.addDirectionPosition(direction, horizTenths, vertTenths, false);
						}
						else
						{
							DomTools.addDirectionXPosition(direction, horizTenths);
						}

						/* move this element into the notations */
						Element words = DomTools.getFirstOfAll(direction, strings[35]);
						// A words element is moved from the direction into the note's notations,
						// taking the same placement.
						if (words != null)
						{
							if (vertSpec >= 0.0)
							{
								placement = strings[38];
							}
							else
							{
								placement = strings[37];
							}
							words.setAttribute(strings[31], placement);

							// Horizontal offsets smaller than 5 tenths are not written, for
							// example -4 is dropped while -5 is kept.
							if (Math.abs(horizTenths) >= 5)
							{
								words.setAttribute(strings[39], Integer.toString(horizTenths));
							}
							if (useMetrics)
							{
								words.setAttribute(strings[33], Integer.toString(vertTenths));
							}
							// The words' parent is removed if moving the words left it empty.
							Element parent = (Element) words.getParentNode();
							parent.removeChild(words);
							xmlNotations.appendChild(words);

							/* delete parent or direction if now childless */
							if (!parent.hasChildNodes())
							{
								// A direction with nothing left is dropped, so it is not inserted
								// below.
								direction.removeChild(parent);
							}
							// After the move the direction may be empty; setting it to null also
							// sends any sound to the standalone path below.
							if (!direction.hasChildNodes())
							{
								direction = null;
							}
						}

						// The remaining direction names the staff it belongs to.
						if (direction != null)
						{
							DomTools.appendStaff(direction, displayStaff);
						}
					}

					if (notations != null)
					{
						// Notations use the same font scaling rule as directions.
						if (useMetrics && measureMetrics[staff].isUseAdjustY() && !xmlObject.isIncludesFixedPortion())
						{
							DomTools.scaleFontSize(notations, measureMetrics[staff].getAdjustY());
						}

						/*
							Copy the notations, adding the horizontal offset.
						 */
						NodeList actionList = notations.getChildNodes();
						Element element;
						// Each child is cloned because the notations object is cached and shared
						// by later entries.
						for (int jj = 0, size = actionList.getLength(); jj < size; jj++)
						{
							element = (Element) actionList.item(jj);
							// Children tagged strings[30], strings[34] or strings[29] get the
							// horizontal offset on each of their own children.
							if (Math.abs(horizTenths) >= 5)
							{
								String name = element.getTagName();
								if (name.equals(strings[30]) || name.equals(strings[34]) || name.equals(strings[29]))
								{
									NodeList fontList = element.getChildNodes();
									for (int kk = 0, size2 = fontList.getLength(); kk < size2; kk++)
									{
										((Element) fontList.item(kk)).setAttribute(strings[39], Integer.toString(horizTenths));
									}
								}
							}
							xmlNotations.appendChild(element.cloneNode(true));
						}
					}

					// The sound is cloned so the shared cached one is not changed.
					if (sound != null)
					{
						sound = (Element) sound.cloneNode(true);
					}
				}

				if (sound != null)
				{
					// A sound carrying strings[36] makes the exporter record that a tempo was
					// used.
					if (sound.hasAttribute(strings[36]))
					{
						exporter.setAnyTempo(true);
					}
					// Percussion staves drop the strings[28] child, and the sound itself when
					// nothing else remains.
					Element virtualLib = DomTools.getFirstChild(sound, strings[28]);
					if (virtualLib != null)
					{
						if (part.isPercussionStaff())
						{
							sound.removeChild(virtualLib);
							if (!sound.hasAttributes() && !sound.hasChildNodes())
							{
								sound = null;
							}
						}
						else
						{
							// Display staff 0 (single staff) and 1 both map to index 0.
							int testStaff = displayStaff == 0
									? 0
									: displayStaff - 1;
							String appInstruments = part.getExpressionInstruments(testStaff);
							if (appInstruments != null)
							{
								DomTools.setTextAttribute(virtualLib, strings[40], appInstruments, true);
							}
							DomTools.setTextAttribute(virtualLib, strings[40], part.getExpressionInstruments(testStaff),
									true);
						}
					}
				}

				/* sound goes inside the direction if there is one */
				if (direction != null)
				{
					// The sound goes inside the direction when both exist.
					if (sound != null)
					{
						direction.appendChild(sound);
					}
					// Directions and sounds go before the note they belong to; each insert goes
					// right before the note, so they keep load order.
					measure.insertBefore(direction, note);
					if (oldTab)
					{
						tab.add(direction, entry.getElldur());
					}
				}
				else if (sound != null)
				{
					// A sound without a direction is placed on its own before the note.
					measure.insertBefore(sound, note);
					if (oldTab)
					{
						tab.add(sound, entry.getElldur());
					}
				}
				ii++;
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[32]);
		}
	}

	/**
	 * Adds string and fret numbers for a note on a tablature staff.
	 *
	 * @param notations notations element receiving the technical element
	 * @param midi MIDI note of the note
	 * @return true if string and fret were added
	 */
	private boolean loadTab(Element notations, short midi)
	{
		try
		{
			// String and fret stay 0 and nothing is written unless one of the two paths below
			// finds them.
			int stringNum = 0;
			int fretNum = 0;
			boolean processed = false;

			if (part.isPre2003Tab())
			{
				// In older tablature the staff index gives the string number and the fret is the
				// MIDI number minus that string's tuning; for example tuning 40 and MIDI 45 give
				// fret 5.
				stringNum = staff + 1;
				fretNum = midi - part.getStringTuning(stringNum - 1);
				processed = true;
			}
			else if (version.GE(Version.FIN_2K3) && staff == part.getTabStaff() && note != null)
			{
				/*
					Get string and fret from the tablature mod for the current note.
				*/
				TablatureMods tMods = new TablatureMods(fx);
				short ii = 0;

				// Tablature mod records are read by index until the current note's record is found
				// or none is left; processed ends the loop on the next pass.
				while (true)
				{
					if (processed || !tMods.load(entry.getEntnum(), ii))
					{
						break;
					}
					if (tMods.getNoteID() == note.getNoteID())
					{
						stringNum = tMods.getStringNumber();
						// Here the capo is also subtracted, for example MIDI 47, tuning 40 and
						// capo 2 give fret 5.
						fretNum = midi - part.getStringTuning(stringNum - 1) - part.getCapo();
						processed = true;
						continue;
					}
					ii++;
				}
			}

			if (processed)
			{
				// An existing strings[29] element is reused so string and fret join other marks
				// there; string is appended before fret.
				Element technical = DomTools.getFirstChild(notations, strings[29]);
				if (technical == null)
				{
					technical = doc.createElement(strings[29]);
					notations.appendChild(technical);
				}
				technical.appendChild(DomTools.createTextElement(doc, strings[81], stringNum));
				technical.appendChild(DomTools.createTextElement(doc, strings[80], fretNum));
			}

			return processed;
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[82]);
		}
	}

	/**
	 * Inserts an initial clef element into the measure, replacing the clef
	 * of the same staff if the leading container already holds one.
	 *
	 * @param xmlClef clef element to insert
	 * @param targetStaff number of staff to receive new clef
	 */
	private void resetInitialClef(Element xmlClef, int targetStaff)
	{
		try
		{
			// A null clef changes nothing.
			if (xmlClef == null)
			{
				return;
			}
			// The first strings[21] container is reused only if every element before it is a
			// strings[23] element or a strings[27] element whose strings[26] attribute equals
			// strings[20].
			Element missPoint = DomTools.getFirstChild(measure, strings[21]);
			if (missPoint != null)
			{
				/*
					Only use the existing container if it is preceded solely by
					skippable elements.
				 */
				Element candidate = missPoint;
				// exists means the backward search is finished; missPoint is cleared when an
				// element that is not skippable is found.
				boolean exists = false;
				while (!exists)
				{
					candidate = DomTools.previousElementSibling(candidate);
					if (candidate == null)
					{
						exists = true;
						continue;
					}
					// strings[23] elements are skipped without ending the search.
					if (candidate.getTagName().equals(strings[23]))
					{
						exists = false;
						continue;
					}
					// A strings[27] element ends the search and rejects the container unless its
					// strings[26] value equals strings[20].
					if (candidate.getTagName().equals(strings[27]))
					{
						exists = !candidate.getAttribute(strings[26]).equals(strings[20]);
						if (exists)
						{
							missPoint = null;
						}
						continue;
					}
					// Any other element before the container rejects it.
					missPoint = null;
					exists = true;
				}
			}
			if (missPoint != null)
			{
				Element old;
				// With several staves, the clef whose strings[24] attribute equals the target
				// staff is replaced; with one staff, the first clef.
				if (targetStaff > 0)
				{
					old = DomTools.getFirstChildWithAttr(missPoint, strings[25], strings[24], targetStaff);
				}
				else
				{
					old = DomTools.getFirstChild(missPoint, strings[25]);
				}
				if (old != null)
				{
					missPoint.replaceChild(xmlClef, old);
				}
				else
				{
					// Without an old clef the new one goes at the insert point
					// DomTools.getClefInsertPoint gives.
					missPoint.insertBefore(xmlClef, DomTools.getClefInsertPoint(missPoint));
				}
				return;
			}

			missPoint = doc.createElement(strings[21]);
			Element candidate = DomTools.getFirstChild(measure);
			// A new container is placed after at most two leading skippable elements: the first
			// matching strings[27] element and the first strings[23] element.
			Element skipFirst = DomTools.getFirstChildWithAttr(measure, strings[27], strings[26],
					strings[20]);
			Element skipSecond = DomTools.getFirstChild(measure, strings[23]);
			if (candidate != null && (candidate == skipFirst || candidate == skipSecond))
			{
				candidate = DomTools.nextElementSibling(candidate);
				if (candidate != null && (candidate == skipFirst || candidate == skipSecond))
				{
					candidate = DomTools.nextElementSibling(candidate);
				}
			}
			// A null candidate appends the container at the end.
			measure.insertBefore(missPoint, candidate);
			missPoint.appendChild(xmlClef);
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[22]);
		}
	}

	/**
	 * Merges repeated notation elements of an entry into the first one.
	 *
	 * @param entry Music XML entry containing all notations.
	 */
	private void removeDuplicateOrnaments(Element entry)
	{
		try
		{
			// All strings[30] elements below the entry are merged into the first one; fewer than
			// two need no work.
			NodeList found = entry.getElementsByTagName(strings[30]);
			int count = found.getLength();
			if (count < 2)
			{
				return;
			}
			/* copy the live list, since elements are removed below */
			Element[] ornaments = new Element[count];
			// The list returned by getElementsByTagName is live, so it is copied before any
			// element is removed.
			for (int jj = 0; jj < count; jj++)
			{
				ornaments[jj] = (Element) found.item(jj);
			}
			Element base = null;
			Element insertRef = null;

			for (int jj = 0; jj < count; jj++)
			{
				if (jj == 0)
				{
					base = ornaments[jj];

					/*
						Merged children go before this element if it is the only child.
					 */
					if (base.getChildNodes().getLength() == 1)
					{
						// When the first element has only one child, other children are later
						// inserted before its strings[104] child; otherwise insertRef stays null
						// and they are appended.
						insertRef = DomTools.getFirstChild(base, strings[104]);
					}
					continue;
				}

				Element duplicated = ornaments[jj];
				NodeList marks = duplicated.getChildNodes();
				for (int kk = 0, size2 = marks.getLength(); kk < size2; kk++)
				{
					// strings[104] children are appended at the end of the first element; all
					// other nodes, including text, are inserted before insertRef.
					Node mark = marks.item(kk);
					boolean isMatch = false;
					if (mark.getNodeType() == Node.ELEMENT_NODE)
					{
						isMatch = ((Element) mark).getTagName().equals(strings[104]);
					}

					if (isMatch)
					{
						base.appendChild(mark.cloneNode(true));
					}
					else
					{
						base.insertBefore(mark.cloneNode(true), insertRef);
					}
				}

				// The duplicate is removed after its children are copied, and its parent too once
				// empty.
				Node notationsParent = duplicated.getParentNode();
				notationsParent.removeChild(duplicated);
				if (!notationsParent.hasChildNodes())
				{
					notationsParent.getParentNode().removeChild(notationsParent);
				}
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[105]);
		}
	}

	/**
	 * Computes and sets the measure width from page, system and measure metrics.
	 *
	 * @param targetStaff staff number of interest
	 * @return true if succeeded, else false
	 */
	private boolean setMeasureWidth(int targetStaff)
	{
		try
		{
			// Computes the width from the left edge (page and system margins for the first measure
			// on a system, else the previous measure's right edge) and the right edge (page and
			// system for the last measure on a system, else the metrics).
			double measureLeft = 0.0;

			boolean ignore = false;
			// Both flags also decide whether page and system specs are loaded below.
			boolean measAddNeeded = exporter.isFirstMeasureOnSystem(measureIndex);
			boolean measReduNeeded = exporter.isLastMeasureOnSystem(measureIndex);

			/* a multimeasure rest may end the system */
			if (!measReduNeeded && exporter.isStartsMultimeasureRest(measureIndex))
			{
				// A multimeasure rest starting here ends the system when the measure before its
				// stop measure is the last on the system.
				MultimeasureRest mMeasureRest = new MultimeasureRest(fx);
				if (mMeasureRest.load(measureIndex) && mMeasureRest.getStopBefore() > 0
						&& exporter.isLastMeasureOnSystem(mMeasureRest.getStopBefore() - 1))
				{
					measReduNeeded = true;
				}
			}

			double measureRight = 0.0;
			if (measAddNeeded || measReduNeeded)
			{
				PageSpec pageSpec = new PageSpec(fx);
				StaffSystemSpec systemSpec = new StaffSystemSpec(fx, version);
				boolean pagesComputed = pageSpec.load(exporter.getPageNumber());
				if (pagesComputed)
				{
					pagesComputed = systemSpec.load(exporter.getSystemNumber());
				}

				if (measAddNeeded)
				{
					// The first measure on a system starts at the page's left margin plus the
					// scaled system left.
					if (pagesComputed)
					{
						measureLeft = pageSpec.getMargLeft() + systemSpec.getLeft() * Position.getPageScalingFactor();
						exporter.setMeasureLeft(measureIndex, measureLeft);
					}
					else
					{
						// A left of -1 marks it as unknown; loadEntry tests left >= 0 before
						// writing default-x.
						measureLeft = -1.0;
						ignore = true;
					}
				}

				// The last measure on a system ends at the page width plus right margin plus the
				// scaled system right.
				if (measReduNeeded && pagesComputed)
				{
					measureRight = pageSpec.getWidth() + pageSpec.getMargRight() + systemSpec.getRight()
							* Position.getPageScalingFactor();
				}
			}
			// Other measures start at the previous measure's right edge, which is ignored when 0
			// or below.
			if (!measAddNeeded)
			{
				measureLeft = exporter.getLastMeasureRight();
				if (measureLeft <= 0.0)
				{
					ignore = true;
				}
				else
				{
					exporter.setMeasureLeft(measureIndex, measureLeft);
				}
			}

			MeasureMetrics metrics = measureMetrics[targetStaff];
			// Without metrics or with a zero reduction nothing can be computed, and the division
			// below is avoided.
			if (metrics == null || metrics.getXReduction() == 0.0)
			{
				return false;
			}
			// Without a page-based right edge, the right edge comes from the metrics plus the back
			// repeat and right barline widths, times the reduction.
			if (measureRight <= 0.0)
			{
				measureRight = (metrics.getFipRight() + metrics.getBackRepWidth() + exporter
						.getRightBarlineWidth(measureIndex)) * metrics.getXReduction();
			}

			// The right edge is only stored for the next measure when the metrics give a positive
			// width.
			if (metrics.getMeWidth() > 0)
			{
				exporter.setLastMeasureRight(measureRight);
			}

			// An unknown left or a non-positive right returns false after the right edge is
			// stored.
			if (ignore || measureRight <= 0.0)
			{
				return false;
			}

			/*
				Do not allow negatives or rounds to zero.
			 */
			int measureWidth = (int) Math.round((measureRight - measureLeft) / metrics.getXReduction()
					* metrics.getAdjustX() / Position.defaultEvpuFactor);
			// Example: left 300, right 1100 and reduction 2 give 400 before the x adjustment and
			// division by defaultEvpuFactor; results of 0 or below are rejected.
			if (measureWidth <= 0)
			{
				return false;
			}
			// The width is stored both for later parts and on the measure element.
			exporter.setMeasureWidth(measureIndex, measureWidth);
			measure.setAttribute(strings[7], Integer.toString(measureWidth));
			return true;
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[6]);
		}
	}

	/**
	 * Sets the measure width for a measure without entries, using metrics of a
	 * temporary floating rest if none exist yet. Also checks page items when
	 * appropriate.
	 *
	 * @param targetStaff zero-based index of staff
	 * @param startSlot 1st staff in part
	 * @return true if the width was set, else false
	 */
	private boolean setEmptyMeasureWidth(int targetStaff, short startSlot)
	{
		try
		{
			// Without metrics the width stays unset and the right edge is cleared at the end.
			if (useMetrics)
			{
				// A width cached by an earlier part is reused.
				int currentWidth = exporter.getMeasureWidth(measureIndex);
				if (currentWidth > 0)
				{
					measure.setAttribute(strings[7], Integer.toString(currentWidth));
					return true;
				}
				// Inside a multimeasure rest the width attribute is left empty and only the left
				// edge is carried over.
				if (exporter.isInMultimeasureRest(measureIndex))
				{
					measure.setAttribute(strings[7], "");

					double lastRight = exporter.getLastMeasureRight();
					if (lastRight >= 0.0)
					{
						exporter.setMeasureLeft(measureIndex, lastRight);
						return true;
					}
					return false;
				}
				// Without measure metrics for the staff, a temporary frame is built to obtain
				// them.
				if (measureMetrics[targetStaff] == null)
				{
					// Layer 0 is loaded; if it has entries no placeholder is needed and false is
					// returned.
					tgf.load(InstrumentUsed.GLOBAL, startSlot, measureIndex, (short) 0, true);
					if (tgf.getNumEntries() > 0)
					{
						return false;
					}
					/*
						Temporarily add a floating rest to get the measure metrics.
					 */
					tgf.insertEntry((short) 0, (short) 1);
					// A floating thirty-second rest is inserted and saved so that metrics can be
					// computed for an otherwise empty measure.
					Entry placeHolder = tgf.getEntry(0);
					placeHolder.setSetBit(true);
					placeHolder.setEntrySorted(true);
					placeHolder.setDura(Duration$Type.THIRTY_SECOND);
					placeHolder.setFloatRest(true);
					tgf.saveAndReload();
					EntryMetrics[] eMetrics = new EntryMetrics[1];
					eMetrics[0] = new EntryMetrics(fx);
					measureMetrics[targetStaff] = new MeasureMetrics(fx);
					// The metrics are read and reduced before the width is set, since
					// setMeasureWidth needs them.
					fx.getTgfEntryMetrics(tgf, eMetrics, measureMetrics[targetStaff], true);
					measureMetrics[targetStaff].computeReductions();
					// The width must be computed before the placeholder is deleted, because it
					// depends on the placeholder's metrics.
					boolean widthSet = setMeasureWidth(targetStaff);
					// Deleting and saving returns the frame to its previous content.
					tgf.deleteEntry((short) 0, (short) 1);
					tgf.saveAndReload();
					tgf.free();

					// Page items are also checked on a new page for the first part, even without a
					// width.
					boolean newPage = !widthSet && exporter.isNewPage(measureIndex) && part.getNumber() == 1;
					if (!widthSet && !newPage)
					{
						return widthSet;
					}
					short pageNum = exporter.getPageNumber();
					PageItems items = exporter.getPageItems();
					// With a width, page items are checked against the measure metrics; without
					// one, against the system's top position.
					if (items.anyPageItems(pageNum))
					{
						if (widthSet)
						{
							items.checkPage(pageNum, measure, displayStaff, exporter.getMeasureLeft(measureIndex),
									measureMetrics[targetStaff]);
							return widthSet;
						}
						// The system top is the page height plus top margin plus the scaled system
						// top.
						PageSpec pageSpec = new PageSpec(fx);
						StaffSystemSpec systemSpec = new StaffSystemSpec(fx, version);
						boolean pagesComputed = pageSpec.load(exporter.getPageNumber());
						if (pagesComputed)
						{
							pagesComputed = systemSpec.load(exporter.getSystemNumber());
						}
						if (pagesComputed)
						{
							double left = exporter.getMeasureLeft(measureIndex);
							double top = pageSpec.getHeight() + pageSpec.getMargTop()
									+ systemSpec.getTop() * Position.getPageScalingFactor();
							items.checkPage(pageNum, measure, displayStaff, left, top);
							return widthSet;
						}
					}
					return widthSet;
				}
				// Existing metrics with a positive right edge mean the measure is not empty;
				// nothing is set.
				if (measureMetrics[targetStaff].getFipRight() > 0)
				{
					return false;
				}
			}

			// The next measure will see a right edge of -1 and leave its left edge unknown.
			exporter.setLastMeasureRight(-1.0);
			return false;
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[102]);
		}
	}

	/**
	 * Searches the current and the previous measure for the note starting the
	 * tie that ends on the given note.
	 *
	 * @param notation current note element
	 * @param voice voice of the note
	 * @return the start note element or null if none found
	 */
	private Element startOfTie(Element notation, int voice)
	{
		try
		{
			/*
			 * Get the tie pitch
			*/
			String childName = strings[14];

			// The pitch child is strings[14], or strings[17] when that is absent; a note without
			// either has no tie start.
			Element playTone = DomTools.getFirstChild(notation, childName);
			if (playTone == null)
			{
				childName = strings[17];
				playTone = DomTools.getFirstChild(notation, childName);
				if (playTone == null)
				{
					return null;
				}
			}

			// Tie starts are matched by MIDI number, so enharmonic spellings still match.
			short midiNote = Pitch.midiNote(playTone);

			// The filter is set to the voice so only tie elements of this voice are visited.
			TieFilter filter = new TieFilter();
			filter.setVoice(voice);

			DocumentTraversal traverser = (DocumentTraversal) doc;
			Element tiedNode = measure;
			// At most two measures are searched: this one, then the element before it.
			for (int jj = 0; jj < 2 && tiedNode != null; jj++)
			{
				NodeIterator iterator = traverser.createNodeIterator(tiedNode,
						org.w3c.dom.traversal.NodeFilter.SHOW_ELEMENT, filter, true);
				// Indexes of the last matching start and stop in document order.
				int startTie = -1;
				int endTie = -1;
				Element startNotation = null;

				for (int kk = 0; ; kk++)
				{
					Element tieElement = (Element) iterator.nextNode();
					if (tieElement == null)
					{
						break;
					}
					// The parent of each visited element is treated as the note that holds the
					// tie.
					Element notationElement = (Element) tieElement.getParentNode();

					/*
						Does the MIDI note match?
					 */
					if (Pitch.midiNote(DomTools.getFirstChild(notationElement, childName)) == midiNote)
					{
						// strings[13] marks a start, strings[18] a stop; other values are ignored.
						Attr attr = tieElement.getAttributeNode(strings[15]);
						if (attr.getValue().equals(strings[13]))
						{
							startTie = kk;
							startNotation = notationElement;
						}
						else if (attr.getValue().equals(strings[18]))
						{
							endTie = kk;
						}
					}
				}

				/*
					If the last tie stop comes after the last tie start there is no open tie.
				 */
				if (endTie > startTie)
				{
					// A stop after the last start means the tie is already closed.
					return null;
				}

				// Otherwise the last open start in this measure is returned; without one the
				// previous measure is searched.
				if (startNotation != null)
				{
					return startNotation;
				}

				// Moves to the previous sibling of the measure element, which is the previous
				// measure when measures are siblings.
				tiedNode = DomTools.previousElementSibling(tiedNode);
			}
			return null;
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[16]);
		}
	}

	/**
	 * Fills the measure element from the Finale measure, staff by staff.
	 */
	public void load()
	{
		// stage is included in the error message so a failure names the step reached.
		int stage = 0;
		try
		{
			stage = 1;
			// Both are created fresh for each load() call; the helpers then use the tgf field for
			// the current frame.
			gf = new Gfhold(fx);

			tgf = new Tgf(fx, version);

			part.getTonic();

			// The measure must exist; the exception is wrapped with stage 1.
			if (measure == null)
			{
				throw new IllegalArgumentException();
			}

			/*
				initialize counter, duration, and maxcount.
			 */
			lastCounter = 0;
			// Counters start at 0 for each load() call.
			counter = 0;
			maxCounter = 0;
			durationV1 = 0;
			durationV2 = 0;
			wasV2 = false;
			// Reset before any entry; loadEntryShape reads it.
			anyMeasureBasedNotation = false;

			int lastBackup = 0;
			Element lastEntry = null;

			// The analysis object collects the elements registered during this measure.
			if (oldTab)
			{
				tab = new OldTabAnalysis(fx);
			}

			/* true if measure width is already known */
			boolean setWidth = false;
			// A width already known from another part (or from a multimeasure rest for later
			// parts) is not computed again.
			if (exporter.getMeasureWidth(measureIndex) > 0 || (exporter.isInMultimeasureRest(measureIndex) && part
					.getNumber() > 1))
			{
				setWidth = true;
			}

			// Page number and page items are read once for all staves.
			short pageNumber = exporter.getPageNumber();
			PageItems pageItems = exporter.getPageItems();

			// Staves are processed one after another, each rewinding to the measure start.
			for (short ii = 0; ii < staves; ii++)
			{
				stage = 2;
				Element firstEntry = null;

				// staff and displayStaff must be set first because helpers read them; displayStaff
				// is 0 for a single staff and 1-based otherwise.
				staff = ii;

				// With one staff, displayStaff 0 leaves staff numbers out of the output.
				displayStaff = staves > 1
						? staff + 1
						: 0;

				// Beam visibility is a staff setting applied to all four trackers.
				boolean showBeam = part.isShowBeams(ii);
				beamingV1.setShowBeams(showBeam);
				beamingV2.setShowBeams(showBeam);
				beamingGraceV1.setShowBeams(showBeam);
				beamingGraceV2.setShowBeams(showBeam);

				// The clef copy is the starting clef for this staff's clef search.
				Clef clef = new Clef(part.getClef(ii));

				// The style is switched at position 0; the last flag is true only in the first
				// measure.
				part.switchStaffStyle(measure, ii, 0, measureIndex == 1);

				// Endings are adjusted on the first staff only, once here and again after the
				// staff's entries.
				if (staff == 0)
				{
					part.adjustEndings(measure, true, measureMetrics[staff]);
				}

				stage = 3;
				// A key element in the measure updates the part's key and tonic before pitches are
				// computed.
				Element key = DomTools.getFirstOfAll(measure, strings[93]);
				if (key != null)
				{
					part.setKey(key);
					part.getTonic();
				}

				// A transpose element updates the part's transposition before pitches are
				// computed.
				Element trans = DomTools.getFirstOfAll(measure, strings[86]);
				if (trans != null)
				{
					part.setTranspose(trans);
				}

				// Octave-up parts get an octave-down transpose in the first measure, except in
				// older tablature.
				if (measureIndex == 1 && ii == 0 && part.isOctaveUp() && !oldTab)
				{
					Transpose.addOctaveDown(measure);
				}

				stage = 4;
				// The staff's slot is the part's start slot plus the staff index.
				short lastSlot = (short) (part.getStartSlot() + ii);
				tgfInst = fx.slotToInst(lastSlot);

				// Without a frame the staff takes the empty branch at the end of the loop.
				boolean frameLoaded = gf.load(tgfInst, measureIndex);
				MeasureItems mItems = part.getMeasureItems(ii);

				// The branch below handles staves with frames.
				if (frameLoaded)
				{
					stage = 8;
					// The starting clef of the frame replaces the leading clef for this staff.
					resetInitialClef(part.loadClef(gf, clef, ii, 0), displayStaff);
					Clef lastClef = part.getLastClefLoaded();

					// Older tablature registers the measure element itself once.
					if (oldTab && ii == 0)
					{
						tab.add(measure);
					}

					/* Count the layers and visible layers in the current staff. */
					frameLayers = 0;
					// Both counts feed the layer preferences (default stem, ties, rest offset) and
					// the multi-voice flags.
					visibleFrameLayers = 0;
					// First pass over layers counts framed layers and visible ones.
					for (short jj = 0; jj < fx.getMaxLayers(); jj++)
					{
						stage = 9;
						layer = jj;
						if (gf.getFrame(layer) > 0)
						{
							frameLayers++;

							// A layer counts as visible if it has an entry that is not ignored;
							// each layer's frame is loaded and freed for this test.
							if (version.GE(Version.FIN_2K2))
							{
								stage = 10;
								/*
									A layer is visible if it has any non-ignored entry.
								 */
								tgf.load(InstrumentUsed.GLOBAL, lastSlot, measureIndex, layer, true);
								for (short kk = 0; kk < tgf.getNumEntries(); kk++)
								{
									if (!tgf.getEntry(kk).isIgnored())
									{
										visibleFrameLayers++;
										break;
									}
								}
								tgf.free();
							}
						}
					}

					// Earlier versions treat every framed layer as visible.
					if (version.LT(Version.FIN_2K2))
					{
						visibleFrameLayers = frameLayers;
					}

					// Second pass writes the entries of each framed layer.
					for (short jj = 0; jj < fx.getMaxLayers(); jj++)
					{
						stage = 11;
						layer = jj;
						if (gf.getFrame(layer) > 0)
						{
							stage = 12;
							// Every layer starts at the measure start, so layers are written one
							// after another with backups between them.
							backupToStart(ii);
							// The previous elements and entry numbers of all four groups are
							// reset, so beams never join across layers.
							lastXmlV1 = null;
							lastXmlV2 = null;
							lastXmlGraceV1 = null;
							lastXmlGraceV2 = null;
							lastEntryNumV1 = 0;
							lastEntryNumV2 = 0;
							lastEntryNumGraceV1 = 0;
							lastEntryNumGraceV2 = 0;

							// Trackers, stemming and time modification are reset per layer.
							beamingV1.reset();
							beamingV2.reset();
							beamingGraceV1.reset();
							beamingGraceV2.reset();
							stemming.reset();
							timeMod.reset();

							// The layer defaults depend on how many layers exist and are visible.
							String defaultStem = exporter.getLayerPrefs(layer)
									.defaultStem(frameLayers, visibleFrameLayers);
							boolean followStems = exporter.getLayerPrefs(layer)
									.tiesFollowStems(frameLayers, visibleFrameLayers);
							// The stem override is recomputed per layer, since it depends on the
							// layer default.
							stemming.setXmlOverride(computeXmlStemOverride(defaultStem));

							stage = 13;
							// The frame stays loaded until tgf.free after the entries are written.
							tgf.load(InstrumentUsed.GLOBAL, lastSlot, measureIndex, layer, true);

							// getVoice reads this to number the voice.
							layers[ii] = layer;

							short numEntries = tgf.getNumEntries();

							EntryMetrics[] metrics = null;
							// Metrics are only read when in use and the layer has entries.
							if (useMetrics && numEntries > 0)
							{
								stage = 14;
								// A known width is written on the measure element again.
								if (setWidth)
								{
									int cachedWidth = exporter.getMeasureWidth(measureIndex);
									measure.setAttribute(strings[7], Integer.toString(cachedWidth));
								}

								// One metrics object per entry, filled by the call below.
								metrics = new EntryMetrics[numEntries];
								for (int kk = 0; kk < numEntries; kk++)
								{
									metrics[kk] = new EntryMetrics(fx);
								}

								// Measure metrics are built once per staff from the first layer
								// with entries; later layers only fill the entry metrics.
								if (measureMetrics[ii] == null)
								{
									stage = 15;
									measureMetrics[ii] = new MeasureMetrics(fx);
									// The reductions must be computed before width and positions
									// use them.
									fx.getTgfEntryMetrics(tgf, metrics, measureMetrics[ii], false);
									measureMetrics[ii].computeReductions();

									boolean widthOk = true;
									// The width is only computed once per measure; success marks
									// it as known.
									if (!setWidth)
									{
										widthOk = setMeasureWidth(ii);
										setWidth = widthOk;
									}
									// Page items are checked only when the width succeeded.
									if (widthOk && pageItems.anyPageItems(pageNumber))
									{
										pageItems.checkPage(pageNumber, measure, displayStaff,
												exporter.getMeasureLeft(measureIndex), measureMetrics[ii]);
									}
									// The first measure on a system gives slurs their
									// previous-system metrics.
									if (exporter.isFirstMeasureOnSystem(measureIndex))
									{
										slurs.setAllLastSystemMetrics(measureMetrics[ii], exporter
												.getSystemNumber(), tgfInst);
									}
								}
								else
								{
									// Passing null leaves the staff's measure metrics unchanged.
									fx.getTgfEntryMetrics(tgf, metrics, null, false);
								}
							}

							stage = 16;
							// A beam break set by a grace note is carried to the next regular note
							// of the same voice.
							boolean beamBitV1 = false;
							boolean beamBitV2 = false;

							// Entries are processed in frame order; kk is also used for look-ahead
							// below.
							for (short kk = 0; kk < numEntries; kk++)
							{
								stage = 17;
								entry = tgf.getEntry(kk);
								// A null entry stops the layer early.
								if (entry == null)
								{
									/* in case corrupt file */
									break;
								}
								// entryIndex is the index helpers use to look at neighbouring
								// entries.
								entryIndex = kk;

								// The entry's metrics become entryMetrics for the helpers.
								if (useMetrics)
								{
									entryMetrics = metrics[kk];
								}

								// Reset per entry; set again if measure items give notations at
								// this position.
								anyMeasureBasedNotation = false;

								// dur describes the current entry until the next parse.
								dur.parse(entry.getDura());

								/*
									Back up or forward when switching between voice 1 and voice 2.
								*/
								if (entry.isV2() && !wasV2)
								{
									// On entering voice 2, the output backs up by the duration of
									// the last voice 1 controller so voice 2 starts with it; a
									// lastBackup of 0 adds nothing.
									if (lastBackup > 0)
									{
										DomTools.appendBackup(measure, lastBackup);
										lastCounter = counter;
										counter -= lastBackup;
										durationV2 = 0;
									}
								}
								else if (wasV2 && !entry.isV2())
								{
									// On leaving voice 2, the open voice 2 beam groups are flushed
									// before the position is corrected.
									beamingV2.add(lastXmlV2, lastEntryNumV2);
									beamingGraceV2.add(lastXmlGraceV2, lastEntryNumGraceV2);
									// Voice 2 time is compared with the backup: example durationV2
									// 768 and lastBackup 1024 give -256, so a forward of 256
									// returns the counter to where voice 1 ended.
									int diff = durationV2 - lastBackup;
									if (diff > 0)
									{
										DomTools.appendBackup(measure, diff);
									}
									else if (diff < 0)
									{
										DomTools.appendForward(measure, -diff);
									}
									// counter -= diff undoes the mismatch, so the counter ends
									// where it would without voice 2.
									lastCounter = counter;
									counter -= diff;
								}

								stage = 18;
								// A style change in this measure is applied at the entry's
								// position.
								if (measureIndex == part.getStyleChangeMeasure(staff))
								{
									part.switchStaffStyle(measure, staff, counter, false);
									stemming.setXmlOverride(computeXmlStemOverride(defaultStem));
								}

								/* clef change before this entry */
								if (gf.isMoreClefs())
								{
									// A clef change before this entry is written in its own
									// container at the current counter.
									Element clefElement = part.loadClef(gf, lastClef, staff, counter);
									if (clefElement != null)
									{
										Element tempContainer = doc.createElement(strings[21]);
										tempContainer.appendChild(clefElement);
										measure.appendChild(tempContainer);
										if (oldTab)
										{
											tab.add(tempContainer, counter);
										}
										lastClef = part.getLastClefLoaded();
									}
								}

								/*
									Measure items at the current position, before loadEntry().
								*/
								stage = 19;
								// Measure items are loaded at the current position before the
								// entry, except for grace notes.
								boolean measureStuff = false;
								// Grace notes take no time, so items are not attached at their
								// position.
								if (!entry.isGraceNote())
								{
									measureStuff = mItems.load(doc, measureIndex, counter, displayStaff,
											measureMetrics[staff], false);
								}
								// Directions go before the first entry or at the end.
								if (measureStuff)
								{
									insertDirections(mItems, firstEntry, counter);

									// Notations from measure items prevent ID clearing between
									// shape passes in loadEntryShape.
									if (mItems.getNotations().size() > 0)
									{
										anyMeasureBasedNotation = true;
									}
								}

								/*
									A single whole-measure rest lasts the whole measure.
								*/
								int duration;
								// A whole rest that is the only entry in the frame lasts the
								// measure; it matches the duration loadEntry writes.
								if (!entry.isNote() && entry.getDura() == Duration$Type.WHOLE && tgf.getNumEntries() == 1)
								{
									duration = fx.getMeasureDuration(tgf.getInst(), measureIndex);
								}
								else
								{
									duration = entry.getActdur();
								}

								if (useMetrics)
								{
									stemming.setMetrics(entryMetrics);
								}
								// The stem must be computed before loadEntry, which reads it.
								stemming.entryStem(tgf, gf, entryIndex, staff, defaultStem, false);
								stage = 20;
								// The tracker is chosen by grace flag and voice.
								if (entry.isGraceNote())
								{
									entryBeam = entry.isV2() ? beamingGraceV2 : beamingGraceV1;
								}
								else
								{
									entryBeam = entry.isV2() ? beamingV2 : beamingV1;
								}

								// A frozen stem or a layer default stem counts as frozen for
								// articulation placement.
								frozenForArtic = entry.isFreezeStem() || (defaultStem.length() > 0);

								// Rests take no beam.
								boolean noBeam = !entry.isNote();
								int beams = 0;
								int xmlBeam = 0;

								if (dur.isValid())
								{
									stage = 21;

									// The beam bit gives xmlBeam 0, otherwise all beams of the
									// duration are used.
									beams = dur.getBeams();
									if (entry.isBeamBit())
									{
										xmlBeam = 0;
									}
									else
									{
										xmlBeam = beams;
									}

									/*
										A beam break set by a preceding grace note applies
										to the next regular note.
									*/
									if (!entry.isGraceNote())
									{
										// A carried beam break from a grace note also gives 0
										// here, and the flag is cleared.
										if (entry.isV2() && beamBitV2)
										{
											xmlBeam = 0;
											beamBitV2 = false;
										}
										else if (!entry.isV2() && beamBitV1)
										{
											xmlBeam = 0;
											beamBitV1 = false;
										}
									}

									// Secondary beam breaks lower the beam count through the
									// entry's records.
									if (entry.isSecondaryBeam() && xmlBeam > 0)
									{
										xmlBeam = SecondaryBeamBreakMods.getBeams(fx, entry.getEntnum(), beams);
									}
								}

								stage = 22;
								// Hidden stems without a beam give 0 beams.
								if (!part.getStaffSpec(staff).isShowStems() && (xmlBeam == 0 || entryBeam.getPossible() == 0))
								{
									beams = 0;
								}

								// xmlBeam above 0 means the entry is not the first note of a beam
								// group; an entryBeam of null means no beam is possible.
								if (xmlBeam > 0)
								{
									initBeamNote = false;
									if (entryBeam.getPossible() == 0)
									{
										entryBeam = null;
									}
								}
								else
								{
									// A beam group starts here, so its first-note size is reset to
									// 100.
									initBeamNote = true;
									entryBeam.setFirstNotePercent((short) 100);
								}

								stage = 23;
								// The element returned is the first note, the rest or the forward
								// of the entry.
								lastEntry = loadEntry(followStems);
								if (firstEntry == null)
								{
									firstEntry = lastEntry;
								}

								/*
									Add notations of measure items at this position.
								*/
								if (measureStuff)
								{
									// Notations from measure items are attached with an offset
									// from strings[85] relative to the counter.
									int size = mItems.getNotations().size();
									for (int ll = 0; ll < size; ll++)
									{
										stage = 24;
										Element notations = (Element) mItems.getNotations().get(ll);
										// The offset is read before the attribute is removed.
										int offset = DomTools.getIntAttribute(notations, strings[85]);
										if (notations.hasAttribute(strings[85]))
										{
											notations.removeAttribute(strings[85]);
										}
										// advance is the distance from this entry, subtract the
										// distance from the previous entry; for example
										// lastCounter 0, counter 1024 and offset -768 give 768 and
										// 256.
										int count = counter + offset;
										int advance = Math.abs(count - counter);
										int subtract = Math.abs(count - lastCounter);
										Element target = null;
										// The current note is the default target, but only if it
										// is a note or rest element.
										if (lastEntry != null && lastEntry.getTagName().equals(strings[1]))
										{
											target = lastEntry;
										}

										stage = 25;
										// strings[90] or a strings[89] element with advance above
										// 128 and subtract of at least 256 force the previous
										// note.
										Element temp = DomTools.getFirstOfAll(notations, strings[90]);
										Element displacement = DomTools.getFirstOfAll(notations, strings[89]);
										// isColossus is only possible when the strings[89] element
										// exists.
										boolean isColossus = displacement != null && advance > 128 && subtract >= 256;

										/*
											Attach to the previous note of the voice if the item is
											closer to it.
										 */
										boolean useRelX = subtract < advance || target == null || temp != null || isColossus;
										// The item goes to the previous note of the current voice
										// when it is closer to it, in the example above 256 < 768.
										if (useRelX)
										{
											// Only a previous note or rest element can be a
											// target.
											if (wasV2 && lastXmlV2 != null)
											{
												if (lastXmlV2.getTagName().equals(strings[1]))
												{
													target = lastXmlV2;
												}
											}
											else if (!wasV2 && lastXmlV1 != null && lastXmlV1.getTagName().equals(strings[1]))
											{
												target = lastXmlV1;
											}
										}

										// The strings[89] element is replaced by a strings[88]
										// element that takes over its attributes.
										if (isColossus)
										{
											stage = 26;
											/*
												Replace the element by a new one carrying its attributes.
											 */
											Element text = doc.createElement(strings[88]);
											NamedNodeMap attributes = displacement.getAttributes();
											// Attributes are moved from the end because the map is
											// live and shrinks as each is removed.
											for (int mm = attributes.getLength() - 1; mm >= 0; mm--)
											{
												Attr attribute = (Attr) attributes.item(mm);
												displacement.removeAttributeNode(attribute);
												text.setAttributeNode(attribute);
											}
											displacement.getParentNode().replaceChild(text, displacement);
										}

										stage = 27;
										// The offset is measured from the previous entry or from
										// this one, following useRelX.
										double horizAdjust = interpolateRelativeX(count, lastCounter, counter, useRelX, staff);
										Element notation = DomTools.getSingleLeaf(notations);
										// isColossus sets default-x, all others relative-x.
										if (isColossus)
										{
											DomTools.addDefaultX(notation, horizAdjust);
										}
										else
										{
											DomTools.addRelativeX(notation, horizAdjust);
										}

										// Without a target the notations are not placed.
										if (target != null)
										{
											DomTools.addNotations(target, notations);
											// Merging may add another ornaments group, so
											// duplicates are merged at once.
											removeDuplicateOrnaments(target);
										}
									}
								}
								stage = 28;
								/*
									Advance the counter.
								 */
								if (entry.isV2())
								{
									// Voice 2 time only grows durationV2; voice 1 time sets
									// lastBackup, used when voice 2 starts.
									durationV2 += duration;
									wasV2 = true;
								}
								else
								{
									durationV1 += duration;
									// Only a voice 1 controller gives a backup for the next voice
									// 2 entry.
									lastBackup = entry.isV1Controller() ? duration : 0;
									wasV2 = false;
								}

								// The counter moves after the entry, and lastCounter keeps the
								// previous position for interpolation.
								lastCounter = counter;
								counter += duration;
								// maxCounter records the furthest position reached.
								if (counter > maxCounter)
								{
									maxCounter = counter;
								}

								/*
									Offset floating rests that are not beamed over.
								 */
								stage = 29;
								// Floating rests get the layer's default offset unless they lie
								// inside a beam group.
								Element rest = null;

								if (lastEntry != null)
								{
									rest = DomTools.getFirstChild(lastEntry, strings[0]);
								}

								// Only floating rests that were written as rests are adjusted.
								if (rest != null && entry.isFloatRest())
								{
									stage = 30;
									// A rest floats when floats are always wanted, at a beam
									// break, at a quarter or longer, or without a possible beam.
									boolean floatIt = exporter.isNoFloatRests() || entry.isBeamBit() || entry
											.getDura() >= Duration$Type.QUARTER || entryBeam == null || entryBeam.getPossible()
											== 0;

									/* if false do additional checks */
									if (!floatIt)
									{
										// The last entry always floats.
										if (kk == numEntries - 1)
										{
											floatIt = true;
										}
										else
										{
											// The next entry is checked for a break or long value;
											// a following rest makes the entry after it be checked
											// too.
											Entry checkEntry = tgf.getEntry(kk + 1);
											if (checkEntry.isBeamBit() || checkEntry.getDura() >= Duration$Type.QUARTER)
											{
												floatIt = true;
											}
											else if (!checkEntry.isNote())
											{
												// A rest as the last but one entry floats, since no
												// note follows.
												if (kk == numEntries - 2)
												{
													floatIt = true;
												}
												else
												{
													checkEntry = tgf.getEntry(kk + 2);
													if (checkEntry.isBeamBit() || checkEntry.getDura() >= Duration$Type.QUARTER)
													{
														floatIt = true;
													}
													else if (!checkEntry.isNote() && kk == numEntries - 3)
													{
														floatIt = true;
													}
												}
											}
										}
									}

									// A rest that already has strings[92] keeps its position.
									if (floatIt && DomTools.getFirstOfAll(rest, strings[92]) == null)
									{
										// The offset comes from the layer preferences; 0 adds
										// nothing.
										short default_y = exporter.getLayerPrefs(layer)
												.defaultRestOffset(frameLayers, visibleFrameLayers);
										// The clef at the entry's position is used to place the
										// rest.
										if (default_y != 0)
										{
											Clef restClef = gf.findClef(entry.getElldur());
											Pitch.addDefaultRestOffset(fx, rest, restClef, default_y);
										}
									}
								}

								stage = 31;
								/*
									Pass the entry to the beaming system.
								*/
								if (!noBeam || beams == 0 || xmlBeam == 0)
								{
									// Entries reach the trackers unless they are rests with beams
									// over them (beams and xmlBeam both above 0).
									if (entry.isV2())
									{
										stage = 32;
										if (entry.isGraceNote())
										{
											// Each add receives the previous element of the group;
											// the current one becomes the previous one for the
											// next call.
											beamingGraceV2.add(lastXmlGraceV2, lastEntryNumGraceV2, xmlBeam, beams, noBeam);
											lastXmlGraceV2 = lastEntry;
											lastEntryNumGraceV2 = entry.getEntnum();
											beamBitV2 = entry.isBeamBit();
										}
										else
										{
											// A regular note also closes the open grace beam group
											// of the same voice, with zero beams.
											beamingV2.add(lastXmlV2, lastEntryNumV2, xmlBeam, beams, noBeam);
											lastXmlV2 = lastEntry;
											lastEntryNumV2 = entry.getEntnum();
											// Closing the grace group here means grace beams never
											// reach past a regular note.
											beamingGraceV2.add(lastXmlGraceV2, lastEntryNumGraceV2, 0, 0, noBeam);
											lastXmlGraceV2 = null;
											lastEntryNumGraceV2 = 0;
										}
									}
									else
									{
										stage = 33;
										if (entry.isGraceNote())
										{
											beamingGraceV1.add(lastXmlGraceV1, lastEntryNumGraceV1, xmlBeam, beams, noBeam);
											lastXmlGraceV1 = lastEntry;
											lastEntryNumGraceV1 = entry.getEntnum();
											beamBitV1 = entry.isBeamBit();
										}
										else
										{
											beamingV1.add(lastXmlV1, lastEntryNumV1, xmlBeam, beams, noBeam);
											lastXmlV1 = lastEntry;
											lastEntryNumV1 = entry.getEntnum();
											beamingGraceV1.add(lastXmlGraceV1, lastEntryNumGraceV1, 0, 0, noBeam);
											lastXmlGraceV1 = null;
											lastEntryNumGraceV1 = 0;
										}
									}
								}
								else if (rest != null)
								{
									// A rest under a beam only tells its tracker that the beam
									// passes over a rest.
									stage = 34;
									if (entry.isV2())
									{
										if (entry.isGraceNote())
										{
											beamingGraceV2.setOverRest(true);
										}
										else
										{
											beamingV2.setOverRest(true);
										}
									}
									else
									{
										if (entry.isGraceNote())
										{
											beamingGraceV1.setOverRest(true);
										}
										else
										{
											beamingV1.setOverRest(true);
										}
									}
								}

								stage = 35;
								// A style change in this measure is applied again after the entry.
								if (measureIndex == part.getStyleChangeMeasure(ii))
								{
									part.switchStaffStyle(measure, staff, counter, false);
									stemming.setXmlOverride(computeXmlStemOverride(defaultStem));
								}
							}

							stage = 36;

							/*
							 * Load any remaining clef changes.
							*/
							while (gf.isMoreClefs())
							{
								// Remaining clef changes are written after the entries at their
								// own positions.
								stage = 37;
								// The output is moved to the clef position; for example counter
								// 3072 and clef position 2048 give a backup of 1024.
								int adjust = gf.getClefEdus() - counter;

								// lastClef is updated before the null check.
								Element newClef = part.loadClef(gf, lastClef, staff, gf.getClefEdus());
								lastClef = part.getLastClefLoaded();
								// A null clef ends the loop.
								if (newClef == null)
								{
									break;
								}

								stage = 38;
								/* move to the clef position */
								if (adjust > 0)
								{
									// A forward moves the counter ahead to the clef.
									Element forward = doc.createElement(strings[71]);
									DomTools.appendDuration(forward, adjust);
									measure.appendChild(forward);
									lastCounter = counter;
									counter += adjust;
								}
								else if (adjust < 0)
								{
									// A backup moves it back, since adjust is negative.
									Element backup = doc.createElement(strings[94]);
									DomTools.appendDuration(backup, -adjust);
									measure.appendChild(backup);
									lastCounter = counter;
									counter += adjust;
								}

								stage = 39;
								// Each clef gets its own container at the counter.
								Element tempContainer = doc.createElement(strings[21]);
								tempContainer.appendChild(newClef);
								measure.appendChild(tempContainer);
								if (oldTab)
								{
									tab.add(tempContainer, counter);
								}

								// A style change is checked again at the clef's position.
								if (measureIndex == part.getStyleChangeMeasure(staff))
								{
									part.switchStaffStyle(measure, staff, counter, false);
									stemming.setXmlOverride(computeXmlStemOverride(defaultStem));
								}
							}

							/* force collection of XML */
							stage = 40;
							// The final element of each group is passed so the last beam groups of
							// the layer are written.
							beamingV1.add(lastXmlV1, lastEntryNumV1);
							beamingGraceV1.add(lastXmlGraceV1, lastEntryNumGraceV1);
							beamingV2.add(lastXmlV2, lastEntryNumV2);
							beamingGraceV2.add(lastXmlGraceV2, lastEntryNumGraceV2);

							// The frame is freed after all entries of the layer are written.
							tgf.free();
						}
					}

					stage = 41;
					// A frame without framed layers writes an empty measure like a staff without a
					// frame.
					if (frameLayers == 0)
					{
						stage = 42;

						// The counter may hold time from an earlier staff.
						if (counter > 0)
						{
							backupToStart(staff);
						}

						// Items at position 0 are placed before the rest.
						boolean itemsLoaded = mItems.load(doc, measureIndex, 0, displayStaff, measureMetrics[staff], false);
						if (itemsLoaded)
						{
							insertDirections(mItems, firstEntry, 0);
						}

						/* create the empty measure */
						lastEntry = loadEmptyMeasure();
						// The rest is both first and last element of the staff.
						firstEntry = lastEntry;

						wasV2 = false;
						lastCounter = counter;
						// The counter jumps to the rest's duration, set by loadEmptyMeasure.
						counter = durationV1;

						if (measureIndex == part.getStyleChangeMeasure(staff))
						{
							part.switchStaffStyle(measure, staff, counter, false);
						}

						stage = 43;
						// Notations of items at position 0 go on the rest.
						if (itemsLoaded && lastEntry != null && lastEntry.getTagName().equals(strings[1]))
						{
							int size = mItems.getNotations().size();
							for (int ll = 0; ll < size; ll++)
							{
								stage = 44;
								Element notations = (Element) mItems.getNotations().get(ll);

								if (notations.hasAttribute(strings[85]))
								{
									notations.removeAttribute(strings[85]);
								}

								DomTools.addNotations(lastEntry, notations);
							}
						}
					}

					/*
						Measure items at the end of the measure.
					*/
					stage = 45;
					// Items at the end of the measure are loaded at the final counter.
					if (mItems.load(doc, measureIndex, counter, displayStaff, measureMetrics[staff], true))
					{
						// Their notations are attached to the last note or rest, offset from the
						// previous entry.
						if (lastEntry != null && lastEntry.getTagName().equals(strings[1]))
						{
							stage = 46;
							int size = mItems.getNotations().size();
							for (int ll = 0; ll < size; ll++)
							{
								stage = 47;
								Element notations = (Element) mItems.getNotations().get(ll);
								int count = 0;
								if (notations.hasAttribute(strings[85]))
								{
									count = DomTools.getIntAttribute(notations, strings[85]);
									notations.removeAttribute(strings[85]);
								}
								stage = 48;
								// Interpolated from the start, so the offset grows with the
								// distance beyond the last entry.
								double horizAdjust = interpolateRelativeX(counter + count, lastCounter,
										counter, true, staff);
								DomTools.addRelativeX(DomTools.getSingleLeaf(notations),
										horizAdjust, 12);
								DomTools.addNotations(lastEntry, notations);
							}
						}
						// End directions go before the first entry or at the end.
						insertDirections(mItems, firstEntry, counter);
					}

					stage = 49;
					// The second ending adjustment runs after the first staff's entries.
					if (staff == 0)
					{
						part.adjustEndings(measure, false, measureMetrics[staff]);
					}

					stage = 50;
					// The last measure on a system gives slurs their next-system metrics.
					if (exporter.isLastMeasureOnSystem(measureIndex) && measureMetrics[ii] != null)
					{
						slurs.setAllFirstSystemMetrics(measureMetrics[ii], exporter.getSystemNumber(),
								tgfInst);
					}
				}
				else
				{
					/*
						The staff has no entries in this measure.
					*/
					stage = 5;
					// A staff without a frame uses its starting clef.
					resetInitialClef(part.loadClef(null, clef, ii, 0), displayStaff);
					if (oldTab && ii == 0)
					{
						tab.add(measure);
					}
					// The staff starts again at the measure start.
					backupToStart(ii);

					stage = 6;
					// A known width is written on the measure element.
					if (setWidth || exporter.isInMultimeasureRest(measureIndex))
					{
						int cachedWidth = exporter.getMeasureWidth(measureIndex);
						measure.setAttribute(strings[7], Integer.toString(cachedWidth));
					}

					// Items at position 0 go before the rest.
					boolean itemsLoaded = mItems.load(doc, measureIndex, 0,
							displayStaff, measureMetrics[staff], false);
					if (itemsLoaded)
					{
						insertDirections(mItems, firstEntry, 0);
					}

					/*
						Create an empty measure.
					*/
					lastEntry = loadEmptyMeasure();
					// The counter jumps to the rest's duration.
					wasV2 = false;
					lastCounter = counter;
					// Same as the empty-layers branch.
					counter = durationV1;

					if (measureIndex == part.getStyleChangeMeasure(ii))
					{
						part.switchStaffStyle(measure, ii, counter, false);
					}

					stage = 7;
					// Notations of items at position 0 go on the rest.
					if (itemsLoaded && lastEntry != null && lastEntry.getTagName().equals(strings[1]))
					{
						int size = mItems.getNotations().size();
						for (int ll = 0; ll < size; ll++)
						{
							Element notations = (Element) mItems.getNotations().get(ll);
							if (notations.hasAttribute(strings[85]))
							{
								notations.removeAttribute(strings[85]);
							}
							DomTools.addNotations(lastEntry, notations);
						}
					}

					/*
						Measure items at the end of the measure.
					*/
					if (mItems.load(doc, measureIndex, counter, displayStaff, measureMetrics[staff], true))
					{
						// Notations of end items go on the rest too, without an offset.
						if (lastEntry != null && lastEntry.getTagName().equals(strings[1]))
						{
							int size = mItems.getNotations().size();
							for (int ll = 0; ll < size; ll++)
							{
								Element notations = (Element) mItems.getNotations().get(ll);
								if (notations.hasAttribute(strings[85]))
								{
									notations.removeAttribute(strings[85]);
								}
								DomTools.addNotations(lastEntry, notations);
							}
						}
						// Start directions go before the rest here instead of the first entry.
						insertDirections(mItems, lastEntry, counter);
					}
				}
			}

			stage = 51;
			/*
				If needed make sure the measure has a width.
			 */
			if (useMetrics && !setWidth)
			{
				// A measure still without a width gets one from the first staff.
				setEmptyMeasureWidth(0, part.getStartSlot());
			}

			// Shapes of this measure are cleared after all staves.
			part.clearShapes(measureIndex);

			/* move this element to the end of the measure */
			Element moveToEnd = DomTools.getFirstChildWithAttr(measure, strings[27],
					strings[26], strings[87]);
			// The strings[27] element whose strings[26] is strings[87] is moved to the end of the
			// measure.
			if (moveToEnd != null)
			{
				moveToEnd = (Element) measure.removeChild(moveToEnd);
				measure.appendChild(moveToEnd);
				// It is registered with the largest position so the analysis orders it last.
				if (oldTab)
				{
					tab.add(moveToEnd, Integer.MAX_VALUE);
				}
			}

			/*
				Finish staff style changes at the end of the measure.
			 */
			stage = 52;
			// Style changes end at the largest position and the next change is found, once per
			// staff.
			for (short ii = 0; ii < staves; ii++)
			{
				staff = ii;
				displayStaff = staves > 1
						? staff + 1
						: 0;

				// Only staves with a change in this measure are affected.
				if (measureIndex == part.getStyleChangeMeasure(staff))
				{
					// Integer.MAX_VALUE ends the style at the end of the measure.
					part.switchStaffStyle(measure, staff, Integer.MAX_VALUE, false);
					part.findNextStyleChange(staff);
				}
			}

			/* replace the measure by the tablature analysis result */
			if (oldTab)
			{
				stage = 53;
				// The analysis needs the measure's full duration.
				short inst = fx.slotToInst(part.getStartSlot());
				int duration = fx.getMeasureDuration(inst, measureIndex);
				// The analysis result replaces the measure both in the document and in the field.
				Element saveit = tab.analyze(measure, duration, part);
				measure.getParentNode().replaceChild(saveit, measure);
				measure = saveit;
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[91] + stage);
		}
	}

	/**
	 * Returns the characters of the key; when the key has exactly one character, that character is
	 * XORed with a fixed value, otherwise the array is returned unchanged.
	 */
	private static char[] decodeKey(String key)
	{
		// The do-while returns at once for empty keys and keys of two or more characters.
		char[] keyChars = key.toCharArray();
		int length;
		do
		{
			length = keyChars.length;
			if (length >= 2 || length == 0)
			{
				return keyChars;
			}
		}
		while (length == 0);
		// Only reached for one-character keys.
		keyChars[0] = (char) (keyChars[0] ^ '\026');
		return keyChars;
	}

	/**
	 * Decode an encoded string
	 *
	 * @param rotten character array with encoded items
	 * @return decoded string
	 */
	private static String decodeString(char[] rotten)
	{
		// Each character is XORed with one of five fixed values chosen by its position modulo 5;
		// for example the character at position 7 uses the third value.
		int size = rotten.length;
		int ii = 0;
		// An empty array returns an empty string.
		if (size > 0) do
		{
			int key;
			// The five values repeat every five characters.
			switch (ii % 5)
			{
				case 0:
					key = 0x5B;
					break;
				case 1:
					key = '%';
					break;
				case 2:
					key = 'D';
					break;
				case 3:
					key = 's';
					break;
				default:
					key = 0x16;
					break;
			}
			// The array is changed in place.
			rotten[ii] = (char) (rotten[ii] ^ key);
			ii++;
		}
		while (ii < size);
		// The result is interned, so equal texts share one object.
		return new String(rotten).intern();
	}

	//region PROPERTIES

	private static final IntStringHashMap accidentals;
	/**
	 * Maps modified accidental text to the alter text written when loadEntry replaces the pitch's
	 * alter; filled in the static block.
	 */
	private static final StringStringHashMap quarterToneAlter;

	/**
	 * Taken from the part in the constructor.
	 */
	private final Version version;
	/**
	 * Number of staves in the part; loops and arrays are sized by it.
	 */
	private final short staves;
	private final PartToXml part;
	private final FinaleToXml exporter;
	/* finale document */
	private final Pdk fx;
	/**
	 * Layer count used by getVoice to space voice numbers.
	 */
	private final int MAX_LAYERS;
	/* xml document */
	private final Document doc;
	/**
	 * 1-based measure index.
	 */
	private final short measureIndex;
	/**
	 * The measure element; replaced by the tablature analysis result at the end of load() in older
	 * tablature mode.
	 */
	private Element measure = null;

	/**
	 * The part's slur table, shared across measures so slurs can span them.
	 */
	private final SlurOutputShapes slurs;
	private final TimeModification timeMod;
	private final MeasureSpec measureSpec;

	/*
		Entry analysis
	 */
	private int counter = 0;
	/**
	 * Position before the last counter move, used as the left end for interpolating item
	 * positions.
	 */
	private int lastCounter = 0;
	/**
	 * Voice 1 time in the current layer; cleared by backupToStart and set by loadEmptyMeasure.
	 */
	private int durationV1 = 0;
	/**
	 * Voice 2 time since the last switch into voice 2.
	 */
	private int durationV2 = 0;
	/**
	 * Furthest position reached in load().
	 */
	private int maxCounter = 0;
	/**
	 * True when the last entry was in voice 2; decides backups and forwards at voice switches.
	 */
	private boolean wasV2 = false;

	/*
		Entry analysis (transient)
	 */
	private Gfhold gf = null;
	/**
	 * The frame loaded for the current layer; freed after each layer.
	 */
	private Tgf tgf = null;
	private Entry entry = null;
	/**
	 * Index of the current entry in tgf; -1 before any entry.
	 */
	private short entryIndex = -1;
	private Note note = null;
	/**
	 * Index of the current note within its chord.
	 */
	private short noteIndex = -1;
	private final Duration dur;
	private final Stemming stemming;
	private final boolean useMetrics;
	/**
	 * Notehead size percent set by loadNoteheadMods or loadEntry and read by loadEntry for the
	 * type size.
	 */
	private int noteheadPercent = 0;

	/*
		TAB support
	 */
	private final boolean oldTab;
	/**
	 * Only created in older tablature mode.
	 */
	private OldTabAnalysis tab = null;

	/*
		Current iteration
	 */
	private short staff = 0;
	/**
	 * 0 for a single staff, else staff + 1.
	 */
	private int displayStaff = 0;
	/**
	 * Current layer index; set by load() for each layer.
	 */
	private short layer = 0;
	/**
	 * Instrument of the current staff's slot.
	 */
	private short tgfInst = 0;
	/**
	 * Number of framed layers in the current staff.
	 */
	private int frameLayers = 0;
	/**
	 * Set when measure items give notations at the current position.
	 */
	private boolean anyMeasureBasedNotation = false;
	/**
	 * Number of framed layers with a visible entry.
	 */
	private int visibleFrameLayers = 0;

	/**
	 * Used by interpolateRelativeX to map time positions to x positions.
	 */
	private final BeatChart beatChart;

	/*
		Frozen stem boolean for articulation placement
	 */
	private boolean frozenForArtic = false;

	/* XML analysis */
	private Element lastXmlV1 = null;
	/**
	 * Previous element and entry number of each beam group; reset per layer.
	 */
	private Element lastXmlV2 = null;
	private Element lastXmlGraceV1 = null;
	private Element lastXmlGraceV2 = null;
	private int lastEntryNumV1 = 0;
	private int lastEntryNumV2 = 0;
	private int lastEntryNumGraceV1 = 0;
	private int lastEntryNumGraceV2 = 0;

	/*
		Beaming support
	*/
	private final Beaming beamingV1;
	private final Beaming beamingV2;
	private final Beaming beamingGraceV1;
	private final Beaming beamingGraceV2;
	/**
	 * Tracker of the current entry's group; null when no beam is possible.
	 */
	private Beaming entryBeam;
	/**
	 * True when the current entry starts a beam group; read by loadNoteheadMods.
	 */
	private boolean initBeamNote = false;

	/* layer of each staff, used for voice numbers */
	private final int[] layers;
	/**
	 * One per staff, filled lazily.
	 */
	private final MeasureMetrics[] measureMetrics;
	/**
	 * Metrics of the current entry.
	 */
	private EntryMetrics entryMetrics = null;

	/**
	 * Shared table of texts for element names, attribute values and error messages, built at class
	 * load; the static block below must stay after this declaration because it reads entries from
	 * it.
	 */
	private static String[] strings = {
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")), decodeString(decodeKey("")),
			decodeString(decodeKey("")), decodeString(decodeKey(""))
	};
	/**
	 * US locale so formatted decimals use a dot.
	 */
	private static final NumberFormat formatter;
	//endregion PROPERTIES

	static
	{
		// Static initializers run in textual order, so strings is already built here.
		accidentals = new IntStringHashMap();
		quarterToneAlter = new StringStringHashMap();
		formatter = NumberFormat.getNumberInstance(Locale.US);

		// Keys -2 to 2 match the alter values that loadEntry looks up.
		accidentals.put(-2, decodeString(decodeKey("")));
		accidentals.put(-1, strings[43]);
		accidentals.put(0, decodeString(decodeKey("")));
		accidentals.put(1, strings[46]);
		accidentals.put(2, decodeString(decodeKey("")));
		// The map is locked after filling.
		accidentals.lock();

		// Only the modified accidentals listed here can replace the alter in loadEntry.
		quarterToneAlter.put(strings[42], decodeString(decodeKey("")));
		quarterToneAlter.put(strings[41], decodeString(decodeKey("")));
		quarterToneAlter.put(strings[45], decodeString(decodeKey("")));
		quarterToneAlter.put(decodeString(decodeKey("")), decodeString(decodeKey("")));
		quarterToneAlter.lock();
	}
}
