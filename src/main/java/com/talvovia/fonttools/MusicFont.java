/*
 * Resolves a Finale music font face name to a shared MusicFont instance and caches the result per
 * name in fontMappings, so repeated lookups return the same object. Names in the inherited
 * musicFonts set are compared with entries of fontNames to pick a specific subclass singleton, and
 * other names fall back to GenericMusicFont. A separate table maps symbol names to preferred font
 * names. Any exception during lookup is rethrown as FinaleFontRuntimeException.
 */
package com.talvovia.fonttools;

import com.talvovia.util.StringStringHashMap;

import java.util.HashMap;

/**
 * A MusicFont is a generic interface to a Finale
 * Music Font.
 */
public abstract class MusicFont extends FinaleFont {
	
	// Cache of loaded fonts.
	
	private static final HashMap fontMappings = new HashMap();
		
  // map of symbol names to preferred font names.
  private static final StringStringHashMap preferredFont = new StringStringHashMap();

  /**
   * Public static counter that FinaleFontRuntimeException reads and updates when it formats its
   * message and string forms.
   */
  public static int counter;

	/**
	 * Static initializers run in textual order, so this array is built before the static block
	 * below reads fontNames[1] and fontNames[2].
	 */
	private static String[] fontNames = new String[] {
      /* 0 */ fromCharKey(toCharKey("")),
      /* 1 */ fromCharKey(toCharKey("")),
      /* 2 */ fromCharKey(toCharKey("")),
      /* 3 */ fromCharKey(toCharKey("")),
      /* 4 */ fromCharKey(toCharKey("")),
      /* 5 */ fromCharKey(toCharKey("")),
      /* 6 */ fromCharKey(toCharKey("")),
      /* 7 */ fromCharKey(toCharKey("")),
      /* 8 */ fromCharKey(toCharKey(""))
    };


static {
 
  // Every symbol put in this block maps to fontNames[1] except the last one, which maps to
  // fontNames[2].
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[1]);
  preferredFont.put(fromCharKey(toCharKey("")),fontNames[2]);
  // Called only after every put, so the table is complete before getPreferredForSymbol reads it.
  preferredFont.lock();
 
}

   
  /**
	 * Is this a known font?
	 * @param fontName the name of the font.
	 * 
	 * @return true if this is a font we can handle.
	 */
	public static boolean hasFont(String fontName) {
		// True for listed music fonts and for any name already cached. Because getFont caches even
		// unknown names under GenericMusicFont, a name that has been passed once to getFont
		// reports true here.
		return musicFonts.contains(fontName) || fontMappings.containsKey(fontName);
	}
	       
  /**
	 * Get the generic music font.
	 *
	 * @return the generic music font instance.
	 */

	public static MusicFont getGeneric() {
	  
	  return GenericMusicFont.getInstance();
	}
	
	  /**
	 * Get the name of the preferred font for a symbol.
	 *
	 * @param symbolName The symbol name.
	 *
	 * @return the preferred font name, if any.
	 */
  public static String getPreferredForSymbol(String symbolName) {
    return preferredFont.get(symbolName);
  }
       
  /**
	 * Get an instance of a font by name.
	 *
	 * @param fontName The font face name.
	 *
	 * @throws FinaleFontRuntimeException If anything goes wrong.
	 */

	public static MusicFont getFont(String fontName) {
	  
	  try {
	    
	    // A cache hit returns the stored instance at once and skips the name comparisons below.
	    if (fontMappings.containsKey(fontName))
	    
	    	return (MusicFont) fontMappings.get(fontName);
	    
	    else if (musicFonts.contains(fontName)) {
	      
	      // Either of these two names yields one Maestro instance. Both keys are cached together,
	      // so a later lookup by the other name also hits the cache.
	      if (fontName.equals(fontNames[8]) || fontName.equals(fontNames[0])) {
	      
					Maestro font = Maestro.getInstance();
					fontMappings.put(fontNames[8], font);
					fontMappings.put(fontNames[0], font);
					return font;    	

				} else if (fontName.equals(fontNames[1])) {
				  
	        Jazz font =  Jazz.getInstance();
					fontMappings.put(fontName, font);
	        return font;
	        
	      } else if (fontName.equals(fontNames[7])) {
	        
	        Petrucci font = Petrucci.getInstance();
	        fontMappings.put(fontName, font);
	        return font;
	      
	      } else if (fontName.equals(fontNames[2])) {
	        
	        EngraverFontSet font = EngraverFontSet.getInstance();
	        fontMappings.put(fontName, font);
	        return font;
	      
	      } else if (fontName.equals(fontNames[3])) {
	        
	        GoldenAgeMusic font = GoldenAgeMusic.getInstance();
	        fontMappings.put(fontName, font);
	        return font;
          
	      } else if (fontName.equals(fontNames[6])) {
	        
	        Kousaku font = Kousaku.getInstance();
	        fontMappings.put(fontName, font);
	        return font;
	        
	      } else if (fontName.equals(fontNames[5])) {
	        
	        Chaconne font = Chaconne.getInstance();
	        fontMappings.put(fontName, font);
	        return font;
			
				} else {
				  
					GenericMusicFont font = GenericMusicFont.getInstance();
					fontMappings.put(fontName, font);
					return font;
				}
				    		
		} else {
		  
		  	// Names outside musicFonts also get GenericMusicFont, cached under that exact name.
		  	GenericMusicFont font = GenericMusicFont.getInstance();
				fontMappings.put(fontName, font);
				return font;
		}
	  	  
    } catch (Exception t) {
      
      // fontNames[4] becomes the exception source. If t is itself a FinaleFontRuntimeException,
      // its constructor keeps t's own source instead.
      throw new FinaleFontRuntimeException(t, fontNames[4]);
      
    }
	}
	
   /**
    * Empty arrays return unchanged, a single char is XORed with 2, and arrays of two or more chars
    * pass through untouched before fromCharKey.
    */
   private static char[] toCharKey(String value) {
		char arr[] = value.toCharArray();
		if (arr.length < 2) {
			if (arr.length == 0) 
				 return arr;
			arr[0] = (char)((int)arr[0] ^ (int)2);
		}
		return arr;
	  }
  

  // Decodes an encoded string constant.
	  private static String fromCharKey(char[] arr) {
		// Each char is XORed in place with a key chosen by index mod 5: 'q', 'j', ' ', 'X', then
		// 2. For example, index 7 gives 7 mod 5 = 2 and uses ' '. A one-char input is XORed with 2
		// in toCharKey and then with 'q' here.
		for (int i1 = 0; i1 < arr.length; i1++) {
			arr[i1] = (char)((int)arr[i1] ^
			 (char)((int) ((i1 % 5 == 0 ? 'q' : (i1 % 5 == 1 ? 'j' : (i1 % 5 == 2 ? ' ' : (i1 % 5 == 3 ? 'X' : 2)))))));
		}
		// Interning makes equal decoded names share one String instance.
		return new String(arr).intern();
	  }
}
