// Stand-in for WebObjects 5's com.webobjects.appserver.WOResponse: the content a request's last phase writes.
package com.webobjects.appserver;

public class WOResponse implements WOActionResults {
	private final StringBuilder _content = new StringBuilder();

	public void appendContentString(String aString) {
		_content.append(aString);
	}

	/** Appends text with &amp;, &lt;, &gt; and &quot; escaped, so it shows as written; null appends nothing. */
	public void appendContentHTMLString(String aString) {
		if (aString != null) {
			_content.append(aString.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
		}
	}

	/** Appends the value of a quoted attribute, escaped as HTML text is. */
	public void appendContentHTMLAttributeValue(String aValue) {
		appendContentHTMLString(aValue);
	}

	public String contentString() {
		return _content.toString();
	}
}
