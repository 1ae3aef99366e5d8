package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The items attached to a measure of one staff of a part, as MusicXML
 * elements: the measure's score expressions, its measure texts and the smart
 * shapes (hairpins, octave lines, trills, lines) attached to the measure
 * rather than to entries.
 * <p>
 * The items of a measure are read when the measure is first loaded; each
 * load then hands out the items up to the position of the entry the measure
 * has reached (all that are left at the end of the measure): directions to
 * put before the entry (those at the start of the measure before its first
 * entry), and notations for the entry.
 */
final class MeasureItems
{
	private final Pdk fx;
	private final PartToXml part;
	/** The staff of the part (0 for its first staff). */
	private final short staff;
	private final Version version;

	private final ArrayList startDirections = new ArrayList();
	private final ArrayList directions = new ArrayList();
	private final ArrayList notations = new ArrayList();

	/** The measure whose items are pending, 0 for none. */
	private short measure = 0;
	/** The items of the measure not handed out yet, by position. */
	private final List pending = new ArrayList();
	/** The numbers of the smart shapes attached to measures of the staff's instrument; read once. */
	private List shapes = null;
	/** The instrument the shapes were read for. */
	private short shapesInst = 0;

	/** An item at a position of the measure. */
	private static final class Item
	{
		/** Position in the measure, in EDUs. */
		final int edu;
		Element direction = null;
		Element notations = null;
		Element sound = null;

		Item(int edu)
		{
			this.edu = edu;
		}
	}

	/**
	 * @param part the part
	 * @param staff the staff of the part (0 for its first staff)
	 */
	public MeasureItems(Pdk fx, PartToXml part, short staff)
	{
		this.fx = fx;
		this.part = part;
		this.staff = staff;
		this.version = part.getVersion();
	}

	/** Directions to put before the staff's first entry of the measure (Elements). */
	public List getStartDirections()
	{
		return startDirections;
	}

	/** Directions (and sounds) to put at the current position (Elements). */
	public List getDirections()
	{
		return directions;
	}

	/** Notations elements for the entry at the current position (Elements). */
	public List getNotations()
	{
		return notations;
	}

	/**
	 * Hands out the items of a measure up to a position.
	 *
	 * @param doc the document to make the elements in
	 * @param measure the measure
	 * @param counter the position the measure has reached, in EDUs
	 * @param displayStaff the staff number the directions carry (0 for a part of one staff)
	 * @param metrics the layout of the measure on this staff, or null
	 * @param end true at the end of the measure: hand out all items left
	 * @return true where there is any item
	 */
	public boolean load(Document doc, short measure, int counter, int displayStaff, MeasureMetrics metrics,
			boolean end)
	{
		try
		{
			// Items are read only when the measure changes. this.measure is set after collect(),
			// so a read that throws is tried again on the next load.
			if (measure != this.measure)
			{
				collect(doc, measure, metrics);
				this.measure = measure;
			}
			// The three lists are reused and emptied on every load, so a caller must use what they
			// hold before it loads again.
			startDirections.clear();
			directions.clear();
			notations.clear();
			// The index moves on only past an item left for later; a removed item's place is taken
			// by the next one.
			for (int ii = 0; ii < pending.size();)
			{
				Item item = (Item) pending.get(ii);
				// Before the end, items after the position reached stay pending for a later entry.
				if (!end && item.edu > counter)
				{
					ii++;
					continue;
				}
				pending.remove(ii);
				handOut(item, counter, displayStaff);
			}
			return !startDirections.isEmpty() || !directions.isEmpty() || !notations.isEmpty();
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, "MeasureItems.load");
		}
	}

	/** Completes an item's elements at the position reached and adds them to the lists. */
	private void handOut(Item item, int counter, int displayStaff)
	{
		// Notations are handed out even for an item with no direction.
		if (item.notations != null)
		{
			notations.add(item.notations);
		}
		if (item.direction == null)
		{
			// A sound with no direction of its own goes out bare among the directions.
			if (item.sound != null)
			{
				directions.add(item.sound);
			}
			return;
		}
		// An item at the measure's start goes before the first entry with no offset, whatever
		// position was reached.
		boolean atStart = item.edu == 0;
		// The offset is the item's distance from the position reached: an item at 512 handed out
		// at 768 gets -256. At the end of the measure the offset may be positive.
		if (!atStart && item.edu != counter)
		{
			/* the direction lies before or after the entry it is put with */
			DomTools.insertOffset(item.direction, item.edu - counter, false, part);
		}
		DomTools.appendStaff(item.direction, displayStaff);
		if (item.sound != null)
		{
			item.direction.appendChild(item.sound);
		}
		if (atStart)
		{
			startDirections.add(item.direction);
		}
		else
		{
			directions.add(item.direction);
		}
	}

	/** Reads the items of a measure into the pending list, by position. */
	private void collect(Document doc, short measure, MeasureMetrics metrics)
	{
		pending.clear();
		// The staff's instrument is found by slot: the part's first slot plus the staff.
		short inst = fx.slotToInst((short) (part.getStartSlot() + staff));
		boolean version1 = part.getParent().isSaveToVersion1();
		BeatChart chart = part.getParent().getBeatChart(measure);
		int duration = fx.getMeasureDuration(inst, measure);
		// From FIN_2K4 on, the layout places and scales directions; before that, directions only
		// get above or below.
		MeasureMetrics useMetrics = version.GE(Version.FIN_2K4) ? metrics : null;

		/* score expressions */
		ScoreExpression expression = new ScoreExpression(fx, version);
		for (short inci = 0; expression.load(measure, inci); inci++)
		{
			if (!showsOn(expression, inst))
			{
				continue;
			}
			Item item = new Item(eduOf(expression.getPosadd(), chart, duration, metrics));
			MusicText text = null;
			// A shape expression gives text only where its shape is all text; otherwise only its
			// playback sound is kept.
			if (expression.isShapeObject())
			{
				ShapeExpression shapeExpression = new ShapeExpression(fx, version);
				if (!shapeExpression.load(expression.getDynumber()))
				{
					continue;
				}
				Shape shape = new Shape(fx);
				if (shape.load(shapeExpression.getShapedef()) && shape.isAllText())
				{
					text = new MusicText(fx, version);
					text.createXml(doc, shapeExpression, version1);
				}
				else
				{
					item.sound = shapeExpression.createPlayback(doc, version1);
				}
			}
			else
			{
				text = textExpression(doc, expression.getDynumber(), version1);
			}
			if (text != null)
			{
				// Text expressions are shared with the expressions on notes, so the elements are
				// deep-copied before handOut() changes them.
				item.direction = copy(text.getDirection());
				item.notations = copy(text.getNotations());
				item.sound = copy(text.getSound());
				// Font sizes are scaled for a resized staff, except where the text reports a fixed
				// portion.
				if (item.direction != null && useMetrics != null && useMetrics.isUseAdjustY()
						&& !text.isIncludesFixedPortion())
				{
					DomTools.scaleFontSize(item.direction, useMetrics.getAdjustY());
				}
			}
			// place() does nothing where the expression gave no direction (only a sound or
			// notations).
			place(item.direction, expression.getLineadd(), useMetrics);
			add(item);
		}

		/* measure texts */
		MeasureText measureText = new MeasureText(fx, version);
		for (short inci = 0; measureText.load(inst, measure, inci); inci++)
		{
			TextBlock block = new TextBlock(fx, version);
			if (!block.load(measureText.getBlock()))
			{
				continue;
			}
			MusicText text = new MusicText(fx, version);
			text.createXml(doc, block, version1);
			Item item = new Item(eduOf(measureText.getXdisp(), chart, duration, metrics));
			// This MusicText is made for this item alone, so its elements are used without
			// copying.
			item.direction = text.getDirection();
			item.notations = text.getNotations();
			place(item.direction, measureText.getYdisp(), useMetrics);
			add(item);
		}

		/* smart shapes attached to the measure */
		List numbers = shapesOf(inst);
		SmartShape shape = new SmartShape(fx, version);
		for (int ii = 0; ii < numbers.size(); ii++)
		{
			if (!shape.load(((Short) numbers.get(ii)).shortValue()))
			{
				continue;
			}
			// A shape that starts and ends in this measure adds both ends, the start first.
			if (shape.getStartMeas() == measure && shape.getStartInst() == inst)
			{
				addShapeEnd(doc, shape, false, useMetrics);
			}
			if (shape.getEndMeas() == measure && shape.getEndInst() == inst)
			{
				addShapeEnd(doc, shape, true, useMetrics);
			}
		}
	}

	/** Adds an item to the pending list after those at its position or before it. */
	private void add(Item item)
	{
		// An item with no elements is dropped, so every pending item hands something out.
		if (item.direction == null && item.notations == null && item.sound == null)
		{
			return;
		}
		// Positions stay rising, and items at one position keep the order they were read in. With
		// pending at 0, 512, 512, a new 512 goes last and a new 256 goes second.
		int ii = pending.size();
		while (ii > 0 && ((Item) pending.get(ii - 1)).edu > item.edu)
		{
			ii--;
		}
		pending.add(ii, item);
	}

	private static Element copy(Element element)
	{
		// A deep copy, so the shared original stays unchanged.
		return element == null ? null : (Element) element.cloneNode(true);
	}

	/**
	 * A text expression's MusicXML, made once for each expression of the
	 * score (shared with the expressions attached to notes, see
	 * FinaleToXml.getNoteTextExpressions()); null where it is missing.
	 */
	private MusicText textExpression(Document doc, short number, boolean version1)
	{
		Map made = part.getParent().getNoteTextExpressions();
		String key = Short.toString(number);
		MusicText text = (MusicText) made.get(key);
		// Only a loaded expression is stored, so a number that fails to load is tried again on
		// each call and gives null.
		if (text == null)
		{
			TextExpression expression = new TextExpression(fx, version);
			if (expression.load(number))
			{
				text = new MusicText(fx, version);
				text.createXml(doc, expression, version1);
				made.put(key, text);
			}
		}
		return text;
	}

	/**
	 * Whether a score expression shows on an instrument: the instrument its
	 * list names, or one of the staves of the staff list it names; an
	 * expression with no list shows on the score's top staff.
	 */
	private boolean showsOn(ScoreExpression expression, short inst)
	{
		// The top staff is the instrument in slot 1.
		short top = fx.slotToInst((short) 1);
		if (!expression.isListInst())
		{
			return inst == top;
		}
		// From FIN_2K8 on the list is a staff list; before that it is a list number.
		short list = version.GE(Version.FIN_2K8) ? expression.getStaffList() : expression.getListNum();
		if (list == inst)
		{
			return true;
		}
		short bottom = top;
		// The bottom staff is the last slot with an instrument; slotToInst() gives 0 past the last
		// one.
		for (short slot = 2; fx.slotToInst(slot) != 0; slot++)
		{
			bottom = fx.slotToInst(slot);
		}
		return new StaffListScore(fx).getInstSet(list, top, bottom).contains(inst);
	}

	/**
	 * The position in EDUs of a horizontal position in EVPUs from the measure's
	 * start: from the measure's beat chart, else in proportion to the
	 * measure's width; a position before the measure is its start.
	 */
	private static int eduOf(int evpu, BeatChart chart, int duration, MeasureMetrics metrics)
	{
		// Positions at or before the measure's start, and measures with no duration, map to 0.
		if (evpu <= 0 || duration <= 0)
		{
			return 0;
		}
		// The beat chart is used only where it places the measure's end past 0.
		if (chart != null && chart.closestEvpuFromEdu(duration) > 0)
		{
			/* the first position whose place is at or after the EVPUs */
			int low = 0;
			int high = duration;
			// This search over 0 to duration relies on the chart's EVPUs growing with the EDUs. A
			// position past the chart's end gives duration.
			while (low < high)
			{
				int middle = (low + high) / 2;
				if (chart.closestEvpuFromEdu(middle) < evpu)
				{
					low = middle + 1;
				}
				else
				{
					high = middle;
				}
			}
			// The EDU found is snapped by the chart's closestEdu().
			return chart.closestEdu(low);
		}
		if (metrics != null && metrics.getMeWidth() > 0)
		{
			// The product is taken as a double so it cannot overflow an int. 300 EVPUs in a
			// 1200-EVPU measure of 4096 EDUs gives 1024; the result never passes duration.
			return (int) Math.min(duration, Math.round((double) evpu * duration / metrics.getMeWidth()));
		}
		// With neither a chart nor a width, the item goes to the measure's start.
		return 0;
	}

	/**
	 * Places a direction above or below the staff by its vertical position
	 * (EVPUs up from the staff's top line); with the measure's layout, at
	 * that position (in tenths, as DomTools.addDirectionPosition() takes it).
	 */
	private static void place(Element direction, double evpuY, MeasureMetrics metrics)
	{
		if (direction == null)
		{
			return;
		}
		// A position at the top line (0) counts as above.
		DomTools.setPlacement(direction, evpuY >= 0 ? "above" : "below");
		if (metrics == null)
		{
			return;
		}
		// The staff's adjustment is applied first, for example 1.333 on a 75% staff, and then the
		// value is turned into tenths.
		DomTools.addDirectionPosition(direction, 0,
				(int) Math.round(evpuY * metrics.getAdjustY() / Position.defaultEvpuFactor), false);
	}

	//----------------------------------------------------------------
	//	smart shapes
	//----------------------------------------------------------------

	/** The numbers of the smart shapes attached to measures (not entries) that start or end on an instrument. */
	private List shapesOf(short inst)
	{
		// The list is read once for an instrument and kept across its measures; a different
		// instrument rereads it.
		if (shapes != null && shapesInst == inst)
		{
			return shapes;
		}
		shapes = new ArrayList();
		shapesInst = inst;
		SmartShape shape = new SmartShape(fx, version);
		short number = 0;
		// The loop stops once next() no longer gives a higher number, so a search that does not
		// advance cannot loop forever.
		while (shape.next(number, Short.MAX_VALUE) && shape.getCmper() > number)
		{
			number = shape.getCmper();
			// Entry-based shapes are left out; they go with their entries.
			if (!shape.isEntryBased() && (shape.getStartInst() == inst || shape.getEndInst() == inst))
			{
				shapes.add(Short.valueOf(number));
			}
		}
		return shapes;
	}

	/**
	 * Adds the start or the end of a smart shape: a wedge, an octave shift, a
	 * bracket or dashes (with a custom line's text), or a trill's wavy line.
	 */
	private void addShapeEnd(Document doc, SmartShape shape, boolean end, MeasureMetrics metrics)
	{
		// A negative EDU is taken as the measure's start.
		Item item = new Item(Math.max(0, end ? shape.getEndEduEntry() : shape.getStartEduEntry()));
		// MusicXML number levels run from 1 to 6, so shape 13 gets 2. Shapes whose numbers differ
		// by 6 share a level.
		String number = Integer.toString(shape.getCmper() % 6 + 1);
		String type = end ? "stop" : "start";
		Element symbol = null;
		String placement = "above";
		switch (shape.getShapeType())
		{
		case SmartShape$Preset.CRESC:
		case SmartShape$Preset.DECRESC:
			symbol = doc.createElement("wedge");
			symbol.setAttribute("type", end ? "stop"
					: shape.getShapeType() == SmartShape$Preset.CRESC ? "crescendo" : "diminuendo");
			// Wedges go below the staff; every other shape stays above unless set here.
			placement = "below";
			break;
		case SmartShape$Preset.OCTAVE_UP:
		case SmartShape$Preset.OCTAVE_DOWN:
		case SmartShape$Preset.TWO_OCTAVE_UP:
		case SmartShape$Preset.TWO_OCTAVE_DOWN:
			symbol = octaveShift(doc, shape.getShapeType(), end);
			// An octave-down shape (type up) goes below the staff.
			placement = symbol.getAttribute("type").equals("up") ? "below" : "above";
			break;
		case SmartShape$Preset.TRILL:
		case SmartShape$Preset.TRILL_EXT:
			item.notations = doc.createElement("notations");
			Element ornaments = doc.createElement("ornaments");
			item.notations.appendChild(ornaments);
			// Only a trill's start shows the trill mark. A trill extension, and every end, carries
			// just the wavy line.
			if (!end && shape.getShapeType() == SmartShape$Preset.TRILL)
			{
				ornaments.appendChild(doc.createElement("trill-mark"));
			}
			Element wavyLine = doc.createElement("wavy-line");
			wavyLine.setAttribute("type", type);
			wavyLine.setAttribute("number", number);
			ornaments.appendChild(wavyLine);
			add(item);
			return;
		case SmartShape$Preset.SMART_LINE:
			addCustomLineEnd(doc, shape, end, item, number, metrics);
			return;
		default:
			symbol = line(doc, shape.getShapeType(), end);
			if (symbol == null)
			{
				/* slurs, glissandos, bends and lyric lines belong to entries */
				return;
			}
			break;
		}
		symbol.setAttribute("number", number);
		item.direction = doc.createElement("direction");
		DomTools.setPlacement(item.direction, placement);
		Element directionType = doc.createElement("direction-type");
		item.direction.appendChild(directionType);
		directionType.appendChild(symbol);
		if (metrics != null)
		{
			double y = end ? Position.endDefaultY(shape, metrics) : Position.startDefaultY(shape, metrics);
			DomTools.addDefaultY(symbol, y);
		}
		add(item);
	}

	/** An octave shift: an octave (two) up sounds higher and shows the notes down. */
	private static Element octaveShift(Document doc, short shapeType, boolean end)
	{
		Element shift = doc.createElement("octave-shift");
		boolean up = shapeType == SmartShape$Preset.OCTAVE_UP || shapeType == SmartShape$Preset.TWO_OCTAVE_UP;
		shift.setAttribute("type", end ? "stop" : up ? "down" : "up");
		boolean two = shapeType == SmartShape$Preset.TWO_OCTAVE_UP || shapeType == SmartShape$Preset.TWO_OCTAVE_DOWN;
		shift.setAttribute("size", two ? "15" : "8");
		return shift;
	}

	/**
	 * The bracket of a preset line, with the hooks of its ends (up, down or
	 * none), or the dashes of a plain dashed line; null for a shape that is no
	 * line.
	 */
	private static Element line(Document doc, short shapeType, boolean end)
	{
		boolean dashed;
		String start;
		String stop;
		switch (shapeType)
		{
		// A plain dashed line becomes dashes, which carry no hooks.
		case SmartShape$Preset.DASH_LINE:
			Element dashes = doc.createElement("dashes");
			dashes.setAttribute("type", end ? "stop" : "start");
			return dashes;
		case SmartShape$Preset.SOLID_LINE:
			dashed = false; start = "none"; stop = "none"; break;
		case SmartShape$Preset.SOLID_LINE_UP:
			dashed = false; start = "none"; stop = "up"; break;
		case SmartShape$Preset.SOLID_LINE_DOWN:
			dashed = false; start = "none"; stop = "down"; break;
		case SmartShape$Preset.SOLID_LINE_UP2:
			dashed = false; start = "up"; stop = "up"; break;
		case SmartShape$Preset.SOLID_LINE_DOWN2:
			dashed = false; start = "down"; stop = "down"; break;
		case SmartShape$Preset.SOLID_LINE_UP_LEFT:
			dashed = false; start = "up"; stop = "none"; break;
		case SmartShape$Preset.SOLID_LINE_DOWN_LEFT:
			dashed = false; start = "down"; stop = "none"; break;
		case SmartShape$Preset.SOLID_LINE_UP_DOWN:
			dashed = false; start = "up"; stop = "down"; break;
		case SmartShape$Preset.SOLID_LINE_DOWN_UP:
			dashed = false; start = "down"; stop = "up"; break;
		case SmartShape$Preset.DASH_LINE_UP:
			dashed = true; start = "none"; stop = "up"; break;
		case SmartShape$Preset.DASH_LINE_DOWN:
			dashed = true; start = "none"; stop = "down"; break;
		case SmartShape$Preset.DASH_LINE_UP2:
			dashed = true; start = "up"; stop = "up"; break;
		case SmartShape$Preset.DASH_LINE_DOWN2:
			dashed = true; start = "down"; stop = "down"; break;
		case SmartShape$Preset.DASH_LINE_UP_LEFT:
			dashed = true; start = "up"; stop = "none"; break;
		case SmartShape$Preset.DASH_LINE_DOWN_LEFT:
			dashed = true; start = "down"; stop = "none"; break;
		case SmartShape$Preset.DASH_LINE_UP_DOWN:
			dashed = true; start = "up"; stop = "down"; break;
		case SmartShape$Preset.DASH_LINE_DOWN_UP:
			dashed = true; start = "down"; stop = "up"; break;
		default:
			return null;
		}
		Element bracket = doc.createElement("bracket");
		bracket.setAttribute("type", end ? "stop" : "start");
		// The start takes the hook of the line's left end, the stop the hook of its right end.
		bracket.setAttribute("line-end", end ? stop : start);
		bracket.setAttribute("line-type", dashed ? "dashed" : "solid");
		return bracket;
	}

	/**
	 * The start or end of a custom line: its text at that end (words) and a
	 * bracket of its line type and end hooks.
	 */
	private void addCustomLineEnd(Document doc, SmartShape shape, boolean end, Item item, String number,
			MeasureMetrics metrics)
	{
		CustomLineDefinition line = new CustomLineDefinition(fx, version);
		// A line whose definition fails to load adds nothing.
		if (!line.load(shape.getSsLineStyleID()))
		{
			return;
		}
		MusicText text = new MusicText(fx, version);
		text.createXml(doc, line, end);
		item.direction = copy(text.getDirection());
		// A line with no text at this end still needs a direction to hold its bracket.
		if (item.direction == null)
		{
			item.direction = doc.createElement("direction");
		}
		DomTools.setPlacement(item.direction, "above");
		Element bracket = doc.createElement("bracket");
		bracket.setAttribute("type", end ? "stop" : "start");
		bracket.setAttribute("number", number);
		String lineEnd = line.getXmlLineEnd(end, text.getName());
		// An empty line end is written as none; an empty line type leaves the attribute out.
		bracket.setAttribute("line-end", lineEnd.length() > 0 ? lineEnd : "none");
		String lineType = line.getXmlLineType();
		if (lineType.length() > 0)
		{
			bracket.setAttribute("line-type", lineType);
		}
		if (metrics != null)
		{
			double y = end ? Position.endDefaultY(shape, line, metrics) : Position.startDefaultY(shape, line, metrics);
			DomTools.addDefaultY(bracket, y);
		}
		Element directionType = doc.createElement("direction-type");
		directionType.appendChild(bracket);
		/* the text is read before the line starts and after it ends */
		if (end)
		{
			// At the end the bracket goes before the text. With no text, firstType is null and
			// insertBefore() appends.
			Node firstType = item.direction.getFirstChild();
			item.direction.insertBefore(directionType, firstType);
		}
		else
		{
			item.direction.appendChild(directionType);
		}
		add(item);
	}
}
