// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOFaulting: an object whose data is fetched when first read.
package com.webobjects.eocontrol;

/**
 * Lacks the WebObjects methods clearFault and turnIntoFault.
 */
public interface EOFaulting {

	public EOFaultHandler faultHandler();

	public boolean isFault();

	public void willRead();
}
