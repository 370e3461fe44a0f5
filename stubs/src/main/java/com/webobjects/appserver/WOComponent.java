// Stand-in for WebObjects 5's com.webobjects.appserver.WOComponent: a page or part, walking its template in the request phases.
package com.webobjects.appserver;

public class WOComponent extends WOElement implements WOActionResults {
	private WOContext _context;

	public WOComponent(WOContext aContext) {
		_context = aContext;
	}

	public WOSession session() {
		return _context.session();
	}

	/** The root element of the component's template; none here (no .wo files), a sub-class may answer one. */
	public WOElement template() {
		return null;
	}

	public boolean isStateless() {
		return false;
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		WOComponent previous = _enter(aContext);
		try {
			if (template() != null) template().takeValuesFromRequest(aRequest, aContext);
		} finally {
			aContext._setCurrentComponent(previous);
		}
	}

	public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
		WOComponent previous = _enter(aContext);
		try {
			return (template() != null) ? template().invokeAction(aRequest, aContext) : null;
		} finally {
			aContext._setCurrentComponent(previous);
		}
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		WOComponent previous = _enter(aContext);
		try {
			if (template() != null) template().appendToResponse(aResponse, aContext);
		} finally {
			aContext._setCurrentComponent(previous);
		}
	}

	private WOComponent _enter(WOContext aContext) {
		_context = aContext;
		WOComponent previous = aContext.component();
		aContext._setCurrentComponent(this);
		return previous;
	}
}
