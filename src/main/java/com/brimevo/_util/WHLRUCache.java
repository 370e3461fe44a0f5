package com.brimevo._util;

import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

/**
 * LRUCache
 * 
 * Primitive LRUCache implementation
 *
 */
public class WHLRUCache {

	//********************************************************************
	//  Instance Variables
	//********************************************************************

	/** this is the actual cache that maps keys to values */
	private NSMutableDictionary _cache;
	
	/** the maximum size of this cache */
	private int _capacity;
	/** current size of this cache */
	private int _count = 0;

	/** the last entry in the entries array, the next entry to be evicted */
	private int _bottom;
	/** the first entry in the entries array, the last entry to be accessed */
	private int _top;
	/** the previous LRU entry in the entries structure */
	private int[] _prev;
	/** the next LRU entry in the entries structure */
	private int[] _next;
	/** the key for the entries index */
	private Object[] _keys;

	
	//********************************************************************
	//  Constructor
	//********************************************************************
	
	/**
	 * Constructs a new LRUCache with the specified size.
	 * @param capacity the maximum capacity of this LRUCache
	 */
	public WHLRUCache(int capacity) {
		// Capacity must be at least 1. With 0, the first setObjectForKey indexes _keys[0] and
		// fails. Slots form a doubly linked list through _prev and _next, with -1 marking either
		// end.
		_capacity = capacity;
		_cache = new NSMutableDictionary(capacity);
		
		_keys = new Object[capacity];
		_prev = new int[capacity];
		_next = new int[capacity];
		
		// clear them
		for (int i = 0; i < capacity; i++) {
			_next[i] = -1;
			_prev[i] = -1;
		}
	}
	
	//********************************************************************
	//  Functionality
	//********************************************************************
	
	/**
	 * Removes the object for the specified key.  One would use this
	 * to immediately evict an item from the cache.
	 * 
	 * @param key the key
	 * @return the object for the key, or null if there is none
	 */
	public Object removeObjectForKey(Object key) {
		
		NSDictionary entry = (NSDictionary)_cache.objectForKey(key);

		if (entry == null) {
			return null;
		}

		Object object = entry.objectForKey("object");
		int index = ((Integer)entry.objectForKey("index")).intValue();

		_cache.removeObjectForKey(key);

		// the slot stays in the list and is reused once it reaches the bottom
		_keys[index] = null;

		return object;
	}
	
	/**
	 * Sets the specified object for the specified key.
	 * @param value the object
	 * @param key the key
	 * @return the object pushed out of the cache, if any
	 */
	public Object setObjectForKey(Object value, Object key) {
		NSDictionary pushedOutEntry = NSDictionary.EmptyDictionary;

		NSDictionary entry = (NSDictionary)_cache.objectForKey(key);

		// If there's an existing value for the key, remove it and put the new one in the front of the list.
		if (entry != null) {
			// An existing key keeps its slot. Only the slot's position in the list and the stored
			// value change.
			Integer index = (Integer)entry.objectForKey("index");
			moveToFront(index);
			
			// Replace the old entry with a new one.
			_cache.setObjectForKey(new NSDictionary(new Object[] { value, index }, new Object[] { "object", "index" }), key);

		} else if (_count == _capacity) {
		    // We've hit the maximum capacity.  We must evict the LRU object.
	        if (_keys[_bottom] != null) {
	            // The bottom slot can hold a null key after removeObjectForKey. Nothing is pushed
	            // out then, yet the slot is still reused.
	            pushedOutEntry = (NSDictionary)_cache.removeObjectForKey(_keys[_bottom]);
	        }
			moveToFront(_bottom);

		} else {
			// The first insert needs no linking, because slot 0 is already both _top and _bottom
			// from their initial 0. Later inserts take slot _count.
			if (_count > 0) {
				// append the new slot after the current bottom, then move it to the front
				_prev[_count] = _bottom;
				_next[_count] = -1;

				moveToFront(_count);
			}

			++_count;
		}
		
		_cache.setObjectForKey(
				new NSDictionary(new Object[] { value, Integer.valueOf(_top) }, new Object[] { "object", "index" }),
				key);

		_keys[_top] = key;

		// Returns null when nothing was evicted, since EmptyDictionary has no "object" entry.
		return pushedOutEntry.objectForKey("object");
	}

	/**
     * Looks up the object for the specified key.
     * @param key the key
     * @return the object
     */
	public Object objectForKey(Object key) {
		NSDictionary entry = (NSDictionary)_cache.objectForKey(key);

		if (entry != null) {
			// Move it to the front
			moveToFront(((Integer)entry.objectForKey("index")).intValue());
	        
			return entry.objectForKey("object");
		} 

		return null;
	}
	
	public Enumeration keyEnumerator() {
	    return _cache.keyEnumerator();
	}
	
	/**
	 * This can be less than the slots in use. Removal does not lower _count, so removed slots
	 * still count toward capacity until evicted.
	 */
	public int count() {
	    return _cache.count();
	}

	
	//********************************************************************
	//  Private Functionality
	//********************************************************************

	private void moveToFront(Integer index) {
		moveToFront(index.intValue());
	}

	/**
	 * Only _top has _prev of -1, so any other index has a valid predecessor for _next[oldPrev].
	 */
	private void moveToFront(int index) {
		
		if (index != _top) {
			// unlink the entry by joining its previous and next entries
			int oldNext = _next[index];
			int oldPrev = _prev[index];

			_next[oldPrev] = oldNext;

			if (oldNext == -1) {
				// we need a new bottom
				_bottom = oldPrev;
			} else {
				_prev[oldNext] = oldPrev;
			}

			_prev[index] = -1;
			_next[index] = _top;

			_prev[_top] = index;
			_top = index;
		}
	}
}
