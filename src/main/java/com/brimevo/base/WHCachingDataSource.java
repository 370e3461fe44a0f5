/*
 * Read-only EODataSource that serves enterprise objects through _eocache under the single key "*",
 * the only key refreshCacheForKey accepts; a refresh stamps the time and calls the subclass's
 * fetchResourcesIntoEditingContext. Each resources or sortedResources call takes the whole cached
 * array, narrows it to an entity or interface with a shared static qualifier table, cuts it to the
 * fetch limit and, for the sorted variants, sorts it. Settings such as cacheExpires, fetchLimit
 * and sortOrderings live in _properties, or are read from the owner when the owner is itself a
 * WHFetcher. With an owner, invalidation posts the "WHFetcherShouldInvalidateCache" notification
 * for the owner's global ID; without one, it clears the cache directly.
 */
package com.brimevo.base;

import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EODataSource;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDisposable;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNotification;
import com.webobjects.foundation.NSNotificationCenter;
import com.webobjects.foundation.NSRange;
import com.webobjects.foundation.NSSelector;

import java.util.Enumeration;

public abstract class WHCachingDataSource extends EODataSource implements WHFetcher, NSDisposable {

    /**
     * Shared by all instances and locked on itself. It maps an entity or interface name to its
     * entityName qualifier, or to NSKeyValueCoding.NullValue when no entity matches, because the
     * dictionary cannot hold null.
     */
    private static NSMutableDictionary _qualifiersForEntities = new NSMutableDictionary();
    protected EOEditingContext _editingContext;
    /**
     * Local settings; read back only when the owner is not a WHFetcher (see inheritedValueForKey).
     */
    protected NSMutableDictionary _properties;
    protected EOEnterpriseObject _owner;  // gets set to null in dispose()
    /**
     * Object of the invalidation notifications; every data source observing this global ID is
     * cleared together.
     */
    protected EOGlobalID _ownerGlobalID;
    protected boolean _ownedByFetcher = false;

    /**
     * Zero means the cache has never been refreshed; refreshCacheForKey sets it to the current
     * time in milliseconds.
     */
    long _resourceCacheTimestamp = 0;

    /**
     * Created during field initialization, before any constructor body runs, so setCacheExpires
     * can forward to it from the constructors.
     */
    WHEOCache _eocache = new WHEOCache(this);

    /**
     * The owner must be non-null and registered in an editing context, because its global ID is
     * looked up at once; that ID comes from the owner's own context, which need not be
     * editingContext.
     */
    public WHCachingDataSource(EOEditingContext editingContext,
                               EOEnterpriseObject owner) {
        super();
        _ownedByFetcher = (owner instanceof WHFetcher);
        _owner = owner;
        _ownerGlobalID = _owner.editingContext().globalIDForObject(_owner);
        _editingContext = editingContext;
        _properties = new NSMutableDictionary();
        if (!_ownedByFetcher) {
            // Otherwise these are inherited from owner
            setFetchLimit(new Integer(10));
            setCacheExpires(new Integer(10*60));
        }
        // Only this constructor subscribes to notifications; the other constructors leave _owner
        // null, so their invalidations clear the cache directly.
        registerForInvalidationNotification();
    }

    public EOEnterpriseObject owner() {
        return _owner;
    }

    /**
     * No owner: defaults are a fetch limit of 10 and an expiry of 600 seconds.
     */
    public WHCachingDataSource(EOEditingContext editingContext) {
        super();
        _editingContext = editingContext;
        _properties = new NSMutableDictionary();
        setFetchLimit(new Integer(10));
        setCacheExpires(new Integer(10*60));
    }

    /**
     * Without an editing context, the resources and sortedResources variants that take no context
     * throw IllegalStateException, so callers must pass one.
     */
    public WHCachingDataSource() {
        super();
        _properties = new NSMutableDictionary();
        setFetchLimit(new Integer(10));
        setCacheExpires(new Integer(10*60));
    }

    /**
     * Prints the short class name and identity hash, then the owner if present, otherwise the
     * local settings.
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("[");
        String fullClassName = getClass().getName();
        s.append(fullClassName.substring(fullClassName.lastIndexOf(".")+1));
        s.append(" ");
        s.append(Integer.toHexString(System.identityHashCode(this)));
        s.append("]");
        if (_owner != null) {
            s.append(", owner: ");
            s.append(_owner.toString());
        } else {
            s.append(" ");
            s.append(_properties.toString());
        }
        return s.toString();
    }

    /**
     * Disposes and drops the cache first, then, for owned instances, removes all notification
     * registrations of this object and releases the owner references.
     */
    public void dispose() {
        if (_eocache != null) {
            _eocache.dispose();
            _eocache = null;
        }
        if (_owner != null) {
            NSNotificationCenter.defaultCenter().removeObserver(this);
            _owner = null;
            _ownerGlobalID = null;
        }
    }

    /**
     * Routes cache-invalidation notifications whose object is the owner's global ID to
     * invalidateResourceCache(NSNotification), so a post from any data source sharing that owner
     * clears this one too.
     */
    void registerForInvalidationNotification() {
        NSNotificationCenter.defaultCenter().addObserver
        (this,
                new NSSelector("invalidateResourceCache", new Class[] {NSNotification.class}),
                "WHFetcherShouldInvalidateCache",
                _ownerGlobalID);
    }

    /**
     * Lets a subclass also be cleared when invalidation is posted for another object; the global
     * ID comes from that object's own editing context.
     */
    protected void registerForInvalidateCacheNotification(EOEnterpriseObject object) {
        NSNotificationCenter.defaultCenter().addObserver
        (this,
                new NSSelector("invalidateResourceCache", new Class[] {NSNotification.class}),
                "WHFetcherShouldInvalidateCache",
                object.editingContext().globalIDForObject(object));
    }

    /**
     * Must get the same object used at registration, because removal matches on its global ID.
     */
    protected void unregisterForInvalidateCacheNotification(EOEnterpriseObject object) {
        NSNotificationCenter.defaultCenter().removeObserver(this,
                "WHFetcherShouldInvalidateCache",
                object.editingContext().globalIDForObject(object));
    }

    protected void registerForInvalidateCacheNotification(EOGlobalID globalID) {
        NSNotificationCenter.defaultCenter().addObserver
        (this,
                new NSSelector("invalidateResourceCache", new Class[] {NSNotification.class}),
                "WHFetcherShouldInvalidateCache",
                globalID);
    }

    protected void unregisterForInvalidateCacheNotification(EOGlobalID globalID) {
        NSNotificationCenter.defaultCenter().removeObserver(this,
                "WHFetcherShouldInvalidateCache",
                globalID);
    }

    /**
     * Removes the "*" entry, the only key resources reads from _eocache; does nothing once dispose
     * has nulled the cache.
     */
    protected void forgetCachedObjects() {
        if (_eocache != null) {
            _eocache.removeObjectForKey("*");
        }
    }

    /**
     * Notification callback; the notification's contents are ignored.
     */
    public void invalidateResourceCache(NSNotification notification) {
        forgetCachedObjects();
    }

    /**
     * Clears the resource cache, forcing a refresh on the next fetch.
     */
    public void invalidateResourceCache() {
        // Posting instead of clearing locally also clears every other data source observing the
        // same owner, this one included.
        if (_owner != null) {
            // Send notification
            NSNotificationCenter.defaultCenter().postNotification("WHFetcherShouldInvalidateCache",
                    _ownerGlobalID);
        } else {
            forgetCachedObjects();
        }
    }
    /**
     * Read-only: no objects are created, and inserting, deleting or qualifying by relationship
     * throw.
     */
    public Object createObject() {
        return null;
    }

    public void deleteObject(Object eo) {
        throw new UnsupportedOperationException("deleting objects is not supported");
    }

    public void insertObject(Object eo) {
        throw new UnsupportedOperationException("inserting objects is not supported");
    }

    /**
     * Same as resources(), so it needs the editing context given at construction.
     */
    public NSArray fetchObjects() {
        return resources();
    }

    public EODataSource dataSourceQualifiedByKey(String key) {
        throw new UnsupportedOperationException("qualifying with relationship key is not supported");
    }

    public void qualifyWithRelationshipKey(String key, Object sourceObject) {
        throw new UnsupportedOperationException("qualifying with relationship key is not supported");
    }

    public NSArray resources() {
        if (_editingContext == null)
            throw new IllegalStateException
            ("This " + getClass().getName() + " was created without an editing context. Use resources(EOEditingContext) to return resources");
        return resources(_editingContext, "*");
    }

    public NSArray resources(String entityOrInterfaceName) {
        if (_editingContext == null)
            throw new IllegalStateException
            ("This " + getClass().getName() + " was created without an editing context. Use resources(EOEditingContext, String) to return resources");
        return resources(_editingContext, entityOrInterfaceName);
    }

    public NSArray resources(EOEditingContext editingContext) {
        return resources(editingContext, "*");
    }

    public NSArray sortedResources() {
        if (_editingContext == null)
            throw new IllegalStateException
            ("This " + getClass().getName() + " was created without an editing context. Use sortedResources(EOEditingContext) to return resources");
        // Sorting runs after the fetch limit is applied, so only the first fetchLimit cached
        // objects are sorted, not the whole cache.
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(resources(), sortOrderings());
    }

    /**
     * Returns the sorted array of this fetcher's EOs from the cache
     * @param entityOrInterfaceName - Either an entityName or interface name or "*".
     * If an interface name, then all matching entities will be returned.  If "*", then
     * all entities will be returned.
     * @return filtered, sorted array.
     */
    public NSArray sortedResources(String entityOrInterfaceName) {
        if (_editingContext == null)
            throw new IllegalStateException
            ("This " + getClass().getName() + " was created without an editing context. Use sortedResources(EOEditingContext, String) to return resources");
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(resources(entityOrInterfaceName), sortOrderings());
    }

    public NSArray sortedResources(EOEditingContext editingContext) {
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(resources(editingContext), sortOrderings());
    }

    /**
     * Returns the sorted array of this fetcher's EOs from the cache
     * @param entityOrInterfaceName - Either an entityName or interface name or "*".
     * If an interface name, then all matching entities will be returned.  If "*", then
     * all entities will be returned.
     * @return filtered, sorted array.
     */
    public NSArray sortedResources(EOEditingContext editingContext, String entityOrInterfaceName) {
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(resources(editingContext, entityOrInterfaceName), sortOrderings());
    }

    public NSArray resources(EOEditingContext editingContext, String entityOrInterfaceName) {
        // Always reads the whole cached array under "*"; entity filtering and the fetch limit are
        // applied anew on each call.
        NSArray resources = (NSArray) _eocache.objectForKey(editingContext,"*");
        return _filteredResources(editingContext, resources, entityOrInterfaceName);
    }

    /**
     * This method returns the cached, filtered and limited resources for this
     * fetcher.
     * @return cached filtered, limited array.
     */
    public NSArray resourcesFromCache(EOEditingContext editingContext, String entityOrInterfaceName) {
        return resources(editingContext, entityOrInterfaceName);
    }

    public Object refreshCacheForKey(EOEditingContext editingContext, Object key) {
        // The timestamp is set before fetching, so resourceCacheIsInvalid measures age from the
        // start of this refresh.
        if ("*".equals(key)) {
            _resourceCacheTimestamp = System.currentTimeMillis();
            return fetchResourcesIntoEditingContext(editingContext);
        }
        throw new IllegalArgumentException("Unable to refresh cache for unknown key: " + key);
    }

    private static EOQualifier _qualifierForEntities(EOEditingContext editingContext, String entityOrInterfaceName) {
        Object qualifier = null;
        // Lookup and fill run under one lock, so each name's qualifier is built once. The table is
        // keyed by name only, so the model group of the first editing context to ask decides the
        // cached result.
        synchronized(_qualifiersForEntities) {
            qualifier = _qualifiersForEntities.objectForKey(entityOrInterfaceName);
            if (qualifier == null) {
                /* find all subentities of entityOrInterfaceName, including entityOrInterfaceName itself.
				 build an "entityName" key value qualifier for each of them, combine all the qualifiers by an or qualifier */

                EOEntity currentEntity = EOUtilities.modelGroup(editingContext).entityNamed(entityOrInterfaceName);
                NSArray subEntities;
                // A known entity contributes itself plus its subentities. Any other name is
                // resolved as an interface through WHEnterpriseObject, and either list is then
                // expanded to concrete subentities.
                if (currentEntity != null)
                    subEntities = currentEntity.subEntities().arrayByAddingObject(currentEntity);
                else
                    subEntities = WHEnterpriseObject.entitiesSupportingInterface(entityOrInterfaceName);
                subEntities = WHEnterpriseObject.allConcreteSubEntitiesForEntities(subEntities);

                NSMutableArray qualifiers = new NSMutableArray();
                for(Enumeration enumerator = subEntities.objectEnumerator(); enumerator.hasMoreElements();) {
                    currentEntity = (EOEntity)enumerator.nextElement();
                    qualifiers.addObject(new EOKeyValueQualifier("entityName",
                            EOQualifier.QualifierOperatorEqual,
                            currentEntity.name()));
                }
                // Example: one concrete entity gives a single entityName qualifier and three give
                // an OR of three. None gives the NullValue marker, which is returned as null
                // below.
                if (qualifiers.count() == 0)
                    qualifier = NSKeyValueCoding.NullValue;
                else if (qualifiers.count() == 1)
                    qualifier = qualifiers.objectAtIndex(0);
                else
                    qualifier = new EOOrQualifier(qualifiers);
                _qualifiersForEntities.setObjectForKey(qualifier, entityOrInterfaceName);
            }
        }
        if (qualifier == NSKeyValueCoding.NullValue)
            return null;
        else
            return (EOQualifier) qualifier;
    }

    private NSArray _filteredResources(EOEditingContext editingContext, NSArray resources, String entityOrInterfaceName) {
        NSArray filteredResources = resources;
        // With "*" nothing is filtered; a name that matches no entity yields an empty array, not
        // the unfiltered one.
        if (!"*".equals(entityOrInterfaceName)) {
            EOQualifier qualifier = _qualifierForEntities(editingContext, entityOrInterfaceName);
            if (qualifier != null)
                filteredResources = EOQualifier.filteredArrayWithQualifier(filteredResources, qualifier);
            else // no entity is or supports it
                filteredResources = NSArray.EmptyArray;
        }
        int count;
        // A limit of 0 means no limit. Example: 25 matches and limit 10 give the first 10, limit 0
        // gives all 25, and 4 matches with limit 10 give 4.
        if (fetchLimitAsInt() != 0) {
            count = Math.min(fetchLimitAsInt(), filteredResources.count());
        } else {
            count = filteredResources.count();
        }
        filteredResources = filteredResources.subarrayWithRange(new NSRange(0, count));

        return filteredResources;
    }

    public boolean resourceCacheIsInvalid() {
        if (_resourceCacheTimestamp == 0) {
            // If cache hasn't been fetched yet (ie, timestamp isn't set), then
            // always return true.
            return true;
        }
        // -2 turns off expiry but not the first-fetch check above.
        if (cacheNeverExpires()) {
            return false;
        }
        // Example: cacheExpires 600 gives 600000 ms, so a cache refreshed at time T is invalid
        // from T + 600001 ms onward.
        if (System.currentTimeMillis() - _resourceCacheTimestamp
                > cacheExpiresMillis()) {
            return true;
        }
        return false;
    }

    public boolean cacheNeverExpires() {
        // Only the value -2 means never expire; null or any other value lets the cache expire.
        if ((cacheExpires() != null)
                && (cacheExpires().intValue() == -2)) {
            return true;
        }
        return false;
    }

    public EOEditingContext editingContext () {
        return _editingContext;
    }

    // Fetcher implementation

    /**
     * Returns the owner's value for the given key if _ownedByFetcher is true.
     * Otherwise looks for the value locally.
     * @return the inherited value for key
     */
    protected Object inheritedValueForKey(String key) {
        // While _ownedByFetcher, values stored through this object's setters are kept in
        // _properties but not read back here. NullValue from either source is returned as null.
        Object value;
        if (_ownedByFetcher) {
            value = _owner.valueForKey(key);
        } else {
            value = _properties.valueForKey(key);
        }
        if (value == NSKeyValueCoding.NullValue)
            return null;
        else
            return value;
    }

    protected void takeValueForKeyAndInvalidateCacheIfChanged(Object value, String key) {
        Object oldValue = _properties.valueForKey(key);
        // Do this stuff manually, so correct behaviour if setting null value for key
        if (value != null) {
            _properties.setObjectForKey(value, key);
        } else {
            _properties.removeObjectForKey(key);
        }
        // Example: null to 5 and 5 to null invalidate; 5 to 5 and null to null do not.
        if ((oldValue != null && !oldValue.equals(value)) || (value != null && oldValue == null)) {
            // Properties changed.  Clear the cache.
            if (_owner != null) {
                // Send notification
                NSNotificationCenter.defaultCenter().postNotification("WHFetcherShouldInvalidateCache",
                        _ownerGlobalID);
            } else {
                forgetCachedObjects();
            }
        }
    }

    public Integer cacheExpires() {
        return (Integer) inheritedValueForKey("cacheExpires");
    }

    /**
     * Turns cacheExpires seconds into milliseconds, so 600 becomes 600000. -1 takes
     * EOEditingContext.defaultFetchTimestampLag() without multiplying, and null falls back to ten
     * minutes.
     */
    protected long cacheExpiresMillis() {
        long i;
        Integer cacheExpires = cacheExpires();
        if (cacheExpires() != null) {
            i = cacheExpires.longValue();
            // -1 means use the editing context's default fetch timestamp lag
            if (i == -1)
                i = EOEditingContext.defaultFetchTimestampLag();
            else
                i *= 1000;
        } else {
            i = 10 * 60 * 1000;
        }
        return i;
    }

    /**
     * Stores the value and also hands it to _eocache, but does not invalidate the cached contents.
     */
    public void setCacheExpires(Integer value) {
        _properties.setObjectForKey(value, "cacheExpires");
        _eocache.setCacheExpires(value);
    }

    public void setCacheExpires(int value) {
        _properties.setObjectForKey(new Integer(value), "cacheExpires");
        _eocache.setCacheExpires(value);
    }

    public Integer fetchLimit() {
        return (Integer) inheritedValueForKey("fetchLimit");
    }

    /**
     * null falls back to 10; 0 passes through and means unlimited in _filteredResources.
     */
    protected int fetchLimitAsInt() {
        int fetchLimit;
        if (fetchLimit() != null) {
            fetchLimit = fetchLimit();
        } else {
            fetchLimit = 10;
        }
        return fetchLimit;
    }

    /**
     * Needs no invalidation: the limit is applied on every read, so the next resources call uses
     * it.
     */
    public void setFetchLimit(Integer value) {
        _properties.setObjectForKey(value, "fetchLimit");
    }

    public void setFetchLimit(int value) {
        _properties.setObjectForKey(new Integer(value), "fetchLimit");
    }

    /**
     * null becomes an empty ordering array, so the sorted variants always have an ordering array
     * to pass.
     */
    public NSArray sortOrderings() {
        NSArray sortOrderings;
        sortOrderings = (NSArray) inheritedValueForKey("sortOrderings");
        if (sortOrderings == null) {
            sortOrderings = NSArray.EmptyArray;
        }
        return sortOrderings;
    }

    public void setSortOrderings(NSArray value) {
        _properties.setObjectForKey(value, "sortOrderings");
    }

    /**
     * This method should be implemented by subclasses to
     * fetch their resources into editingContext.
     * @return the fetched resources
     */
    protected abstract NSArray fetchResourcesIntoEditingContext(EOEditingContext editingContext);

}
