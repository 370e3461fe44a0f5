/*
 * Tests WHLookupDictionary, which answers dot-separated key paths by walking nested dictionaries
 * and any object with a public valueForKey(String) method. A found answer is cached under its
 * joined key path and kept even after the underlying data changes, while a null answer is not
 * cached. Key paths may also be given as arrays, which are flattened, with non-string keys turned
 * into strings.
 */
package com.brimevo._util;

import static org.junit.jupiter.api.Assertions.*;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSMutableDictionary;

import org.junit.jupiter.api.Test;

/** Job 3: key paths through nested dictionaries and objects, with answers cached by key path. */
public class WHLookupDictionaryTest {

	/** Not key-value coding, but answers valueForKey, found by reflection. */
	public static class Bag {
		/**
		 * Answers the upper-cased key, null for missing, and throws for boom, which the lookup
		 * passes on as an NSForwardException.
		 */
		public Object valueForKey(String key) {
			if ("boom".equals(key)) throw new IllegalStateException("boom");
			return "missing".equals(key) ? null : key.toUpperCase();
		}
	}

	static NSMutableDictionary dict(Object value, String key) {
		NSMutableDictionary d = new NSMutableDictionary();
		d.setObjectForKey(value, key);
		return d;
	}

	@Test
	void answersKeyPaths() {
		// Three dictionaries nested under a, b and c; a path may stop at an inner dictionary and
		// answer it whole.
		WHLookupDictionary lookup = new WHLookupDictionary(dict(dict(dict("x", "c"), "b"), "a"));
		assertEquals("x", lookup.valueForKeyPath("a.b.c"));
		assertEquals(dict("x", "c"), lookup.valueForKeyPath("a.b"));
	}

	@Test
	void walksThroughObjectsWithAValueForKeyMethod() {
		WHLookupDictionary lookup = new WHLookupDictionary(dict(dict(new Bag(), "bag"), "a"));
		assertEquals("NAME", lookup.valueForKeyPath("a.bag.name"));
		assertNull(lookup.valueForKeyPath("a.bag.missing"));
		assertThrows(NSForwardException.class, () -> lookup.valueForKeyPath("a.bag.boom"));
	}

	@Test
	void answersNullForAMissingStep() {
		WHLookupDictionary lookup = new WHLookupDictionary(dict(dict("x", "b"), "a"));
		assertNull(lookup.valueForKeyPath("a.z"));
		assertNull(lookup.valueForKeyPath("z.b"));
		// Once a step answers null, the rest of the path is not walked.
		assertNull(lookup.valueForKeyPath("a.z.c"));
		// a String has no valueForKey
		assertNull(lookup.valueForKeyPath("a.b.length"));
	}

	@Test
	void cachesAnswersButNotMisses() {
		NSMutableDictionary inner = dict("x", "b");
		WHLookupDictionary lookup = new WHLookupDictionary(dict(inner, "a"));
		// The miss for a.c is not cached, while the hit for a.b is.
		assertNull(lookup.valueForKeyPath("a.c"));
		assertEquals("x", lookup.valueForKeyPath("a.b"));
		inner.setObjectForKey("y", "b");
		inner.setObjectForKey("z", "c");
		// After the data changes, a.b still answers the cached x, found under the joined string
		// a.b as a plain key, while a.c, never cached, now answers z.
		assertEquals("x", lookup.valueForKeyPath("a.b"));
		assertEquals("x", lookup.objectForKey("a.b"));
		assertEquals("z", lookup.valueForKeyPath("a.c"));
	}

	@Test
	void takesValuesByKeyPathStringOrArray() {
		WHLookupDictionary lookup = new WHLookupDictionary(dict(dict("x", "b"), "a"));
		// A value taken for a key path is answered for that path afterwards.
		lookup.takeValueForKeyPath("set", "a.b");
		assertEquals("set", lookup.valueForKeyPath("a.b"));
		// The nested array flattens to the path p.q.r.
		lookup.takeValueForKeyPath("deep", new Object[] { "p", new NSArray(new Object[] { "q", new NSArray("r") }) });
		assertEquals("deep", lookup.valueForKeyPath("p.q.r"));
		lookup.setObjectForKey("plain", "k");
		assertEquals("plain", lookup.valueForKeyPath("k"));
	}

	@Test
	void flattensKeyArraysAndTurnsOtherKeysIntoStrings() {
		// The keys are "1" and "null" as strings, so the Integer 1 and the null key in the array
		// reach them once turned into strings.
		WHLookupDictionary lookup = new WHLookupDictionary(dict(dict(dict("x", "null"), "1"), "a"));
		assertEquals("x", lookup.valueForKeyPath(new Object[] { "a", new NSArray(Integer.valueOf(1)), null }));
		// The answer was cached under the joined string a.1.null.
		assertEquals("x", lookup.objectForKey("a.1.null"));
		assertEquals("x", lookup.valueForKeyPath(new Object[] { new NSArray(new Object[] { "a", "1" }), "null" }));
	}
}
