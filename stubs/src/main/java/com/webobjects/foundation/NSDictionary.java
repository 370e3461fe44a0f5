// Stand-in for WebObjects 5's com.webobjects.foundation.NSDictionary: an immutable insertion-ordered map with value equality and key-value coding.
package com.webobjects.foundation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class NSDictionary implements NSKeyValueCodingAdditions {

	public static final NSDictionary EmptyDictionary = new NSDictionary();

	/**
	 * Keys keep insertion order, which the hash-based WebObjects NSDictionary does not promise, so
	 * code should not rely on key order.
	 */
	LinkedHashMap _map;

	public NSDictionary() {
		_map = new LinkedHashMap();
	}

	NSDictionary(int capacity) {
		_map = new LinkedHashMap(Math.max(capacity, 1));
	}

	/** (value, key), as in WebObjects. */
	public NSDictionary(Object value, Object key) {
		this();
		_put(value, key);
	}

	/** (values, keys), as in WebObjects. */
	public NSDictionary(Object[] values, Object[] keys) {
		this();
		if (values == null || keys == null || values.length != keys.length) {
			throw new IllegalArgumentException("NSDictionary: values and keys must be arrays of the same length");
		}
		for (int i = 0; i < keys.length; i++) {
			_put(values[i], keys[i]);
		}
	}

	public NSDictionary(NSDictionary dictionary) {
		_map = dictionary == null ? new LinkedHashMap() : new LinkedHashMap(dictionary._map);
	}

	void _put(Object value, Object key) {
		if (value == null || key == null) {
			throw new IllegalArgumentException("NSDictionary: null " + (key == null ? "key" : "value for key " + key));
		}
		_map.put(key, value);
	}

	public int count() {
		return _map.size();
	}

	/** The value for the key, or null. */
	public Object objectForKey(Object key) {
		return key == null ? null : _map.get(key);
	}

	public NSArray allKeys() {
		NSArray result = new NSArray(_map.size());
		result._list.addAll(_map.keySet());
		return result;
	}

	/** Enumerates a snapshot of the keys: the dictionary may change meanwhile. */
	public Enumeration keyEnumerator() {
		return Collections.enumeration(new ArrayList(_map.keySet()));
	}

	/** Enumerates a snapshot of the values. */
	public Enumeration objectEnumerator() {
		return Collections.enumeration(new ArrayList(_map.values()));
	}

	public NSDictionary immutableClone() {
		return this;
	}

	public NSMutableDictionary mutableClone() {
		return new NSMutableDictionary(this);
	}

	/** The same as objectForKey. */
	public Object valueForKey(String key) {
		return objectForKey(key);
	}

	public void takeValueForKey(Object value, String key) {
		throw new IllegalStateException("takeValueForKey: an immutable NSDictionary cannot take a value for key '" + key + "'");
	}

	public Object valueForKeyPath(String keyPath) {
		return NSKeyValueCodingAdditions.DefaultImplementation.valueForKeyPath(this, keyPath);
	}

	public void takeValueForKeyPath(Object value, String keyPath) {
		NSKeyValueCodingAdditions.DefaultImplementation.takeValueForKeyPath(this, value, keyPath);
	}

	public boolean equals(Object other) {
		return other == this || (other instanceof NSDictionary && _map.equals(((NSDictionary)other)._map));
	}

	public int hashCode() {
		return _map.hashCode();
	}

	public String toString() {
		StringBuilder s = new StringBuilder("{");
		for (Iterator i = _map.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry)i.next();
			s.append(NSArray._describe(entry.getKey())).append(" = ").append(NSArray._describe(entry.getValue())).append("; ");
		}
		return s.append("}").toString();
	}
}
