package com.talvovia.finaletools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The export: writes the host's open document as a MusicXML (score-partwise)
 * file. It builds the score's header (work, identification, defaults,
 * credits) and its part list, one part for each staff of the score's staff
 * list or group of staves that form a part (GroupSpec), and has a PartToXml
 * fill each part, measure by measure.
 * <p>
 * It keeps what the measures of all parts share: each measure's record, beat
 * chart, system and page, its width and left edge once a part has measured
 * them, the multimeasure rests, the layer options, the articulations and
 * text expressions already made, the page texts, and the export settings.
 */
final class FinaleToXml
{
	/** The MusicXML version written, and the one written when saving to version 1. */
	private static final String XML_VERSION = "3.1";
	private static final String XML_VERSION_1 = "1.0";

	/** EDUs in a quarter note: the durations are written in EDUs. */
	static final int DIVISIONS = Duration$Type.QUARTER;

	/** Tenths in the height of a staff, and millimeters in an EVPU (1/288 inch). */
	static final int STAFF_TENTHS = 40;
	static final double MM_PER_EVPU = 25.4 / 288.0;

	private final Pdk fx;
	private final Version version;

	/* export settings */
	private final boolean saveToVersion1;
	private final boolean alwaysSlashGrace;
	private final boolean noFloatRests;
	private final boolean secondaryBeamsOverRest;

	/** The measures of the document, 1 to measureCount (index 0 unused). */
	private short measureCount = 0;
	private MeasureSpec[] measureSpecs = new MeasureSpec[0];
	private BeatChart[] beatCharts = new BeatChart[0];
	private short[] systemOfMeasure = new short[0];
	private short[] pageOfMeasure = new short[0];
	private int[] measureWidths = new int[0];
	private double[] measureLefts = new double[0];
	/** The measure each multimeasure rest stops before, by the measure it starts at (0: none). */
	private short[] multimeasureRestEnd = new short[0];
	/**
	 * A negative value means no measure has been measured yet.
	 */
	private double lastMeasureRight = -1.0;
	private int pickupOffset = 0;

	/** The measure being written. */
	private short currentMeasure = 1;

	/** The width of each measure's right barline, in EVPUs, once a part has made its barlines. */
	private double[] rightBarlineWidths = new double[0];

	/** The layout the export writes with: the document's default fonts. */
	private Layout layout = null;

	private LayerPrefs[] layerPrefs = new LayerPrefs[0];
	/**
	 * These maps are shared across parts, so a later part reuses what an earlier part made;
	 * loadScore clears them.
	 */
	private final Map articulations = new HashMap();
	private final Map noteTextExpressions = new HashMap();
	private PageItems pageItems = null;
	private boolean anyTempo = false;

	/**
	 * @param fx the host's open document
	 */
	public FinaleToXml(Pdk fx)
	{
		this.fx = fx;
		this.version = fx.getVersion();
		// This constructor fixes every export setting to false.
		this.saveToVersion1 = false;
		this.alwaysSlashGrace = false;
		this.noFloatRests = false;
		this.secondaryBeamsOverRest = false;
	}

	//----------------------------------------------------------------
	//	the export
	//----------------------------------------------------------------

	/**
	 * Exports the document to a MusicXML file.
	 *
	 * @param file the file to write
	 * @return the MusicXML document written
	 */
	public Document export(File file)
	{
		Document doc = createDocument();
		// The file is written only after the whole document is built, so a failure while building
		// writes nothing.
		write(doc, file);
		return doc;
	}

	/**
	 * Builds the MusicXML document of the host's document.
	 */
	public Document createDocument()
	{
		try
		{
			Document doc = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
			/* the element names of the string tables are empty: let the document take them */
			doc.setStrictErrorChecking(false);

			// This must run before appendHeader, which writes the credits of the PageItems made
			// here.
			loadScore();

			Element score = doc.createElement("score-partwise");
			score.setAttribute("version", saveToVersion1 ? XML_VERSION_1 : XML_VERSION);
			doc.appendChild(score);

			appendHeader(doc, score);

			short[] slots = staffSlots();
			List parts = new ArrayList();
			Element partList = doc.createElement("part-list");
			score.appendChild(partList);
			short staves = 1;
			for (int ii = 0; ii < slots.length; ii += staves)
			{
				// partStaves never returns less than 1, so the loop always moves on; it steps past
				// every slot the part just made takes.
				staves = partStaves(slots, ii);
				// The score-part and its part take the same id, P1, P2 and so on, and the part
				// number passed below matches it.
				String id = "P" + (parts.size() + 1);
				Element scorePart = doc.createElement("score-part");
				scorePart.setAttribute("id", id);
				StaffSpec staff = new StaffSpec(fx);
				// A staff that does not load gets an empty part name, not a missing element.
				String name = staff.load(fx.slotToInst(slots[ii])) ? staff.getFullName() : "";
				scorePart.appendChild(DomTools.createTextElement(doc, "part-name", name));
				partList.appendChild(scorePart);

				Element partElement = doc.createElement("part");
				partElement.setAttribute("id", id);
				score.appendChild(partElement);

				PartToXml part = new PartToXml(fx, this, doc, scorePart, partElement, (short) (parts.size() + 1),
						slots[ii], staves);
				parts.add(part);
			}

			for (int ii = 0; ii < parts.size(); ii++)
			{
				// Each part measures its measures from the first one again, so the right edge left
				// by the previous part's last measure must not carry over into this part's first
				// measure.
				lastMeasureRight = -1.0;
				((PartToXml) parts.get(ii)).load();
			}
			return doc;
		}
		catch (Exception e)
		{
			// Any failure while building is thrown again as a DoletRuntimeException, so no partial
			// document is returned.
			throw new DoletRuntimeException(e, "FinaleToXml.createDocument");
		}
	}

	/**
	 * Writes a MusicXML document to a file as it is, with an identity transform.
	 */
	public void write(Document doc, File file)
	{
		try
		{
			Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(file));
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, "FinaleToXml.write");
		}
	}

	/**
	 * Reads what the measures of all parts share.
	 */
	private void loadScore()
	{
		PageSpec.computeAll(fx);
		StaffSystemSpec.computeAll(fx, version);
		Position.computeOriginalEvpuFactor(fx, version);

		/* the measures */
		MeasureSpec spec = new MeasureSpec(fx, version);
		short last = 0;
		while (spec.next(last))
		{
			last = spec.getCmper();
		}
		// The last record read gives the count. The arrays are sized count + 1 so that index m is
		// measure m; with no measures they hold only the unused slot 0.
		measureCount = last;
		measureSpecs = new MeasureSpec[measureCount + 1];
		beatCharts = new BeatChart[measureCount + 1];
		measureWidths = new int[measureCount + 1];
		measureLefts = new double[measureCount + 1];
		rightBarlineWidths = new double[measureCount + 1];
		for (short m = 1; m <= measureCount; m++)
		{
			measureSpecs[m] = new MeasureSpec(fx, version);
			measureSpecs[m].load(m);
			// A negative left edge marks a measure no part has measured yet.
			measureLefts[m] = -1.0;
		}

		layoutMeasures();
		loadMultimeasureRests();

		Barlines.initializeSettings(fx, version);
		// The layout must exist before Harmony takes it and before the chord font can copy its
		// word font.
		layout = new Layout(fx, version);
		/* chord symbols (Harmony) write the chord font where it is not the word font */
		Harmony.setLayout(layout);
		DefaultFontPrefs chordFont = new DefaultFontPrefs(fx, version);
		// When the document has no chord font, chord symbols use the word font.
		if (!chordFont.load(FinaleFromXml.FONT_CHORD))
		{
			chordFont.copyFrom(layout.getWordFont());
		}
		Harmony.setChordFont(chordFont);

		layerPrefs = new LayerPrefs[fx.getMaxLayers()];
		for (short ii = 0; ii < layerPrefs.length; ii++)
		{
			layerPrefs[ii] = new LayerPrefs(fx);
			layerPrefs[ii].load(ii);
		}

		articulations.clear();
		noteTextExpressions.clear();
		pageItems = new PageItems(fx, version, saveToVersion1);
		anyTempo = false;
		pickupOffset = computePickupOffset();
	}

	/**
	 * Places the measures in systems and pages as the records say: a system
	 * carries its measures from its first to the one before its end, a page
	 * the systems from its first to the one before the next page's first. A
	 * measure that no system carries goes on in the system of the measure
	 * before it (the first system for the first measure); a system before
	 * the first system of every page is on the first page.
	 */
	private void layoutMeasures()
	{
		systemOfMeasure = new short[measureCount + 1];
		pageOfMeasure = new short[measureCount + 1];
		StaffSystemSpec system = new StaffSystemSpec(fx, version);
		short firstSystem = system.next((short) 0) ? system.getCmper() : 1;
		for (short cmper = 0; system.next(cmper); cmper = system.getCmper())
		{
			// A system's end measure is not its own. The start is clamped to 1 and the end to
			// measureCount to stay inside the arrays.
			for (int m = Math.max(1, system.getStartMeas()); m < system.getEndMeas() && m <= measureCount; m++)
			{
				systemOfMeasure[m] = system.getCmper();
			}
		}
		PageSpec page = new PageSpec(fx);
		short firstPage = page.next((short) 0) ? page.getCmper() : 1;
		for (short m = 1; m <= measureCount; m++)
		{
			if (systemOfMeasure[m] == 0)
			{
				// A measure no system record covers takes the previous measure's system, so gaps
				// fill forward; with no system records, every measure gets system 1.
				systemOfMeasure[m] = m == 1 ? firstSystem : systemOfMeasure[m - 1];
			}
			// This is the page used when no page starts at or before the measure's system.
			pageOfMeasure[m] = firstPage;
			for (short cmper = 0; page.next(cmper); cmper = page.getCmper())
			{
				// Pages with no first system are skipped. The last record, in read order, whose
				// first system is at or before the measure's system wins, so the records are read
				// as rising.
				if (page.getFirstSystem() > 0 && page.getFirstSystem() <= systemOfMeasure[m])
				{
					pageOfMeasure[m] = page.getCmper();
				}
			}
		}
	}

	/** Reads the multimeasure rests: the measure each stops before, by its first measure. */
	private void loadMultimeasureRests()
	{
		multimeasureRestEnd = new short[measureCount + 1];
		MultimeasureRest rest = new MultimeasureRest(fx);
		short cmper = 0;
		while (rest.next(cmper))
		{
			cmper = rest.getCmper();
			if (cmper >= 1 && cmper <= measureCount)
			{
				multimeasureRestEnd[cmper] = rest.getStopBefore();
			}
		}
	}

	/**
	 * The pickup: how much shorter than its time signature the music of the
	 * first measure is, where every staff with music there falls short.
	 */
	private int computePickupOffset()
	{
		if (measureCount < 1)
		{
			return 0;
		}
		short[] slots = staffSlots();
		int longest = 0;
		int duration = 0;
		Tgf tgf = new Tgf(fx, version);
		for (int ii = 0; ii < slots.length; ii++)
		{
			short inst = fx.slotToInst(slots[ii]);
			// The time signature's length is the longest of all staves, including staves with no
			// music there.
			duration = Math.max(duration, fx.getMeasureDuration(inst, (short) 1));
			for (short layer = 0; layer < fx.getMaxLayers(); layer++)
			{
				// A layer that does not load is skipped without free; only a loaded layer is
				// freed.
				if (!tgf.load(InstrumentUsed.GLOBAL, slots[ii], (short) 1, layer, true))
				{
					continue;
				}
				int length = 0;
				for (int kk = 0; kk < tgf.getNumEntries(); kk++)
				{
					Entry entry = tgf.getEntry(kk);
					// Grace notes take no time in the measure, and voice-2 entries share their
					// layer's time, so adding them would overstate its length.
					if (!entry.isGraceNote() && !entry.isV2())
					{
						length += entry.getActdur();
					}
				}
				tgf.free();
				longest = Math.max(longest, length);
			}
		}
		// There is no pickup when no layer has music, or when the longest layer fills the measure.
		// In 4/4 with the longest layer one quarter long, the offset is three quarters.
		if (longest <= 0 || longest >= duration)
		{
			return 0;
		}
		return duration - longest;
	}

	/** The slots (1-based) of the score's staff list, from the top. */
	private short[] staffSlots()
	{
		InstrumentUsed used = new InstrumentUsed(fx);
		List slots = new ArrayList();
		for (short inci = 0; used.load(InstrumentUsed.GLOBAL, inci); inci++)
		{
			// Only entries with a staff are kept. The slot is the entry's index plus one, and the
			// list ends at the first entry that does not load.
			if (used.getInst() > 0)
			{
				slots.add(Short.valueOf((short) (inci + 1)));
			}
		}
		short[] result = new short[slots.size()];
		for (int ii = 0; ii < result.length; ii++)
		{
			result[ii] = ((Short) slots.get(ii)).shortValue();
		}
		return result;
	}

	/**
	 * The number of staves of the part that starts at a slot of the staff
	 * list: those of the group of staves that starts with its staff (see
	 * GroupSpec), else one.
	 *
	 * @param index the slot's index in slots
	 */
	private short partStaves(short[] slots, int index)
	{
		GroupSpec group = new GroupSpec(fx);
		short start = fx.slotToInst(slots[index]);
		// The walk stops at the first group whose first number is not GLOBAL, so only the score's
		// staff list is searched.
		for (short cmper = 0; group.next(InstrumentUsed.GLOBAL, cmper)
				&& group.getCmper1() == InstrumentUsed.GLOBAL; cmper = group.getCmper2())
		{
			if (group.getStartInst() == start)
			{
				short end = fx.instToSlot(group.getEndInst());
				int count = 0;
				// This counts on slots rising from the top, as staffSlots builds them. Every slot
				// up to the group's last staff joins the part, and the Math.max keeps at least the
				// starting staff when the group's end lies above it.
				while (index + count < slots.length && slots[index + count] <= end)
				{
					count++;
				}
				return (short) Math.max(1, count);
			}
		}
		return 1;
	}

	/**
	 * The score's header: work and identification from the document's file
	 * information, the page's scaling and size, and the first page's texts.
	 */
	private void appendHeader(Document doc, Element score)
	{
		Header header = new Header(fx, version);
		header.load();
		if (header.getTitle().length() > 0)
		{
			Element work = doc.createElement("work");
			work.appendChild(DomTools.createTextElement(doc, "work-title", header.getTitle()));
			score.appendChild(work);
		}

		Element identification = doc.createElement("identification");
		if (header.getComposer().length() > 0)
		{
			Element creator = DomTools.createTextElement(doc, "creator", header.getComposer());
			creator.setAttribute("type", "composer");
			identification.appendChild(creator);
		}
		if (header.getUserCopyright().length() > 0)
		{
			identification.appendChild(DomTools.createTextElement(doc, "rights", header.getUserCopyright()));
		}
		Element encoding = doc.createElement("encoding");
		// The date is the day of the export, so the same document exports differently on different
		// days.
		encoding.appendChild(DomTools.createTextElement(doc, "encoding-date",
				new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		if (header.getDescription().length() > 0)
		{
			encoding.appendChild(DomTools.createTextElement(doc, "encoding-description",
					header.getDescription()));
		}
		identification.appendChild(encoding);
		score.appendChild(identification);

		/* a staff is 40 tenths high */
		Element defaults = doc.createElement("defaults");
		Element scaling = doc.createElement("scaling");
		// This is the staff height in EVPUs on the page. A 96 EVPU staff is 1/3 inch, written as
		// 8.4667 mm. Locale.US keeps the decimal point a period in any default locale.
		double staffEvpus = Position.getEvpuScaledStaffHeight() * Position.getPageScalingFactor();
		scaling.appendChild(DomTools.createTextElement(doc, "millimeters",
				String.format(java.util.Locale.US, "%.4f", staffEvpus * MM_PER_EVPU)));
		scaling.appendChild(DomTools.createTextElement(doc, "tenths", STAFF_TENTHS));
		defaults.appendChild(scaling);
		PageSpec page = new PageSpec(fx);
		// Page layout is written only when page 1 loads with a positive size; the scaling is
		// always written.
		if (page.load((short) 1) && page.getHeight() > 0 && page.getWidth() > 0)
		{
			// This is EVPUs per tenth. With a 96 EVPU staff a tenth is 2.4 EVPUs, and an 11 inch
			// page of 3168 EVPUs is 1320 tenths high.
			double tenth = staffEvpus / STAFF_TENTHS;
			Element pageLayout = doc.createElement("page-layout");
			pageLayout.appendChild(DomTools.createTextElement(doc, "page-height",
					(int) Math.round(page.getHeight() / tenth)));
			pageLayout.appendChild(DomTools.createTextElement(doc, "page-width",
					(int) Math.round(page.getWidth() / tenth)));
			/* the top and right margins count from the page's top and right edges, inwards negative */
			Element margins = doc.createElement("page-margins");
			margins.setAttribute("type", "both");
			margins.appendChild(DomTools.createTextElement(doc, "left-margin", (int) Math.round(page.getMargLeft() / tenth)));
			// Negating turns the inward-negative right and top margins into positive MusicXML
			// margins.
			margins.appendChild(DomTools.createTextElement(doc, "right-margin", (int) Math.round(-page.getMargRight() / tenth)));
			margins.appendChild(DomTools.createTextElement(doc, "top-margin", (int) Math.round(-page.getMargTop() / tenth)));
			margins.appendChild(DomTools.createTextElement(doc, "bottom-margin", (int) Math.round(page.getMargBottom() / tenth)));
			pageLayout.appendChild(margins);
			defaults.appendChild(pageLayout);
		}
		score.appendChild(defaults);

		List credits = pageItems.getCredits(doc);
		for (int ii = 0; ii < credits.size(); ii++)
		{
			score.appendChild((Element) credits.get(ii));
		}
	}

	//----------------------------------------------------------------
	//	the measures
	//----------------------------------------------------------------

	/** The number of measures of the document. */
	short getMeasureCount()
	{
		return measureCount;
	}

	/** Makes a measure the one being written: its system and page are the current ones. */
	void setCurrentMeasure(short measure)
	{
		currentMeasure = measure;
	}

	private boolean isMeasure(short measure)
	{
		return measure >= 1 && measure <= measureCount;
	}

	public MeasureSpec getMeasureSpec(short measure)
	{
		if (!isMeasure(measure))
		{
			// A measure out of range gets a new, unloaded spec that is not kept.
			return new MeasureSpec(fx, version);
		}
		return measureSpecs[measure];
	}

	/** A measure's beat chart, read when first asked for. */
	public BeatChart getBeatChart(short measure)
	{
		if (!isMeasure(measure))
		{
			return new BeatChart(fx);
		}
		// Beat charts are loaded once and then shared by all parts.
		if (beatCharts[measure] == null)
		{
			beatCharts[measure] = new BeatChart(fx);
			beatCharts[measure].loadChart(measure);
		}
		return beatCharts[measure];
	}

	/** The system a measure is on. */
	public short getWhichSystem(short measure)
	{
		return isMeasure(measure) ? systemOfMeasure[measure] : 0;
	}

	/** The system of the measure being written. */
	public short getSystemNumber()
	{
		return getWhichSystem(currentMeasure);
	}

	/** The page of the measure being written. */
	public short getPageNumber()
	{
		return isMeasure(currentMeasure) ? pageOfMeasure[currentMeasure] : 0;
	}

	public boolean isFirstMeasureOnSystem(short measure)
	{
		return isMeasure(measure) && (measure == 1 || systemOfMeasure[measure - 1] != systemOfMeasure[measure]);
	}

	public boolean isLastMeasureOnSystem(int measure)
	{
		// measure + 1 is read only below the last measure, so it stays inside the array. The same
		// holds for measure - 1 above measure 1 in the other checks.
		return measure >= 1 && measure <= measureCount
				&& (measure == measureCount || systemOfMeasure[measure + 1] != systemOfMeasure[measure]);
	}

	/** Whether a measure is the first on its page. */
	public boolean isNewPage(short measure)
	{
		return isMeasure(measure) && (measure == 1 || pageOfMeasure[measure - 1] != pageOfMeasure[measure]);
	}

	public boolean isStartsMultimeasureRest(short measure)
	{
		return isMeasure(measure) && multimeasureRestEnd[measure] > 0;
	}

	/** Whether a measure is one of a multimeasure rest after its first. */
	public boolean isInMultimeasureRest(short measure)
	{
		// Only measures after a rest's first and before its stop count. A rest starting at 5 and
		// stopping before 9 holds 6, 7 and 8, but not 5 or 9. Each call scans from measure 1.
		for (short m = 1; m < measure && m <= measureCount; m++)
		{
			if (multimeasureRestEnd[m] > measure)
			{
				return true;
			}
		}
		return false;
	}

	/** The measure's width in tenths, 0 while no part has measured it. */
	public int getMeasureWidth(short measure)
	{
		return isMeasure(measure) ? measureWidths[measure] : 0;
	}

	public void setMeasureWidth(short measure, int width)
	{
		if (isMeasure(measure))
		{
			measureWidths[measure] = width;
		}
	}

	/** Where the measure starts on its page, in EVPUs; negative while not known. */
	public double getMeasureLeft(short measure)
	{
		return isMeasure(measure) ? measureLefts[measure] : -1.0;
	}

	public void setMeasureLeft(short measure, double left)
	{
		if (isMeasure(measure))
		{
			measureLefts[measure] = left;
		}
	}

	/** Where the last measure measured ends, in EVPUs; negative where not known. */
	public double getLastMeasureRight()
	{
		return lastMeasureRight;
	}

	public void setLastMeasureRight(double right)
	{
		lastMeasureRight = right;
	}

	/**
	 * The width of a measure's right barline in EVPUs, as the barlines of
	 * the measure being written give it (Barlines); 0 before they are made.
	 */
	public double getRightBarlineWidth(short measure)
	{
		return isMeasure(measure) ? rightBarlineWidths[measure] : 0.0;
	}

	public void setRightBarlineWidth(short measure, double width)
	{
		if (isMeasure(measure))
		{
			rightBarlineWidths[measure] = width;
		}
	}

	/** The layout the export writes with. */
	public Layout getLayout()
	{
		return layout;
	}

	/** How much shorter than its time signature the first measure's music is, in EDUs. */
	public int getPickupOffset()
	{
		return pickupOffset;
	}

	//----------------------------------------------------------------
	//	what the parts share
	//----------------------------------------------------------------

	/** A layer's options (0 the first layer). */
	public LayerPrefs getLayerPrefs(short layer)
	{
		if (layer < 0 || layer >= layerPrefs.length)
		{
			// A layer out of range gets new, unloaded options that are not kept.
			return new LayerPrefs(fx);
		}
		return layerPrefs[layer];
	}

	/** The articulations made so far, by articulation definition number. */
	public Map getArticulations()
	{
		return articulations;
	}

	/** The text expressions made so far (MusicText, by expression number as text), for notes and measures. */
	public Map getNoteTextExpressions()
	{
		return noteTextExpressions;
	}

	/** The texts placed on the pages. */
	public PageItems getPageItems()
	{
		return pageItems;
	}

	/** Notes that a tempo has been written. */
	public void setAnyTempo(boolean anyTempo)
	{
		// Once set, the flag stays set: false never clears it, and only loadScore resets it.
		this.anyTempo = this.anyTempo || anyTempo;
	}

	//----------------------------------------------------------------
	//	export settings
	//----------------------------------------------------------------

	/** Whether to write MusicXML 1.0. */
	public boolean isSaveToVersion1()
	{
		return saveToVersion1;
	}

	/** Whether grace notes are always slashed. */
	public boolean isAlwaysSlashGrace()
	{
		return alwaysSlashGrace;
	}

	/** Whether floating rests keep their place rather than follow their layer's rest offset. */
	public boolean isNoFloatRests()
	{
		return noFloatRests;
	}

	/** Whether secondary beams go on over rests. */
	public boolean isSecondaryBeamsOverRest()
	{
		return secondaryBeamsOverRest;
	}

	public Version getVersion()
	{
		return version;
	}
}
