/*
 * Resolves dot-separated key paths against a mutable copy of a starting dictionary, then stores
 * each non-null result back into that same copy under the joined path string. Later lookups of
 * that path return the stored value without walking. Explicit writes also go into the copy under
 * the path string, so a written path shadows one that would be computed. A walk starts at the copy
 * and reads each key through key-value coding, or by reflection on objects that have a
 * valueForKey(String) method. Detailed debug logging is switched on at class load by a system
 * property.
 */
package com.brimevo._util;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSLog;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;
import com.webobjects.foundation.NSSelector;

/**
 * WHLookupDictionary
 * 
 * A key-value compliant dictionary that will evaluate key path expressions
 * against a dictionary and caches the results by key path.
 */
public class WHLookupDictionary extends NSMutableDictionary implements NSKeyValueCoding {

	/**
	 * Holds the original entries, explicitly written paths and cached results together, keyed by
	 * joined path strings.
	 */
	private NSMutableDictionary _cache;
	/**
	 * Used only for objects that do not implement NSKeyValueCoding but still have a public
	 * valueForKey(String).
	 */
	private static NSSelector VALUE_FOR_KEY = new NSSelector("valueForKey", new Class[] {String.class});
	
	static {
		// When the property parses as true, the debug level is raised to at least detailed and
		// this class's debug group is enabled.
		if (NSPropertyListSerialization.booleanForString(
				System.getProperty("WHLookupDictionaryDebugEnabled"))) {

			// set the debug level all the way up
			if (NSLog.debug.allowedDebugLevel() < NSLog.DebugLevelDetailed) {
				NSLog.debug.setAllowedDebugLevel(NSLog.DebugLevelDetailed);
			}
			// enable the debug group used by this class
			NSLog.allowDebugLoggingForGroups(9007199254740992L);
		}	
	}
	
	/**
	 * Works on a clone, so later changes to aDict itself are not seen here.
	 */
	public WHLookupDictionary(NSDictionary aDict) {
	    // initialize the dictionary with the current state
	    _cache = aDict.mutableClone();
	}
	
	/**
	 * The key is stored as given, so a String key such as "a.b" is what valueForKeyPath("a.b")
	 * returns from the cache.
	 */
	public void setObjectForKey(Object value, Object key) {
	    _cache.setObjectForKey(value, key);
	}
	
	public void takeValueForKeyPath(Object value, String keyPath) {

		if (NSLog.debugLoggingAllowedForLevelAndGroups(
                NSLog.DebugLevelDetailed, 9007199254740992L)) {
			NSLog.debug.appendln(getClass().getName()
	                + " [" + Integer.toHexString(System.identityHashCode(this)) + "]"
	                + ".takeValueForKeyPath(\"" + value + "\", \"" + keyPath + "\")");
	                
		}
    		
	    // Locks on _cache, the same lock the cache read and store in valueForKeyPath take.
	    synchronized(_cache) {
	        _cache.setObjectForKey(value, keyPath);
	    }
	}

	public void takeValueForKeyPath(Object value, Object[] keyPathArray) {

	    // Nested arrays and non-strings are flattened first, e.g. {"a", NSArray("b","c"), 3}
	    // becomes "a.b.c.3".
	    String keyPath = keyPathFromKeyPathArray(keyPathArray);
	        
      	if (NSLog.debugLoggingAllowedForLevelAndGroups(
                NSLog.DebugLevelDetailed, 9007199254740992L)) {
        	NSLog.debug.appendln(getClass().getName()
                    + " [" + Integer.toHexString(System.identityHashCode(this)) + "]"
                    + ".takeValueForKeyPath(\"" + value + "\", \"" + keyPath + "\")");
        }

        synchronized(_cache) {
            _cache.setObjectForKey(value, keyPath);
        }
	}
	
	public Object objectForKey(Object key) {
	    
		if (NSLog.debugLoggingAllowedForLevelAndGroups(
                NSLog.DebugLevelDetailed, 9007199254740992L)) {
	    	NSLog.debug.appendln(getClass().getName()
	                + " [" + Integer.toHexString(System.identityHashCode(this)) + "]"
	                + ".objectForKey(\"" + key + "\")" 
	                + " - returning: " + _cache.objectForKey(key));
	    }
	    
	    // Reads the shared cache, so it returns original entries, written paths and cached results
	    // alike.
	    return _cache.objectForKey(key);
	}
	
	/**
	 * Cleans and joins the keys, tries the cache, walks the path on a miss, and caches a non-null
	 * result.
	 */
	public Object valueForKeyPath(Object[] keyPathArray) {
		
		// Let's clean the array up for use in the cache (it will be turned into a String for the lookup)
		keyPathArray = cleanKeyPathArray(keyPathArray);

	    String keyPath;
	    Object currentObject;
	    
	    keyPath = keyPathFromKeyPathArray(keyPathArray);

	    // checking cache first
	    synchronized(_cache) {
	        currentObject = _cache.objectForKey(keyPath);
	    }
	    
	    // Null is never stored, so a path that resolves to null is walked again on every call.
	    if (currentObject != null) {
	    	if (NSLog.debugLoggingAllowedForLevelAndGroups(
                    NSLog.DebugLevelDetailed, 9007199254740992L)) {
	    		NSLog.debug.appendln(getClass().getName()
	                    + " [" + Integer.toHexString(System.identityHashCode(this)) + "]"
	                    + ".valueForKeyPath(\"" + keyPath + "\")" 
	                    + " - returning: " + currentObject);
	    	}
	        return currentObject;
	    }
	    
	    // Starting at the cache means the first key can also match a cached or written path
	    // string.
	    currentObject = this._cache;
		
		for (int i=0; i < keyPathArray.length; i++) {
		    
		    String aKey = (String)keyPathArray[i];
		    
		    if (currentObject instanceof NSKeyValueCoding) {

		        currentObject = ((NSKeyValueCoding)currentObject).valueForKey(aKey);
		        
		    } else {
		        
		        if (currentObject != null) {
		            // An object with no such method ends the walk with null.
		            if (VALUE_FOR_KEY.implementedByObject(currentObject)) {
		                try {
		                    currentObject = VALUE_FOR_KEY.invoke(currentObject, aKey);
		                    
		                } catch (Throwable e) {
		                    String msg = getClass().getName()
		                        + " [" + Integer.toHexString(System.identityHashCode(this)) + "]"
	                            + ".valueForKeyPath(\"" + keyPath + "\")"
		                        + " - Exception invoking valueForKey(\"" + aKey + "\"): ";
		                    if (NSLog.debugLoggingAllowedForLevelAndGroups(
	                                NSLog.DebugLevelCritical, 
	                                1125899906842624L)) {
	                        NSLog.err.appendln(msg + e.getMessage());
		                    if (NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical) {
	                            NSLog.debug.appendln(msg + e);
		                    }
		                }
		                // Thrown whether or not the failure was logged.
		                throw new NSForwardException(e, msg);
		            }
		            } else {
		            	if (NSLog.debugLoggingAllowedForLevelAndGroups(
	                            NSLog.DebugLevelDetailed, 9007199254740992L)) {
		            		NSLog.debug.appendln(getClass().getName()
	    	                    + " [" + Integer.toHexString(System.identityHashCode(this)) + "]"
	    	                    + ".valueForKeyPath(\"" + keyPath + "\")" 
	    	                    + " - returning: null");
		            	}
		                // The whole path yields null and nothing is cached.
		                return null;
		            }
		        } else {
	            	if (NSLog.debugLoggingAllowedForLevelAndGroups(
                            NSLog.DebugLevelDetailed, 9007199254740992L)) {
	            		NSLog.debug.appendln(getClass().getName()
    	                    + " [" + Integer.toHexString(System.identityHashCode(this)) + "]"
    	                    + ".valueForKeyPath(\"" + keyPath + "\")" 
    	                    + " - returning: null");
	            	}
		            // A null intermediate value ends the walk, e.g. "a.b" with no "a" returns
		            // null.
		            return null;
		        }
		    }
		}

		// Stored under the joined string, so a later call with the same keys, as a string or as an
		// array, hits the cache.
		if (currentObject != null) {
		    synchronized(_cache) {
		        _cache.setObjectForKey(currentObject, keyPath);
		    }
		}
		    
    	if (NSLog.debugLoggingAllowedForLevelAndGroups(
                NSLog.DebugLevelDetailed, 9007199254740992L)) {
    		NSLog.debug.appendln(getClass().getName()
                + " [" + Integer.toHexString(System.identityHashCode(this)) + "]"
                + ".valueForKeyPath(\"" + keyPath + "\")" 
                + " - returning: " + currentObject);
    	}
		
		return currentObject;
	}

	public Object valueForKeyPath(String keyPath) {
		// "a.b.c" splits into {"a","b","c"} before the array-based walk.
		NSArray keys = NSArray.componentsSeparatedByString(keyPath, ".");
		return valueForKeyPath(keys.objects());
	}

	/**
	 * Cleaning here lets takeValueForKeyPath pass raw arrays; an empty array has no last element
	 * and raises ArrayIndexOutOfBoundsException.
	 */
	private static String keyPathFromKeyPathArray(Object[] strings) {
	    StringBuffer s = new StringBuffer();
	    
	    // Let's clean the array up for use in the cache (it will be turned into a String for the lookup)
	    strings = cleanKeyPathArray(strings);
	    
	    for (int i=0; i < strings.length-1; i++) {
	        s.append(strings[i]);
	        s.append(".");
	    }
	    
	    s.append(strings[strings.length-1]);
	        
	    return s.toString();
	}

	/**
	 * Converts all values in the array to Strings, flattening nested NSArrays. A null value becomes
	 * the string "null", any other non-String value its toString().
	 * 
	 * @param strings the keyPath as an array of objects
	 * @return an array of strings where complex keys are flattened and other objects converted
	 */
	private static Object[] cleanKeyPathArray(Object[] strings) {
		NSMutableArray a = new NSMutableArray();

		for (int i = 0; i < strings.length; i++) {
			Object aString = strings[i];
			if (aString instanceof String) {
				a.addObject(aString);
			} else if (aString instanceof NSArray) {
				// Recursion flattens nested arrays at any depth into the same level.
				a.addObjects(cleanKeyPathArray(((NSArray)aString).objects()));
			} else {
				a.addObject(aString != null ? aString.toString() : "null");
			}
		}
		return a.objects();
	}
}
