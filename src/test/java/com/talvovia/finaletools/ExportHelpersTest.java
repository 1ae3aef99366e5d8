/*
 * Exercises export helpers on detached DOM elements: Beaming's beam and hook children, Placement's
 * above or below choice, Transpose's octave-down step, DomTools.addNotations merging, and Pitch's
 * default rest offset. Note elements are built up front and their beams read back as compact
 * "number:value" strings, so one assertion checks a whole note. Only the document is shared, and
 * setUp rebuilds it for each test.
 */
package com.talvovia.finaletools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExportHelpersTest {

	private Document doc;

	@Before
	public void setUp() throws Exception {
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		/* DomTools' element names are empty, as in the export */
		doc.setStrictErrorChecking(false);
	}

	/** The beams of a note as "number:value" words. */
	private static String beams(Element note) {
		// Takes only direct children named beam, in document order, so the string shows the order
		// Beaming inserted them; a note without beams gives "".
		StringBuilder sb = new StringBuilder();
		for (Node c = note.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element && ((Element) c).getTagName().equals("beam")) {
				sb.append(sb.length() > 0 ? " " : "").append(((Element) c).getAttribute("number")).append(':')
						.append(c.getTextContent());
			}
		}
		return sb.toString();
	}

	private Element[] notes(int n) {
		// Index 0 stays null so that notes[ii] lines up with the position passed to Beaming.add.
		// Each note already holds a notations child, which lets a test see that beams go in front
		// of it.
		Element[] notes = new Element[n + 1];
		for (int ii = 1; ii <= n; ii++) {
			notes[ii] = doc.createElement("note");
			notes[ii].appendChild(doc.createElement("notations"));
		}
		return notes;
	}

	@Test
	public void beamGroupsBreakAndHook() {
		Element[] n = notes(5);
		Beaming b = new Beaming(null, false, true);
		/* eighth, two sixteenths, eighth | broken | eighth-joined sixteenth */
		b.add(null, 0, 0, 1, false);
		b.add(n[1], 1, 2, 2, false);
		b.add(n[2], 2, 2, 2, false);
		b.add(n[3], 3, 0, 1, false);
		// Traced outputs: n[1] opens level 1, n[2] continues it and opens level 2, and n[3] ends
		// both. n[4] then starts a new group with 1:begin, so the group is cut between n[3] and
		// n[4].
		assertEquals(1, b.getPossible());
		b.add(n[4], 4, 2, 2, false);
		// The two-argument add closes the open group: n[5] ends level 1, and its second level,
		// having no partner, becomes a backward hook.
		b.add(n[5], 5);
		assertEquals("1:begin", beams(n[1]));
		assertEquals("1:continue 2:begin", beams(n[2]));
		assertEquals("1:end 2:end", beams(n[3]));
		assertEquals("1:begin", beams(n[4]));
		assertEquals("1:end 2:backward hook", beams(n[5]));
		/* beams come before the notations */
		assertEquals("beam", ((Element) n[5].getFirstChild()).getTagName());
		// With the group closed, nothing is left pending.
		assertEquals(0, b.getPossible());
	}

	@Test
	public void onlyPrimaryBeamGoesOverRest() {
		Element[] n = notes(2);
		Beaming b = new Beaming(null, false, false);
		b.add(null, 0, 0, 2, false);
		// Over a rest only level 1 is joined, so the second level turns into a forward hook on
		// n[1] and a backward hook on n[2].
		b.setOverRest(true);
		assertEquals(1, b.getPossible());
		b.add(n[1], 1, 2, 2, false);
		b.add(n[2], 2);
		assertEquals("1:begin 2:forward hook", beams(n[1]));
		assertEquals("1:end 2:backward hook", beams(n[2]));
	}

	@Test
	public void flaggedGraceNoteIsSlashed() {
		Element grace = doc.createElement("note");
		grace.appendChild(doc.createElement("grace"));
		Beaming b = new Beaming(null, true, false);
		b.add(null, 0, 0, 1, false);
		b.add(grace, 7, 0, 0, false);
		// The first child is the grace element added above; the slash goes on it, and a grace note
		// with no beams gets no beam children.
		assertEquals("yes", ((Element) grace.getFirstChild()).getAttribute("slash"));
		assertEquals("", beams(grace));
	}

	@Test
	public void noteSideMarkBelowUpStemIsMirrored() {
		Placement p = new Placement(ArticulationDefinition$AutoVert.NOTE_SIDE, true);
		p.computeReverseSettings("up");
		assertTrue(p.isReverseOffset());
		assertTrue(p.getReverseCutoff() < 0);
		// A second call fully resets what the first set: a down stem clears the reverse flag and
		// puts the cutoff back to 0.
		p.computeReverseSettings("down");
		assertFalse(p.isReverseOffset());
		assertEquals(0, p.getReverseCutoff());
	}

	@Test
	public void freeStemMarkFollowsRuleFrozenOneItsOffset() {
		Placement free = new Placement(ArticulationDefinition$AutoVert.STEM_SIDE, false);
		Placement frozen = new Placement(ArticulationDefinition$AutoVert.STEM_SIDE, true);
		// For STEM_SIDE the boolean decides the result with an up stem: false gives "above" and
		// true gives "below". ABOVE gives "above" even with true.
		assertEquals("above", free.convertToXml(false, "up"));
		assertEquals("below", frozen.convertToXml(false, "up"));
		assertEquals("above", new Placement(ArticulationDefinition$AutoVert.ABOVE, true).convertToXml(false, "up"));
	}

	/**
	 * Looks one level down only and returns the first match, or null when none.
	 */
	private static Element child(Element e, String name) {
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element && ((Element) c).getTagName().equals(name)) {
				return (Element) c;
			}
		}
		return null;
	}

	@Test
	public void octaveDownMakesTransposeAfterPrint() {
		Element measure = doc.createElement("measure");
		measure.appendChild(doc.createElement("print"));
		measure.appendChild(doc.createElement("note"));
		// The new attributes element goes between print and note, which makes it the second child.
		Transpose.addOctaveDown(measure);
		Element attributes = (Element) measure.getFirstChild().getNextSibling();
		assertEquals("attributes", attributes.getTagName());
		/* DomTools.createTranspose() makes it: diatonic, chromatic, octave change */
		Element transpose = (Element) attributes.getFirstChild();
		// Text content joins the three children's texts: "0", "0" and "-1" read as "00-1".
		assertEquals("00-1", transpose.getTextContent());
		assertEquals(3, transpose.getChildNodes().getLength());
	}

	@Test
	public void octaveDownLowersExistingTranspose() {
		Element measure = doc.createElement("measure");
		Element attributes = doc.createElement("attributes");
		Element transpose = doc.createElement("transpose");
		transpose.appendChild(doc.createElement("chromatic")).setTextContent("-2");
		Element dbl = doc.createElement("double");
		transpose.appendChild(dbl);
		attributes.appendChild(transpose);
		measure.appendChild(attributes);
		// The first call puts octave-change -1 just before double, its previous sibling. The
		// second call lowers the same element to -2 rather than adding a second one, and no second
		// attributes element is added.
		Transpose.addOctaveDown(measure);
		assertEquals("-1", dbl.getPreviousSibling().getTextContent());
		Transpose.addOctaveDown(measure);
		assertEquals("-2", child(transpose, "octave-change").getTextContent());
		assertEquals(1, measure.getChildNodes().getLength());
	}

	@Test
	public void notationsMergeAcrossTheTextBetweenThem() {
		/* DomTools' names are empty: the note's notations is the element named "" */
		Element note = doc.createElement("note");
		Element notations = (Element) note.appendChild(doc.createElement(""));
		Element source = doc.createElement("notations");
		source.appendChild(doc.createElement("slur"));
		source.appendChild(doc.createTextNode("\n"));
		source.appendChild(doc.createElement("tied"));
		// The whitespace text between slur and tied does not stop the merge: tied still arrives as
		// the last child of the note's notations.
		DomTools.addNotations(note, source);
		assertEquals("slur", ((Element) notations.getFirstChild()).getTagName());
		assertEquals("tied", ((Element) notations.getLastChild()).getTagName());
	}

	@Test
	public void aFloatingRestTakesItsOctaveFromTheClef() {
		Pdk fx = new Pdk();
		Element treble = doc.createElement("rest"), bass = doc.createElement("rest");
		Pitch.addDefaultRestOffset(fx, treble, new Clef(fx, Clef$Type.TREBLE), (short) 0);
		Pitch.addDefaultRestOffset(fx, bass, new Clef(fx, Clef$Type.BASS), (short) 0);
		/* the clefs' reference octaves are two apart; their steps are hidden */
		int trebleOctave = Integer.parseInt(treble.getLastChild().getTextContent());
		assertEquals(trebleOctave - 2, Integer.parseInt(bass.getLastChild().getTextContent()));
	}
}
