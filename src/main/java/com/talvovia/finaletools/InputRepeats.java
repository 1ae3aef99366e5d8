package com.talvovia.finaletools;

import com.talvovia.util.IntHashSet;

import org.w3c.dom.Element;

/**
 * The endings of the score as the import makes them. Barlines makes the
 * ending of a measure when it reads the measure's barlines, and tells where
 * an ending starts and where one stops with a backward repeat; it can only
 * look a few measures ahead to find where an ending goes on. Once each
 * measure is loaded, the measure's own barlines say where the ending running
 * there stops, and the ending is given the measure after it (relative to its
 * first measure) to go on at, or none where it is discontinued.
 */
final class InputRepeats {

    private static final String BARLINE = "barline";
    private static final String ENDING = "ending";
    private static final String TYPE = "type";
    private static final String STOP = "stop";
    private static final String DISCONTINUE = "discontinue";

    private final Pdk fx;
    private final Version version;

    /** Measures where an ending starts. */
    private final IntHashSet starts = new IntHashSet();
    /** Measures where an ending stops with a backward repeat. */
    private final IntHashSet backwardStops = new IntHashSet();
    /** The staff of the part whose measures give the repeats: the first to be checked. */
    private short repeatStaff = -1;
    /** The first measure of the ending running, 0 where none runs. */
    private short openEnding = 0;

    public InputRepeats(Pdk fx, Version version) {
        this.fx = fx;
        this.version = version;
    }

    /**
     * Records an ending made at a measure.
     *
     * @param measure the measure
     * @param start true where the ending starts there, false where it stops
     *            there with a backward repeat
     */
    public void addEndingData(short measure, boolean start) {
        if (start) {
            starts.add(measure);
        } else {
            backwardStops.add(measure);
        }
    }

    /**
     * After a measure of a part is loaded: where the measure starts an ending,
     * one running before ends at the measure before; where the measure stops
     * the ending running, the ending goes on at the measure after it. Only the
     * measures of the first part checked count.
     *
     * @param measure the measure element
     * @param measureIndex its number (1-based)
     * @param startStaff the staff of the part's first staff
     */
    public void checkRepeats(Element measure, short measureIndex, short startStaff) {
        // The first part checked fixes the staff, and the measures of every other part are
        // ignored.
        if (repeatStaff < 0) {
            repeatStaff = startStaff;
        }
        if (startStaff != repeatStaff) {
            return;
        }
        if (starts.contains(measureIndex)) {
            // A new ending closes one still running, which goes on at the new start. For example,
            // an ending open at 5 and a new one at 8 give nextEnd 3.
            if (openEnding > 0 && openEnding < measureIndex) {
                setNextEnd(openEnding, (short)(measureIndex - openEnding));
            }
            openEnding = measureIndex;
        }
        // With no ending running, the measure's stops are ignored.
        if (openEnding <= 0) {
            return;
        }
        // A null measure counts as having no ending stop, but a recorded backward stop still ends
        // the ending.
        String stop = measure == null ? "" : stopType(measure);
        // A discontinued ending goes on nowhere (0).
        if (stop.equals(DISCONTINUE)) {
            setNextEnd(openEnding, (short)0);
            openEnding = 0;
        } else if (stop.equals(STOP) || backwardStops.contains(measureIndex)) {
            // For example, an ending from 5 that stops at 6 goes on at 7, which is nextEnd 2.
            setNextEnd(openEnding, (short)(measureIndex + 1 - openEnding));
            openEnding = 0;
        }
    }

    /** The type of the first ending stop (stop or discontinue) among a measure's barlines; empty if none. */
    private static String stopType(Element measure) {
        for (Element barline : FinaleFromXml.children(measure, BARLINE)) {
            for (Element ending : FinaleFromXml.children(barline, ENDING)) {
                String type = ending.getAttribute(TYPE);
                // Start types are skipped, and the first stop or discontinue in barline order
                // wins.
                if (type.equals(STOP) || type.equals(DISCONTINUE)) {
                    return type;
                }
            }
        }
        return "";
    }

    /**
     * Gives the ending at a measure the measure it goes on at, relative to it
     * (0: none), and the jump that goes there.
     */
    private void setNextEnd(short measure, short nextEnd) {
        EndingRepeat rep = new EndingRepeat(fx, version);
        // Nothing is saved where the measure has no ending record or already has this value.
        if (!rep.load(measure) || rep.getNextEnd() == nextEnd) {
            return;
        }
        rep.setNextEnd(nextEnd);
        if (version.GE(Version.FIN_2K5)) {
            // From FIN_2K5 the jump is automatic where the ending goes on or is played once, and
            // absolute otherwise. Before that version, only whether the jump is relative is set.
            rep.setRepeatAction((nextEnd > 0 || rep.getMultiTotalPasses(0) == 1)
                    ? RepeatAction.JUMP_AUTO : RepeatAction.JUMP_ABSOLUTE);
        } else {
            rep.setJumpRelative(nextEnd > 0);
        }
        rep.save();
    }
}
