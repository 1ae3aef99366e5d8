/*
 * Reads several kinds of Finale records (staff lists, shapes, shape expressions, beat charts and
 * layer options) from small text documents and checks what each class answers about them.
 * document() writes the records after a FIN_2K8 version line and opens the file as a Pdk, and each
 * test then loads records by number.
 */
package com.talvovia.finaletools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import com.talvovia.util.IntHashSet;

public class StaffAndShapeRecordsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes "VERSION FIN_2K8" and then each given line into a new temporary file, and opens it.
	 */
	private Pdk document(String... lines) throws IOException {
		File file = folder.newFile();
		StringBuilder sb = new StringBuilder("VERSION FIN_2K8\n");
		for (String line : lines)
			sb.append(line).append('\n');
		FileOutputStream out = new FileOutputStream(file);
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		return Pdk.open(file);
	}

	@Test
	public void staffListsNameTopAndBottomStavesAndEndAtZero() throws Exception {
		Pdk fx = document(
				"OT_STAFF_LIST_SCORE 5 0 insts=-1,3,4,5,6,7",
				"OT_STAFF_LIST_SCORE 5 1 insts=-2,9,0,11,0,0",
				"OT_STAFF_LIST_FORCE_SCORE 5 0 insts=8,0,0,0,0,0");
		// List 5's two records are read in order: -1 stands for the top staff given, 2, and -2 for
		// the bottom one, 12; the 0 after 9 ends the list, so 11 is never read.
		IntHashSet set = new StaffListScore(fx).getInstSet((short) 5, (short) 2, (short) 12);
		for (int inst : new int[] { 2, 3, 7, 12, 9 })
			assertTrue(Integer.toString(inst), set.contains(inst));
		assertFalse(set.contains(11));
		assertFalse(set.contains(-1));
		// The forced list is a separate record type, so its set holds only its own 8.
		IntHashSet forced = new StaffListForceScore(fx).getInstSet((short) 5, (short) 2, (short) 12);
		assertTrue(forced.contains(8));
		assertFalse(forced.contains(3));
		// No parts list records exist, so that set lacks 3.
		assertFalse(new StaffListParts(fx).getInstSet((short) 5, (short) 2, (short) 12).contains(3));
	}

	@Test
	public void shapesOfCharactersOnlyAreText() throws Exception {
		Pdk fx = document(
				"OT_SHAPE 1 0 instructions=1,6,7,5,7,2 data=3,24,1,112,10,0,102",
				"OT_SHAPE 2 0 instructions=1,6,7,9,2",
				"OT_SHAPE 3 0 instructions=1,5,2");
		Shape shape = new Shape(fx);
		assertTrue(shape.load((short) 1) && shape.isAllText());
		// the characters drawn, each in the font set before it
		assertEquals(2, shape.getCharCount());
		// Character 1 is an 'f' drawn at size 24.
		assertEquals('f', shape.getChar(1));
		assertEquals(24, shape.getCharSize(1));
		// Shapes 2 and 3, with other instruction lists, are not all text.
		assertTrue(shape.load((short) 2) && !shape.isAllText());
		assertTrue(shape.load((short) 3) && !shape.isAllText());
	}

	@Test
	public void shapeExpressionsPlayBackAsSound() throws Exception {
		Pdk fx = document(
				"OT_SHAPE_EXPRESSION_2004 1 0 playbackType=1 value=60 auxdata1=1536",
				"OT_SHAPE_EXPRESSION_2004 2 0 playbackType=3 value=72",
				"OT_SHAPE_EXPRESSION_2004 3 0 playbackType=2 value=32 auxdata1=64",
				"OT_SHAPE_EXPRESSION_2004 4 0 playbackType=4 value=2");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		ShapeExpression expr = new ShapeExpression(fx, Version.FIN_2K8);
		// 60 dotted quarters a minute are 90 quarters
		assertTrue(expr.load((short) 1));
		assertEquals("90", expr.createPlayback(doc, false).getAttribute("tempo"));
		assertTrue(expr.load((short) 2));
		// Dynamics are written as a percent of a forte velocity of 90, as MusicXML defines them:
		// 72 × 100 ÷ 90 = 80.
		assertEquals("80", expr.createPlayback(doc, false).getAttribute("dynamics"));
		// a half-down damper pedal: a depth from MusicXML 2.0, only yes or no before
		assertTrue(expr.load((short) 3));
		assertEquals("25.2", expr.createPlayback(doc, false).getAttribute("damper-pedal"));
		assertEquals("no", expr.createPlayback(doc, true).getAttribute("damper-pedal"));
		assertTrue(expr.load((short) 4));
		// Playback type 4 makes no sound element.
		assertNull(expr.createPlayback(doc, false));
		// documents before 2004 keep their shape expressions under the older tag
		assertFalse(new ShapeExpression(fx, Version.FIN_2K3).load((short) 1));
	}

	@Test
	public void beatChartFindsAndInterpolatesPositions() throws Exception {
		Pdk fx = document("OT_BEAT_CHART_ELEMENT 2 0 edu=0 evpu=0", "OT_BEAT_CHART_ELEMENT 2 1 edu=1024 evpu=100",
				"OT_BEAT_CHART_ELEMENT 2 2 edu=2048 evpu=300", "OT_BEAT_CHART_ELEMENT 3 0 edu=1536 evpu=999");

		BeatChart chart = new BeatChart(fx);
		// Chart 2 holds three points, at edu 0, 1024 and 2048 with evpu 0, 100 and 300; chart 3's
		// point is not part of it.
		assertTrue(chart.loadChart((short) 2));
		// closestEdu snaps to the nearest point's edu: 600 is 424 from 1024 but 600 from 0.
		assertEquals(1024, chart.closestEdu(600));
		assertEquals(0, chart.closestEdu(512)); // equally near: the earlier
		assertEquals(2048, chart.closestEdu(5000));
		// Between points the evpu is interpolated: 1536 lies halfway from 1024 to 2048, so halfway
		// from 100 to 300, giving 200, and 512 gives 50; past the last point the last evpu, 300,
		// is used.
		assertEquals(200, chart.closestEvpuFromEdu(1536));
		assertEquals(50, chart.closestEvpuFromEdu(512));
		assertEquals(300, chart.closestEvpuFromEdu(3000));

		// After a failed load the old points are not kept: closestEdu returns its argument and the
		// evpu is 0.
		assertFalse(chart.loadChart((short) 4));
		assertEquals(700, chart.closestEdu(700));
		assertEquals(0, chart.closestEvpuFromEdu(700));
	}

	@Test
	public void layerOptionsApplyOnlyWithOtherLayersWhereAsked() throws Exception {
		// layer 1: stems frozen up, ties following them, rests moved, only beside other shown layers; layer 2: frozen down
		Pdk fx = document("PF_LAYER_PREFS 1 restOffset=-4 flag=" + (LayerPrefs$Flags.FREEZE_STEMS | LayerPrefs$Flags.STEMS_UP
				| LayerPrefs$Flags.TIES_FOLLOW_STEMS | LayerPrefs$Flags.ADJUST_REST
				| LayerPrefs$Flags.ONLY_IF_OTHER_LAYERS | LayerPrefs$Flags.IGNORE_HIDDEN_LAYERS),
				"PF_LAYER_PREFS 2 flag=" + (LayerPrefs$Flags.FREEZE_STEMS | LayerPrefs$Flags.ONLY_IF_OTHER_LAYERS));
		LayerPrefs layer = new LayerPrefs(fx);
		// Before any load the default stem is empty.
		assertEquals("", layer.defaultStem(3, 3));
		assertTrue(layer.load((short) 1));
		// With second argument 1 the options that wait for other layers give nothing: no stem, no
		// tie rule and no rest offset.
		assertEquals("", layer.defaultStem(2, 1));
		assertFalse(layer.tiesFollowStems(2, 1));
		assertEquals(0, layer.defaultRestOffset(2, 1));
		// With second argument 2 they apply: stems up, ties following them and the rest moved by
		// -4.
		assertEquals("up", layer.defaultStem(2, 2));
		assertTrue(layer.tiesFollowStems(2, 2));
		assertEquals(-4, layer.defaultRestOffset(2, 2));
		assertTrue(layer.load((short) 2));
		// Layer 2 lacks IGNORE_HIDDEN_LAYERS and STEMS_UP, so at (2, 1), where layer 1 gave
		// nothing, its frozen stem already applies and points down.
		assertEquals("down", layer.defaultStem(2, 1));
	}
}
