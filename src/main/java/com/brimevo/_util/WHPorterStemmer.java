package com.brimevo._util;

import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSLog;

import java.io.StringReader;

/**
 * PorterStemmer
 * 
 * A wrapper around a Java implementation of Porter's stemming algorithm.
 * Runs of letters are lowercased and stemmed; any other character is treated
 * as a word separator, so apostrophes and the like are not handled.
 */
public class WHPorterStemmer {
	
	static public String stemmedString(String inputString) {
    	try {
    		// Only the first 500 letters of a word are stemmed. Later letters overwrite the spare
    		// slot w[500] and are dropped.
    		char[] w = new char[501];
    		Stemmer s = new Stemmer();
    		
    		StringBuffer stemmedString = new StringBuffer("");
    		
    		StringReader in = new StringReader(inputString);
    		
    		while (true) {  
				int ch = in.read();
				// At end of input, read returns -1, and (char) -1 is not a letter. Non-letters
				// before a word are dropped, so "Cats,  dogs" keeps the comma but loses both
				// spaces.
				if (Character.isLetter((char) ch)) {
					int j = 0;
					while (true) {  
					ch = Character.toLowerCase((char) ch);
					w[j] = (char) ch;
					if (j < 500) j++;
					ch = in.read();
					if (!Character.isLetter((char) ch)) {
						for (int c = 0; c < j; c++) s.add(w[c]);

						s.stem();
						stemmedString.append(s.toString());
						// keep the separator that ended the word
						if (ch > 0) stemmedString.append((char) ch);
						break;
					}
				}
			} 
			if (ch < 0) break;
		} 
		
		// Trimming removes a trailing separator such as a final space or newline.
		return stemmedString.toString().trim();
    		
    	} catch (Exception e) {
    		String msg = "WHPorterStemmer.stemmedString() - Exception: ";
    		if (NSLog.debugLoggingAllowedForLevelAndGroups(
                    NSLog.DebugLevelCritical, 1125899906842624L)) {
    			NSLog.err.appendln(msg + e.getMessage());
    			if (NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical) {
    				NSLog.debug.appendln(msg + e);
    			}
    		}
    		throw new NSForwardException(e, msg);
    	}
	}   	
}
