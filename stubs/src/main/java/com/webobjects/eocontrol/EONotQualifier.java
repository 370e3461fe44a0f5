// Stand-in for WebObjects 5's com.webobjects.eocontrol.EONotQualifier: negates another qualifier.
package com.webobjects.eocontrol;

import com.webobjects.foundation.*;

public class EONotQualifier extends EOQualifier {

	private final EOQualifier _qualifier;

	public EONotQualifier(EOQualifier qualifier) {
		_qualifier = qualifier;
	}

	public EOQualifier qualifier() {
		return _qualifier;
	}

	public boolean evaluateWithObject(Object object) {
		return !_qualifier.evaluateWithObject(object);
	}

	public EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll) {
		EOQualifier q = _qualifier.qualifierWithBindings(bindings, requiresAll);
		return q == null ? null : q == _qualifier ? this : new EONotQualifier(q);
	}

	public boolean equals(Object other) {
		return other instanceof EONotQualifier && _qualifier.equals(((EONotQualifier) other)._qualifier);
	}

	public int hashCode() {
		return ~_qualifier.hashCode();
	}

	public String toString() {
		return "(not " + _qualifier + ")";
	}
}
