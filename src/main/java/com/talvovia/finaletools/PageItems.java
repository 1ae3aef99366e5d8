package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The texts placed on the pages (titles, credits, page headers): those of
 * the first page are the score's credits; those of a later page become
 * directions of the first measure on that page, at their place on the page.
 */
final class PageItems
{
	/**
	 * The index of each name is the PageText$Align value: LEFT, CENTER and RIGHT are 0, 1, 2, and
	 * TOP, MIDDLE and BOTTOM are 0, 1, 2.
	 */
	private static final String[] HORIZONTAL = { "left", "center", "right" };
	private static final String[] VERTICAL = { "top", "middle", "bottom" };

	private final Pdk fx;
	private final Version version;
	private final boolean version1;

	/** The pages whose texts have been placed in a measure. */
	private final Set placedPages = new HashSet();

	/** A page text's text and where it lies on its page. */
	private static final class Placed
	{
		/** The text's direction (its words). */
		Element direction;
		/** The text as it reads. */
		String name;
		/** Where the text lies, in EVPUs from the page's left and bottom edges. */
		double x;
		double y;
		String justify;
		String halign;
		String valign;
	}

	/**
	 * @param version1 true to write MusicXML 1.0
	 */
	public PageItems(Pdk fx, Version version, boolean version1)
	{
		this.fx = fx;
		this.version = version;
		this.version1 = version1;
	}

	/**
	 * The texts of the first page as MusicXML credit elements, for the score's
	 * header.
	 */
	public List getCredits(Document doc)
	{
		try
		{
			List credits = new ArrayList();
			// Page 1's texts always become credits, never directions.
			List texts = textsOn(doc, (short) 1);
			for (int ii = 0; ii < texts.size(); ii++)
			{
				Placed text = (Placed) texts.get(ii);
				Element credit = doc.createElement("credit");
				credit.setAttribute("page", "1");
				List words = words(text.direction);
				// A text without words elements still gets one credit-words, made from its text as
				// it reads.
				if (words.isEmpty())
				{
					Element creditWords = DomTools.createTextElement(doc, "credit-words", text.name);
					words.add(creditWords);
				}
				for (int jj = 0; jj < words.size(); jj++)
				{
					// renameNode returns the renamed node, which may be a new one; appending it to
					// the credit moves it out of the direction.
					Element creditWords = (Element) doc.renameNode((Node) words.get(jj), null, "credit-words");
					// Only the first credit-words carries the place and alignments; the later ones
					// follow it.
					if (jj == 0)
					{
						DomTools.addDefaultX(creditWords, text.x);
						DomTools.addDefaultY(creditWords, text.y);
						creditWords.setAttribute("justify", text.justify);
						creditWords.setAttribute("halign", text.halign);
						creditWords.setAttribute("valign", text.valign);
					}
					credit.appendChild(creditWords);
				}
				credits.add(credit);
			}
			return credits;
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, "PageItems.getCredits");
		}
	}

	/** Whether a page after the first has texts not yet placed in a measure. */
	public boolean anyPageItems(short page)
	{
		try
		{
			// Page 1 never has page items, and a page already placed answers false, so no page's
			// texts are placed twice.
			if (page <= 1 || placedPages.contains(Short.valueOf(page)))
			{
				return false;
			}
			PageText pageText = new PageText(fx, version);
			short cmper = 0;
			short inci = -1;
			// Walks every page text, each call going on from the cmper and inci last found; it
			// stops at the first text shown on the page.
			while (pageText.next(cmper, inci))
			{
				cmper = pageText.getCmper();
				inci = pageText.getInci();
				if (isOn(pageText, page))
				{
					return true;
				}
			}
			return false;
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, "PageItems.anyPageItems");
		}
	}

	/**
	 * Places the texts of a page in the first measure laid out on it, at their
	 * place relative to the measure's left edge and its staff's top line.
	 *
	 * @param left the measure's left edge, in EVPUs from the page's left edge
	 * @param metrics the layout of the measure, whose top staff line gives the height
	 */
	public void checkPage(short page, Element measure, int displayStaff, double left, MeasureMetrics metrics)
	{
		// The measure's top is its top staff line scaled by the measure's vertical reduction.
		checkPage(page, measure, displayStaff, left, metrics.getFipTopStaffLine() * metrics.getYReduction());
	}

	/**
	 * Places the texts of a page in the first measure laid out on it, at their
	 * place relative to the measure's left edge and top.
	 *
	 * @param left the measure's left edge, in EVPUs from the page's left edge
	 * @param top the measure's top, in EVPUs from the page's bottom edge
	 */
	public void checkPage(short page, Element measure, int displayStaff, double left, double top)
	{
		try
		{
			if (!anyPageItems(page))
			{
				return;
			}
			// Marked before the texts are added, so a later call for this page returns at once.
			placedPages.add(Short.valueOf(page));
			Document doc = measure.getOwnerDocument();
			List texts = textsOn(doc, page);
			for (int ii = 0; ii < texts.size(); ii++)
			{
				Placed text = (Placed) texts.get(ii);
				// A text without a direction has nothing to place in a measure; on page 1 its name
				// still becomes a credit.
				if (text.direction == null)
				{
					continue;
				}
				Element direction = text.direction;
				// The height relative to the measure's top: e.g. a text at 3000 over a top at 2800
				// gives 200, placed above; any negative value is below.
				double y = text.y - top;
				DomTools.setPlacement(direction, y >= 0 ? "above" : "below");
				Element directionType = DomTools.getFirstChild(direction, "direction-type", true);
				Element first = directionType == null ? null : DomTools.getFirstChild(directionType);
				if (first != null)
				{
					// Horizontal place relative to the measure's left edge, in the same EVPUs as
					// the page.
					DomTools.addDefaultX(first, text.x - left);
					DomTools.addDefaultY(first, y);
					if (first.getTagName().equals("words"))
					{
						first.setAttribute("justify", text.justify);
					}
					// halign and valign are left off when writing MusicXML 1.0.
					if (!version1)
					{
						first.setAttribute("halign", text.halign);
						first.setAttribute("valign", text.valign);
					}
				}
				// The direction goes on the given staff and at the measure's end, after its notes.
				DomTools.appendStaff(direction, displayStaff);
				measure.appendChild(direction);
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, "PageItems.checkPage");
		}
	}

	/**
	 * Whether a page text shows on a page: the text of its page, or a text
	 * of no page (cmper 0) over a range of pages (an end of 0: to the last).
	 */
	private static boolean isOn(PageText pageText, short page)
	{
		if (pageText.getCmper() != 0)
		{
			return pageText.getCmper() == page;
		}
		// A text with a page number shows only on that page; one with none shows from startPage
		// on, to endPage or, with 0, to the last page: e.g. start 2 and end 0 cover every page
		// from 2.
		return pageText.getStartPage() <= page && (pageText.getEndPage() == 0 || page <= pageText.getEndPage());
	}

	/** The texts on a page, with their directions and places. */
	private List textsOn(Document doc, short page)
	{
		List texts = new ArrayList();
		double width = 0;
		double height = 0;
		PageSpec pageSpec = new PageSpec(fx);
		// Where the page cannot be loaded, its size stays 0 and every place is just the text's
		// offset from the bottom-left corner.
		if (pageSpec.load(page))
		{
			width = pageSpec.getWidth();
			height = pageSpec.getHeight();
		}
		PageText pageText = new PageText(fx, version);
		short cmper = 0;
		short inci = -1;
		while (pageText.next(cmper, inci))
		{
			cmper = pageText.getCmper();
			inci = pageText.getInci();
			if (!isOn(pageText, page))
			{
				continue;
			}
			TextBlock block = new TextBlock(fx, version);
			if (!block.load(pageText.getBlock()))
			{
				continue;
			}
			MusicText musicText = new MusicText(fx, version);
			musicText.createXml(doc, block, version1);
			// Texts that read as empty are skipped on every page.
			if (musicText.getName().length() == 0)
			{
				continue;
			}
			Placed text = new Placed();
			text.direction = musicText.getDirection();
			text.name = musicText.getName();
			/* the place is aligned to the page's edges or middle */
			text.x = pageText.getXdisp() + width * pageText.getHPos() / 2.0;
			// BOTTOM minus vPos counts half heights up from the bottom edge: TOP on a page 3000
			// high puts the point at 3000 plus ydisp, BOTTOM at ydisp.
			text.y = pageText.getYdisp() + height * (PageText$Align.BOTTOM - pageText.getVPos()) / 2.0;
			text.justify = name(HORIZONTAL, pageText.getJustify());
			text.halign = name(HORIZONTAL, pageText.getHPos());
			text.valign = name(VERTICAL, pageText.getVPos());
			texts.add(text);
		}
		return texts;
	}

	private static String name(String[] names, short value)
	{
		// A value outside the names, negative ones included, falls back to the first name: left or
		// top.
		return value >= 0 && value < names.length ? names[value] : names[0];
	}

	/** The words elements of a direction. */
	private static List words(Element direction)
	{
		List words = new ArrayList();
		if (direction != null)
		{
			// Finds words at any depth, in document order.
			NodeList list = direction.getElementsByTagName("words");
			for (int ii = 0; ii < list.getLength(); ii++)
			{
				words.add(list.item(ii));
			}
		}
		return words;
	}
}
