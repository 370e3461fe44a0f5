// Stand-in for WebObjects 5's com.webobjects.appserver.WORequest: a request URI, giving the session and sender IDs it carries.
package com.webobjects.appserver;

/**
 * Built from a URI alone; WebObjects' WORequest also takes method, HTTP version, headers and
 * content.
 */
public class WORequest {
	private final String _uri;

	/** uri: the requested URL, e.g. a component action URL a page rendered (null for none). */
	public WORequest(String uri) {
		_uri = uri;
	}

	/** The session ID of a component action URL (".../wo/<sessionID>/<contextID>.<elementID>") or of a "wosid" query value. */
	public String sessionID() {
		String[] wo = _componentActionPath();
		if (wo != null) return wo[0];
		int q = (_uri == null) ? -1 : _uri.indexOf('?');
		if (q < 0) return null;
		for (String pair : _uri.substring(q + 1).replace("&amp;", "&").split("&")) {
			if (pair.startsWith("wosid=")) return pair.substring(6);
		}
		return null;
	}

	/** The element ID of the element a component action URL was rendered for, or null. */
	String _senderID() {
		String[] wo = _componentActionPath();
		if (wo == null || wo.length < 2) return null;
		int dot = wo[1].indexOf('.');
		return (dot < 0) ? null : wo[1].substring(dot + 1);
	}

	private String[] _componentActionPath() {
		if (_uri == null) return null;
		String path = _uri.split("[?#]", 2)[0];
		int i = path.indexOf(".woa/wo/");
		return (i < 0) ? null : path.substring(i + 8).split("/");
	}
}
