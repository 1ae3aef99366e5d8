package com.talvovia.fonttools;

import java.util.HashMap;

/**
 * A ChordFont is a generic interface to a Finale Chord Font.
 */
public abstract class ChordFont
						extends FinaleFont {
	
	// Cache of loaded fonts.
	
	private static final HashMap fontMappings = new HashMap();

  /**
   * Chord fonts are not supported yet.
   *
   * @param fontName The font face name.
   *
   * @return always null.
   */

	public static ChordFont getFont(String fontName) {    
	  return null;
	}
}
