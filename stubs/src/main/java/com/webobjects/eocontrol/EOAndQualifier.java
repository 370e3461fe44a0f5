// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOAndQualifier: true when every qualifier is.
package com.webobjects.eocontrol;

import com.webobjects.foundation.*;

public class EOAndQualifier extends EOCompoundQualifier {

	public EOAndQualifier(NSArray qualifiers) {
		super(qualifiers, true);
	}
}
