// Stand-in for WebObjects 5's com.webobjects.eoaccess.EOJoin: a pair of source and destination attributes of a relationship.
package com.webobjects.eoaccess;

public class EOJoin {

	private EOAttribute _sourceAttribute;
	private EOAttribute _destinationAttribute;

	public EOJoin(EOAttribute sourceAttribute, EOAttribute destinationAttribute) {
		_sourceAttribute = sourceAttribute;
		_destinationAttribute = destinationAttribute;
	}

	public EOAttribute sourceAttribute() {
		return _sourceAttribute;
	}

	public EOAttribute destinationAttribute() {
		return _destinationAttribute;
	}

	public String toString() {
		return "<EOJoin " + (_sourceAttribute == null ? null : _sourceAttribute.name()) + " = " + (_destinationAttribute == null ? null : _destinationAttribute.name()) + ">";
	}
}
