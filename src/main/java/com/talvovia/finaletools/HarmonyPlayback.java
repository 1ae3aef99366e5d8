package com.talvovia.finaletools;

import org.w3c.dom.Element;

/**
 * The playback of a chord suffix from a MusicXML harmony: ChordPlayback
 * records of the notes of the chord Harmony names the harmony by
 * (Harmony.computeName), as Harmony's own table gives them (the one
 * Harmony.loadFromFinale reads the other way); six keys a record, records at
 * incis 0, 1, ....
 */
final class HarmonyPlayback {

    /** Keys a ChordPlayback record holds. */
    private static final int KEYS = 6;

    private HarmonyPlayback() {
    }

    /**
     * Makes the playback records of a chord suffix from a harmony.
     *
     * @param suffix the chord suffix (cmper of the records)
     * @param harmony the harmony element
     * @return whether Harmony's table gives the harmony's chord notes and their records were made
     */
    static boolean createChordPlayback(Pdk fx, short suffix, Element harmony) {
        HarmArray notes = Harmony.getPlayback(Harmony.computeName(harmony));
        // Where the table lacks the name, no records are made.
        if (notes == null) {
            return false;
        }
        int[] keys = notes.getValues();
        // There are six keys a record, and the last record is padded with 0. For example, 8 keys
        // make records at incis 0 and 1, the second holding keys 6 and 7 and then four zeros.
        for (int inci = 0; inci * KEYS < keys.length; inci++) {
            ChordPlayback record = new ChordPlayback(fx);
            for (int i = 0; i < KEYS; i++) {
                int k = inci * KEYS + i;
                record.setKeys(i, (short)(k < keys.length ? keys[k] : 0));
            }
            // This stops at the first record that cannot be made, and the records made before it
            // stay.
            if (!record.create(suffix, (short)inci)) {
                return false;
            }
        }
        return true;
    }
}
