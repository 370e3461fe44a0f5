// Stand-in for WebObjects 5's com.webobjects.appserver.WOApplication: the one application object (name, adaptor URL, pages, resources).
package com.webobjects.appserver;

import com.webobjects.foundation.NSBundle;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSMutableDictionary;

import java.lang.reflect.InvocationTargetException;

public class WOApplication {
	private static WOApplication _application;

	private final WOResourceManager _resourceManager = new WOResourceManager();
	private final NSMutableDictionary _sessions = new NSMutableDictionary();

	/** The application's code creates the application object; from then on it is application(). Starting, it loads the main bundle (and so its Properties). */
	public WOApplication() {
		NSBundle.mainBundle();
		_application = this;
	}

	/** The application object, or null before the application's code has created one. */
	public static WOApplication application() {
		return _application;
	}

	/** The application's name: the simple name of its class (a sub-class may answer another). */
	public String name() {
		return getClass().getSimpleName();
	}

	/** The WOCGIAdaptorURL property, by default http://localhost/cgi-bin/WebObjects. */
	public String cgiAdaptorURL() {
		return System.getProperty("WOCGIAdaptorURL", "http://localhost/cgi-bin/WebObjects");
	}

	public WOResourceManager resourceManager() {
		return _resourceManager;
	}

	/** A new component of the class named name (as given, else in com.brimevo.layout), created with aContext. */
	public WOComponent pageWithName(String name, WOContext aContext) {
		Class componentClass = null;
		for (String className : new String[] {name, "com.brimevo.layout." + name}) {
			try {
				componentClass = Class.forName(className);
				break;
			} catch (ClassNotFoundException e) {
			}
		}
		if (componentClass == null || !WOComponent.class.isAssignableFrom(componentClass)) {
			throw new IllegalArgumentException("No component named " + name);
		}
		try {
			return (WOComponent) componentClass.getConstructor(WOContext.class).newInstance(aContext);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			NSForwardException._throwIfUnchecked(t);
			throw new NSForwardException(t);
		} catch (ReflectiveOperationException e) {
			throw new NSForwardException(e);
		}
	}

	synchronized void _registerSession(WOSession aSession) {
		_sessions.setObjectForKey(aSession, aSession.sessionID());
	}

	synchronized WOSession _sessionWithID(String sessionID) {
		return (WOSession) _sessions.objectForKey(sessionID);
	}
}
