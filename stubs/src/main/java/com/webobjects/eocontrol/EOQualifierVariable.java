// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOQualifierVariable: the $name placeholder of a qualifier, replaced by qualifierWithBindings.
package com.webobjects.eocontrol;

public class EOQualifierVariable {

	private final String _key;

	public EOQualifierVariable(String key) {
		_key = key;
	}

	public String key() {
		return _key;
	}

	public boolean equals(Object other) {
		return other instanceof EOQualifierVariable && _key.equals(((EOQualifierVariable) other)._key);
	}

	public int hashCode() {
		return _key.hashCode();
	}

	public String toString() {
		return "$" + _key;
	}
}
