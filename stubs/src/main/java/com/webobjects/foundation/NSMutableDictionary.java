// Stand-in for WebObjects 5's com.webobjects.foundation.NSMutableDictionary: the NSDictionary that can be changed.
package com.webobjects.foundation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class NSMutableDictionary extends NSDictionary {

	public NSMutableDictionary() {
		super();
	}

	public NSMutableDictionary(int capacity) {
		super(capacity);
	}

	public NSMutableDictionary(Object value, Object key) {
		super(value, key);
	}

	public NSMutableDictionary(Object[] values, Object[] keys) {
		super(values, keys);
	}

	public NSMutableDictionary(NSDictionary dictionary) {
		super(dictionary);
	}

	/** (value, key), as in WebObjects; neither may be null. */
	public void setObjectForKey(Object value, Object key) {
		_put(value, key);
	}

	/** Answers the value removed, or null. */
	public Object removeObjectForKey(Object key) {
		return key == null ? null : _map.remove(key);
	}

	public void addEntriesFromDictionary(NSDictionary dictionary) {
		if (dictionary != null) {
			for (Iterator i = new ArrayList(dictionary._map.entrySet()).iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry)i.next();
				setObjectForKey(entry.getValue(), entry.getKey());
			}
		}
	}

	public void removeAllObjects() {
		_map.clear();
	}

	/** Sets the value for the key; a null value removes the key. */
	public void takeValueForKey(Object value, String key) {
		if (value == null) {
			removeObjectForKey(key);
		} else {
			setObjectForKey(value, key);
		}
	}

	public NSDictionary immutableClone() {
		return new NSDictionary(this);
	}
}
