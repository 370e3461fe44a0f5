// Part of the stand-in for WebObjects 5's com.webobjects.eocontrol: the code EOAndQualifier and EOOrQualifier share; they differ only in whether every or any qualifier must be true.
package com.webobjects.eocontrol;

import com.webobjects.foundation.*;

abstract class EOCompoundQualifier extends EOQualifier {

	private final NSArray _qualifiers;
	private final boolean _and;

	EOCompoundQualifier(NSArray qualifiers, boolean and) {
		_qualifiers = qualifiers == null ? NSArray.EmptyArray : new NSArray(qualifiers.objects());
		_and = and;
	}

	public NSArray qualifiers() {
		return _qualifiers;
	}

	public boolean evaluateWithObject(Object object) {
		int count = _qualifiers.count();
		for (int i = 0; i < count; i++) {
			if (((EOQualifier) _qualifiers.objectAtIndex(i)).evaluateWithObject(object) != _and) {
				return !_and;
			}
		}
		return _and;
	}

	public EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll) {
		NSMutableArray bound = new NSMutableArray();
		int count = _qualifiers.count();
		for (int i = 0; i < count; i++) {
			EOQualifier q = ((EOQualifier) _qualifiers.objectAtIndex(i)).qualifierWithBindings(bindings, requiresAll);
			if (q != null) {
				bound.addObject(q);
			}
		}
		if (bound.count() == 0 && count > 0) {
			return null;
		}
		if (bound.count() == 1 && count > 1) {
			return (EOQualifier) bound.objectAtIndex(0);
		}
		return _and ? (EOQualifier) new EOAndQualifier(bound) : new EOOrQualifier(bound);
	}

	public boolean equals(Object other) {
		return other instanceof EOCompoundQualifier && ((EOCompoundQualifier) other)._and == _and
			&& _qualifiers.equals(((EOCompoundQualifier) other)._qualifiers);
	}

	public int hashCode() {
		return _qualifiers.hashCode() + (_and ? 3 : 2);
	}

	public String toString() {
		StringBuilder b = new StringBuilder("(");
		for (int i = 0; i < _qualifiers.count(); i++) {
			if (i > 0) {
				b.append(_and ? " and " : " or ");
			}
			b.append(_qualifiers.objectAtIndex(i));
		}
		return b.append(')').toString();
	}
}
