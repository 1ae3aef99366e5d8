package com.talvovia.finaletools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ImportHelpersTest {

    private static Element measure(String body) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<measure>" + body + "</measure>")))
                .getDocumentElement();
    }

    private static String note(String inner, int duration, int voice, int staff) {
        return "<note>" + inner + "<duration>" + duration + "</duration><voice>" + voice
                + "</voice><staff>" + staff + "</staff></note>";
    }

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
    public void eventsOfAMeasureGoToStavesLayersAndTimes() throws Exception {
        // divisions 1: voice 1 mostly on staff 1 with one note shown on staff 2,
        // voice 2 starting on beat 3 of staff 1, voice 5 on staff 2
        Element m = measure(
                note("<type>half</type>", 2, 1, 1)
                + note("<chord/>", 2, 1, 1)
                + note("<type>quarter</type>", 1, 1, 2)
                + note("<type>quarter</type>", 1, 1, 1)
                + "<backup><duration>4</duration></backup>"
                + "<forward><duration>2</duration></forward>"
                + note("<type>quarter</type>", 1, 2, 1)
                + "<backup><duration>3</duration></backup>"
                + note("<rest/><type>whole</type>", 4, 5, 2));
        XmlEvents events = new XmlEvents(new Pdk(), (short)2);
        events.assign(m, 1, (short)3);
        List<XmlEvent> list = events.getList();
        assertEquals(10, list.size());
        check(list.get(0), 0, 0, 0, 0, 3, true, false, false);
        assertEquals(2048, list.get(0).getFinaleDuration());
        check(list.get(1), 0, 0, 0, 0, 3, false, true, false);
        check(list.get(2), 2048, 0, 1, 0, 3, true, false, false);
        check(list.get(3), 3072, 0, 0, 0, 3, true, false, false);
        check(list.get(4), 0, 0, 0, 0, 3, false, false, true);   // backup
        check(list.get(5), 0, 0, 0, 0, 3, false, false, true);   // forward outside a voice
        check(list.get(6), 0, 0, 0, 1, 3, true, false, false);   // filler
        assertNull(list.get(6).getElement());
        assertEquals(2048, list.get(6).getFinaleDuration());
        check(list.get(7), 2048, 0, 0, 1, 3, true, false, false);
        check(list.get(9), 0, 1, 1, 0, 4, true, false, false);
        assertEquals(4096, list.get(9).getFinaleDuration());
        assertEquals(3, events.getEntries((short)0, (short)0));
        assertEquals(2, events.getEntries((short)0, (short)1));
        assertEquals(1, events.getEntries((short)1, (short)0));
        assertEquals(2, events.getLayers((short)0));
        assertEquals(4, events.getMaxDivisions());
    }

    @Test
    public void aVoiceSoundingOnTwoStavesIsSplitAndTupletsKeepTheirNotatedValue() throws Exception {
        String triplet = "<time-modification><actual-notes>3</actual-notes>"
                + "<normal-notes>2</normal-notes></time-modification>";
        Element m = measure("<attributes><divisions>3</divisions></attributes>"
                + note(triplet, 1, 1, 1) + note(triplet, 1, 1, 1) + note(triplet, 1, 1, 1)
                + "<backup><duration>3</duration></backup>"
                + note("<type>quarter</type>", 3, 1, 2));
        XmlEvents events = new XmlEvents(new Pdk(), (short)2);
        events.assign(m, 1, (short)1);
        List<XmlEvent> list = events.getList();
        check(list.get(2), 341, 0, 0, 0, 1, true, false, false);
        check(list.get(3), 683, 0, 0, 0, 1, true, false, false);
        assertEquals(512, list.get(3).getFinaleDuration());
        check(list.get(5), 0, 1, 1, 0, 2, true, false, false);
        assertEquals(3, events.getMaxDivisions());
    }

    @Test
    public void notesBeyondTheLastLayerAreLeftOutAndReported() throws Exception {
        StringBuffer sb = new StringBuffer();
        for (int voice = 1; voice <= 5; voice++) {
            sb.append(note("<type>whole</type>", 4, voice, 1));
            sb.append("<backup><duration>4</duration></backup>");
        }
        XmlEvents events = new XmlEvents(new Pdk(), (short)1);
        try {
            events.assign(measure(sb.toString()), 1, (short)1);
            fail();
        } catch (DoletException e) {
            assertTrue(e.getMessage().indexOf("layers") >= 0);
        }
        assertFalse(events.getList().get(6).isNoOutput());
        assertTrue(events.getList().get(8).isNoOutput());
        assertEquals(4, events.getLayers((short)0));
    }

    @Test
    public void aTupletEndsWhenFull() {
        TupletFromXml t = new TupletFromXml((short)1, 4);
        t.setMax((short)0, (short)1, 1536);
        t.setDura((short)0, (short)1, 512);
        t.addToDura((short)0, (short)1, 512);
        assertFalse(t.isFinished((short)0, (short)1));
        t.addToDura((short)0, (short)1, 512);
        assertTrue(t.isFinished((short)0, (short)1));
        assertEquals(0, t.getMax((short)0, (short)1));
    }

    @Test
    public void aTupletEndsWhenItsLastMarkStops() {
        TupletFromXml t = new TupletFromXml((short)1, 4);
        t.setMax((short)0, (short)0, 1536);
        t.setTupletOn((short)0, (short)0, 1, true);
        t.setTupletOn((short)0, (short)0, 2, true);
        t.setTupletOn((short)0, (short)0, 2, false);
        assertEquals(1536, t.getMax((short)0, (short)0));
        t.setTupletOn((short)0, (short)0, 1, false);
        assertTrue(t.isFinished((short)0, (short)0));
        assertEquals(0, t.getMax((short)0, (short)0));
    }

    private static EndingRepeat ending(Pdk fx, int measure, int pass, int nextEnd) {
        EndingRepeat rep = new EndingRepeat(fx, fx.getVersion());
        rep.setNumTotalPasses((short)1);
        rep.setMultiTotalPasses(0, (short)pass);
        rep.setNextEnd((short)nextEnd);
        assertTrue(rep.create((short)measure));
        return rep;
    }

    private static short nextEnd(Pdk fx, int measure) {
        EndingRepeat rep = new EndingRepeat(fx, fx.getVersion());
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
        repeats.checkRepeats(stop, (short)11, (short)3);   // another part: not counted
        assertEquals(0, nextEnd(fx, 2));
        repeats.checkRepeats(stop, (short)11, (short)1);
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
        assertEquals(2, nextEnd(fx, 2));
        repeats.checkRepeats(measure("<barline><ending number=\"2\" type=\"discontinue\"/></barline>"),
                (short)5, (short)1);
        assertEquals(0, nextEnd(fx, 4));
    }
}
