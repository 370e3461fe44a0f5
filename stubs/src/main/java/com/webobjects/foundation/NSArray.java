// Stand-in for WebObjects 5's com.webobjects.foundation.NSArray: an immutable ordered list with value equality and key-value coding.
package com.webobjects.foundation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

public class NSArray implements NSKeyValueCodingAdditions, Iterable {

	public static final int NotFound = -1;

	public static final NSArray EmptyArray = new NSArray();

	ArrayList _list;

	public NSArray() {
		_list = new ArrayList();
	}

	public NSArray(Object object) {
		this();
		if (object == null) {
			throw new IllegalArgumentException("NSArray: null object");
		}
		_list.add(object);
	}

	/** The non-null elements of the Java array. */
	public NSArray(Object[] objects) {
		this();
		if (objects != null) {
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] != null) {
					_list.add(objects[i]);
				}
			}
		}
	}

	public NSArray(NSArray array) {
		_list = array == null ? new ArrayList() : new ArrayList(array._list);
	}

	NSArray(int capacity) {
		_list = new ArrayList(capacity);
	}

	public int count() {
		return _list.size();
	}

	public Object objectAtIndex(int index) {
		if (index < 0 || index >= _list.size()) {
			throw new IllegalArgumentException("objectAtIndex: index " + index + " out of bounds for count " + _list.size());
		}
		return _list.get(index);
	}

	public Object lastObject() {
		return _list.isEmpty() ? null : _list.get(_list.size() - 1);
	}

	public boolean containsObject(Object object) {
		return object != null && _list.contains(object);
	}

	/** Index of the first equal element, or -1. */
	public int indexOfObject(Object object) {
		return object == null ? -1 : _list.indexOf(object);
	}

	/** Index of the first identical (==) element, or -1. */
	public int indexOfIdenticalObject(Object object) {
		for (int i = 0; i < _list.size(); i++) {
			if (_list.get(i) == object) {
				return i;
			}
		}
		return -1;
	}

	/** A copy of the elements. */
	public Object[] objects() {
		return _list.toArray();
	}

	/** Enumerates a snapshot of the elements. */
	public Enumeration objectEnumerator() {
		return Collections.enumeration(new ArrayList(_list));
	}

	public Iterator iterator() {
		return Collections.unmodifiableList(new ArrayList(_list)).iterator();
	}

	public NSArray arrayByAddingObject(Object object) {
		if (object == null) {
			throw new IllegalArgumentException("arrayByAddingObject: null object");
		}
		NSArray result = new NSArray(this);
		result._list.add(object);
		return result;
	}

	public NSArray arrayByAddingObjectsFromArray(NSArray array) {
		NSArray result = new NSArray(this);
		if (array != null) {
			result._list.addAll(array._list);
		}
		return result;
	}

	public NSArray subarrayWithRange(NSRange range) {
		int start = range.location();
		int end = start + range.length();
		if (start < 0 || range.length() < 0 || end > _list.size()) {
			throw new IllegalArgumentException("subarrayWithRange: " + range + " out of bounds for count " + _list.size());
		}
		NSArray result = new NSArray(range.length());
		result._list.addAll(_list.subList(start, end));
		return result;
	}

	public String componentsJoinedByString(String separator) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < _list.size(); i++) {
			if (i > 0) {
				s.append(separator);
			}
			s.append(_list.get(i));
		}
		return s.toString();
	}

	/** The pieces of the string between occurrences of the (literal) separator, empty pieces included. */
	public static NSArray componentsSeparatedByString(String string, String separator) {
		if (string == null) {
			return EmptyArray;
		}
		NSArray result = new NSArray();
		if (separator == null || separator.length() == 0) {
			result._list.add(string);
			return result;
		}
		int start = 0;
		int found;
		while ((found = string.indexOf(separator, start)) >= 0) {
			result._list.add(string.substring(start, found));
			start = found + separator.length();
		}
		result._list.add(string.substring(start));
		return result;
	}

	public NSArray immutableClone() {
		return this;
	}

	public NSMutableArray mutableClone() {
		return new NSMutableArray(this);
	}

	/** "@count" answers the count; any other key an array of each element's value (NullValue for null). */
	public Object valueForKey(String key) {
		// Only @count is treated as an operator here; WebObjects also answers @sum, @avg, @min and
		// @max, which in this stub go to each element as ordinary keys.
		if ("@count".equals(key)) {
			return Integer.valueOf(_list.size());
		}
		NSArray result = new NSArray(_list.size());
		for (int i = 0; i < _list.size(); i++) {
			Object value = NSKeyValueCoding.Utility.valueForKey(_list.get(i), key);
			result._list.add(value == null ? NSKeyValueCoding.NullValue : value);
		}
		return result;
	}

	/** Sets the key on every element. */
	public void takeValueForKey(Object value, String key) {
		for (int i = 0; i < _list.size(); i++) {
			NSKeyValueCoding.Utility.takeValueForKey(_list.get(i), value, key);
		}
	}

	public Object valueForKeyPath(String keyPath) {
		return NSKeyValueCodingAdditions.DefaultImplementation.valueForKeyPath(this, keyPath);
	}

	public void takeValueForKeyPath(Object value, String keyPath) {
		NSKeyValueCodingAdditions.DefaultImplementation.takeValueForKeyPath(this, value, keyPath);
	}

	public boolean equals(Object other) {
		return other == this || (other instanceof NSArray && _list.equals(((NSArray)other)._list));
	}

	public int hashCode() {
		return _list.hashCode();
	}

	public String toString() {
		StringBuilder s = new StringBuilder("(");
		for (int i = 0; i < _list.size(); i++) {
			if (i > 0) {
				s.append(", ");
			}
			s.append(_describe(_list.get(i)));
		}
		return s.append(")").toString();
	}

	/** A string quoted as in a property list; anything else its toString(). */
	static String _describe(Object object) {
		if (!(object instanceof String)) {
			return String.valueOf(object);
		}
		String string = (String)object;
		StringBuilder s = new StringBuilder("\"");
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			switch (c) {
			case '"':
				s.append("\\\"");
				break;
			case '\\':
				s.append("\\\\");
				break;
			case '\n':
				s.append("\\n");
				break;
			case '\t':
				s.append("\\t");
				break;
			default:
				s.append(c);
			}
		}
		return s.append('"').toString();
	}
}
