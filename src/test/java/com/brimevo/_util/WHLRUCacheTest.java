/*
 * Tests WHLRUCache, a map limited to a fixed capacity that, once full, pushes out its least
 * recently used entry. setObjectForKey answers the value it pushed out, or null, and both reading
 * and setting a key make it the most recent, so each test traces eviction order through these
 * answers and the key set.
 */
package com.brimevo._util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Job 2: a bounded cache that pushes out the least recently used entry. */
class WHLRUCacheTest {

	/**
	 * Maps each key to its upper case; every insert must push nothing out, so callers pass no more
	 * keys than the capacity.
	 */
	static WHLRUCache cacheWith(int capacity, String... keys) {
		WHLRUCache cache = new WHLRUCache(capacity);
		for (String key : keys) assertNull(cache.setObjectForKey(key.toUpperCase(), key));
		return cache;
	}

	static Set keys(WHLRUCache cache) {
		Set keys = new HashSet();
		for (Enumeration e = cache.keyEnumerator(); e.hasMoreElements();) keys.add(e.nextElement());
		return keys;
	}

	@Test
	void pushesOutTheLeastRecentlyUsed() {
		// Reading a makes b the least recent, so adding d pushes out B and the count stays at the
		// capacity of 3.
		WHLRUCache cache = cacheWith(3, "a", "b", "c");
		assertEquals("A", cache.objectForKey("a"));
		assertEquals("B", cache.setObjectForKey("D", "d"));
		assertNull(cache.objectForKey("b"));
		assertEquals(3, cache.count());
		assertEquals(Set.of("a", "c", "d"), keys(cache));
	}

	@Test
	void settingAKeyAgainReplacesItsValueAndMakesItRecent() {
		WHLRUCache cache = cacheWith(2, "a", "b");
		// Setting an existing key pushes nothing out and keeps the count at 2, but makes a the
		// most recent: c then pushes out B, and d pushes out A2.
		assertNull(cache.setObjectForKey("A2", "a"));
		assertEquals(2, cache.count());
		assertEquals("B", cache.setObjectForKey("C", "c"));
		assertEquals("A2", cache.setObjectForKey("D", "d"));
		assertEquals(Set.of("c", "d"), keys(cache));
	}

	@Test
	void evictsInOrderOfUse() {
		WHLRUCache cache = cacheWith(3, "a", "b", "c");
		// After reading b, then a, the order from least to most recent is c, b, a, so d, e and f
		// push them out in that order.
		cache.objectForKey("b");
		cache.objectForKey("a");
		assertEquals("C", cache.setObjectForKey("D", "d"));
		assertEquals("B", cache.setObjectForKey("E", "e"));
		assertEquals("A", cache.setObjectForKey("F", "f"));
		assertNull(cache.objectForKey("missing"));

		// With capacity 1, every new key pushes out the only entry.
		WHLRUCache single = cacheWith(1, "a");
		assertEquals("A", single.setObjectForKey("B", "b"));
		assertEquals(Set.of("b"), keys(single));
	}

	@Test
	void removesEntries() {
		WHLRUCache cache = cacheWith(2, "a", "b");
		// Removing answers the removed value; removing again answers null.
		assertEquals("A", cache.removeObjectForKey("a"));
		assertNull(cache.removeObjectForKey("a"));
		assertNull(cache.objectForKey("a"));
		assertEquals(1, cache.count());
		// the freed slot was the least recently used one: reused without pushing anything out
		assertNull(cache.setObjectForKey("C", "c"));
		assertEquals(Set.of("b", "c"), keys(cache));
	}
}
