// Stand-in for WebObjects 5's com.webobjects.appserver.xml.WOXMLException: a failure to read or decode XML, wrapping its cause.
package com.webobjects.appserver.xml;

import com.webobjects.foundation.NSForwardException;

public class WOXMLException extends NSForwardException {
	public WOXMLException(Throwable cause) {
		super(cause);
	}
}
