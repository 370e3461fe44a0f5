// Stand-in for WebObjects 5's com.webobjects.appserver.WOResponse: the content a request's last phase writes.
package com.webobjects.appserver;

public class WOResponse implements WOActionResults {
	private final StringBuilder _content = new StringBuilder();

	public void appendContentString(String aString) {
		_content.append(aString);
	}

	public String contentString() {
		return _content.toString();
	}
}
