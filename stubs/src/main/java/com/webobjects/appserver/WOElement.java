// Stand-in for WebObjects 5's com.webobjects.appserver.WOElement: a node of a page's template, taking part in the three request phases.
package com.webobjects.appserver;

public abstract class WOElement {
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
	}

	public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
		return null;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
	}
}
