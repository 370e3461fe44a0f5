// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOGlobalID: the identity of an enterprise object in its object store.
package com.webobjects.eocontrol;

public abstract class EOGlobalID implements Cloneable, java.io.Serializable {

	public boolean isTemporary() {
		return false;
	}
}
