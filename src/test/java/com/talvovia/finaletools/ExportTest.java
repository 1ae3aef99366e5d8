package com.talvovia.finaletools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Exports small documents the way the host program does (open, FinaleToXml,
 * file) and reads the parts, measures and notes back from the result.
 * MeasureToXml's element names are hidden (empty), so a note is told by its
 * pitch child and its duration by its place after it.
 */
public class ExportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FinaleToXml exporter;

	/**
	 * Writes the records after a VERSION header, one per line in UTF-8. The stream is closed
	 * before Pdk.open reads the file. The export goes to a second temporary file.
	 */
	private Document export(String... lines) throws IOException {
		File file = folder.newFile();
		StringBuilder sb = new StringBuilder("VERSION FIN_2K8\n");
		for (String line : lines)
			sb.append(line).append('\n');
		FileOutputStream out = new FileOutputStream(file);
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		File xml = folder.newFile();
		exporter = new FinaleToXml(Pdk.open(file));
		Document doc = exporter.export(xml);
		// The export must write the file as well as return the document.
		assertTrue(xml.length() > 0);
		return doc;
	}

	/**
	 * Finds the index-th descendant of that name anywhere below e, in document order. Past the
	 * end, item() gives null.
	 */
	private static Element child(Element e, String name, int index) {
		return (Element) e.getElementsByTagName(name).item(index);
	}

	/**
	 * Follows the path through first descendants and trims the text. A missing step throws a
	 * NullPointerException.
	 */
	private static String text(Element e, String path) {
		for (String name : path.split("/"))
			e = child(e, name, 0);
		return e.getTextContent().trim();
	}

	/**
	 * Direct element children only; text nodes are skipped.
	 */
	private static List<Element> elements(Element e) {
		List<Element> kids = new ArrayList<Element>();
		for (Node k = e.getFirstChild(); k != null; k = k.getNextSibling())
			if (k instanceof Element)
				kids.add((Element) k);
		return kids;
	}

	/** A measure's notes ("D#4:1024") and rests ("rest:3072"), in order. */
	private static List<String> items(Element measure) {
		List<String> items = new ArrayList<String>();
		for (Node c = measure.getFirstChild(); c != null; c = c.getNextSibling()) {
			// Only unnamed elements (MeasureToXml's hidden names) can be notes or rests, so named
			// ones such as attributes are skipped.
			if (!(c instanceof Element) || ((Element) c).getTagName().length() > 0)
				continue;
			List<Element> kids = new ArrayList<Element>();
			for (Node k = c.getFirstChild(); k != null; k = k.getNextSibling())
				if (k instanceof Element)
					kids.add((Element) k);
			Element pitch = child((Element) c, "pitch", 0);
			if (pitch != null) {
				// An alter of 1 is spelled "#" and any other present alter "b". With no alter
				// there is no sign.
				String alter = child(pitch, "alter", 0) == null ? "" : text(pitch, "alter").equals("1") ? "#" : "b";
				items.add(text(pitch, "step") + alter + text(pitch, "octave") + ":"
						+ kids.get(kids.indexOf(pitch) + 1).getTextContent().trim());
			} else if (kids.size() > 2 && !kids.get(0).hasChildNodes()) {
				items.add("rest:" + kids.get(1).getTextContent().trim());
			}
		}
		return items;
	}

	@Test
	public void staffPartsCarryTheirMeasuresNotesAndAttributes() throws Exception {
		Document doc = export(
				"OT_PAGE_SPEC 1 0 height=3168 width=2448 margTop=-144 margLeft=144 margRight=-144",
				"OT_STAFF_SYSTEM_SPEC_2001 1 0 left=0 right=0",
				"OT_MEASURE_SPEC 1 0 beats=4 divbeat=1024",
				"OT_MEASURE_SPEC 2 0 beats=2 divbeat=1536",
				"OT_INSTRUMENT_USED 0 0 inst=1",
				"OT_INSTRUMENT_USED 0 1 inst=2",
				"DT_GFHOLD 1 1 0 frames=1,0,0,0 clef=0",
				"DT_GFHOLD 2 1 0 frames=2,0,0,0 clef=3",
				"FRAME 1 entries=1,2,3",
				"ENTRY 1 dura=1024 numNotes=1 ef=16777219",
				"NOTE 1 0 noteID=1 tcd=0 flag=1",
				"ENTRY 2 dura=1024 numNotes=1 ef=16777219",
				"NOTE 2 0 noteID=1 tcd=1 alteration=1 flag=3",
				"ENTRY 3 dura=2048 numNotes=3 ef=16777219",
				"NOTE 3 0 noteID=1 tcd=0 flag=1",
				"NOTE 3 1 noteID=2 tcd=2 flag=1",
				"NOTE 3 2 noteID=3 tcd=4 flag=1",
				"FRAME 2 entries=4",
				"ENTRY 4 dura=4096 numNotes=1 ef=16777219",
				"NOTE 4 0 noteID=1 tcd=-14 flag=1");

		NodeList parts = doc.getElementsByTagName("part");
		assertEquals(2, parts.getLength());
		assertEquals(2, doc.getElementsByTagName("score-part").getLength());
		Element p1 = (Element) parts.item(0);
		Element p2 = (Element) parts.item(1);
		assertEquals("P2", p2.getAttribute("id"));
		assertEquals(2, p1.getElementsByTagName("measure").getLength());

		Element m1 = child(p1, "measure", 0);
		Element m2 = child(p1, "measure", 1);
		// Measure 2's divbeat of 1536 is 1.5 quarters of 1024, so two beats make 6/8 and fill
		// 3072.
		assertEquals("1024", text(m1, "attributes/divisions"));
		assertEquals("4/4", text(m1, "time/beats") + "/" + text(m1, "time/beat-type"));
		assertEquals("6/8", text(m2, "time/beats") + "/" + text(m2, "time/beat-type"));

		// Entry 3's three notes make a chord, each lasting 2048. tcd counts steps from C4: 0 is
		// C4, 2 is E4, 4 is G4, and tcd=1 with alteration=1 is D#4.
		assertEquals(Arrays.asList("C4:1024", "D#4:1024", "C4:2048", "E4:2048", "G4:2048"), items(m1));
		/* a staff without music in a measure rests the measure through */
		assertEquals(Arrays.asList("rest:3072"), items(m2));
		// tcd=-14 is two octaves under C4.
		assertEquals(Arrays.asList("C2:4096"), items(child(p2, "measure", 0)));
		// Six is the number of notes written: five in part 1 and one in part 2.
		assertEquals(6, NotationHost.count(doc)[2]);
	}

	@Test
	public void pickupShortensEmptyStavesAndRepeatsMakeBarlines() throws Exception {
		Document doc = export(
				"OT_MEASURE_SPEC 1 0 beats=4 divbeat=1024",
				"OT_MEASURE_SPEC 2 0 beats=4 divbeat=1024 flag=784",
				"XOT_SETTINGS_58 0 0 barlineThinThickness=128",
				"XOT_SETTINGS_67 0 0 barlineHeavyThickness=320 barlineFinalSpace=256",
				"OT_INSTRUMENT_USED 0 0 inst=1",
				"OT_INSTRUMENT_USED 0 1 inst=2",
				"DT_GFHOLD 1 1 0 frames=1,0,0,0",
				"FRAME 1 entries=1",
				"ENTRY 1 dura=1024 numNotes=1 ef=16777219",
				"NOTE 1 0 noteID=1 tcd=4 flag=1");

		Element p1 = (Element) doc.getElementsByTagName("part").item(0);
		Element p2 = (Element) doc.getElementsByTagName("part").item(1);
		assertEquals(Arrays.asList("G4:1024"), items(child(p1, "measure", 0)));
		// In the pickup, the empty staff rests only the 1024 that the other staff fills, not four
		// beats of 4096. Measure 2 rests in full.
		assertEquals(Arrays.asList("rest:1024"), items(child(p2, "measure", 0)));
		assertEquals(Arrays.asList("rest:4096"), items(child(p2, "measure", 1)));

		/*
		 * Barlines writes the barlines (its names are hidden): the forward
		 * repeat's left barline first (style and repeat), the backward
		 * repeat's right barline (style and repeat) last; none in measure 1.
		 */
		List<Element> m2 = elements(child(p1, "measure", 1));
		for (Element barline : Arrays.asList(m2.get(0), m2.get(m2.size() - 1))) {
			List<Element> kids = elements(barline);
			assertEquals(2, kids.size());
			assertTrue(kids.get(0).hasChildNodes() && !kids.get(1).hasChildNodes());
		}
		// Measure 2 holds the two barlines around its rest. Measure 1 has no barline among its two
		// elements.
		assertEquals(3, m2.size());
		assertEquals(2, elements(child(p1, "measure", 0)).size());
		/* a thin barline, then the final barline of the last measure */
		assertEquals(2.0, exporter.getRightBarlineWidth((short) 1), 0.0);
		// 2.0 is the thin thickness over 64 (128 / 64). 11.0 is thin line, space and heavy line:
		// (128 + 256 + 320) / 64.
		assertEquals(11.0, exporter.getRightBarlineWidth((short) 2), 0.0);
	}

	@Test
	public void endingsShownOnTheTopStaffOnlyMakeBarlines() throws Exception {
		Document doc = export(
				"OT_MEASURE_SPEC 1 0 beats=4 divbeat=1024 flag=1552",
				"OT_ENDING_REPEAT 1 0 numTotalPasses=1 multiTotalPasses=1 topStaffOnly=true",
				"OT_BACKWARD_REPEAT 1 0 actuate=2 topStaffOnly=true",
				"OT_INSTRUMENT_USED 0 0 inst=1");
		/* the ending's start on the left; the final style, the ending's stop and the repeat on the right */
		List<Element> m1 = elements(child((Element) doc.getElementsByTagName("part").item(0), "measure", 0));
		assertEquals(1, elements(m1.get(0)).size());
		assertEquals(3, elements(m1.get(m1.size() - 1)).size());
	}

	/** A document of four measures on three systems, the third system on a second page, at a page percent. */
	private Document systemsOnPages(int percent) throws IOException {
		// Each page spec gets its firstSystem appended: system 1 for page 1, system 3 for page 2.
		String page = " 0 percent=" + percent + " height=3168 width=2448 margLeft=144 margRight=-144 firstSystem=";
		return export("OT_PAGE_SPEC 1" + page + "1", "OT_PAGE_SPEC 2" + page + "3",
				"OT_STAFF_SYSTEM_SPEC_2001 1 0 startMeas=1 endMeas=2",
				"OT_STAFF_SYSTEM_SPEC_2001 2 0 left=24 startMeas=2 endMeas=3",
				"OT_STAFF_SYSTEM_SPEC_2001 3 0 startMeas=3 endMeas=5",
				"OT_MEASURE_SPEC 1 0 beats=4 divbeat=1024", "OT_MEASURE_SPEC 2 0 beats=4 divbeat=1024",
				"OT_MEASURE_SPEC 3 0 beats=4 divbeat=1024", "OT_MEASURE_SPEC 4 0 beats=4 divbeat=1024",
				"OT_INSTRUMENT_USED 0 0 inst=1");
	}

	@Test
	public void systemsAndPagesStartWhereTheirRecordsPutThem() throws Exception {
		Element part = (Element) systemsOnPages(100).getElementsByTagName("part").item(0);
		assertEquals(0, child(part, "measure", 0).getElementsByTagName("print").getLength());
		// endMeas is one past a system's last measure, so system 2 starts at measure 2 and system
		// 3 at measure 3. Page 2's first system, 3, puts new-page on measure 3.
		assertEquals("yes", child(child(part, "measure", 1), "print", 0).getAttribute("new-system"));
		assertEquals("yes", child(child(part, "measure", 2), "print", 0).getAttribute("new-page"));
		assertEquals(0, child(part, "measure", 3).getElementsByTagName("print").getLength());
		/* a system's last measure reaches the page's right margin (the width's name is hidden) */
		assertEquals("900", child(part, "measure", 0).getAttribute(""));
		assertEquals("890", child(part, "measure", 1).getAttribute(""));
		assertEquals("1320", text(part.getOwnerDocument().getDocumentElement(), "page-height"));

		/* on pages at half size the page holds twice the tenths */
		Document half = systemsOnPages(50);
		assertEquals("1800", child((Element) half.getElementsByTagName("part").item(0), "measure", 0).getAttribute(""));
		assertEquals("2640", text(half.getDocumentElement(), "page-height"));
	}

	@Test
	public void stavesGiveTheirTranspositionGroupsAndTuning() throws Exception {
		// a B-flat clarinet, a piano of two staves (a group), and a tablature staff
		// tuned down to D with a capo at the second fret
		Document doc = export(
				"OT_MEASURE_SPEC 1 0 beats=4 divbeat=1024",
				"OT_INSTRUMENT_USED 0 0 inst=1", "OT_INSTRUMENT_USED 0 1 inst=2",
				"OT_INSTRUMENT_USED 0 2 inst=3", "OT_INSTRUMENT_USED 0 3 inst=4",
				"OT_STAFF_SPEC 1 0 transposeDiatonic=-1 transposeChromatic=-2",
				"DT_GROUP_SPEC 0 1 0 startInst=2 endInst=3",
				"OT_STAFF_SPEC 4 0 fretInstID=1",
				"XOT_FRET_INSTRUMENT 1 0 numStrings=6 numFrets=24 openNotes=64,59,55,50,45,38 capo=2",
				"DT_GFHOLD 1 1 0 frames=1,0,0,0", "DT_GFHOLD 2 1 0 frames=2,0,0,0",
				"DT_GFHOLD 3 1 0 frames=3,0,0,0 clef=3", "DT_GFHOLD 4 1 0 frames=4,0,0,0 clef=16",
				"FRAME 1 entries=1", "FRAME 2 entries=2", "FRAME 3 entries=3", "FRAME 4 entries=4",
				"ENTRY 1 dura=4096 numNotes=1 ef=16777219", "NOTE 1 0 noteID=1 tcd=0 flag=1",
				"ENTRY 2 dura=4096 numNotes=1 ef=16777219", "NOTE 2 0 noteID=1 tcd=0 flag=1",
				"ENTRY 3 dura=4096 numNotes=1 ef=16777219", "NOTE 3 0 noteID=1 tcd=-7 flag=1",
				/* a note with a detail: played on the fifth string */
				"ENTRY 4 dura=4096 numNotes=1 ef=16777347", "NOTE 4 0 noteID=1 tcd=-1 flag=1",
				"ED_TABLATURE_MODS 0 4 0 noteID=1 stringNumber=5");
		NodeList parts = doc.getElementsByTagName("part");
		assertEquals(3, parts.getLength());

		/* a concert C is a written D, in D major; the transpose (DomTools.createTranspose, names hidden) ends the attributes */
		Element clarinet = child((Element) parts.item(0), "measure", 0);
		assertEquals("2", text(clarinet, "key/fifths"));
		assertEquals(Arrays.asList("D4:4096"), items(clarinet));
		List<Element> attributes = elements(child(clarinet, "attributes", 0));
		// The texts run together as diatonic -1 and chromatic -2, with no octave change.
		assertEquals("-1-2", attributes.get(attributes.size() - 1).getTextContent());

		Element piano = child((Element) parts.item(1), "measure", 0);
		// The group joins staves 2 and 3 into one part, so four staves make three parts. tcd=-7
		// writes C3.
		assertEquals("2", text(piano, "staves"));
		assertEquals(Arrays.asList("C4:4096", "C3:4096"), items(piano));

		/* B3 on the fifth string (open A) over a capo at the second fret: string 5, fret 12 (in the
		 * technical element that MeasureToXml's hidden lookups put into the duration) */
		Element note = elements(child((Element) parts.item(2), "measure", 0)).get(1);
		Element technical = elements(elements(note).get(1)).get(0);
		assertEquals(Arrays.asList("5", "12"), Arrays.asList(elements(technical).get(0).getTextContent(),
				elements(technical).get(1).getTextContent()));
	}
}
