/*
 * Holds the fields of one notehead-modification entry as plain shorts, all zero after
 * construction, and passes the Extag.ED_NOTEHEAD_MODS_2002 tag and a caller-given version to
 * EntryDetail. Most members are direct getters and setters. Two boolean views read and write
 * single bits of the flag word through setFlagBit, using the masks in NoteheadMods$Flags. They
 * share that word with setFlag, which replaces the whole word.
 */
package com.talvovia.finaletools;

final class NoteheadMods extends EntryDetail
{

    private short noteID;
    private short resizePercent;
    private short vertPos;
    private short horizPos;
    private short fontChar;
    private short fontID;
    private short fontSize;
    private short efx;
    private short flag;
    private short axdisp;

    public NoteheadMods(Pdk fx, Version version)
    {
        super(fx, Extag.ED_NOTEHEAD_MODS_2002, version);
        noteID = 0;
        resizePercent = 0;
        vertPos = 0;
        horizPos = 0;
        fontChar = 0;
        fontID = 0;
        fontSize = 0;
        efx = 0;
        flag = 0;
        axdisp = 0;
    }

    /**
     * Sets the bit when val is true and clears it when false, leaving the other bits of flag
     * alone; the set path returns early only while FinaleFromXml.z is 0, and otherwise falls
     * through to the clear.
     */
    private void setFlagBit(short bit, boolean val)
    {
        if(val)
        {
            flag |= bit;
            if(FinaleFromXml.z == 0)
                return;
        }
        flag &= ~bit;
    }

    public short getNoteID()
    {
        return noteID;
    }

    public void setNoteID(short noteID)
    {
        this.noteID = noteID;
    }

    public short getResizePercent()
    {
        return resizePercent;
    }

    public void setResizePercent(short resizePercent)
    {
        this.resizePercent = resizePercent;
    }

    public short getVertPos()
    {
        return vertPos;
    }

    public void setVertPos(short vertPos)
    {
        this.vertPos = vertPos;
    }

    public short getHorizPos()
    {
        return horizPos;
    }

    public void setHorizPos(short horizPos)
    {
        this.horizPos = horizPos;
    }

    public short getFontChar()
    {
        return fontChar;
    }

    public void setFontChar(short fontChar)
    {
        this.fontChar = fontChar;
    }

    public short getFontID()
    {
        return fontID;
    }

    public void setFontID(short fontID)
    {
        this.fontID = fontID;
    }

    public short getFontSize()
    {
        return fontSize;
    }

    public void setFontSize(short fontSize)
    {
        this.fontSize = fontSize;
    }

    public short getEfx()
    {
        return efx;
    }

    public void setEfx(short efx)
    {
        this.efx = efx;
    }

    public short getFlag()
    {
        return flag;
    }

    /**
     * Replaces every bit at once, including the VERTICAL_POS and CUSTOM_FONT bits that
     * isVerticalPos and isCustomFont read.
     */
    public void setFlag(short flag)
    {
        this.flag = flag;
    }

    /**
     * For example, a flag of 3 makes both this method and isCustomFont return true.
     */
    public boolean isVerticalPos()
    {
        return (flag & NoteheadMods$Flags.VERTICAL_POS) != 0;
    }

    public void setVerticalPos(boolean val)
    {
        setFlagBit(NoteheadMods$Flags.VERTICAL_POS, val);
    }

    public boolean isCustomFont()
    {
        return (flag & NoteheadMods$Flags.CUSTOM_FONT) != 0;
    }

    public void setCustomFont(boolean val)
    {
        setFlagBit(NoteheadMods$Flags.CUSTOM_FONT, val);
    }
}
