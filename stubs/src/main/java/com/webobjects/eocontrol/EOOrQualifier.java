// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOOrQualifier: true when any qualifier is.
package com.webobjects.eocontrol;

import com.webobjects.foundation.*;

public class EOOrQualifier extends EOQualifier {

	private final NSArray _qualifiers;

	public EOOrQualifier(NSArray qualifiers) {
		_qualifiers = qualifiers == null ? NSArray.EmptyArray : new NSArray(qualifiers.objects());
	}

	public NSArray qualifiers() {
		return _qualifiers;
	}

	public boolean evaluateWithObject(Object object) {
		int count = _qualifiers.count();
		for (int i = 0; i < count; i++) {
			if (((EOQualifier) _qualifiers.objectAtIndex(i)).evaluateWithObject(object) != false) {
				return !false;
			}
		}
		return false;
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
		return bound.count() == 1 && count > 1 ? (EOQualifier) bound.objectAtIndex(0) : new EOOrQualifier(bound);
	}

	void addBindingKeys(NSMutableArray keys) {
		for (int i = 0; i < _qualifiers.count(); i++) {
			((EOQualifier) _qualifiers.objectAtIndex(i)).addBindingKeys(keys);
		}
	}

	public boolean equals(Object other) {
		return other instanceof EOOrQualifier && _qualifiers.equals(((EOOrQualifier) other)._qualifiers);
	}

	public int hashCode() {
		return _qualifiers.hashCode() + 2;
	}

	public String toString() {
		StringBuilder b = new StringBuilder("(");
		for (int i = 0; i < _qualifiers.count(); i++) {
			if (i > 0) {
				b.append(" or ");
			}
			b.append(_qualifiers.objectAtIndex(i));
		}
		return b.append(')').toString();
	}
}
