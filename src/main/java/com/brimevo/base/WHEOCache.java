/*
 * Caches values under arbitrary keys for use across editing contexts. Each enterprise object is
 * stored as its EOGlobalID, including those inside nested sets, arrays and dictionaries, and reads
 * turn the IDs back into faults in the caller's editing context. Storage is either an unbounded
 * dictionary or a capacity-bounded WHLRUCache, chosen by the constructor, with a parallel map of
 * timestamps for expiry. On a miss or an expired entry, objectForKey asks the delegate for a fresh
 * value and stores it through setObjectForKey. When snapshot reference counting is on, stored IDs
 * get their EODatabase snapshot counts incremented, and removals queue decrements that are applied
 * on the next store or in dispose. Instances that register for notifications drop every key whose
 * value holds an ID that was deleted, invalidated or named in a WHFetcherShouldInvalidateCache
 * notification.
 */
package com.brimevo.base;

import com.webobjects.eoaccess.EODatabase;
import com.webobjects.eoaccess.EODatabaseContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSDisposable;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSNotification;
import com.webobjects.foundation.NSNotificationCenter;
import com.webobjects.foundation.NSSelector;
import com.webobjects.foundation.NSSet;
import com.brimevo._util.WHLRUCache;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * dispose releases the snapshot references this cache holds and turns off its notifications; after
 * it, the public methods throw IllegalStateException and the notification handlers do nothing.
 */
public class WHEOCache implements NSDisposable {
	/**
	 * Any object that answers refreshCacheForKey(EOEditingContext, Object) works here because it
	 * is invoked through an NSSelector, so it need not implement Delegate; when null, a miss
	 * returns null and nothing is cached.
	 */
	private Object _delegate;

	/**
	 * Exactly one of _lruCache and _cache is non-null after construction, and every method picks
	 * its branch by testing _cache first; dispose clears both.
	 */
	private WHLRUCache _lruCache;
	private WHLRUCache _lruCacheTimestamps;
	private NSMutableDictionary _cache;
	private NSMutableDictionary _cacheTimestamps;
	/**
	 * Maps each global ID to the NSMutableSet of cache keys whose values contain it; entries are
	 * added only while _shouldRegisterForNotifications is true.
	 */
	private NSMutableDictionary _keysForGlobalIDs = new NSMutableDictionary();
	/**
	 * In seconds; -2 means never expire and -1 means use
	 * EOEditingContext.defaultFetchTimestampLag(). The delegate constructors leave this at 600,
	 * and the others set -2.
	 */
	private int _cacheExpires = 600;
	private int _cacheExpiresWindow = 0;

	/**
	 * Only the name and argument types matter; the delegate's method is looked up on each invoke.
	 */
	private NSSelector _delegate_refreshCacheForKey = new NSSelector("refreshCacheForKey", new Class[] {
		EOEditingContext.class, Object.class });

	private boolean _shouldRegisterForNotifications;

	// GlobalIDs whose snapshot reference counts still have to be decremented
	private NSMutableArray _pendingGlobalIDSnapshotDecrements = new NSMutableArray();

	private EOObjectStoreCoordinator _objectStoreCoordinator;
	private boolean _hasBeenDisposed = false;
	/**
	 * Holds CacheTimestamp entries in the order values were stored; it is filled only when
	 * reference counting is on and the cache can expire, and _expireCachedValues consumes it.
	 */
	private ConcurrentLinkedQueue _timestampQueue = new ConcurrentLinkedQueue();
	private Random _random = new Random();
	/**
	 * Static, so it applies to every instance and is read again at each call.
	 */
	private static boolean _isSnapshotRefCountingEnabled = true;
	private static int _defaultCacheExpiresWindow = 0;
	
	/**
	 * Disables incrementing and decrementing the EOF snapshot reference counts
	 * of the globalIDs held in caches. This affects all WHEOCache instances.
	 */
	public static void disableSnapshotRefCounting() {
		// Because removal and dispose also test this flag, clearing it also stops the decrements
		// for references that were counted before.
		_isSnapshotRefCountingEnabled = false;
	}

	/**
	 * Sets the expires window used by caches created afterwards.
	 * 
	 * @param seconds
	 */
	public static void setDefaultCacheExpiresWindow(int seconds) {
		// Read only by the constructors, so existing instances keep the window they copied.
		_defaultCacheExpiresWindow = seconds;
	}

	/**
	 * Default constructor - cache objects never expire.
	 */
	public WHEOCache() {
		_cache = new NSMutableDictionary();
		_cacheTimestamps = new NSMutableDictionary();

		// Mark cache as never expiring
		_cacheExpires = -2;
		// With this false, _updateKeysForGlobalID records no keys and no observer is added, so
		// deletions in the store do not evict anything.
		_shouldRegisterForNotifications = false;

		_cacheExpiresWindow = _defaultCacheExpiresWindow;
	}

	/**
	 * Size-limited cache constructor - cache objects never expire: WHLRUCache
	 * maintains a cache of the most recently used objects and discards the least
	 * recently used items first.
	 * 
	 * @param capacity
	 */
	public WHEOCache(int capacity) {
		_lruCache = new WHLRUCache(capacity);
		_lruCacheTimestamps = new WHLRUCache(capacity);

		// Mark cache as never expiring
		_cacheExpires = -2;
		_shouldRegisterForNotifications = false;

		_cacheExpiresWindow = _defaultCacheExpiresWindow;
	}

	/**
	 * Cache whose objects expire after the default number of seconds and are
	 * refreshed through the delegate.
	 * 
	 * @param delegate
	 */
	public WHEOCache(Object delegate) {
		_delegate = delegate;
		_cache = new NSMutableDictionary();
		_cacheTimestamps = new NSMutableDictionary();
		_shouldRegisterForNotifications = true;

		// Passing null as the object observes this notification from every sender.
		_registerForDeletedObjectsNotification();

		_cacheExpiresWindow = _defaultCacheExpiresWindow;
	}

	/**
	 * Size-limited cache whose objects expire after the default number of
	 * seconds and are refreshed through the delegate: WHLRUCache maintains a
	 * cache of the most recently used objects and discards the least recently
	 * used items first.
	 * 
	 * @param delegate
	 * @param capacity
	 */
	public WHEOCache(Object delegate, int capacity) {
		_delegate = delegate;
		_lruCache = new WHLRUCache(capacity);
		_lruCacheTimestamps = new WHLRUCache(capacity);
		_shouldRegisterForNotifications = true;

		_registerForDeletedObjectsNotification();

		_cacheExpiresWindow = _defaultCacheExpiresWindow;
	}

	/**
	 * Produces output like "[WHEOCache 1f2e3d, expires: 600 seconds, 3 keys, 2 globalIDs]"; after
	 * dispose both counts print 0 because the maps are null.
	 */
	@Override public String toString() {
		StringBuilder s = new StringBuilder();

		s.append("[");
		s.append(this.getClass().getSimpleName());
		s.append(" ");
		s.append(Integer.toHexString(System.identityHashCode(this)));
		
		if (_delegate != null) {
			s.append(", delegate: ");
			s.append(_delegate);
		}

		if (cacheNeverExpires()) {
			s.append(", never expires");
		}
		else {
			s.append(", expires: ");
			s.append(_cacheExpires);
			s.append(" seconds");
		}

		s.append(", ");
		
		if (_cache != null)
			s.append(_cache.count());
		else if (_lruCache != null)
			s.append(_lruCache.count());
		else
			s.append(0); // disposed

		s.append(" keys, ");
		s.append((_keysForGlobalIDs != null) ? _keysForGlobalIDs.count() : 0);
		s.append(" globalIDs");
		s.append("]");

		return s.toString();
	}

	// We ensure that any instance of this cache is only used with a single
	// object store coordinator
	private void _setObjectStoreCoordinator(EOEditingContext editingContext) {
		// The cast throws ClassCastException if the context's root store is not an
		// EOObjectStoreCoordinator.
		EOObjectStoreCoordinator osc = (EOObjectStoreCoordinator) editingContext.rootObjectStore();

		// The first editing context used binds the coordinator for the rest of the cache's life;
		// snapshot counts are then adjusted only through that coordinator's database contexts.
		if (_objectStoreCoordinator == null) {
			_objectStoreCoordinator = osc;
		}
		else if (!_objectStoreCoordinator.equals(osc)) {
			throw new IllegalStateException(
					"WHEOCache objects must be used with a single object store coordinator. Current object store coordinator: " +
					_objectStoreCoordinator + ", new object store coordinator: " + osc);
		}
	}

	private void _registerForDeletedObjectsNotification() {
		// The observer method is found by name, so _objectsChangedInStore must stay public and
		// keep this signature.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("_objectsChangedInStore",
				new Class[] { NSNotification.class }), "EOObjectsChangedInStoreNotification",
				null);
	}

	public boolean shouldRegisterForNotifications() {
		return _shouldRegisterForNotifications;
	}

	/**
	 * Turning this off unregisters the cache from all notifications.
	 * 
	 * @param value
	 */
	public void setShouldRegisterForNotifications(boolean value) {
		// Turning it back on adds no observer for store changes; it only lets
		// _updateKeysForGlobalID record keys and register for invalidation notifications again.
		if (_shouldRegisterForNotifications && !value) {
			NSNotificationCenter.defaultCenter().removeObserver(this);
		}

		_shouldRegisterForNotifications = value;
	}

	/**
	 * Set to -1 to use EOEditingContext.defaultFetchTimestampLag() else uses the
	 * provided number of seconds as the expiration interval for this cache.
	 * 
	 * @param seconds
	 */
	public void setCacheExpires(Integer seconds) {
		// Unboxing a null Integer throws NullPointerException.
		_cacheExpires = seconds;
	}

	/**
	 * Set to -1 to use EOEditingContext.defaultFetchTimestampLag() else uses the
	 * provided number of seconds as the expiration interval for this cache.
	 * 
	 * @param seconds
	 */
	public void setCacheExpires(int seconds) {
		_cacheExpires = seconds;
	}

	public int cacheExpires() {
		return _cacheExpires;
	}

	public boolean cacheNeverExpires() {
		// Only -2 means never; -1 and any positive value expire.
		if (_cacheExpires == -2) {
			return true;
		}
		return false;
	}

	/**
	 * Adds a random number of whole seconds, below the given window, to the
	 * timestamps used for expiring cached values.
	 * 
	 * Set to 0 to disable.
	 * 
	 * @param seconds
	 */
	public void setCacheExpiresWindow(int seconds) {
		_cacheExpiresWindow = seconds;
	}

	private long _cacheExpiresWindowMillis() {
		long cacheExpiresWindow = 0;

		if (_cacheExpiresWindow > 0) {
			// nextInt(n) returns 0 to n-1, so a window of 5 adds 0, 1000, 2000, 3000 or 4000 ms,
			// chosen again at each call.
			cacheExpiresWindow = 1000 * _random.nextInt(_cacheExpiresWindow);
		}

		return cacheExpiresWindow;
	}

	/**
	 * Returns the cached object for the given key. If no unexpired value is
	 * cached, the delegate's refreshCacheForKey(EOEditingContext, Object) is
	 * called and its result is cached.
	 * 
	 * @param editingContext
	 * @param key
	 * @return
	 */
	public Object objectForKey(EOEditingContext editingContext, Object key) {
		if (_hasBeenDisposed) {
			throw new IllegalStateException("Cannot use WHEOCache objects after being disposed");
		}

		_setObjectStoreCoordinator(editingContext);

		// Passing true turns on the expiry check and the delegate refresh on a miss.
		return _objectForKey(editingContext, key, true);
	}

	public synchronized void dispose() {
		NSNotificationCenter.defaultCenter().removeObserver(this);

		// A null coordinator means nothing was ever stored through setObjectForKey, so there are
		// no counted references to release.
		if ((_objectStoreCoordinator != null) && WHEOCache._isSnapshotRefCountingEnabled) {
			// Every ID in every cached value is queued, added to the decrements still pending from
			// earlier removals, so each increment made by a store is matched.
			NSArray globalIDs = this._allRegisteredGlobalIDs();
			this._pendingGlobalIDSnapshotDecrements.addObjectsFromArray(globalIDs);
			
			try {
				WHEnterpriseObject.lockRootObjectStore(_objectStoreCoordinator);

				EOGlobalID globalID;
				// The loop drains the array until removeLastObject yields null.
				while ((globalID = (EOGlobalID) _pendingGlobalIDSnapshotDecrements.removeLastObject()) != null) {
					EODatabaseContext dbcontext = (EODatabaseContext) this._objectStoreCoordinator
							.objectStoreForGlobalID(globalID);
					EODatabase database = dbcontext.database();
					
					database.decrementSnapshotCountForGlobalID(globalID);
				}
			}
			finally {
				WHEnterpriseObject.unlockRootObjectStore(_objectStoreCoordinator);
			}
		}

		// Nulling the maps makes later calls that skip the disposed check fail instead of using
		// stale state.
		_delegate = null;

		_lruCache = null;
		_lruCacheTimestamps = null;
		_cache = null;
		_cacheTimestamps = null;
		_keysForGlobalIDs = null;
		_pendingGlobalIDSnapshotDecrements = null;
		_objectStoreCoordinator = null;

		_hasBeenDisposed = true;
	}

	/**
	 * Duplicates are kept, so an ID held under two keys is decremented twice, matching the two
	 * increments made when it was stored.
	 */
	private NSArray _allRegisteredGlobalIDs() {
		NSMutableArray globalIDs = new NSMutableArray();
		Enumeration enumerator = null;

		if (_cache != null) {
			enumerator = _cache.keyEnumerator();

			while (enumerator.hasMoreElements()) {
				Object key = enumerator.nextElement();
				Object value = _cache.objectForKey(key);

				globalIDs.addObjectsFromArray(_globalIDsFromObject(value));
			}

			return globalIDs;
		}

		// Reached only when _cache is null, which means the LRU store is the one in use.
		enumerator = _lruCache.keyEnumerator();

		while (enumerator.hasMoreElements()) {
			Object key = enumerator.nextElement();
			Object value = _lruCache.objectForKey(key);

			globalIDs.addObjectsFromArray(_globalIDsFromObject(value));
		}

		return globalIDs;
	}

	/**
	 * Returns a cached object for a key, whether expired or not. If this is not
	 * desired, use objectForKey.
	 * 
	 * @param key
	 * @return
	 */
	public Object cachedObjectForKey(Object key) {
		// Returns the raw stored form: enterprise objects come back as EOGlobalIDs, and a cached
		// null comes back as NSKeyValueCoding.NullValue.
		if (_cache != null) {
			synchronized (_cache) {
				return _cache.objectForKey(key);
			}
		}

		synchronized (_lruCache) {
			return _lruCache.objectForKey(key);
		}
	}

	private Object _objectForKey(EOEditingContext editingContext, Object key, boolean updateCache) {
		Object value = null;

		if (_cache != null) {
			synchronized (_cache) {
				// updateCache is false only for removeObjectForKey(EOEditingContext, Object),
				// which wants the value even if it has expired.
				if (!updateCache || cacheNeverExpires()) {
					value = _cache.objectForKey(key);
				}
				else {
					// Check that the expiry interval hasn't passed since this value was
					// cached
					Long cacheTimestamp = (Long) _cacheTimestamps.objectForKey(key);

					// A key with no timestamp counts as expired, so the value is fetched again
					// through the delegate.
					if (cacheTimestamp != null) {
						long cacheTimestampMillis = cacheTimestamp.longValue();

						// Get the object if the specified interval hasn't elapsed since its been
						// cached
						if ((System.currentTimeMillis() + _cacheExpiresWindowMillis() - cacheTimestampMillis) < _cacheExpiresMillis()) {
							value = _cache.objectForKey(key);
						}
					}
				}
			}
		}
		else {
			synchronized (_lruCache) {
				if (!updateCache || cacheNeverExpires()) {
					value = _lruCache.objectForKey(key);
				}
				else {
					// Check that the expiry interval hasn't passed since this value was
					// cached
					Long cacheTimestamp = (Long) _lruCacheTimestamps.objectForKey(key);
					if (cacheTimestamp != null) {
						long cacheTimestampMillis = cacheTimestamp.longValue();
						long elapsed = (System.currentTimeMillis() + _cacheExpiresWindowMillis())
								- cacheTimestampMillis;

						// Get the object if the specified interval hasn't elapsed since its been
						// cached
						if (elapsed < _cacheExpiresMillis()) {
							value = _lruCache.objectForKey(key);
						}
					}
				}
			}
		}

		// A cached null is returned as null without calling the delegate, so a null delegate
		// result is cached like any other value.
		if (value == NSKeyValueCoding.NullValue) {
			return null;
		}

		if (value == null && updateCache) {
			return _refreshCacheForKey(editingContext, key);
		}

		return _localizedValue(editingContext, value);
	}

	/**
	 * Builds new mutable collections, so callers can modify the result without touching the cached
	 * value; each global ID becomes a fault in the given context, and other values, including
	 * NullValue inside collections, pass through unchanged.
	 */
	private static Object _localizedValue(EOEditingContext editingContext, Object value) {
		if (value == null) {
			return null;
		}

		if (value instanceof EOGlobalID) {
			// The fault is not fetched until it is first accessed.
			return editingContext.faultForGlobalID((EOGlobalID) value, editingContext);
		}

		if (value instanceof NSSet) {
			NSSet originalSet = (NSSet) value;
			NSMutableSet set = new NSMutableSet(originalSet.count());
			Enumeration enumerator = originalSet.objectEnumerator();

			while (enumerator.hasMoreElements()) {
				Object setValue = enumerator.nextElement();
				set.addObject(_localizedValue(editingContext, setValue));
			}

			return set;
		}

		if (value instanceof NSArray) {
			NSArray originalArray = (NSArray) value;
			NSMutableArray array = new NSMutableArray(originalArray.count());
			Enumeration enumerator = originalArray.objectEnumerator();

			while (enumerator.hasMoreElements()) {
				Object arrayValue = enumerator.nextElement();
				array.addObject(_localizedValue(editingContext, arrayValue));
			}

			return array;
		}

		if (value instanceof NSDictionary) {
			NSDictionary originalDict = (NSDictionary) value;
			NSMutableDictionary dict = new NSMutableDictionary(originalDict.count());
			Enumeration enumerator = originalDict.keyEnumerator();

			while (enumerator.hasMoreElements()) {
				Object key = enumerator.nextElement();
				Object dictValue = originalDict.objectForKey(key);
				dict.setObjectForKey(_localizedValue(editingContext, dictValue), key);
			}

			return dict;
		}

		// int, string, etc
		return value;
	}

	/**
	 * Inverse of _localizedValue: a top-level null becomes NullValue, enterprise objects become
	 * their global IDs, and sets, arrays and dictionaries are rebuilt recursively.
	 */
	private Object _globalizedValue(EOEditingContext editingContext, Object object, Object key) {
		Object value = null;

		if (object == null) {
			value = NSKeyValueCoding.NullValue;
		}
		else if (object instanceof EOEnterpriseObject) {
			EOEnterpriseObject eo = (EOEnterpriseObject) object;
			if (eo.isFault()) {
				// Firing the fault fetches the object's data before its global ID is taken.
				eo.willRead();
			}

			value = editingContext.globalIDForObject(eo);

			// Objects with no global ID in this context, or with a temporary one, cannot be
			// cached, because the ID could not be turned back into a fault later.
			if (value == null || ((EOGlobalID) value).isTemporary()) {
				throw new IllegalStateException("GlobalID for object cannot be temporary");
			}

			// Every ID found anywhere in a value is recorded under the outer cache key, so
			// invalidating any one of them drops the whole value.
			_updateKeysForGlobalID((EOGlobalID) value, key);
		}
		else {
			if (object instanceof NSSet) {
				NSSet originalSet = (NSSet) object;
				NSMutableSet set = new NSMutableSet(originalSet.count());
				Enumeration enumerator = originalSet.objectEnumerator();

				while (enumerator.hasMoreElements()) {
					Object setObject = enumerator.nextElement();
					set.addObject(_globalizedValue(editingContext, setObject, key));
				}

				value = set;
			}
			else if (object instanceof NSArray) {
				NSArray originalArray = (NSArray) object;
				NSMutableArray array = new NSMutableArray(originalArray.count());
				Enumeration enumerator = originalArray.objectEnumerator();

				while (enumerator.hasMoreElements()) {
					Object arrayObject = enumerator.nextElement();
					array.addObject(_globalizedValue(editingContext, arrayObject, key));
				}

				value = array;
			}
			else if (object instanceof NSDictionary) {
				NSDictionary originalDict = (NSDictionary) object;
				NSMutableDictionary dict = new NSMutableDictionary(originalDict.count());
				Enumeration enumerator = originalDict.keyEnumerator();

				while (enumerator.hasMoreElements()) {
					Object dictKey = enumerator.nextElement();
					Object dictValue = originalDict.objectForKey(dictKey);
					dict.setObjectForKey(_globalizedValue(editingContext, dictValue, key), dictKey);
				}

				value = dict;
			}
			else {
				// int, string, etc
				value = object;
			}
		}

		return value;
	}

	/**
	 * Flattens a stored value into the global IDs it holds, keeping duplicates; dictionary keys
	 * are not searched, and any other value yields an empty array.
	 */
	private NSArray _globalIDsFromObject(Object object) {
		if (object == null || object == NSKeyValueCoding.NullValue) {
			return NSArray.EmptyArray;
		}

		if (object instanceof EOGlobalID) {
			return new NSArray(object);
		}

		if (object instanceof NSSet) {
			NSSet originalSet = (NSSet) object;
			NSMutableArray globalIDs = new NSMutableArray(originalSet.count());
			Enumeration enumerator = originalSet.objectEnumerator();

			while (enumerator.hasMoreElements()) {
				Object setObject = enumerator.nextElement();
				globalIDs.addObjectsFromArray(_globalIDsFromObject(setObject));
			}

			return globalIDs;
		}

		if (object instanceof NSArray) {
			NSArray originalArray = (NSArray) object;
			NSMutableArray globalIDs = new NSMutableArray(originalArray.count());
			Enumeration enumerator = originalArray.objectEnumerator();

			while (enumerator.hasMoreElements()) {
				Object arrayObject = enumerator.nextElement();
				globalIDs.addObjectsFromArray(_globalIDsFromObject(arrayObject));
			}

			return globalIDs;
		}

		if (object instanceof NSDictionary) {
			NSDictionary originalDict = (NSDictionary) object;
			NSMutableArray globalIDs = new NSMutableArray(originalDict.count());
			Enumeration enumerator = originalDict.keyEnumerator();

			while (enumerator.hasMoreElements()) {
				Object key = enumerator.nextElement();
				Object dictValue = originalDict.objectForKey(key);
				globalIDs.addObjectsFromArray(_globalIDsFromObject(dictValue));
			}

			return globalIDs;
		}

		return NSArray.EmptyArray;
	}

	public void setObjectForKey(EOEditingContext editingContext, Object object, Object key) {
		if (_hasBeenDisposed) {
			throw new IllegalStateException("Cannot use WHEOCache objects after being disposed");
		}

		try {
			// Keep the root object store locked while the cache and the snapshot
			// reference counts are updated
			WHEnterpriseObject.lockRootObjectStore(editingContext);

			_setObjectStoreCoordinator(editingContext);

			if (WHEOCache._isSnapshotRefCountingEnabled && !cacheNeverExpires()) {
				// The queue entry takes its time at creation and carries no random window, unlike
				// the timestamp stored below.
				_timestampQueue.add(new CacheTimestamp(key));
			}

			// Globalizing first means a temporary ID throws before either map is changed.
			Object value = _globalizedValue(editingContext, object, key);

			if (_cache != null) {
				synchronized (_cache) {
					// Clears the old value first, which queues decrements for its IDs and drops
					// its timestamp; re-entering the same monitor is allowed.
					removeObjectForKey(key);

					_cache.setObjectForKey(value, key);

					if (WHEOCache._isSnapshotRefCountingEnabled) {
						NSArray globalIDs = _globalIDsFromObject(value);
						// Increments run before the pending decrements are drained, so an ID held
						// by both the old and the new value keeps a count above zero throughout.
						_incrementSnapshotReferencesForGlobalIDs(editingContext, globalIDs);
					}

					if (!cacheNeverExpires()) {
						// The stored timestamp includes a random window, which shifts the expiry
						// check in _objectForKey.
						_cacheTimestamps.setObjectForKey(new Long(System.currentTimeMillis()
								+ _cacheExpiresWindowMillis()), key);
					}
				}
			}
			else {
				synchronized (_lruCache) {
					removeObjectForKey(key);

					// The global IDs of whatever value WHLRUCache.setObjectForKey returns are
					// queued for decrement.
					Object removedValue = _lruCache.setObjectForKey(value, key);

					if (WHEOCache._isSnapshotRefCountingEnabled) {
						if (removedValue != null) {
							NSArray globalIDsToDecrement = _globalIDsFromObject(removedValue);
							_pendingGlobalIDSnapshotDecrements.addObjectsFromArray(globalIDsToDecrement);
						}

						NSArray globalIDs = _globalIDsFromObject(value);
						_incrementSnapshotReferencesForGlobalIDs(editingContext, globalIDs);
					}

					if (!cacheNeverExpires()) {
						_lruCacheTimestamps.setObjectForKey(new Long(System.currentTimeMillis()
								+ _cacheExpiresWindowMillis()), key);
					}
				}
			}
		}
		finally {
			WHEnterpriseObject.unlockRootObjectStore(editingContext);
		}
	}

	/**
	 * Returns the value localized into editingContext, without the expiry check or refresh, and
	 * then removes the key.
	 */
	public Object removeObjectForKey(EOEditingContext editingContext, Object key) {
		_setObjectStoreCoordinator(editingContext);

		Object value = _objectForKey(editingContext, key, false);

		removeObjectForKey(key);

		return value;
	}

	public void removeObjectForKey(Object key) {
		if (_hasBeenDisposed) {
			throw new IllegalStateException("Cannot use WHEOCache objects after being disposed");
		}

		if (_cache != null) {
			synchronized (_cache) {
				// Snapshot counts are not decremented here; the IDs wait in
				// _pendingGlobalIDSnapshotDecrements until the next store or until dispose.
				Object value = _cache.removeObjectForKey(key);

				if (WHEOCache._isSnapshotRefCountingEnabled) {
					NSArray globalIDs = _globalIDsFromObject(value);
					
					if (globalIDs.count() > 0)  {
						_pendingGlobalIDSnapshotDecrements.addObjectsFromArray(globalIDs);
					}
				}

				if (_cacheTimestamps != null) {
					_cacheTimestamps.removeObjectForKey(key);
				}
			}
		}
		else {
			synchronized (_lruCache) {
				Object value = _lruCache.removeObjectForKey(key);

				if (WHEOCache._isSnapshotRefCountingEnabled) {
					NSArray globalIDs = _globalIDsFromObject(value);

					if (globalIDs.count() > 0) {
						_pendingGlobalIDSnapshotDecrements.addObjectsFromArray(globalIDs);
					}
				}

				if (_lruCacheTimestamps != null) {
					_lruCacheTimestamps.removeObjectForKey(key);
				}
			}
		}
	}

	/**
	 * Turns the setting into milliseconds: 600 gives 600000, and -1 uses the editing context
	 * default lag, which is already in milliseconds.
	 */
	private long _cacheExpiresMillis() {
		if (_cacheExpires == -1) {
			return EOEditingContext.defaultFetchTimestampLag();
		}

		return _cacheExpires * 1000L;
	}

	private Object _refreshCacheForKey(EOEditingContext editingContext, Object key) {
		if (_delegate == null) {
			return null;
		}

		Object value = null;

		try {
			// The delegate gets the caller's editing context, so any objects it returns must
			// belong to that context for _globalizedValue to find their IDs.
			value = _delegate_refreshCacheForKey.invoke(_delegate, new Object[] { editingContext, key });
		}
		catch (IllegalAccessException e) {
			throw new NSForwardException(e, "Exception invoking delegate method " + "\""
				+ _delegate_refreshCacheForKey.name() + "\"");
		}
		catch (InvocationTargetException e) {
			Throwable originalException = e.getTargetException();

			// Unchecked exceptions from the delegate are rethrown unchanged, and checked ones are
			// wrapped in NSForwardException.
			if (originalException instanceof NSForwardException || originalException instanceof RuntimeException) {
				throw (RuntimeException) originalException;
			}

			throw new NSForwardException(e, "Exception invoking delegate method " + "\""
				+ _delegate_refreshCacheForKey.name() + "\"");
		}
		catch (NoSuchMethodException e) {
			throw new NSForwardException(e, "Exception invoking delegate method " + "\""
				+ _delegate_refreshCacheForKey.name() + "\"");
		}

		// The result is stored and returned as the delegate gave it, not as a localized copy; a
		// null result is stored as NullValue.
		setObjectForKey(editingContext, value, key);

		return value;
	}

	private void _registerForInvalidateCacheNotification(EOGlobalID globalID) {
		// Passing the global ID as the object means only notifications posted for that ID reach
		// invalidateResourceCache.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("invalidateResourceCache",
				new Class[] { NSNotification.class }), "WHFetcherShouldInvalidateCache", globalID);
	}

	private void _unregisterForInvalidateCacheNotification(EOGlobalID globalID) {
		NSNotificationCenter.defaultCenter().removeObserver(this, "WHFetcherShouldInvalidateCache", globalID);
	}

	// Need to listen for WHFetcherShouldInvalidateCache notifications for all
	// globalIDs that have been added to this cache (need to invalidate cached
	// object for globalID key)
	public void invalidateResourceCache(NSNotification notification) {
		if (_hasBeenDisposed) {
			return;
		}

		EOGlobalID globalID = (EOGlobalID) notification.object();

		_invalidateValuesForGlobalID(globalID);
		// The ID's key set was removed by _invalidateValuesForGlobalID, so the observer is dropped
		// as well; storing a value that holds the ID registers it again.
		_unregisterForInvalidateCacheNotification(globalID);
	}

	public void _objectsChangedInStore(NSNotification notification) {
		if (_hasBeenDisposed) {
			return;
		}

		// Either the deleted or the invalidated entry may be missing; a null array is skipped by
		// _invalidateValuesForGlobalIDs.
		NSArray deletedGlobalIDs = (NSArray) notification.userInfo().objectForKey("deleted");
		_invalidateValuesForGlobalIDs(deletedGlobalIDs);

		NSArray invalidatedGlobalIDs = (NSArray) notification.userInfo().objectForKey("invalidated");
		_invalidateValuesForGlobalIDs(invalidatedGlobalIDs);
	}

	private void _invalidateValuesForGlobalIDs(NSArray globalIDs) {
		if (globalIDs == null) {
			return;
		}

		Enumeration enumerator = globalIDs.objectEnumerator();

		while (enumerator.hasMoreElements()) {
			EOGlobalID gid = (EOGlobalID) enumerator.nextElement();
			_invalidateValuesForGlobalID(gid);
		}
	}

	private void _invalidateValuesForGlobalID(EOGlobalID globalID) {
		NSMutableSet keysForGlobalID = null;

		synchronized (_keysForGlobalIDs) {
			// The mapping is taken out under the lock, and the keys are removed after the lock is
			// released.
			keysForGlobalID = (NSMutableSet) _keysForGlobalIDs.removeObjectForKey(globalID);
		}

		if (keysForGlobalID == null) {
			return;
		}

		Enumeration enumerator = keysForGlobalID.objectEnumerator();

		while (enumerator.hasMoreElements()) {
			Object key = enumerator.nextElement();

			// This removes the whole value stored under the key, including any other IDs it held.
			removeObjectForKey(key);
		}
	}

	private void _updateKeysForGlobalID(EOGlobalID globalID, Object key) {
		// Key sets only grow here; they are removed only when their ID is invalidated.
		if (_shouldRegisterForNotifications) {
			synchronized (_keysForGlobalIDs) {
				NSMutableSet keysForGlobalID = (NSMutableSet) _keysForGlobalIDs.objectForKey(globalID);

				if (keysForGlobalID == null) {
					keysForGlobalID = new NSMutableSet();
				}

				keysForGlobalID.addObject(key);
				_keysForGlobalIDs.setObjectForKey(keysForGlobalID, globalID);
			}

			_registerForInvalidateCacheNotification(globalID);
		}
	}

	/**
	 * One root-store lock covers the increments, the expiry pass and the draining, so the snapshot
	 * counts are never adjusted partly.
	 */
	private void _incrementSnapshotReferencesForGlobalIDs(EOEditingContext editingContext, NSArray globalIDs) {
		_setObjectStoreCoordinator(editingContext);

		if (WHEOCache._isSnapshotRefCountingEnabled) {
			try {
				WHEnterpriseObject.lockRootObjectStore(_objectStoreCoordinator);

				Enumeration enumerator = globalIDs.objectEnumerator();

				while (enumerator.hasMoreElements()) {
					EOGlobalID globalID = (EOGlobalID) enumerator.nextElement();
					EODatabaseContext dbcontext = (EODatabaseContext) this._objectStoreCoordinator
							.objectStoreForGlobalID(globalID);
					EODatabase database = dbcontext.database();

					database.incrementSnapshotCountForGlobalID(globalID);
				}

				// Expire old entries, then release all pending snapshot references
				synchronized (_pendingGlobalIDSnapshotDecrements) {
					// Expiry runs before draining, so the decrements it queues are applied in this
					// same pass.
					_expireCachedValues();

					EOGlobalID globalID;
					while ((globalID = (EOGlobalID) _pendingGlobalIDSnapshotDecrements.removeLastObject()) != null) {
						EODatabaseContext dbcontext = (EODatabaseContext) this._objectStoreCoordinator
								.objectStoreForGlobalID(globalID);
						EODatabase database = dbcontext.database();
						
						database.decrementSnapshotCountForGlobalID(globalID);
					}
				}
			}
			finally {
				WHEnterpriseObject.unlockRootObjectStore(_objectStoreCoordinator);
			}
		}
	}

	// Removes the entries whose timestamps are older than the expiry interval
	private void _expireCachedValues() {
		// Runs only when a value is stored with reference counting on; it uses the queue times
		// without the random window, so it can evict a value that objectForKey would still return,
		// or the other way round.
		CacheTimestamp cacheTimestamp = null;
		long now = System.currentTimeMillis();
		long cacheExpiresMillis = _cacheExpiresMillis();

		while ((cacheTimestamp = (CacheTimestamp) _timestampQueue.peek()) != null) {
			// Entries are queued in time order, so once one is young enough to keep the rest are
			// too; with 600 seconds, an entry queued at T is removed by the first store after
			// T+600000 ms.
			if ((now - cacheTimestamp.timestampMillis) > cacheExpiresMillis) {
				_timestampQueue.poll();
				// removeObjectForKey queues the value's IDs into the pending decrements that the
				// caller drains next.
				removeObjectForKey(cacheTimestamp.key);
			}
			else {
				// If this item in the queue isn't old, in FIFO order, then
				// none of the next items are either, return
				break;
			}
		}
	}

	/**
	 * Records when a key was stored, for the FIFO expiry queue; the time is fixed when the object
	 * is created.
	 */
	private static class CacheTimestamp {
		long timestampMillis = System.currentTimeMillis();
		public Object key;

		public CacheTimestamp(Object key) {
			this.key = key;
		}
	}

	/**
	 * Delegate used to refresh values that are missing or expired in the cache.
	 */
	public static interface Delegate {
		/**
		 * Returns the value to cache for the given key.
		 * 
		 * @param editingContext
		 * @param key
		 * @return
		 */
		Object refreshCacheForKey(EOEditingContext editingContext, Object key);
	}
}
