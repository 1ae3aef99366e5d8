/*
 * Checks document-level records, each test on its own fresh Pdk so no records carry over: barline
 * versus repeat bits, first and last staff of a staff list, an ending's computed next end,
 * matching an XML frame to a fret instrument, and turning font differences into MusicXML
 * attributes.
 */
package com.talvovia.finaletools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class DocumentRecordsTest {

	@Test
	public void measureBarlineAndRepeatBitsAreSeparate() {
		Pdk fx = new Pdk();
		MeasureSpec spec = new MeasureSpec(fx, Version.FIN_2K8);
		spec.setForRepBar(true);
		spec.setBarEnding(true);
		spec.setXmlBarline("light-heavy");
		assertTrue(spec.create((short) 3));

		MeasureSpec back = new MeasureSpec(fx, Version.FIN_2K8);
		assertTrue(back.load((short) 3));
		// The bar-style stored before create is expected to load back as the FINAL barline bits,
		// so both views describe one stored value.
		assertEquals(MeasureSpec$Barline.FINAL, back.getBarlineBits());
		assertEquals("light-heavy", back.getXmlBarline());
		// clearing the repeat bits keeps the barline, setting the barline keeps the repeats
		back.setReptBits((short) 0);
		assertFalse(back.isForRepBar() || back.isBarEnding());
		assertEquals("light-heavy", back.getXmlBarline());
		back.setBackRepBar(true);
		back.setBarlineBits((short) 16);
		assertTrue(back.isBackRepBar());
		// a normal barline, and a style with no barline of its own, need no bar-style
		assertEquals("", back.getXmlBarline());
		back.setXmlBarline("heavy-light");
		assertEquals(MeasureSpec$Barline.NORMAL, back.getBarlineBits());
		back.setXmlBarline("none");
		assertEquals("none", back.getXmlBarline());
	}

	@Test
	public void staffListGivesItsFirstAndLastStaff() {
		Pdk fx = new Pdk();
		// Staves 3, 1 and 5 fill slots 0 to 2, so the expected first and last are 3 and 5, the
		// staves of the first and last slots, not the lowest staff 1.
		short[] staves = { 3, 1, 5 };
		for (short slot = 0; slot < staves.length; slot++) {
			InstrumentUsed used = new InstrumentUsed(fx);
			used.setInst(staves[slot]);
			assertTrue(used.create(InstrumentUsed.GLOBAL, slot));
		}
		InstrumentUsed used = new InstrumentUsed(fx);
		used.computeFirstLast(InstrumentUsed.GLOBAL);
		assertEquals(3, used.getFirstInst());
		assertEquals(5, used.getLastInst());

		// List 2 has no records, so both ends are expected to read 0.
		used.computeFirstLast((short) 2);
		assertEquals(0, used.getFirstInst());
		assertEquals(0, used.getLastInst());
	}

	@Test
	public void endingsNextEndCountsByTheJump() {
		Pdk fx = new Pdk();
		EndingRepeat ending = new EndingRepeat(fx, Version.FIN_2K8);
		// Ending at measure 5 with next end 2: relative gives 5 + 2 = 7, JUMP_ABSOLUTE gives 2 and
		// STOP gives 0.
		ending.setNextEnd((short) 2);
		assertTrue(ending.create((short) 5));
		assertEquals(7, ending.getComputedNextEnd()); // automatic: relative
		ending.setRepeatAction(RepeatAction.JUMP_ABSOLUTE);
		assertEquals(2, ending.getComputedNextEnd());
		ending.setRepeatAction(RepeatAction.STOP);
		assertEquals(0, ending.getComputedNextEnd());

		// Loading the same record as FIN_2K4 is expected to read next end 2 as absolute until
		// setJumpRelative makes it 7; a next end of 0 stays 0 either way.
		EndingRepeat old = new EndingRepeat(fx, Version.FIN_2K4);
		assertTrue(old.load((short) 5));
		assertEquals(2, old.getComputedNextEnd());
		old.setJumpRelative(true);
		assertEquals(7, old.getComputedNextEnd());
		old.setNextEnd((short) 0);
		assertEquals(0, old.getComputedNextEnd());
	}

	@Test
	public void frameMatchesAFretInstrumentByStringsAndFrets() throws Exception {
		Pdk fx = new Pdk();
		short[][] instruments = { { 4, 12 }, { 6, 24 } };
		for (short i = 0; i < instruments.length; i++) {
			FretInstrument inst = new FretInstrument(fx);
			inst.setNumStrings(instruments[i][0]);
			inst.setNumFrets(instruments[i][1]);
			assertTrue(inst.create((short) (i + 1)));
		}
		// Instrument 1 has 4 strings and 12 frets, instrument 2 has 6 and 24; fret 13, string 5
		// and a 7-string frame fit neither and answer -1, while a frame-frets count of 5 does not
		// stop a match with instrument 1.
		assertEquals(2, FretInstrument.findXmlFrameMatch(fx, frame(6, 4, 6, 3)));
		assertEquals(1, FretInstrument.findXmlFrameMatch(fx, frame(4, 5, 4, 12)));
		assertEquals(-1, FretInstrument.findXmlFrameMatch(fx, frame(4, 5, 4, 13)));
		assertEquals(-1, FretInstrument.findXmlFrameMatch(fx, frame(4, 5, 5, 1)));
		assertEquals(-1, FretInstrument.findXmlFrameMatch(fx, frame(7, 4, 1, 1)));
	}

	/**
	 * Parses a one-note frame from text into a DOM and returns its root element.
	 */
	private static Element frame(int strings, int frets, int string, int fret) throws Exception {
		String xml = "<frame><frame-strings>" + strings + "</frame-strings><frame-frets>" + frets
				+ "</frame-frets><frame-note><string>" + string + "</string><fret>" + fret
				+ "</fret></frame-note></frame>";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
		return doc.getDocumentElement();
	}

	@Test
	public void fontDifferencesBecomeFontAttributes() throws Exception {
		Pdk fx = new Pdk();
		DefaultFontPrefs word = new DefaultFontPrefs(fx, Version.FIN_2K8);
		word.setFontName("Times");
		word.setSize((short) 12);
		DefaultFontPrefs chord = new DefaultFontPrefs(fx, Version.FIN_2K8);
		chord.copyFrom(word);
		assertTrue(chord.fontMatches(word));
		chord.setSize((short) 10);
		chord.setEfx(Efx.setBold((short) 0, true));
		assertFalse(chord.fontMatches(word));

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// Turns off the DOM's strict checks so that the attribute with an empty name, described
		// below, can be set without an error.
		doc.setStrictErrorChecking(false);
		Element xml = doc.createElement("words");
		// Written against chord, so the expected values are chord's where the two differ: the
		// shared family adds no font-family, size 10 and bold appear, and unchanged italics leave
		// out font-style.
		word.addFontAttributes(xml, Position.getPageAndSystemScalingFactor(), chord);
		assertEquals("", xml.getAttribute("font-family"));
		// DomTools.addFontSize writes the size under its hidden (empty) name
		assertEquals("10", xml.getAttribute(""));
		assertEquals("bold", xml.getAttribute("font-weight"));
		assertFalse(xml.hasAttribute("font-style"));
	}
}
