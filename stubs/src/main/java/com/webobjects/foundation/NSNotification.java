// Stand-in for WebObjects 5's com.webobjects.foundation.NSNotification: a name, an object and a userInfo dictionary posted to observers.
package com.webobjects.foundation;

public class NSNotification {

	private String _name;
	private Object _object;
	private NSDictionary _userInfo;

	public NSNotification(String name, Object object, NSDictionary userInfo) {
		if (name == null) {
			throw new IllegalArgumentException("NSNotification: null name");
		}
		_name = name;
		_object = object;
		_userInfo = userInfo;
	}

	public String name() {
		return _name;
	}

	public Object object() {
		return _object;
	}

	public NSDictionary userInfo() {
		return _userInfo;
	}

	public String toString() {
		return "<NSNotification " + _name + " object=" + _object + " userInfo=" + _userInfo + ">";
	}
}
