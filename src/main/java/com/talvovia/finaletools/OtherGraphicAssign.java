/*
 * Holds the placement of a graphic as plain short fields. It is built through Other's two-argument
 * constructor, so its version is Version.FIN_2K, and it presets tgraphicVersion to
 * TGRAPHIC_VERSION and every other field to zero. Three flag words carry packed state:
 * displayFlags holds a type field and a hidden bit, while alignFlags and rightPgAlignFlags each
 * hold horizontal and vertical fields laid out by OtherGraphicAssign$AlignFlags. The right-page
 * word has only field accessors here. Single-bit and field setters change only their own bits,
 * while the raw setters replace a whole word.
 */
package com.talvovia.finaletools;

abstract class OtherGraphicAssign extends Other
{

    public static final short TGRAPHIC_VERSION = 256;
    private short tgraphicVersion;
    private short left;
    private short bottom;
    private short width;
    private short height;
    private short fDescID;
    private short angle;
    private short displayFlags;
    private short alignFlags;
    private short start;
    private short end;
    private short savedRecord;
    private short origWidth;
    private short origHeight;
    private short rightPgAlignFlags;
    private short rightPgLeft;
    private short rightPgBottom;
    private short graphicCmper;

    public OtherGraphicAssign(Pdk pdk, Extag extag)
    {
        super(pdk, extag);
        tgraphicVersion = TGRAPHIC_VERSION;
        left = 0;
        bottom = 0;
        width = 0;
        height = 0;
        fDescID = 0;
        angle = 0;
        displayFlags = 0;
        alignFlags = 0;
        start = 0;
        end = 0;
        savedRecord = 0;
        origWidth = 0;
        origHeight = 0;
        rightPgAlignFlags = 0;
        rightPgLeft = 0;
        rightPgBottom = 0;
        graphicCmper = 0;
    }

    /**
     * Same single-bit pattern as the two other bit setters: it sets the bit when val is true and
     * clears it when false, and the early return after setting is taken only while FinaleFromXml.z
     * is 0.
     */
    private void setDisplayFlagBit(short bit, boolean val)
    {
        if(val)
        {
            displayFlags |= bit;
            if(FinaleFromXml.z == 0)
                return;
        }
        displayFlags &= ~bit;
    }

    /**
     * Clears every bit under the bits mask, then copies in only the masked bits of val, so bits
     * outside the mask survive and extra bits in val are dropped. With displayFlags 19 (HIDDEN,
     * ALL, ONE), setType(4) gives 19 & ~15 = 16, then 16 | (4 & 15) = 20, so HIDDEN stays and the
     * type becomes ODD.
     */
    private void setDisplayFlagBits(short bits, short val)
    {
        displayFlags &= ~bits;
        displayFlags |= val & bits;
    }

    private void setAlignFlagBit(short bit, boolean val)
    {
        if(val)
        {
            alignFlags |= bit;
            if(FinaleFromXml.z == 0)
                return;
        }
        alignFlags &= ~bit;
    }

    /**
     * Same masked update as setDisplayFlagBits; with alignFlags 66 (MARGINS and RIGHT), a
     * horizontal value of 4 gives 66 & ~7 = 64, then 64 | 4 = 68, keeping MARGINS.
     */
    private void setAlignFlagBits(short bits, short val)
    {
        alignFlags &= ~bits;
        alignFlags |= val & bits;
    }

    private void setRightPgAlignFlagBit(short bit, boolean val)
    {
        if(val)
        {
            rightPgAlignFlags |= bit;
            if(FinaleFromXml.z == 0)
                return;
        }
        rightPgAlignFlags &= ~bit;
    }

    /**
     * Works on rightPgAlignFlags alone, so left-page and right-page alignment are set
     * independently with the same masks.
     */
    private void setRightPgAlignFlagBits(short bits, short val)
    {
        rightPgAlignFlags &= ~bits;
        rightPgAlignFlags |= val & bits;
    }

    public short getTgraphicVersion()
    {
        return tgraphicVersion;
    }

    public void setTgraphicVersion(short tgraphicVersion)
    {
        this.tgraphicVersion = tgraphicVersion;
    }

    public short getLeft()
    {
        return left;
    }

    public void setLeft(short left)
    {
        this.left = left;
    }

    public short getBottom()
    {
        return bottom;
    }

    public void setBottom(short bottom)
    {
        this.bottom = bottom;
    }

    public short getWidth()
    {
        return width;
    }

    public void setWidth(short width)
    {
        this.width = width;
    }

    public short getHeight()
    {
        return height;
    }

    public void setHeight(short height)
    {
        this.height = height;
    }

    public short getFDescID()
    {
        return fDescID;
    }

    public void setFDescID(short descId)
    {
        fDescID = descId;
    }

    public short getAngle()
    {
        return angle;
    }

    public void setAngle(short angle)
    {
        this.angle = angle;
    }

    public short getDisplayFlags()
    {
        return displayFlags;
    }

    /**
     * Overwrites the type field and HIDDEN together; use setType or setHidden to change only one
     * of them.
     */
    public void setDisplayFlags(short displayFlags)
    {
        this.displayFlags = displayFlags;
    }

    public short getAlignFlags()
    {
        return alignFlags;
    }

    /**
     * Replaces both alignment fields and the MARGINS, PAPER and FIXED_PERC bits at once.
     */
    public void setAlignFlags(short alignFlags)
    {
        this.alignFlags = alignFlags;
    }

    public short getStart()
    {
        return start;
    }

    public void setStart(short start)
    {
        this.start = start;
    }

    public short getEnd()
    {
        return end;
    }

    public void setEnd(short end)
    {
        this.end = end;
    }

    public short getSavedRecord()
    {
        return savedRecord;
    }

    public void setSavedRecord(short savedRecord)
    {
        this.savedRecord = savedRecord;
    }

    public short getOrigWidth()
    {
        return origWidth;
    }

    public void setOrigWidth(short origWidth)
    {
        this.origWidth = origWidth;
    }

    public short getOrigHeight()
    {
        return origHeight;
    }

    public void setOrigHeight(short origHeight)
    {
        this.origHeight = origHeight;
    }

    public short getRightPgAlignFlags()
    {
        return rightPgAlignFlags;
    }

    public void setRightPgAlignFlags(short rightPgAlignFlags)
    {
        this.rightPgAlignFlags = rightPgAlignFlags;
    }

    public short getRightPgLeft()
    {
        return rightPgLeft;
    }

    public void setRightPgLeft(short rightPgLeft)
    {
        this.rightPgLeft = rightPgLeft;
    }

    public short getRightPgBottom()
    {
        return rightPgBottom;
    }

    public void setRightPgBottom(short rightPgBottom)
    {
        this.rightPgBottom = rightPgBottom;
    }

    public short getGraphicCmper()
    {
        return graphicCmper;
    }

    public void setGraphicCmper(short graphicCmper)
    {
        this.graphicCmper = graphicCmper;
    }

    /**
     * Returns the low four bits as stored, so several of ONE, ALL, ODD and EVEN come back together
     * if they were set that way.
     */
    public short getType()
    {
        return (short)(displayFlags & OtherGraphicAssign$DisplayFlags.TYPE);
    }

    /**
     * Bits of val above the TYPE mask are ignored, so setType cannot set HIDDEN.
     */
    public void setType(short val)
    {
        setDisplayFlagBits(OtherGraphicAssign$DisplayFlags.TYPE, val);
    }

    public boolean isHidden()
    {
        return (displayFlags & OtherGraphicAssign$DisplayFlags.HIDDEN) != 0;
    }

    public void setHidden(boolean val)
    {
        setDisplayFlagBit(OtherGraphicAssign$DisplayFlags.HIDDEN, val);
    }

    /**
     * Returns 1, 2 or 4 for LEFT, RIGHT or CENTER_H, 0 when none is set, or a mix if several bits
     * were stored.
     */
    public short getHorizontal()
    {
        return (short)(alignFlags & OtherGraphicAssign$AlignFlags.HORIZONTAL);
    }

    public void setHorizontal(short val)
    {
        setAlignFlagBits(OtherGraphicAssign$AlignFlags.HORIZONTAL, val);
    }

    /**
     * Reads the right-page word, which can hold a different alignment from the one getHorizontal
     * returns.
     */
    public short getRightPageHorizontal()
    {
        return (short)(rightPgAlignFlags & OtherGraphicAssign$AlignFlags.HORIZONTAL);
    }

    public void setRightPageHorizontal(short val)
    {
        setRightPgAlignFlagBits(OtherGraphicAssign$AlignFlags.HORIZONTAL, val);
    }

    public short getVertical()
    {
        return (short)(alignFlags & OtherGraphicAssign$AlignFlags.VERTICAL);
    }

    /**
     * Values must already sit at the field's bit positions: setVertical(1) gives 1 & 56 = 0 and so
     * clears the vertical field, while setVertical(8) selects TOP.
     */
    public void setVertical(short val)
    {
        setAlignFlagBits(OtherGraphicAssign$AlignFlags.VERTICAL, val);
    }

    public short getRightPageVertical()
    {
        return (short)(rightPgAlignFlags & OtherGraphicAssign$AlignFlags.VERTICAL);
    }

    public void setRightPageVertical(short val)
    {
        setRightPgAlignFlagBits(OtherGraphicAssign$AlignFlags.VERTICAL, val);
    }

    public boolean isMargins()
    {
        return (alignFlags & OtherGraphicAssign$AlignFlags.MARGINS) != 0;
    }

    public void setMargins(boolean val)
    {
        setAlignFlagBit(OtherGraphicAssign$AlignFlags.MARGINS, val);
    }

    public boolean isPaper()
    {
        return (alignFlags & OtherGraphicAssign$AlignFlags.PAPER) != 0;
    }

    public void setPaper(boolean val)
    {
        setAlignFlagBit(OtherGraphicAssign$AlignFlags.PAPER, val);
    }

    public boolean isFixedPerc()
    {
        return (alignFlags & OtherGraphicAssign$AlignFlags.FIXED_PERC) != 0;
    }

    public void setFixedPerc(boolean val)
    {
        setAlignFlagBit(OtherGraphicAssign$AlignFlags.FIXED_PERC, val);
    }
}
