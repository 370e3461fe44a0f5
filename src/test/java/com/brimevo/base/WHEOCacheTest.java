/*
 * Checks that WHEOCache stores enterprise objects by their global IDs and answers each read with
 * instances registered in the reading editing context, in the stored order. A Refresher passed to
 * the constructor supplies new values when a stored object's row is gone or the entry has expired.
 * The second test also covers a cache bounded to two entries and the calls it refuses.
 */
package com.brimevo.base;

import static org.junit.jupiter.api.Assertions.*;

import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.junit.jupiter.api.Test;

/** Job 14: WHEOCache keeps objects as global IDs and hands back local instances. */
class WHEOCacheTest {
	/** Answers the cache's refresh calls with the objects given, recording the keys asked for. */
	public static class Refresher {
		NSMutableArray asked = new NSMutableArray();
		Object answer;

		/**
		 * Returns whatever answer holds, so a test sets answer before causing a refresh; asked
		 * records each key in call order.
		 */
		public Object refreshCacheForKey(EOEditingContext ec, Object key) {
			asked.addObject(key);
			return answer;
		}
	}

	static EOEnterpriseObject tag(EOEditingContext ec, String name) {
		EOEnterpriseObject tag = EOUtilities.createAndInsertInstance(ec, "WHTag");
		tag.takeValueForKey(name, "name");
		return tag;
	}

	@Test
	void handsBackLocalInstancesAndDropsDeletedObjects() {
		EOEditingContext ec = new EOEditingContext(), other = new EOEditingContext();
		EOEnterpriseObject kept = tag(ec, "cacheKept"), deleted = tag(ec, "cacheDeleted");
		ec.saveChanges();
		Refresher refresher = new Refresher();
		WHEOCache cache = new WHEOCache(refresher);
		// Both tags are saved first, since the cache refuses objects that have only a temporary
		// global ID.
		cache.setObjectForKey(ec, new NSArray(new Object[] { kept, deleted }), "tags");
		// other has never seen the tags, so the cache must build instances in other from the
		// stored global IDs; reading live objects calls no refresh.
		NSArray local = (NSArray) cache.objectForKey(other, "tags");
		assertEquals(2, local.count());
		for (int i = 0; i < 2; i++) {
			EOEnterpriseObject eo = (EOEnterpriseObject) local.objectAtIndex(i);
			assertSame(other, eo.editingContext());
			assertEquals(ec.globalIDForObject(i == 0 ? kept : deleted), other.globalIDForObject(eo));
		}
		assertEquals("cacheKept", ((EOEnterpriseObject) local.objectAtIndex(0)).valueForKey("name"));
		assertEquals(0, refresher.asked.count());

		// Once the row is deleted its cached global ID no longer resolves, so the next read goes
		// to the refresher.
		ec.deleteObject(deleted);
		ec.saveChanges();
		refresher.answer = new NSArray(local.objectAtIndex(0));
		assertEquals(refresher.answer, cache.objectForKey(other, "tags"));
		assertEquals(new NSArray("tags"), refresher.asked);
		// The refreshed value is stored as well: reading it in ec gives back ec's own kept, not
		// other's instance.
		assertSame(kept, ((NSArray) cache.objectForKey(ec, "tags")).objectAtIndex(0));
	}

	@Test
	void expiresBoundsAndRefuses() {
		EOEditingContext ec = new EOEditingContext();
		EOEnterpriseObject a = tag(ec, "ruleA"), b = tag(ec, "ruleB");
		ec.saveChanges();
		Refresher refresher = new Refresher();
		WHEOCache expiring = new WHEOCache(refresher);
		// An expiry of zero makes every read stale, so the first read already asks the refresher
		// and returns b.
		expiring.setCacheExpires(0);
		expiring.setObjectForKey(ec, a, "a");
		refresher.answer = b;
		assertSame(b, expiring.objectForKey(ec, "a"));
		assertEquals(new NSArray("a"), refresher.asked);
		// a cache made without a delegate, plain or bounded, may be given an expiry too
		for (WHEOCache plain : new WHEOCache[] { new WHEOCache(), new WHEOCache(2) }) {
			plain.setCacheExpires(60);
			plain.setObjectForKey(ec, a, "a");
			assertSame(a, plain.objectForKey(ec, "a"));
		}

		WHEOCache bounded = new WHEOCache(2);
		bounded.setObjectForKey(ec, a, "first");
		bounded.setObjectForKey(ec, b, "second");
		assertSame(a, bounded.objectForKey(ec, "first"));
		// Reading first just before leaves second as the unread entry, and the third key pushes
		// second out of the two slots while first stays.
		bounded.setObjectForKey(ec, b, "third");
		assertNull(bounded.objectForKey(ec, "second"));
		assertSame(a, bounded.objectForKey(ec, "first"));

		EOEnterpriseObject unsaved = tag(ec, "ruleUnsaved");
		assertThrows(IllegalStateException.class, () -> bounded.setObjectForKey(ec, unsaved, "unsaved"));
		EOEditingContext elsewhere = new EOEditingContext(new EOObjectStoreCoordinator());
		// This editing context sits on a new coordinator, not the one the stored objects came
		// from.
		assertThrows(IllegalStateException.class, () -> bounded.objectForKey(elsewhere, "first"));
		bounded.dispose();
		assertThrows(IllegalStateException.class, () -> bounded.objectForKey(ec, "first"));
		assertThrows(IllegalStateException.class, () -> bounded.setObjectForKey(ec, a, "first"));
	}
}
