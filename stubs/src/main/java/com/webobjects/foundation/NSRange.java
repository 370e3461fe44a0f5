// Stand-in for WebObjects 5's com.webobjects.foundation.NSRange: a location and a length.
package com.webobjects.foundation;

public class NSRange {

	private int _location;
	private int _length;

	public NSRange(int location, int length) {
		if (location < 0 || length < 0) {
			throw new IllegalArgumentException("NSRange: negative location or length (" + location + ", " + length + ")");
		}
		_location = location;
		_length = length;
	}

	public int location() {
		return _location;
	}

	public int length() {
		return _length;
	}

	public String toString() {
		return "{" + _location + ", " + _length + "}";
	}
}
