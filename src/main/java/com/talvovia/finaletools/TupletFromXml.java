package com.talvovia.finaletools;

/**
 * The state of the tuplet running in each staff and layer while a measure is
 * imported. A tuplet runs from the entry that created its Finale tuplet until
 * the notated durations of its entries fill it (its maximum: number of notes
 * times the symbolic duration), or until the last explicit tuplet of the
 * layer is stopped. A tuplet so ended is marked finished until the importer
 * has seen it.
 */
final class TupletFromXml {

    /** Tuplet numbers of MusicXML start and stop marks: 1 to 6. */
    private static final int MAX_NUMBER = 6;

    /**
     * Every array is indexed [staff][layer] with the sizes given to the constructor. An index
     * outside them throws.
     */
    private final int[][] max;
    private final int[][] dura;
    private final int[][] entnum;
    private final boolean[][] grace;
    private final boolean[][] finished;
    private final boolean[][][] on;

    /**
     * @param staves number of staves of the part
     * @param layers number of layers of a staff
     */
    public TupletFromXml(short staves, int layers) {
        max = new int[staves][layers];
        dura = new int[staves][layers];
        entnum = new int[staves][layers];
        grace = new boolean[staves][layers];
        finished = new boolean[staves][layers];
        // One extra slot lets mark numbers 1 to 6 index the array directly. Slot 0 is never used.
        on = new boolean[staves][layers][MAX_NUMBER + 1];
    }

    /**
     * Forgets the tuplet of a staff and layer, finished or running, and any
     * open tuplet marks.
     */
    public void clear(short staff, short layer) {
        // Unlike end(), this also resets entnum, grace and the open marks.
        max[staff][layer] = 0;
        dura[staff][layer] = 0;
        entnum[staff][layer] = 0;
        grace[staff][layer] = false;
        finished[staff][layer] = false;
        for (int i = 0; i <= MAX_NUMBER; i++) {
            on[staff][layer][i] = false;
        }
    }

    /** The notated duration the running tuplet holds; 0 for none. */
    public int getMax(short staff, short layer) {
        return max[staff][layer];
    }

    /**
     * A value of 0 or less means no tuplet is running. addToDura and setTupletOn then do nothing
     * to it.
     */
    public void setMax(short staff, short layer, int value) {
        max[staff][layer] = value;
    }

    /** The notated duration of the running tuplet's entries so far. */
    public int getDura(short staff, short layer) {
        return dura[staff][layer];
    }

    public void setDura(short staff, short layer, int value) {
        dura[staff][layer] = value;
    }

    /**
     * Adds an entry's notated duration to the running tuplet; the tuplet ends
     * once it is full. Without a running tuplet nothing happens.
     */
    public void addToDura(short staff, short layer, int value) {
        // Entries outside a tuplet are not counted, so dura stays 0 between tuplets.
        if (max[staff][layer] <= 0) {
            return;
        }
        dura[staff][layer] += value;
        // Using >= means an entry that goes past the end also ends the tuplet. For example, max
        // 1536 and dura 1024 plus an entry of 768 gives 1792, which ends it.
        if (dura[staff][layer] >= max[staff][layer]) {
            end(staff, layer);
        }
    }

    /** The entry number that holds the tuplet. */
    public int getEntnum(short staff, short layer) {
        return entnum[staff][layer];
    }

    public void setEntnum(short staff, short layer, int value) {
        entnum[staff][layer] = value;
    }

    /** Whether the tuplet started on a grace note. */
    public boolean isGrace(short staff, short layer) {
        return grace[staff][layer];
    }

    public void setGrace(short staff, short layer, boolean value) {
        grace[staff][layer] = value;
    }

    /** Whether a tuplet has just ended and not been seen since. */
    public boolean isFinished(short staff, short layer) {
        return finished[staff][layer];
    }

    public void setFinished(short staff, short layer, boolean value) {
        finished[staff][layer] = value;
    }

    /**
     * Records the start or stop of a numbered tuplet mark. When the last open
     * mark of the layer stops, the running tuplet ends there, full or not.
     *
     * @param number tuplet number, 1 to 6; others are ignored
     */
    public void setTupletOn(short staff, short layer, int number, boolean value) {
        if (number < 1 || number > MAX_NUMBER) {
            return;
        }
        on[staff][layer][number] = value;
        // A start mark, or a stop with no running tuplet, only records the mark.
        if (value || max[staff][layer] <= 0) {
            return;
        }
        // While another numbered mark is still open, the tuplet keeps running, as with nested
        // marks.
        for (int i = 1; i <= MAX_NUMBER; i++) {
            if (on[staff][layer][i]) {
                return;
            }
        }
        end(staff, layer);
    }

    /**
     * Leaves entnum, grace and the marks as they are. finished stays true until setFinished(false)
     * or clear().
     */
    private void end(short staff, short layer) {
        max[staff][layer] = 0;
        dura[staff][layer] = 0;
        finished[staff][layer] = true;
    }
}
