// Stand-in for WebObjects 5's com.webobjects.appserver.WOSession: a session ID and the objects a session keeps by key.
package com.webobjects.appserver;

import com.webobjects.foundation.NSMutableDictionary;

import java.util.UUID;

public class WOSession {
	private final String _sessionID = UUID.randomUUID().toString().replace("-", "");
	private final NSMutableDictionary _objects = new NSMutableDictionary();
	private boolean _storesIDsInURLs = true;
	private WOContext _context;

	/** Creates a session and registers it with the application, so later requests carrying its ID find it. */
	public WOSession() {
		if (WOApplication.application() != null) WOApplication.application()._registerSession(this);
	}

	public String sessionID() {
		return _sessionID;
	}

	/** The context of the request the session is serving. */
	public WOContext context() {
		return _context;
	}

	void _setContext(WOContext aContext) {
		_context = aContext;
	}

	public boolean storesIDsInURLs() {
		return _storesIDsInURLs;
	}

	public void setStoresIDsInURLs(boolean flag) {
		_storesIDsInURLs = flag;
	}

	public Object objectForKey(String key) {
		return _objects.objectForKey(key);
	}

	/** Stores an object under key; null removes it. */
	public void setObjectForKey(Object object, String key) {
		if (object == null) _objects.removeObjectForKey(key);
		else _objects.setObjectForKey(object, key);
	}
}
