// Stand-in for WebObjects 5's com.webobjects.appserver.WODynamicElement: an element built from its name, bindings and template.
package com.webobjects.appserver;

import com.webobjects.foundation.NSDictionary;

public abstract class WODynamicElement extends WOElement {
	/** The sub-class keeps the associations (binding name to WOAssociation) and the template it needs. */
	public WODynamicElement(String name, NSDictionary associations, WOElement template) {
	}
}
