package com.talvovia.finaletools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Imports small MusicXML files the way the host program does (an empty
 * document, FinaleFromXml, the document file) and reads back what it made.
 * The element names of MeasureFromXml and DomTools are hidden (empty): the
 * measure dispatch finds no attributes, barlines or directions, and no note
 * has a duration it can find, so the notes are left out and reported; the
 * start reads the part list, the parts' staves, the measures and the header
 * by name.
 */
public class ImportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Imports a score through the host program; answers its exit code and the saved document. */
	private Pdk importScore(String score, int expectedExit) throws IOException {
		// TemporaryFolder.newFile throws if the file already exists, so each test can import only
		// once.
		File xml = folder.newFile("in.musicxml");
		FileOutputStream out = new FileOutputStream(xml);
		out.write(score.getBytes(StandardCharsets.UTF_8));
		out.close();
		// The output file is not created beforehand, so its existence after the run shows whether
		// the host saved a document.
		File doc = new File(folder.getRoot(), "out.fdoc");
		assertEquals(expectedExit, NotationHost.run(new String[] { "import", xml.getPath(), doc.getPath() }));
		// Null when the host saved nothing, as for a refused input.
		return doc.exists() ? Pdk.open(doc) : null;
	}

	@Test
	public void partsBecomeStavesAndMeasures() throws Exception {
		// a piano part of two staves and a one-staff part, the second part longer
		Pdk fx = importScore("<score-partwise><work><work-title>Etude</work-title></work><part-list>"
				+ "<score-part id='P1'><part-name>Piano</part-name></score-part><score-part id='P2'/></part-list>"
				+ "<part id='P1'><measure number='1'><attributes><divisions>1</divisions><staves>2</staves>"
				+ "</attributes><note><pitch><step>C</step><octave>4</octave></pitch><duration>4</duration>"
				+ "<voice>1</voice></note></measure></part>"
				+ "<part id='P2'><measure number='1'/><measure number='2'/></part></score-partwise>", 0);

		// Two staves come from P1's staves element and one from P2.
		assertEquals(3, fx.count("OT_STAFF_SPEC"));
		// Each staff's slot equals its instrument number, here 1 to 3.
		for (short slot = 1; slot <= 3; slot++)
			assertEquals(slot, fx.slotToInst(slot));
		// the part's name goes with its first staff
		StaffSpec staff = new StaffSpec(fx);
		assertTrue(staff.load((short) 1));
		assertEquals("Piano", staff.getFullName());
		assertTrue(staff.load((short) 2));
		assertEquals("", staff.getFullName());
		// The measure count follows the longest part: P2 has two measures, P1 only one.
		assertEquals(2, fx.count("OT_MEASURE_SPEC"));
		Header header = new Header(fx, Version.FIN_2K8);
		header.load();
		assertEquals("Etude", header.getTitle());
		// The one note is dropped, as the class comment explains, so no entries are made.
		assertEquals(0, NotationHost.countEntries(fx));

		// the piano's staves form a group: exported, it is one part again
		Document exported = new FinaleToXml(fx).createDocument();
		assertEquals(2, exported.getElementsByTagName("part").getLength());
		// The piano's exported part shows both of its staves.
		assertEquals("2", exported.getElementsByTagName("staves").item(0).getTextContent());
	}

	@Test
	public void aFileThatIsNoPartwiseScoreSavesNothing() throws Exception {
		// A timewise root is refused: exit code 1 and no saved document.
		assertEquals(null, importScore("<score-timewise><part-list/></score-timewise>", 1));
		assertFalse(new File(folder.getRoot(), "out.fdoc").exists());
	}

	@Test
	public void thePagesLayoutAndScalingComeBackInTheExport() throws Exception {
		Pdk fx = importScore("<score-partwise><defaults><scaling><millimeters>7.2319</millimeters>"
				+ "<tenths>40</tenths></scaling><page-layout><page-height>1553</page-height>"
				+ "<page-width>1200</page-width><page-margins><left-margin>70</left-margin>"
				+ "<right-margin>60</right-margin><top-margin>80</top-margin><bottom-margin>90</bottom-margin>"
				+ "</page-margins></page-layout></defaults><part-list><score-part id='P1'/></part-list>"
				+ "<part id='P1'><measure number='1'/></part></score-partwise>", 0);
		Element defaults = (Element) new FinaleToXml(fx).createDocument().getElementsByTagName("defaults").item(0);
		StringBuilder layout = new StringBuilder();
		for (String name : new String[] { "millimeters", "tenths", "page-height", "page-width", "left-margin",
				"right-margin", "top-margin", "bottom-margin" })
			layout.append(defaults.getElementsByTagName(name).item(0).getTextContent()).append(' ');
		// Each value is followed by a space, hence the trailing one; all eight values come back
		// unchanged.
		assertEquals("7.2319 40 1553 1200 70 60 80 90 ", layout.toString());
	}
}
