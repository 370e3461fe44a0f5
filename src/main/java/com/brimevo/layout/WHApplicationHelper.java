package com.brimevo.layout;

import com.webobjects.foundation.NSPropertyListSerialization;

/** Application-wide layout settings. */
public class WHApplicationHelper {
	/** Whether content pages such as WHPage are stateless: the WHComponentsWithContentAreStateless property (unset: no). */
	public static boolean componentsWithContentAreStateless() {
		// Read on every call, so a property set while the application runs takes effect at once.
		return NSPropertyListSerialization.booleanForString(System.getProperty("WHComponentsWithContentAreStateless")); //$NON-NLS-1$
	}
}
