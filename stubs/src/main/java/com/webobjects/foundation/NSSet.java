// Stand-in for WebObjects 5's com.webobjects.foundation.NSSet: an immutable unordered collection of distinct objects.
package com.webobjects.foundation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class NSSet {

	/**
	 * The set keeps insertion order, so allObjects, objectEnumerator and toString list objects in
	 * the order they were first added. WebObjects promises no order for a set.
	 */
	LinkedHashSet _set;

	public NSSet() {
		_set = new LinkedHashSet();
	}

	NSSet(int capacity) {
		_set = new LinkedHashSet(Math.max(capacity, 1));
	}

	/** The set of the array's elements. */
	public NSSet(NSArray array) {
		this();
		if (array != null) {
			_set.addAll(array._list);
		}
	}

	/** The set of the non-null elements of the Java array. */
	public NSSet(Object[] objects) {
		this();
		if (objects != null) {
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] != null) {
					_set.add(objects[i]);
				}
			}
		}
	}

	public NSSet(NSSet set) {
		_set = set == null ? new LinkedHashSet() : new LinkedHashSet(set._set);
	}

	public int count() {
		return _set.size();
	}

	public boolean containsObject(Object object) {
		return object != null && _set.contains(object);
	}

	public NSArray allObjects() {
		NSArray result = new NSArray(_set.size());
		result._list.addAll(_set);
		return result;
	}

	/** Enumerates a snapshot of the elements. */
	public Enumeration objectEnumerator() {
		return Collections.enumeration(new ArrayList(_set));
	}

	public NSSet setBySubtractingSet(NSSet set) {
		NSSet result = new NSSet(this);
		if (set != null) {
			result._set.removeAll(set._set);
		}
		return result;
	}

	public boolean equals(Object other) {
		return other == this || (other instanceof NSSet && _set.equals(((NSSet)other)._set));
	}

	public int hashCode() {
		return _set.hashCode();
	}

	public String toString() {
		StringBuilder s = new StringBuilder("{(");
		for (Iterator i = _set.iterator(); i.hasNext();) {
			s.append(NSArray._describe(i.next()));
			if (i.hasNext()) {
				s.append(", ");
			}
		}
		return s.append(")}").toString();
	}
}
