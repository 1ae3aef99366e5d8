package com.talvovia.finaletools;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * The playback of a chord suffix from a MusicXML harmony: the notes its kind
 * and degrees give, as ChordPlayback keys. A key is a note's half steps above
 * the root, less an octave (the root is -12), so that no key is 0, which ends
 * the keys; six keys a record, records at incis 0, 1, ....
 */
final class HarmonyPlayback {

    private static final String KIND = "kind";
    private static final String DEGREE = "degree";
    private static final String ADD = "add";
    private static final String ALTER = "alter";
    private static final String SUBTRACT = "subtract";

    /** Keys a ChordPlayback record holds. */
    private static final int KEYS = 6;
    /** The key of the root. */
    private static final int ROOT = -12;

    /** Half steps above the root of the degrees 1 to 7 of a dominant chord's scale. */
    private static final int[] SCALE = { 0, 2, 4, 5, 7, 9, 10 };

    /** The degrees of each MusicXML kind, as {degree, half steps} pairs. */
    private static final Map<String, int[]> KINDS = new HashMap<String, int[]>();

    static {
        KINDS.put("major", new int[] { 1, 0, 3, 4, 5, 7 });
        KINDS.put("minor", new int[] { 1, 0, 3, 3, 5, 7 });
        KINDS.put("augmented", new int[] { 1, 0, 3, 4, 5, 8 });
        KINDS.put("diminished", new int[] { 1, 0, 3, 3, 5, 6 });
        KINDS.put("dominant", new int[] { 1, 0, 3, 4, 5, 7, 7, 10 });
        KINDS.put("major-seventh", new int[] { 1, 0, 3, 4, 5, 7, 7, 11 });
        KINDS.put("minor-seventh", new int[] { 1, 0, 3, 3, 5, 7, 7, 10 });
        KINDS.put("diminished-seventh", new int[] { 1, 0, 3, 3, 5, 6, 7, 9 });
        KINDS.put("augmented-seventh", new int[] { 1, 0, 3, 4, 5, 8, 7, 10 });
        KINDS.put("half-diminished", new int[] { 1, 0, 3, 3, 5, 6, 7, 10 });
        KINDS.put("major-minor", new int[] { 1, 0, 3, 3, 5, 7, 7, 11 });
        KINDS.put("major-sixth", new int[] { 1, 0, 3, 4, 5, 7, 6, 9 });
        KINDS.put("minor-sixth", new int[] { 1, 0, 3, 3, 5, 7, 6, 9 });
        KINDS.put("dominant-ninth", new int[] { 1, 0, 3, 4, 5, 7, 7, 10, 9, 14 });
        KINDS.put("major-ninth", new int[] { 1, 0, 3, 4, 5, 7, 7, 11, 9, 14 });
        KINDS.put("minor-ninth", new int[] { 1, 0, 3, 3, 5, 7, 7, 10, 9, 14 });
        KINDS.put("dominant-11th", new int[] { 1, 0, 3, 4, 5, 7, 7, 10, 9, 14, 11, 17 });
        KINDS.put("major-11th", new int[] { 1, 0, 3, 4, 5, 7, 7, 11, 9, 14, 11, 17 });
        KINDS.put("minor-11th", new int[] { 1, 0, 3, 3, 5, 7, 7, 10, 9, 14, 11, 17 });
        KINDS.put("dominant-13th", new int[] { 1, 0, 3, 4, 5, 7, 7, 10, 9, 14, 11, 17, 13, 21 });
        KINDS.put("major-13th", new int[] { 1, 0, 3, 4, 5, 7, 7, 11, 9, 14, 11, 17, 13, 21 });
        KINDS.put("minor-13th", new int[] { 1, 0, 3, 3, 5, 7, 7, 10, 9, 14, 11, 17, 13, 21 });
        KINDS.put("suspended-second", new int[] { 1, 0, 2, 2, 5, 7 });
        KINDS.put("suspended-fourth", new int[] { 1, 0, 4, 5, 5, 7 });
        KINDS.put("Neapolitan", new int[] { 1, 0, 3, 4, 5, 7 });
        KINDS.put("Italian", new int[] { 1, 0, 3, 4, 6, 10 });
        KINDS.put("French", new int[] { 1, 0, 3, 4, 4, 6, 6, 10 });
        KINDS.put("German", new int[] { 1, 0, 3, 4, 5, 7, 6, 10 });
        KINDS.put("pedal", new int[] { 1, 0 });
        KINDS.put("power", new int[] { 1, 0, 5, 7 });
        KINDS.put("Tristan", new int[] { 1, 0, 4, 6, 7, 10, 9, 15 });
        KINDS.put("other", new int[0]);
    }

    private HarmonyPlayback() {
    }

    /**
     * Makes the playback records of a chord suffix from a harmony.
     *
     * @param suffix the chord suffix (cmper of the records)
     * @param harmony the harmony element
     * @return whether the harmony gives notes and their records were made
     */
    static boolean createChordPlayback(Pdk fx, short suffix, Element harmony) {
        short[] keys = getKeys(harmony);
        if (keys.length == 0) {
            return false;
        }
        for (int inci = 0; inci * KEYS < keys.length; inci++) {
            ChordPlayback record = new ChordPlayback(fx);
            for (int i = 0; i < KEYS; i++) {
                int k = inci * KEYS + i;
                record.setKeys(i, k < keys.length ? keys[k] : 0);
            }
            if (!record.create(suffix, (short)inci)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The keys of the notes of a harmony, from low to high: those of its kind,
     * with its degrees added, altered and subtracted. A kind none, or one not
     * known, gives none; kind other gives the degrees alone.
     */
    static short[] getKeys(Element harmony) {
        int[] pairs = KINDS.get(DomTools.getText(DomTools.getFirstChild(harmony, KIND)).trim());
        if (pairs == null) {
            return new short[0];
        }
        TreeMap<Integer, Integer> notes = notes(pairs);
        for (Element e : FinaleFromXml.children(harmony, DEGREE)) {
            Degree degree = Degree.fromXml(e);
            int value = degree.getValue();
            if (value < 1) {
                continue;
            }
            Integer key = Integer.valueOf(value);
            if (degree.getType().equals(SUBTRACT)) {
                notes.remove(key);
            } else if (degree.getType().equals(ADD) || degree.getType().equals(ALTER)) {
                notes.put(key, Integer.valueOf(12 * ((value - 1) / 7) + SCALE[(value - 1) % 7] + degree.getAlter()));
            }
        }
        return keys(notes);
    }

    /** The keys of the notes of a MusicXML kind, from low to high; none for a kind not known. */
    static short[] getKeys(String kind) {
        int[] pairs = KINDS.get(kind);
        return pairs == null ? new short[0] : keys(notes(pairs));
    }

    /** Half steps above the root, by degree, of {degree, half steps} pairs. */
    private static TreeMap<Integer, Integer> notes(int[] pairs) {
        TreeMap<Integer, Integer> notes = new TreeMap<Integer, Integer>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            notes.put(Integer.valueOf(pairs[i]), Integer.valueOf(pairs[i + 1]));
        }
        return notes;
    }

    /** The keys of notes (half steps above the root, by degree), from low to high. */
    private static short[] keys(TreeMap<Integer, Integer> notes) {
        TreeMap<Integer, Integer> byPitch = new TreeMap<Integer, Integer>();
        for (Integer steps : notes.values()) {
            int key = ROOT + steps.intValue();
            if (key != 0) {
                byPitch.put(Integer.valueOf(key), steps);
            }
        }
        short[] keys = new short[byPitch.size()];
        int i = 0;
        for (Integer key : byPitch.keySet()) {
            keys[i++] = key.shortValue();
        }
        return keys;
    }
}
