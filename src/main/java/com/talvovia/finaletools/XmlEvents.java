package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The events of one MusicXML measure of a part, in the order the measure
 * gives them (within a pass between two backups that is the order of their
 * start times), each with its start time in EDUs and the staff, layer and
 * staff slot it goes to.
 * <p>
 * A voice goes to one staff: notes of the voice shown on another staff are
 * cross-staff notes, unless the voice sounds on two staves at once, when each
 * staff gets a voice of its own. The voices of a staff take its layers in the
 * order of their numbers. A chord note goes with the note before it. Where a
 * layer's next entry starts after the end of its last one, a filler (an event
 * without element) closes the gap.
 */
final class XmlEvents {

    private static final String NOTE = "note";
    private static final String BACKUP = "backup";
    private static final String FORWARD = "forward";
    private static final String ATTRIBUTES = "attributes";
    private static final String DIVISIONS = "divisions";
    private static final String VOICE = "voice";
    private static final String STAFF = "staff";
    private static final String CHORD = "chord";
    private static final String GRACE = "grace";
    private static final String REST = "rest";
    private static final String MEASURE = "measure";
    private static final String TYPE = "type";
    private static final String DOT = "dot";
    private static final String TIME_MODIFICATION = "time-modification";
    private static final String PRINT_OBJECT = "print-object";
    private static final String NO = "no";
    private static final String YES = "yes";

    /** A gap smaller than this (in EDUs) is rounding, not a gap. */
    private static final double SLACK = 0.5;

    private final short staves;
    private final int maxLayers;

    /**
     * These hold the result of the last assign(), which resets all of them.
     */
    private final ArrayList<XmlEvent> list = new ArrayList<XmlEvent>();
    private final int[][] entries;
    private final boolean[][] visible;
    private int maxDivisions = 0;

    /** What the first pass learns of a child element of the measure. */
    private static final class Raw {
        /**
         * start and duration are EDUs as doubles. They are rounded only when an XmlEvent is made,
         * so rounding does not add up along a measure.
         */
        Element element;
        String name;
        double start;
        double duration;
        /**
         * staff is the written staff, 0-based and clamped. home is the staff the event is given.
         */
        short staff;
        boolean hasStaff;
        String voice;
        boolean chord;
        boolean grace;
        short notated;
        Raw main;
        /**
         * The voice, or voice/staff for a voice split over two staves. It stays null for events
         * that are not entries until the last loop of assignVoices.
         */
        String key;
        short home;
        short layer;
        boolean dropped;
    }

    /**
     * @param fx Pdk
     * @param staves number of staves of the part
     */
    public XmlEvents(Pdk fx, short staves) {
        this.staves = staves;
        this.maxLayers = fx.getMaxLayers();
        this.entries = new int[staves][maxLayers];
        this.visible = new boolean[staves][maxLayers];
    }

    /**
     * Assigns the events of a measure of the part.
     *
     * @throws DoletException after all events are assigned, if some notes
     * could not be placed (they are marked for no output)
     */
    public void assign(Element measure, PartFromXml part) throws DoletException {
        assign(measure, part.getDivisions(), part.getStartSlot());
    }

    /**
     * Assigns the events of a measure.
     *
     * @param divisions the divisions per quarter note in force at the start
     * @param startSlot the staff slot of the part's first staff
     */
    void assign(Element measure, int divisions, short startSlot) throws DoletException {
        // The counts add up during buildList, so they have to start from zero for each measure.
        list.clear();
        for (int i = 0; i < staves; i++) {
            for (int j = 0; j < maxLayers; j++) {
                entries[i][j] = 0;
                visible[i][j] = false;
            }
        }
        List<Raw> raws = readMeasure(measure, divisions);
        assignVoices(raws);
        // Problems are gathered while every event is still built, then thrown together. The list
        // is complete even when assign throws.
        StringBuffer problems = new StringBuffer();
        buildList(raws, startSlot, problems);
        if (problems.length() > 0) {
            throw new DoletException(problems.toString());
        }
    }

    /**
     * First pass: the time, staff and voice of each child element.
     */
    private List<Raw> readMeasure(Element measure, int divisions) {
        List<Raw> raws = new ArrayList<Raw>();
        // Divisions of 0 or less are treated as 1, so durations can still be worked out.
        int div = divisions > 0 ? divisions : 1;
        double time = 0;
        double maxTime = 0;
        Raw lastMain = null;
        Map<String, Short> lastStaffOfVoice = new HashMap<String, Short>();
        for (Element e = DomTools.getFirstChild(measure); e != null; e = DomTools.nextElementSibling(e)) {
            Raw r = new Raw();
            r.element = e;
            r.name = r.element.getTagName();
            Element staffEl = DomTools.getFirstChild(r.element, STAFF);
            r.hasStaff = staffEl != null;
            // A missing staff element reads as 1, which is index 0.
            r.staff = clampStaff(DomTools.getIntText(staffEl, 1) - 1);
            Element voiceEl = DomTools.getFirstChild(r.element, VOICE);
            r.voice = voiceEl == null ? null : DomTools.getText(voiceEl).trim();
            if (r.name.equals(ATTRIBUTES)) {
                // New divisions apply to the elements after this one within the measure.
                int d = DomTools.getIntText(DomTools.getFirstChild(r.element, DIVISIONS), 0);
                if (d > 0) {
                    div = d;
                }
                r.start = time;
            } else if (r.name.equals(NOTE)) {
                r.grace = DomTools.getFirstChild(r.element, GRACE) != null;
                // A chord mark with no note before it, such as at the start or after a backup or
                // forward, makes an ordinary note.
                r.chord = DomTools.getFirstChild(r.element, CHORD) != null && lastMain != null;
                if (r.voice == null || r.voice.length() == 0) {
                    // A chord note without a voice takes its main note's voice. Other notes
                    // default to voice 1.
                    r.voice = r.chord ? lastMain.voice : "1";
                }
                r.duration = r.grace ? 0 : edus(r.element, div);
                r.notated = notated(r.element, r.grace, div);
                if (r.chord) {
                    r.main = lastMain;
                    // A chord note starts with its main note and does not move the time.
                    r.start = lastMain.start;
                } else {
                    r.start = time;
                    time += r.duration;
                    lastMain = r;
                    // The zero-length note still becomes lastMain, so its chord notes attach to it
                    // and are left out with it.
                    if (!r.grace && r.duration <= 0) {
                        r.dropped = true;
                    }
                }
                // Lets a later forward without a staff follow its voice.
                lastStaffOfVoice.put(r.voice, Short.valueOf(r.staff));
            } else if (r.name.equals(BACKUP)) {
                // Never goes before the measure start. For example, time 512 with a backup of 1024
                // gives 0.
                time = Math.max(0, time - edus(r.element, div));
                r.start = time;
                // A chord mark after a backup or forward must not attach across it.
                lastMain = null;
            } else if (r.name.equals(FORWARD)) {
                r.duration = edus(r.element, div);
                r.notated = (short)Math.min(Short.MAX_VALUE, Math.round(r.duration));
                r.start = time;
                time += r.duration;
                lastMain = null;
                // A forward with a voice but no staff goes to the staff of that voice's last note.
                // With no such note, it goes to staff 0.
                if (r.voice != null && r.voice.length() > 0 && !r.hasStaff) {
                    Short s = lastStaffOfVoice.get(r.voice);
                    if (s != null) {
                        r.staff = s.shortValue();
                    }
                }
            } else {
                r.start = time;
            }
            // Taken after every element, so a backup never lowers it.
            maxTime = Math.max(maxTime, time);
            raws.add(r);
        }
        // Converts from EDUs with the divisions in force at the measure's end. For example, four
        // quarters with 2 divisions gives 8.
        maxDivisions = (int)Math.round(maxTime * div / Duration$Type.QUARTER);
        return raws;
    }

    /** Whether a first-pass event is an entry of a voice (a note or a forward with a voice). */
    private static boolean isVoiced(Raw r) {
        if (r.name.equals(NOTE)) {
            // Chord notes travel with their main note, and dropped notes get no layer of their
            // own.
            return !r.chord && !r.dropped;
        }
        return r.name.equals(FORWARD) && r.voice != null && r.voice.length() > 0;
    }

    /**
     * Second pass: the staff each voice goes to and the layer each voice
     * takes there.
     */
    private void assignVoices(List<Raw> raws) {
        // Voices, in order of first appearance, and their entries by staff
        List<String> voices = new ArrayList<String>();
        // The HashMap keeps no order, so voices keeps the order of first appearance.
        Map<String, List<Raw>> byVoice = new HashMap<String, List<Raw>>();
        for (Raw r : raws) {
            if (!isVoiced(r)) {
                continue;
            }
            List<Raw> l = byVoice.get(r.voice);
            if (l == null) {
                l = new ArrayList<Raw>();
                byVoice.put(r.voice, l);
                voices.add(r.voice);
            }
            l.add(r);
        }
        for (String voice : voices) {
            List<Raw> l = byVoice.get(voice);
            // A split voice keys each entry by voice and staff, and each staff gets its own layer
            // for it. Otherwise the whole voice goes to one staff, and notes written on another
            // staff become cross-staff.
            boolean split = soundsOnTwoStaves(l);
            short home = split ? 0 : homeStaff(l);
            for (Raw r : l) {
                if (split) {
                    r.key = voice + "/" + r.staff;
                    r.home = r.staff;
                } else {
                    r.key = voice;
                    r.home = home;
                }
            }
        }
        // The layers of each staff, in order of their voices' numbers
        List<List<Raw>> keysOfStaff = new ArrayList<List<Raw>>();
        for (int i = 0; i < staves; i++) {
            keysOfStaff.add(new ArrayList<Raw>());
        }
        // One first event per key, filed under its home staff. The layers are handed out from
        // these.
        Map<String, Raw> firstOfKey = new HashMap<String, Raw>();
        for (Raw r : raws) {
            if (r.key != null && !firstOfKey.containsKey(r.key)) {
                firstOfKey.put(r.key, r);
                keysOfStaff.get(r.home).add(r);
            }
        }
        Map<String, Short> layerOfKey = new HashMap<String, Short>();
        for (List<Raw> keys : keysOfStaff) {
            // A layer is the voice's rank among the voices of that staff. For example, voices 5
            // and 2 on one staff give 2 layer 0 and 5 layer 1. A rank at or above maxLayers is
            // reported in buildList.
            sortByVoice(keys);
            for (int i = 0; i < keys.size(); i++) {
                layerOfKey.put(keys.get(i).key, Short.valueOf((short)i));
            }
        }
        for (Raw r : raws) {
            if (r.key != null) {
                r.layer = layerOfKey.get(r.key).shortValue();
            }
        }
        // A main note comes before its chord notes in raws, so it is already assigned when they
        // copy it.
        for (Raw r : raws) {
            if (r.key != null) {
                continue;
            } else if (r.chord) {
                r.home = r.main.home;
                r.layer = r.main.layer;
                r.key = r.main.key;
            } else {
                // Measure events: their own staff; with a voice of that staff, its layer
                r.home = r.staff;
                r.layer = 0;
                // Tries the plain voice key first, then the split key for this staff. A voice that
                // lives on another staff leaves layer 0.
                if (r.voice != null) {
                    Raw first = firstOfKey.get(r.voice);
                    if (first == null || first.home != r.staff) {
                        first = firstOfKey.get(r.voice + "/" + r.staff);
                    }
                    if (first != null && first.home == r.staff) {
                        r.layer = first.layer;
                    }
                }
            }
        }
    }

    /**
     * Whether the entries of one voice sound on two staves at the same time.
     */
    private static boolean soundsOnTwoStaves(List<Raw> l) {
        for (int i = 0; i < l.size(); i++) {
            Raw a = l.get(i);
            for (int j = i + 1; j < l.size(); j++) {
                Raw b = l.get(j);
                // Both entries need a duration, and they must share more than SLACK of time. For
                // example, 0 to 1024 on staff 0 and 512 to 1536 on staff 1 overlap.
                if (a.staff != b.staff && a.duration > 0 && b.duration > 0
                        && a.start < b.start + b.duration - SLACK
                        && b.start < a.start + a.duration - SLACK) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The staff that holds most of a voice's time; on a tie, the one seen first.
     */
    private short homeStaff(List<Raw> l) {
        double[] time = new double[staves];
        int[] firstSeen = new int[staves];
        for (int i = 0; i < staves; i++) {
            firstSeen[i] = Integer.MAX_VALUE;
        }
        for (int i = 0; i < l.size(); i++) {
            Raw r = l.get(i);
            time[r.staff] += r.duration;
            firstSeen[r.staff] = Math.min(firstSeen[r.staff], i);
        }
        // Starts from the first entry's staff, whose firstSeen is 0, so a tie keeps the staff seen
        // first. For example, 1024 EDUs on staff 0 and 2048 on staff 1 gives staff 1.
        short best = l.get(0).staff;
        for (short s = 0; s < staves; s++) {
            if (firstSeen[s] == Integer.MAX_VALUE) {
                continue;
            }
            if (time[s] > time[best]
                    || (time[s] == time[best] && firstSeen[s] < firstSeen[best])) {
                best = s;
            }
        }
        return best;
    }

    /** Sorts the first events of voices by voice number, then staff. */
    private static void sortByVoice(List<Raw> keys) {
        // An insertion sort. Entries that compare equal keep their first-appearance order.
        for (int i = 1; i < keys.size(); i++) {
            Raw r = keys.get(i);
            int j = i - 1;
            while (j >= 0 && compareVoices(keys.get(j), r) > 0) {
                keys.set(j + 1, keys.get(j));
                j--;
            }
            keys.set(j + 1, r);
        }
    }

    private static int compareVoices(Raw a, Raw b) {
        int na = voiceNumber(a.voice);
        int nb = voiceNumber(b.voice);
        if (na != nb) {
            return na < nb ? -1 : 1;
        }
        // Equal numbers with different text, such as 1 and 01, or two non-numeric voices, are
        // ordered by their text.
        int c = a.voice.compareTo(b.voice);
        if (c != 0) {
            return c;
        }
        // Only a split voice can repeat a voice name in one list, and then its staff decides.
        return a.staff - b.staff;
    }

    /** The number of a voice; voices that are not numbers come after all others. */
    private static int voiceNumber(String voice) {
        try {
            return Integer.parseInt(voice.trim());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Third pass: the events, with fillers before entries that start after
     * the end of their layer.
     */
    private void buildList(List<Raw> raws, short startSlot, StringBuffer problems) {
        double[][] layerEnd = new double[staves][maxLayers];
        for (Raw r : raws) {
            short slot = (short)(startSlot + r.home);
            // Rounded once here. layerEnd and the gap test still work with the unrounded time.
            int start = (int)Math.round(r.start);
            if (r.name.equals(NOTE)) {
                boolean noOutput = r.dropped || r.layer >= maxLayers
                        || (r.chord && r.main.dropped);
                // The problem is reported for main notes only. report() also drops repeated
                // messages.
                if (r.layer >= maxLayers && !r.chord) {
                    report(problems, "Voice " + r.voice + " of staff " + (r.home + 1)
                            + " needs more than " + maxLayers + " layers: its notes are left out.");
                } else if (r.dropped) {
                    report(problems, "A note without a duration is left out.");
                }
                // From here on, dropped means left out for any reason. Chord notes that follow
                // rely on this.
                r.dropped = noOutput;
                if (!noOutput && !r.chord) {
                    addFiller(r, slot, layerEnd);
                    // An entry that starts before the layer's end is counted as if placed at that
                    // end. For example, an end of 1024 and a note at 512 of 512 EDUs gives 1536.
                    layerEnd[r.home][r.layer] =
                            Math.max(layerEnd[r.home][r.layer], r.start) + r.duration;
                    entries[r.home][r.layer]++;
                }
                // A note without print-object="no" counts as shown.
                if (!noOutput && !NO.equals(r.element.getAttribute(PRINT_OBJECT))) {
                    visible[r.home][r.layer] = true;
                }
                // staff is the home staff, and displayStaff is the written staff.
                list.add(new XmlEvent(r.element, start, r.home, r.staff, slot,
                        r.layer, r.notated, !r.chord, r.chord, noOutput));
            } else if (r.name.equals(FORWARD) && r.key != null && r.layer < maxLayers) {
                addFiller(r, slot, layerEnd);
                layerEnd[r.home][r.layer] =
                        Math.max(layerEnd[r.home][r.layer], r.start) + r.duration;
                entries[r.home][r.layer]++;
                list.add(new XmlEvent(r.element, start, r.home, r.home, slot,
                        r.layer, r.notated, true, false, false));
            } else {
                // Backups and forwards outside a voice only move the time
                boolean noOutput = r.name.equals(BACKUP) || r.name.equals(FORWARD);
                list.add(new XmlEvent(r.element, start, r.home, r.home, slot,
                        r.layer, r.notated, false, false, noOutput));
            }
        }
    }

    private static void report(StringBuffer problems, String problem) {
        // Identical messages are added once, joined by spaces.
        if (problems.indexOf(problem) < 0) {
            problems.append(problems.length() > 0 ? " " : "").append(problem);
        }
    }

    /** Adds a filler before an entry that starts after the end of its layer. */
    private void addFiller(Raw r, short slot, double[][] layerEnd) {
        double end = layerEnd[r.home][r.layer];
        double gap = r.start - end;
        // A negative gap, where the entry overlaps the layer's end, adds no filler either.
        if (gap < SLACK) {
            return;
        }
        // The filler runs between the rounded times. For example, an end of 1024.2 and a start of
        // 2048 give a filler at 1024 of 1024 EDUs.
        int from = (int)Math.round(end);
        short dura = (short)Math.min(Short.MAX_VALUE, Math.round(r.start) - from);
        list.add(new XmlEvent(null, from, r.home, r.home, slot, r.layer, dura,
                true, false, false));
        entries[r.home][r.layer]++;
        // The caller then adds the entry's own duration from this point.
        layerEnd[r.home][r.layer] = r.start;
    }

    /**
     * A staff number outside 1 to staves goes to the first or last staff.
     */
    private short clampStaff(int staff) {
        if (staff < 0) {
            return 0;
        }
        if (staff >= staves) {
            return (short)(staves - 1);
        }
        return (short)staff;
    }

    /** The sounding duration of a note, backup or forward, in EDUs. */
    private static double edus(Element e, int divisions) {
        return Duration.getEdus(DomTools.getDuration(e), divisions);
    }

    /**
     * The notated duration of a note in EDUs: that of its type and dots, or,
     * for a measure rest or a note without a known type, its sounding
     * duration scaled back by its time modification.
     */
    private static short notated(Element note, boolean grace, int divisions) {
        int base = Duration.symbolicEdus(DomTools.getText(DomTools.getFirstChild(note, TYPE)).trim(),
                FinaleFromXml.children(note, DOT).size());
        Element rest = DomTools.getFirstChild(note, REST);
        boolean measureRest = rest != null && YES.equals(rest.getAttribute(MEASURE));
        int edus;
        // A grace note always uses its type. A measure rest, or a note of unknown type, uses its
        // sounding duration scaled back by its time-modification. A grace note of unknown type
        // gets 0.
        if (base > 0 && (grace || !measureRest)) {
            edus = base;
        } else if (grace) {
            edus = 0;
        } else {
            edus = Duration.getEdus(DomTools.getDuration(note), divisions,
                    DomTools.getFirstChild(note, TIME_MODIFICATION));
        }
        return (short)Math.min(Short.MAX_VALUE, edus);
    }

    /** The events in the order of the measure. */
    public ArrayList<XmlEvent> getList() {
        // This is the live list, which the next assign() clears.
        return list;
    }

    /** The number of entries (notes, forwards in a voice, fillers) of a staff's layer. */
    public int getEntries(short staff, short layer) {
        // Out-of-range indexes give 0 here. getLayers and getVisibleLayers do not check theirs.
        if (staff < 0 || staff >= staves || layer < 0 || layer >= maxLayers) {
            return 0;
        }
        return entries[staff][layer];
    }

    /** The number of layers of a staff that have entries. */
    public int getLayers(short staff) {
        int count = 0;
        for (int j = 0; j < maxLayers; j++) {
            if (entries[staff][j] > 0) {
                count++;
            }
        }
        return count;
    }

    /** The number of layers of a staff that have a note or rest shown. */
    public int getVisibleLayers(short staff) {
        int count = 0;
        for (int j = 0; j < maxLayers; j++) {
            if (visible[staff][j]) {
                count++;
            }
        }
        return count;
    }

    /**
     * The length of the measure: the latest time any of its events reaches,
     * in the divisions in force at the measure's end (those the part holds
     * once the measure's attributes are loaded, see PartFromXml.checkTimeSig).
     */
    public int getMaxDivisions() {
        return maxDivisions;
    }
}
