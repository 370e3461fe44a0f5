// Stand-in for WebObjects 5's com.webobjects.foundation.NSMutableSet: the NSSet that can be changed.
package com.webobjects.foundation;

public class NSMutableSet extends NSSet {

	public NSMutableSet() {
		super();
	}

	public NSMutableSet(int capacity) {
		super(capacity);
	}

	public NSMutableSet(NSArray array) {
		super(array);
	}

	public NSMutableSet(Object[] objects) {
		super(objects);
	}

	public void addObject(Object object) {
		if (object == null) {
			throw new IllegalArgumentException("addObject: null object");
		}
		_set.add(object);
	}

	public void addObjectsFromArray(NSArray array) {
		if (array != null) {
			_set.addAll(array._list);
		}
	}

	/** Keeps only the objects also in the set. */
	public void intersectSet(NSSet set) {
		if (set == null) {
			_set.clear();
		} else {
			_set.retainAll(set._set);
		}
	}

	public void subtractSet(NSSet set) {
		if (set != null) {
			_set.removeAll(set._set);
		}
	}
}
