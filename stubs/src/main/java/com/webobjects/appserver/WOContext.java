// Stand-in for WebObjects 5's com.webobjects.appserver.WOContext: one request's context (component, session, element IDs, URLs).
package com.webobjects.appserver;

import com.webobjects.foundation.NSDictionary;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Enumeration;

public class WOContext {
	private static int _lastContextID = 0;

	private final WORequest _request;
	private final String _contextID;
	private WOSession _session;
	private WOComponent _component;

	public WOContext(WORequest aRequest) {
		_request = aRequest;
		synchronized (WOContext.class) {
			_contextID = Integer.toString(++_lastContextID);
		}
	}

	public WORequest request() {
		return _request;
	}

	public String contextID() {
		return _contextID;
	}

	/** The request's session (found by the ID the request carries), else a new one. */
	public WOSession session() {
		if (_session == null) {
			String sessionID = (_request != null) ? _request.sessionID() : null;
			if (sessionID != null && WOApplication.application() != null) {
				_session = WOApplication.application()._sessionWithID(sessionID);
			}
			if (_session == null) _session = new WOSession();
			_session._setContext(this);
		}
		return _session;
	}

	/** The component whose template is being walked: bindings are resolved in it. */
	public WOComponent component() {
		return _component;
	}

	/** Makes aComponent the current component (called by a component around its template's phases). */
	public void _setCurrentComponent(WOComponent aComponent) {
		_component = aComponent;
	}

	/** The ID of the element being walked: a page's template is its single root element, "0". */
	public String elementID() {
		return "0";
	}

	/** The element ID the request's component action URL names, or null when the request is no component action. */
	public String senderID() {
		return (_request != null) ? _request._senderID() : null;
	}

	/** <adaptor path>/<app>.woa/wo/<sessionID>/<contextID>.<elementID> */
	public String componentActionURL() {
		return _applicationPath() + "/wo/" + session().sessionID() + "/" + _contextID + "." + elementID();
	}

	/** <adaptor path>/<app>.woa/wa/<actionName>?k=v&amp;k2=v2, keys and values URL-encoded; queryDict may be null. */
	public String directActionURLForActionNamed(String actionName, NSDictionary queryDict) {
		StringBuilder url = new StringBuilder(_applicationPath()).append("/wa/");
		if (actionName != null) url.append(actionName);
		if (queryDict != null && queryDict.count() > 0) {
			String separator = "?";
			for (Enumeration e = queryDict.keyEnumerator(); e.hasMoreElements();) {
				Object key = e.nextElement();
				url.append(separator).append(_encode(key)).append("=").append(_encode(queryDict.objectForKey(key)));
				separator = "&amp;";
			}
		}
		return url.toString();
	}

	private String _applicationPath() {
		WOApplication application = WOApplication.application();
		String adaptorPath = URI.create(application.cgiAdaptorURL()).getRawPath();
		return adaptorPath + "/" + application.name() + ".woa";
	}

	private static String _encode(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
