/*
 * Adapts an object to key-value coding by sending every valueForKey read to one method on it,
 * whose name is built once from the constructor key and which receives the requested key as its
 * only String argument. Writes skip that method and go to the default key-value setter on the
 * wrapped object. Any failure in the invoked method is logged when critical logging is allowed for
 * the group, then rethrown wrapped.
 */
package com.brimevo._util;

import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSLog;
import com.webobjects.foundation.NSSelector;

public class WHKeyPathComputationWrapper implements NSKeyValueCoding {

    Object _object;
    NSSelector _selector;
    // Convenience variable for creating the selectors
    private static final Class[] StringClassArray= { String.class };

    public WHKeyPathComputationWrapper(Object anObject, String key) {
        super();
        // The method name is fixed here from the constructor key, so every later read calls the
        // same method whatever key is asked for.
        _selector= new NSSelector(computeMethodNameForKey(key), StringClassArray);
        _object= anObject;
    }

    @Override
    public Object valueForKey(String key) {
        try {
            // The key given to this call, not the constructor key, becomes the method's argument.
            return _selector.invoke(_object, key);
        } catch (Throwable e) {
            String msg= getClass().getName()+" ["+Integer.toHexString(System.identityHashCode(this))+"].valueForKey(\""+key+"\") - Exception invoking selector: ";
            if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical, 1125899906842624L)) {
                NSLog.err.appendln(msg + e.getMessage());
                if (NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical) {
                    NSLog.debug.appendln(msg + e);
                }
            }
            // Rethrown whether or not logging was allowed, with the message prefix attached.
            throw new NSForwardException(e, msg);
        }

    }

    @Override
    public void takeValueForKey(Object value, String key) {
        NSKeyValueCoding.DefaultImplementation.takeValueForKey(_object, value, key);
    }

    String computeMethodNameForKey(String key) {
        StringBuffer s= new StringBuffer();
        s.append("compute");
        if (key.startsWith("@")) {
            s.append(key.substring(1, 2).toUpperCase());
            s.append(key.substring(2));
        } else {
            s.append(key.substring(0, 1).toUpperCase());
            s.append(key.substring(1));
        }
        s.append("ForKey");
        return s.toString();
    }
}
