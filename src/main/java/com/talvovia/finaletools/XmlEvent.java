package com.talvovia.finaletools;

import org.w3c.dom.Element;

/**
 * One event of a MusicXML measure: a child element of the measure (note,
 * backup, forward, direction, attributes, harmony...) or a filler that XmlEvents
 * adds to close a gap in a layer, with the staff, layer and time it was given.
 */
final class XmlEvent {

    /**
     * Null only for a filler that XmlEvents adds to close a gap in a layer.
     */
    private final Element element;
    /**
     * Rounded to whole EDUs from the time XmlEvents tracks as a double.
     */
    private final int start;
    private final short staff;
    /**
     * Differs from staff only for a cross-staff note. Forwards, fillers and measure events have
     * both the same.
     */
    private final short displayStaff;
    /**
     * The startSlot passed to XmlEvents.assign plus staff.
     */
    private final short slot;
    private final short layer;
    /**
     * Capped at Short.MAX_VALUE.
     */
    private final short finaleDuration;
    /**
     * A chord note has newEntry false and newNote true. XmlEvents never sets both to true.
     */
    private final boolean newEntry;
    private final boolean newNote;
    /**
     * True for backups, forwards outside a voice, and notes that are dropped or need a layer
     * beyond the limit.
     */
    private final boolean noOutput;

    /**
     * @param element the MusicXML element; null for a filler
     * @param start start in EDUs from the measure start
     * @param staff staff index within the part (0-based) whose layer holds it
     * @param displayStaff staff index (0-based) on which it is shown
     * @param slot staff slot of the staff in the document
     * @param layer layer index (0-based)
     * @param finaleDuration the notated duration of an entry, in EDUs
     * @param newEntry whether it starts an entry
     * @param newNote whether it adds a note to the entry before it
     * @param noOutput whether it is to be skipped
     */
    XmlEvent(Element element, int start, short staff, short displayStaff,
            short slot, short layer, short finaleDuration, boolean newEntry,
            boolean newNote, boolean noOutput) {
        this.element = element;
        this.start = start;
        this.staff = staff;
        this.displayStaff = displayStaff;
        this.slot = slot;
        this.layer = layer;
        this.finaleDuration = finaleDuration;
        this.newEntry = newEntry;
        this.newNote = newNote;
        this.noOutput = noOutput;
    }

    public Element getElement() {
        return element;
    }

    public int getStart() {
        return start;
    }

    public short getStaff() {
        return staff;
    }

    public short getDisplayStaff() {
        return displayStaff;
    }

    public short getSlot() {
        return slot;
    }

    public short getLayer() {
        return layer;
    }

    public short getFinaleDuration() {
        return finaleDuration;
    }

    public boolean isNewEntry() {
        return newEntry;
    }

    public boolean isNewNote() {
        return newNote;
    }

    public boolean isNoOutput() {
        return noOutput;
    }
}
