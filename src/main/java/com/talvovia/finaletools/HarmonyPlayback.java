package com.talvovia.finaletools;

import org.w3c.dom.Element;

/**
 * The playback of a chord suffix from a MusicXML harmony: ChordPlayback
 * records of the notes of the chord Harmony names the harmony by
 * (Harmony.computeName). Which notes a chord name stands for is Harmony's
 * own table (the one Harmony.loadFromFinale reads), whose content is not in
 * the first commit: no name has notes, so no records are made.
 */
final class HarmonyPlayback {

    private HarmonyPlayback() {
    }

    /**
     * Makes the playback records of a chord suffix from a harmony.
     *
     * @param suffix the chord suffix (cmper of the records)
     * @param harmony the harmony element
     * @return whether the harmony gives notes and their records were made:
     *         never, while Harmony's table holds no chord's notes
     */
    static boolean createChordPlayback(Pdk fx, short suffix, Element harmony) {
        return false;
    }
}
