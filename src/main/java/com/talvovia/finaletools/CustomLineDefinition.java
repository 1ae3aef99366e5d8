/*
 * Holds one custom line definition record (line style, endpoint styles, arrow or hook data, the
 * IDs and offsets of up to five smart shape texts, and a flag word) and converts it to and from a
 * name string. createFromXml parses a name and picks one of four shapes: a center text line, a
 * dashed line with start text, a bracket, or a trill. It fills a new instance, directly or through
 * fillBracket or fillTrill, creating the RawText texts first and then the record itself, and it
 * returns null when parsing or creation fails. getName goes the other way: it loads the referenced
 * texts and rebuilds a name from the line type, endpoints and texts, using getXmlLineType for the
 * line type. A shared bracket text ID is kept on FinaleFromXml, so both directions can reuse one
 * text across many brackets. Every compared or emitted string comes from OTHER_STRINGS or
 * hammerPulls, which are built at class load by two XOR passes.
 */
package com.talvovia.finaletools;

import com.talvovia.fonttools.MusicFont;
import com.talvovia.util.StringStringHashMap;

import org.w3c.dom.Document;

/**
 * Most fields are raw shorts that pair with getters and setters. Three 32-bit values are split
 * into hi and lo shorts, and the composite accessors join them again. The static factory and the
 * fill methods write the fields directly rather than through the setters.
 */
final class CustomLineDefinition extends OtherNoInci
{
   /**
    * Line Type
    */
   private short lineType = LineType.SOLID;
	
   /**
    * Line thickness, or the character code of a character line.
    */
   private  short lineTypeInfo = 0;

   /**
   * Length of dash
   */
   private  short fontIDLength = 0;
	
   /**
    * Font size, or space between dashes
    */
   private short fontSizeSpace = 0;

   private  short efx = 0;

   /**
    * Baseline adjust, high half
    */
   private  short baselineAdjustHi = 0;

   /**
    * Baseline adjust, low half
    */
   private  short baselineAdjustLo = 0;

   /**
    * Endpoint style 0 = none 1 = pre-defined arrowhead 2 = custom
    * ... 3 = hook
    */
   private  short endPointStyleStart = EndPoint.NONE;

   /**
    * Endpoint style at the line end, using the same EndPoint codes as endPointStyleStart.
    */
   private  short endPointStyleEnd = EndPoint.NONE;

   /**
    * Start arrow data, low half
    */
   private  short startArrowDataLo = 0;

   /**
    * Start arrow data, high half
    */
   private  short startArrowDataHi = 0;

   /**
    * End arrow data, low half
    */
   private  short endArrowDataLo = 0;

   /**
    * End arrow data, high half
    */
   private  short endArrowDataHi = 0;

   /**
    * See Flags
    */
   private  short flag = 0;

   /**
    * ID of the Smart Shape text at the left start
    */
   private  short leftStartTextID = 0;

   /**
    * ID of the Smart Shape text at the left continuation
    */
   private  short leftContTextID = 0;

   /**
	 * ID of the Smart Shape text at the right end
    */
   private  short rightEndTextID = 0;

   /**
	 * ID of the Smart Shape text in the center
    */
   private  short centerFullTextID = 0;

   /**
    * ID of the abbreviated Smart Shape text in the center
    */
   private  short centerAbbrTextID = 0;

   /**
	 * Left text horizontal adjust
    */
   private  short leftStartTextHoriz = 0;

   /**
	 * Left text vertical adjust
    */
   private  short leftStartTextVert = 0;

   /**
	 * Continuation text horizontal adjust
    */
   private  short leftContTextHoriz = 0;

   /**
	 * Continuation text vertical adjust
    */
   private  short leftContTextVert = 0;

   /**
	 * Right text horizontal adjust
    */
   private  short rightEndTextHoriz = 0;

   /**
	 * Right text vertical adjust
    */
   private  short rightEndTextVert = 0;

   /**
	 * Center text horizontal adjust
    */
   private  short centerFullTextHoriz = 0;

   /**
	 * Center text vertical adjust
    */
   private  short centerFullTextVert = 0;

   /**
	 * Abbreviated center text horizontal adjust
    */
   private  short centerAbbrTextHoriz = 0;

   /**
	 * Abbreviated center text vertical adjust
    */
   private  short centerAbbrTextVert = 0;

   /**
    * Start horizontal line adjust
    */
   private  short lineAdjustStartHoriz = 0;

   /**
    * Start vertical line adjust
    */
   private  short lineAdjustStartVert = 0;

   /**
    * End horizontal line adjust
    */
   private  short lineAdjustEndHoriz = 0;

   /**
    * End vertical line adjust
    */
   private  short lineAdjustEndVert = 0;

   /**
    * Continuation horizontal line adjust
    */
   private  short lineAdjustContinueHoriz = 0;

   /**
    * Finale
    */
   private final Pdk fx;

   /**
    * Passed to every RawText this class creates or loads, so the texts use the same version as the
    * record.
    */
   private final Version version;

	/** Line types */
	private interface LineType
	{
		/**
		 * Codes stored in lineType. For CHARACTER lines, lineTypeInfo holds a character code, and
		 * getXmlLineType tells character lines apart only by that code (126, 46 or 32).
		 */
		short SOLID = 0;
		short DASHED = 1;
		short CHARACTER = 2;
	}

	/** Bits of the flag field */
	private interface Flags
	{
		/**
		 * Each constant is a single bit of the flag word, so setFlagBit can set or clear one of
		 * them without touching the others.
		 */
		short LINE_ADJUST_CONT_HORIZ = 8;
		short LINE_ADJUST_END_HORIZ = 4;
		short LINE_ADJUST_START_HORIZ = 2;
		short HORIZONTAL = 1;
	}

	/**
	 * Endpoint styles
	 */
	private interface EndPoint
	{
		/**
		 * For HOOK, the sign of the arrow data's high half gives the hook direction: fillBracket
		 * writes -1 for one direction, and the readers test hi < 0.
		 */
		short NONE = 0;
		short PRESET = 1;
		short CUSTOM = 2;
		short HOOK = 3;
	}

	/**
	 * Works on the whole flag word. For example, flag 0b0101 with bit 4 cleared becomes 0b0001,
	 * and with bit 8 set becomes 0b1101. The ~bit is computed as an int, and the compound
	 * assignment narrows the result back to short.
	 */
	private void setFlagBit(short bit, boolean value)
	{
		if (value)
		{
			flag |= bit;
		}
		else
		{
			flag &= ~bit;
		}
	}

	public short getBaselineAdjustHi()
	{
		return baselineAdjustHi;
	}

	public void setBaselineAdjustHi(short baselineAdjustHi)
	{
		this.baselineAdjustHi = baselineAdjustHi;
	}

	public short getBaselineAdjustLo()
	{
		return baselineAdjustLo;
	}

	public void setBaselineAdjustLo(short baselineAdjustLo)
	{
		this.baselineAdjustLo = baselineAdjustLo;
	}

	/** Composite of hi/lo */
	int getBaselineAdjust()
	{
		// The low half is masked with 0xFFFF so that its sign extension cannot overwrite the high
		// half. Example: hi -1 and lo -88 give 0xFFFF0000 | 0xFFA8 = 0xFFFFFFA8, which is -88.
		// That is the pair fillTrill and createFromXml store.
		return getBaselineAdjustHi() << 16 | (getBaselineAdjustLo() & 0xFFFF);
	}

	/** Composite of hi/lo */
	void setBaselineAdjust(int adjust)
	{
		// Inverse of getBaselineAdjust. The arithmetic shift keeps the sign, and the short casts
		// keep 16 bits each. Example: -88 splits into hi -1 and lo -88, so a round trip returns
		// the same int.
		short hi = (short)((adjust & 0xFFFF0000) >> 16);
		short lo = (short)(adjust & 0x0000FFFF);
		setBaselineAdjustHi(hi);
		setBaselineAdjustLo(lo);
	}

	public short getCenterAbbrTextHoriz()
	{
		return centerAbbrTextHoriz;
	}

	public void setCenterAbbrTextHoriz(short centerAbbrTextHoriz)
	{
		this.centerAbbrTextHoriz = centerAbbrTextHoriz;
	}

	public short getCenterAbbrTextID()
	{
		return centerAbbrTextID;
	}

	public void setCenterAbbrTextID(short centerAbbrTextID)
	{
		this.centerAbbrTextID = centerAbbrTextID;
	}

	public short getCenterAbbrTextVert()
	{
		return centerAbbrTextVert;
	}

	public void setCenterAbbrTextVert(short centerAbbrTextVert)
	{
		this.centerAbbrTextVert = centerAbbrTextVert;
	}

	public short getCenterFullTextHoriz()
	{
		return centerFullTextHoriz;
	}

	public void setCenterFullTextHoriz(short centerFullTextHoriz)
	{
		this.centerFullTextHoriz = centerFullTextHoriz;
	}

	public short getCenterFullTextID()
	{
		return centerFullTextID;
	}

	public void setCenterFullTextID(short centerFullTextID)
	{
		this.centerFullTextID = centerFullTextID;
	}

	public short getCenterFullTextVert()
	{
		return centerFullTextVert;
	}

	public void setCenterFullTextVert(short centerFullTextVert)
	{
		this.centerFullTextVert = centerFullTextVert;
	}

	public short getEfx()
	{
		return efx;
	}

	public void setEfx(short efx)
	{
		this.efx = efx;
	}

	public short getEndArrowDataHi()
	{
		return endArrowDataHi;
	}

	public void setEndArrowDataHi(short endArrowDataHi)
	{
		this.endArrowDataHi = endArrowDataHi;
	}

	public short getEndArrowDataLo()
	{
		return endArrowDataLo;
	}

	public void setEndArrowDataLo(short endArrowDataLo)
	{
		this.endArrowDataLo = endArrowDataLo;
	}

	/** Composite of hi/lo */
	int getEndArrowData()
	{
		// Same join as getBaselineAdjust. For a hook written by fillBracket with hook length 3 in
		// the negative direction, lo -192 and hi -1 give -192.
		return getEndArrowDataHi() << 16 | (getEndArrowDataLo() & 0xFFFF);
	}

	/** Composite of hi/lo */
	void setEndArrowData(int data)
	{
		// Same split as setBaselineAdjust. A negative argument always yields a high half of -1
		// when its magnitude fits in 16 bits.
		short hi = (short)((data & 0xFFFF0000) >> 16);
		short lo = (short)(data & 0x0000FFFF);
		setEndArrowDataHi(hi);
		setEndArrowDataLo(lo);
	}

	public short getEndPointStyleEnd()
	{
		return endPointStyleEnd;
	}

	public void setEndPointStyleEnd(short endPointStyleEnd)
	{
		this.endPointStyleEnd = endPointStyleEnd;
	}

	public short getEndPointStyleStart()
	{
		return endPointStyleStart;
	}

	public void setEndPointStyleStart(short endPointStyleStart)
	{
		this.endPointStyleStart = endPointStyleStart;
	}

	public short getFlag()
	{
		return flag;
	}

	/**
	 * Replaces the whole word, so it also overwrites the bits set through setHorizontal and the
	 * setLineAdjust*Horiz(boolean) methods.
	 */
	public void setFlag(short flag)
	{
		this.flag = flag;
	}

	public short getFontIDLength()
	{
		return fontIDLength;
	}

	public void setFontIDLength(short fontIDLength)
	{
		this.fontIDLength = fontIDLength;
	}

	public short getFontSizeSpace()
	{
		return fontSizeSpace;
	}

	public void setFontSizeSpace(short fontSizeSpace)
	{
		this.fontSizeSpace = fontSizeSpace;
	}

	public short getLeftContTextHoriz()
	{
		return leftContTextHoriz;
	}

	public void setLeftContTextHoriz(short leftContTextHoriz)
	{
		this.leftContTextHoriz = leftContTextHoriz;
	}

	public short getLeftContTextID()
	{
		return leftContTextID;
	}

	public void setLeftContTextID(short leftContTextID)
	{
		this.leftContTextID = leftContTextID;
	}

	public short getLeftContTextVert()
	{
		return leftContTextVert;
	}

	public void setLeftContTextVert(short leftContTextVert)
	{
		this.leftContTextVert = leftContTextVert;
	}

	public short getLeftStartTextHoriz()
	{
		return leftStartTextHoriz;
	}

	public void setLeftStartTextHoriz(short leftStartTextHoriz)
	{
		this.leftStartTextHoriz = leftStartTextHoriz;
	}

	public short getLeftStartTextID()
	{
		return leftStartTextID;
	}

	public void setLeftStartTextID(short leftStartTextID)
	{
		this.leftStartTextID = leftStartTextID;
	}

	public short getLeftStartTextVert()
	{
		return leftStartTextVert;
	}

	public void setLeftStartTextVert(short leftStartTextVert)
	{
		this.leftStartTextVert = leftStartTextVert;
	}

	public short getLineAdjustContinueHoriz()
	{
		return lineAdjustContinueHoriz;
	}

	public void setLineAdjustContinueHoriz(short lineAdjustContinueHoriz)
	{
		this.lineAdjustContinueHoriz = lineAdjustContinueHoriz;
	}

	public short getLineAdjustEndHoriz()
	{
		return lineAdjustEndHoriz;
	}

	public void setLineAdjustEndHoriz(short lineAdjustEndHoriz)
	{
		this.lineAdjustEndHoriz = lineAdjustEndHoriz;
	}

	public short getLineAdjustEndVert()
	{
		return lineAdjustEndVert;
	}

	public void setLineAdjustEndVert(short lineAdjustEndVert)
	{
		this.lineAdjustEndVert = lineAdjustEndVert;
	}

	public short getLineAdjustStartHoriz()
	{
		return lineAdjustStartHoriz;
	}

	public void setLineAdjustStartHoriz(short lineAdjustStartHoriz)
	{
		this.lineAdjustStartHoriz = lineAdjustStartHoriz;
	}

	public short getLineAdjustStartVert()
	{
		return lineAdjustStartVert;
	}

	public void setLineAdjustStartVert(short lineAdjustStartVert)
	{
		this.lineAdjustStartVert = lineAdjustStartVert;
	}

	public short getLineType()
	{
		return lineType;
	}

	public void setLineType(short lineType)
	{
		this.lineType = lineType;
	}

	public short getLineTypeInfo()
	{
		return lineTypeInfo;
	}

	public void setLineTypeInfo(short lineTypeInfo)
	{
		this.lineTypeInfo = lineTypeInfo;
	}

	public short getRightEndTextHoriz()
	{
		return rightEndTextHoriz;
	}

	public void setRightEndTextHoriz(short rightEndTextHoriz)
	{
		this.rightEndTextHoriz = rightEndTextHoriz;
	}

	public short getRightEndTextID()
	{
		return rightEndTextID;
	}

	public void setRightEndTextID(short rightEndTextID)
	{
		this.rightEndTextID = rightEndTextID;
	}

	public short getRightEndTextVert()
	{
		return rightEndTextVert;
	}

	public void setRightEndTextVert(short rightEndTextVert)
	{
		this.rightEndTextVert = rightEndTextVert;
	}

	public short getStartArrowDataHi()
	{
		return startArrowDataHi;
	}

	public void setStartArrowDataHi(short startArrowDataHi)
	{
		this.startArrowDataHi = startArrowDataHi;
	}

	public short getStartArrowDataLo()
	{
		return startArrowDataLo;
	}

	public void setStartArrowDataLo(short startArrowDataLo)
	{
		this.startArrowDataLo = startArrowDataLo;
	}

	/** Composite of hi/lo */
	int getStartArrowData()
	{
		// Same hi/lo join as getEndArrowData, applied to the start endpoint's data.
		return getStartArrowDataHi() << 16 | (getStartArrowDataLo() & 0xFFFF);
	}

	/** Composite of hi/lo */
	void setStartArrowData(int data)
	{
		// Same hi/lo split as setEndArrowData, applied to the start endpoint's data.
		short hi = (short)((data & 0xFFFF0000) >> 16);
		short lo = (short)(data & 0x0000FFFF);
		setStartArrowDataHi(hi);
		setStartArrowDataLo(lo);
	}

	public boolean isHorizontal()
	{
		// True when bit 1 of the flag word is set. fillTrill and the dashed branch of
		// createFromXml turn this bit on.
		return (flag & Flags.HORIZONTAL) != 0;
	}

	public void setHorizontal(boolean horizontal)
	{
		setFlagBit(Flags.HORIZONTAL, horizontal);
	}

	public boolean isLineAdjustContHoriz()
	{
		// Each of these three boolean accessors reads one Flags bit. They are unrelated to the
		// short lineAdjust*Horiz offsets, which have their own getters and setters.
		return (flag & Flags.LINE_ADJUST_CONT_HORIZ) != 0;
	}

	public void setLineAdjustContHoriz(boolean value)
	{
		setFlagBit(Flags.LINE_ADJUST_CONT_HORIZ, value);
	}

	public boolean isLineAdjustEndHoriz()
	{
		return (flag & Flags.LINE_ADJUST_END_HORIZ) != 0;
	}

	public void setLineAdjustEndHoriz(boolean value)
	{
		setFlagBit(Flags.LINE_ADJUST_END_HORIZ, value);
	}

	public boolean isLineAdjustStartHoriz()
	{
		return (flag & Flags.LINE_ADJUST_START_HORIZ) != 0;
	}

	public void setLineAdjustStartHoriz(boolean value)
	{
		setFlagBit(Flags.LINE_ADJUST_START_HORIZ, value);
	}

	/**
	 * Process a bracket-style "line"
	 * 
	 * @param lineType line style
	 * @param startType start endpoint
	 * @param endType end endpoint
	 * @param name Text placed at the line start. Empty is no text.
	 * @param ffXml
	 * @return True if all is ok, false if a text could not be created
	 */
	private boolean fillBracket(String lineType, String startType, String endType, String name, FinaleFromXml ffXml)
	{
		// Becomes false only when a RawText.create call returns false. After that, the end text
		// and the name text are not created, and false reaches createFromXml, which then does not
		// create the record.
		boolean success = true;
       
		try
		{
			// Unknown line type strings fall through to a solid line with the default thickness,
			// so this step never leaves lineType unset.
			if (lineType.equals(OTHER_STRINGS[24]))
			{
				this.lineType = LineType.SOLID;
				this.lineTypeInfo = ffXml.getDefaultLineThickness();
			}
			else if (lineType.equals(OTHER_STRINGS[23]))
			{
				this.lineType = LineType.DASHED;
				this.lineTypeInfo = ffXml.getDefaultLineThickness();
				fontIDLength = ffXml.getDefaultDashLength();
				fontSizeSpace = ffXml.getDefaultDashSpace();
			}
			else if (lineType.equals(OTHER_STRINGS[27]))
			{
				this.lineType = LineType.CHARACTER;
				// Character lines store the character code in lineTypeInfo and the music font size
				// in fontSizeSpace. getXmlLineType maps codes 126 and 46 back to the same strings
				// used here, so the line type survives a round trip.
				this.lineTypeInfo = 126;
				fontSizeSpace = ffXml.getMusicFont().getSize();
			}
			else
			{
				if (lineType.equals(OTHER_STRINGS[22]))
				{
					this.lineType = LineType.CHARACTER;
					this.lineTypeInfo = 46;
					fontSizeSpace = ffXml.getMusicFont().getSize();
				}
				else
				{
					this.lineType = LineType.SOLID;
					this.lineTypeInfo = ffXml.getDefaultLineThickness();
				}
			}

			// An unmatched start string leaves the start endpoint at NONE. A preset arrow writes
			// only the low half of the arrow data, as 1.
			if (startType.equals(OTHER_STRINGS[30]))
			{
				this.endPointStyleStart = EndPoint.NONE;
			}
			else if (startType.equals(OTHER_STRINGS[26]))
			{
				this.endPointStyleStart = EndPoint.PRESET;
				startArrowDataLo = 1;
			}
			else if (startType.equals(OTHER_STRINGS[25]))
			{
				this.endPointStyleStart = EndPoint.HOOK;
				// The hook length is scaled by 64 and cast to short. Example: a default hook
				// length of 3 stores 192 with the high half left at 0, which the readers treat as
				// the positive direction.
				this.startArrowDataLo = (short)(64 * ffXml.getDefaultHookLength());
			}			
			else if (startType.equals(OTHER_STRINGS[28]))
			{
				this.endPointStyleStart = EndPoint.HOOK;
				// The negated length plus a high half of -1 makes the joined 32-bit value
				// negative. Example: length 3 gives lo -192 and hi -1, so getStartArrowData
				// returns -192, and getXmlLineEnd and getName read it as the other hook direction.
				this.startArrowDataLo = (short)(-64 * ffXml.getDefaultHookLength());	
				this.startArrowDataHi = -1;
			}
			else if (startType.equals(OTHER_STRINGS[31]))
			{
				this.endPointStyleStart = EndPoint.NONE;

				// Reuses the shared text when FinaleFromXml already holds a positive ID. Otherwise
				// it creates a text holding only the text font's caret prefix and records its ID,
				// so the next bracket that needs it reuses this one instead of creating another.
				short textID = ffXml.getBothBracketTextID();
				if (textID > 0)
				{
					this.leftStartTextID = textID;
				}
				else
				{
					RawText rt = new RawText(fx, version, Extag.TX_SMART_SHAPE);
					rt.setText(ffXml.getTextFont().carets() + "");
					success = rt.create((short)-1);
					if (success)
					{
						textID = rt.getRawTextNumber();
						this.leftStartTextID = textID;
						ffXml.setBothBracketTextID(textID);
					}
				}
				// The offset and the start-horizontal flag are set only when an ID was actually
				// obtained, so a failed create leaves the start text fields at zero.
				if (this.leftStartTextID > 0)
				{
					leftStartTextVert = -8;
					setFlagBit(Flags.LINE_ADJUST_START_HORIZ, true);
				}
			}
			else
			{
				this.endPointStyleStart = EndPoint.NONE;
			}

			// Mirrors the start endpoint handling, writing the end fields and the end-horizontal
			// flag instead.
			if (endType.equals(OTHER_STRINGS[30]))
			{
				this.endPointStyleEnd = EndPoint.NONE;
			}
			else if (endType.equals(OTHER_STRINGS[26]))
			{
				this.endPointStyleEnd = EndPoint.PRESET;
				endArrowDataLo = 1;
			}
			else if (endType.equals(OTHER_STRINGS[25]))
			{
				this.endPointStyleEnd = EndPoint.HOOK;
				endArrowDataLo = (short)(64 * ffXml.getDefaultHookLength());
			}
			else if (endType.equals(OTHER_STRINGS[28]))
			{
				this.endPointStyleEnd = EndPoint.HOOK;
				endArrowDataLo = (short)(-64 * ffXml.getDefaultHookLength());
				endArrowDataHi = -1;
			}

			else if (endType.equals(OTHER_STRINGS[31]))
			{
				this.endPointStyleEnd = EndPoint.NONE;

				short textID = ffXml.getBothBracketTextID();
				
				if (textID > 0)
				{
					this.rightEndTextID = textID;
				}
				else
				{
					RawText rt = new RawText(fx, version, Extag.TX_SMART_SHAPE);
					rt.setText(ffXml.getTextFont().carets() + "");
                    
                    // Skips creating the end text if the start text creation already failed, so at
                    // most one failed create happens per call.
                    if(true == success)
                    {
                        success = rt.create((short) -1);
                        
                        if (true == success)
                        {
                            textID = rt.getRawTextNumber();
                            this.rightEndTextID = textID;
                            ffXml.setBothBracketTextID(textID);
                        }
                    }
				}
				if (this.rightEndTextID > 0)
				{
					rightEndTextVert = -8;
					setFlagBit(Flags.LINE_ADJUST_END_HORIZ, true);
				}
			}
			else
			{
				this.endPointStyleEnd = EndPoint.NONE;
			}

			// The name is the font prefs string that createFromXml passes in. If a shared start
			// text was set above, a separator from OTHER_STRINGS is appended to the name. The new
			// text then replaces leftStartTextID, so the shared text is no longer referenced at
			// the start, and the offsets change to -4 vertical and 6 horizontal.
			if (name.length() > 0)
			{
				String nameText = name;
				if (this.leftStartTextID > 0)	
				{
					nameText += OTHER_STRINGS[29]; 
				}
				RawText rt = new RawText(fx, version, Extag.TX_SMART_SHAPE);
				rt.setText(nameText);
                
				if (true == success)
				{
                    success = rt.create((short) -1);
                    if (true == success)
                    {
                        this.leftStartTextID = rt.getRawTextNumber();
                        this.leftStartTextVert = -4;
                        this.lineAdjustStartHoriz = 6;
                        setFlagBit(Flags.LINE_ADJUST_START_HORIZ, true);
                    }
                }
			}
		}
		catch (Exception e)
		{
			// Any exception, including one from a null argument or a missing font, is rethrown as
			// DoletRuntimeException. A failed create does not throw; it comes back as false.
			throw new DoletRuntimeException(e, OTHER_STRINGS[21]);
		}
		return success;
	}

	/**
	 * Process a trill-style "line". Actually any symbols with smart lines
	 * 
	 * @param before Character for before the line
	 * @param after Character for after the line
	 * @return True if it was successfully written to Finale
	 */
	private boolean fillTrill(String before, String after, FinaleFromXml ffXml)
	{
		boolean success = true;
		try
		{
			// Builds a single text in the music font: an optional before symbol, the trill symbol,
			// and an optional after symbol, with separators between them.
			DefaultFontPrefs musicFont = ffXml.getMusicFont();
			StringBuffer sb = new StringBuffer(musicFont.carets());
			MusicFont mf = MusicFont.getFont(musicFont.getFontName());

			char tr = mf.getSymbol(OTHER_STRINGS[18]);

			int vert = 0;
			if (before.length() > 0)
			{
				char b = mf.getSymbol(before);
				// getSymbol returns a char, so b > 0 means a nonzero symbol was found. When it is
				// zero, the before symbol and its separators are left out, but the separator
				// before the trill symbol is still appended.
				if (b > 0)
				{
					sb.append(OTHER_STRINGS[17]);
					sb.append(b);
					sb.append(OTHER_STRINGS[13]);
					sb.append(OTHER_STRINGS[20]);
					// The vertical start offset depends on which symbols were found: 117 with a
					// before symbol, 88 with an after symbol. When both are found, the after
					// branch runs last, so 88 wins.
					vert = 117;
				}
				sb.append(OTHER_STRINGS[15]);
				sb.append(tr);
			}
			else if (after.length() > 0)
			{
				sb.append(OTHER_STRINGS[16]);
				sb.append(tr);
			}
			else
			{
				sb.append(tr);
			}

			if (after.length() > 0)
			{
				char a = mf.getSymbol(after);
				if (a > 0)
				{
					sb.append(OTHER_STRINGS[13]);
					sb.append(OTHER_STRINGS[20]);
					// When a before part was given, a different separator goes in front of the
					// after symbol than when only an after part exists.
					if (before.length() > 0)
					{
						sb.append(OTHER_STRINGS[12]);
					}
					else
					{
						sb.append(OTHER_STRINGS[19]);
					}
					sb.append(a);
					vert = 88;
				}
			}

			RawText rt = new RawText(fx, version, Extag.TX_SMART_SHAPE);
			rt.setText(sb.toString());
			// The line fields are set only after the text exists, so a failed create leaves this
			// instance in its default solid state and returns false.
			success = rt.create((short)-1);
			if (success)
			{
				lineType = LineType.CHARACTER;
				lineTypeInfo = 126;
				fontSizeSpace = musicFont.getSize();
				this.leftStartTextID = rt.getRawTextNumber();
				setFlagBit(Flags.LINE_ADJUST_START_HORIZ, true);
				setFlagBit(Flags.HORIZONTAL, true);
				// Together these halves form the 32-bit baseline adjust -88 (see
				// getBaselineAdjust). createFromXml uses the same pair for center text lines.
				baselineAdjustHi = -1;
				baselineAdjustLo = -88;
				leftStartTextVert = (short)vert;
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, OTHER_STRINGS[14]);
		}
		return success;
	}
	
	/**
	 * Creates an empty, unsaved record of type OT_CUSTOM_LINE_DEFINITION with default field
	 * values. fx and version are kept so the fill methods and getName can make RawText and
	 * MusicText objects.
	 */
	public CustomLineDefinition(Pdk fx, Version version)
	{
		super(fx, Extag.OT_CUSTOM_LINE_DEFINITION, version);
		this.fx = fx;
		this.version = version;
	}
	
	/**
	 * Returns the empty string for any line type or character code it does not know, and getName
	 * then leaves the line type out of the name. Code 32 is the value createFromXml writes for
	 * center text lines.
	 */
	public String getXmlLineType()
	{
		try
		{
			switch (lineType)
			{
			case LineType.SOLID:
				return OTHER_STRINGS[24];
			case LineType.DASHED:
				return OTHER_STRINGS[23];
			case LineType.CHARACTER:
			{
				String s = OTHER_STRINGS[27];
				switch (lineTypeInfo)
				{
				case 126:
					s = OTHER_STRINGS[27];
					break;
				case 46:
					s = OTHER_STRINGS[22];
					break;
				case 32:
					s = OTHER_STRINGS[30];
					break;
				default:
					s = "";
					break;
				}
				return s;
			}
			default:
				return "";
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, OTHER_STRINGS[32]);
		}
	}
	
	/**
	 * end selects whether the end endpoint or the start endpoint is examined. For NONE, the name
	 * argument chooses between two strings; the first is the same string that fillBracket treats
	 * as the shared bracket text. A HOOK with both data halves zero is reported like a plain end,
	 * CUSTOM and unknown codes map to the same string, and the hook direction comes from the sign
	 * of the high half, mirroring fillBracket.
	 */
	public String getXmlLineEnd(boolean end, String name)
	{
		try
		{
			if (end)
			{
				switch (endPointStyleEnd)
				{
				case EndPoint.NONE:
					if (name.equals(""))
					{
						return OTHER_STRINGS[31];
					}
					return OTHER_STRINGS[30];
				case EndPoint.PRESET:
					return OTHER_STRINGS[26];
				case EndPoint.CUSTOM:
				default:
					return OTHER_STRINGS[30];
				case EndPoint.HOOK:
					if (endArrowDataHi == 0 && endArrowDataLo == 0)
					{
						return OTHER_STRINGS[30];
					}
					if (endArrowDataHi < 0)
					{
						return OTHER_STRINGS[28];
					}
					else
					{
						return OTHER_STRINGS[25];
					}
				}
			}
			// Reached only when end is false. This branch applies the same rules to the start
			// endpoint fields.
			switch (endPointStyleStart)
			{
			case EndPoint.NONE:
				if (name.equals(""))
				{
					return OTHER_STRINGS[31];
				}
				return OTHER_STRINGS[30];
			case EndPoint.PRESET:
				return OTHER_STRINGS[26];
			case EndPoint.CUSTOM:
			default:
				return OTHER_STRINGS[30];
			case EndPoint.HOOK:
				if (startArrowDataHi == 0 && startArrowDataLo == 0)
				{
					return OTHER_STRINGS[30];
				}
				if (startArrowDataHi < 0)
				{
					return OTHER_STRINGS[28];
				}
				else
				{
					return OTHER_STRINGS[25];
				}
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, OTHER_STRINGS[46]);
		}
	}
	
	public String getName(FinaleFromXml ffXml, Document doc)
	{
		try
		{
		// Returns an empty name in two cases: when either endpoint is CUSTOM and there is no
		// center text, or when there is a center text but the line is not a character-32 line with
		// no left or right text.
		StringBuffer sb = new StringBuffer();
		RawText rtLeft = new RawText(fx, version, Extag.TX_SMART_SHAPE);
		RawText rtCenter = new RawText(fx, version, Extag.TX_SMART_SHAPE);
		RawText rtRight = new RawText(fx, version, Extag.TX_SMART_SHAPE);

		boolean hasLeftText = false;
		boolean hasCenterText = false;
		boolean hasRightText = false;
		
        boolean leftBoth = false;
        boolean rightBoth = false;
        
		// A failed load or an empty text leaves the matching has*Text flag false, so an ID of zero
		// or an unknown ID simply counts as no text.
		if (rtLeft.load(leftStartTextID))
		{
			hasLeftText = rtLeft.getText().length() > 0;
		}
		if (rtCenter.load(centerFullTextID))
		{
			hasCenterText = rtCenter.getText().length() > 0;
		}
		if (rtRight.load(rightEndTextID))
		{
			hasRightText = rtRight.getText().length() > 0;
		}

		// A left text with no endpoint style is the shared "both" bracket text
		if (hasLeftText && this.endPointStyleStart == EndPoint.NONE
				&& rtLeft.toString().equals(""))
		{
			leftBoth = true;
			hasLeftText = false;
			// The first shared text found while reading is recorded on FinaleFromXml. Later
			// brackets built from XML then reuse it through fillBracket instead of creating a new
			// one.
			if (ffXml.getBothBracketTextID() == 0)
			{
				ffXml.setBothBracketTextID(leftStartTextID);
			}
		}
		if (hasRightText && this.endPointStyleEnd == EndPoint.NONE
				&& rtRight.toString().equals(""))
		{
			rightBoth = true;
			hasRightText = false;
			if (ffXml.getBothBracketTextID() == 0)
			{
				ffXml.setBothBracketTextID(rightEndTextID);
			}
		}
		if (hasCenterText == false 
                && endPointStyleStart != EndPoint.CUSTOM 
                && endPointStyleEnd != EndPoint.CUSTOM)
		{
			// Builds a bracket name from the prefix, the line type, a start part and an end part.
			// A zero-length hook is written like a plain end. One specific assembled result is
			// replaced by a different constant string.
			sb.append(OTHER_STRINGS[1]);

			String xmlType = getXmlLineType();
			if (xmlType.length() > 0)
			{
				sb.append("");
				sb.append(xmlType);
			}
			switch (this.endPointStyleStart)
			{
			case EndPoint.NONE:
				if (leftBoth)
				{
					sb.append(OTHER_STRINGS[39]);
				}
				else
				{
					sb.append(OTHER_STRINGS[37]);
				}
				break;
			case EndPoint.PRESET:
				sb.append(OTHER_STRINGS[34]);
				break;
			case EndPoint.HOOK:
				if (startArrowDataHi == 0 && startArrowDataLo == 0)
				{
					if (leftBoth)
					{
						sb.append(OTHER_STRINGS[39]);
					}
					else
					{
						sb.append(OTHER_STRINGS[37]);
					}
				}
				else if (startArrowDataHi < 0)
				{
					sb.append(OTHER_STRINGS[42]);
				}
				else
				{
					sb.append(OTHER_STRINGS[43]);
				}
				break;
			}
			
			switch (this.endPointStyleEnd)
			{
			case EndPoint.NONE:
				if (rightBoth)
				{
					sb.append(OTHER_STRINGS[33]);
				}
				else
				{
					sb.append(OTHER_STRINGS[35]);
				}
				break;
			case EndPoint.PRESET:
				sb.append(OTHER_STRINGS[36]);
				break;
			case EndPoint.HOOK:
				if (endArrowDataHi == 0 && endArrowDataLo == 0)
				{
					if (rightBoth)
					{
						sb.append(OTHER_STRINGS[33]);
					}
					else
					{
						sb.append(OTHER_STRINGS[35]);
					}
				}
				else if (endArrowDataHi < 0)
				{
					sb.append(OTHER_STRINGS[45]);
				}
				else
				{
					sb.append(OTHER_STRINGS[38]);
				}
				break;
			}
			if (sb.toString().equals(OTHER_STRINGS[41]))
			{
				sb = new StringBuffer(OTHER_STRINGS[4]);
			}
		}
		// Matches the shape that createFromXml builds for center text lines (character code 32 and
		// a center text only). The trimmed center text is used as the key into hammerPulls.
		if (hasCenterText && hasLeftText == false && hasRightText == false && this.lineType == LineType.CHARACTER && this.lineTypeInfo == 32)
		{
			String code = rtCenter.toString().trim();
			sb.append(hammerPulls.get(code));
		}
		if (sb.length() > 0)
		{
			if (hasLeftText)
			{
				// MusicText.createXml produces the start text's name. If that name is empty, the
				// whole result is discarded, so a start text that cannot be named yields an empty
				// name.
				MusicText left = new MusicText(fx, getVersion());
				left.createXml(doc, this, false);
				// Special case: with no right text and a left name starting with the trill prefix,
				// a bare result equal to OTHER_STRINGS[44] is replaced by the left name alone.
				if (hasRightText == false && left.getName().startsWith(OTHER_STRINGS[7]) && sb.toString().equals(OTHER_STRINGS[44]))
				{
					sb = new StringBuffer(left.getName());
				}
				else if (left.getName().length() > 0)
				{
					sb.insert(0, "");
					sb.insert(0, left.getName());
				}
				else
				{
					sb = new StringBuffer();
				}
			}
			if (hasRightText)
			{
				// The end text is handled the same way: its name is appended, and an empty name
				// clears the result.
				MusicText right = new MusicText(fx, getVersion());
				right.createXml(doc, this, true);
				if (right.getName().length() > 0)
				{
					sb.append("");
					sb.append(right.getName());
				}
				else
				{
					sb = new StringBuffer();
				}
			}
		}
		return sb.toString();
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, OTHER_STRINGS[40]);
		}
	}

	public static CustomLineDefinition createFromXml(Pdk fx, String name, FinaleFromXml ffXml)
	{
		try
		{
			// The shapes are tested in a fixed order (center text, dashed, bracket, trill), and
			// the first match wins. A name matching none of them returns null without creating
			// anything.
			String fontPrefs = "";
			String text = name;
			String centerLine = "";
	
			DefaultFontPrefs defaultTextFont = ffXml.getTextFont();
			Version version = ffXml.getVersion();
	
			if (text.startsWith(OTHER_STRINGS[9]))
			{
				//A font prefs specified
				text = text.substring(5);
				// The prefs start as a copy of the default text font set to plain. Each optional
				// one-character style prefix that is found adds bold, italic, underline or
				// strikeout, and the last prefix is stripped without setting a style.
				DefaultFontPrefs curr = new DefaultFontPrefs(fx, ffXml.getVersion());
				curr.copyFrom(defaultTextFont);
				curr.setEfx(Efx.setPlain(curr.getEfx(), true));
				// if any of these prefixes are on we strip them from name & set
				// the style on the current font prefs
				if (text.startsWith(""))	
				{
					text = text.substring(1);
					curr.setEfx(Efx.setBold(curr.getEfx(), true));
				}
				if (text.startsWith(""))	
				{
					text = text.substring(1);
					curr.setEfx(Efx.setItalic(curr.getEfx(), true));
				}
				if (text.startsWith(""))	
				{
					text = text.substring(1);
					curr.setEfx(Efx.setUnderline(curr.getEfx(), true));
				}
				if (text.startsWith(""))	
				{
					text = text.substring(1);
					curr.setEfx(Efx.setStrikeout(curr.getEfx(), true));
				}
				if (text.startsWith(""))
				{
					text = text.substring(1);
				}
				// split off the text that goes with the font prefs
				int x = text.indexOf(OTHER_STRINGS[3]);
				if (x > 0)
				{
					fontPrefs = curr.carets() + text.substring(0, x);
					text = text.substring(x + 10);
				}
				else if (x == 0)
				{
					text = text.substring(10);
				}
			}

			if (fontPrefs.length() == 0)
			{
				// Center text prefixes are recognized only when no font prefs were parsed. A name
				// consisting of just the prefix leaves centerLine empty and falls through to the
				// later shapes.
				if (text.startsWith(OTHER_STRINGS[2]))
				{
					if (text.length() > 10)
					{
						centerLine = text.substring(10);
					}
				}
				else if (text.startsWith(OTHER_STRINGS[10]))
				{
					if (text.length() > 9)
					{
						centerLine = text.substring(9);
					}
				}
			}
	
			//Center text line
			if (centerLine.length() > 0)
			{
				RawText rt = new RawText(fx, version, Extag.TX_SMART_SHAPE);
				rt.setText(defaultTextFont.carets() + centerLine);
				// The text is created before the line, because the line must store the text's
				// number in centerFullTextID.
				boolean success = rt.create((short)-1);
	
				if (success)
				{
					CustomLineDefinition centerTextLine = new CustomLineDefinition(fx, ffXml.getVersion());
					centerTextLine.lineType = LineType.CHARACTER;
					centerTextLine.lineTypeInfo = 32;
					centerTextLine.fontSizeSpace = ffXml.getMusicFont().getSize();
					centerTextLine.centerFullTextID = rt.getRawTextNumber();
					centerTextLine.centerFullTextVert = 7;
					centerTextLine.baselineAdjustHi = -1;
					centerTextLine.baselineAdjustLo = -88;
					success = centerTextLine.create((short)-1);
					if (success)
					{
						return centerTextLine;
					}
				}
				return null;
			}
	
			//Dashed lines -- fontPrefs and a name are needed to represent a dashed line
			if (fontPrefs.length() > 0 && text.startsWith(OTHER_STRINGS[4]))
			{
				RawText rt = new RawText(fx, version, Extag.TX_SMART_SHAPE);
				rt.setText(fontPrefs);
				boolean success = rt.create((short)-1);
	
				if (success)
				{
					CustomLineDefinition dashedLine = new CustomLineDefinition(fx, ffXml.getVersion());
					dashedLine.lineType = LineType.DASHED;
					dashedLine.lineTypeInfo = ffXml.getDefaultLineThickness();
					dashedLine.fontIDLength = ffXml.getDefaultDashLength();
					dashedLine.fontSizeSpace = ffXml.getDefaultDashSpace();
					dashedLine.leftStartTextID = rt.getRawTextNumber();
					dashedLine.leftStartTextVert = -4;
					dashedLine.lineAdjustStartHoriz = 6;
					dashedLine.setFlagBit(Flags.LINE_ADJUST_START_HORIZ, true);
					dashedLine.setFlagBit(Flags.HORIZONTAL, true);
					success = dashedLine.create((short)-1);
					if (success)
					{
						return dashedLine;
					}
				}
				return null;
			}
	
			//custom brackets
			if (text.startsWith(OTHER_STRINGS[1]))
			{
				String lineType = "";
				String start = "";
				String end = "";
				
				// Drops an 8-character prefix, then splits at two markers (skipping 7 and then 6
				// characters) into line type, start and end. All three must be non-empty, or null
				// is returned.
				text = text.substring(8);
				
				int x = text.indexOf(OTHER_STRINGS[5]);
				if (x >= 0)
				{
					lineType = text.substring(0, x);
					text = text.substring(x + 7);
					x = text.indexOf(OTHER_STRINGS[8]);
					if (x >= 0)								
					{
						start = text.substring(0, x);
						end = text.substring(x + 6);
					}
				}
	
				if (lineType.length() > 0 && start.length() > 0 && end.length() > 0)
				{
					CustomLineDefinition bracket = new CustomLineDefinition(fx, ffXml.getVersion());
					// fontPrefs is passed as the name, so a bracket carrying font prefs gets a
					// start text. The record is created only if every text creation in fillBracket
					// succeeded.
					if (bracket.fillBracket(lineType, start, end, fontPrefs, ffXml))
					{
						if (bracket.create((short)-1))
						{
							return bracket;
						}
					}
				}
				return null;
			}
			//custom trills
			if (fontPrefs.length() == 0 && text.startsWith(OTHER_STRINGS[7]))
			{
				String before = "";
				int x;
				// Each part starts 7 characters after its marker and runs up to the next
				// terminator, or to the end of the string if no terminator is found. A missing
				// marker leaves that part empty, and fillTrill then places the trill symbol alone
				// or with one side.
				x = text.indexOf(OTHER_STRINGS[6]);
				if (x >= 0)
				{
					String front = text.substring(x + 7);
					x = front.indexOf("");
					if (x >= 0)
					{
						before = front.substring(0, x);
					}
					else
					{
						before = front;
					}
				}
				String after = "";
				x = text.indexOf(OTHER_STRINGS[0]);
				if (x >= 0)
				{
					String front = text.substring(x + 7);
					x = front.indexOf("");
					if (x >= 0)
					{
						after = front.substring(0, x);
					}
					else
					{
						after = front;
					}
				}
				CustomLineDefinition trill = new CustomLineDefinition(fx, ffXml.getVersion());
				if (trill.fillTrill(before, after, ffXml))
				{
					if (trill.create((short)-1))
					{
						return trill;
					}
				}
			}
			return null;
		}
		catch (Exception e)
		{
			// Wraps anything thrown during parsing or creation, so callers see either a returned
			// object, null, or a DoletRuntimeException.
			throw new DoletRuntimeException(e, OTHER_STRINGS[11]);
		}
	}

	/*  -- Constants -- */

	private static String[] OTHER_STRINGS = 
	{
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")), 
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars("")),
		fromChars(toChars(""))
	};
	/**
	 * Maps the trimmed center text of a center text line to the fragment that getName appends. It
	 * is filled and locked once in the static block below.
	 */
	private final static StringStringHashMap hammerPulls;

	/**
	 * Static initializers run in textual order, so OTHER_STRINGS is already built when this block
	 * runs.
	 */
	static
	{
		hammerPulls = new StringStringHashMap();
		hammerPulls.put("", fromChars(toChars("")));
		hammerPulls.put("", fromChars(toChars("")));
		hammerPulls.put("", fromChars(toChars("")));
		hammerPulls.put("", fromChars(toChars("")));
		// Called only after the puts are done, so the map is not changed after class
		// initialization.
		hammerPulls.lock();
	}

	/**
	 * First decoding step: a single character is XORed with 0x60,
	 * longer strings are returned unchanged.
	 * <p>
	 * @param s encoded string
	 * @return characters of s
	 */
	private static char[] toChars(final String s)
	{
		// The array comes from toCharArray, and fromChars then modifies it in place. An empty
		// string stays an empty array, and strings of two or more characters pass through
		// unchanged.
		char ca[] = s.toCharArray();
		if (ca.length < 2)
		{
			if (ca.length != 0)
			{
				char c = ca[0];
				ca[0] = (char)(c ^ 96);
			}
		}
		return ca;
	}
	/**
	 * Second decoding step: XORs each character with a key cycling over five values
	 * @param ca encoded characters
	 * @return decoded characters in a String 
	 */
	private static String fromChars(final char [] ca)
	{
		// The key depends on the position modulo 5. Example: index 7 uses 7 % 5 = 2, so it is
		// XORed with 64. Because XOR undoes itself, running this pass twice restores the input.
		// intern makes equal results share one instance, though the callers still compare with
		// equals.
		for (int i = 0; i < ca.length; i++)
		{
			int ixor = 0;
			switch (i % 5) 
			{
				case 0:
					ixor = 25;
					break;
					
				case 1:
					ixor = 12;
					break;
				case 2:
					ixor = 64;
					break;
					
				case 3:
					ixor = 14;
					break;
					
				default:
					ixor = 96;
					break;
				}
			ca[i] = (char) (ca[i] ^ ixor);										
		}
		return new String(ca).intern();
	}


}
