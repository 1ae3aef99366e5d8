/*
 * Wraps a failure raised while resolving a font, together with a source string, and builds its
 * text from a localized resource-bundle pattern filled with that source and the cause. Nested
 * wrapping is flattened when the exception is built, so the innermost source and cause survive.
 */
package com.talvovia.fonttools;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A runtime exception used by the font classes.
 */
class FinaleFontRuntimeException extends RuntimeException {
	
  private final Throwable cause;
  
  private final String source;
  
	public FinaleFontRuntimeException(Throwable cause, String source) {
	  
	  // When one of these wraps another, as when FinaleFont.findFont rewraps the exception thrown
	  // by MusicFont.getFont, the inner source and cause are kept and the outer source is dropped.
	  if (cause instanceof FinaleFontRuntimeException) {
	    
	    FinaleFontRuntimeException t = (FinaleFontRuntimeException) cause;
	    
	    this.source = t.getSource();
	    
	    this.cause = t.getCause();
	    
	  } else {
	  
	  this.source = source;
	  
	  this.cause = cause;
	  
	 }
	}
	
	
	public Throwable getCause() {
	  return cause;
	}
	
	
	public String getSource() {
	  return source;
	}
	
	
	public String getMessage() {

		int count = MusicFont.counter;
		// The bundle base name is strings[1] and the key is strings[0]; {0} receives source and
		// {1} the cause's message, so cause must be non-null here.
		String s = MessageFormat.format(ResourceBundle.getBundle(
		  strings[1],Locale.getDefault()).getString(strings[0]), 
		     							new Object[] {source, cause.getMessage()});
			if (FinaleFont.counter != 0) MusicFont.counter = count + 1;
			return s;
		
	}
	
	
	public String toString() {
		int count = MusicFont.counter;
		
		String s = 
			  MessageFormat.format(ResourceBundle.getBundle(
			  strings[1],Locale.getDefault()).getString(strings[0]), 
			  					   new Object[] {source, cause.toString()});
		
		if (count != 0) FinaleFont.counter++;
		return s;
	}
	
	private static String[] strings;

	static {
    strings = 
      new String[] {
			/* 0 */ fromCharKey("".toCharArray()),
			/* 1 */ fromCharKey("".toCharArray())
    };		 
	}
	

	// Decodes an encoded string constant.
	 private static String fromCharKey(char[] arr) {
		// Each char is XORed in place with a key chosen by index mod 5, cycling through 'b', 'N',
		// 's', 'Y' and 'x'.
		for (int i1 = 0; i1 < arr.length; i1++) {
			arr[i1] = (char)((int)arr[i1] ^
			 	(char)((int) ((i1 % 5 == 0 ? 'b' : (i1 % 5 == 1 ? 'N' : (i1 % 5 == 2 ? 's' : (i1 % 5 == 3 ? 'Y' : 'x')))))));
		}
		return new String(arr).intern();
	  }


}
