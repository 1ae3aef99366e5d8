package com.talvovia.finaletools;

import com.talvovia.util.StringHashSet;
import com.talvovia.util.StringStringHashMap;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads Finale chord shape and kind data from Personal Dictionary.
 * Combines Finale data with soul-crushing hard-coded logic to display the chords just right.
 */
final class Harmony {
    private HarmArray values = null;
    private String name = "";
    private String kindText = "";
    /**
     * The raw suffix seen in the Finale file.
     */
    private String suffixName = "";
    /**
     * Whether symbol chars are used instead of letters.
     */
    private boolean useSymbols = false;
    /**
     * Whether degrees are enclosed in parentheses.
     */
    private boolean parenthesesDegrees = false;
    /**
     * Whether degrees are enclosed in brackets.
     */
    private boolean bracketDegrees = false;
    /**
     * Whether degree levels are stacked.
     */
    private boolean stackDegrees = false;
    /**
     * Whether degrees are printed.
     */
    private boolean printDegrees = true;
    private boolean plusMinus = false;
    // whether the kind was loaded from the suffix
    private boolean loadedFromSuffix = false;
    private boolean useFont = false;

    private final Pdk fx;
    private static Map valMap;

    private static final StringStringHashMap suffixMap;
    private static final StringStringHashMap defaultKindText;
    private static final StringStringHashMap defaultKindSymbols;
    private static final StringHashSet suffixNoDegreeSet;

    private static final StringHashSet suffixPlusMinusSet;
    private static Layout layout;
    private static DefaultFontPrefs chordFont;
    private static boolean chordFontMatchesWordFont;

    private static final Pattern symbolPattern;
    private static final Pattern notMajorPattern;
    private static final Pattern majorPattern;
    private static final Pattern minorPattern;
    private static final Pattern augPattern;
    private static final Pattern dimPattern;
    private static final Pattern parenPattern;
    private static final Pattern bracketPattern;
    private static final Pattern whitespacePattern;

	/**
	 * Constructor.
	 * 
	 * @param fx Reference to Pdk connection object.
	 */
	public Harmony(final Pdk fx)
	{
		this.fx = fx;
	}
	
	/**
	 * Get name of loaded chord.
	 * 
	 * @return Chord name or empty string for none.
	 */
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * Get suffix symbol string used as default for displaying a chord.
	 * 
	 * @return Chord suffix or empty string for none.
	 */
	public String getSuffixName()
	{
		return this.suffixName;
	}

	/**
	 * Get Finale ChordPlayback values.
	 * 
	 * @return Array of Finale ChordPlayback values.
	 */
	public int[] getValues()
	{
		return this.values.getValues();
	}
	
	/**
	 * Get flag indicating if the loaded data came from a Suffix or fallback.
	 * 
	 * @return Loaded from suffix/fallback flag.
	 */
	public boolean isLoadedFromSuffix()
	{
		return this.loadedFromSuffix;
	}

    /**
     * Get layout prefs object.
     * 
     * @return Layout prefs object.
     */
    public static Layout getLayout()
    {
    	return Harmony.layout;
    }
    
    /**
     * Set layout prefs object.
     * 
     * @param layout Layout prefs object.
     */
    public static void setLayout(final Layout layout)
    {
    	Harmony.layout = layout;
    	// cache the font comparison; treated as matching while either side is missing
        if (layout != null && Harmony.chordFont != null)
        {
           	Harmony.chordFontMatchesWordFont = Harmony.chordFont.fontMatches(layout.getWordFont());
        }
        else
        {
            Harmony.chordFontMatchesWordFont = true;
        }
    }
    
    /**
     * Get default font prefs object for chords.
     * 
     * @return Default font prefs object for chords.
     */
    public static DefaultFontPrefs getChordFont()
    {
    	return Harmony.chordFont;
    }
    
    /**
     * Set default font prefs object for chords.
     * 
	 * @param chordFont DefaultFontPrefs object for chords.
     */
    public static void setChordFont(final DefaultFontPrefs chordFont)
    {
    	Harmony.chordFont = chordFont;
        if (Harmony.layout != null && chordFont != null)
        {
           	Harmony.chordFontMatchesWordFont = chordFont.fontMatches(Harmony.layout.getWordFont());
        }
        else
        {
            Harmony.chordFontMatchesWordFont = true;
        }
    }
    
	private void reset()
	{
		this.name = "";
		this.suffixName = "";
		this.kindText = "";
		this.useSymbols = false;
		this.parenthesesDegrees = false;
		this.bracketDegrees = false;
		this.stackDegrees = false;
		this.printDegrees = true;
		this.plusMinus = false;
		this.loadedFromSuffix = false;
	}
	
	/**
	 * Cleanup suffix name and set degree rules.
	 * Also sets kind override text, if applicable.
	 * 
	 * @return Normalized suffix string.
	 */
	@SuppressWarnings("cast")
	private String checkSuffixName()
	{
		try
		{
			String suffStr = this.suffixName.toString();
			suffStr = Harmony.whitespacePattern.matcher(suffStr).replaceAll("");
			final String sufTest = suffStr;
			
			final char c0, c1, c2;
    		if (suffStr.length() > 0)
    			c0 = suffStr.charAt(0);
    		else
    			c0 = 0;
    		if (suffStr.length() > 1)
    			c1 = suffStr.charAt(1);
    		else
    			c1 = 0;
    		if (suffStr.length() > 2)
    			c2 = suffStr.charAt(2);
    		else
    			c2 = 0;
    		
    		if (c0 == 'M' || c1 == 'M')
    			;	// keep an upper-case M as it is
    		else
    			suffStr = suffStr.toLowerCase();
    		
    		if (c0 == 'M' && (c1 == 'a' || c1 == 'A' || c1 == 'i' || c1 == 'I' || c1 == 'j' || c1 == 'J'))
    			suffStr = suffStr.toLowerCase();

    		if ((c1 == 'M' && (c2 == 'a' || c2 == 'A' || c2 == 'i' || c2 == 'I')) ||
    				(c1 == 'j' || c1 == 'J'))
    			suffStr = suffStr.toLowerCase();
    		
			this.useSymbols = Harmony.symbolPattern.matcher(suffStr).find();
			
			int kindOffset = -1;		// only set when a kind is parsed out
			Matcher match = null;
			boolean foundMajor = false;
			if (!(match = Harmony.notMajorPattern.matcher(suffStr)).find())
			{
				match = Harmony.majorPattern.matcher(suffStr);
				foundMajor = match.find();					// not not-Major
			}
			if (foundMajor)
			{
				suffStr = match.replaceFirst("^");
			}
			else if ((match = Harmony.minorPattern.matcher(suffStr)).find())
			{
				suffStr = match.replaceFirst("-");
			}
			else if ((match = Harmony.augPattern.matcher(suffStr)).find())
			{
				suffStr = match.replaceFirst("+");
			}
			else if ((match = Harmony.dimPattern.matcher(suffStr)).find())
			{
				suffStr = match.replaceFirst("\u00B0");
			}

			match = Harmony.parenPattern.matcher(suffStr);					// check for degree (parentheses)
			this.parenthesesDegrees = match.find();
			if (this.parenthesesDegrees)
			{
				kindOffset = match.start();
				suffStr = match.replaceAll("");
			}
			else
			{	// check for degree (brackets)
				match = Harmony.bracketPattern.matcher(suffStr);
				this.bracketDegrees = match.find();
				if (this.bracketDegrees)
				{
					kindOffset = match.start();
					suffStr = match.replaceAll("");
				}
			}
			
			if (kindOffset < 0)
				;	// do nothing if no change was made above
			else
			{	// split off kind-text; look to original string for match
				kindOffset = -1;
				if ((match = Harmony.parenPattern.matcher(sufTest)).find())		// check for degree (parentheses)
					kindOffset = match.start();
				else if ((match = Harmony.bracketPattern.matcher(sufTest)).find())	// check for degree (brackets)
					kindOffset = match.start();
				int symbolOffset = -1;
				if (this.useSymbols)		// if not useSymbols then parentheses came before symbols
				{
					match = Harmony.symbolPattern.matcher(sufTest);
					if (match.find())
						symbolOffset = match.start();
				}
				if ((kindOffset < 0) ||
					((this.useSymbols) && (symbolOffset <= kindOffset)))
					;	// do nothing; we had a problem with this match
				else
					this.kindText = sufTest.substring(0, kindOffset);
			}
			return suffStr;		// results, for use in ChordSuffix data creation
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, Harmony.strings[13]);
		}
	}
	
	/**
	 * Load suffix or playback values into program object data structure.
	 * The suffix is matched first; if not matched, the ChordPlayback values
	 * for the same cmper are loaded instead.
	 * NOTE: allow for unmatched, since one might use ChordSuffix without matching anything in the dictionary.
	 * 
	 * @param cmper Cmper of valid ChordSuffix data.
	 * @return True if suffix/playback found and matched.
	 */
	private boolean loadFromSuffixOrPlayback(final short cmper)
	{
		try
		{
			/*
			 *  check suffix data structure before computing chord
			 */
			final String checkedSuff = this.checkSuffixName();
			if (checkedSuff.length() > 0)
			{
				this.name = Harmony.suffixMap.get(checkedSuff);
			}
			
			/*
			 * No suffix match, so fall back to the ChordPlayback data.
			 */
			if (this.name.length() == 0)
			{
				final String oldSuffixName = this.suffixName;
				this.reset();			// clear all data from the ChordSuffix
				final ChordPlayback chrd = new ChordPlayback(this.fx);
				if (chrd.load(cmper, (short)0))		// can fail; don't throw an error in that case
				{
					return this.loadFromFinale(chrd);
				}
				this.suffixName = oldSuffixName;
				return false;
			}
			else
			{
				if (Harmony.suffixNoDegreeSet.contains(checkedSuff))
					this.printDegrees = false;
                if (Harmony.suffixPlusMinusSet.contains(checkedSuff))
                    this.plusMinus = true;
				/*
				 * a match was made, so don't try to construct a playback version of this
				 */
				this.loadedFromSuffix = true;
				return true;
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, Harmony.strings[30]);
		}
	}
	
	/**
	 * Load the chord play-back values to construct name.
	 * 
	 * @param chord Loaded ChordPlayback data.
	 * @return True if ChordPlayback valid and named, else false.
	 */
	public boolean loadFromFinale(final ChordPlayback chord)
	{
		try
		{
			this.reset();
			final short[] ivals = chord.getAll(chord.getCmper());
			if (ivals.length <= 0)
			{
				return false;
			}
			this.values = new HarmArray(ivals);
			this.name = (String)Harmony.valMap.get(this.values);
			if (this.name != null)
				return true;
			this.name = "";
			return false;
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, Harmony.strings[0]);
		}
	}
	
	/**
	 * Load the chord play-back values to construct name, but use ChordSuffix object instead.
	 * 
	 * @param suffix Loaded ChordSuffix data.
	 * @return True if ChordPlayback valid and named, else false.
	 */
	public boolean loadFromFinale(final ChordSuffix suffix)
	{
		try
		{
			this.reset();
			this.suffixName = suffix.getAllInciString();
			return this.loadFromSuffixOrPlayback(suffix.getCmper());
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, Harmony.strings[0]);
		}
	}
	
	/**
	 * Load the chord play-back values to construct name, but use Finale cmper instead.
	 * Falls back to fixed chord values if no suffix is found, and sets a flag.
	 * 
	 * @param cmper Cmper of desired chord data.
	 * @param minor Selects the first of the two fallback chord values.
	 * @return True if data valid, or false if fail.
	 */
	public boolean loadFromFinale(final short cmper, final boolean minor)
	{
		try
		{
			this.reset();
			ChordSuffix suffix;
			suffix = new ChordSuffix(this.fx);
			boolean result;
			if (cmper <= 0)
				result = false;
			else
				result = suffix.load(cmper, (short)0);
			if (result)
			{
				this.suffixName = suffix.getAllInciString(cmper);
				return this.loadFromSuffixOrPlayback(cmper);
			}
			else		// no suffix data; use fallback values
				if (minor)
				{
					this.values = new HarmArray(-12,-9,-5);
					this.name = (String)Harmony.valMap.get(this.values);
					return this.loadedFromSuffix = true;
				}
				else
				{
					this.values = new HarmArray(-12,-8,-5);
					this.name = (String)Harmony.valMap.get(this.values);
					return this.loadedFromSuffix = true;
				}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, Harmony.strings[31]);
		}
	}
	
    /**
     * Get the playback values of the chord of a name: the values the chord table names by it.
     *
     * @param name Chord name (see computeName).
     * @return Playback values, or null where the table names no chord by it.
     */
    static HarmArray getPlayback(final String name)
    {
        for (final Object entry : Harmony.valMap.entrySet())
            if (((Map.Entry)entry).getValue().equals(name))
                return (HarmArray)((Map.Entry)entry).getKey();
        return null;
    }

    /**
     * Adds font data to the XML element.
     * 
     * @param xml Element to add fonts to.
     */
    public static void addXmlFont(final Element xml)
    {
        if (!Harmony.chordFontMatchesWordFont)
        {
            final double scale = Position.getPageAndSystemScalingFactor();
            Harmony.layout.getWordFont().addFontAttributes(xml, scale, Harmony.chordFont);
        }
    }
    
	/**
	 * Append XML translation of harmony object data.
	 * 
	 * @param harmony XML element to add harmony object data to.
	 */
	public void loadXml(final Element harmony)
	{
		try
		{
			if (this.name.length() == 0)
            {
				addXmlFont(harmony);
				return;
            }
	
			int indx = this.name.indexOf(Harmony.strings[23]);
			final Document doc = harmony.getOwnerDocument();
	
			/*
			 * Lots of complex music-logic to arrange this info.
			 * Remember that XML name may differ from Finale name.
			 */
			String kindStr;
	
			if (indx < 0)
				kindStr = this.name;
			else if (indx <= 0)
			{
				addXmlFont(harmony);
				return;
			}
			else
				kindStr = this.name.substring(0, indx);
	
			final Element kindEl = DomTools.createTextElement(doc, Harmony.strings[3], kindStr);
	
			if ((this.parenthesesDegrees || this.bracketDegrees) && indx < 0)
				this.kindText = this.suffixName;
			
			if (!kindStr.equals(Harmony.strings[19]) &&
				!kindStr.equals(Harmony.strings[22]))
			{
				if (this.useSymbols)
					kindEl.setAttribute(Harmony.strings[2], Harmony.strings[8]);
		
				// kind override text takes precedence over the suffix name
				if (this.kindText.length() > 0)
					DomTools.setTextAttribute(kindEl, Harmony.strings[5], this.kindText, false);
				else if ((indx < 0 || !this.printDegrees) && !this.useSymbols)
						DomTools.setTextAttribute(kindEl, Harmony.strings[5], this.suffixName, true);
		
				if (this.parenthesesDegrees && indx >= 0)
					kindEl.setAttribute(Harmony.strings[7], Harmony.strings[8]);
				else if (this.bracketDegrees && indx >= 0)
					kindEl.setAttribute(Harmony.strings[1], Harmony.strings[8]);
			}
			else
			{
				// these two kinds only ever get the suffix name as text
				if (kindStr.equals(Harmony.strings[22]))
					this.useSymbols = false;
				if (!this.useSymbols && (indx < 0 || !this.printDegrees) && this.suffixName.length() > 0)
					DomTools.setTextAttribute(kindEl, Harmony.strings[5], this.suffixName, true);
			}
	
			harmony.appendChild(kindEl);
	
			addXmlFont(harmony);
			
			if (indx < 0)
				return;		// nothing else to do here
	
			indx += 9;		// skip past the separator
			// for each dash-separated group, add a degree sub-element
			for (boolean lastDeg = false; lastDeg == false; )
			{
				String typeStr;
				String valueStr;
				String alterStr;
				int prevIndx = indx; 
				indx = this.name.indexOf("-", prevIndx);
				typeStr = this.name.substring(prevIndx, indx);
				prevIndx = indx + 1; 
				indx = this.name.indexOf("-", prevIndx);
				valueStr = this.name.substring(prevIndx, indx);
				prevIndx = indx + 1; 
				int dashTest = this.name.indexOf("-", prevIndx + 1);
				if (dashTest < 0)
				{
					alterStr = this.name.substring(prevIndx);
					lastDeg = true;
				}
				else
				{
					indx = dashTest;
					alterStr = this.name.substring(prevIndx, indx);
					indx++;
				}
				final Element deg = harmony.getOwnerDocument().createElement(Harmony.strings[6]);
				if (!this.printDegrees)
					deg.setAttribute(Harmony.strings[15], Harmony.strings[25]);
	
				final Element degValueEl = DomTools.createTextElement(doc, Harmony.strings[17], valueStr);
				if (this.printDegrees && valueStr.equals("3") && typeStr.equals(Harmony.strings[27]))
					if (this.suffixName.indexOf(Harmony.strings[16]) >= 0)
						degValueEl.setAttribute(Harmony.strings[5], Harmony.strings[16]);
				deg.appendChild(degValueEl);
	
				final Element degAlterEl = DomTools.createTextElement(doc, Harmony.strings[18], alterStr);
				if (this.printDegrees && !alterStr.equals("0") && this.plusMinus)
					degAlterEl.setAttribute(Harmony.strings[20], Harmony.strings[8]);
				deg.appendChild(degAlterEl);

				final Element degTypeEl = DomTools.createTextElement(doc, Harmony.strings[28], typeStr);
				if (this.printDegrees && valueStr.equals("3") && typeStr.equals(Harmony.strings[27]))
					if (this.suffixName.indexOf(Harmony.strings[25]) >= 0)
					{
						if (this.suffixName.indexOf(Harmony.strings[21]) > 0)	
							degTypeEl.setAttribute(Harmony.strings[5], Harmony.strings[24]);
						else if (this.suffixName.indexOf(Harmony.strings[26]) > 0)	
							degTypeEl.setAttribute(Harmony.strings[5], Harmony.strings[25]);
					}
				deg.appendChild(degTypeEl);
				
				harmony.appendChild(deg);
			}
		}
    	catch (Exception e)
    	{
    		throw new DoletRuntimeException(e, Harmony.strings[29]);
    	}
	}
	
	/**
	 * Get the name of the chord from XML data.
	 * The name should match that used as the source for a transform.
	 * 
	 * @param harmony XML element to get chord shape data from.
	 * @return Name string for chord.
	 */
	public static String computeName(final Element harmony)
	{
		try
		{
			if (harmony == null)
			{
				return "";
			}
			
			final Element kind = DomTools.getFirstChild(harmony, Harmony.strings[3]);
			
			if (kind == null)
			{
				return "";
			}
			
			final String kindStr = DomTools.getText(kind);
			final StringBuffer sb = new StringBuffer(kindStr);
			if (kindStr.equals(Harmony.strings[10]))
			{
				// append the kind's text attribute, if present
				final String altKind = kind.getAttribute(Harmony.strings[5]);
				if (altKind.length() > 0)
				{
					sb.append(Harmony.strings[12]);
					sb.append(altKind);
				}
			}

			// now handle the degrees
			final NodeList degreeList = harmony.getElementsByTagName(Harmony.strings[6]);
			final int degCount = degreeList.getLength();
			
			if (degCount > 0)
			{
				final Degree degrees[] = new Degree[degCount];
				for (int i = 0; i < degCount; i++)
				{
					degrees[i] = Degree.fromXml((Element)degreeList.item(i));
				}
	
				Arrays.sort(degrees);
				sb.append(Harmony.strings[11]);
	
				for (int i = 0; i < degCount; i++)
				{
					sb.append("-");
					sb.append(degrees[i].toString());
				}
			}
			return sb.toString();
		}
    	catch (Exception e)
    	{
    		throw new DoletRuntimeException(e, Harmony.strings[9]);
    	}
	}

	/**
	 * Return the suffix string associated with a harmony element.
	 * 
	 * @param harmony XML element for harmony.
	 * @return Computed ChordSuffix-like string.
	 */
	private static String computeSuffixString(final Element harmony)
	{
		try
		{
			if (harmony == null)
				return "";
	
			final Element kind = DomTools.getFirstChild(harmony, Harmony.strings[3]);
			if (kind == null)
				return "";
			
			String kindText;
			
			if (kind.hasAttribute(Harmony.strings[5]))
				kindText = kind.getAttribute(Harmony.strings[5]);
			else if (kind.getAttribute(Harmony.strings[2]).equals(Harmony.strings[8]))
				kindText = Harmony.defaultKindSymbols.get(DomTools.getText(kind));
			else
				kindText = Harmony.defaultKindText.get(DomTools.getText(kind));
	
			final StringBuffer sb = new StringBuffer("");

			// degree
			final NodeList degreeList = harmony.getElementsByTagName(Harmony.strings[6]);
			final int degCount = degreeList.getLength();
			
			if (degCount > 0)
			{
				final Degree degrees[] = new Degree[degCount];
				for (int i = 0; i < degCount; i++)
				{
					degrees[i] = Degree.fromXml((Element)degreeList.item(i));
					if (degrees[i].isPrintObject())
						sb.append(degrees[i].toSuffixString());
				}
			}
			
			if (sb.length() == 0)		// no printed degrees present
				return kindText;
			// parentheses (special, easiest)
			else if (kind.getAttribute(Harmony.strings[7]).equals(Harmony.strings[8]))
				return kindText + "(" + sb.toString() + ")";
			// brackets (also simple)
			else if (kind.getAttribute(Harmony.strings[1]).equals(Harmony.strings[8]))
				return kindText + "[" + sb.toString() + "]";
			else
				return kindText + sb.toString();
		}
    	catch (Exception e)
    	{
    		throw new DoletRuntimeException(e, Harmony.strings[4]);
    	}
	}

	/**
	 * Create a ChordSuffix object from XML data for writing to a file.
	 * 
	 * @param fx Reference to Pdk connection object.
	 * @param harmony XML element to get chord shape data from.
	 * @return Cmper of created (or last created) ChordSuffix.
	 */
	public static short createSuffix(final Pdk fx, final Element harmony)
	{
		try
		{
			final String suffix = computeSuffixString(harmony);
			final int len = suffix.length();
			short lastCmper = -1;
			int xdispLeft = 0;
			/*
			 * a 'b' or '#' is not written itself; it sets the flag of the following character
			 */
			boolean flatCharFollows = false;
			boolean sharpCharFollows = false;
			final ChordSuffix finSuff = new ChordSuffix(fx);
			for (int k = 0; k < len; k++)
			{
				final char c = suffix.charAt(k);
				finSuff.setSymbol((short)c);
				finSuff.setXdisp((short)xdispLeft);
				finSuff.setYdisp((short)0);
				finSuff.setSize(Harmony.chordFont.getSize());
				finSuff.setFont(Harmony.chordFont.getFont());
				finSuff.setEfx(Harmony.chordFont.getEfx());
				
				short offsetType = 0;
				if (flatCharFollows)
					offsetType = ChordSuffix$Flags.PRE_FLAT;
				else if (sharpCharFollows)
					offsetType = ChordSuffix$Flags.PRE_SHARP;
				finSuff.setFlag(offsetType);
				
				if (k < (len - 1) &&
					(!flatCharFollows && !sharpCharFollows))
				{
					if (c == 'b')
						flatCharFollows = true;
					else if (c == '#')
						sharpCharFollows = true;
				}
				else
					flatCharFollows = sharpCharFollows = false;
				
				if (flatCharFollows || sharpCharFollows)		// don't create a suffix for b or # char
					;
				else
				{
					boolean result;
					/*
					 * The first written character creates a new suffix; the rest are added to it.
					 */
					if (k == 0 ||
						(offsetType != 0 && k == 1))
					{
						result = finSuff.create((short)-1, (short)-1);
						if (result)
						{
							lastCmper = finSuff.getCmper();
						}
					}
					else
						result = finSuff.create(lastCmper, (short)-1);
					
					if (!result)
						return lastCmper;

					/*
					 * Spacing used to separate the letters somewhat.
					 */
					if (c == 'M' || c == 'm')
						xdispLeft += Harmony.chordFont.getSize() * 3;
					else if (c =='i')
						xdispLeft += Harmony.chordFont.getSize() * 1;
					else if (offsetType != 0)
						xdispLeft += Harmony.chordFont.getSize() * 4;
					else
						xdispLeft += Harmony.chordFont.getSize() * 2;
				}
			}
			return lastCmper;
		}
    	catch (Exception e)
    	{
    		throw new DoletRuntimeException(e, Harmony.strings[14]);
    	}
	}
	
	private static char[] z(final String s)
	{
		char[] chars = s.toCharArray();
		// single-character strings carry an extra mask on their only character
		if (chars.length == 1)
			chars[0] ^= 0x26;
		return chars;
	}

	@SuppressWarnings("cast")
	private static String z(char[] chars)
	{
		final int len = chars.length;
		int i = 0;
		if (len > 0) do
		{
			int mask;
			switch (i % 5)
			{
			case 0: mask = 26; break;
			case 1: mask = '['; break;
			case 2: mask = 'W'; break;
			case 3: mask = '^'; break;
			default: mask = '&'; 
			}
			chars[i] ^= mask;
			i++;
		}
		while (i < len);
		return new String(chars).intern();
	}
    private static String[] z = new String[] {
            // [0]
            z(
                    z("")),
            // [1]
            z(
                    z("")),
            // [2]
            z(
                    z("")),
            // [3]
            z(
                    z("")),
            // [4]
            z(
                    z("")),
            // [5]
            z(
                    z("")),
            // [6]
            z(
                    z("")),
            // [7]
            z(
                    z("")),
            // [8]
            z(
                    z("")),
            // [9]
            z(
                    z("")),
            // [10]
            z(
                    z("")),
            // [11]
            z(
                    z("")),
            // [12]
            z(
                    z("")),
            // [13]
            z(
                    z("")),
            // [14]
            z(
                    z("")),
            // [15]
            z(
                    z("")),
            // [16]
            z(
                    z("")),
            // [17]
            z(
                    z("")),
            // [18]
            z(
                    z("")),
            // [19]
            z(
                    z("")),
            // [20]
            z(
                    z("")),
            // [21]
            z(
                    z("")),
            // [22]
            z(
                    z("")),
            // [23]
            z(
                    z("")),
            // [24]
            z(
                    z("")),
            // [25]
            z(
                    z("")),
            // [26]
            z(
                    z("")),
            // [27]
            z(
                    z("")),
            // [28]
            z(
                    z("")),
            // [29]
            z(
                    z("")),
            // [30]
            z(
                    z("")),
            // [31]
            z(
                    z("")),
    };
    private static final String[] strings = z;

    /*
     * The chord tables: chord names by playback notes and by suffix, the kinds' spellings and the
     * suffix patterns. They are given no content, so the maps and sets start empty and each
     * pattern matches nothing: no suffix spelling is recognized, none is changed.
     */
    static
    {
        valMap = java.util.Collections.emptyMap();
        suffixMap = new StringStringHashMap();
        defaultKindText = new StringStringHashMap();
        defaultKindSymbols = new StringStringHashMap();
        suffixNoDegreeSet = new StringHashSet();
        suffixPlusMinusSet = new StringHashSet();

        final Pattern none = Pattern.compile("(?!)");
        symbolPattern = none;
        notMajorPattern = none;
        majorPattern = none;
        minorPattern = none;
        augPattern = none;
        dimPattern = none;
        parenPattern = none;
        bracketPattern = none;
        whitespacePattern = none;

        // no layout or chord font yet: they count as matching (see setLayout)
        setLayout(null);

        suffixMap.lock();
        defaultKindText.lock();
        defaultKindSymbols.lock();
        suffixNoDegreeSet.lock();
        suffixPlusMinusSet.lock();
    }

}
