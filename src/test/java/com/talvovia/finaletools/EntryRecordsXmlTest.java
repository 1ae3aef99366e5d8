/*
 * Builds records in a fresh in-memory Pdk and elements in a blank DOM document, then checks what
 * the export classes write. It covers a chord symbol's root and bass spelling against a key, the
 * beam count left by a secondary beam break, and a fermata written inverted when flipped. Each
 * test makes its own Pdk and setUp rebuilds the document, so nothing carries from one test to the
 * next.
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

public class EntryRecordsXmlTest {

	private Document doc;

	@Before
	public void setUp() throws Exception {
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		/* the hidden tables' element names are empty, as in the export */
		doc.setStrictErrorChecking(false);
	}

	/**
	 * Follows a slash-separated path one level at a time, taking the first direct child element
	 * with each name. A step with no match returns null at once, so a missing element ends the
	 * walk with null rather than an exception inside the loop.
	 */
	private static Element child(Element e, String path) {
		for (String name : path.split("/")) {
			Element found = null;
			for (Node n = e.getFirstChild(); n != null && found == null; n = n.getNextSibling())
				if (n instanceof Element && n.getNodeName().equals(name))
					found = (Element) n;
			e = found;
			if (e == null)
				return null;
		}
		return e;
	}

	@Test
	public void chordWithASuffixIsSpeltInThePartsKey() {
		Pdk fx = new Pdk();
		short font = FontInfo.createNewFont(fx, "Times", "", (short) 0);
		String text = "m7";
		// Each character becomes its own ChordSuffix record under cmper 2 with its index as inci,
		// so "m7" gives incis 0 and 1.
		for (int i = 0; i < text.length(); i++) {
			ChordSuffix record = new ChordSuffix(fx);
			record.setSymbol((short) text.charAt(i));
			record.setFont(font);
			assertTrue(record.create((short) 2, (short) i));
		}
		PartToXml part = new PartToXml(fx, new FinaleToXml(fx), doc, doc.createElement("score-part"),
				doc.createElement("part"), (short) 1, (short) 1, (short) 1);
		// The single flat is what the scale numbers below are read against: step 3 comes out as B
		// with alter -1, while A needs its own lowering.
		Element key = doc.createElement("key");
		key.appendChild(DomTools.createTextElement(doc, "fifths", -1));
		part.setKey(key);

		Chord chord = new Chord(fx, Version.FIN_2K8);
		chord.setRootScaleNum(3); // the fourth step of F major: B flat
		chord.setAltBassScaleNum(2); // A, lowered: A flat
		chord.setAltBassAlter(-1);
		chord.setShowRoot(true);
		chord.setShowSuffix(true);
		chord.setShowAltBass(true);
		// Suffix 2 is the cmper the suffix records above were created under.
		chord.setSuffix((short) 2);
		Element harmony = chord.createXml(doc, part, (short) 1, 1, null);

		assertEquals("B", child(harmony, "root/root-step").getTextContent());
		assertEquals("-1", child(harmony, "root/root-alter").getTextContent());
		assertEquals("A", child(harmony, "bass/bass-step").getTextContent());
		assertEquals("-1", child(harmony, "bass/bass-alter").getTextContent());
	}

	@Test
	public void secondaryBeamBreakKeepsTheBeamsBeforeIt() {
		Pdk fx = new Pdk();
		Entry entry = new Entry(7);
		SecondaryBeamBreakMods.add(fx, entry, 1);
		assertTrue(entry.isSecondaryBeam());
		// With the break stored for entry 7, getBeams keeps 1 of its 3 beams.
		assertEquals(1, SecondaryBeamBreakMods.getBeams(fx, 7, 3));
		/* an entry without a break keeps all its beams */
		assertEquals(3, SecondaryBeamBreakMods.getBeams(fx, 8, 3));
	}

	@Test
	public void fermataDefinitionIsWrittenInvertedWhenFlipped() {
		Pdk fx = new Pdk();
		DefaultFontPrefs font = new DefaultFontPrefs(fx, Version.FIN_2K8);
		Articulation imported = new Articulation(fx, Version.FIN_2K8);
		assertTrue(imported.createDefinition("fermata", font, Version.FIN_2K8));
		assertFalse(new Articulation(fx, Version.FIN_2K8).createDefinition("no-such-mark", font, Version.FIN_2K8));

		Articulation exported = new Articulation(fx, Version.FIN_2K8);
		// Reads record 1 back from the same Pdk that createDefinition wrote into, so the main name
		// below comes from the imported definition.
		exported.loadFromFinale(doc, (short) 1);
		assertEquals("fermata upright", exported.getMainName());
		// Set before loadXml, so the written element can be compared against the inverted glyph.
		exported.setFlipped(true);
		Element notations = doc.createElement("notations");
		exported.loadXml(notations, 1, (short) 1, "below");
		/* the inverted glyph's element, as MusicChar makes it (its names are hidden) */
		Element fermata = (Element) notations.getFirstChild();
		Element inverted = MusicChar.create(fx, doc, 'u', "").getElement();
		assertEquals(inverted.getTagName(), fermata.getTagName());
		assertEquals(inverted.getTextContent(), fermata.getTextContent());
		assertNull(exported.getAccidentalMark());
	}
}
