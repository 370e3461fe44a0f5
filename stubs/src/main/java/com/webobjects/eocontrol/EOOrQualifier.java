// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOOrQualifier: true when any qualifier is.
package com.webobjects.eocontrol;

import com.webobjects.foundation.*;

public class EOOrQualifier extends EOCompoundQualifier {

	public EOOrQualifier(NSArray qualifiers) {
		super(qualifiers, false);
	}
}
