/*
 * Holds one smart shape record for the Other base class under tag OT_SMART_SHAPE: a preset type,
 * two flag words, start and end term segments, a whole-shape control-point adjustment, note and
 * lyric links and a line style ID. Boolean and multibit accessors read and write parts of flag and
 * flag2 through the mask helpers, while start and end accessors reach into each segment's end
 * point. The setCtrl methods write one adjustment to the start segment, end segment and
 * whole-shape adjustment together. getNoteheadShapeTag turns glissando, tab-slide and bend shapes
 * into DOM elements, using a custom line definition found by line style ID and falling back to
 * class-wide static default IDs that every instance shares. Static helpers map line and bracket
 * texts back to preset numbers.
 */
package com.talvovia.finaletools;

import com.talvovia.util.StringIntHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Smart Shapes data.
 */
class SmartShape extends Other
{
    /**
     * Passed to the superclass and reused to load custom line definitions and parsed text in
     * getNoteheadShapeTag.
     */
    final private Pdk fx;

    /**
     * Passed to the superclass and to RawText when reading a line's center text; the line
     * definition itself is built with getVersion().
     */
    final private Version version;

    /**
     * Preset number from SmartShape$Preset; values inside the name table are looked up by
     * getShapeTypeName, others get a generic name.
     */
    private short shapeType = 0;
    /**
     * Holds the SmartShape$Flags bits; the boolean and multibit accessors edit parts of it, while
     * setFlag replaces all of it.
     */
    private int flag = 0;
    /**
     * Its end point supplies the start instrument, measure and edu/entry value; setStartTermSeg
     * swaps which object those accessors touch, and a null segment makes them throw.
     */
    private SsTermSeg startTermSeg = new SsTermSeg();
    private SsTermSeg endTermSeg = new SsTermSeg();
    /**
     * Kept in step with both segments' control-point adjustments by setCtrlOver, setCtrlUnder,
     * setCtrlX and setCtrlY.
     */
    private SsCtlPtAdj fullCtlPtAdj = new SsCtlPtAdj();
    /**
     * Stored and returned as given; nothing in this class checks these IDs against isEntryBased.
     */
    private short startNoteID = 0;
    private short endNoteID = 0;
    /**
     * Zero means the shape has no line style of its own, so getNoteheadShapeTag uses the matching
     * static default instead.
     */
    private short ssLineStyleID = 0;
    /**
     * Only the DIR_BITS field of this word has named accessors here; setFlag2 overwrites the whole
     * word.
     */
    private short flag2 = 0;
    private short startLyricNum = 0;
    private short endLyricNum = 0;
    private short startLyricTag = 0;
    private short endLyricTag = 0;

    /*
     * default line style IDs used when a shape has no line style of its own
     */
    static private short glissandoLineID = 0;
    static private short tabSlideLineID = 0;
    static private short guitarBendLineID = 0;

    /**
     * Looked up by fixed index across the class, and every index from 0 to 18 is used: error texts
     * for DoletRuntimeException, element and attribute names for getNoteheadShapeTag, and texts
     * compared by getStartLineType. Reordering entries changes all of these.
     */
    static private String[] strings =
         { unpack(unmask("")), unpack(unmask("")),
                  unpack(unmask("")), unpack(unmask("")),
                  unpack(unmask("")), unpack(unmask("")),
                  unpack(unmask("")), unpack(unmask("")),
                  unpack(unmask("")), unpack(unmask("")),
                  unpack(unmask("")), unpack(unmask("")),
                  unpack(unmask("")), unpack(unmask("")),
                  unpack(unmask("")), unpack(unmask("")),
                  unpack(unmask("")), unpack(unmask("")),
                  unpack(unmask("")) };

    // @formatter:off
    static final private String[] shapeTypeNames =
        {
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask("")),
            unpack(unmask(""))
        };
    // @formatter:on

    static private StringIntHashMap bracketTypes = new StringIntHashMap(-1);

    /**
     * Fills the bracket-text table read by getEndLineType with ten solid and dashed line presets,
     * then calls lock() once all entries are in.
     */
    static
    {
        // @formatter:off
        bracketTypes.put(unpack(unmask("")), SmartShape$Preset.SOLID_LINE);
        bracketTypes.put(unpack(unmask("")), SmartShape$Preset.SOLID_LINE_UP);
        bracketTypes.put(unpack(unmask("")), SmartShape$Preset.SOLID_LINE_DOWN);
        bracketTypes.put(unpack(unmask("")), SmartShape$Preset.SOLID_LINE_UP2);
        bracketTypes.put(unpack(unmask("")), SmartShape$Preset.SOLID_LINE_DOWN2);
        bracketTypes.put(unpack(unmask("")), SmartShape$Preset.DASH_LINE);
        bracketTypes.put(unpack(unmask("")), SmartShape$Preset.DASH_LINE_UP);
        bracketTypes.put(unpack(unmask("")), SmartShape$Preset.DASH_LINE_DOWN);
        bracketTypes.put(unpack(unmask("")), SmartShape$Preset.DASH_LINE_UP2);
        bracketTypes.put(unpack(unmask("")), SmartShape$Preset.DASH_LINE_DOWN2);
        bracketTypes.lock();
        // @formatter:on
    }

    /**
     * Registers the OT_SMART_SHAPE record type with Other and keeps fx and version for later
     * loads; the shape fields start at zero, with new segment and adjustment objects.
     */
    public SmartShape(Pdk fx, Version version)
    {
        super(fx, Extag.OT_SMART_SHAPE, version);
        this.fx = fx;
        this.version = version;
    }

    /**
     * Sets or clears every bit in the mask; the callers pass single-bit masks from
     * SmartShape$Flags.
     */
    private void setFlagBit(int bit, boolean flagValue)
    {
        if (flagValue)
            flag |= bit;
        else
            flag &= ~bit;
    }

    /**
     * Clears the field, then ORs in only the bits of values inside the mask, so stray bits are
     * dropped. Example: mask 0x30 and values 0x20 on a flag of 0x13 give 0x03, then 0x23. Values
     * must already be in position, such as ENGRAVER_SLUR_ON, not 2.
     */
    private void setFlagBits(int flagBits, int values)
    {
        flag &= ~flagBits;
        flag |= values & flagBits;
    }

    /**
     * Same clear-then-OR step for flag2; the arithmetic runs in int and each compound assignment
     * narrows back to short.
     */
    private void setFlag2Bits(short flagBits, short values)
    {
        flag2 &= ~flagBits;
        flag2 |= values & flagBits;
    }

    public short getEndLyricNum()
    {
        return endLyricNum;
    }

    public void setEndLyricNum(short endLyricNum)
    {
        this.endLyricNum = endLyricNum;
    }

    public short getEndLyricTag()
    {
        return endLyricTag;
    }

    public void setEndLyricTag(short endLyricTag)
    {
        this.endLyricTag = endLyricTag;
    }

    public short getEndNoteID()
    {
        return endNoteID;
    }

    public void setEndNoteID(short endNoteID)
    {
        this.endNoteID = endNoteID;
    }

    public SsTermSeg getEndTermSeg()
    {
        return endTermSeg;
    }

    public void setEndTermSeg(SsTermSeg endTermSeg)
    {
        this.endTermSeg = endTermSeg;
    }

    public short getFlag2()
    {
        return flag2;
    }

    public void setFlag2(short flag2)
    {
        this.flag2 = flag2;
    }

    public int getFlag()
    {
        return flag;
    }

    /**
     * Overwrites every bit, including the fields the multibit setters manage.
     */
    public void setFlag(int flag)
    {
        this.flag = flag;
    }

    public SsCtlPtAdj getFullCtlPtAdj()
    {
        return fullCtlPtAdj;
    }

    public void setFullCtlPtAdj(SsCtlPtAdj fullCtlPtAdj)
    {
        this.fullCtlPtAdj = fullCtlPtAdj;
    }

    public short getShapeType()
    {
        return shapeType;
    }

    public void setShapeType(short shapeType)
    {
        this.shapeType = shapeType;
    }

    public short getSsLineStyleID()
    {
        return ssLineStyleID;
    }

    public void setSsLineStyleID(short ssLineStyleID)
    {
        this.ssLineStyleID = ssLineStyleID;
    }

    public short getStartLyricNum()
    {
        return startLyricNum;
    }

    public void setStartLyricNum(short startLyricNum)
    {
        this.startLyricNum = startLyricNum;
    }

    public short getStartLyricTag()
    {
        return startLyricTag;
    }

    public void setStartLyricTag(short startLyricTag)
    {
        this.startLyricTag = startLyricTag;
    }

    public short getStartNoteID()
    {
        return startNoteID;
    }

    public void setStartNoteID(short startNoteID)
    {
        this.startNoteID = startNoteID;
    }

    public SsTermSeg getStartTermSeg()
    {
        return startTermSeg;
    }

    public void setStartTermSeg(SsTermSeg startTermSeg)
    {
        this.startTermSeg = startTermSeg;
    }

    // interface with boolean fields

    public boolean isEntryBased()
    {
        // Each boolean getter tests one bit of flag alone; LYRIC_BASED and RESERVED have no
        // accessor in this class.
        return (flag & SmartShape$Flags.ENTRY_BASED) != 0;
    }

    public void setEntryBased(boolean entryBased)
    {
        setFlagBit(SmartShape$Flags.ENTRY_BASED, entryBased);
    }

    public boolean isMakeHorz()
    {
        return (flag & SmartShape$Flags.MAKE_HORZ) != 0;
    }

    public void setMakeHorz(boolean makeHorz)
    {
        setFlagBit(SmartShape$Flags.MAKE_HORZ, makeHorz);
    }

    public boolean isPresetShape()
    {
        return (flag & SmartShape$Flags.PRESET_SHAPE) != 0;
    }

    public void setPresetShape(boolean presetShape)
    {
        setFlagBit(SmartShape$Flags.PRESET_SHAPE, presetShape);
    }

    public boolean isPushEndStart()
    {
        return (flag & SmartShape$Flags.PUSH_END_START) != 0;
    }

    public void setPushEndStart(boolean pushEndStart)
    {
        setFlagBit(SmartShape$Flags.PUSH_END_START, pushEndStart);
    }

    public boolean isRotate()
    {
        return (flag & SmartShape$Flags.ROTATE) != 0;
    }

    public void setRotate(boolean rotate)
    {
        setFlagBit(SmartShape$Flags.ROTATE, rotate);
    }

    // multibit fields

    public int getEngraverSlur()
    {
        // The field stays in place, so compare the result with the ENGRAVER_SLUR_* constants
        // rather than with 0 to 2.
        return flag & SmartShape$Flags.ENGRAVER_SLUR_BITS;
    }

    public void setEngraverSlur(int v)
    {
        setFlagBits(SmartShape$Flags.ENGRAVER_SLUR_BITS, v);
    }

    public int getSlurAvoidAcci()
    {
        return flag & SmartShape$Flags.SLUR_AVOID_ACCI_BITS;
    }

    public void setSlurAvoidAcci(int v)
    {
        setFlagBits(SmartShape$Flags.SLUR_AVOID_ACCI_BITS, v);
    }

    public int getYbreak()
    {
        // The two-bit mask gives only 0 to 3, so YBREAK_INVALID never comes back; setYbreak(-1)
        // keeps -1 & 0x03 = 3, which is YBREAK_LENGTH_PROP.
        return flag & SmartShape$Flags.YBREAK_TYPE_BITS;
    }

    public void setYbreak(int v)
    {
        setFlagBits(SmartShape$Flags.YBREAK_TYPE_BITS, v);
    }

    public int getDir()
    {
        // Returned as int with the direction still in bits 12 and 13, for example 0x2000 for
        // DIR_OVER.
        return flag2 & SmartShape$Flags2.DIR_BITS;
    }

    public void setDir(short v)
    {
        // Takes a short so the DIR_* constants pass without a cast.
        setFlag2Bits(SmartShape$Flags2.DIR_BITS, v);
    }

    // accessors for the start and end points of the shape

    public short getEndInst()
    {
        // These endpoint accessors act on whatever segment objects are set at the time of the
        // call, not on copies.
        return endTermSeg.getEndPt().getInst();
    }

    public void setEndInst(short inst)
    {
        endTermSeg.getEndPt().setInst(inst);
    }

    public short getEndMeas()
    {
        return endTermSeg.getEndPt().getMeas();
    }

    public void setEndMeas(short meas)
    {
        endTermSeg.getEndPt().setMeas(meas);
    }

    public int getEndEduEntry()
    {
        return endTermSeg.getEndPt().getEduOrEntry();
    }

    public void setEndEduEntry(int eduEntry)
    {
        endTermSeg.getEndPt().setEduOrEntry(eduEntry);
    }

    public boolean isEndEndPtAdjOn()
    {
        return endTermSeg.getEndPtAdj().isOn();
    }

    public void setEndEndPtAdjOn(boolean on)
    {
        endTermSeg.getEndPtAdj().setOn(on);
    }

    public boolean isFullCtlPtAdjOn()
    {
        return fullCtlPtAdj.isOn();
    }

    public void setFullCtlPtAdjOn(boolean on)
    {
        fullCtlPtAdj.setOn(on);
    }

    public short getStartInst()
    {
        return startTermSeg.getEndPt().getInst();
    }

    public void setStartInst(short inst)
    {
        startTermSeg.getEndPt().setInst(inst);
    }

    public short getStartMeas()
    {
        return startTermSeg.getEndPt().getMeas();
    }

    public void setStartMeas(short meas)
    {
        startTermSeg.getEndPt().setMeas(meas);
    }

    public int getStartEduEntry()
    {
        return startTermSeg.getEndPt().getEduOrEntry();
    }

    public void setStartEduEntry(int eduEntry)
    {
        startTermSeg.getEndPt().setEduOrEntry(eduEntry);
    }

    public boolean isStartEndPtAdjOn()
    {
        return startTermSeg.getEndPtAdj().isOn();
    }

    public void setStartEndPtAdjOn(boolean on)
    {
        startTermSeg.getEndPtAdj().setOn(on);
    }

    public boolean isBendShape()
    {
        // True only for BEND_CURVE and BEND_HAT; getNoteheadShapeTag treats the two differently.
        return
            shapeType == SmartShape$Preset.BEND_CURVE ||
            shapeType == SmartShape$Preset.BEND_HAT;
    }

    public String getShapeTypeName()
    {
        // A number is used as an index only when it falls inside the table; any other value,
        // including INVALID (-1), gives strings[3] followed by the number, as in strings[3] +
        // "-1".
        if (shapeType >= 0 && shapeType < shapeTypeNames.length)
            return shapeTypeNames[shapeType];
        else
            return strings[3] + shapeType + "";
    }

    public static short getGlissandoLineID()
    {
        return glissandoLineID;
    }

    /**
     * Static: the change reaches every instance, including shapes created earlier, on their next
     * getNoteheadShapeTag call.
     */
    public static void setGlissandoLineID(short glissandoLineID)
    {
        SmartShape.glissandoLineID = glissandoLineID;
    }

    public static short getTabSlideLineID()
    {
        return tabSlideLineID;
    }

    public static void setTabSlideLineID(short tabSlideLineID)
    {
        SmartShape.tabSlideLineID = tabSlideLineID;
    }

    public static short getGuitarBendLineID()
    {
        return guitarBendLineID;
    }

    public static void setGuitarBendLineID(short guitarBendLineID)
    {
        SmartShape.guitarBendLineID = guitarBendLineID;
    }

    public boolean isOctaveShape()
    {
        // Covers the one- and two-octave presets in both directions; every other value, INVALID
        // included, gives false.
        switch (shapeType)
        {
            case SmartShape$Preset.OCTAVE_UP:
            case SmartShape$Preset.OCTAVE_DOWN:
            case SmartShape$Preset.TWO_OCTAVE_UP:
            case SmartShape$Preset.TWO_OCTAVE_DOWN:
                return true;
            default:
                return false;
        }

    }

    /**
     * set Control over
     */
    public void setCtrlOver()
    {
        // Zeroes the start segment's control-point flag, switches it on and sets the direction
        // context, then copies the resulting flag word to the end segment and to fullCtlPtAdj. The
        // flag is read only after setOn and setDirContext have run, so the other two get exactly
        // what those calls left in getFlag(). Earlier bits in the start flag are lost.
        try
        {
            SsCtlPtAdj ctlPtAdj = startTermSeg.getCtlPtAdj();
            ctlPtAdj.setFlag((short)0);
            ctlPtAdj.setOn(true);
            // Apart from its error text, this value is the only difference from setCtrlUnder,
            // which passes 256.
            ctlPtAdj.setDirContext((short)512);
            short flag = ctlPtAdj.getFlag();

            ctlPtAdj = endTermSeg.getCtlPtAdj();
            ctlPtAdj.setFlag(flag);

            ctlPtAdj = fullCtlPtAdj;
            ctlPtAdj.setFlag(flag);
        }
        catch (Exception t)
        {
            // Any failure is wrapped with a fixed message, so callers only see the unchecked
            // DoletRuntimeException.
            throw new DoletRuntimeException(t, strings[1]);
        }
    }

    /**
     * set Control under
     */
    public void setCtrlUnder()
    {
        try
        {
            SsCtlPtAdj ctlPtAdj = startTermSeg.getCtlPtAdj();
            ctlPtAdj.setFlag((short)0);
            ctlPtAdj.setOn(true);
            // Same sequence as setCtrlOver with the other direction context value, so the end and
            // whole-shape flags again match the start flag.
            ctlPtAdj.setDirContext((short)256);
            short flag = ctlPtAdj.getFlag();

            ctlPtAdj = endTermSeg.getCtlPtAdj();
            ctlPtAdj.setFlag(flag);

            ctlPtAdj = fullCtlPtAdj;
            ctlPtAdj.setFlag(flag);
        }
        catch (Exception t)
        {
            throw new DoletRuntimeException(t, strings[0]);
        }
    }

    public void setCtrlX(short offset)
    {
        try
        {
            // All three adjustments get the same pair: X1 gets offset and X2 its negation, so the
            // two points move in opposite x directions. Example: offset 30 gives 30 and -30. The
            // cast wraps -(-32768) back to -32768.
            startTermSeg.getCtlPtAdj().setX1offset(offset);
            startTermSeg.getCtlPtAdj().setX2offset((short)-offset);
            endTermSeg.getCtlPtAdj().setX1offset(offset);
            endTermSeg.getCtlPtAdj().setX2offset((short)-offset);
            fullCtlPtAdj.setX1offset(offset);
            fullCtlPtAdj.setX2offset((short)-offset);
        }
        catch (Exception t)
        {
            throw new DoletRuntimeException(t, strings[2]);
        }
    }

    public void setCtrlY(short offset)
    {
        try
        {
            // Unlike setCtrlX, both Y offsets get the same value, so the points shift together;
            // offset 20 sets 20 and 20 in all three adjustments.
            startTermSeg.getCtlPtAdj().setY1offset(offset);
            startTermSeg.getCtlPtAdj().setY2offset(offset);
            endTermSeg.getCtlPtAdj().setY1offset(offset);
            endTermSeg.getCtlPtAdj().setY2offset(offset);
            fullCtlPtAdj.setY1offset(offset);
            fullCtlPtAdj.setY2offset(offset);
        }
        catch (Exception t)
        {
            throw new DoletRuntimeException(t, strings[18]);
        }
    }

    /**
     * These overloads pass 0 as the second short key to the two-argument forms of create, load,
     * previous and next.
     */
    boolean create(short cmper)
    {
        return create(cmper, (short)0);
    }

    boolean load(short cmper)
    {
        return load(cmper, (short)0);
    }

    boolean previous(short cmper)
    {
        return previous(cmper, (short)0);
    }

    boolean next(short cmper)
    {
        return next(cmper, (short)0);
    }

    public Element getNoteheadShapeTag(Document doc, boolean noTextNoteheadHack)
    {
        try
        {
            String elementName = "";
            // Kept in a local so the static fallback never overwrites the shape's own
            // ssLineStyleID.
            short lineStyleID = ssLineStyleID;
            // Only GLISSANDO, TAB_SLIDE, BEND_HAT and BEND_CURVE yield an element; any other type
            // returns null before a line definition is loaded.
            switch (shapeType)
            {
                case SmartShape$Preset.GLISSANDO:
                    elementName = strings[15];
                    if (lineStyleID == 0)
                        lineStyleID = glissandoLineID;
                    break;
                case SmartShape$Preset.TAB_SLIDE:
                    elementName = strings[14];
                    if (lineStyleID == 0)
                        lineStyleID = tabSlideLineID;
                    break;
                case SmartShape$Preset.BEND_HAT:
                    // Gets the same element name as BEND_CURVE, but without reading a line
                    // definition or any text.
                    return doc.createElement(strings[16]);
                case SmartShape$Preset.BEND_CURVE:
                    elementName = strings[16];
                    if (lineStyleID == 0)
                        lineStyleID = guitarBendLineID;
                    break;
                default: // no associated notation
                    return null;
            }
            // If the definition for the chosen ID fails to load, the element comes back with its
            // name only, with no text or attributes.
            CustomLineDefinition customLineDefinition = new CustomLineDefinition(fx, getVersion());
            if (!customLineDefinition.load(lineStyleID))
            {
                return doc.createElement(elementName);
            }

            //
            // Handle As Line Attribute
            //

            String text =
                RawText.getParsedText(fx,
                                      version,
                                      Extag.TX_SMART_SHAPE,
                                      customLineDefinition.getCenterFullTextID());

            // Text goes in only when it is non-empty, noTextNoteheadHack is off and the shape is
            // not BEND_CURVE; otherwise the element starts empty.
            Element e = null;
            if (text.length() > 0 && !noTextNoteheadHack && shapeType != SmartShape$Preset.BEND_CURVE)
                e = DomTools.createTextElement(doc, elementName, text, true);
            else
                e = doc.createElement(elementName);

            // The line type chooses the value of attribute strings[10]: type 0 gives strings[9],
            // except on BEND_CURVE, which gets no attribute; type 1 gives strings[6]; type 2
            // depends on the type info; any other type returns the element untouched.
            switch (customLineDefinition.getLineType())
            {
                case 0:
                    if (shapeType != SmartShape$Preset.BEND_CURVE)
                        e.setAttribute(strings[10], strings[9]);
                    return e;
                case 1:
                    e.setAttribute(strings[10], strings[6]);
                    return e;
                case 2:
                    // Info 126 gives strings[11] and info 46 gives strings[12]; 32 goes on to the
                    // text checks below, and any other info returns null, dropping the element
                    // built so far.
                    switch (customLineDefinition.getLineTypeInfo())
                    {
                        case 126:
                            e.setAttribute(strings[10], strings[11]);
                            return e;
                        case 46:
                            e.setAttribute(strings[10], strings[12]);
                            return e;
                        case 32:
                            // element is chosen from the line's text below
                            break;
                        default:
                            return null;
                    }
                    break;
                default:
                    return e;
            }

            // Reached only for line type 2 with info 32: the element is built again under a name
            // chosen from the trimmed lower-case text, and e from above is discarded. The
            // untrimmed text goes into the new element, and null is returned when no comparison
            // matches.
            String lowerText = text.trim().toLowerCase();

            if (lowerText.equals(""))
            {
                // As earlier, noTextNoteheadHack leaves the new element empty instead of holding
                // the text.
                if (noTextNoteheadHack)
                    e = doc.createElement(strings[13]);
                else
                    e = DomTools.createTextElement(doc, strings[13], text, true);
                return e;
            }

            if (lowerText.equals(""))
            {
                if (noTextNoteheadHack)
                    e = doc.createElement(strings[8]);
                else
                    e = DomTools.createTextElement(doc, strings[8], text, true);
                return e;
            }

            return null;
        }
        catch (Exception t)
        {
            // Any exception, from loading the definition or parsing the text, is wrapped with
            // strings[17].
            throw new DoletRuntimeException(t, strings[17]);
        }
    }

    /**
     * startText equal to strings[6] selects the dashed family and any other text the solid one.
     * Within the family, midText equal to strings[7] gives the UP2 preset, strings[4] the plain
     * line and any other text the DOWN2 preset. A null text makes the equals call throw, and that
     * exception is wrapped with strings[5].
     */
    public static short getStartLineType(String startText, String midText)
    {
        try
        {
            if (startText.equals(strings[6]))
            {
                if (midText.equals(strings[7]))
                    return SmartShape$Preset.DASH_LINE_UP2;
                else if (midText.equals(strings[4]))
                    return SmartShape$Preset.DASH_LINE;
                else
                    return SmartShape$Preset.DASH_LINE_DOWN2;
            }
            else
            {
                if (midText.equals(strings[7]))
                    return SmartShape$Preset.SOLID_LINE_UP2;
                else if (midText.equals(strings[4]))
                    return SmartShape$Preset.SOLID_LINE;
                else
                    return SmartShape$Preset.SOLID_LINE_DOWN2;
            }
        }
        catch (Exception t)
        {
            throw new DoletRuntimeException(t, strings[5]);
        }
    }

    public static short getEndLineType(String bracketText)
    {
        // The table was built with -1, equal to SmartShape$Preset.INVALID; narrowing the int
        // result to short leaves every stored preset number unchanged.
        return (short)bracketTypes.get(bracketText);
    }

    // decodes the obfuscated string constants
    private static char[] unmask(String string)
    {
        // Only a one-character array is altered, by a fixed XOR; other lengths pass through as
        // they are. toCharArray gives a fresh array, which unpack then changes in place.
        char[] cs = string.toCharArray();
        if (cs.length == 1)
            cs[0] ^= 18;
        return cs;
    }

    private static String unpack(char[] cs)
    {
        // Each char is XORed in place with one of five key values, picked by its index modulo 5;
        // the result is interned so equal strings share one instance.
        for (int i = 0, n = cs.length; i < n; ++i)
            cs[i] ^= (i % 5 == 0) ? 59 : (i % 5 == 1) ? 125 : (i % 5 == 2) ? 25 : (i % 5 == 3) ? 1
                : 18;
        return new String(cs).intern();
    }
}
