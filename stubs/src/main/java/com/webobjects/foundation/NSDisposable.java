// Stand-in for WebObjects 5's com.webobjects.foundation.NSDisposable: an object that releases its resources on dispose().
package com.webobjects.foundation;

public interface NSDisposable {

	public void dispose();
}
