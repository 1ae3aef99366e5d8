/*
 * Checks conversions between Finale pitches and MusicXML pitch, rest and tuplet elements, and the
 * tuplet ratios read back from tuplet records. A Finale pitch is held as a tcd step with an
 * alteration, both relative to a key made by Pitch.fromKey. element() and text() build and read
 * the MusicXML side, so expected values are short strings such as "F#4".
 */
package com.talvovia.finaletools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PitchTimeModificationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Document doc;

	@Before
	public void setUp() throws Exception {
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	/**
	 * Builds an element whose children come from name and text pairs; an odd-length list throws
	 * ArrayIndexOutOfBoundsException on its last name.
	 */
	private Element element(String name, String... childTexts) {
		Element e = doc.createElement(name);
		for (int ii = 0; ii < childTexts.length; ii += 2) {
			e.appendChild(doc.createElement(childTexts[ii])).setTextContent(childTexts[ii + 1]);
		}
		return e;
	}

	/** A pitch element as step, alter and octave ("F#4", "Ab3"). */
	private static String text(Element pitch) {
		StringBuilder sb = new StringBuilder();
		for (Node c = pitch.getFirstChild(); c != null; c = c.getNextSibling()) {
			String t = c.getTextContent();
			// Any alter other than "1", including "-1" and "2", is shown as "b"; every child is
			// cast to Element, so the pitch must hold no text nodes.
			sb.append(((Element) c).getTagName().equals("alter") ? (t.equals("1") ? "#" : "b") : t);
		}
		return sb.toString();
	}

	/**
	 * A Note with just a tcd and an alteration set.
	 */
	private static Note note(int tcd, int alteration) {
		Note n = new Note();
		n.setTcd((short) tcd);
		n.setAlteration((short) alteration);
		return n;
	}

	@Test
	public void pitchGoesToMusicXmlAndBack() {
		Pitch dMajor = Pitch.fromKey(null, 2, "major");
		Pitch pitch = new Pitch(null);
		// tcd counts diatonic steps from the key's tonic in octave 4. In D major, 2 counts D, E, F
		// and the key sharpens it to F#4; -3 counts down C, B, A to A3, and alteration -1 lowers
		// it to Ab3.
		Element sharp = pitch.createXmlPitch(doc, note(2, 0), dMajor);
		assertEquals("F#4", text(sharp));
		// getXmlAlter holds the alter of the last pitch made, here 1 for the sharp.
		assertEquals(1, pitch.getXmlAlter());
		Element flat = pitch.createXmlPitch(doc, note(-3, -1), dMajor);
		assertEquals("Ab3", text(flat));

		// Reading the Ab3 element back against the same key gives the same tcd and alteration.
		pitch.createFinalePitch(flat, dMajor);
		assertTrue(pitch.isValid());
		assertEquals(-3, pitch.getTcd());
		assertEquals(-1, pitch.getFinaleAlteration());
		/* B natural in D minor: the sixth step, raised from the key's B flat */
		pitch.createFinalePitch(element("pitch", "step", "B", "octave", "4"), Pitch.fromKey(null, -1, "minor"));
		// From D the steps count E 1, F 2, G 3, A 4, B 5.
		assertEquals(5, pitch.getTcd());
		assertEquals(1, pitch.getFinaleAlteration());
	}

	@Test
	public void transposedTonicShowsWrittenPitch() {
		/* a B-flat instrument: sounds a major second below what is written */
		Pitch written = Pitch.fromKey(null, 0, "major").toWritten(-1, -2, 0);
		Pitch pitch = new Pitch(null);
		// The written key is D: tcd 0 is its tonic D4, and tcd 6 counts up E, F, G, A, B, C to C5,
		// which the key of D sharpens to C#5.
		assertEquals("D4", text(pitch.createXmlPitch(doc, note(0, 0), written)));
		assertEquals("C#5", text(pitch.createXmlPitch(doc, note(6, 0), written)));
	}

	@Test
	public void chordRootIsScaleDegreeAndRestNeedsStep() {
		Pitch pitch = new Pitch(null);
		pitch.createFinalePitch(element("root", "root-step", "E", "root-alter", "-1"), Pitch.fromKey(null, -3, "minor"));
		// Three flats with "minor" give a C tonic; E is two steps above it, and the root-alter of
		// -1 matches the key's E flat, so the alteration is 0.
		assertEquals(2, pitch.getTcd());
		assertEquals(0, pitch.getFinaleAlteration());
		pitch.createFinalePitch(doc.createElement("rest"), Pitch.fromKey(null, 0, "major"));
		// A rest has no step, so no pitch is made and the result is invalid.
		assertFalse(pitch.isValid());
	}

	@Test
	public void midiNoteOfShownPosition() {
		// MIDI numbers give middle C, C4, the value 60, so E4 is 64 and B flat 3 is 59 minus 1,
		// 58; unpitched notes use their display step and octave, and a rest gives -1.
		assertEquals(64, Pitch.midiNote(element("unpitched", "display-step", "E", "display-octave", "4")));
		assertEquals(58, Pitch.midiNote(element("pitch", "step", "B", "alter", "-1", "octave", "3")));
		assertEquals(-1, Pitch.midiNote(doc.createElement("rest")));
	}

	@Test
	public void timeModificationFromXml() {
		TimeModification tm = new TimeModification(null);
		Element timeMod = element("time-modification", "actual-notes", "3", "normal-notes", "2");
		// Without a tuplet element, the ratio comes from actual-notes and normal-notes, and the
		// duration passed in is kept as the actual duration.
		assertTrue(tm.loadFromXml(timeMod, null, (short) 512));
		assertEquals(3, tm.getActualNotes());
		assertEquals(2, tm.getNormalNotes());
		assertEquals(512, tm.getActualDura());

		Element start = doc.createElement("tuplet");
		start.appendChild(element("tuplet-actual", "tuplet-number", "6"));
		start.appendChild(element("tuplet-normal", "tuplet-number", "4"));
		// A tuplet start element's tuplet-actual and tuplet-normal numbers replace the
		// time-modification's 3 and 2.
		assertTrue(tm.loadFromXml(timeMod, start, (short) 256));
		assertEquals(6, tm.getActualNotes());
		assertEquals(4, tm.getNormalNotes());

		// An equal 2:2 ratio is refused.
		assertFalse(tm.loadFromXml(element("time-modification", "actual-notes", "2", "normal-notes", "2"), null,
				(short) 512));
	}

	@Test
	public void tupletRatios() throws Exception {
		File file = folder.newFile("tuplets.txt");
		FileWriter out = new FileWriter(file);
		// The expected normal counts below equal refNum × refDur ÷ tupSymDur: 1 × 2048 ÷ 1024 = 2,
		// 4 × 256 ÷ 256 = 4 and 3 × 1024 ÷ 512 = 6.
		out.write("VERSION FIN_2K8\n"
				+ "ED_TUPLET 0 1 0 tupNum=3 tupSymDur=1024 refNum=1 refDur=2048\n"
				+ "ED_TUPLET 0 2 0 tupNum=6 tupSymDur=256 refNum=4 refDur=256\n"
				+ "ED_TUPLET 0 3 0 tupNum=5 tupSymDur=512 refNum=3 refDur=1024\n");
		out.close();
		Pdk fx = Pdk.open(file);
		int[][] expected = { { 3, 2 }, { 6, 4 }, { 5, 6 } };
		for (int ii = 0; ii < expected.length; ii++) {
			Tuplet t = new Tuplet(fx, Version.FIN_2K8);
			assertTrue(t.load(ii + 1, (short) 0));
			assertArrayEquals(expected[ii], TimeModification.ratio(t));
		}
	}
}
