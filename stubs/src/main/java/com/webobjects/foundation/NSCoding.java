// Stand-in for WebObjects 5's com.webobjects.foundation.NSCoding: an object an NSCoder can encode (decoded by a static decodeObject(NSCoder)).
package com.webobjects.foundation;

public interface NSCoding {

	public Class classForCoder();

	public void encodeWithCoder(NSCoder coder);
}
