/*
 * Tests two import helpers. XmlEvents places a parsed measure's notes into staves, layers and
 * slots, and InputRepeats writes ending records' nextEnd while measures are checked. Measures are
 * parsed from strings built by note(), which gives each note a duration, voice and staff. Ending
 * records are created in a fresh Pdk and reloaded, so the assertions see what checkRepeats stored.
 */
package com.talvovia.finaletools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ImportHelpersTest {

    /**
     * Wraps the body in a measure element and parses it; the document element is that measure.
     */
    private static Element measure(String body) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<measure>" + body + "</measure>")))
                .getDocumentElement();
    }

    /**
     * Inner markup comes first, so a chord or grace child precedes duration, voice and staff.
     */
    private static String note(String inner, int duration, int voice, int staff) {
        return "<note>" + inner + "<duration>" + duration + "</duration><voice>" + voice
                + "</voice><staff>" + staff + "</staff></note>";
    }

    /**
     * Compares every field of one event, in this order: start, staff, display staff, layer, slot,
     * then the three flags.
     */
    private static void check(XmlEvent e, int start, int staff, int display, int layer,
            int slot, boolean newEntry, boolean newNote, boolean noOutput) {
        assertEquals(start, e.getStart());
        assertEquals(staff, e.getStaff());
        assertEquals(display, e.getDisplayStaff());
        assertEquals(layer, e.getLayer());
        assertEquals(slot, e.getSlot());
        assertEquals(newEntry, e.isNewEntry());
        assertEquals(newNote, e.isNewNote());
        assertEquals(noOutput, e.isNoOutput());
    }

    @Test
    public void voicesTakeTheLayersOfTheirStaffInTheOrderOfTheirNumbers() throws Exception {
        // grace notes: DomTools.getDuration finds no duration under its hidden
        // name, so only notes that need none are placed
        Element m = measure(
                note("<grace/>", 0, 2, 1)
                + note("<grace/>", 0, 1, 1)
                + note("<grace/>", 0, 5, 2)
                + note("<chord/><grace/>", 0, 5, 2));
        XmlEvents events = new XmlEvents(new Pdk(), (short)2);
        // Traced with 2 staves and slot base 3: staff 1 maps to index 0 and slot 3, staff 2 to
        // index 1 and slot 4. On staff 1, voice 1 takes layer 0 even though voice 2 comes first.
        // Voice 5, alone on staff 2, takes layer 0, and the chord note joins the previous entry as
        // a new note.
        events.assign(m, 1, (short)3);
        List<XmlEvent> list = events.getList();
        assertEquals(4, list.size());
        check(list.get(0), 0, 0, 0, 1, 3, true, false, false);
        check(list.get(1), 0, 0, 0, 0, 3, true, false, false);
        check(list.get(2), 0, 1, 1, 0, 4, true, false, false);
        check(list.get(3), 0, 1, 1, 0, 4, false, true, false);
        assertEquals(2, events.getLayers((short)0));
        // Staff 1's layer 0 holds one entry, because the chord note shares it.
        assertEquals(1, events.getEntries((short)1, (short)0));
    }

    @Test
    public void notesWithoutADurationOrBeyondTheLastLayerAreLeftOutAndReported() throws Exception {
        StringBuffer sb = new StringBuffer(note("", 4, 1, 1));
        for (int voice = 1; voice <= 5; voice++) {
            sb.append(note("<grace/>", 0, voice, 1));
        }
        XmlEvents events = new XmlEvents(new Pdk(), (short)1);
        try {
            // All six notes are placed before the exception is thrown. The first note (index 0)
            // and voice 5 (index 5) are marked no-output, while voices 1 to 4 fill the staff's
            // four layers.
            events.assign(measure(sb.toString()), 1, (short)1);
            fail();
        } catch (DoletException e) {
            assertTrue(e.getMessage().indexOf("without a duration") >= 0);
            assertTrue(e.getMessage().indexOf("layers") >= 0);
        }
        assertTrue(events.getList().get(0).isNoOutput());
        assertFalse(events.getList().get(4).isNoOutput());
        assertTrue(events.getList().get(5).isNoOutput());
        assertEquals(4, events.getLayers((short)0));
    }

    private static EndingRepeat ending(Pdk fx, int measure, int pass, int nextEnd) {
        EndingRepeat rep = new EndingRepeat(fx, fx.getVersion());
        rep.setNumTotalPasses((short)1);
        rep.setMultiTotalPasses(0, (short)pass);
        rep.setNextEnd((short)nextEnd);
        // Creates one ending at the given measure with a single pass number and a preset nextEnd;
        // create must succeed.
        assertTrue(rep.create((short)measure));
        return rep;
    }

    private static short nextEnd(Pdk fx, int measure) {
        EndingRepeat rep = new EndingRepeat(fx, fx.getVersion());
        // Reloads from the Pdk, so the value is what checkRepeats stored and not an in-memory
        // copy.
        assertTrue(rep.load((short)measure));
        return rep.getNextEnd();
    }

    @Test
    public void anEndingGoesOnAfterTheMeasureWhereItStopsHoweverFar() throws Exception {
        Pdk fx = new Pdk();
        ending(fx, 2, 1, 0);
        InputRepeats repeats = new InputRepeats(fx, fx.getVersion());
        repeats.addEndingData((short)2, true);
        Element plain = measure("");
        Element stop = measure("<barline location=\"right\"><ending number=\"1\" type=\"stop\"/></barline>");
        repeats.checkRepeats(plain, (short)1, (short)1);
        for (short m = 2; m <= 10; m++) {
            repeats.checkRepeats(plain, m, (short)1);
        }
        // Part 3 is not the part the endings were registered for, so this stop leaves nextEnd at
        // 0.
        repeats.checkRepeats(stop, (short)11, (short)3);   // another part: not counted
        assertEquals(0, nextEnd(fx, 2));
        repeats.checkRepeats(stop, (short)11, (short)1);
        // The stop read in measure 11 for part 1 stores 10 for the ending that starts at measure
        // 2.
        assertEquals(10, nextEnd(fx, 2));
    }

    @Test
    public void aBackwardRepeatStopsAnEndingAndADiscontinuedOneGoesNowhere() throws Exception {
        Pdk fx = new Pdk();
        ending(fx, 2, 1, 0);
        ending(fx, 4, 2, 5);
        InputRepeats repeats = new InputRepeats(fx, fx.getVersion());
        repeats.addEndingData((short)2, true);
        repeats.addEndingData((short)3, false);
        repeats.addEndingData((short)4, true);
        Element plain = measure("");
        for (short m = 1; m <= 4; m++) {
            repeats.checkRepeats(plain, m, (short)1);
        }
        // After measures 1 to 4, the ending at measure 2 has nextEnd 2.
        assertEquals(2, nextEnd(fx, 2));
        repeats.checkRepeats(measure("<barline><ending number=\"2\" type=\"discontinue\"/></barline>"),
                (short)5, (short)1);
        // The discontinued ending in measure 5 overwrites the preset 5 of the ending at measure 4
        // with 0.
        assertEquals(0, nextEnd(fx, 4));
    }
}
