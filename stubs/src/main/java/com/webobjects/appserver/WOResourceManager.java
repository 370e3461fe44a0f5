// Stand-in for WebObjects 5's com.webobjects.appserver.WOResourceManager: the application's resources, read from the class path.
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSBundle;

public class WOResourceManager {
	/** The bytes of the resource named name in the main bundle (the class path), or null; frameworks and languages are not used. */
	public byte[] bytesForResourceNamed(String name, String frameworkName, NSArray languages) {
		NSBundle bundle = NSBundle.mainBundle();
		String path = bundle.resourcePathForLocalizedResourceNamed(name, null);
		return (path == null) ? null : bundle.bytesForResourcePath(path);
	}
}
