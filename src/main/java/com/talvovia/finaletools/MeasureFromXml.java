/*
 * Imports one measure of one MusicXML part into the score. load() builds an XmlEvents list from
 * the measure element, opens a Tgf frame for each staff and layer that has entries, and walks the
 * events in order. Note events become Entry and Note records through loadEntry and
 * loadEntryDetails, which call the stem, beam, tuplet, notation and lyric loaders; other events go
 * to part, layout and clef code. These helpers share the current tgf, entry, note and event
 * fields, so they only make sense inside that walk. After the walk, frozen stems are rechecked,
 * half-filled tuplets are halved, and all frames are saved and freed.
 */
package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The MeasureFromXml class uses data from a MusicXml part and measure to create
 * Finale score data.
 */
final class MeasureFromXml {
    /**
     * Number of staves in the part. It sizes layerCount, visibleLayerCount, tupletStatus and the
     * per-staff arrays in load(), and bounds the staff numbers that loadClefs accepts.
     */
    private final short staves;
    /**
     * Version read from the part. It gates version-dependent records such as fretboards, cue
     * flags, tablature mods, lyric baselines and tuplet position styles.
     */
    private final Version version;
    private final PartFromXml part;
    /**
     * Parent importer taken from the part. It holds caches that outlive the measure
     * (articulations, chord suffixes, fret styles) and preferences such as fonts and layer stem
     * defaults.
     */
    private final FinaleFromXml importer;
    private final short measureIndex; // 1-based measure number
    private final Element measure;
    /**
     * Score access object passed to every record built here; it also supplies slot-to-instrument
     * mapping and measure durations.
     */
    private final Pdk fx;
    /**
     * Layer limit read from fx. It is the second dimension of every per-layer array, and events
     * whose layer index reaches it get no Tgf and no entry.
     */
    private final int MAX_LAYERS;

    /**
     * Set by loadNote when a note has an explicit strings[13] child; reset together with
     * hasParenAcci at the start of each load().
     */
    private boolean hasAccidental = false;
    private boolean hasParenAcci = false;
    /**
     * True once a note in the current entry has a stem opposite to entryStemXml. checkEntryStem
     * clears it for each entry, and while it is set loadNote only marks up-stemmed notes as upper
     * split.
     */
    private boolean entrySplitStem = false;
    /**
     * Raw stem text of the current entry, or empty when the input has none. checkStems, loadNote,
     * loadTuplet and loadEntryDetails compare it with strings[10], strings[11], strings[80] and
     * strings[8].
     */
    private String entryStemXml = "";
    /**
     * Stem direction handed to articulation and notation placement: the input text when present,
     * otherwise the default computed by Stemming.
     */
    private String entryStemFinale = "";

    private Tgf tgf = null; // current entry frame for staff/layer
    private Entry entry = null; // current musical entry;
    /**
     * Index of the current entry in tgf, taken from the per-layer count when the entry is
     * inserted. checkBeams records it as the beam start for cross-stem handling, and checkStems
     * walks back to it.
     */
    private short entryIndex = -1;
    private Note note = null; // current note within Entry
    /**
     * Index of the current note within entry. After loadEntry, load() sets it to numNotes minus
     * one, so it is at most 0 for the entry's own details and at least 1 for added chord notes.
     */
    private short noteIndex = -1;
    private XmlEvent event = null; // current XML data
    /**
     * Reused pitch converter. loadNote and loadRestNote fill it from the input and copy its
     * results into note.
     */
    private Pitch pitch = null;
    /**
     * Number of beam elements on the previous beamed entry; it caps the levels that checkBeams
     * accepts for a secondary beam break. It is reset to 0 when beams are off and on strings[168]
     * events.
     */
    private int beamsLastEntry = 0;
    /**
     * Cleared at the start of each loadEntry. A positive level makes load() add
     * SecondaryBeamBreakMods to the entry.
     */
    private int secBeamBreakLevel = 0; // Secondary Beam Level
    /**
     * Beam and cross-staff tracking shared by checkBeams, checkStems and load(). Unlike the
     * per-entry fields, it lives for the whole measure.
     */
    private InputCrossStem crossStem = null;
    /**
     * EDUs by which an appoggiatura's end and its following note's start are shifted.
     * loadEntryDetails and load() use appoggiaturaDone to limit it to the next entry.
     */
    private short appoggiaturaEdu = 0;
    private boolean appoggiaturaDone = false;
    private int[] layerCount = null; // Number of layers per staff
    /**
     * Per-staff count of visible layers from the event list. Together with layerCount it selects
     * the default stem in checkStems and checkFrozenStems.
     */
    private int[] visibleLayerCount = null;

    /**
     * The tupletStatus object is used for tuplets that contain both grace &
     * non-grace notes. We handle this by adding to an internal counter for
     * non-grace notes, and trying to assess the total duration when we hit
     * something that isn't a grace note or when we leave the tuplet.
     */
    TupletFromXml tupletStatus = null;

    private static String[] accidentals = { decode(toChars("")), // 0
            decode(toChars("")), // 1
            decode(toChars("")), // 2
            decode(toChars("")), // 3
            decode(toChars("")), // 4
    };
    /**
     * Lookup table, indexed by number across the class, for tag names, attribute names, attribute
     * values and error keys. Each slot is produced once at class load by decode(toChars(...)). The
     * index is the only link between a use and its text, so reordering slots would change matching
     * throughout the class.
     */
    private static String[] strings = { 
    	decode(toChars("")), // 0
        decode(toChars("")), // 1
        decode(toChars("")), // 2
        decode(toChars("")), // 3
        decode(toChars("")), // 4
        decode(toChars("")), // 5
        decode(toChars("")), // 6
        decode(toChars("")), // 7
        decode(toChars("")), // 8
        decode(toChars("")), // 9
        decode(toChars("")), // 10 
        decode(toChars("")), // 11 
        decode(toChars("")), // 12
        decode(toChars("")), // 13
        decode(toChars("")), // 14
        decode(toChars("")), // 15
        decode(toChars("")), // 16
        decode(toChars("")), // 17 
        decode(toChars("")), // 18 
        decode(toChars("")), // 19
        decode(toChars("")), // 20
        decode(toChars("")), // 21
        decode(toChars("")), // 22
        decode(toChars("")), // 23
        decode(toChars("")), // 24
        decode(toChars("")), // 25
        decode(toChars("")), // 26
        decode(toChars("")), // 27
        decode(toChars("")), // 28
        decode(toChars("")), // 29
        decode(toChars("")), // 30 
        decode(toChars("")), // 31 
        decode(toChars("")), // 32 
        decode(toChars("")), // 33 
        decode(toChars("")), // 34 
        decode(toChars("")), // 35 
        decode(toChars("")), // 36 
        decode(toChars("")), // 37 
        decode(toChars("")), // 38 
        decode(toChars("")), // 39 
        decode(toChars("")), // 40 
        decode(toChars("")), // 41 
        decode(toChars("")), // 42 
        decode(toChars("")), // 43 
        decode(toChars("")), // 44 
        decode(toChars("")), // 45 
        decode(toChars("")), // 46 
        decode(toChars("")), // 47 
        decode(toChars("")), // 48 
        decode(toChars("")), // 49 
        decode(toChars("")), // 50 
        decode(toChars("")), // 51 
        decode(toChars("")), // 52 
        decode(toChars("")), // 53 
        decode(toChars("")), // 54 
        decode(toChars("")), // 55 
        decode(toChars("")), // 56 
        decode(toChars("")), // 57 
        decode(toChars("")), // 58 
        decode(toChars("")), // 59 
        decode(toChars("")), // 60 
        decode(toChars("")), // 61 
        decode(toChars("")), // 62 
        decode(toChars("")), // 63 
        decode(toChars("")), // 64 
        decode(toChars("")), // 65 
        decode(toChars("")), // 66 
        decode(toChars("")), // 67 
        decode(toChars("")), // 68 
        decode(toChars("")), // 69 
        decode(toChars("")), // 70 
        decode(toChars("")), // 71 
        decode(toChars("")), // 72 
        decode(toChars("")), // 73 
        decode(toChars("")), // 74 
        decode(toChars("")), // 75 
        decode(toChars("")), // 76 
        decode(toChars("")), // 77 
        decode(toChars("")), // 78 
        decode(toChars("")), // 79 
        decode(toChars("")), // 80 
        decode(toChars("")), // 81 
        decode(toChars("")), // 82 
        decode(toChars("")), // 83 
        decode(toChars("")), // 84 
        decode(toChars("")), // 85 
        decode(toChars("")), // 86 
        decode(toChars("")), // 87 
        decode(toChars("")), // 88
        decode(toChars("")), // 89
        decode(toChars("")), // 90
        decode(toChars("")), // 91
        decode(toChars("")), // 92
        decode(toChars("")), // 93
        decode(toChars("")), // 94
        decode(toChars("")), // 95
        decode(toChars("")), // 96
        decode(toChars("")), // 97
        decode(toChars("")), // 98
        decode(toChars("")), // 99
        decode(toChars("")), // 100
        decode(toChars("")), // 101
        decode(toChars("")), // 102
        decode(toChars("")), // 103
        decode(toChars("")), // 104
        decode(toChars("")), // 105
        decode(toChars("")), // 106
        decode(toChars("")), // 107
        decode(toChars("")), // 108
        decode(toChars("")), // 109
        decode(toChars("")), // 110
        decode(toChars("")), // 111
        decode(toChars("")), // 112
        decode(toChars("")), // 113
        decode(toChars("")), // 114
        decode(toChars("")), // 115
        decode(toChars("")), // 116
        decode(toChars("")), // 117
        decode(toChars("")), // 118
        decode(toChars("")), // 119
        decode(toChars("")), // 120
        decode(toChars("")), // 121
        decode(toChars("")), // 122
        decode(toChars("")), // 123
        decode(toChars("")), // 124
        decode(toChars("")), // 125
        decode(toChars("")), // 126
        decode(toChars("")), // 127
        decode(toChars("")), // 128
        decode(toChars("")), // 129
        decode(toChars("")), // 130
        decode(toChars("")), // 131
        decode(toChars("")), // 132
        decode(toChars("")), // 133
        decode(toChars("")), // 134
        decode(toChars("")), // 135
        decode(toChars("")), // 136
        decode(toChars("")), // 137
        decode(toChars("")), // 138
        decode(toChars("")), // 139
        decode(toChars("")), // 140
        decode(toChars("")), // 141
        decode(toChars("")), // 142
        decode(toChars("")), // 143
        decode(toChars("")), // 144
        decode(toChars("")), // 145
        decode(toChars("")), // 146
        decode(toChars("")), // 147
        decode(toChars("")), // 148
        decode(toChars("")), // 149
        decode(toChars("")), // 150
        decode(toChars("")), // 151
        decode(toChars("")), // 152
        decode(toChars("")), // 153
        decode(toChars("")), // 154
        decode(toChars("")), // 155
        decode(toChars("")), // 156
        decode(toChars("")), // 157
        decode(toChars("")), // 158
        decode(toChars("")), // 159
        decode(toChars("")), // 160
        decode(toChars("")), // 161
        decode(toChars("")), // 162
        decode(toChars("")), // 163
        decode(toChars("")), // 164
        decode(toChars("")), // 165
        decode(toChars("")), // 166
        decode(toChars("")), // 167
        decode(toChars("")), // 168
        decode(toChars("")), // 169
        decode(toChars("")), // 170
        decode(toChars("")), // 171
        decode(toChars("")), // 172
        decode(toChars("")), // 173
        decode(toChars("")), // 174
        decode(toChars("")), // 175
        decode(toChars("")), // 176
        };

    /***
     * Construct a MeasureFromXml object.
     * 
     * @param fx Pdk
     * @param part PartFromXml
     * @param measure Element (data)
     * @param measureIndex short (sequence number of measure)
     */
    public MeasureFromXml(Pdk fx, PartFromXml part, Element measure,
            short measureIndex) {
        // MAX_LAYERS must be read before tupletStatus is built, because the tuplet tracker is
        // sized staves by MAX_LAYERS. The part supplies the importer, version and staff count.
        this.fx = fx;
        this.MAX_LAYERS = fx.getMaxLayers();
        this.part = part;
        this.importer = part.getParent();
        this.measure = measure;
        this.measureIndex = measureIndex;
        this.version = part.getVersion();
        this.staves = part.getStaves();
        this.pitch = new Pitch(fx);
        this.crossStem = new InputCrossStem();
        this.layerCount = new int[staves];
        this.visibleLayerCount = new int[staves];
        tupletStatus = new TupletFromXml(staves, MAX_LAYERS);
    }

    /***
     * Gets version data
     * @return Version
     */
    public Version getVersion() {
        return this.version;
    }
    
    /**
     * Check for existence of Appoggiatura. If the current note has a
     * child with a percentage attribute, return the EDUs by which the
     * following note should be adjusted.
     * @param node current note Element
     * @return Appoggiatura EDUs; 0 indicates not an Appoggiatura
     */
    private short checkAppoggiatura(Element node) {
        // Looks for a strings[48] child carrying a strings[82] percentage, then sizes the shift
        // from the next sibling element's duration. The sibling is rejected if it has a
        // strings[48], strings[56], strings[84] or strings[36] child. 33 and 66 are treated as
        // exact thirds: for a 1024-EDU following note, 33 gives round(1024/3)=341 instead of 338,
        // 66 gives 683, and 25 gives 256.
        try {
            Element gr = DomTools.getFirstChildWithAttr(node, strings[48],
                    strings[82]);
            if (gr == null) return 0;
            int percent = DomTools.getIntAttribute(gr, strings[82]);
            if (percent == 0) return 0;
            Element nextEl = DomTools.nextElementSibling(node);
            if (nextEl == null) return 0;
            NodeList nl = nextEl.getChildNodes();
            // Only the direct element children of the next sibling are checked. Any single match
            // returns 0, so no appoggiatura shift is recorded.
            for (int i = 0, len = nl.getLength(); i < len; i++) {
                Node x = nl.item(i);
                if (x.getNodeType() == Node.ELEMENT_NODE) {
                    Element el = (Element)x;
                    String tagName = el.getTagName();
                    if (tagName.equals(strings[48])) {
                        return 0;
                    } else if (tagName.equals(strings[56])) {
                        return 0;
                    } else if (tagName.equals(strings[84])) {
                        return 0;
                    } else if (tagName.equals(strings[36])) {
                        return 0;
                    }
                }
            }
            // Converts the sibling's duration from the part's divisions to EDUs before the
            // percentage is applied.
            int dur = Duration.getEdus(DomTools.getDuration(nextEl), part.getDivisions());
            if (percent == 33) {
                return (short)Math.round(dur / 3.0);
            } else if (percent == 66) {
                return (short)Math.round((dur * 2) / 3.0);
            } else {
                return (short)Math.round((dur * percent) / 100.0);
            }
        } catch (Exception e) {
            // Each loader in this class wraps any failure in DoletRuntimeException with its own
            // strings[] message key, so the caller can see which step failed.
            throw new DoletRuntimeException(e, strings[83]);
        }

    }

    /**
     * Check for entry/note affected by beams and set up the InputCrossStem
     * object; unlike other fields, this isn't reset for each entry.
     * @param noteElement note element
     * @return beam bit for the entry
     */
    private boolean checkBeams(Element noteElement, boolean isGraceNote,
            boolean isRest) {
        boolean beamBit = false;
        try {
            // With beams turned off in the part, an entry gets the beam bit only when its start
            // falls on a beat: with getDivBeat() of 4, starts 0, 4 and 8 qualify and 6 does not.
            // Grace notes get false here, and cross-stem tracking is reset so no beam stays open.
            if (part.isNoBeams()) {
                // Without beams, only set at beat boundaries
                if (!isGraceNote) {
                    beamBit = ((event.getStart() % part.getDivBeat() == 0) ?
                            true : false);
                }
                crossStem.setBeamIndex((short)0);
                crossStem.setCrossed(false);
                beamsLastEntry = 0;
                return beamBit;
            }

            // Outside that mode a non-grace entry starts with the bit set; beam values found below
            // may clear it.
            if (!isGraceNote) {
                beamBit = true;
            }

            NodeList list = noteElement.getElementsByTagName(strings[114]);
            int max = list.getLength();
            // With no beam elements, rests shorter than a quarter return false and leave the
            // cross-stem state unchanged. Other entries set the beam index to -1, which checkStems
            // reads as no open beam.
            if (max == 0) {
                if (isRest && entry.getDura() < Duration$Type.QUARTER) {
                    beamBit = false;
                    return beamBit;
                }
                crossStem.setBeamIndex((short)-1);
                crossStem.setCrossed(false);
                return beamBit;
            }

            // hasSecondaryBreak is only set by a strings[110] value at the first beam level. A
            // later level with strings[109] then marks the break, but only once per entry and only
            // below the previous entry's beam count. Example: the previous entry had 3 beams and
            // this one lists strings[110] then strings[109]. Level 0 sets the flag and clears the
            // bit, then level 1 saves secBeamBreakLevel 1 and the loop stops.
            boolean hasSecondaryBreak = false;
            for (int i = 0; i < max; i++) {
                String beamVal = DomTools.getText(list.item(i)).trim().toLowerCase();
                if (beamVal.equals(strings[110]) ||
                        beamVal.equals(strings[113]) ||
                        beamVal.equals(strings[112])) {
                    if (i == 0 && beamVal.equals(strings[110])) {
                        hasSecondaryBreak = true;
                    }
                    beamBit = false;
                }
                if (hasSecondaryBreak && beamVal.equals(strings[109])) {
                    // If we haven't set Secondary Beam Break level
                    if (secBeamBreakLevel == 0 && i < beamsLastEntry) {
                        secBeamBreakLevel = i; // save level and exit loop
                        break;
                    }
                }
                // Set up for Cross-Stem handling
                if (beamBit) {
                    // While the bit is still set, this entry becomes the open beam start on its
                    // display staff. If the last cross-staff entry came before it, the base stem
                    // is reset to strings[10].
                    crossStem.setBeamIndex(entryIndex);
                    crossStem.setBeamStaff(event.getDisplayStaff());
                    crossStem.setCrossed(false);
                    if (crossStem.getCrossStaffIndex() < crossStem.getBeamIndex()) {
                        crossStem.setBaseStem(strings[10]);
                    }
                }
            } // end for...
            // Recorded even after the early break, so the next entry's break search is limited by
            // this entry's beam count.
            beamsLastEntry = max;
            return beamBit;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[111]);
        }
    }

    /**
     * Check stem value for an entry. Note particulars (split stems) are dealt
     * with in loadNote()
     *
     * @param elem input element
     */
    private void checkEntryStem(Element elem) {
        // Runs before loadNote, which compares each note's stem with entryStemXml to detect split
        // stems; clearing entrySplitStem here makes that detection start fresh for each entry.
        try {
            entrySplitStem = false; // case where notes have opposite stems
            Element stemElem = DomTools.getFirstChild(elem, strings[37]);
            // Without a stem child, entryStemXml becomes empty, which checkStems and loadTuplet
            // test for. entryStemFinale gets the Stemming default for this entry index and staff,
            // using the strings[46] text as instrument when present.
            if (stemElem == null) {
                // No stem in the input: use the default stem
                Stemming stem = new Stemming(fx, part);
                Element instrumentElem = DomTools.getFirstOfAll(elem, strings[46]);
                if (instrumentElem != null) {
                    stem.setInstrument(DomTools.getText(instrumentElem));
                }
                this.entryStemXml = "";
                this.entryStemFinale = stem.defaultStem(tgf, null,
                        entryIndex, event.getStaff());
                return;
            }
            // With a stem child, both fields take its text unchanged.
            this.entryStemXml = DomTools.getText(stemElem);
            this.entryStemFinale = this.entryStemXml;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[136]);
        }
    } // end method

    /**
     * Checks each entry for frozen stems that match the computed stem and
     * so need not be frozen.
     *
     * @return true/false (whether changes were made)
     */
    private boolean checkFrozenStems(Tgf tgf, Gfhold gfhold, int staffIndex) {
        // Called by load() after all entries are saved. For each entry with a frozen stem, it
        // reruns Stemming.entryStem with the layer's default stem and unfreezes the entry when the
        // recomputed stem equals the stored frozen one, so only stems that differ from the
        // computed result stay frozen. The loop's local entry hides the field, so the current
        // entry is not touched. A true result tells the caller to save the frame again.
        try {
            Stemming stem = new Stemming(fx, part);
            String defStemValue = importer.getLayerPrefs(tgf.getLayer()).defaultStem(
                    layerCount[staffIndex], visibleLayerCount[staffIndex]);
            boolean changed = false;
            for (short i = 0; i < tgf.getNumEntries(); i++) {
                Entry entry = tgf.getEntry(i); // get current Entry
                if ( !entry.isFreezeStem()) {
                   continue;
                }
                String old = entry.getFrozenStem(); // saved 'old' value
                stem.entryStem(tgf, gfhold, i, staffIndex, defStemValue,
                        true);
                if (old.equals(stem.getFinaleStem())) { // if resultant value matches old
                    entry.setFreezeStem(false); // then we don't need to freeze
                    changed = true;
                }
            } // end for each entry
            return changed;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[115]);
        }
    }

    /**
     * Check Entry Stem and compare with beam stem direction (if any).
     *
     * @param beamBit true/false
     */
    private void checkStems(boolean beamBit) {
        // Works in stages. A beamed entry records its stem as the beam stem. An unbeamed entry on
        // a different display staff from the open beam, with a different stem, triggers
        // cross-staff correction of the beamed entries. While crossed, each entry is frozen to its
        // input stem. Otherwise the stem bit is set, and frozen only when the entry is beamed and
        // differs from the layer default.
        try {
            if (beamBit) {
                crossStem.setBeamStem(this.entryStemXml); // beam stem info
            }
            // If this note doesn't have beams, and the beam is on another
            // staff, handle this as a "cross-staff" issue
            if (!beamBit && crossStem.getBeamIndex() >= 0 &&
                    !crossStem.getBeamStem().equals(this.entryStemXml) &&
                    crossStem.getBeamStaff() != event.getDisplayStaff() &&
                    !crossStem.isCrossed()) {
                // Earlier entries are rewritten only when the beam stem differs from the base
                // stem. Every entry from the beam start up to, but not including, the current one
                // is changed. Example: beam index 2 and entryIndex 5 rewrite entries 2, 3 and 4,
                // which are set up with reverse-up when the base stem is strings[11] and down with
                // reverse-down otherwise.
                if (!crossStem.getBeamStem().equals(crossStem.getBaseStem())) {
                    if (crossStem.getBaseStem().equals(strings[11])) {
                        for (short i = crossStem.getBeamIndex(); i < this.entryIndex; i++) {
                            Entry beamedEntry = tgf.getEntry(i);
                            if (beamedEntry != null) {
                                beamedEntry.setUpstemBit(true);
                                beamedEntry.setReverseUpstem(true);
                            }
                        }
                    } else {
                        for (short i = crossStem.getBeamIndex(); i < this.entryIndex; i++) {
                            Entry beamedEntry = tgf.getEntry(i);
                            if (beamedEntry != null) {
                                beamedEntry.setUpstemBit(false);
                                beamedEntry.setReverseDownstem(true);
                            }
                        }
                    }
                }
                // Marking it crossed makes later unbeamed entries of the same beam skip the
                // rewrite. checkBeams clears it when a new beam starts or beams are off, and
                // load() clears it on strings[168] events.
                crossStem.setCrossed(true); // mark crossed
            }

            // While crossed, the input stem is frozen as given. strings[80] gives a double stem.
            // For strings[11] and strings[10], the up bit follows the base stem, and a reverse
            // flag is added when the input stem differs from it. Any other text leaves the entry
            // unchanged.
            if (crossStem.isCrossed()) {
                // Freeze the stem to match the input data for stem direction
                if (this.entryStemXml.equals(strings[80])) {
                    this.entry.setFreezeStem(true);
                    this.entry.setDoubleStem(true);
                    return;
                }
                if (crossStem.getBaseStem().equals(strings[11])) {
                    if (this.entryStemXml.equals(strings[11])) {
                        this.entry.setFreezeStem(true);
                        this.entry.setUpstemBit(true);
                        return;
                    } else if (this.entryStemXml.equals(strings[10])) {
                        this.entry.setFreezeStem(true);
                        this.entry.setUpstemBit(true);
                        this.entry.setReverseUpstem(true);
                        return;
                    }
                } else {
                    if (this.entryStemXml.equals(strings[11])) {
                        this.entry.setFreezeStem(true);
                        this.entry.setUpstemBit(false);
                        this.entry.setReverseDownstem(true);
                        return;
                    } else if (this.entryStemXml.equals(strings[10])) {
                        this.entry.setFreezeStem(true);
                        this.entry.setUpstemBit(false);
                        return;
                    }
                }
                return;
            }

            // Layer default stem for this staff's layer and visible-layer counts. An explicit
            // input stem that differs from it is frozen only on beamed entries; unbeamed entries
            // just get the up bit.
            String defStemValue = importer.getLayerPrefs(event.getLayer()).defaultStem(
                    layerCount[event.getStaff()],
                    visibleLayerCount[event.getStaff()]);
            if (this.entryStemXml.equals(strings[11])) {
                // set the stem; if not the default value and the note is
                // beamed, freeze it
                this.entry.setUpstemBit(true);
                if (!this.entryStemXml.equals(defStemValue) && beamBit) {
                    this.entry.setFreezeStem(true);
                }
                return;
            }
            if (this.entryStemXml.equals(strings[10])) {
                this.entry.setUpstemBit(false);
                if (!this.entryStemXml.equals(defStemValue) && beamBit) {
                    this.entry.setFreezeStem(true);
                }
                return;
            }
            if (this.entryStemXml.equals(strings[80])) {
                this.entry.setDoubleStem(true);
                return;
            }
            // Empty stem text means the input had none. Only grace notes are then forced up; other
            // entries keep whatever the entry already had.
            if (this.entryStemXml.length() == 0) {
                // If grace note without MusicXML stem info
                if (this.entry.isGraceNote()) {
                    this.entry.setUpstemBit(true);
                }
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[81]);
        }
    }

    /**
     * Definitions are cached in the importer's map, so a name is defined once for the whole
     * import. Names starting with strings[58] or strings[60], which loadTechnical builds together
     * with element text, use the text font instead of the articulation font. If the name cannot be
     * defined, altName is tried the same way. An empty altName or a second failure returns null,
     * and callers then skip the mark.
     */
    private Articulation getArticulation(String name, String altName) {
        try {
            // Check for previously-used Ornament
            Map orns = importer.getArticulations();
            if (orns.containsKey(name)) {
                return (Articulation)orns.get(name);
            }
            Articulation orn = new Articulation(fx, version);
            DefaultFontPrefs font = importer.getArticulationFont();
            if (name.startsWith(strings[58]) || name.startsWith(strings[60])) {
                font = importer.getTextFont();
            }
            if (orn.createDefinition(name, font, version)) {
                // Stored under the definition's main name, which loadArticulations compares with
                // the tag name to tell whether the fallback was used.
                orns.put(orn.getMainName(), orn);
                return orn;
            }
            if (altName.length() == 0) return null;
            if (orns.containsKey(altName)) {
                return (Articulation)orns.get(altName);
            }
            orn = new Articulation(fx, version);
            if (orn.createDefinition(altName, font, version)) {
                orns.put(orn.getMainName(), orn);
                return orn;
            }
            return null;
        } catch (Exception e) {
            throw new DoletRuntimeException(e,strings[174]);
        }
    }

    /**
     * An empty altName means no fallback name is tried.
     */
    private Articulation getArticulation(String name) {
        return getArticulation(name, "");
    }

    /**
     * Uses the element text as the name; orgName equals name, so the fallback retries the same
     * text. Offsets from strings[18] and strings[6] are scaled by Position.getEvpuFactor() and
     * truncated toward zero by the int cast.
     */
    private void loadAccidentalMark(Element el, String finaleStem) {
        try {
            String name = DomTools.getText(el);
            String orgName = name;
            String placement = el.getAttribute(strings[2]);
            int xEvpu = (int)
                    (DomTools.getIntAttribute(el, strings[18]) * Position.getEvpuFactor());
            int yEvpu = (int)
                    (DomTools.getIntAttribute(el, strings[6]) * Position.getEvpuFactor());

            Articulation orn = getArticulation(name, orgName);
            if (orn != null) {
                if (orn.createDetail(entry.getEntnum(), placement, finaleStem,
                        xEvpu, yEvpu) != null) {
                    this.entry.setArticulation(true);
                }
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[66]);
        }
    }

    /**
     * Load note-level accidental mods drawn with a custom font character.
     *
     * @param noteElement note element
     */
    private void loadAccidentalMods(Element noteElement) {
        // Looks anywhere in the note for strings[13], maps its text to a character through the
        // importer and, when that character is positive, writes a custom-font accidental record
        // for this note. The character fills the low byte with 0xFF00 ORed on, so 0x41 becomes
        // 0xFF41.
        try {
            // Requires Finale 2001 or later
            if (this.version.LT(Version.FIN_2K1)) return;
            Element acci = DomTools.getFirstOfAll(noteElement, strings[13]);
            if (acci == null) return;
            String key = DomTools.getText(acci);
            char acciChar = importer.getAccidentalChar(key);
            if (acciChar > 0) {
                AccidentalMods accRec = new AccidentalMods(fx);
                accRec.setNoteID(note.getNoteID());
                accRec.setFontChar((short)(0xFF00 | (int)acciChar));
                DefaultFontPrefs mxFont = importer.getPercAcciFont();
                // The percussion accidental font number is resolved from its name on first use and
                // stored back into the shared prefs object, so later notes reuse it.
                if (mxFont.getFont() < 0) {
                    mxFont.setFont(FontInfo.fontNameToNum(fx, mxFont.getFontName()));
                }
                accRec.setFontID(mxFont.getFont());
                accRec.setFontSize(mxFont.getSize());
                accRec.setEfx(mxFont.getEfx());
                accRec.setCustomFont(true);
                accRec.create(entry.getEntnum(), (short)-1);
                entry.setNoteDetail(true);
                note.setAccidental(true);
            }

        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[14]);
        }
    }

    /**
     * A non-empty strings[165] attribute forms the name "tag attribute", with the bare tag as
     * fallback. No placement, stem or offsets are passed to createDetail.
     */
    private void loadArpeggiate(Element el) {
        try {
            String attr = el.getAttribute(strings[165]);
            String ornText = el.getTagName();
            Articulation orn;
            if (attr.length() > 0) {
                orn = getArticulation(ornText + " " + attr,
                        ornText);
            } else {
                orn = getArticulation(ornText);
            }
            if (orn != null) {
                if (orn.createDetail(entry.getEntnum(), "", "", 0, 0) != null) {
                    this.entry.setArticulation(true);
                }
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[176]);
        }
    }

    /**
     * Load Articulations.
     *
     * @param notationsEl Elements from notations
     */
    private void loadArticulations(Element notationsEl, String finaleStem) {
        // Walks the element children in order. Some adjacent pairs are merged into one named mark,
        // and scooped makes the loop skip the partner, which is the next element child. Merged
        // names put strings[70] or strings[68] first, then strings[74] or strings[79], so both
        // input orders resolve to the same definition.
        try {
            Element el; // current element
            String ornamentText; // Articulation/ornament name
            boolean scooped = false; // indicates 2nd element assimilated
            NodeList nl = notationsEl.getChildNodes();
            for (int i = 0, len = nl.getLength(); i < len; i++) {
                Node n = nl.item(i);

                int type = n.getNodeType();
                if (type != Node.ELEMENT_NODE) {
                    continue;
                }
                el = (Element)n;

                if (scooped) {
                    scooped = false;
                    continue;
                }

                String tagName = el.getTagName();
                // A strings[19] element is named by its text content rather than its tag, and that
                // text also serves as the fallback name.
                if (tagName.equals(strings[19])) {
                    tagName = DomTools.getText(el);
                }
                ornamentText = tagName;

                String dir = el.getAttribute(strings[2]);
                int xEvpu = (int)
                        (DomTools.getIntAttribute(el, strings[18]) * Position.getEvpuFactor());

                int yEvpu = (int)
                        (DomTools.getIntAttribute(el, strings[6]) * Position.getEvpuFactor());

                // Some pairs of adjacent marks combine into one articulation
                if (ornamentText.equals(strings[70])) {
                    Element nextEl = DomTools.nextElementSibling(el);
                    if (nextEl != null) {
                        String nextTag = nextEl.getTagName();
                        if (nextTag.equals(strings[74]) ||
                                nextTag.equals(strings[79])) {
                            ornamentText += " " + nextTag;
                            scooped = true;
                        }
                    }
                } else if (ornamentText.equals(strings[68])) {
                    Element nextEl = DomTools.nextElementSibling(el);
                    if (nextEl != null) {
                        String nextTag = nextEl.getTagName();
                        if (nextTag.equals(strings[74])) {
                            ornamentText += " " + nextTag;
                            scooped = true;
                        }
                    }
                } else if (ornamentText.equals(strings[74])) {
                    Element nextEl = DomTools.nextElementSibling(el);
                    if (nextEl != null) {
                        String nextTag = nextEl.getTagName();
                        if (nextTag.equals(strings[70]) ||
                                nextTag.equals(strings[68])) {
                            ornamentText = nextTag + " " + ornamentText;
                            scooped = true;
                        }
                    }
                } else if (ornamentText.equals(strings[79])) {
                    Element nextEl = DomTools.nextElementSibling(el);
                    if (nextEl != null) {
                        String nextTag = nextEl.getTagName();
                        if (nextTag.equals(strings[70])) {
                            ornamentText = nextTag + " " + ornamentText;
                            scooped = true;
                        }
                    }

                } else if (ornamentText.equals(strings[76])) {
                    // strings[76] marks get the stem direction appended, so each stem direction
                    // has its own definition.
                    ornamentText += " " + finaleStem;
                } else if (ornamentText.equals(strings[73])
                        || ornamentText.equals(strings[69])
                        || ornamentText.equals(strings[67])
                        || ornamentText.equals(strings[72])) {
                    // Append attribute values to the name
                    String customText = el.getAttribute(strings[71]);
                    String customFoot = el.getAttribute(strings[78]);
                    // Non-empty strings[71] and strings[78] values are appended, separated by
                    // spaces, so each attribute combination gets its own definition.
                    if (customText.length() > 0) {
                        ornamentText += (" " + customText);
                    }
                    if (customFoot.length() > 0) {
                        ornamentText += (" " + customFoot);
                    }
                } else if (ornamentText.equals(strings[77])) {
                    // strings[77] marks become staff text rather than articulations.
                    loadStaffExpression(el);
                    continue;
                }

                Articulation orn = getArticulation(ornamentText, tagName);
                if (orn != null) {
                    // Fallback to the single name: don't skip the next element
                    if (orn.getMainName().equals(tagName)) {
                        // When only the tag name could be defined, the partner was not consumed,
                        // so scooped is cleared and the next element is handled as its own mark.
                        scooped = false;
                    }
                    if (orn.createDetail(entry.getEntnum(), dir, finaleStem,
                            xEvpu, yEvpu) != null) {
                        this.entry.setArticulation(true);
                    }
                }
            } // end for each ornament
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[75]);
        }
    }

    /**
     * Load blank stem mods for the current entry.
     */
    private void loadBlankStem() {
        // Creates up and down custom stem records with the importer's blank-stem shape for the
        // current entry, so the stem uses that shape whichever way it points. loadEntryDetails
        // calls this when the stem text is strings[8].
        try {
            short shapeId = importer.getBlankStemID();
            // Both the up and the down stem get the blank shape
            CustomStemModsUp upRule = new CustomStemModsUp(fx);
            CustomStemModsDown downRule = new CustomStemModsDown(fx);
            upRule.setShapeID(shapeId);
            downRule.setShapeID(shapeId);
            upRule.create(entry.getEntnum());
            downRule.create(entry.getEntnum());
            entry.setStemDetail(true);
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[31]);
        }
    }

    /**
     * Load Chord object from harmony element in XML file, including any
     * fretboard.
     *
     * @param harmonyElem Element
     * @param slot staff index within the part
     * @param position start EDU position for harmony
     */
    private void loadChord(Element harmonyElem, short slot, int position) {
        // Requires a strings[104] child and a non-empty computed name. Suffixes are shared by name
        // through the importer's chord map: the first occurrence creates the suffix and its
        // playback data, and later ones reuse the stored id. Root and bass go through one fresh
        // Pitch for this staff, and chord playback is turned off for names starting with
        // strings[8].
        try {
            if (harmonyElem == null) return;
            Element roots = DomTools.getFirstChild(harmonyElem, strings[104]);
            if (roots == null) return;
            // Refuse to write empty chords...
            String name = Harmony.computeName(harmonyElem);
            if (name.length() == 0) return;

            // See if there's a chord suffix that exists for this already
            Chord chord;
            short chordSuffixId = (short)importer.getChords().get(name);
            if (chordSuffixId < 0) {
                // Nope; create new suffix
                chordSuffixId = Harmony.createSuffix(fx, harmonyElem);
                if (chordSuffixId < 0) return; // error
                importer.getChords().put(name, chordSuffixId);
                // Add Playback data
                HarmonyPlayback.createChordPlayback(fx, chordSuffixId, harmonyElem);
            }
            chord = new Chord(fx, version);
            chord.setSuffix(chordSuffixId);
            Pitch p = new Pitch(fx);
            p.createFinalePitch(roots, part, slot);
            chord.setRootScaleNum(p.getTcd());
            chord.setRootAlter(p.getFinaleAlteration());
            chord.setShowRoot(true);
            chord.setShowSuffix(true);
            chord.setPlayChord(!name.startsWith(strings[8]));
            chord.setPlayRoot(true);

            Element bass = DomTools.getFirstChild(harmonyElem, strings[100]);
            if (bass != null) {
                p.createFinalePitch(bass, part, slot);
                chord.setAltBassScaleNum(p.getTcd());
                chord.setAltBassAlter(p.getFinaleAlteration());
                chord.setShowAltBass(true);
                chord.setPlayAltBass(true);
            }

            chord.setUseLocalCapo(false);

            Element elem2 = DomTools.getFirstChild(harmonyElem, strings[98]);
            int xval = 0;
            if (elem2 != null) { // x offset
                xval = DomTools.getIntText(elem2);
            }
            // Horizontal placement is measured from the entry: the harmony position minus the
            // entry's elapsed duration, plus the strings[98] offset. For example, a harmony at 768
            // over an entry at 512 passes 256.
            short posadd = Position.getFinalePosaddEvpu(harmonyElem,
                    position - this.entry.getElldur(), xval, part.getDivisions());
            chord.setPosadd(posadd);
            // Offset for any fretboard; default is the same as the name
            short fbPosadd = posadd;

            // A strings[102] frame turns on the fretboard. Frame details are only written for
            // versions at or above Version.FIN_2K1.
            elem2 = DomTools.getFirstChild(harmonyElem, strings[102]);
            if (elem2 != null) { // if there's a frame
                chord.setShowFretboard(true);
                // Fretboards need Finale 2001 or later
                if (version.GE(Version.FIN_2K1)) {
                    if (importer.isShowFretboards() == false) {
                        importer.setShowFretboards(true);
                    }
                    chord.setUseFretFont(false);
                    Element firstFretElem = DomTools.getFirstChild(elem2, strings[105]);
                    int fretStartNumber = DomTools.getIntText(firstFretElem); // first fret#
                    // A fret instrument is chosen by trying the staff's instrument, then the
                    // importer default, each only if it matches the frame, then a search. Without
                    // a positive cmper, no fretboard data is written.
                    short cmper = 0; // Fret instrument ID number
                    FretInstrument inst = new FretInstrument(fx);
                    // First try the staff's fret instrument...
                    short instID = part.getStaffFretInstID(slot);
                    if (instID > 0) {
                        if (inst.load(instID)) {
                            if (inst.matchesXmlFrame(elem2)) {
                                cmper = inst.getCmper();
                            }
                        }
                    }
                    // ...then the default one
                    if (cmper <= 0) {
                        instID = importer.getFretInstID();
                        if (instID > 0) {
                            if (inst.load(instID)) {
                                if (inst.matchesXmlFrame(elem2)) {
                                    cmper = inst.getCmper();
                                }
                            }
                        }
                    }
                    // If there's still no luck...try to find one on our own
                    if (cmper <= 0) {
                        cmper = FretInstrument.findXmlFrameMatch(fx, elem2);
                    }
                    if (cmper > 0) {
                        Fretboard fb = new Fretboard(fx);
                        fb.loadFromFrame(elem2, fretStartNumber);
                        short fretboardIndex = chord.getFretboardIndex(roots);
                        // suffix 0 is kept under -2
                        short suffixKey = (chordSuffixId == 0) ?
                                -2 : chordSuffixId;
                        InputChordSuffix suffix =
                                importer.getChordSuffix(suffixKey);
                        if (suffix == null) {
                            suffix = new InputChordSuffix(fx, suffixKey);
                            importer.putChordSuffix(suffixKey, suffix);
                        }
                        // Fretboards are grouped per chord suffix. A group that already holds a
                        // matching diagram is referenced by index. Otherwise an empty group or a
                        // new one receives the diagram, and the chord points to it only if that
                        // succeeds.
                        short groupID = suffix.getMatchingGroupInci(fb, fretboardIndex);
                        if (groupID < 0) {
                            // If no group matches, try to use a group
                            // with no assignments
                            groupID = suffix.getEmptyGroupInci(fretboardIndex);
                            // If all used, start a new Group
                            if (groupID < 0) {
                                groupID = suffix.createNewGroup(cmper);
                            }
                            if (suffix.createNewFretboard(groupID, fretboardIndex, fb) == true) {
                                chord.setFbData(groupID);
                            }
                        } else {
                            chord.setFretInci(groupID);
                        }
                        chord.setFbStyleID(importer.getFretStyleID()); // default style
                        // When the frame's start element has a strings[103] label and the diagram
                        // shows its fret number, the label is compared with the style's text. If
                        // the label begins with the fret number but differs, a copy of the style
                        // with the remaining text is created and becomes the importer's default.
                        // For example, fret 5 labelled "5x" yields the ending "x".
                        Element startEl = DomTools.getFirstChild(elem2, strings[99]);
                        if (startEl != null && startEl.hasAttribute(strings[103])) {
                            String startNumString = startEl.getAttribute(strings[103]);
                            String tempFirstFret = "";
                            if (fb.isShowNum()) {
                                FretStyle style = new FretStyle(fx);
                                if (style.load(chord.getFbStyleID())) {
                                    tempFirstFret = new StringBuffer().append(fb.getFretNum()).append(style.getFretNumText()).toString();
                                }
                                // Different start number text: create a new style
                                if (!startNumString.equals(tempFirstFret)) {
                                    String firstFretString = Integer.toString(fb.getFretNum());
                                    if (startNumString.startsWith(firstFretString)) {
                                        String ending = startNumString.substring(firstFretString.length());
                                        FretStyle newStyle = new FretStyle(fx);
                                        newStyle.copyFrom(style);
                                        newStyle.setFretNumText(ending);
                                        newStyle.setName(fx.formatMessage(strings[97], null));
                                        if (newStyle.create((short)-1)) {
                                            chord.setFbStyleID(newStyle.getCmper());
                                            importer.setFretStyleID(newStyle.getCmper());
                                        }
                                    }
                                }
                            }
                        }
                    } // end chord... frames

                    // The fretboard's horizontal offset adds the frame's strings[18] attribute,
                    // scaled and rounded, to the chord's own offset.
                    fbPosadd += (short)Math.round(
                            DomTools.getIntAttribute(elem2, strings[18]) * Position.getEvpuFactor());
                } // end if after 2000 etc
            } else { // no frames
                chord.setFbStyleID(importer.getFretStyleID()); // default style
            }

            chord.setFbPosadd(fbPosadd);
            // Vertical offsets are written only when the harmony has strings[89]: the computed y
            // minus the chord baseline total for this system and instrument. The frame's offset
            // uses the fretboard baseline and also requires strings[89] on the frame.
            if (harmonyElem.hasAttribute(strings[89])) {
                chord.setLineadd((short)(Position.getFinaleY(harmonyElem,
                        harmonyElem.getAttribute(strings[2]), part.getStaffLines(slot))
                        - new ChordBaseline(fx).getTotalOffset(
                        part.getSystemNumber(), fx.slotToInst(event.getSlot()))));
                if (elem2 != null && elem2.hasAttribute(strings[89])) {
                    chord.setFbLineadd((short)(Position.getFinaleY(elem2,
                            harmonyElem.getAttribute(strings[2]), part.getStaffLines(slot))
                            - new FretboardBaseline(fx).getTotalOffset(
                            part.getSystemNumber(), fx.slotToInst(event.getSlot()))));
                }
            }
            if (chord.create(this.entry.getEntnum(), (short)-1)) {
                this.entry.setChord(true);
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[101]);
        }
    }

    /**
     * Load Clef value from XML data to Finale score and create ClefList if
     * necessary.
     *
     * @param elems elements from MusicXML file
     */
    private void loadClefs(NodeList elems) {

        // For each clef element, picks the Gfhold of this measure, or of the next one when the
        // event starts at or past this staff's measure length and more measures follow. For
        // example, a clef at 3072 in a 3072-EDU measure 5 of 10 goes to measure 6.
        // Start-of-measure clefs replace the measure clef or join its list at EDU 0. Mid-measure
        // clefs go into a clef list kept ordered by EDU.
        try {
            Clef fmClef = new Clef(fx); // Finale Clef
            short percent = importer.getClefPercent();
            short offset = importer.getClefOffset();
            // With the strings[108] music font, the clef's percussion default is set to 4.
            if (importer.getMusicFont().getFontName().equals(strings[108])) {
                fmClef.setPercussionDefault((short)4);
            }
            for (int k = 0, total = elems.getLength(); k < total; k++) {
                Element clefElem = (Element)elems.item(k);
                short clefCreated = 0;
                ClefElement baseClefObj = null; // ClefElement 1 entry back
                // The staff number defaults to 1; values outside 1..staves are ignored.
                int staffNum = DomTools.getIntAttribute(clefElem, strings[91], 1);
                if (staffNum < 1 || staffNum > staves) {
                    continue;
                }

                // Check entry position; if beyond the existing measure length,
                // we need to use the data for the NEXT measure
                short staffInst = fx.slotToInst((short)(part.getStartSlot() + staffNum - 1));
                int measureTotalEDU = fx.getMeasureDuration(staffInst, measureIndex);
                boolean hasGap = (event.getStart() >= measureTotalEDU &&
                        measureIndex < part.getMeasureCount()) ? true : false;

                // Skip a clef at the measure start that does not change
                short currentClef = fmClef.createFinale(clefElem, version);
                // A clef at or before the measure start that matches the staff's current clef adds
                // nothing and is skipped.
                if (part.getClef(staffNum - 1) != null &&
                        currentClef == part.getClef(staffNum - 1).getFinaleValue() &&
                        event.getStart() <= 0) {
                    continue;
                }

                Gfhold gf = new Gfhold(fx);
                if (hasGap) {
                    if (!gf.load(staffInst, (short)(measureIndex + 1))) {
                        gf.create(staffInst, (short)(measureIndex + 1));
                    }
                } else {
                    if (!gf.load(staffInst, measureIndex)) {
                        gf.create(staffInst, measureIndex);
                    }
                }
                if (event.getStart() == 0 || hasGap) {
                    // Clef at the start of the measure
                    if (gf.isClefList()) {
                        ClefElement clefObj = new ClefElement(fx);
                        new ClefElement(fx);
                        short clefCmper = gf.getClef();
                        clefObj.setClef(currentClef);
                        clefObj.setClefEdu((short)0);
                        clefObj.setPercent(percent);
                        clefObj.setOffset(offset);
                        clefObj.create(clefCmper, (short)-1);
                    } else {
                        gf.setClef(currentClef);
                    }
                } else {
                    // Mid-measure clef: add it to a clef list
                    ClefElement clefObj = new ClefElement(fx);
                    short clefCmper;
                    // An existing list gets the new element appended. The list is then scanned
                    // backwards for the last element at or before the event start, and clefCreated
                    // is the slot after it.
                    if (gf.isClefList()) {
                        clefObj.create(gf.getClef(), (short)-1);
                        clefCmper = gf.getClef();
                        baseClefObj = new ClefElement(fx);
                        // Find where the new clef belongs in the list
                        for (short i = (short)(clefObj.getInci() - 1); i >= 0; i--) {
                            if (baseClefObj.load(clefCmper, i)) {
                                if (baseClefObj.getClefEdu() <= event.getStart()) {
                                    clefCreated = (short)(i + 1);
                                    break;
                                }
                            }
                        }
                    } else {
                        // Start a new list with the current clef
                        clefObj.setClef(part.getClef(staffNum - 1).getFinaleValue());
                        clefObj.setClefEdu((short)0);
                        clefObj.setPercent(percent);
                        clefObj.setOffset(offset);
                        // With no list yet, the create with cmper -1 makes a new list holding the
                        // previous clef at EDU 0. The second create then appends the element that
                        // receives the new clef.
                        clefObj.create((short)-1, (short)-1);
                        clefCmper = clefObj.getCmper();
                        clefObj.create(clefCmper, (short)-1);
                    }
                    clefObj.setClef(currentClef);
                    // Mid-measure clefs are placed one EDU early when the start is above 1: 1024
                    // becomes 1023, while starts 0 and 1 are kept.
                    if (event.getStart() > 1) {
                        clefObj.setClefEdu((short)(event.getStart() - 1));
                    } else {
                        clefObj.setClefEdu((short)event.getStart());
                    }
                    clefObj.setPercent(percent);
                    clefObj.setOffset(offset);
                    clefObj.save();
                    // If the appended element is not in its sorted slot, later elements shift up
                    // by one and the new clef is copied into clefCreated. Example: a list at EDUs
                    // 0 and 2048 gets a clef at 1024 appended at inci 2. The scan stops at inci 0,
                    // so clefCreated is 1; inci 2 takes the 2048 clef and inci 1 takes the new
                    // clef.
                    if (baseClefObj != null && (clefCreated < clefObj.getInci())) {
                        // Shift later clefs up by one and put the new clef in place
                        ClefElement tempClef = new ClefElement(fx);
                        for (short i = clefObj.getInci(); i >= clefCreated + 1; i--) {
                            boolean isValid = tempClef.load(gf.getClef(), i);
                            if (isValid) {
                                isValid = baseClefObj.load(gf.getClef(), (short)(i - 1));
                            }
                            if (isValid) {
                                tempClef.copyFrom(baseClefObj);
                                tempClef.save();
                            }
                        } // end for
                        if (tempClef.load(gf.getClef(), clefCreated)) {
                            tempClef.copyFrom(clefObj);
                            tempClef.save();
                        }
                    }
                    gf.setClef(clefCmper);
                    gf.setClefList(true);
                }

                // After saving, the part's clef for this staff is updated so the unchanged-clef
                // test compares against the latest clef.
                gf.save();
                // Set current/local staff clef object value too
                part.getClef(staffNum - 1).setFromFinale(currentClef, false);
            }

        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[107]);
        }
    }

    /**
     * Load cue note settings.
     * @return true if it is a cue note.
     */
    private boolean loadCue(Element noteElement) {
        // Only applies for versions at or above Version.FIN_2K2. The no-spacing flag from
        // strings[43] is set whether or not the note is a cue. A strings[36] child makes it a cue
        // and turns playback off for the entry. loadNote later clears both entry flags when a note
        // lacks them.
        try {
            if (!version.GE(Version.FIN_2K2)) {
                return false;
            }
            if (noteElement.getAttribute(strings[43]).equals(strings[3])) {
                entry.setNoSpacing(true);
            }
            if (DomTools.getFirstChild(noteElement, strings[36]) == null) {
                return false;
            }
            entry.setNoPlayback(true);
            return true;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[64]);
        }
    }

    /**
     * Load the horizontal offset of the dots.
     */
    private void loadDotMods(Element element) {
        // Only a nonzero relative x offset creates a dot record, using the importer's dot spacing.
        try {
            short dotOffset = Position.getEvpusRelativeX(element);
            if (dotOffset != 0) {
                DotMods dotMod = new DotMods(fx);
                dotMod.setNoteID(note.getNoteID());
                dotMod.setHorizPos(dotOffset);
                dotMod.setInterspacing(importer.getSpaceBetweenDots());
                dotMod.create(entry.getEntnum(), (short)-1);
                entry.setSpecialAlts(true);
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[106]);
        }
    }

    /**
     * Entry details not handled here. Fill in required Entry and Note values
     * for this object.
     */
    private void loadEntry() {
        // Builds the entry's core fields in a fixed order: rest, grace and cue flags first, then
        // duration, ignore flag or x offset, stem, first note or rest position, tuplet duration
        // tracking, beam bit and stems. The secondary beam level is cleared first so a value from
        // the previous entry cannot carry into this one.
        try {
            this.secBeamBreakLevel = 0;
            Element elem = event.getElement();
            short slot = event.getStaff();
            short layer = event.getLayer();

            // Do initial setup of the (new) entry; we'll build on this below
            this.entry.setEf(0);
            this.entry.setXef((short)0);
            boolean isRest = loadRest(elem);
            boolean isGraceNote = loadGrace(elem);
            boolean isCue = loadCue(elem);
            this.entry.setDura(event.getFinaleDuration());
            // Grace notes with no duration get an eighth so the entry has a usable duration.
            if (isGraceNote && this.entry.getDura() == 0) {
                // 512=1/8th
                this.entry.setDura(Duration$Type.EIGHTH);
            }
            this.entry.setSetBit(true);
            this.entry.setEntrySorted(true);
            // An entry marked by strings[17] = strings[3] is ignored. Only other entries get the
            // horizontal offset, scaled and rounded.
            if (elem.getAttribute(strings[17]).equals(strings[3])) {
                this.entry.setIgnored(true);
            } else {
                // Horizontal offset of the entry
                short xpos = DomTools.getShortAttribute(elem, strings[18]);
                if (xpos != 0) {
                    this.entry.setOrgposi((short)Math.round(xpos * Position.getEvpuFactor()));
                }
            }

            // Must come before loadNote, which compares each note's stem with entryStemXml to
            // detect split stems.
            checkEntryStem(elem); // init stem value from musicxml data

            if (!isRest) {
                note = this.entry.getNote(0);
                // A pitched entry keeps one note with ID 1 if the pitch loaded; otherwise it is
                // left with no notes.
                if (loadNote(elem, slot)) {
                    this.entry.setNumNotes((short)1);
                    note.setNoteID((short)1);
                    this.entry.setNote(true);
                } else {
                    this.entry.setNumNotes((short)0);
                }
            } else if (this.entry.getNumNotes() == 1) {
                /*
                 * If we fail getting the rest position, set Finale's floating
                 * rest value. If it worked, set Note ID to 31, which is the
                 * special rest case.
                 */
                note = this.entry.getNote(0);
                if (loadRestNote(elem, slot)) {
                    note.setNoteID((short)31);
                } else {
                    this.entry.setFloatRest(true);
                }
            }

            // Entries with a strings[16] child, the element loadEntryDetails passes to loadTuplet
            // as timeMod, add their duration to the open tuplet for this staff and layer. This
            // lets the grace-note and end-of-measure checks tell how full the tuplet is.
            if (DomTools.getFirstChild(elem, strings[16]) != null) {
                if (tupletStatus.getMax(slot, layer) > 0) {
                    tupletStatus.addToDura(slot, layer, this.entry.getDura());
                }
            } else if (tupletStatus.getMax(slot, layer) > 0 && isGraceNote
                    && !tupletStatus.isGrace(slot, layer)) {
                // A grace note ends an unfinished tuplet; if only half of it
                // was filled, halve the tuplet
                if (tupletStatus.getDura(slot, layer) * 2 == tupletStatus.getMax(slot, layer)) {
                    // Example: a tuplet with max 1536 that has collected 768 is halved, in both
                    // reference and symbol duration. Any other amount leaves it as is, and the
                    // tracker is cleared either way.
                    Tuplet t = new Tuplet(fx, version);
                    t.load(tupletStatus.getEntnum(slot, layer), (short)0);
                    t.setRefDur((short)(t.getRefDur()/2));
                    t.setTupSymDur((short)(t.getTupSymDur()/2));
                    t.save();
                }
                tupletStatus.clear(slot, layer);
            }

            // Beams are checked after the note is loaded, because checkBeams reads the entry's
            // duration. This must come before checkStems, which relies on the cross-stem beam
            // index set here.
            boolean hasBeam = checkBeams(elem, isGraceNote, isRest); // save beamBit for detail entries
            this.entry.setBeamBit(hasBeam); // set beam status

            checkStems(hasBeam); // set up, down, freeze flags

            // Any rest, grace note, or cue note will clean up an
            // appoggiatura...
            if (isRest || isGraceNote || isCue) {
                // These entry kinds cancel a pending appoggiatura, so its start shift is not
                // applied to them or to later notes.
                appoggiaturaEdu = 0;
                appoggiaturaDone = true;
            }

        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[15]);
        }
    } // end method

    /**
     * Fill-in details.
     */
    private void loadEntryDetails() {
        // Adds records that hang off the current note or entry: tie direction, tuplets, notehead
        // and dot mods, performance offsets, notations, blank stems and lyrics. load() calls it
        // after loadEntry for the entry's first note and again for each added chord note, with
        // note pointing at the freshly reloaded note.
        try {
            Element elem = event.getElement();
            Element elem2; // generic element
            short slot = event.getStaff();
            short layer = event.getLayer();
            boolean hasBeamMods = (DomTools.getFirstChild(elem,
                    strings[114]) != null);

            // Tie mods come from the first strings[42] element whose strings[32] is strings[41],
            // and only when it has a strings[53] or strings[2] attribute.
            elem2 = DomTools.getFirstWithAttr(elem, strings[42],
                    strings[32], strings[41]);
            if (elem2 != null) {
                if (elem2.hasAttribute(strings[53]) ||
                        elem2.hasAttribute(strings[2])) {
                    loadTieMods(elem2);
                }
            }

            // noteIndex is the entry's note count minus one, so this holds for the entry's own
            // call and not for added chord notes. That keeps tuplets from being created once per
            // chord note.
            if (noteIndex <= 0) { // only for the first note of an entry
                elem2 = DomTools.getFirstChild(elem, strings[16]);
                if (elem2 != null) {
                    Element[] starters = DomTools.getAllWithAttr(elem, strings[142],
                            strings[32], strings[41]);
                    // Without a start element, a tuplet is only made when none is open. A finished
                    // flag is consumed instead if one is set; otherwise an unmarked tuplet is
                    // built from the time modification alone.
                    if (starters.length == 0) {
                        if (tupletStatus.getMax(slot, layer) == 0) {
                            if (tupletStatus.isFinished(slot, layer)) {
                                tupletStatus.setFinished(slot, layer, false);
                                tupletStatus.setEntnum(slot, layer, 0);
                            } else {
                                this.loadTuplet(elem2, null, hasBeamMods);
                            }
                        }
                    } else {
                        // Each start element builds its own tuplet. Numbers 1 to 6 are tracked as
                        // running, and the stop elements below clear them; other numbers are not
                        // tracked.
                        for (int i = 0; i < starters.length; i++) {
                            this.loadTuplet(elem2, starters[i], hasBeamMods);
                            // And set 'running' flag when we start
                            int tupletNum = DomTools.getIntAttribute(
                                    starters[i], strings[91], 0);
                            if (tupletNum >= 1 && tupletNum <= 6) {
                                tupletStatus.setTupletOn(slot, layer, tupletNum, true);
                            }
                        }
                    }
                    Element[] enders = DomTools.getAllWithAttr(elem, strings[142],
                            strings[32], strings[44]);
                    for (int i = 0; i < enders.length; i++) {
                        int tupletNum = DomTools.getIntAttribute(
                                enders[i], strings[91], 0);
                        if (tupletNum >= 1 && tupletNum <= 6) {
                            tupletStatus.setTupletOn(slot, layer, tupletNum, false);
                        }
                    }

                    // Any start or stop resets a finished flag, so a later entry without markers
                    // can start a new tuplet.
                    if (starters.length > 0 || enders.length > 0) {
                        // Reset any 'finished' flags
                        if (tupletStatus.isFinished(slot, layer)) {
                            tupletStatus.setFinished(slot, layer, false);
                            tupletStatus.setEntnum(slot, layer, 0);
                        }
                    }
                }
            }

            // needOffset decides whether loadNoteheadMods writes a 65 percent Alter record. It
            // depends on whether a strings[36] child exists and which of the two child lookups
            // then succeeds.
            boolean needOffset;
            elem2 = DomTools.getFirstChild(elem, strings[36]);
            if (elem2 == null) {
                needOffset = (DomTools.getFirstChildWithAttr(elem, strings[32],
                        strings[143], strings[36]) != null);
            } else {
                needOffset = (DomTools.getFirstChildWithAttr(elem, strings[32],
                        strings[143], strings[141]) == null);
            }

            // If note has instrument element, use instrument ID in lookups
            String instrID = "";
            // The strings[38] attribute of the strings[46] child selects the percussion definition
            // used when comparing noteheads.
            elem2 = DomTools.getFirstChild(elem, strings[46]);
            if (elem2 != null) {
                instrID = elem2.getAttribute(strings[38]);
            }

            elem2 = DomTools.getFirstChild(elem, strings[145]);
            if (needOffset || elem2 != null) {
                loadNoteheadMods(needOffset, elem2, instrID);
            }
            elem2 = DomTools.getFirstChild(elem, strings[139]);
            if (elem2 != null) {
                loadDotMods(elem2);
            }

            // Velocity is stored relative to 64: an attribute of 80 gives 16, and a missing
            // attribute gives 0. Start and end offsets are converted from divisions to EDUs.
            boolean hasVelo = elem.hasAttribute(strings[21]);
            boolean hasStartAdd = elem.hasAttribute(strings[138]);
            boolean hasEndAdd = elem.hasAttribute(strings[137]);

            short velo = 0;
            short startAdd = 0;
            short endAdd = 0;
            if (hasVelo) {
                velo = (short)(DomTools.getShortAttribute(elem,
                        strings[21], (short)64) - 64);
            }
            if (hasStartAdd) {
                startAdd = (short)Duration.getEdus(
                        DomTools.getIntAttribute(elem, strings[138]),
                        part.getDivisions());
            }
            if (hasEndAdd) {
                endAdd = (short)Duration.getEdus(
                        DomTools.getIntAttribute(elem, strings[137]),
                        part.getDivisions());
            }

            boolean hasPerformance = (velo != 0 || startAdd != 0 || endAdd != 0);
            boolean alreadySet = false;

            // Note following an appoggiatura starts later
            if (appoggiaturaEdu > 0) {
                // Appoggiatura handshake. If the previous note set appoggiaturaEdu, this note
                // starts that much later. Otherwise this note is tested; if it is an appoggiatura,
                // it ends that much later and appoggiaturaDone is cleared so load() keeps the
                // value for the next entry only. With a 33 percent mark before a 1024-EDU note,
                // the first note ends 341 EDUs late and the second starts 341 EDUs late.
                PerformanceData perfRec = new PerformanceData(fx);
                perfRec.setNoteID(note.getNoteID());
                perfRec.setStartAdd(appoggiaturaEdu);
                if (hasVelo) {
                    perfRec.setVelocity(velo);
                }
                perfRec.create(this.entry.getEntnum(), (short)-1);
                entry.setPerformanceData(true);
                alreadySet = true;
            } else {
                appoggiaturaEdu = checkAppoggiatura(elem);
                if (appoggiaturaEdu > 0) {
                    // Appoggiatura ends later
                    PerformanceData perfRec = new PerformanceData(fx);
                    perfRec.setNoteID(note.getNoteID());
                    perfRec.setEndAdd(appoggiaturaEdu);
                    if (hasVelo) {
                        perfRec.setVelocity(velo);
                    }
                    perfRec.create(this.entry.getEntnum(), (short)-1);
                    entry.setPerformanceData(true);
                    alreadySet = true;
                    appoggiaturaDone = false;
                }
            }

            // Plain performance data is written only when the appoggiatura records above did not
            // already cover this note. Those records carry velocity but not the input's start and
            // end offsets.
            if (hasPerformance && !alreadySet) {
                PerformanceData perfRec = new PerformanceData(fx);
                perfRec.setNoteID(note.getNoteID());
                perfRec.setStartAdd(startAdd);
                perfRec.setEndAdd(endAdd);
                perfRec.setVelocity( velo);
                perfRec.create(this.entry.getEntnum(), (short)-1);
                entry.setPerformanceData(true);
            }

            // Load Notations
            NodeList list = elem.getElementsByTagName(strings[140]);
            // Each strings[140] element anywhere in the note is loaded with the entry's stem for
            // placement.
            for (int i = 0, max = list.getLength(); i < max; i++) {
                loadNotations((Element)list.item(i), this.entryStemFinale);
            }

            // Special case where stems blanked...
            if (this.entryStemXml.equals(strings[8])) {
                loadBlankStem();
            }

            // A lyric is attached for every strings[144] element, with the event's staff as the
            // staff index.
            list = elem.getElementsByTagName(strings[144]);
            for (int i = 0, max = list.getLength(); i < max; i++) {
                loadLyric((Element)list.item(i), slot);
            }

        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[146]);
        }
    }

    /**
     * Load fermata as an articulation.
     */
    private void loadFermata(Element el, String finaleStem) {
        // Placed with strings[7] unless strings[32] is strings[135], in which case strings[4] is
        // used. The mark is looked up under strings[22], the same name the notation dispatcher
        // matches.
        try {
            String direction = strings[7];
            if (el.getAttribute(strings[32]).equals(strings[135])) {
                direction = strings[4];
            }
            int xEvpu = (int)
                    (DomTools.getIntAttribute(el, strings[18]) * Position.getEvpuFactor());
            int yEvpu = (int)
                    (DomTools.getIntAttribute(el, strings[6]) * Position.getEvpuFactor());

            Articulation orn = getArticulation(strings[22]);
            if (orn != null) {
                if (orn.createDetail(entry.getEntnum(), direction, finaleStem,
                        xEvpu, yEvpu) != null) {
                    this.entry.setArticulation(true);
                }
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[134]);
        }
    }

    /**
     * Load grace note settings.
     * @return true if it is a grace note.
     */
    private boolean loadGrace(Element el) {
        // Marks the entry as a grace note when a strings[48] child exists, and as slashed when its
        // strings[47] attribute is strings[5].
        try {
            Element graceElem = DomTools.getFirstChild(el, strings[48]);
            if (graceElem == null) {
                return false;
            }
            entry.setGraceNote(true);

            if (graceElem.getAttribute(strings[47]).equals(strings[5])) {
                entry.setSlashGrace(true);
            }

            return true;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[49]);
        }
    }

    /**
     * Load a lyric for the current entry.
     */
    private void loadLyric(Element elem, short staffIndex) {
        // Empty lyric text creates nothing. The type defaults to strings[88] and selects chorus,
        // section or verse handling. The staff number is clamped to at least 1 and made 0-based.
        try {
            // If lyric object empty, abort rather quickly.
            if (PartLyrics.getLyricText(fx, version, elem, null, null).length() == 0) {
                return;
            }
            
            String type = elem.getAttribute(strings[94]).toLowerCase();
            if (type.length() == 0) type = strings[88]; 
            short staffSlot = DomTools.getShortAttribute(elem, strings[91], (short)1);
            if (staffSlot < 1) staffSlot = 1;
            staffSlot--;  // Convert to array index

            boolean useExtra = false; // explicit vertical position
            boolean isAbove = false;
            int yEvpu = 0;
            short actualStaff = fx.slotToInst(event.getSlot());
            // With an explicit strings[89] position, y is converted and then scaled by the staff
            // set's percent: y -60 on a staff at 75 percent becomes -80. Without it, strings[2] =
            // strings[7] only marks the lyric as above.
            if (elem.hasAttribute(strings[89])) {
                useExtra = true;
                yEvpu = Position.getFinaleY(elem, elem.getAttribute(strings[2]),
                        part.getStaffLines(staffIndex));
                // Force correction for staff percent value
                ArrayList sets = importer.getLayout().getStaffSets();
                if (part.getSystemNumber() < sets.size()) {
                    StaffSet ss = (StaffSet)sets.get(part.getSystemNumber());
                    if (ss != null && actualStaff <= ss.getMaxInci()) {
                        short percent = ss.getStaffPercent(actualStaff - 1);
                        if (percent > 0 && percent != 100) {
                            yEvpu = (int)Math.round((yEvpu * 100.0) / percent);
                        }
                    }
                }
            } else {
                if (elem.getAttribute(strings[2]).equals(strings[7])) {
                    isAbove = true;
                }
            }
            short posaddEvpu = 0;
            boolean hasXevpu = false;
            boolean hasPosAdd = false;
            // strings[92] starts the horizontal offset and forces alignment 2 further down;
            // strings[18] adds to it. The sum is scaled and rounded.
            if (elem.hasAttribute(strings[92])) {
                hasXevpu = true;
                hasPosAdd = true;
                posaddEvpu = DomTools.getShortAttribute(elem, strings[92]);
            }
            if (elem.hasAttribute(strings[18])) {
                hasPosAdd = true;
                posaddEvpu += DomTools.getShortAttribute(elem, strings[18]);
            }
            posaddEvpu = (short)Math.round(posaddEvpu * Position.getEvpuFactor());

            Lyric lyric = null;
            // Each kind takes its raw text number from the part and increments the part's syllable
            // counter for that staff, so syllable numbers continue across measures in load order.
            if (type.equals(strings[87])) {
                lyric = new ChorusLyric(fx, version);
                lyric.setRawTextNum(part.getChorusRawtext(staffSlot));
                part.setChorusSyllable(staffSlot, (short)(part.getChorusSyllable(staffSlot) + 1));
                lyric.setSyll(part.getChorusSyllable(staffSlot));
                if (useExtra || isAbove) {
                    // The baseline record tag depends on the version, switching at
                    // Version.FIN_2K6.
                    Extag xTag = version.LT(Version.FIN_2K6) ?
                            Extag.XDT_CHORUS_BASELINE : Extag.XDT_CHORUS_BASELINE_2006;
                    ChorusBaseline ls = new ChorusBaseline(fx, xTag, version);
                    int baselineOffset = ls.getTotalOffset((short)(staffSlot + 1),
                            part.getSystemNumber(), actualStaff);
                    if (useExtra) {
                        lyric.setLineadd((short)(yEvpu - baselineOffset));
                    } else {
                        // Without an explicit position, a lyric marked above is moved only when
                        // the baseline offset is negative: -72 gives (-72 + 48) * -2 = 48, and -48
                        // gives 0. The section and verse branches below use the same rule.
                        if (baselineOffset < 0) {
                            lyric.setLineadd((short)((baselineOffset + 48) * -2));
                        }
                    }
                }
                if (hasPosAdd) {
                    lyric.setPosadd(posaddEvpu);
                }
            } else if (type.equals(strings[90])) {
                lyric = new SectionLyric(fx, version);
                lyric.setRawTextNum(part.getSectionRawtext(staffSlot));
                part.setSectionSyllable(staffSlot, (short)(part.getSectionSyllable(staffSlot) + 1));
                lyric.setSyll(part.getSectionSyllable(staffSlot));
                if (useExtra || isAbove) {
                    Extag xTag = version.LT(Version.FIN_2K6) ?
                            Extag.XDT_SECTION_BASELINE : Extag.XDT_SECTION_BASELINE_2006;
                    SectionBaseline ls = new SectionBaseline(fx, xTag, version);
                    int baselineOffset = ls.getTotalOffset((short)(staffSlot + 1),
                            part.getSystemNumber(), actualStaff);
                    if (useExtra) {
                        lyric.setLineadd((short)(yEvpu - baselineOffset));
                    } else {
                        if (baselineOffset < 0) {
                            lyric.setLineadd((short)((baselineOffset + 48) * -2));
                        }
                    }
                }
                if (hasPosAdd) {
                    lyric.setPosadd(posaddEvpu);
                }
            } else {
                lyric = new VerseLyric(fx, version);
                lyric.setRawTextNum(part.getVerseRawtext(staffSlot));
                part.setVerseSyllable(staffSlot, (short)(part.getVerseSyllable(staffSlot) + 1));
                lyric.setSyll(part.getVerseSyllable(staffSlot));
                if (useExtra || isAbove) {
                    Extag xTag = version.LT(Version.FIN_2K6) ?
                            Extag.XDT_VERSE_BASELINE : Extag.XDT_VERSE_BASELINE_2006;
                    VerseBaseline vs = new VerseBaseline(fx, xTag, version);
                    int baselineOffset = vs.getTotalOffset((short)(staffSlot + 1),
                            part.getSystemNumber(), actualStaff);
                    if (useExtra) {
                        lyric.setLineadd((short)(yEvpu - baselineOffset));
                    } else {
                        if (baselineOffset < 0) {
                            lyric.setLineadd((short)((baselineOffset + 48) * -2));
                        }
                    }
                }
                if (hasPosAdd) {
                    lyric.setPosadd(posaddEvpu);
                }
            }
            // set 'extended word'?
            Element child = DomTools.getFirstChild(elem, strings[95]);
            // A strings[95] child gives the syllable a word extension of 40.
            if (child != null) {
                lyric.setWext((short)40);
            }

            if (lyric.create(entry.getEntnum(), (short)-1)) {
                this.entry.setLyricDetail(true);
            }

            // strings[85] maps to justification 2, strings[86] to 3, and anything else to 1. An
            // entry-info record is made only when that value is not 1 or a strings[92] offset
            // exists, which forces alignment 2. The record is keyed by the lyric's inci so it
            // pairs with the lyric just created.
            if (elem.hasAttribute(strings[93]) || hasXevpu) {
                String justify = elem.getAttribute(strings[93]);
                short justInt = 1;
                if (justify.equals(strings[85])) {
                    justInt = 2;
                } else if (justify.equals(strings[86])) {
                    justInt = 3;
                }
                if (justInt != 1 || hasXevpu) { // there IS something to set?
                    LyricEntryInfo lei = new LyricEntryInfo(fx);
                    if (hasXevpu) {
                        lei.setAlign((short)2);
                    } else {
                        lei.setAlign(justInt);
                    }
                    lei.setJustify(justInt);
                    lei.create(entry.getEntnum(), lyric.getInci());
                }
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[96]);
        }
    }

    /**
     * Routes each element child by tag. Articulations, ornaments, technical marks, fermatas,
     * arpeggios and accidental marks go to local loaders; slurs and notehead shapes go to the
     * part; strings[21] and strings[24] become staff text. Other tags are ignored.
     */
    private void loadNotations(Element notationsEl, String finaleStem) {
        try {
            Element el;
            NodeList nl = notationsEl.getChildNodes();
            for (int k = 0, max = nl.getLength(); k < max; k++) {
                Node n = nl.item(k);

                int type = n.getNodeType();
                if (type != Node.ELEMENT_NODE) {
                    continue;
                }
                el = (Element)n;
                String text = el.getTagName();

                if (text.equals(strings[25])) {
                    loadArticulations(el, finaleStem);
                } else if (text.equals(strings[26])) {
                    part.loadSlur(el, this.entry, event.getStaff(), finaleStem);
                } else if (text.equals(strings[28])) {
                    loadOrnaments(el, finaleStem);
                } else if (text.equals(strings[30])) {
                    loadTechnical(el, finaleStem, event.getStaff());
                } else if (text.equals(strings[22])) {
                    loadFermata(el, finaleStem);
                } else if (text.equals(strings[27])) {
                    loadArpeggiate(el);
                } else if (text.equals(strings[23]) ||
                        text.equals(strings[29])) {
                    part.loadNoteheadShape(el, this.entry, this.note, event.getStaff());
                } else if (text.equals(strings[21]) ||
                        text.equals(strings[24])) {
                    loadStaffExpression(el);
                } else if (text.equals(strings[19])) {
                    loadAccidentalMark(el, finaleStem);
                }
            } // end for notations

        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[20]);
        }
    }

    /**
     * Load Note Object parameters from XML file node.
     *
     * @param noteElement XML Note element
     * @return true = data loaded OK
     */
    private boolean loadNote(Element noteElement, short slot) {
        // The pitch comes from strings[45`] or, failing that, strings[33] anywhere in the note. If
        // neither exists the method returns false, and loadEntry leaves the entry without notes.
        // The instrument id is set on the shared pitch first so createFinalePitch can use it.
        try {
            Element pitchEl = DomTools.getFirstOfAll(noteElement, strings[45]);
            if (pitchEl == null) {
                pitchEl = DomTools.getFirstOfAll(noteElement, strings[33]);
                if (pitchEl == null) {
                    return false;
                }
            }
            Element elem2 = DomTools.getFirstChild(noteElement, strings[46]);
            if (elem2 == null) {
                pitch.setInstrumentID("");
            } else {
                pitch.setInstrumentID(elem2.getAttribute(strings[38]));
            }

            pitch.createFinalePitch(pitchEl, part, slot);

            this.note.setTcd(pitch.getTcd());
            this.note.setAlteration(pitch.getFinaleAlteration());
            this.note.setFlag(0);
            this.note.setSetBit(true); // always needed in note records

            // Check for tie starts, as a child or anywhere in the note
            elem2 = DomTools.getFirstChildWithAttr(noteElement, strings[39],
                    strings[32], strings[41]);
            // Starts match strings[32] = strings[41] and stops, below, match strings[44]. The
            // strings[42] lookup searches at any depth, not just direct children.
            if (elem2 == null) {
                elem2 = DomTools.getFirstWithAttr(noteElement, strings[42],
                        strings[32], strings[41]);
            }
            if (elem2 != null) {
                this.note.setTieStart(true);
            }

            // Check for tie stops in both places
            Element tieEnd = DomTools.getFirstChildWithAttr(noteElement, strings[39],
                    strings[32], strings[44]);
            if (tieEnd == null) {
                tieEnd = DomTools.getFirstWithAttr(noteElement, strings[42],
                        strings[32], strings[44]);
            }
            if (tieEnd != null) {
                this.note.setTieEnd(true);
            }

            // An explicit strings[13] child shows the accidental; it is frozen when the importer
            // is set to no accidentals, and parenthesized when strings[34] or strings[35] is
            // strings[5]. Without that child, a part set to no accidentals still shows the
            // accidental on altered, non-percussion notes that do not end a tie.
            elem2 = DomTools.getFirstChild(noteElement, strings[13]);
            if (elem2 != null) {
                this.hasAccidental = true;
                this.note.setAccidental(true);
                if (importer.isNoAccidentals()) {
                    note.setFreezeAcci(true);
                }
                if (elem2.getAttribute(strings[34]).equals(strings[5]) ||
                        elem2.getAttribute(strings[35]).equals(strings[5])) {
                    this.note.setParenAccidental(true);
                }
            } else if (part.isNoAccidentals() && this.note.getAlteration() != 0
                    && !part.isPercussionStaff() && tieEnd == null) {
                // Show the alteration of untied notes
                this.note.setAccidental(true);
            }

            // Notes within an entry with opposite stems give a split stem
            elem2 = DomTools.getFirstChild(noteElement, strings[37]);
            // The first note whose stem opposes the entry stem turns the entry into a split-stem
            // entry. From then on, only up-stemmed notes are marked as upper split.
            if (elem2 != null) {
                String stemText = DomTools.getText(elem2).trim();
                if (this.entrySplitStem) {
                    if (stemText.equals(strings[11])) {
                        this.note.setUpSplit(true);
                    }
                } else if ((stemText.equals(strings[11]) &&
                        this.entryStemXml.equals(strings[10])) ||
                        (stemText.equals(strings[10]) &&
                        this.entryStemXml.equals(strings[11]))) {
                    this.entrySplitStem = true;
                    this.entry.setSplitStem(true);
                    if (stemText.equals(strings[11])) {
                        this.note.setUpSplit(true);
                    }
                }
            }

            // If a note overrides an entry's 'Ignored' status, reset it...
            if (this.entry.isIgnored() &&
                    !noteElement.getAttribute(strings[17]).equals(strings[3])) {
                // One note not marked by strings[17] makes the whole entry not ignored.
                this.entry.setIgnored(false);
            }

            // Older versions stop here with success; the playback and spacing flags need
            // Version.FIN_2K2 or later.
            if (!version.GE(Version.FIN_2K2)) return true;

            // Each note records its own no-playback and no-spacing flags. A note lacking one
            // clears the matching entry flag set in loadCue, so the entry keeps it only while all
            // its notes have it.
            elem2 = DomTools.getFirstChild(noteElement, strings[36]);
            if (elem2 != null) {
                this.note.setNoPlayback(true);
            } else {
                if (this.entry.isNoPlayback()) {
                    this.entry.setNoPlayback(false);
                }
            }
            if (noteElement.getAttribute(strings[43]).equals(strings[3])) {
                this.note.setNoSpacing(true); // Set 'no spacing'
            } else {
                if (this.entry.isNoSpacing()) {
                    this.entry.setNoSpacing(false);
                }
            }

        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[40]);
        }

        return true;
    }

    /**
     * Writes an Alter record at 65 percent when needOffset is set, and a notehead character record
     * when the notehead element calls for one. On percussion staves the percussion font is tried
     * first, and a notehead equal to the instrument's default (open for half notes or longer,
     * closed otherwise) needs no record. If the primary font has no character, versions at or
     * above Version.FIN_2K2 try the other font and name it explicitly.
     */
    private void loadNoteheadMods(boolean needOffset,
            Element noteEl, String instrumentID) {
        try {
            boolean need = false;
            short nChar = 0; // notehead character
            boolean halfOrLonger = (entry.getDura() >= Duration$Type.HALF);
            DefaultFontPrefs noteFont = importer.getMusicFont();
            DefaultFontPrefs percFont = importer.getPercNoteFont();
            String primaryFontName = noteFont.getFontName();
            String secondaryFontName = percFont.getFontName(); 
            if (noteEl != null) {
                if (part.isPercussionStaff()) {
                    primaryFontName = percFont.getFontName();
                    secondaryFontName = noteFont.getFontName();
                }
                nChar = Notehead.createFinale(noteEl, primaryFontName, halfOrLonger);
                // On a percussion staff, only a notehead differing from the
                // instrument's default is needed
                if (part.isPercussionStaff() && instrumentID.length() > 0) {
                    Percussion drumDefinition = part.getPercussion(instrumentID);
                    need = (drumDefinition == null) ? true :
                        nChar != ((halfOrLonger) ?
                            drumDefinition.getOpenNotehead() :
                            drumDefinition.getClosedNotehead());
                } else {
                    need = true;
                }
            }
            if (!need && !needOffset) return;
            if (needOffset) {
                Alter altRec = new Alter(fx);
                altRec.setPercent((short)65);
                if (altRec.create(entry.getEntnum())) {
                    this.entry.setNoteDetail(true);
                }
            }
            if (!need || note == null) return;
            // Now process the character...
            NoteheadMods scRec = new NoteheadMods(fx, version);
            scRec.setNoteID(note.getNoteID());
            if (nChar > 0) {
                // Uses the same 0xFF00 high-byte form as loadAccidentalMods.
                scRec.setFontChar((short)(0xFF00 | (int)nChar));
            } else if (version.GE(Version.FIN_2K2)) {
                // Try the other font
                nChar = Notehead.createFinale(noteEl, secondaryFontName, halfOrLonger);
                if (nChar > 0) {
                    scRec.setFontChar((short)(0xFF00 | (int)nChar));
                    if (part.isPercussionStaff()) {
                        scRec.setFontID(noteFont.getFont());
                        scRec.setFontSize(noteFont.getSize());
                        scRec.setEfx(noteFont.getEfx());
                    } else {
                        scRec.setFontID(percFont.getFont());
                        scRec.setFontSize(percFont.getSize());
                        scRec.setEfx(percFont.getEfx());
                    }
                    scRec.setCustomFont(true);
                }
            }
            if (scRec.create(entry.getEntnum(), (short)-1)) {
                entry.setNoteDetail(true);
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[175]);
        }
    }

    /**
     * Load Ornaments.
     *
     * @param notationsEl Elements from notations
     */
    private void loadOrnaments(Element notationsEl, String finaleStem) {
        // Here scooped means a shape started by strings[130] is running: following strings[19]
        // elements are skipped, and the closing strings[125] is consumed. Otherwise strings[19]
        // elements use their text as the name and are placed relative to the previous element.
        // They take its direction and, with no y offset of their own, sit 24 above or below its y;
        // for strings[7], 36 becomes 60.
        try {
            int lastYevpu = 0;
            String lastDir = "";
            Element el; // current element
            String ornamentText; // Articulation/ornament name
            boolean scooped = false; // following elements belong to a wavy line
            NodeList nl = notationsEl.getChildNodes();
            for (int i = 0, len = nl.getLength(); i < len; i++) {
                Node n = nl.item(i);
                boolean isTextMark = false;

                int type = n.getNodeType();
                if (type != Node.ELEMENT_NODE) {
                    continue;
                }
                el = (Element)n;
                ornamentText = el.getTagName();
                boolean withLine = false;
                boolean posAdd = false;
                boolean isOther = false;

                if (scooped) {
                    if (ornamentText.equals(strings[125])) {
                        scooped = false;
                        continue;
                    }
                    if (ornamentText.equals(strings[19])) {
                        continue;
                    }
                }

                if (ornamentText.equals(strings[19])) {
                    ornamentText = DomTools.getText(el);
                    isTextMark = true;
                } else if (ornamentText.equals(strings[127])) {
                    // strings[127] names get the element text appended directly, without a space.
                    ornamentText += "" +
                            DomTools.getText(el);
                } else if (ornamentText.equals(strings[124])) {
                    isOther = true;
                    ornamentText = DomTools.getText(el);
                }
                boolean shapeLoaded = false;
                String dir = el.getAttribute(strings[2]);
                int xEvpu = (int)
                        (DomTools.getIntAttribute(el, strings[18]) * Position.getEvpuFactor());

                int yEvpu = (int)
                        (DomTools.getIntAttribute(el, strings[6]) * Position.getEvpuFactor());

                // A lone strings[125] loads a measure shape that starts at the entry's elapsed
                // duration and lasts for its duration.
                if (ornamentText.equals(strings[125])) {
                    part.loadMeasureShape(el, null, event.getStaff(),
                            entry.getElldur(), dir, 0, entry.getDura());
                    shapeLoaded = true;
                } else if (ornamentText.equals(strings[130])) {
                    // strings[130] becomes a shape only if it is followed by strings[125], or by
                    // strings[19] then strings[125]. In the second case a copy of the strings[19]
                    // element is passed as partner. Otherwise it falls through to an articulation.
                    scooped = false;
                    Element partnerEl = null;
                    Element nextEl = DomTools.nextElementSibling(el);
                    if (nextEl != null) {
                        if (nextEl.getTagName().equals(strings[19])) {
                            partnerEl = (Element)nextEl.cloneNode(true);
                            Element afterEl = DomTools.nextElementSibling(nextEl);
                            if (afterEl != null && afterEl.getTagName().equals(strings[125])) {
                                scooped = true;
                            }
                        } else if (nextEl.getTagName().equals(strings[125])) {
                            scooped = true;
                        }
                    }
                    if (scooped) {
                        part.loadMeasureShape(el, partnerEl, event.getStaff(),
                                this.entry.getElldur(), dir, 0, this.entry.getDura());
                        shapeLoaded = true;
                    }
                } else if (ornamentText.equals(strings[132])) {
                    ornamentText = strings[122];
                } else if (ornamentText.equals(strings[122])) {
                    // strings[122] with strings[123] = strings[5] asks for the strings[128]
                    // variant, falling back to the plain name.
                    if (el.getAttribute(strings[123]).equals(strings[5])) {
                        withLine = true;
                    }
                } else if (ornamentText.equals(strings[129])) {
                    // strings[129] is loaded as strings[131] with a horizontal shift of the actual
                    // duration divided by 20, so an entry of 1024 gets 51.
                    ornamentText = strings[131];
                    posAdd = true; // only option is to add an offset...
                }
                if (!shapeLoaded) {
                    Articulation orn;
                    if (withLine) {
                        orn = getArticulation(ornamentText + strings[128], ornamentText);
                    } else {
                        orn = getArticulation(ornamentText);
                    }
                    if (orn != null) {
                        String detailDir = dir;
                        int detailYevpu = yEvpu;
                        if (isTextMark) {
                            // Place relative to the previous element
                            detailDir = lastDir;
                            if (yEvpu == 0) {
                                if (dir.equals(strings[7])) {
                                    detailYevpu = lastYevpu + 24;
                                } else if (dir.equals(strings[4])) {
                                    detailYevpu = lastYevpu - 24;
                                }
                            }
                        }
                        ArticulationDetail od = orn.createDetail(entry.getEntnum(), detailDir,
                                finaleStem, xEvpu, detailYevpu);
                        if (od != null) {
                            if (posAdd) {
                                od.setPosadd((short)(entry.getActdur() / 20));
                                od.save();
                            }
                            this.entry.setArticulation(true);
                        }
                    } else if (isOther) {
                        // strings[124] marks with no articulation definition become staff text
                        // instead.
                        loadStaffExpression(el);
                    }
                }
                // The raw direction and y of each processed element are kept for the next text
                // mark. Skipped elements do not update them.
                lastDir = dir;
                lastYevpu = yEvpu;
            } // end for each ornament
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[126]);
        }
    }

    /**
     * Added chord notes are never rests. A strings[56] element anywhere in the note makes a rest:
     * it has one note when it has a strings[55] position, and floats otherwise.
     */
    private boolean loadRest(Element elem1) {
        try {
            // Chords don't have rests...
            if (event.isNewNote()) {
                return false;
            }
            Element elem = DomTools.getFirstOfAll(elem1, strings[56]);
            if (elem == null) {
                return false;
            }
            elem1 = DomTools.getFirstOfAll(elem, strings[55]);
            this.entry.setNumNotes(((elem1 == null) ? (short)0 : (short)1));
            this.entry.setFloatRest(elem1 == null);
            return true;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[54]);
        }
    }

    /**
     * Looks up system/page to set and loads the page, system and staff
     * layouts.
     *
     * @param printElement Element object
     */
    private void loadPrint(Element printElement, short slot, int start) {
        // strings[116] = strings[5] after the first measure advances both page and system;
        // strings[119] = strings[5] advances the system only. System 1 counts as a new page and
        // does not copy layout. A new system first copies the previous system's layout, then the
        // page, system and staff layout elements are applied.
        try {
            boolean newPage = false;
            boolean nextSystem = false;
            if (printElement.getAttribute(strings[116]).equals(strings[5])
                    && measureIndex > 1) {
                // NOTE: this will also skip the 1st measure in the part
                part.setPageNumber((short)(part.getPageNumber() + 1));
                part.setSystemNumber((short)(part.getSystemNumber() + 1));
                newPage = true;
                nextSystem = true;
            } else if (printElement.getAttribute(strings[119]).equals(strings[5])) {
                part.setSystemNumber((short)(part.getSystemNumber() + 1));
                nextSystem = true;
            }
            if (part.getSystemNumber() == 1) {
                newPage = true;
                nextSystem = false;
            }
            Layout layout = importer.getLayout();
            // If a new System, populate the Layout arrays
            if (nextSystem) {
                layout.loadFromPreviousSystem(part);
            }
            Element layoutEl = null;
            layoutEl = DomTools.getFirstOfAll(printElement, strings[117]);
            Element systemEl = DomTools.getFirstOfAll(printElement, strings[120]);
            NodeList staffLayouts = printElement.getElementsByTagName(strings[118]);
            int max = staffLayouts.getLength();
            if (layoutEl != null || systemEl != null || max > 0) {
                if (layoutEl != null) {
                    layout.loadFromPageLayout(layoutEl, part.getPageNumber(),
                            part.getSystemNumber());
                }
                if (systemEl != null) {
                    layout.loadFromSystemLayout(systemEl, part.getSystemNumber(),
                            newPage);
                }
                for (int k = 0; k < max; k++) {
                    Element staffEl = (Element)staffLayouts.item(k);
                    layout.loadFromStaffLayout(staffEl, part);
                }
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[121]);
        }
    }

    /**
     * Positions a rest from its strings[56] element. An invalid pitch returns false, and loadEntry
     * then makes the rest floating.
     */
    private boolean loadRestNote(Element noteElement, short slot) {
        try {
            Element restElem = DomTools.getFirstChild(noteElement, strings[56]);
            if (restElem == null) {
                return false;
            }

            this.note.setFlag(0);
            pitch.createFinalePitch(restElem, part, slot);
            if (!pitch.isValid()) {
                return false;
            }

            this.note.setTcd(pitch.getTcd());
            this.note.setSetBit(true); // always needed in note records

        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[133]);
        }

        return true;
    }

    /**
     * Create text for the element, attached to the current entry.
     *
     * @param child
     */
    private void loadStaffExpression(Element child) {
        // The text attaches to the current entry with the element's strings[2] placement and no x
        // offset.
        try {
            String placement = child.getAttribute(strings[2]);
            (new InputText(child, placement, 0, event.getStaff(),
                    importer, fx, version)).createAllText(entry);
        } catch (Exception e) {
            throw new DoletRuntimeException(e,strings[65]);
        }
    }

    /**
     * strings[59] is handled as tablature only for versions below Version.FIN_2K3 or on the part's
     * tab staff. On the tab staff with newer versions and a short-number text it becomes a
     * string-number record; otherwise it is dropped. Off the tab staff on newer versions it falls
     * to the text branch. strings[62] and strings[63] are noteheads, strings[61] is text, and the
     * rest are articulations.
     */
    private void loadTechnical(Element technicalEl, String finaleStem,
            short staffNum) {
        try {
            Element el; // current element
            String text; // element name
            NodeList nl = technicalEl.getChildNodes();
            for (int i = 0, len = nl.getLength(); i < len; i++) {
                Node n = nl.item(i);
                int type = n.getNodeType();
                if (type != Node.ELEMENT_NODE) {
                    continue;
                }
                el = (Element)n;
                text = el.getTagName();
                if (text.equals(strings[59]) &&
                        (version.LT(Version.FIN_2K3) || part.getTabStaff() == staffNum)) {
                    if (version.GE(Version.FIN_2K3) && DomTools.isShort(n)) {
                        if (note == null) {
                            continue;
                        }
                        TablatureMods tb = new TablatureMods(fx);
                        tb.setNoteID(note.getNoteID());
                        tb.setStringNumber(DomTools.getShortText(el));
                        if (tb.create(entry.getEntnum(), (short)-1)) {
                            this.entry.setNoteDetail(true);
                        }
                    } else {
                        continue;
                    }
                } else if (text.equals(strings[62]) ||
                        text.equals(strings[63])) {
                    part.loadNoteheadShape(el, this.entry, this.note, event.getStaff());
                } else if (text.equals(strings[61]) ||
                        text.equals(strings[59])) {
                    loadStaffExpression(el);
                } else {
                    String direction = el.getAttribute(strings[2]);
                    int xEvpu = (int)
                            (DomTools.getIntAttribute(el, strings[18]) * Position.getEvpuFactor());

                    int yEvpu = (int)
                            (DomTools.getIntAttribute(el, strings[6]) * Position.getEvpuFactor());

                    if (text.equals(strings[58]) ||
                            text.equals(strings[60])) {
                        text = (new StringBuffer()).append(text).append(" ").append(DomTools.getText(el)).toString();
                    }
                    Articulation ao = getArticulation(text);
                    if (ao != null) {
                        if (ao.createDetail(entry.getEntnum(), direction,
                                finaleStem, xEvpu, yEvpu) != null) {
                            this.entry.setArticulation(true);
                        }
                    }
                }
            } // end for technical
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[57]);
        }
    }

    /**
     * Load tie direction mods from a tie element.
     *
     * @param tie tie element
     */
    private void loadTieMods(Element tie) {
        // Only freezes are recorded. strings[53] decides first (strings[52] down, strings[51] up);
        // strings[2] is used only when it is neither (strings[4] down, strings[7] up). Other
        // values create nothing.
        try {
            String type = tie.getAttribute(strings[53]);
            String placement = tie.getAttribute(strings[2]);
            if (type.length() > 0 || placement.length() > 0) {
                TieModsStart tmRec = new TieModsStart(fx);
                tmRec.setNoteID(note.getNoteID());
                if (type.equals(strings[52])) {
                    tmRec.setFreeze(true);
                    tmRec.setDown(true);
                } else if (type.equals(strings[51])) {
                    tmRec.setFreeze(true);
                } else if (placement.equals(strings[4])) {
                    tmRec.setFreeze(true);
                    tmRec.setDown(true);
                } else if (placement.equals(strings[7])) {
                    tmRec.setFreeze(true);
                }
                if (tmRec.isFreeze()) {
                    tmRec.create(this.entry.getEntnum(), (short)-1);
                    this.entry.setSpecialAlts(true);
                }
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[50]);
        }
    }

    /**
     * Load Tuplet, with or without a tuplet start element.
     *
     * @param timeMod
     * @param tupletElement
     */
    private void loadTuplet(Element timeMod, Element tupletElement,
            boolean hasBeamMods) {
        // Builds a tuplet from the time modification and, when given, a start element. Start y
        // offsets between -4 and 4 are ignored and larger ones are scaled. On valid data,
        // tupletStatus records max as tuplet number times symbol duration (3 × 512 = 1536), seeded
        // with this entry's duration.
        try {
            boolean doStart = false;
            String placement = "";
            String arch = "";
            String boxed = "";
            int yEvpu = 0;
            short slot = this.event.getStaff();
            short layer = this.event.getLayer();
            short entryDur = this.entry.getDura();

            if (tupletElement != null) { // tuplet 'start' data
                doStart = true;
                placement = tupletElement.getAttribute(strings[2]);
                arch = tupletElement.getAttribute(strings[12]);
                boxed = tupletElement.getAttribute(strings[9]);
                yEvpu = DomTools.getIntAttribute(tupletElement, strings[6]);
                // Ignore very small offsets
                if (yEvpu < 5 && yEvpu > -5) {
                    yEvpu = 0;
                } else {
                    yEvpu = (int)(yEvpu * Position.getEvpuFactor());
                }
            }

            Tuplet tRec = new Tuplet(fx, version);
            TimeModification tmRec = new TimeModification(fx);
            if (tmRec.loadFromXml(timeMod, tupletElement, entryDur)) { // XML data ok?
                tRec.create(entry.getEntnum(), (short)-1);
                tRec.setFromTimeMod(tmRec, 0);
                tupletStatus.setMax(slot, layer, tRec.getTupNum() * tRec.getTupSymDur());
                tupletStatus.setDura(slot, layer, entryDur);
                tupletStatus.setEntnum(slot, layer, tRec.getEntryNumber());
                tupletStatus.setGrace(slot, layer, this.entry.isGraceNote());

                tRec.setFromPrefs(part.getTupletPrefs()); // set default styles
                // With beam mods and stem text, keepAligned is set for placement strings[7] with
                // stem strings[10], or for another non-empty placement with stem strings[11]. In
                // every other case with beam mods and stem text, the tuplet is treated as beamed.
                boolean keepAligned = false;
                boolean isUp = false;
                boolean isDown = false;
                boolean isBeamed = false;
                if (placement.equals(strings[7])) {
                    isUp = true;
                } else if (placement.equals(strings[4])) {
                    isDown = true;
                }
                if (hasBeamMods && entryStemXml.length() > 0) {
                    // Check to see if stem direction does not agree with
                    // tuplet position
                    if (placement.length() > 0) {
                        if (isUp) {
                            keepAligned = entryStemXml.equals(strings[10]) ? true : false;
                        } else {
                            keepAligned = entryStemXml.equals(strings[11]) ? true : false;
                        }
                    }
                    isBeamed = !keepAligned;
                }

                // For unbeamed tuplets with a placement, keepAligned follows the sign of the
                // default offset: set for strings[7] with a negative offset, otherwise with a
                // positive one.
                short printOffset = importer.getDefaultTupletOffsetY();
                if (!isBeamed && placement.length() > 0) {
                    if (isUp) {
                        keepAligned = (printOffset < 0);
                    } else {
                        keepAligned = (printOffset > 0);
                    }
                }

                // Position style: Version.FIN_2K5 and later use 48 above, 64 below and 16 for
                // beamed; earlier versions only distinguish beamed (16) from 0.
                if (version.GE(Version.FIN_2K5)) {
                    if (isUp) {
                        tRec.setPosStyle((short)48);
                    } else if (isDown) {
                        tRec.setPosStyle((short)64);
                    } else if (isBeamed) {
                        tRec.setPosStyle((short)16);
                    }
                } else if (isBeamed) {
                    tRec.setPosStyle((short)16);
                } else {
                    tRec.setPosStyle((short)0);
                }

                // Non-engraver tuplets get an explicit y. Flipped ones use -(printOffset + boost +
                // yEvpu) with negated hooks, where boost is 100 without stem text and 150 with it;
                // offset 20, y 0 and stem present give -170. Others use printOffset + yEvpu.
                if (!tRec.isEngraverTuplet()) {
                    int boost = (this.entryStemXml.length() == 0) ? 100 : 150;
                    if (keepAligned) {
                        // Flip the tuplet to the other side
                        tRec.setTupOffY( (short)-(printOffset + boost + yEvpu));
                        tRec.setLeftHookLen((short)-tRec.getLeftHookLen());
                        tRec.setRightHookLen((short)-tRec.getRightHookLen());
                    } else {
                        tRec.setTupOffY( (short)(printOffset + yEvpu));
                    }
                }

                // With a start element, strings[9] picks the number style (strings[8] → 0,
                // strings[1] → 2, otherwise 1 if unset). strings[12] picks the bracket (strings[3]
                // none, strings[5] 0x2000 unless already 0x1000, otherwise automatic 0x2000 if
                // unset). A time modification alone hides both number and bracket.
                if (doStart) { // start tuplet (not just 'Time-Modification')
                    if (boxed.equals(strings[8])) {
                        tRec.setNumStyle((short)0);
                    } else if (boxed.equals(strings[1])) {
                        tRec.setNumStyle((short)2);
                    } else if (tRec.getNumStyle() == 0) {
                        tRec.setNumStyle((short)1);
                    }

                    if (arch.equals(strings[3])) {
                        tRec.setAutoBrack(false);
                        tRec.setAutoBrack2(false);
                        tRec.setBrackStyle((short)0);
                    } else if (arch.equals(strings[5])) {
                        tRec.setAutoBrack(false);
                        tRec.setAutoBrack2(false);
                        if (tRec.getBrackStyle() != 0x1000) {
                            tRec.setBrackStyle((short)0x2000);
                        }
                    } else if (tRec.getBrackStyle() == 0) {
                        tRec.setAutoBrack(true);
                        tRec.setBrackStyle((short)0x2000);
                    }
                } else {
                    tRec.setNumStyle((short)0);
                    tRec.setBrackStyle((short)0);
                    tRec.setAutoBrack(false);
                    tRec.setAutoBrack2(false);
                }

            } // end if valid xml tuplet data

            // Saved and flagged whether or not the time modification loaded.
            tRec.save();
            this.entry.setTupletStart(true);
            this.entry.setInTuplet(true);
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[0]);
        }
    }

    /**
     * Load data for a single measure of a single MusicXML part into the
     * Finale score.
     *
     */
    public void load() throws DoletException {
        // Each step sets debugLevel, which is appended to the error key if anything throws, so a
        // failure points to a stage. A null measure or part is an error; an empty measure returns
        // without doing anything.
        DoletException doletException = null;
        short[][] entryCounts = new short[staves][MAX_LAYERS];
        Gfhold gfhold[] = new Gfhold[staves]; // Grouping file data for each staff
        Tgf[][] tgfs = new Tgf[staves][MAX_LAYERS];
        ArrayList chordList = new ArrayList();
        int debugLevel = 0;
        try {
            debugLevel = 1; // handles null measure object
            if (measure == null) {
                throw new DoletRuntimeException(new IllegalStateException(),strings[157]);
            } else if (this.part == null) {
                throw new DoletRuntimeException(new IllegalStateException(),strings[170]);
            } else if (measure.getChildNodes().getLength() == 0) {
                return;
            }
            debugLevel = 2; // layer counts
            // The part's layer counts are reset before events are assigned.
            for (short i = 0; i < staves; i++) {
                part.setLayers(i, (short)0);
            }
            this.hasAccidental = false;
            this.hasParenAcci = false;

            XmlEvents eventList = new XmlEvents(fx, staves);
            // A DoletException from assignment is held and rethrown after the measure has been
            // loaded and its frames saved.
            try {
                eventList.assign(measure, part);
            } catch (DoletException e) {
                doletException = e;
                // thrown after the measure is loaded
            }
            debugLevel = 3; // assigned eventList
            for (short i = 0; i < staves; i++) {
                this.layerCount[i] = eventList.getLayers(i);
                this.visibleLayerCount[i] = eventList.getVisibleLayers(i);
                short slot = (short)(part.getStartSlot() + i);
                // Only load layers that have entries
                for (short j = 0; j < MAX_LAYERS; j++) {
                    // Frames are opened only for layers with entries. Others stay null and are
                    // skipped by the later passes.
                    int count = eventList.getEntries(i, j);
                    if (count <= 0) {
                        continue;
                    } else {
                        tgfs[i][j] = new Tgf(fx, version);
                        tgfs[i][j].load(InstrumentUsed.GLOBAL,
                                slot, measureIndex, j, false); // 0-based layer
                    }
                }
            }

            int keysPresent = 0;
            int timesPresent = 0;
            short crossStaffSlot = 0;
            short noteCount = 0;
            for (Iterator it = eventList.getList().iterator(); it.hasNext();) {
                debugLevel = 4;
                event = (XmlEvent)it.next();
                Element elem = event.getElement();
                String name = (elem != null) ? elem.getTagName() : strings[153];
                short staffIndex = event.getStaff();
                short layerIndex = event.getLayer();
                short displayStaff = event.getDisplayStaff();
                short slot = event.getSlot();
                short inst = fx.slotToInst(slot);
                int position = event.getStart();

                // Layers at or beyond MAX_LAYERS have no frame and skip all entry handling below.
                if (layerIndex < MAX_LAYERS) {
                    tgf = tgfs[staffIndex][layerIndex];
                } else {
                    tgf = null;
                }

                debugLevel = 5;
                if (event.isNoOutput()) continue; // Mark for skipping

                boolean crossOverUnder = false;
                debugLevel = 6;
                // strings[151] and strings[153] events shown on another staff are cross-staff. The
                // target instrument is recorded, and the base stem is strings[10] when the display
                // staff has a higher index in the part, strings[11] otherwise.
                if (name.equals(strings[151]) ||
                        name.equals(strings[153])) {
                    if (displayStaff != staffIndex) {
                        // Displayed on another staff: cross-staff note
                        crossOverUnder = true;
                        crossStaffSlot = fx.slotToInst((short)(part.getStartSlot() + displayStaff), (short)0);
                        this.crossStem.setBaseStem((displayStaff > staffIndex) ?
                            strings[10] : strings[11]);
                    } else {
                        crossOverUnder = false;
                    }
                }

                debugLevel = 7;
                if (layerIndex < MAX_LAYERS) {
                    if (event.isNewEntry()) {
                        // Guards against events routed to a frame loaded for a different slot.
                        if (this.tgf.getStaffSlot() != slot) {
                            throw new DoletRuntimeException(new IllegalStateException(),
                                    strings[172] + this.tgf.getStaffSlot() + strings[150] + slot + strings[161] + staffIndex +
                                    strings[148] +
                                    layerIndex + strings[166] + measureIndex +
                                    strings[150] + name + strings[154] );
                        }
                        debugLevel = 8;
                        // Entries are appended in event order, using the per-layer count as the
                        // index.
                        entryIndex = entryCounts[staffIndex][layerIndex];
                        this.tgf.insertEntry(entryIndex, (short)1);
                        entry = this.tgf.getEntry(entryIndex);
                        entryCounts[staffIndex][layerIndex]++;
                        this.noteIndex = -1; // next index starts at 0
                        noteCount = 0;
                        // strings[153] and strings[168] events produce ignored placeholder entries
                        // that carry only a duration.
                        if (name.equals(strings[153]) ||
                                name.equals(strings[168])) {
                            debugLevel = 9;
                            entry.setDura(event.getFinaleDuration());
                            entry.setSetBit(true);
                            entry.setIgnored(true);
                            entry.setEntrySorted(true);
                        } else {
                            debugLevel = 10;
                            if (crossOverUnder) {
                                crossStem.setCrossStaffIndex( entryIndex);
                            }
                            loadEntry(); // load entry (incl. chord shape)
                            // saveAndReload can replace the entry and note objects, so both are
                            // fetched again. A rest note keeps ID 31; other notes are fetched by
                            // position.
                            short saveID = (this.note == null) ? 0 : this.note.getNoteID();
                            this.tgf.saveAndReload();
                            entry = this.tgf.getEntry(entryIndex);
                            noteCount = entry.getNumNotes();
                            noteIndex = (short)(noteCount - 1);
                            if (noteIndex >= 0) {
                                if (saveID == 31) {
                                    note = entry.getNoteWithID(saveID);
                                } else {
                                    note = entry.getNoteWithID((short)(noteIndex + 1));
                                }
                            } else {
                                note = null;
                            }
                            debugLevel = 11;
                            // Each staff's Gfhold is loaded once, on its first real entry, for use
                            // by checkFrozenStems.
                            if (gfhold[staffIndex] == null) {
                                gfhold[staffIndex] = new Gfhold(fx);
                                gfhold[staffIndex].load(inst, measureIndex);
                            }
                            // A pending appoggiatura value survives one following entry
                            // (appoggiaturaDone turns true) and is cleared on the entry after
                            // that. A rest, grace or cue entry has already set appoggiaturaDone in
                            // loadEntry, so the value is cleared before it reaches
                            // loadEntryDetails.
                            if (appoggiaturaEdu > 0) {
                                if (appoggiaturaDone ) {
                                    appoggiaturaEdu = 0;
                                } else {
                                    appoggiaturaDone = true;
                                }
                            }
                            debugLevel = 12;
                            loadEntryDetails();
                            loadAccidentalMods(elem);
                            // pending chord symbols attach to this entry
                            if (chordList.size() > 0) {
                                // Harmony events queued since the last entry attach to this one,
                                // using their own start positions.
                                for (int i = 0; i < chordList.size(); i++) {
                                    XmlEvent cEvent= (XmlEvent)chordList.get(i);
                                    loadChord(cEvent.getElement(), staffIndex,
                                        cEvent.getStart());
                                }
                                chordList.clear();
                            }
                            if (this.secBeamBreakLevel > 0) {
                                SecondaryBeamBreakMods.add(fx, this.entry,
                                        this.secBeamBreakLevel);
                            }
                            if (crossOverUnder) {
                                CrossStaff.add(fx, entry, crossStaffSlot, note);
                            }
                        }
                    } else if (event.isNewNote()) {
                        // For added chord notes, once the entry holds 12 notes a second entry is
                        // inserted. It copies duration and effects, the first entry is marked as
                        // V1 controller and the new one as V2, and later notes go there. From 24
                        // notes on, further notes are dropped.
                        debugLevel = 13;
                        if (entry == null) {
                            throw new DoletRuntimeException(new IllegalStateException(),
                                    strings[162]);
                        }
                        if (noteCount >= 24) {
                            note = null;
                        } else {
                            if (noteCount == 12) {
                                debugLevel = 14; // Create V2 entry
                                this.entry.setV1Controller(true);
                                Entry save = this.entry;
                                entryIndex = entryCounts[staffIndex][layerIndex];
                                this.tgf.insertEntry(entryIndex, (short)1);
                                this.entry = this.tgf.getEntry(entryIndex);
                                this.entry.setDura(save.getDura());
                                this.entry.setEf(save.getEf());
                                this.entry.setV1Controller(false);
                                this.entry.setV2(true);
                                this.entry.setXef(save.getXef());
                                this.tgf.saveAndReload();
                                entry = this.tgf.getEntry(entryIndex);
                                entryCounts[staffIndex][layerIndex]++;
                            }
                            debugLevel = 15;
                            noteIndex++;
                            this.note = entry.getNote(noteIndex);
                            // On success the note count grows and the note is reloaded before its
                            // details are added. On failure noteIndex is rolled back so the slot
                            // is reused.
                            if (loadNote(elem, staffIndex)) {
                                debugLevel = 16;
                                entry.setNumNotes((short)(noteIndex + 1));
                                tgf.saveAndReload();
                                entry = tgf.getEntry(entryIndex);
                                note = entry.getNoteWithID((short)(noteIndex + 1));
                                noteCount++;
                                loadEntryDetails(); // grasp slurs, tuplets, etc.
                                loadAccidentalMods(elem);
                            } else {
                                // failed to return proper note data somehow...
                                noteIndex--;
                            }
                            if (crossOverUnder) {
                                debugLevel = 17;
                                CrossStaff.add(fx, entry, crossStaffSlot, note);
                            }
                        } // end if too many notes in entry
                    } // end if additional note to chord
                } // end if within defined layers

                debugLevel = 18;
                // strings[151] events without a strings[125] element continue the staff's shape,
                // unless the importer stops wavy lines at each measure or
                // part.isValidWavyLineShape rejects the staff.
                if (name.equals(strings[151])) {
                    if ( !part.isValidWavyLineShape(staffIndex)) continue;
                    debugLevel = 19;
                    Element shapeEl = DomTools.getFirstOfAll(
                        elem, strings[125]);
                    if (shapeEl == null && ! importer.isWavyLinesAlwaysStop()) {
                        part.loadMeasureShape(shapeEl, null, staffIndex,
                                position, "", 0, 0);
                    }
                } else if (name.equals(strings[163])) {
                    // strings[163] events update divisions, key, time and transposition (which
                    // counts as a key change), then clefs, text, measure styles and staff details.
                    debugLevel = 20;
                    Element elem2; // generic element
                    elem2 = DomTools.getFirstChild(elem, strings[158]);
                    if (elem2 != null) {
                        part.setDivisions( DomTools.getIntText(elem2));
                    }
                    elem2 = DomTools.getFirstChild(elem, strings[155]);
                    if (elem2 != null) {
                        part.setKey(elem2);
                        keysPresent++;
                    }
                    elem2 = DomTools.getFirstChild(elem, strings[156]);
                    if (elem2 != null) {
                        part.setTime(elem2);
                        timesPresent++;
                    }
                    elem2 = DomTools.getFirstChild(elem, strings[167]);
                    if (elem2 != null) {
                        part.loadTranspose(elem2);
                        keysPresent++;
                    }
                    debugLevel = 21;
                    NodeList attributeNodes = elem.getElementsByTagName(strings[173]);
                    if (attributeNodes.getLength() > 0) {
                        loadClefs(attributeNodes);
                    }

                    attributeNodes = elem.getElementsByTagName(strings[147]);
                    new InputText(attributeNodes, importer, fx, version)
                        .createAllText(measureIndex, position, part);

                    attributeNodes = elem.getElementsByTagName(strings[164]);
                    for (int k = 0, total = attributeNodes.getLength(); k < total; k++) {
                        Element styleElem = (Element)attributeNodes.item(k);
                        part.loadMeasureStyle(styleElem, position);
                    }

                    attributeNodes = elem.getElementsByTagName(strings[171]);
                    for (int k = 0, total = attributeNodes.getLength(); k < total; k++) {
                        Element staffElem = (Element)attributeNodes.item(k);
                        importer.getLayout().loadFromStaffDetails(staffElem, part);
                    }

                } else if (name.equals(strings[168])) {
                    // strings[168] events end any open cross-staff beam, reset the beam count and
                    // drop pending harmony.
                    debugLevel = 22;
                    this.crossStem.setCrossed(false);
                    beamsLastEntry = 0;
                    chordList.clear();
                } else if (name.equals(strings[153])) {
                    // strings[153] events save the frame and then attach pending harmony to the
                    // current entry.
                    debugLevel = 23;
                    if (chordList.size() > 0) {
                        if (elem != null) {
                            if (tgf != null) {
                                tgf.saveAndReload();
                                entry = tgf.getEntry(entryIndex);
                                for (int i = 0; i < chordList.size(); i++) {
                                    XmlEvent cEvent= (XmlEvent)chordList.get(i);
                                    loadChord(cEvent.getElement(), staffIndex,
                                        cEvent.getStart());
                                }
                            }
                            chordList.clear();
                        }
                    }
                } else if (name.equals(strings[165])) {
                    debugLevel = 24;
                    part.loadDirection(elem, staffIndex, position);
                } else if (name.equals(strings[169])) {
                    debugLevel = 25;
                    int endPosition = fx.getMeasureDuration(inst, measureIndex);
                    part.loadBarline(elem, position, endPosition);
                } else if (name.equals(strings[149])) {
                    debugLevel = 26;
                    // Harmony waits for the next entry because loadChord places it relative to
                    // that entry's elapsed duration.
                    chordList.add(event); // loaded with the following entry
                } else if (name.equals(strings[159])) {
                    debugLevel = 27;
                    Element offsetElem = DomTools.getFirstChild(elem, strings[98]); // x offset
                    int xval = 0;
                    if (offsetElem != null) {
                        xval = DomTools.getIntText(offsetElem);
                    }
                    (new InputText(elem, "", xval, event.getStaff(),
                            importer, fx, version)).createAllText(measureIndex, position, part);
                } else if (name.equals(strings[160])) {
                    debugLevel = 28;
                    loadPrint(elem, staffIndex, position);
                }

            } // end for iterator data

            debugLevel = 29; // measure time data
            boolean timeSigChecked;
            // Key and time changes are detected from this measure's attributes or from the part's
            // per-measure and floating flags. The time signature is checked once per measure
            // against the largest divisions seen.
            timeSigChecked = part.getTimeSigChecked( measureIndex - 1);

            boolean isKeyChange = (keysPresent > 0 ||
                    part.isKeyChange(measureIndex - 1) ||
                    part.isFloatKeys());
            boolean isTimeChange = (timesPresent > 0 ||
                    part.isTimeChange(measureIndex - 1) ||
                    part.isFloatTime());
            if (isKeyChange || isTimeChange) {
                part.checkFloat(isKeyChange, isTimeChange);
            }
            if (!timeSigChecked) {
                part.checkTimeSig(eventList.getMaxDivisions());
            }

            // Check each entry's freeze stem value
            debugLevel = 30;
            // Frames are saved first so the stem recomputation sees the final entries. A frame is
            // saved again only when stems were unfrozen.
            for (short i = 0; i < staves; i++) {
                for (short j = 0; j < MAX_LAYERS; j++) {
                    if (tgfs[i][j] != null) {
                        tgfs[i][j].saveAndReload();
                        if (checkFrozenStems(tgfs[i][j], gfhold[i], i)) {
                            tgfs[i][j].save();
                        }
                    }
                }
            }

            importer.getRepeats().checkRepeats(measure, measureIndex,
                    part.getStartStaff());
            
            debugLevel = 31;

            for (short i = 0; i < staves; i++) {
                for (short j = 0; j < MAX_LAYERS; j++) {
                    debugLevel = 31;
                    if (tgfs[i][j] != null) {
                        tgfs[i][j].free();
                        tgfs[i][j] = null;
                    }
                    // A tuplet with grace notes that is only half filled at
                    // the end of the measure gets halved
                    if (tupletStatus.getMax(i, j) > 0) {
                        // Tuplets still open at the end of the measure that are exactly half
                        // filled are halved, as in loadEntry; for example, 768 collected against a
                        // max of 1536.
                        if (tupletStatus.getDura(i, j) * 2 == tupletStatus.getMax(i, j)) {
                            debugLevel = 32;
                            Tuplet t = new Tuplet(fx, version); 
                            t.load(tupletStatus.getEntnum(i, j), (short)0);
                            t.setRefDur( (short)(t.getRefDur()/2));
                            t.setTupSymDur((short)(t.getTupSymDur()/2));
                            t.save();
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[152] + debugLevel);
        } finally {
            // On error paths, frames still open are saved and freed. After a normal run all of
            // them were already freed and set to null.
            for (short i = 0; i < staves; i++) {
                for (short j = 0; j < MAX_LAYERS; j++) {
                    if (tgfs[i][j] != null) {
                        tgfs[i][j].save();
                        tgfs[i][j].free();
                        tgfs[i][j] = null;
                    }
                }
            }
        }
        // The deferred assignment error is thrown only after the measure has been fully written.
        if (doletException != null) {
            throw doletException;
        }
    }

    // Decoding of the string table
    private static char[] toChars(String s) {
        // Single-character strings get an extra XOR with 0x21 before decode.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x21;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Each character is XORed with one of five keys chosen by its position modulo 5, so
        // positions 0, 5 and 10 share a key.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        // Interned so identical table entries share one instance.
        return new String(chars).intern();
    }
}
