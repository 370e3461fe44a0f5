// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOFaultHandler: what fires a fault; the base type of the access layer's handlers.
package com.webobjects.eocontrol;

/**
 * Has no methods, unlike the WebObjects class.
 */
public abstract class EOFaultHandler {
}
