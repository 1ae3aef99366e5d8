/*
 * Holds four short fields for an EntryDetail registered under Extag.ED_DOT_MODS, each starting at
 * 0 and exposed through plain getters and setters; the constructor passes the Pdk and that tag to
 * the superclass.
 */
package com.talvovia.finaletools;

final class DotMods extends EntryDetail {

    private short noteID = 0;
    private short horizPos = 0;
    private short vertPos = 0;
    private short interspacing = 0;

    public DotMods(Pdk pdk) {
        super(pdk, Extag.ED_DOT_MODS);
    }

    public short getNoteID() {
        return noteID;
    }

    public void setNoteID(short noteID) {
        this.noteID = noteID;
    }

    public short getHorizPos() {
        return horizPos;
    }

    public void setHorizPos(short horizPos) {
        this.horizPos = horizPos;
    }

    public short getVertPos() {
        return vertPos;
    }

    public void setVertPos(short vertPos) {
        this.vertPos = vertPos;
    }

    public short getInterspacing() {
        return interspacing;
    }

    public void setInterspacing(short interspacing) {
        this.interspacing = interspacing;
    }
}
