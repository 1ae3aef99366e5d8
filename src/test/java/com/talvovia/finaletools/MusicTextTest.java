/*
 * Checks how MusicText turns Finale text, mostly text expressions built in an empty Pdk, into
 * MusicXML direction, notations and sound elements. Most tests go through expression(), which
 * stores a TextExpression, converts it with createXml into the shared DOM document and returns the
 * MusicText so its getters can be read. shape() then flattens a direction into a one-line outline
 * that can be compared as a string. setUp gives every test a new Pdk and document and resets the
 * static page scaling.
 */
package com.talvovia.finaletools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MusicTextTest {

	/**
	 * A fresh, empty Pdk for each test, so fonts and expressions added by one test never reach
	 * another.
	 */
	private Pdk fx;
	private Document doc;

	@Before
	public void setUp() throws Exception {
		fx = new Pdk();
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		/* DomTools' attribute names are empty, as in the export */
		doc.setStrictErrorChecking(false);
		// Position keeps its scaling factor in static state, and other tests change it
		// (PositionScalingTest leaves 0.8 or sets 0.4); the expected size "12" below relies on it
		// being 1.0.
		Position.setPageScalingFactor(1.0);
	}

	/** A 2008 text expression of this text, made into MusicXML. */
	private MusicText expression(String text, boolean version1) {
		TextExpression expression = new TextExpression(fx, Version.FIN_2K8);
		expression.setText(text);
		// Empty encoding and enclosure with left justification; addDirection stores the expression
		// in fx and must report success before createXml can convert it.
		assertTrue(expression.addDirection("", null, "", "left", (short) 0));
		MusicText musicText = new MusicText(fx, Version.FIN_2K8);
		// The boolean asks for MusicXML 1.0 output, which changes how some marks come out (see
		// "pf" below).
		musicText.createXml(doc, expression, version1);
		return musicText;
	}

	/** The element names and texts of an element's content, e.g. "direction-type(dynamics(mf))". */
	private static String shape(Element element) {
		StringBuilder sb = new StringBuilder();
		// Walks only the direct children and recurses into any child that has its own children;
		// text nodes are quoted, element names left bare and siblings separated by one space, so a
		// dynamics element holding empty sfz and p elements reads "dynamics(sfz p)".
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (sb.length() > 0)
				sb.append(' ');
			if (child.getNodeType() == Node.TEXT_NODE) {
				sb.append('"').append(child.getNodeValue()).append('"');
			} else {
				sb.append(child.getNodeName());
				// The cast to Element relies on text nodes never having children.
				if (child.hasChildNodes())
					sb.append('(').append(shape((Element) child)).append(')');
			}
		}
		return sb.toString();
	}

	@Test
	public void textOfDynamicMarksIsDynamicsAndOtherTextIsWords() {
		// The doubled space between the marks does not survive: both the dynamics outline and
		// getName show a single space.
		MusicText marks = expression("sfz  p", false);
		assertEquals("direction-type(dynamics(sfz p))", shape(marks.getDirection()));
		assertEquals("sfz p", marks.getName());

		MusicText words = expression("cresc. poco", false);
		assertEquals("direction-type(words(\"cresc. poco\"))", shape(words.getDirection()));
		// Plain words give neither a notations nor a sound element.
		assertNull(words.getNotations());
		assertNull(words.getSound());

		// a mark MusicXML 1.0 lacks stays words there
		assertEquals("direction-type(dynamics(pf))", shape(expression("pf", false).getDirection()));
		// With the version1 flag set, the same "pf" becomes words.
		assertEquals("direction-type(words(\"pf\"))", shape(expression("pf", true).getDirection()));
	}

	@Test
	public void caretCommandsSplitTheWordsByFontAndEffects() {
		// The first font created in the empty Pdk gets number 1, which ^font(Times) can then find.
		assertEquals(1, FontInfo.createNewFont(fx, "Times", "", (short) 0));
		MusicText text = expression("^font(Times)^size(12)Allegro ^nfx(65)a^^b", false);
		Element direction = text.getDirection();
		// ^nfx(65) starts a second words run, and the doubled caret in "a^^b" comes out as one
		// literal caret.
		assertEquals("direction-type(words(\"Allegro \") words(\"a^b\"))", shape(direction));
		Element first = (Element) direction.getElementsByTagName("words").item(0);
		Element second = (Element) direction.getElementsByTagName("words").item(1);
		assertEquals("Times", first.getAttribute("font-family"));
		/* DomTools.addFontSize() writes the size */
		assertEquals("12", first.getAttribute(""));
		assertFalse(first.hasAttribute("font-weight"));
		// Only the run after ^nfx(65) is bold; the first run has no font-weight attribute at all.
		assertEquals("bold", second.getAttribute("font-weight"));
		// the second run's size is absolute (efx 64): a fixed portion
		assertTrue(text.isIncludesFixedPortion());
		// A size command alone, with no effects command, leaves no fixed portion.
		assertFalse(expression("^size(12)Allegro", false).isIncludesFixedPortion());
	}

	@Test
	public void musicFontCharactersBecomeWhatTheFontNamesThem() {
		// an unknown font name is font 0, the document's music font
		MusicText text = expression("^font(Music)U%F", false);
		// the fermata's element is the one MusicChar makes of the font's name for it (names hidden)
		assertTrue(text.getNotations().getFirstChild().isEqualNode(MusicChar.create(fx, doc, 'U', "").getElement()));
		// The other two characters each become their own direction-type, in the order written,
		// while the fermata goes to notations.
		assertEquals("direction-type(segno) direction-type(dynamics(mf))", shape(text.getDirection()));

		// a beat unit and "= number" make a metronome mark, in parentheses here; its
		// beat unit is MusicChar's, whose table of units is hidden
		MusicText tempo = expression("Allegro (^font(Music)q = 120)", false);
		assertEquals("direction-type(words(\"Allegro \")) direction-type(metronome(per-minute(\"120\")))",
				shape(tempo.getDirection()));
		Element metronome = (Element) tempo.getDirection().getElementsByTagName("metronome").item(0);
		// The parentheses in the text do not come back as words; they survive only as this
		// attribute.
		assertEquals("yes", metronome.getAttribute("parentheses"));
	}

	@Test
	public void tempoPlaybackIsASound() {
		TextExpression expression = new TextExpression(fx, Version.FIN_2K8);
		expression.setText("Presto");
		// With TEMPO playback, the expression's value is written as the sound element's tempo
		// attribute.
		expression.setPlaybackType(Expression$PlaybackType.TEMPO);
		expression.setValue((short) 152);
		assertTrue(expression.addDirection("", null, "", "center", (short) 0));
		MusicText text = new MusicText(fx, Version.FIN_2K8);
		text.createXml(doc, expression, false);
		assertEquals("152", text.getSound().getAttribute("tempo"));
		Element words = (Element) text.getDirection().getElementsByTagName("words").item(0);
		// The justify passed to addDirection ends up on the words element.
		assertEquals("center", words.getAttribute("justify"));
	}

	@Test
	public void aCustomLineHasTheTextOfTheEndAsked() {
		// Both texts are stored as smart-shape raw texts numbered 1 and 2, the ids that the line's
		// left start and right end refer to.
		RawText left = new RawText(fx, Version.FIN_2K8, Extag.TX_SMART_SHAPE);
		left.setText("rit.");
		assertTrue(left.create((short) 1));
		RawText right = new RawText(fx, Version.FIN_2K8, Extag.TX_SMART_SHAPE);
		right.setText("a tempo");
		assertTrue(right.create((short) 2));
		CustomLineDefinition line = new CustomLineDefinition(fx, Version.FIN_2K8);
		line.setLeftStartTextID((short) 1);
		line.setRightEndTextID((short) 2);
		MusicText text = new MusicText(fx, Version.FIN_2K8);
		// With the flag false the name is the left start text; with it true, the name is the right
		// end text.
		text.createXml(doc, line, false);
		assertEquals("rit.", text.getName());
		text.createXml(doc, line, true);
		assertEquals("a tempo", text.getName());
		// An end text id of 0 leaves no text: the name is empty and no direction is made.
		line.setRightEndTextID((short) 0);
		text.createXml(doc, line, true);
		assertEquals("", text.getName());
		assertNull(text.getDirection());
	}

	@Test
	public void jazzFontTextKeepsItsPlainCharacters() {
		// stripJazzText drops the degree sign and the increment sign; the extended form keeps ø,
		// turns the no-break space into a plain space, and drops the increment sign and the soft
		// hyphen.
		assertEquals("m7b5", MusicText.stripJazzText("m7\u00B0b5\u2206"));
		assertEquals("m7\u00F8 5", MusicText.stripJazzTextExtended("m7\u00F8\u00A05\u2206\u00AD"));
	}
}
