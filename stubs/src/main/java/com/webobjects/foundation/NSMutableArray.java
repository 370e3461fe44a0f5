// Stand-in for WebObjects 5's com.webobjects.foundation.NSMutableArray: the NSArray that can be changed.
package com.webobjects.foundation;

import java.util.ArrayList;
import java.util.Comparator;

public class NSMutableArray extends NSArray {

	public NSMutableArray() {
		super();
	}

	public NSMutableArray(int capacity) {
		super(capacity);
	}

	public NSMutableArray(NSArray array) {
		super(array);
	}

	public void addObject(Object object) {
		if (object == null) {
			throw new IllegalArgumentException("addObject: null object");
		}
		_list.add(object);
	}

	/** Appends every element of the Java array (none may be null). */
	public void addObjects(Object[] objects) {
		if (objects != null) {
			for (int i = 0; i < objects.length; i++) {
				addObject(objects[i]);
			}
		}
	}

	public void addObjectsFromArray(NSArray array) {
		if (array != null) {
			_list.addAll(new ArrayList(array._list));
		}
	}

	/** Removes every element equal to the object; true if one was removed. */
	public boolean removeObject(Object object) {
		if (object == null) {
			return false;
		}
		boolean removed = false;
		while (_list.remove(object)) {
			removed = true;
		}
		return removed;
	}

	public Object removeObjectAtIndex(int index) {
		if (index < 0 || index >= _list.size()) {
			throw new IllegalArgumentException("removeObjectAtIndex: index " + index + " out of bounds for count " + _list.size());
		}
		return _list.remove(index);
	}

	/** Removes and answers the last element; null when empty. */
	public Object removeLastObject() {
		return _list.isEmpty() ? null : _list.remove(_list.size() - 1);
	}

	/** (object, index), as in WebObjects; answers the element replaced. */
	public Object replaceObjectAtIndex(Object object, int index) {
		if (object == null) {
			throw new IllegalArgumentException("replaceObjectAtIndex: null object");
		}
		if (index < 0 || index >= _list.size()) {
			throw new IllegalArgumentException("replaceObjectAtIndex: index " + index + " out of bounds for count " + _list.size());
		}
		return _list.set(index, object);
	}

	public void setArray(NSArray array) {
		ArrayList copy = array == null ? new ArrayList() : new ArrayList(array._list);
		_list.clear();
		_list.addAll(copy);
	}

	/** A stable sort with a plain Java comparator. */
	public void sortUsingComparator(Comparator comparator) {
		// WebObjects takes an NSComparator here and declares NSComparator.ComparisonException;
		// this stub takes java.util.Comparator.
		_list.sort(comparator);
	}

	public NSArray immutableClone() {
		return new NSArray(this);
	}
}
