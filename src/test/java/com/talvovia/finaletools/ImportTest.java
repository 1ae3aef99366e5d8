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

/**
 * Imports small MusicXML files the way the host program does (an empty
 * document, FinaleFromXml, the document file) and reads back the staves,
 * measures, clefs and entries it made. The given code's element names are
 * hidden (empty), so its notes come out without pitches; the frame (parts,
 * measures, attributes) is read by name.
 */
public class ImportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String NOTE = "<note><pitch><step>C</step><octave>4</octave></pitch>"
			+ "<duration>%d</duration><voice>1</voice><staff>%d</staff></note>";

	private static String note(int duration, int staff) {
		return String.format(NOTE, Integer.valueOf(duration), Integer.valueOf(staff));
	}

	/** Imports a score through the host program; answers its exit code and the saved document. */
	private Pdk importScore(String score, int expectedExit) throws IOException {
		File xml = folder.newFile("in.musicxml");
		FileOutputStream out = new FileOutputStream(xml);
		out.write(score.getBytes(StandardCharsets.UTF_8));
		out.close();
		File doc = new File(folder.getRoot(), "out.fdoc");
		assertEquals(expectedExit, NotationHost.run(new String[] { "import", xml.getPath(), doc.getPath() }));
		return doc.exists() ? Pdk.open(doc) : null;
	}

	@Test
	public void partsBecomeStavesMeasuresClefsAndEntries() throws Exception {
		// a piano part (two staves; a 6/8 pickup; the bass staff changes clef
		// in measure 2) and a one-staff part that has its own time
		Pdk fx = importScore("<score-partwise><part-list>"
				+ "<score-part id='P1'><part-name>Piano</part-name></score-part><score-part id='P2'/></part-list>"
				+ "<part id='P1'><measure number='0' implicit='yes'><attributes><divisions>2</divisions>"
				+ "<time><beats>6</beats><beat-type>8</beat-type></time><staves>2</staves>"
				+ "<clef number='1'><sign>G</sign><line>2</line></clef>"
				+ "<clef number='2'><sign>F</sign><line>4</line></clef></attributes>"
				+ note(1, 1) + "<backup><duration>1</duration></backup>" + note(1, 2) + "</measure>"
				+ "<measure number='1'>" + note(6, 1) + "<backup><duration>6</duration></backup>"
				+ note(3, 2) + "<attributes><clef number='2'><sign>G</sign><line>2</line></clef></attributes>"
				+ note(3, 2) + "</measure></part>"
				+ "<part id='P2'><measure number='0'><attributes><divisions>1</divisions>"
				+ "<time><beats>2</beats><beat-type>4</beat-type></time></attributes>" + note(1, 1)
				+ "</measure><measure number='1'>" + note(3, 1) + "</measure></part></score-partwise>", 0);

		assertEquals(3, fx.count("OT_STAFF_SPEC"));
		for (short slot = 1; slot <= 3; slot++)
			assertEquals(slot, fx.slotToInst(slot));
		// the part's name goes with its first staff
		StaffSpec staff = new StaffSpec(fx);
		assertTrue(staff.load((short) 1));
		assertEquals("Piano", staff.getFullName());
		assertTrue(staff.load((short) 2));
		assertEquals("", staff.getFullName());

		// the pickup is as long as its music; the 6/8 is two beats of a dotted quarter
		MeasureSpec spec = new MeasureSpec(fx, Version.FIN_2K8);
		assertEquals(2, fx.count("OT_MEASURE_SPEC"));
		assertTrue(spec.load((short) 1));
		assertEquals(512, spec.getBeats() * spec.getDivbeat());
		assertTrue(spec.load((short) 2));
		assertEquals(2, spec.getBeats());
		assertEquals(1536, spec.getDivbeat());

		Gfhold gf = new Gfhold(fx);
		assertTrue(gf.load((short) 2, (short) 1));
		assertEquals(Clef$Type.BASS, gf.getClef());
		assertTrue(gf.load((short) 2, (short) 2));
		assertTrue(gf.isClefList());
		assertEquals(Clef$Type.BASS, gf.clefAt(1535));
		assertEquals(Clef$Type.TREBLE, gf.clefAt(1536));

		// a note a staff and measure, the bass staff's second measure two
		assertEquals(7, NotationHost.countEntries(fx));
		Tgf tgf = new Tgf(fx, Version.FIN_2K8);
		assertTrue(tgf.load(InstrumentUsed.GLOBAL, (short) 2, (short) 2, (short) 0, true));
		assertEquals(2, tgf.getNumEntries());
		assertEquals(1536, tgf.getEntry(1).getElldur());
	}

	@Test
	public void aFileThatIsNoPartwiseScoreSavesNothing() throws Exception {
		assertEquals(null, importScore("<score-timewise><part-list/></score-timewise>", 1));
		assertFalse(new File(folder.getRoot(), "out.fdoc").exists());
	}
}
