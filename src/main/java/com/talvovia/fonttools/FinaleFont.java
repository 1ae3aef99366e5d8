package com.talvovia.fonttools;

import com.talvovia.util.IntStringHashMap;
import com.talvovia.util.StringHashSet;
import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;

/**
 * FinaleFont is an abstract representation of the fonts
 * used by the Finale music notation editor.
 */
public abstract class FinaleFont {
	
	protected final IntStringHashMap names = new IntStringHashMap();
	protected final IntStringHashMap parents = new IntStringHashMap();
	protected final StringIntHashMap symbols = new StringIntHashMap();
	protected final IntStringHashMap noteheadNames = new IntStringHashMap();
	protected final IntStringHashMap noteheadFilled = new IntStringHashMap();
	protected final StringIntHashMap noteheadOpen = new StringIntHashMap();
	protected final StringIntHashMap noteheadClosed = new StringIntHashMap();
	
	protected final static StringHashSet musicFonts = new StringHashSet();
	protected final static StringHashSet builtinMusicFonts = new StringHashSet();
	protected final static StringHashSet handwrittenFonts = new StringHashSet();
	protected final static StringHashSet musicTextFonts = new StringHashSet();
	protected final static StringHashSet percussionFonts = new StringHashSet();
	protected final static StringHashSet chordFonts = new StringHashSet();
	protected final static StringHashSet specialFonts = new StringHashSet();
	protected final static StringHashSet textFonts = new StringHashSet();
	protected final static StringHashSet asciiOnlyFonts = new StringHashSet();
	protected final static StringHashSet standardFonts = new StringHashSet();
	
	// To match up certain percussion and text fonts.
  protected final static StringStringHashMap matchPercFonts;
  
  /**
   * Does this font have a name for the character passed?
   *
   * @return true if there is a name, false if not.
   */
  public boolean hasName(char c) {
    return names.containsKey(c);
  }
  
  /**
   * Get a name for a given character in this font.
   *
   * @return a String containing the name of character.
   */

    	
	public String getName(char c) {
	  return names.get(c);
	}

  /**
   * Get the parent name for a given character in this font.
   *
   * @return a String containing the parent name of character.
   */

    	
	public String getParent(char c) {
	  return parents.get(c);
	}
	
  /**
   * Does this font have a symbol for the name passed?
   *
   * @return true if there is a such a character number for it.
   */
  
  public boolean hasSymbol(String valueName) {
    return symbols.containsKey(valueName);
  }

  public char getSymbol(String valueName) {
    return (char) symbols.get(valueName);
  }
  
	/**
	 * Get the name of the note head given a char id.
	 *
	 * @param noteheadChar The character for the notehead.
	 *
	 * @return A String with the notehead name.
	 */
  public String getNoteheadName(char noteheadChar) {
    return noteheadNames.get(noteheadChar);
  }
  
  public String getNoteheadFilled(char noteheadChar) {
    return noteheadFilled.get(noteheadChar);
  }


	/**
	 * Get character number given a notehead name.
	 *
	 * @param noteheadName The name of the notehead.
	 *
	 * @return The notehead character.
	 */
  public char getNoteheadClosed(String noteheadName) {
    return (char) noteheadClosed.get(noteheadName);
  }
  public char getNoteheadOpen(String noteheadName) {
    return (char) noteheadOpen.get(noteheadName);
  }

	/**
	 * Get character number given a notehead name.
	 *
	 * @param noteheadName The name of the notehead.
	 * @param closed use the closed notehead if true, otherwise the open one.
	 *
	 * @return The notehead character.
	 */
  public char getNotehead(String noteheadName, boolean closed) {
    return closed ? (char) noteheadClosed.get(noteheadName) :
    							(char) noteheadOpen.get(noteheadName);
  }

	
  /**
   * Factory for finding New general font types.
   * 
   * @see MusicTextFont
   * @see PercussionFont
   * @see ChordFont
   * @see TextFont
   * @see SpecialFont
   * @see MusicFont
   *
   * 
   * @param font the given font name.
   * @param useDefaultMusicFont use a music font as the default if true, otherwise a text font if false.
   * 
   * @return a FinaleFont for the given name, or null if this is a chord font.
   */
  
  public static FinaleFont findFont(String font, boolean useDefaultMusicFont) {
   
    try {
   
      if (musicFonts.contains(font)) {
        
        return MusicFont.getFont(font);
      
      } else if (musicTextFonts.contains(font)){
        
        return MusicTextFont.getFont(font);
      
      } else if (percussionFonts.contains(font)) {
      
      	return PercussionFont.getFont(font);
    	
    	} else if (textFonts.contains(font)) {
    	  
    	  return TextFont.getFont(font);
    	  
    	} else if (chordFonts.contains(font)) {
    	  
    	  return ChordFont.getFont(font);
    	  
      } else if (specialFonts.contains(font)) {
      	
        return SpecialFont.getFont(font);

      } else {
        
        if (useDefaultMusicFont)
          
          return MusicFont.getFont(font);
        
        else return TextFont.getFont(font);
        
      }
    } catch (Exception t) {
      
      throw new FinaleFontRuntimeException(t, fontStrings[0]);
      
    }
  }

  /**
   * Is this font name a Standard music font?
   *
   * @see MusicFont
   *
   * @param font The font name.
   *
   * @return True if it is, False if not.
   */	
  public static boolean isStandardFont(String font) {
    return standardFonts.contains(font);
  }

  /**
   * Is this font name one of the internal
   * Music Fonts?
   *
   * @param font The font name.
   *
   * @return True if it is, False if not.
   */	
  public static boolean isBuiltinMusicFont(String font) {
    return builtinMusicFonts.contains(font);
  }
  
      
  /**
   * Is this font name a Music Font?
   *
   *
   * @param font The font name.
   *
   * @return True if it is, False if not.
   */	
  public static boolean isMusicFont(String font) {
    return musicFonts.contains(font);
  }  
  
  /**
   * Is this font name one of the Text Music Fonts?
   *
   * @param font The font name.
   *
   * @return True if it is, False if not.
   */	
  public static boolean isMusicTextFont(String font) {
    return musicTextFonts.contains(font);
  }

  /**
   * Is this font name a Percussion Music Font?
   *
   * @param font The font name.
   *
   * @return True if it is, False if not.
   */	
  public static boolean isPercussionFont(String font) {
    return percussionFonts.contains(font);
  } 
  
   /**
   * Is this font name a Chord Font?
   *
   * @param font The font name.
   *
   * @return True if it is, False if not.
   */	
  public static boolean isChordFont(String font) {
    return chordFonts.contains(font);
  }

   /**
   * Is this font name a Special Music Font?
   *
   * @param font The font name.
   *
   * @return True if it is, False if not.
   */
  public static boolean isSpecialFont(String font) {
    return specialFonts.contains(font);
  }
  
  
   /**
   * Is this font name a TextFont?
   *
   * @param font The font name.
   *
   * @return True if it is, False if not.
   */
  public static boolean isTextFont(String font) {
    return textFonts.contains(font);
  }
  
  /**
   * Is this font name an ASCII only font?
   *
   * @param font The font name.
   *
   * @return True if it is, False if not.
   */
  public static boolean isAsciiOnlyFont(String font) {
    return asciiOnlyFonts.contains(font);
  }
  
  /**
   * Is this font name a handwritten font?
   *
   * @param font The font name.
   *
   * @return True if it is, False if not.
   */
  public static boolean isHandwrittenFont(String font) {
    return handwrittenFonts.contains(font);
  }

  /**
   * Mapping from Finale percussion fonts to text fonts.
   *
   * @param percFont The font name of he percussion font.
   *
   * @return The text font name to display this font as.
   */
   	
  public static String matchingPercussionFont(String percFont) {
    return matchPercFonts.get(percFont);
  }
  
  public static int counter = 0;

	private static String[] fontStrings;


static {
  

  fontStrings = 
    new String[] {
    /* 0 */ fromCharKey(toCharKey("")),
    /* 1 */ fromCharKey(toCharKey(""))
  };

  matchPercFonts = new StringStringHashMap(fontStrings[1]);

 	// Music fonts
 	
 	musicFonts.add(fromCharKey(toCharKey("")));
 	musicFonts.add(fromCharKey(toCharKey("")));
 	musicFonts.add(fromCharKey(toCharKey("")));
 	musicFonts.add(fromCharKey(toCharKey("")));
 	musicFonts.add(fromCharKey(toCharKey("")));
 	musicFonts.add(fromCharKey(toCharKey("")));
 	musicFonts.add(fromCharKey(toCharKey("")));
 	musicFonts.add(fromCharKey(toCharKey("")));
 	musicFonts.add(fromCharKey(toCharKey("")));
 	musicFonts.lock();
 	
 	// Builtin Finale fonts.
 	builtinMusicFonts.add(fromCharKey(toCharKey("")));
 	builtinMusicFonts.add(fromCharKey(toCharKey("")));
 	builtinMusicFonts.add(fromCharKey(toCharKey("")));
 	builtinMusicFonts.add(fromCharKey(toCharKey("")));
 	builtinMusicFonts.add(fromCharKey(toCharKey("")));
 	builtinMusicFonts.lock();
 	
 	// Handwritten fonts.
 	handwrittenFonts.add(fromCharKey(toCharKey("")));
 	handwrittenFonts.lock();
 	
 	// Text fonts for music symbols.
 	musicTextFonts.add(fromCharKey(toCharKey("")));
 	musicTextFonts.add(fromCharKey(toCharKey("")));
 	musicTextFonts.add(fromCharKey(toCharKey("")));
  musicFonts.lock();															

 	// Text fonts.
 	textFonts.add(fromCharKey(toCharKey("")));
  textFonts.add(fromCharKey(toCharKey("")));
 	textFonts.add(fromCharKey(toCharKey("")));
 	textFonts.add(fromCharKey(toCharKey("")));
 	textFonts.add(fromCharKey(toCharKey("")));
 	textFonts.add(fromCharKey(toCharKey("")));
 	textFonts.lock();
 	
 	// Text fonts which have ASCII encodings only (not Unicode).
 	asciiOnlyFonts.add(fromCharKey(toCharKey("")));
 	asciiOnlyFonts.add(fromCharKey(toCharKey("")));
 	asciiOnlyFonts.lock();
 	
 	// Supported percussion fonts.
 	
 	percussionFonts.add(fromCharKey(toCharKey("")));
 	percussionFonts.add(fromCharKey(toCharKey("")));
 	percussionFonts.add(fontStrings[1]);
 	percussionFonts.add(fromCharKey(toCharKey("")));
 	percussionFonts.lock();
 	
 	// Chord fonts
 	chordFonts.add(fromCharKey(toCharKey("")));
 	chordFonts.lock();
 	
 	// Special fonts.
 	
 	specialFonts.add(fromCharKey(toCharKey("")));
 	specialFonts.add(fromCharKey(toCharKey("")));
 	specialFonts.add(fromCharKey(toCharKey("")));
 	specialFonts.add(fromCharKey(toCharKey("")));
 	specialFonts.lock();
 	
 	// Standard fonts
 	
 	standardFonts.add(fromCharKey(toCharKey("")));
 	standardFonts.add(fromCharKey(toCharKey("")));
 	standardFonts.add(fromCharKey(toCharKey("")));
 	standardFonts.add(fromCharKey(toCharKey("")));
 	standardFonts.add(fromCharKey(toCharKey("")));
 	standardFonts.add(fromCharKey(toCharKey("")));
 	standardFonts.add(fromCharKey(toCharKey("")));
 	standardFonts.add(fromCharKey(toCharKey("")));
 	standardFonts.add(fromCharKey(toCharKey("")));
 	standardFonts.add(fromCharKey(toCharKey("")));
 	standardFonts.add(fromCharKey(toCharKey("")));
 	standardFonts.add(fromCharKey(toCharKey("")));
 	standardFonts.add(fontStrings[1]);
 	standardFonts.add(fromCharKey(toCharKey("")));
 	standardFonts.add(fromCharKey(toCharKey("")));
 	

 
 	matchPercFonts.put(fromCharKey(toCharKey("")),fromCharKey(toCharKey("")));
 	matchPercFonts.put(fromCharKey(toCharKey("")),fromCharKey(toCharKey("")));
 	matchPercFonts.put(fromCharKey(toCharKey("")),fromCharKey(toCharKey("")));
 	matchPercFonts.put(fromCharKey(toCharKey("")),fromCharKey(toCharKey("")));
 	matchPercFonts.put(fromCharKey(toCharKey("")),fromCharKey(toCharKey("")));
 	matchPercFonts.put(fromCharKey(toCharKey("")),fromCharKey(toCharKey("")));
 	matchPercFonts.put(fromCharKey(toCharKey("")),fontStrings[1]);
 	matchPercFonts.put(fromCharKey(toCharKey("")),fontStrings[1]);
 	matchPercFonts.lock();

}

  private static char[] toCharKey(String value) {
	char[] arr = value.toCharArray();
	if (arr.length < 2) {
		if (arr.length == 0) return arr;
		arr[0] = (char)((int)arr[0] ^ (int)'=');
	}
	return arr;
  }

  // Decodes an encoded string constant.
   private static String fromCharKey(char[] arr) {
	for (int i1 = 0; i1 < arr.length; i1++) {
		arr[i1] = (char)((int)arr[i1] ^ (char)((int) ((i1 % 5 == 0 ? ']' : (i1 % 5 == 1 ? 'E' : (i1 % 5 == 2 ? 4 : (i1 % 5 == 3 ? 14 : '=')))))));
	}
	return new String(arr).intern();
  }
}
