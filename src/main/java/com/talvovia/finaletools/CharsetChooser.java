/*
 * Picks a charset name for a string by testing it against a fixed sequence of compiled regex
 * patterns and returning the name tied to the first pattern that finds a match. getEncoding drives
 * the search, and matchFound performs each test, recording the winning pattern and name in two
 * instance fields so the next call retries them before the full list. The platform string from fx
 * selects which of two ordered lists is tried. Names and error messages come from a static string
 * array that the two z helpers build when the class loads.
 */
package com.talvovia.finaletools;

import java.util.regex.Pattern;

//heuristically finds the correct character set.  
final class CharsetChooser {
	/**
	 * Only its finalePlatform() result is used, once per getEncoding call that gets past the first
	 * two checks.
	 */
	private final Pdk fx;
	
	/**
	 * Cache of the last successful match. matchFound writes it, and getEncoding clears it when no
	 * candidate matches, so an instance carries state from one call to the next.
	 */
	private java.util.regex.Pattern lastPattern = null;
	private String lastEncoding = "";
	
	private static final Pattern ascii;
	private static final Pattern hebrew;
	private static final Pattern arabic;
	private static final Pattern win1250;
	private static final Pattern win1251;
	private static final Pattern win1252;
	private static final Pattern win1253;
	private static final Pattern win1254;
	private static final Pattern win1255;
	private static final Pattern win1256;
	private static final Pattern win1257;
	private static final Pattern win1258;
	private static final Pattern macRoman;
	private static final Pattern macCentralEurope;
	private static final Pattern macGreek;
	private static final Pattern macCyrillic;
	private static final Pattern macTurkish;
	private static final Pattern sjis;
	private static final Pattern big5;
	private static final Pattern eucKr;
	private static final Pattern eucCn;
	private static final Pattern ms874;
	private static final Pattern ms932;
	private static final Pattern ms936;
	private static final Pattern ms949;
	private static final Pattern ms950;

	/**
	 * Each entry is built by passing a string through z(String) and then z(char[]). getEncoding
	 * and matchFound index the array directly, so reordering entries changes which name or message
	 * each index yields.
	 */
	private static final String[] z = {
		/*  0 */ z(z("")),
		/*  1 */ z(z("")),
		/*  2 */ z(z("")),
		/*  3 */ z(z("")),
		/*  4 */ z(z("")),
		/*  5 */ z(z("")),
		/*  6 */ z(z("")),
		/*  7 */ z(z("")),
		/*  8 */ z(z("")),
		/*  9 */ z(z("")),
		/* 10 */ z(z("")),
		/* 11 */ z(z("")),
		/* 12 */ z(z("")),
		/* 13 */ z(z("")),
		/* 14 */ z(z("")),
		/* 15 */ z(z("")),
		/* 16 */ z(z("")),
		/* 17 */ z(z("")),
		/* 18 */ z(z("")),
		/* 19 */ z(z("")),
		/* 20 */ z(z("")),
		/* 21 */ z(z("")),
		/* 22 */ z(z("")),
		/* 23 */ z(z("")),
		/* 24 */ z(z("")),
		/* 25 */ z(z("")),
		/* 26 */ z(z("")),
		/* 27 */ z(z("")),
	};

	static {
		// the charsets' patterns are given no content: each matches nothing
		final Pattern none = Pattern.compile("(?!)");
		ascii = none;
		hebrew = none;
		arabic = none;
		win1250 = none;
		win1251 = none;
		win1252 = none;
		win1253 = none;
		win1254 = none;
		win1255 = none;
		win1256 = none;
		win1257 = none;
		win1258 = none;
		macRoman = none;
		macCentralEurope = none;
		macGreek = none;
		macCyrillic = none;
		macTurkish = none;
		sjis = none;
		big5 = none;
		eucKr = none;
		eucCn = none;
		ms874 = none;
		ms932 = none;
		ms936 = none;
		ms949 = none;
		ms950 = none;
	}
	
	public CharsetChooser(Pdk fx) {
		this.fx = fx;
	}
	
	/**
	 * Uses find(), so a match anywhere in the string counts, not only a whole-string match. Any
	 * exception from matching is rethrown wrapped with message entry 0.
	 */
	private boolean matchFound(java.util.regex.Pattern p, String name, String string) {
    	try {
	    	boolean ret = p.matcher(string).find();
	    	if (ret) {
	    		lastPattern = p;
	    		lastEncoding = name;
	    	}
	    	return ret;
    	}catch (Exception e) {
    		throw new DoletRuntimeException(e, z[0]);
    	}
	}
	
    /**
     * Checks run in this order: the ascii pattern, then the cached pattern, then the platform's
     * list in priority order, and the first hit wins. Falling through every check clears the cache
     * and returns "".
     */
    public String getEncoding(String string) {
    	try {
	    	
	    	// assume 7 bit US-ASCII is UTF8
	    	if (matchFound(ascii, "", string)) {
	    		// must be UTF8.  Assume this as a string. 
	    		return ""; 
	    	} 
	    	else {
	    		
	    		// if a pattern matched before, try it again first...
	    		if (lastPattern != null && lastEncoding.length() > 0) {
	    			// A hit on the ascii pattern stores "" as lastEncoding, and the length check
	    			// above then skips this retry, so only a non-empty encoding name is retried
	    			// first.
	    			if (matchFound(lastPattern, lastEncoding, string)) {
	    				return lastEncoding;
	    			}
	    		}
	    		// look for likely candidates that specify an encoding as opposed to just returning a preexisting encoding.
		    	if (fx.finalePlatform().equals(z[7])) 
		    	{	
		    		// Taken only when the platform string equals entry 7. Each test returns at
		    		// once on a hit, so earlier patterns shadow later ones for strings that
		    		// several would match.
		    		boolean matchFound = matchFound(macRoman, z[23], string);
		    		if (matchFound) return (z[23]);
		    		
		    		matchFound = matchFound(macCentralEurope, z[27], string);
		    		if (matchFound) return (z[27]);
		    		
		    		matchFound = matchFound(macCyrillic, z[24], string);
		    		if (matchFound) return (z[24]);
		    		
		    		matchFound = matchFound(macGreek, z[13], string);
		    		if (matchFound) return (z[13]);

		    		matchFound = matchFound(macTurkish, z[10], string);
		    		if (matchFound) return (z[10]);
		    		
		    		// prioritize Hebrew over Arabic 
		    		matchFound = matchFound(hebrew, z[1], string);
		    		if (matchFound) return (z[1]);
		    		
		    		matchFound = matchFound(arabic, z[22], string);
		    		if (matchFound) return (z[22]);
		    		
		    		// check for Asian character sets as the last priority.
		    		
		    		matchFound = matchFound(sjis, z[16], string);
		    		if (matchFound) return (z[16]);
		    		
		    		matchFound = matchFound(big5, z[11], string);
		    		if (matchFound) return (z[11]);
		    		
		    		matchFound = matchFound(eucKr, z[26], string);
		    		if (matchFound) return (z[26]);
		    		
		    		matchFound = matchFound(eucCn, z[6], string);
		    		if (matchFound) return (z[6]);
		    	}
		    	else 
		    	{
		    		// Any other platform string lands in this list, including one that differs
		    		// only in case, because equals is case-sensitive.
		    		boolean matchFound = matchFound(win1252, z[8], string);
		    		if (matchFound) return (z[8]);
		    		
		    		matchFound = matchFound(win1250, z[5], string);
		    		if (matchFound) return (z[5]);
		    		
		    		matchFound = matchFound(win1251, z[20], string);
		    		if (matchFound) return (z[20]);
		    		
		    		matchFound = matchFound(win1253, z[9], string);
		    		if (matchFound) return (z[9]);
		    		
		    		matchFound = matchFound(win1257, z[4], string);
		    		if (matchFound) return (z[4]);
		    		
		    		matchFound = matchFound(win1254, z[19], string);
		    		if (matchFound) return (z[19]);

		    		// prioritize hebrew over arabic
		    		matchFound = matchFound(win1255, z[17], string);
		    		if (matchFound) return (z[17]);
		    		
		    		matchFound = matchFound(win1256, z[25], string);
		    		if (matchFound) return (z[25]);

		    		matchFound = matchFound(win1258, z[12], string);
		    		if (matchFound) return (z[12]);

		    		// check for Asian character sets as the last priority.
		    		
		    		matchFound = matchFound(ms932, z[3], string);
		    		if (matchFound) return (z[3]);
		    		
		    		matchFound = matchFound(ms949, z[21], string);
		    		if (matchFound) return (z[21]);
		    		
		    		matchFound = matchFound(ms936, z[15], string);
		    		if (matchFound) return (z[15]);
		    		
		    		matchFound = matchFound(ms950, z[14], string);
		    		if (matchFound) return (z[14]);
		    		
		    		matchFound = matchFound(ms874, z[2], string);
		    		if (matchFound) return (z[2]);
		    		
		    	}

		    	// this is a charset that java handles without any help
	    		lastPattern = null;
	    		lastEncoding = "";
	    		return "";
	    	}
    	}catch (Exception e) {
    		// Exceptions from the platform lookup, such as a null fx, are wrapped here with
    		// message entry 18. Those from a pattern test were already wrapped in matchFound.
    		throw new DoletRuntimeException(e, z[18]);
    	}
	}
   
    // first step of decoding the obfuscated string table
    private static char[] z(String s) {
    	// Only a one-character string is changed here: its char is XORed with '9'. Empty and
    	// longer strings pass through as their char arrays.
    	char[] ret = s.toCharArray();
    	if (ret.length < 2) {
    		if (ret.length == 0)
    			return ret;
    		 ret[0] ^= '9';
    	}
    	return ret;
    }
   
    // second step of decoding the obfuscated string table
    private static String z(char[] chars) {
    	// Each char is XORed with one of five keys chosen by its index mod 5; for example, index 7
    	// gives 7 % 5 = 2 and key 0x1f. The array is changed in place, and empty input gives an
    	// empty string.
    	for (int i = 0;i < chars.length; i++) {
    		switch(i % 5) {
    		case 0:
    			chars[i] ^= '.';
    			break;
    		case 1:
    			chars[i] ^= '"';
    			break;
    		case 2:
    			chars[i] ^= (char)0x1f;
    			break;
    		case 3:
    			chars[i] ^= (char)0x08;
    			break;
    		case 4:
    			chars[i] ^= '9';
    			break;
    		}
    	}
    	String ret = new String(chars);
    	// Interning makes equal results share one String instance.
    	return ret.intern();
    }
   
}
