/*
 * Fetches enterprise objects that carry chosen tags and keywords by building one raw SQL statement
 * per concrete entity by hand and running it through the editing context as a custom query hint.
 * Optional and required tags sit in a per-editing-context cache, or come from an owning
 * WHTagFetcher. Keyword lists come from keyword strings parsed into a cached "keywordDict".
 * entitiesToFetch decides which entities are searched from the tag, keyword and entity-hint state.
 * fetchResourcesIntoEditingContext walks their concrete sub-entities and composes tag, keyword,
 * NOT-keyword, freshness, restricting and additional-qualifier clauses, in either join form or
 * nested IN/INTERSECT/EXCEPT form as system properties select, and stops once the fetch limit is
 * met. forgetCachedObjects drops the keyword dictionary and any computed entity list, so both are
 * rebuilt for the next fetch.
 */
package com.brimevo.base;

import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EODatabaseContext;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOJoin;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eoaccess.EORelationship;
import com.webobjects.eoaccess.EOSQLExpression;
import com.webobjects.eoaccess.EOSQLExpressionFactory;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSLog;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSPropertyListSerialization;
import com.webobjects.foundation.NSSet;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;
import com.brimevo._util.WHTextIndexer;

import java.util.Date;
import java.util.Enumeration;
import java.util.Objects;

/**
 * Keeps per-instance search criteria (tags, keyword strings, entity list, sort switch) on top of
 * the inherited WHCachingDataSource resource cache. It also holds class-wide entity lists and
 * switches that every instance shares.
 */
public class WHTagDataSource extends WHCachingDataSource {
    
    // indexed by sortBy()
	static final NSArray sortOrderings[] = {
		NSArray.EmptyArray,
		new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareDescending)),
		new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareAscending)),
		NSArray.EmptyArray,
		new NSArray(EOSortOrdering.sortOrderingWithKey("name", EOSortOrdering.CompareCaseInsensitiveAscending)),
		new NSArray(EOSortOrdering.sortOrderingWithKey("name", EOSortOrdering.CompareCaseInsensitiveDescending))
	};

    /**
     * Second cache, created around this object, holding the "optionalTags", "requiredTags" and
     * "keywordDict" entries per editing context. refreshCacheForKey answers for "keywordDict" and
     * returns null for the tag keys, which the setters store directly.
     */
    private WHEOCache _eocache;
    /**
     * Created on the first call to timestampFormatter() and reused afterwards, so a change to the
     * WHSQLTimestampFormat property after that call does not affect this instance.
     */
    private NSTimestampFormatter _timestampFormatter;
    
    /**
     * Cached result of entitiesToFetch; null means the list is recomputed on the next call.
     */
    private NSArray     _entitiesToFetch;
    /**
     * True while the entity list is computed here. setEntitiesToFetch with a non-null list sets it
     * false, so forgetCachedObjects keeps the caller's list instead of clearing it.
     */
    private boolean     _shouldResetEntitiesToFetch = true;
    /**
     * When true, each per-entity statement is sorted newest first on dateAdded or creationDate,
     * whichever the entity has.
     */
    private boolean     _sortWhileFetching = true;
    /**
     * Separate keyword strings. When any of them is non-null, refreshCacheForKey builds the
     * and/or/not keyword lists from these instead of parsing keywordString.
     */
    private String      _requiredKeywords, _optionalKeywords, _negationKeywords;
    
    /**
     * Class-wide entity lists, each filled on the first call to its accessor and then kept for the
     * life of the class. The last three are set operations on the taggable and indexable lists.
     */
    private static NSArray _taggableEntities;
    private static NSArray _indexableEntities;
    private static NSArray _taggableAndIndexableEntities;
    private static NSArray _taggableButNotIndexableEntities;
    private static NSArray _indexableButNotTaggableEntities;
    /**
     * Read from WHUseEntityHints when the class loads. When true, entitiesToFetch narrows a tag
     * search to the entities named by the tags' entity hints.
     */
    private static boolean _useEntityHints;
    /**
     * Read from WHIgnoreMissingEntities when the class loads. When false, an entity hint naming an
     * entity absent from the default model group makes entitiesToFetch throw
     * IllegalStateException.
     */
    private static boolean _ignoreMissingEntities;
    
    static {
        // These system properties are read once, when the class loads. Later changes go through
        // the static setters below, which affect every instance.
        _ignoreMissingEntities = NSPropertyListSerialization.booleanForString(System.getProperty("WHIgnoreMissingEntities"));
        _useEntityHints = NSPropertyListSerialization.booleanForString(System.getProperty("WHUseEntityHints"));
        // With WHSQLDebugEnabled set, the debug level is raised to at least detailed and the debug
        // group is allowed that fetchResourcesIntoEditingContext and entitiesToFetch check before
        // logging SQL and hint failures.
        if (NSPropertyListSerialization.booleanForString(System.getProperty("WHSQLDebugEnabled"))) {
            if (NSLog.debug.allowedDebugLevel() < NSLog.DebugLevelDetailed) {
                NSLog.debug.setAllowedDebugLevel(NSLog.DebugLevelDetailed);
            }
            NSLog.allowDebugLoggingForGroups(4503599627370496L);
        }
    }

    /**
     * An instance owned by a fetcher takes its tags from that owner. Only an unowned one gets a
     * default fresh limit here: 86400 * 7 = 604800 seconds. The fetch multiplies this by 1000 to
     * get milliseconds, so only tag links added in the last seven days match.
     */
    public WHTagDataSource(EOEditingContext ec, EOEnterpriseObject fetcher) {
        super(ec, fetcher);
        _eocache = new WHEOCache(this);
        // The cache setup is repeated in every constructor, so _eocache exists before any tag or
        // keyword accessor can run.
        _eocache.setCacheExpires(-2);
        _eocache.setShouldRegisterForNotifications(false);
        if (!_ownedByFetcher) {
            setFreshLimit(new Integer(86400 * 7));
        }
    }

	/**
	 * Unowned instance bound to an editing context, so optionalTags() and requiredTags() can
	 * answer without an argument.
	 */
	public WHTagDataSource(EOEditingContext ec) {
		super(ec);
        _eocache = new WHEOCache(this);
        _eocache.setCacheExpires(-2);
        _eocache.setShouldRegisterForNotifications(false);
		setFreshLimit(new Integer(86400 * 7));
	}

    /**
     * Instance with no editing context. The no-argument optionalTags() and requiredTags() throw
     * IllegalStateException on it, so callers must use the EOEditingContext overloads.
     */
    public WHTagDataSource() {
		super();
        _eocache = new WHEOCache(this);
        _eocache.setCacheExpires(-2);
        _eocache.setShouldRegisterForNotifications(false);
		setFreshLimit(new Integer(86400 * 7));
    }
    
    /**
     * Besides the inherited cache, drops the parsed keyword dictionary so it is rebuilt from the
     * current keyword strings. Also clears the computed entity list, unless a caller pinned one
     * with setEntitiesToFetch.
     */
    protected void forgetCachedObjects() {
        super.forgetCachedObjects();
        _eocache.removeObjectForKey("keywordDict");
        if (_shouldResetEntitiesToFetch)
            _entitiesToFetch = null;
    }

	/**
	 * Picks a row of the static sortOrderings table by sortBy(): 1 is dateAdded descending, 2
	 * ascending, 4 and 5 case-insensitive name ascending and descending, 0 and 3 no ordering. A
	 * null sortBy falls back to row 1, and a value outside 0 to 5 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public NSArray sortOrderings() {
		return WHTagDataSource.sortOrderings[(sortBy() != null) ? sortBy().intValue() : 1];
	}

	/**
	 * Read through inheritedValueForKey, but written straight into _properties, without the
	 * change-checking setter used by the other properties.
	 */
	public Integer sortBy() { return (Integer)inheritedValueForKey("sortBy"); }
	public void setSortBy(Integer value) { _properties.setObjectForKey(value, "sortBy"); }

    /**
     * True for any non-null keyword string. The result decides whether entitiesToFetch includes
     * indexable entities and whether the fetch returns empty when no keyword is known.
     */
    public boolean hasKeywordString() {
		if (keywordString() != null)
		    return true;
		return false;
    }
        
    public String keywordString() { return (String)inheritedValueForKey("keywordString"); }
    /**
     * Stored under "keywordString" by the same inherited change-checking setter used for
     * freshLimit and additionalQualifier.
     */
    public void setKeywordString(String value) { takeValueForKeyAndInvalidateCacheIfChanged(value, "keywordString"); }
    
    /**
     * These switches are static, so setting one changes entity selection for all instances.
     * entitiesToFetch reads them only when it recomputes its cached list.
     */
    public static void setUseEntityHints(boolean useEntityHints) { _useEntityHints = useEntityHints; }
    public static void setIgnoreMissingEntities(boolean ignoreMissingEntities) { _ignoreMissingEntities = ignoreMissingEntities; }
    public static boolean useEntityHints() { return _useEntityHints; }
    public static boolean ignoreMissingEntities() { return _ignoreMissingEntities; }
    
    /**
     * Measured in seconds. A null value, or one not above zero, leaves the freshness clause out of
     * every statement.
     */
    public Integer freshLimit() { return (Integer)inheritedValueForKey("freshLimit"); }
    public void setFreshLimit(Integer value) { takeValueForKeyAndInvalidateCacheIfChanged(value, "freshLimit"); }
    public void setFreshLimit(int value) { takeValueForKeyAndInvalidateCacheIfChanged(new Integer(value), "freshLimit"); }
    
    /**
     * An owned instance asks the owner. An unowned one reads the cache with cachedObjectForKey and
     * no editing context, so the answer is false when no array has been stored or the stored one
     * is empty.
     */
    public boolean hasOptionalTags() {
        NSArray optionalTags;
        if (_ownedByFetcher) {
            if (((WHTagFetcher)_owner).allOptionalTags().count() > 0)
                return true;
            return false;
        } else {
            optionalTags = (NSArray)_eocache.cachedObjectForKey("optionalTags");
            if (optionalTags != null && optionalTags.count() > 0)
                return true;
            return false;
        }
    }

    /**
     * Owned instances return the owner's allOptionalTags without converting them. Unowned ones
     * need the editing context given at construction.
     */
    public NSArray optionalTags() {
        if (_ownedByFetcher) {
            return ((WHTagFetcher)_owner).allOptionalTags();
        } else {
            if (_editingContext == null) {
                throw new IllegalStateException(
                    "This " + this.getClass().getName() + " was created without an editing context. Use optionalTags(EOEditingContext) to return tags"
                );
            }
            return optionalTags(_editingContext);
        }
    }
    
    /**
     * Owned: the owner's tags are re-instantiated in ec with EOUtilities.localInstancesOfObjects.
     * Unowned: returns the cached array for ec; when there is none yet, an empty array is stored
     * and returned, so callers always get a non-null NSArray.
     */
    public NSArray optionalTags(EOEditingContext ec) {
        if (_ownedByFetcher) {
            return EOUtilities.localInstancesOfObjects(ec, ((WHTagFetcher)_owner).allOptionalTags());
        } else {
            NSArray optionalTags = (NSArray)_eocache.objectForKey(ec, "optionalTags");
            if (optionalTags == null) {
                optionalTags = NSArray.EmptyArray;
                _eocache.setObjectForKey(ec, optionalTags, "optionalTags");
            }
            return optionalTags;
        }
    }
    
    /**
     * Replaces the whole optional list. It stops cache-invalidation notifications for the old
     * list, registers each new tag, stores the array under the first tag's editing context, and
     * invalidates the resource cache so the next fetch runs again.
     */
    public void setOptionalTags(NSArray tags) {
        if (_ownedByFetcher) {
            throw new IllegalStateException("Can't set optionalTags on " + this.getClass().getName() + " created with an owner");
        }

        // remove notifications
        NSArray oldOptionalTags = (NSArray)_eocache.cachedObjectForKey("optionalTags");
        if (oldOptionalTags != null) {
            int oldOptionalTagsCount = oldOptionalTags.count();
            for (int i = 0; i < oldOptionalTagsCount; i++)
                unregisterForInvalidateCacheNotification((EOGlobalID)oldOptionalTags.objectAtIndex(i));
        }

        // add notifications, grab an editing context
        EOEnterpriseObject eo;
        // Only the first tag's editing context is kept, and the whole array is stored under it, so
        // the tags are expected to share one context.
        EOEditingContext ec = null;
        int tagsCount = tags.count();
        for (int i = 0; i < tagsCount; i++) {
            eo = (EOEnterpriseObject)tags.objectAtIndex(i);
            if (ec == null)
                ec = eo.editingContext();
            registerForInvalidateCacheNotification(eo);
        }
        // An empty array leaves ec null, so the cache entry is removed instead of stored. A later
        // optionalTags(ec) then stores a fresh empty array.
        if (ec == null)
            _eocache.removeObjectForKey("optionalTags");
        else
            _eocache.setObjectForKey(ec, tags, "optionalTags");
        invalidateResourceCache();
    }

    /**
     * Appends to a copy of the list cached for the tag's own editing context and passes the copy
     * to setOptionalTags, which redoes notification registration and invalidation. A tag already
     * in the list is added a second time.
     */
    public void addToOptionalTags(WHTag tag) {
        if (_ownedByFetcher) {
            throw new IllegalStateException("Can't set optionalTags on " + this.getClass().getName() + " created with an owner");
        }
        if (tag == null) {
            throw new NullPointerException("tag cannot be null");
        }
        NSArray tags = optionalTags(tag.editingContext());
        setOptionalTags(tags.arrayByAddingObject(tag));
    }

    /**
     * Removes the tag from a mutable copy of the list for the tag's editing context and reassigns
     * that copy through setOptionalTags.
     */
    public void removeFromOptionalTags(WHTag tag) {
        if (_ownedByFetcher) {
            throw new IllegalStateException("Can't set optionalTags on " + this.getClass().getName() + " created with an owner");
        }
        if (tag == null) {
            throw new NullPointerException("tag cannot be null");
        }
        NSMutableArray tags = optionalTags(tag.editingContext()).mutableClone();
        tags.removeObject(tag);
        setOptionalTags(tags);
    }

    /**
     * Same test as hasOptionalTags, applied to the owner's required tags or the "requiredTags"
     * cache entry.
     */
    public boolean hasRequiredTags() {
        NSArray requiredTags;
        if (_ownedByFetcher) {
            if (((WHTagFetcher)_owner).allRequiredTags().count() > 0)
                return true;
            return false;
        } else {
            requiredTags = (NSArray)_eocache.cachedObjectForKey("requiredTags");
            if (requiredTags != null && requiredTags.count() > 0)
                return true;
            return false;
        }
    }

    /**
     * Same rules as optionalTags(): the owner's list when owned, otherwise the list for the
     * construction-time editing context, which must not be null.
     */
    public NSArray requiredTags() {
        if (_ownedByFetcher) {
            return ((WHTagFetcher)_owner).allRequiredTags();
        } else {
            if (_editingContext == null) {
                throw new IllegalStateException(
                    "This " + this.getClass().getName() + " was created without an editing context. Use requiredTags(EOEditingContext) to return tags"
                );
            }
            return requiredTags(_editingContext);
        }
    }

    /**
     * In fetchResourcesIntoEditingContext, required tags are combined with AND (each must be
     * linked to a resource), while optional tags form a single group matched by any of them.
     */
    public NSArray requiredTags(EOEditingContext ec) {
        if (_ownedByFetcher) {
            return EOUtilities.localInstancesOfObjects(ec, ((WHTagFetcher)_owner).allRequiredTags());
        } else {
            NSArray requiredTags = (NSArray)_eocache.objectForKey(ec, "requiredTags");
            if (requiredTags == null) {
                requiredTags = NSArray.EmptyArray;
                _eocache.setObjectForKey(ec, requiredTags, "requiredTags");
            }
            return requiredTags;
        }
    }
    
    /**
     * Same sequence as setOptionalTags, applied to the "requiredTags" cache entry: unregister the
     * old entries, register each new tag, store or remove, invalidate.
     */
    public void setRequiredTags(NSArray tags) {
        if (_ownedByFetcher) {
            throw new IllegalStateException("Can't set requiredTags on " + this.getClass().getName() + " created with an owner");
        }

        // remove notifications
        NSArray oldRequiredTags = (NSArray)_eocache.cachedObjectForKey("requiredTags");
        if (oldRequiredTags != null) {
            int oldRequiredTagsCount = oldRequiredTags.count();
            for (int i = 0; i < oldRequiredTagsCount; i++)
                unregisterForInvalidateCacheNotification((EOGlobalID)oldRequiredTags.objectAtIndex(i));
        }

        // add notifications, grab an editing context
        EOEnterpriseObject eo;
        EOEditingContext ec = null;
        int tagsCount = tags.count();
        for (int i = 0; i < tagsCount; i++) {
            eo = (EOEnterpriseObject)tags.objectAtIndex(i);
            if (ec == null)
                ec = eo.editingContext();
            registerForInvalidateCacheNotification(eo);
        }
        if (ec == null)
            _eocache.removeObjectForKey("requiredTags");
        else
            _eocache.setObjectForKey(ec, tags, "requiredTags");
        invalidateResourceCache();
    }
    
    /**
     * Copy-and-reassign through setRequiredTags, keyed by the tag's own editing context. A null
     * tag throws NullPointerException before any change.
     */
    public void addToRequiredTags(WHTag tag) {
        if (_ownedByFetcher) {
            throw new IllegalStateException("Can't set requiredTags on " + this.getClass().getName() + " created with an owner");
        }
        if (tag == null) {
            throw new NullPointerException("tag cannot be null");
        }
        NSArray tags = requiredTags(tag.editingContext());
        setRequiredTags(tags.arrayByAddingObject(tag));
    }

    /**
     * Removes the tag from a copy of the required list and reassigns it, so notifications and the
     * resource cache are updated as in setRequiredTags.
     */
    public void removeFromRequiredTags(WHTag tag) {
        if (_ownedByFetcher) {
            throw new IllegalStateException("Can't set requiredTags on " + this.getClass().getName() + " created with an owner");
        }
        if (tag == null) {
            throw new NullPointerException("tag cannot be null");
        }
        NSMutableArray tags = requiredTags(tag.editingContext()).mutableClone();
        tags.removeObject(tag);
        setRequiredTags(tags);
    }
    
    /**
     * Asks WHEnterpriseObject once for the entities supporting "WHTaggable" and keeps the result
     * in a static field.
     */
    static NSArray taggableEntities() {
        if (_taggableEntities == null) {
            _taggableEntities = WHEnterpriseObject.entitiesSupportingInterface("WHTaggable");
        }
        return _taggableEntities;
    }
    
    /**
     * Same lazy lookup for entities supporting "WHIndexable". These are the only entities searched
     * when there are keywords but no tags.
     */
    static NSArray indexableEntities() {
        if (_indexableEntities == null) {
            _indexableEntities = WHEnterpriseObject.entitiesSupportingInterface("WHIndexable");
        }
        return _indexableEntities;
    }
    
    /**
     * Set difference. For example, taggable {Photo, Note} and indexable {Note, Page} give {Photo}.
     * The array order comes from NSSet and is not defined.
     */
    static NSArray taggableButNotIndexableEntities() {
        if (_taggableButNotIndexableEntities == null) {
            NSMutableSet temp = new NSMutableSet(taggableEntities());
            temp.subtractSet(new NSSet(indexableEntities()));
            _taggableButNotIndexableEntities = temp.allObjects();
        }
        return _taggableButNotIndexableEntities;
    }
    
    /**
     * The same example gives {Page}. entitiesToFetch removes these entities from a hinted list
     * when a keyword string is set.
     */
    static NSArray indexableButNotTaggableEntities() {
        if (_indexableButNotTaggableEntities == null) {
            NSMutableSet temp = new NSMutableSet(indexableEntities());
            temp.subtractSet(new NSSet(taggableEntities()));
            _indexableButNotTaggableEntities = temp.allObjects();
        }
        return _indexableButNotTaggableEntities;
    }
    
    /**
     * Intersection, {Note} in the example. Used for a tag search that also has a keyword string
     * and no hints, or when resolving hints fails.
     */
    static NSArray taggableAndIndexableEntities() {
        if (_taggableAndIndexableEntities == null) {
            NSMutableSet temp = new NSMutableSet(taggableEntities());
            temp.intersectSet(new NSSet(indexableEntities()));
            _taggableAndIndexableEntities = temp.allObjects();
        }
        return _taggableAndIndexableEntities;
    }

    /**
     * Chooses and caches the entities to search. With no tags: the indexable ones for a keyword
     * string, otherwise none. With tags: the taggable ones (intersected with indexable for a
     * keyword string), or, with hints enabled, the entities the tags name. The list is reused
     * until cleared, so the ec of the first call decides which tags are read.
     */
    public NSArray entitiesToFetch(EOEditingContext ec) {
        if (_entitiesToFetch == null) {
            if (!hasOptionalTags() && !hasRequiredTags()) {
                if (hasKeywordString()) {
                    _entitiesToFetch = indexableEntities();
                } else {
                    _entitiesToFetch = NSArray.EmptyArray;
                }
            } else {
                // Hint names from optional and required tags are merged into sets, so a name
                // hinted by several tags is looked up once.
                if (_useEntityHints) {
                    NSMutableSet entityNames = new NSMutableSet();
                    NSMutableSet tags = new NSMutableSet();
                    tags.addObjectsFromArray(optionalTags(ec));
                    tags.addObjectsFromArray(requiredTags(ec));
                    Enumeration enumerator = tags.objectEnumerator();
                    WHTag aTag = null;
                    NSArray entityHints = null;
                    NSArray entityNameHints = null;
                    while (enumerator.hasMoreElements()) {
                        // Any failure reading a tag's hints abandons hinting for this computation.
                        // It caches and returns the list the non-hint branch would choose, after
                        // logging if the debug group allows it.
                        try {
                            aTag = (WHTag)enumerator.nextElement();
                            entityHints = aTag.entityHints();
                            entityNameHints = (NSArray)entityHints.valueForKey("name");
                            entityNames.addObjectsFromArray(entityNameHints);
                        } catch (Exception e) {
                            if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical, 4503599627370496L)) {
                                NSLog.err.appendln(getClass().getName() + " [" + Integer.toHexString(System.identityHashCode(this)) + "].entitiesToFetch() - Caught " + e + " attempting to resolve entityHints for tag " + aTag);
                            }
                            if (hasKeywordString()) {
                                _entitiesToFetch = taggableAndIndexableEntities();
                            } else {
                                _entitiesToFetch = taggableEntities();
                            }
                            return _entitiesToFetch;
                        }
                    }
                    NSMutableSet tmpEntities = new NSMutableSet();
                    NSMutableSet missingEntities = new NSMutableSet();
                    enumerator = entityNames.objectEnumerator();
                    String anEntityName = null;
                    EOEntity anEntity = null;
                    while (enumerator.hasMoreElements()) {
                        anEntityName = (String)enumerator.nextElement();
                        // Names are resolved against the default model group, not the editing
                        // context's. Unknown names are collected for the error below.
                        anEntity = EOModelGroup.defaultGroup().entityNamed(anEntityName);
                        if (anEntity != null)
                            tmpEntities.addObject(anEntity);
                        else
                            missingEntities.addObject(anEntityName);
                    }
                    // With a keyword string, hinted entities that are indexable but not taggable
                    // are dropped. Hinted entities that are taggable but not indexable stay.
                    if (hasKeywordString()) {
                        tmpEntities.subtractSet(new NSSet(indexableButNotTaggableEntities()));
                    }
                    _entitiesToFetch = tmpEntities.allObjects();
                    // Lists every missing name in quotes. For example, missing A and B gives:
                    // ...entity hints: "A", "B". The loop stops one short so the last name is
                    // appended without a trailing separator.
                    if (missingEntities.count() > 0 && !_ignoreMissingEntities) {
                        NSArray missingEntitiesObjects = missingEntities.allObjects();
                        StringBuffer msg = new StringBuffer("Unable to find the following entities identified in entity hints: \"");
                        int missingEntitiesCount = missingEntitiesObjects.count() - 1;
                        for (int i = 0; i < missingEntitiesCount; i++) {
                            msg.append(missingEntitiesObjects.objectAtIndex(i).toString());
                            msg.append("\", \"");
                        }
                        msg.append(missingEntitiesObjects.lastObject().toString());
                        msg.append("\"");
                        throw new IllegalStateException(msg.toString());
                    }
                } else {
                    if (hasKeywordString()) {
                        _entitiesToFetch = taggableAndIndexableEntities();
                    } else {
                        _entitiesToFetch = taggableEntities();
                    }
                }
            }
        }
        return _entitiesToFetch;
    }
    
    /**
     * A non-null list pins the entities to search, and forgetCachedObjects keeps it. Null returns
     * to computed selection. The resource cache is invalidated only when the list changes or a
     * list replaces null.
     */
    public void setEntitiesToFetch(NSArray entities) {
        // if we previously had a cached entity list and the new one is different, or if the cache was empty but we now have data,
        // invalidate the resource cache
        if (((_entitiesToFetch != null && !_entitiesToFetch.equals(entities)) || (entities != null && _entitiesToFetch == null))) {
            invalidateResourceCache();
        }
        _entitiesToFetch = entities;
        if (entities != null) {
            _shouldResetEntitiesToFetch = false;
        } else {
            _shouldResetEntitiesToFetch = true;
        }
    }

    /**
     * WHSQLTimestampFormat chooses the pattern used to write timestamps into SQL. "oracle" and
     * "default" (any case) select built-in patterns; any other value is used as the pattern
     * itself.
     */
    NSTimestampFormatter timestampFormatter() {
        if (_timestampFormatter == null) {
            String timestampFormat = System.getProperty("WHSQLTimestampFormat");
            if ("oracle".equalsIgnoreCase(timestampFormat)) {
                timestampFormat = "'TO_DATE'(''yyyy-MM-dd hh:mm:ssaa'', '''YYYY/MM/DD HH:MI:SSAM''')";
            } else if ("default".equalsIgnoreCase(timestampFormat)) {
                timestampFormat = "''yyyy-MM-dd HH:mm:ss zzz''";
            }
            _timestampFormatter = new NSTimestampFormatter(timestampFormat);
        }
        return _timestampFormatter;
    }

    /**
     * Lets the adaptor's expression format the value for the attribute. If that yields the text
     * NULL for a value that is neither null nor NSKeyValueCoding.NullValue, it substitutes
     * timestampFormatter output for NSTimestamps and toString() for anything else. A key 42 the
     * adaptor cannot format is written as 42.
     */
    String formatValueForAttributeWithSQLExpression(Object value, EOAttribute attribute, EOSQLExpression sqlExpression) {
        String returnValue;
        returnValue = sqlExpression.formatValueForAttribute(value, attribute);

        // if the expression formats a non-null value as NULL, fall back to our own formatting
        if (value != null && value != NSKeyValueCoding.NullValue && "NULL".equals(returnValue)) {
            if (value instanceof NSTimestamp) {
                returnValue = timestampFormatter().format(value);
            } else {
                returnValue = value.toString();
            }
        }
        return returnValue;
    }
    
    /**
     * Read for each entity inside fetchResourcesIntoEditingContext. When off, the per-entity fetch
     * specification has no sort orderings.
     */
    public boolean sortWhileFetching() {
        return _sortWhileFetching;
    }
    
    public void setSortWhileFetching(boolean sortWhileFetching) {
        _sortWhileFetching = sortWhileFetching;
    }
    
    // Builds and runs one custom SQL fetch per concrete entity to search, combining tag, keyword, freshness and
    // additional qualifier criteria, until the fetch limit is reached.
    protected NSArray fetchResourcesIntoEditingContext(EOEditingContext ec) {
        // Each operator property serves both as an on/off switch and as the SQL text spliced into
        // the statement. Only "no" or "false" (any case) turn it off, so an unset property leaves
        // the feature enabled.
        boolean echoSQL = NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelDetailed, 4503599627370496L);
        String intersectOperatorStr = System.getProperty("WHSQLIntersectOperator"); // "INTERSECT"
        boolean useIntersect = !"no".equalsIgnoreCase(intersectOperatorStr) && !"false".equalsIgnoreCase(intersectOperatorStr);
        String exceptOperatorStr = System.getProperty("WHSQLExceptOperator"); // "EXCEPT"
        boolean useExcept = !"no".equalsIgnoreCase(exceptOperatorStr) && !"false".equalsIgnoreCase(exceptOperatorStr);
        String inOperatorStr = System.getProperty("WHSQLInOperator"); // "IN"
        boolean useIn = !"no".equalsIgnoreCase(inOperatorStr) && !"false".equalsIgnoreCase(inOperatorStr);
        String fetchLimitOperatorStr = System.getProperty("WHSQLFetchLimitOperator"); // "LIMIT"
        boolean useFetchLimit = !"no".equalsIgnoreCase(fetchLimitOperatorStr) && !"false".equalsIgnoreCase(fetchLimitOperatorStr);
        
        // EXCEPT is only used in the IN/INTERSECT form. Disabling INTERSECT therefore disables it
        // too, and NOT keywords use the separate primary-key fetch instead.
        if (!useIntersect)
            useExcept = false;
            
        NSMutableSet resources = new NSMutableSet();
        NSArray sortOrderings = null;
        EOQualifier additionalQualifier = additionalQualifier();
        String additionalQualifierClause = null;
        // Tag and keyword key attributes come from the model, so each chosen tag or keyword can be
        // turned into its key value through primaryKeyForGlobalID. Only the first key attribute is
        // read.
        EOEntity tagEntity = EOUtilities.modelGroup(ec).entityNamed("WHTag");
        EOAttribute tagEntityPKAttribute = (EOAttribute)tagEntity.primaryKeyAttributes().objectAtIndex(0);
        String tagEntityPKAttributeName = tagEntityPKAttribute.name();
        EOEntity keywordEntity = EOUtilities.modelGroup(ec).entityNamed("WHKeyword");
        EOAttribute keywordEntityPKAttribute = (EOAttribute)keywordEntity.primaryKeyAttributes().objectAtIndex(0);
        String keywordEntityPKAttributeName = keywordEntityPKAttribute.name();
        EOAttribute resourcePKAttribute = null;
        EOAttribute resourceTagsDestinationAttribute = null;
        EOAttribute resourceTagsDateAddedAttribute = null;
        EOAttribute resourceKeywordsDestinationAttribute = null;
        String resourceEntityPKColumnOrAlias = null;
        String resourceTagsTableOrAlias = null;
        String resourceTagsTagColumnOrAlias = null;
        String resourceTagsResourceColumnOrAlias = null;
        String resourceKeywordsDefinition = null;
        String resourceKeywordsTableOrAlias = null;
        String resourceKeywordsKeywordColumnOrAlias = null;
        String resourceKeywordsResourceColumnOrAlias = null;
        EORelationship resourceKeywordsRelationship = null;
        EORelationship resourceTagsRelationship = null;
        EORelationship resourceKeywords = null;
        EOEntity resourceTagsDestinationEntity = null;
        EOEntity resourceKeywordsDestinationEntity = null;
        EOSQLExpression qualifierExpr = null;
        EOSQLExpression additionalQualifierExpr = null;
        NSMutableArray resourceTagsDestinationEntityPKAttributeNames = null;
        StringBuffer aStatement = null;
        NSMutableArray args = null;
        EOFetchSpecification aFetchSpec = null;
        NSArray fetchedResources = null;
        int openParentheses;

        NSArray orTags = optionalTags(ec);
        int orTagsCount = orTags.count();
        NSArray andTags = requiredTags(ec);
        int andTagsCount = andTags.count();
        // The dictionary holds "and", "or" and "not" arrays, built by refreshCacheForKey from the
        // keyword strings. All three are read unconditionally below.
        NSDictionary keywordDict = (NSDictionary)_eocache.objectForKey(ec, "keywordDict");
        NSArray andKeywords = (NSArray)keywordDict.objectForKey("and");
        int andKeywordsCount = andKeywords.count();
        NSArray orKeywords = (NSArray)keywordDict.objectForKey("or");
        int orKeywordsCount = orKeywords.count();
        NSArray notKeywords = (NSArray)keywordDict.objectForKey("not");
        int notKeywordsCount = notKeywords.count();
        boolean haveClause = false;
        NSArray allConcreteSubEntities;
        Enumeration e;
        EOEntity resourceEntity;

        // See if freshness is set
        boolean hasDateClause = false;
        // Freshness applies only to a positive limit. hasDateClause stays fixed for the whole
        // fetch, while haveDateClause is reset for each entity to record whether that entity's
        // statement already contains the test.
        if ((freshLimit() != null) && (freshLimit().intValue() > 0)) {
            hasDateClause = true;
        }
        
        boolean haveDateClause = false;
        
        // If you're searching for keywords, but none of them are indexed... then WHTextIndexer correctly returns an empty NSArray
        // that means that no matter what you're doing, your fetch is guaranteed to return nothing.
        if (orKeywordsCount == 0 && andKeywordsCount == 0 && notKeywordsCount == 0 && hasKeywordString()) {
            if (echoSQL) {
                NSLog.err.appendln(getClass().getName() + " [" + Integer.toHexString(System.identityHashCode(this)) + "].fetchResourcesIntoEditingContext() - we have a keyword string but no keywords (because searching for unknown words), returning empty array");
            }
            return NSArray.EmptyArray;
        }

        // Expand the entities to fetch into their concrete sub-entities
        allConcreteSubEntities = WHEnterpriseObject.allConcreteSubEntitiesForEntities(entitiesToFetch(ec));
        
        // The plan is logged only when at least one entity will be queried and SQL echo is
        // allowed.
        if (allConcreteSubEntities.count() > 0 && echoSQL) {
            NSLog.err.appendln(getClass().getName() + " [" + Integer.toHexString(System.identityHashCode(this)) + "].fetchResourcesIntoEditingContext() - going to fetch... optionalTags: " + optionalTags(ec) + ", requiredTags: " + requiredTags(ec) + ", keywordString: " + keywordString());
        }
        
        EOEnterpriseObject aTagOrKeyword;
        EOGlobalID aGlobalID;
        Object aPKValue;
        int i;
        int fetchesRemaining;
        // Cleared once the gathered resources reach the fetch limit, which ends the loop before
        // the remaining entities are queried.
        boolean shouldContinueFetching = true;

        e = allConcreteSubEntities.objectEnumerator();
        while (e.hasMoreElements() && shouldContinueFetching) {
            resourceEntity = (EOEntity)e.nextElement();
            sortOrderings = null;
            
            // dateAdded takes precedence over creationDate; an entity with neither is not sorted.
            // The static sortOrderings table is not used here.
            if (sortWhileFetching()) {
                if (resourceEntity.attributeNamed("dateAdded") != null) {
                    sortOrderings = new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareDescending));
                } else if (resourceEntity.attributeNamed("creationDate") != null) {
                    sortOrderings = new NSArray(EOSortOrdering.sortOrderingWithKey("creationDate", EOSortOrdering.CompareDescending));
                }
            }
            
            // The fetch specification carries only the entity and the sort order. The custom SQL
            // hint set near the end of the loop supplies the criteria, and the fetch limit is set
            // there too.
            aFetchSpec = new EOFetchSpecification(resourceEntity.name(), null, sortOrderings, false, true, null);

            // The adaptor's expression factory generates a SELECT of all fetched attributes. Its
            // column list, aliases, WHERE text (for a restricting qualifier) and ORDER BY are
            // reused as pieces of the hand-built statement.
            EOSQLExpressionFactory expressionFactory = EODatabaseContext.registeredDatabaseContextForModel(resourceEntity.model(), ec).database().adaptor().expressionFactory();
            qualifierExpr = expressionFactory.selectStatementForAttributes(resourceEntity.attributesToFetch(), false, aFetchSpec, resourceEntity);
            // The additional qualifier is rendered in a second expression that selects only
            // primary keys. Only its WHERE text is kept; it is ANDed in after the criteria.
            if (additionalQualifier != null) {
                EOFetchSpecification additionalQualifierFetchSpecification = new EOFetchSpecification(resourceEntity.name(), additionalQualifier, null, false, true, null);
                additionalQualifierExpr = expressionFactory.selectStatementForAttributes(resourceEntity.primaryKeyAttributes(), false, additionalQualifierFetchSpecification, resourceEntity);
                additionalQualifierClause = additionalQualifierExpr.whereClauseString();
            }

            // The aliased resource key column, for example t0.ID, is the left side of every join
            // and IN test against the resource.
            resourcePKAttribute = (EOAttribute)resourceEntity.primaryKeyAttributes().objectAtIndex(0);
            resourceEntityPKColumnOrAlias = qualifierExpr.sqlStringForAttribute(resourcePKAttribute);

            // resourceTags is read as a to-many through a join entity. The first join's
            // destination attribute is the join table's resource column, and that table's
            // dateAdded attribute feeds the freshness test.
            resourceTagsRelationship = resourceEntity.relationshipNamed("resourceTags");
            if (resourceTagsRelationship != null) {
                resourceTagsDestinationAttribute = ((EOJoin)resourceTagsRelationship.joins().objectAtIndex(0)).destinationAttribute();
                resourceTagsDestinationEntity = resourceTagsDestinationAttribute.entity();
                resourceTagsTableOrAlias = qualifierExpr.sqlStringForSchemaObjectName(resourceTagsDestinationEntity.externalName());
                resourceTagsResourceColumnOrAlias = qualifierExpr.sqlStringForAttribute(resourceTagsDestinationAttribute);
                resourceTagsDateAddedAttribute = resourceTagsDestinationEntity.attributeNamed("dateAdded");
                // Removing the resource-side attribute from the join entity's key attributes
                // leaves the tag side. For example, keys {resourceID, tagID} minus resourceID
                // leave tagID, whose column is then matched against tag keys.
                resourceTagsDestinationEntityPKAttributeNames = resourceTagsDestinationEntity.primaryKeyAttributeNames().mutableClone();
                resourceTagsDestinationEntityPKAttributeNames.removeObject(resourceTagsDestinationAttribute.name());
                resourceTagsTagColumnOrAlias = qualifierExpr.sqlStringForAttribute(resourceTagsDestinationEntity.attributeNamed((String)resourceTagsDestinationEntityPKAttributeNames.objectAtIndex(0)));
            } else if (echoSQL) {
                NSLog.err.appendln(getClass().getName() + " [" + Integer.toHexString(System.identityHashCode(this)) + "].fetchResourcesIntoEditingContext() - entity '" + resourceEntity.name() + "' has no resourceTags relationship");
            }

            resourceKeywordsRelationship = resourceEntity.relationshipNamed("keywords");
            if (resourceKeywordsRelationship != null) {
                // keywords is expected to be a flattened relationship. The part of its definition
                // before the first dot names the to-many relationship to the keyword join entity;
                // for example, a definition keywordLinks.keyword selects keywordLinks.
                resourceKeywordsDefinition = resourceKeywordsRelationship.definition();
                resourceKeywords = resourceEntity.relationshipNamed(resourceKeywordsDefinition.substring(0, resourceKeywordsDefinition.indexOf(".")));
                resourceKeywordsDestinationAttribute = ((EOJoin)resourceKeywords.joins().objectAtIndex(0)).destinationAttribute();
                resourceKeywordsDestinationEntity = resourceKeywordsDestinationAttribute.entity();
                resourceKeywordsTableOrAlias = qualifierExpr.sqlStringForSchemaObjectName(resourceKeywordsDestinationEntity.externalName());
                resourceKeywordsResourceColumnOrAlias = qualifierExpr.sqlStringForAttribute(resourceKeywordsDestinationAttribute);
                NSMutableArray resourceKeywordsDestinationEntityPKAttributeNames = resourceKeywordsDestinationEntity.primaryKeyAttributeNames().mutableClone();
                resourceKeywordsDestinationEntityPKAttributeNames.removeObject(resourceKeywordsDestinationAttribute.name());
                resourceKeywordsKeywordColumnOrAlias = qualifierExpr.sqlStringForAttribute(resourceKeywordsDestinationEntity.attributeNamed((String)resourceKeywordsDestinationEntityPKAttributeNames.objectAtIndex(0)));
            } else if (echoSQL) {
                NSLog.err.appendln(getClass().getName() + " [" + Integer.toHexString(System.identityHashCode(this)) + "].fetchResourcesIntoEditingContext()- entity '" + resourceEntity.name() + "' has no resourceKeywords relationship");
            }

            // The statement uses %@ placeholders. args must get exactly one value per placeholder,
            // in the same order, because both are passed together to
            // WHTextIndexer.formatStringWithArgs.
            aStatement = new StringBuffer("SELECT ");
            // WHSQLUseDistinct is read again for every entity, not cached.
            if (NSPropertyListSerialization.booleanForString(System.getProperty("WHSQLUseDistinct"))) {
                aStatement.append("DISTINCT ");
            }
            args = new NSMutableArray();
            // Counts parentheses opened in aStatement and not yet closed. Each clause group closes
            // down to one or zero as it goes, and the final loop closes the rest, so every ( and )
            // appended must be matched by a change here unless it pairs with another in the same
            // step.
            openParentheses = 0;
            
            aStatement.append(qualifierExpr.listString());
            // The resource table is aliased t0 to match the column names produced by
            // qualifierExpr.
            aStatement.append(" FROM %@ t0");
            args.addObject(resourceEntity.externalName());
            
            // In IN form every criterion becomes a subquery, so no extra tables join. In join
            // form, one alias orTag serves all optional tags and andTagN is added per required
            // tag, with orKw and andKwN likewise for keywords, so each required item matches its
            // own copy of the join table.
            if (useIn) {
                aStatement.append(" WHERE ");
            } else {
                if (resourceTagsRelationship != null) {
                    if (orTagsCount > 0) {
                        aStatement.append(", %@ orTag");
                        args.addObject(resourceTagsTableOrAlias);
                    }
                    if (andTagsCount > 0) {
                        for (i = 0; i < andTagsCount; i++) {
                            aStatement.append(", %@ andTag");
                            aStatement.append(i);
                            args.addObject(resourceTagsTableOrAlias);
                        }
                    }
                }
                if (resourceKeywordsRelationship != null) {
                    if (orKeywordsCount > 0) {
                        aStatement.append(", %@ orKw");
                        args.addObject(resourceKeywordsTableOrAlias);
                    }
                    if (andKeywordsCount > 0) {
                        for (i = 0; i < andKeywordsCount; i++) {
                            aStatement.append(", %@ andKw");
                            aStatement.append(i);
                            args.addObject(resourceKeywordsTableOrAlias);
                        }
                    }
                }
            }
            
            // This uses '_columnNameWithTableAlias' to join each table in the FROM clause back to the resource in the WHERE clause
            if (!useIn) {
                // Each alias is tied to the resource key, for example t0.ID = orTag.RESOURCE_ID
                // AND t0.ID = andTag0.RESOURCE_ID. A trailing AND is left when any join was
                // written, for the criteria that follow.
                aStatement.append(" WHERE ");
                boolean appendAnAnd = false;
                if (resourceTagsRelationship != null) {
                    if (orTagsCount > 0) {
                        appendAnAnd = true;
                        aStatement.append("%@ = %@ ");
                        args.addObject(resourceEntityPKColumnOrAlias);
                        args.addObject(_columnNameWithTableAlias(resourceTagsResourceColumnOrAlias, "orTag"));
                    }
                    if (andTagsCount > 0) {
                        for (i = 0; i < andTagsCount; i++) {
                            if (appendAnAnd) {
                                aStatement.append("AND ");
                            }
                            appendAnAnd = true;
                            aStatement.append("%@ = %@ ");
                            args.addObject(resourceEntityPKColumnOrAlias);
                            args.addObject(_columnNameWithTableAlias(resourceTagsResourceColumnOrAlias, "andTag" + i));
                        }
                    }
                }
                if (resourceKeywordsRelationship != null) {
                    if (orKeywordsCount > 0) {
                        if (appendAnAnd) {
                            aStatement.append("AND ");
                        }
                        appendAnAnd = true;
                        aStatement.append("%@ = %@ ");
                        args.addObject(resourceEntityPKColumnOrAlias);
                        args.addObject(_columnNameWithTableAlias(resourceKeywordsResourceColumnOrAlias, "orKw"));
                    }
                    if (andKeywordsCount > 0) {
                        for (i = 0; i < andKeywordsCount; i++) {
                            if (appendAnAnd) {
                                aStatement.append("AND ");
                            }
                            appendAnAnd = true;
                            aStatement.append("%@ = %@ ");
                            args.addObject(resourceEntityPKColumnOrAlias);
                            args.addObject(_columnNameWithTableAlias(resourceKeywordsResourceColumnOrAlias, "andKw" + i));
                        }
                    }
                }
                if (appendAnAnd) {
                    aStatement.append("AND ");
                }
            }
        
            // If the entity has a restricting qualifier and no additional qualifier clause is in use, include the
            // generated WHERE clause so the entity's restriction is honored.
            if (resourceEntity.restrictingQualifier() != null && additionalQualifierClause == null) {
                aStatement.append(qualifierExpr.whereClauseString());
                aStatement.append(" AND " );
            }
        
            // The freshness test compares the tag join table's dateAdded column with the current
            // time minus freshLimit seconds. With freshLimit 604800, the cutoff is 604,800,000 ms
            // before now.
            StringBuffer dateClause = null;
            NSMutableArray dateClauseArgs = null;
            haveDateClause = false;
        
            if (hasDateClause) {
                dateClause = new StringBuffer(" %@ > %@ ");
                dateClauseArgs = new NSMutableArray();
                dateClauseArgs.addObject(qualifierExpr.sqlStringForAttribute(resourceTagsDateAddedAttribute));
                dateClauseArgs.addObject(formatValueForAttributeWithSQLExpression(new NSTimestamp(new Date(System.currentTimeMillis() - (freshLimit().longValue() * 1000))), resourceTagsDateAddedAttribute, qualifierExpr));
            }

            // Open the IN subquery's parenthesis ourselves
            if (useIn) {
                // IN form opens pk IN with two parentheses under INTERSECT, because each later
                // INTERSECT closes and reopens one inside the outer pair. Without INTERSECT it
                // opens a single one.
                if (useIntersect) {
                    aStatement.append("%@ ");
                    aStatement.append(inOperatorStr); // "IN"
                    aStatement.append(" (( ");
                    openParentheses++;
                    openParentheses++;
                } else {
                    aStatement.append("%@ ");
                    aStatement.append(inOperatorStr); // "IN"
                    aStatement.append(" ( ");
                    openParentheses++;
                }
                args.addObject(resourceEntityPKColumnOrAlias);
            } else {
                // In join form the freshness test comes first and is marked as placed, then one
                // parenthesis opens for the first criterion group.
                if (hasDateClause) {
                    // add the freshness SQL
                    aStatement.append(dateClause);
                    args.addObjectsFromArray(dateClauseArgs);
                    haveDateClause = true;
                    aStatement.append(" AND ");
                }
                aStatement.append("( ");
                openParentheses++;
            }
            // haveClause records whether a criterion group has been written for this entity. It
            // decides whether a later group must first close and join to the earlier one, and
            // whether the statement runs at all.
            haveClause = false;
            
            // Optional tags form one group matched by any member. IN form writes SELECT resource
            // FROM tagjoin t0 WHERE tag IN ( k1, k2 ... and join form writes orTag.TAG = k1 OR
            // orTag.TAG = k2 ...
            if (orTagsCount > 0 && resourceTagsRelationship != null) {
                haveClause = true;
                aTagOrKeyword = (EOEnterpriseObject)orTags.objectAtIndex(0);
                // Each tag's key is taken from its global ID in its own editing context, then
                // formatted as a SQL literal for the tag key attribute.
                aGlobalID = aTagOrKeyword.editingContext().globalIDForObject(aTagOrKeyword);
                aPKValue = tagEntity.primaryKeyForGlobalID(aGlobalID).objectForKey(tagEntityPKAttributeName);
                if (useIn) {
                    aStatement.append(" SELECT %@ FROM %@ t0 WHERE %@ ");
                    aStatement.append(inOperatorStr); // "IN"
                    aStatement.append(" ( %@");
                    openParentheses++; // we just opened the SELECT's paren
                    args.addObject(resourceTagsResourceColumnOrAlias);
                    args.addObject(resourceTagsTableOrAlias);
                    args.addObject(resourceTagsTagColumnOrAlias);
                } else {
                    aStatement.append("%@ = %@");
                    args.addObject(_columnNameWithTableAlias(resourceTagsTagColumnOrAlias, "orTag"));
                }

                args.addObject(formatValueForAttributeWithSQLExpression(aPKValue, tagEntityPKAttribute, qualifierExpr));
                if (orTagsCount > 1) {
                    for (i = 1; i < orTagsCount; i++) {
                        if (useIn) {
                            aStatement.append(", %@");
                        } else {
                            aStatement.append(" OR %@ = %@");
                            args.addObject(_columnNameWithTableAlias(resourceTagsTagColumnOrAlias, "orTag"));
                        }
                        aTagOrKeyword = (EOEnterpriseObject)orTags.objectAtIndex(i);
                        aGlobalID = aTagOrKeyword.editingContext().globalIDForObject(aTagOrKeyword);
                        aPKValue = tagEntity.primaryKeyForGlobalID(aGlobalID).objectForKey(tagEntityPKAttributeName);
                        args.addObject(formatValueForAttributeWithSQLExpression(aPKValue, tagEntityPKAttribute, qualifierExpr));
                    }
                }
            }
        
            if (andTagsCount > 0 && resourceTagsRelationship != null) {
                // A required group after an optional one joins by closing what is open. Join form
                // closes down to one parenthesis and writes ) AND (. IN form with INTERSECT closes
                // the IN list and intersects a new subquery. IN form without it adds AND pk IN (
                // with a new subquery.
                if (haveClause) {
                    if (!useIn) {
                        while (openParentheses > 1) {
                            aStatement.append(" ) ");
                            openParentheses--;
                        }
                        aStatement.append(" ) AND ( ");
                    } else {
                        // Trace with optional tag 5 and required tag 7 under INTERSECT: t0.ID IN
                        // (( SELECT r FROM j t0 WHERE tag IN ( 5 ) INTERSECT ( SELECT r FROM j t0
                        // WHERE tag = 7 ) ) ). The counter stays at 3 across ) INTERSECT (, and
                        // the final loop closes those three.
                        if (useIntersect) {
                            aStatement.append(" ) ");
                            aStatement.append(intersectOperatorStr); // "INTERSECT"
                            aStatement.append(" (");
                        } else {
                            if (!useExcept) {
                                // don't do this if we're using EXCEPT (below), we still need to ')' it closed
                                // this is because we will reference t0 in the subsequent SELECT..WHERE, so the FROM is still open
                                while (openParentheses > 1) {
                                    aStatement.append(" ) ");
                                    openParentheses--;
                                }
                            }
                            aStatement.append(" ) AND %@ ");
                            aStatement.append(inOperatorStr); // "IN"
                            aStatement.append(" (");
                            args.addObject(resourceEntityPKColumnOrAlias);
                        }
                    }
                } else {
                    // A required group with nothing before it opens its own parenthesis, except in
                    // IN form without INTERSECT, where the IN parenthesis already serves.
                    if (useIntersect || !useIn) {
                        aStatement.append(" ( ");
                        openParentheses++;
                    }
                }
                haveClause = true;
                if (useIn) {
                    aStatement.append(" SELECT %@ FROM %@ t0 WHERE %@ = %@ ");
                    args.addObject(resourceTagsResourceColumnOrAlias);
                    args.addObject(resourceTagsTableOrAlias);
                    args.addObject(resourceTagsTagColumnOrAlias);
                } else {
                    aStatement.append("%@ = %@");
                    args.addObject(_columnNameWithTableAlias(resourceTagsTagColumnOrAlias, "andTag0"));
                }
                aTagOrKeyword = (EOEnterpriseObject)andTags.objectAtIndex(0);
                aGlobalID = aTagOrKeyword.editingContext().globalIDForObject(aTagOrKeyword);
                aPKValue = tagEntity.primaryKeyForGlobalID(aGlobalID).objectForKey(tagEntityPKAttributeName);
                args.addObject(formatValueForAttributeWithSQLExpression(aPKValue, tagEntityPKAttribute, qualifierExpr));
                
                // Join form repeats the freshness test inside each required group, here after the
                // first tag and again below after each further one, so every andTagN row is
                // checked.
                if (dateClause != null && !(useIn)) {
                    haveDateClause = true;
                    aStatement.append(" AND ");
                    aStatement.append(dateClause.toString());
                    args.addObjectsFromArray(dateClauseArgs);
                }
                
                // Each further required tag needs a separate match. IN form intersects, or ANDs
                // another pk IN, with one subquery per tag. Join form adds ) AND ( andTagN.TAG =
                // k.
                if (andTagsCount > 1) {
                    for (i = 1; i < andTagsCount; i++) {
                        if (useIn) {
                            if (useIntersect) {
                                aStatement.append(" ) ");
                                aStatement.append(intersectOperatorStr); // "INTERSECT"
                            } else {
                                aStatement.append(" ) AND %@ ");
                                aStatement.append(inOperatorStr); // "IN"
                                args.addObject(resourceEntityPKColumnOrAlias);
                            }
                            aStatement.append(" ( SELECT %@ FROM %@ t0 WHERE %@ = %@ ");
                            args.addObject(resourceTagsResourceColumnOrAlias);
                            args.addObject(resourceTagsTableOrAlias);
                            args.addObject(resourceTagsTagColumnOrAlias);
                        } else {
                            aStatement.append(" ) AND ( %@ = %@");
                            args.addObject(_columnNameWithTableAlias(resourceTagsTagColumnOrAlias, "andTag" + i));
                        }
                        aTagOrKeyword = (EOEnterpriseObject)andTags.objectAtIndex(i);
                        aGlobalID = aTagOrKeyword.editingContext().globalIDForObject(aTagOrKeyword);
                        aPKValue = tagEntity.primaryKeyForGlobalID(aGlobalID).objectForKey(tagEntityPKAttributeName);
                        args.addObject(formatValueForAttributeWithSQLExpression(aPKValue, tagEntityPKAttribute, qualifierExpr));
                        
                        // put dateClause everywhere (if we didn't already set it w/ !useIn above), because we'll be ANDing each one, and we want them in there...
                        if (dateClause != null && !useIn) {
                            haveDateClause = true;
                            aStatement.append(" AND ");
                            aStatement.append(dateClause.toString());
                            args.addObjectsFromArray(dateClauseArgs);
                        }
                    }
                }
            }

            // Optional keywords follow the optional-tag pattern against the keyword join table.
            // When no tag group precedes them, they need no opening of their own, because the
            // parenthesis opened before the tag section is still open.
            if (orKeywordsCount > 0 && resourceKeywordsRelationship != null) {
                if (haveClause) {
                    if (!useIn) {
                        while (openParentheses > 1) {
                            aStatement.append(" ) ");
                            openParentheses--;
                        }
                        aStatement.append(" ) AND ( ");
                    } else {
                        if (useIntersect) {
                            aStatement.append(" ) ");
                            aStatement.append(intersectOperatorStr); // "INTERSECT"
                            aStatement.append(" (");
                        } else {
                            if (!useExcept) {
                                // don't do this if we're using EXCEPT (below), we still need to ')' it closed
                                // this is because we will reference t0 in the subsequent SELECT..WHERE, so the FROM is still open
                                while (openParentheses > 1) {
                                    aStatement.append(" ) ");
                                    openParentheses--;
                                }
                            }
                            aStatement.append(" ) AND %@ ");
                            aStatement.append(inOperatorStr); // "IN"
                            aStatement.append(" (");
                            args.addObject(resourceEntityPKColumnOrAlias);
                        }
                    }
                }
                haveClause = true;
                if (useIn) {
                    aStatement.append(" SELECT %@ FROM %@ t0 WHERE %@ ");
                    aStatement.append(inOperatorStr); // "IN"
                    aStatement.append(" ( %@");
                    openParentheses++; // we just opened the SELECT's paren
                    args.addObject(resourceKeywordsResourceColumnOrAlias);
                    args.addObject(resourceKeywordsTableOrAlias);
                    args.addObject(resourceKeywordsKeywordColumnOrAlias);
                } else {
                    aStatement.append("%@ = %@");
                    args.addObject(_columnNameWithTableAlias(resourceKeywordsKeywordColumnOrAlias, "orKw"));
                }
                aTagOrKeyword = (EOEnterpriseObject)orKeywords.objectAtIndex(0);
                aGlobalID = aTagOrKeyword.editingContext().globalIDForObject(aTagOrKeyword);
                aPKValue = keywordEntity.primaryKeyForGlobalID(aGlobalID).objectForKey(keywordEntityPKAttributeName);
                args.addObject(formatValueForAttributeWithSQLExpression(aPKValue, keywordEntityPKAttribute, qualifierExpr));

                if (orKeywordsCount > 1) {
                    for (i = 1; i < orKeywordsCount; i++) {
                        if (useIn) {
                            aStatement.append(", %@");
                        } else {
                            aStatement.append(" OR %@ = %@");
                            args.addObject(_columnNameWithTableAlias(resourceKeywordsKeywordColumnOrAlias, "orKw"));
                        }
                        aTagOrKeyword = (EOEnterpriseObject)orKeywords.objectAtIndex(i);
                        aGlobalID = aTagOrKeyword.editingContext().globalIDForObject(aTagOrKeyword);
                        aPKValue = keywordEntity.primaryKeyForGlobalID(aGlobalID).objectForKey(keywordEntityPKAttributeName);
                        args.addObject(formatValueForAttributeWithSQLExpression(aPKValue, keywordEntityPKAttribute, qualifierExpr));
                    }
                }
            }
        
            // Required keywords: the first matches in the current group. In join form, later ones
            // are added with a plain AND inside the same parenthesis. IN form adds one subquery
            // per keyword, as for required tags.
            if (andKeywordsCount > 0 && resourceKeywordsRelationship != null) {
                if (haveClause) {
                    if (!useIn) {
                        while (openParentheses > 1) {
                            aStatement.append(" ) ");
                            openParentheses--;
                        }
                        aStatement.append(" ) AND ( ");
                    } else {
                        if (useIntersect) {
                            aStatement.append(" ) ");
                            aStatement.append(intersectOperatorStr); // "INTERSECT"
                            aStatement.append(" (");
                        } else {
                            if (!useExcept) {
                                // don't do this if we're using EXCEPT (below), we still need to ')' it closed
                                // this is because we will reference t0 in the subsequent SELECT..WHERE, so the FROM is still open
                                while (openParentheses > 1) {
                                    aStatement.append(" ) ");
                                    openParentheses--;
                                }
                            }
                            aStatement.append(" ) AND %@ ");
                            aStatement.append(inOperatorStr); // "IN"
                            aStatement.append(" (");
                            args.addObject(resourceEntityPKColumnOrAlias);
                        }
                    }
                }
                haveClause = true;
                
                if (useIn) {
                    aStatement.append(" SELECT %@ FROM %@ t0 WHERE %@ = %@ ");
                    args.addObject(resourceKeywordsResourceColumnOrAlias);
                    args.addObject(resourceKeywordsTableOrAlias);
                    args.addObject(resourceKeywordsKeywordColumnOrAlias);
                } else {
                    aStatement.append("%@ = %@");
                    args.addObject(_columnNameWithTableAlias(resourceKeywordsKeywordColumnOrAlias, "andKw0"));
                }
                aTagOrKeyword = (EOEnterpriseObject)andKeywords.objectAtIndex(0);
                aGlobalID = aTagOrKeyword.editingContext().globalIDForObject(aTagOrKeyword);
                aPKValue = keywordEntity.primaryKeyForGlobalID(aGlobalID).objectForKey(keywordEntityPKAttributeName);
                args.addObject(formatValueForAttributeWithSQLExpression(aPKValue, keywordEntityPKAttribute, qualifierExpr));
                if (andKeywordsCount > 1) {
                    for (i = 1; i < andKeywordsCount; i++) {
                        if (useIn) {
                            if (useIntersect) {
                                aStatement.append(" ) ");
                                aStatement.append(intersectOperatorStr); // "INTERSECT"
                            } else {
                                aStatement.append(" ) AND %@ ");
                                aStatement.append(inOperatorStr); // "IN"
                                args.addObject(resourceEntityPKColumnOrAlias);
                            }
                            aStatement.append(" ( SELECT %@ FROM %@ t0 WHERE %@ = %@ ");
                            args.addObject(resourceKeywordsResourceColumnOrAlias);
                            args.addObject(resourceKeywordsTableOrAlias);
                            args.addObject(resourceKeywordsKeywordColumnOrAlias);
                        } else {
                            aStatement.append(" AND %@ = %@");
                            args.addObject(_columnNameWithTableAlias(resourceKeywordsKeywordColumnOrAlias, "andKw" + i));
                        }
                        aTagOrKeyword = (EOEnterpriseObject)andKeywords.objectAtIndex(i);
                        aGlobalID = aTagOrKeyword.editingContext().globalIDForObject(aTagOrKeyword);
                        aPKValue = keywordEntity.primaryKeyForGlobalID(aGlobalID).objectForKey(keywordEntityPKAttributeName);
                        args.addObject(formatValueForAttributeWithSQLExpression(aPKValue, keywordEntityPKAttribute, qualifierExpr));
                    }
                }
            }

            // NOT keywords only subtract. Without any positive criterion written for this entity,
            // the method returns an empty array at once.
            if (notKeywordsCount > 0 && resourceKeywordsRelationship != null) {
                if (!haveClause) {
                    if (echoSQL) {
                        NSLog.err.appendln(getClass().getName() + " [" + Integer.toHexString(System.identityHashCode(this)) + "].fetchResourcesIntoEditingContext() - no criteria except NOT keywords, returning empty array");
                    }
                    return NSArray.EmptyArray;
                }
                // With IN and EXCEPT, the positive set is closed, and one EXCEPT subquery removes
                // the resources linked to any NOT keyword. Its ( and ) pairs cancel out, so the
                // counter is left unchanged.
                if (useIn && useExcept) {
                    aStatement.append(" ) ");
                    aStatement.append(exceptOperatorStr); // "EXCEPT"
                    aStatement.append(" ( SELECT %@ FROM %@ t0 WHERE %@ ");
                    aStatement.append(inOperatorStr); // "IN"
                    aStatement.append(" ( %@");
                    args.addObject(resourceKeywordsResourceColumnOrAlias);
                    args.addObject(resourceKeywordsTableOrAlias);
                    args.addObject(resourceKeywordsKeywordColumnOrAlias);
                    aTagOrKeyword = (EOEnterpriseObject)notKeywords.objectAtIndex(0);
                    aGlobalID = aTagOrKeyword.editingContext().globalIDForObject(aTagOrKeyword);
                    aPKValue = keywordEntity.primaryKeyForGlobalID(aGlobalID).objectForKey(keywordEntityPKAttributeName);
                    args.addObject(formatValueForAttributeWithSQLExpression(aPKValue, keywordEntityPKAttribute, qualifierExpr));
                    if (notKeywordsCount > 1) {
                        for (i = 1; i < notKeywordsCount; i++) {
                            aStatement.append(", %@");
                            aTagOrKeyword = (EOEnterpriseObject)notKeywords.objectAtIndex(i);
                            aGlobalID = aTagOrKeyword.editingContext().globalIDForObject(aTagOrKeyword);
                            aPKValue = keywordEntity.primaryKeyForGlobalID(aGlobalID).objectForKey(keywordEntityPKAttributeName);
                            args.addObject(formatValueForAttributeWithSQLExpression(aPKValue, keywordEntityPKAttribute, qualifierExpr));
                        }
                    }
                    aStatement.append(" ) ");
                } else {
                    // Otherwise the resources to exclude are fetched first as raw rows: the
                    // keyword join table's resource column for rows whose keyword column matches
                    // any NOT keyword. The rows are capped at 255 by the fetch limit and, when
                    // enabled, by the LIMIT operator text.
                    EOFetchSpecification notFetchSpec = new EOFetchSpecification(resourceKeywordsDestinationEntity.name(), null, null, false, true, null);
                    // A separate expression is generated for the join entity, so its column list
                    // and any restricting qualifier refer to that entity. It comes from
                    // EOAdaptor.adaptorWithModel instead of the database context used above.
                    EOSQLExpression notExpr = EOAdaptor.adaptorWithModel(resourceKeywordsDestinationEntity.model()).expressionFactory().selectStatementForAttributes(new NSArray(resourceKeywordsDestinationAttribute), false, notFetchSpec, resourceKeywordsDestinationEntity);
                    StringBuffer notSQL = new StringBuffer("SELECT ");
                    NSMutableArray notSQLArgs = new NSMutableArray();
                    notSQL.append(notExpr.listString());
                    notSQL.append(" FROM ");
                    notSQL.append(resourceKeywordsDestinationEntity.externalName());
                    notSQL.append(" t0 WHERE ");
                    if (resourceKeywordsDestinationEntity.restrictingQualifier() != null) {
                        notSQL.append(notExpr.whereClauseString());
                        notSQL.append(" AND ");
                    }
                    if (useIn) {
                        notSQL.append("%@ ");
                        notSQLArgs.addObject(resourceKeywordsKeywordColumnOrAlias);
                        notSQL.append(inOperatorStr); // "IN"
                        notSQL.append(" ( %@");
                    } else {
                        notSQL.append("( %@ = %@");
                        notSQLArgs.addObject(resourceKeywordsKeywordColumnOrAlias);
                    }
                    aTagOrKeyword = (EOEnterpriseObject)notKeywords.objectAtIndex(0);
                    aGlobalID = aTagOrKeyword.editingContext().globalIDForObject(aTagOrKeyword);
                    aPKValue = keywordEntity.primaryKeyForGlobalID(aGlobalID).objectForKey(keywordEntityPKAttributeName);
                    notSQLArgs.addObject(formatValueForAttributeWithSQLExpression(aPKValue, keywordEntityPKAttribute, notExpr));
                    if (notKeywordsCount > 1) {
                        for (i = 1; i < notKeywordsCount; i++) {
                            if (useIn) {
                                notSQL.append(", %@");
                            } else {
                                notSQL.append(" OR %@ = %@");
                                notSQLArgs.addObject(resourceKeywordsKeywordColumnOrAlias);
                            }
                            aTagOrKeyword = (EOEnterpriseObject)notKeywords.objectAtIndex(i);
                            aGlobalID = aTagOrKeyword.editingContext().globalIDForObject(aTagOrKeyword);
                            aPKValue = keywordEntity.primaryKeyForGlobalID(aGlobalID).objectForKey(keywordEntityPKAttributeName);
                            notSQLArgs.addObject(formatValueForAttributeWithSQLExpression(aPKValue, keywordEntityPKAttribute, notExpr));
                        }
                    }
                    notSQL.append(" )");
                    
                    if (useFetchLimit) {
                        notSQL.append(" ");
                        notSQL.append(fetchLimitOperatorStr); // "LIMIT"
                        notSQLArgs.addObject(new Integer(255));
                    }
                    // The generated text becomes the custom query hint. rawRowKeyPaths makes the
                    // fetch return dictionaries keyed by the resource-side attribute name instead
                    // of objects.
                    notFetchSpec.setHints(new NSDictionary(WHTextIndexer.formatStringWithArgs(notSQL.toString(), notSQLArgs), "EOCustomQueryExpressionHintKey"));
                    notFetchSpec.setFetchLimit(255);
                    notFetchSpec.setRawRowKeyPaths(new NSArray(resourceKeywordsDestinationAttribute.name()));
                    NSArray notPrimaryKeys = NSArray.EmptyArray;
                    // A failure here is logged when the debug group allows it, then rethrown
                    // wrapped in NSForwardException, so the whole fetch fails.
                    try {
                        notPrimaryKeys = ec.objectsWithFetchSpecification(notFetchSpec);
                    } catch (Exception _exc) {
                        String errorMsgPrefix = getClass().getName() + " [" + Integer.toHexString(System.identityHashCode(this)) + "].fetchResourcesIntoEditingContext() - Exception fetching NOT primary keys for entity \"" + resourceKeywordsDestinationEntity.name() + "\": ";
                        if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical, 1125899906842624L)) {
                            NSLog.err.appendln(errorMsgPrefix + _exc.getMessage());
                            if (NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical) {
                                NSLog.debug.appendln(errorMsgPrefix + _exc);
                            }
                        }
                        throw new NSForwardException(_exc, errorMsgPrefix);
                    }
                    // Each excluded resource adds ) AND ( pk <> value and keeps one parenthesis
                    // open. For example, excluded 12 and 15 give ... ) AND ( t0.ID <> 12 ) AND (
                    // t0.ID <> 15, closed by the final loop. With no rows, no exclusion is
                    // written.
                    if (notPrimaryKeys.count() > 0) {
                        while (openParentheses > 1) {
                            aStatement.append(" ) ");
                            openParentheses--;
                        }
                        for (i = 0; i < notPrimaryKeys.count(); i++) {
                            aStatement.append(" ) AND ( %@ <> %@ ");
                            args.addObject(resourceEntityPKColumnOrAlias);
                            aPKValue = ((NSDictionary)notPrimaryKeys.objectAtIndex(i)).objectForKey(resourceKeywordsDestinationAttribute.name());
                            args.addObject(formatValueForAttributeWithSQLExpression(aPKValue, resourcePKAttribute, qualifierExpr));
                        }
                    }
                }
            }

            // Closes every parenthesis still open, so the criteria block is balanced before the
            // additional qualifier, freshness and ORDER BY parts are appended outside it.
            while (openParentheses > 0) {
                aStatement.append(" ) ");
                openParentheses--;
            }
            
            // The additional qualifier's WHERE text is ANDed after the criteria and counts as a
            // clause, so it alone is enough for the statement to run.
            if (additionalQualifierClause != null) {
                if (haveClause) {
                    aStatement.append(" AND ");
                }
                aStatement.append(additionalQualifierClause);
                haveClause = true;
            }
            
            // Join form has already placed the freshness test, so this branch is reached only in
            // IN form. There the test is ANDed once against the tag join table's dateAdded column,
            // outside the subqueries.
            if ((dateClause != null && !(haveDateClause))) {
                // if we had a dateClause, and it wasn't used above, we may need to use one of our own
                if (haveClause) {
                    aStatement.append(" AND ");
                }
                aStatement.append(dateClause.toString());
                args.addObjectsFromArray(dateClauseArgs);
            } else if (!haveClause) {
                // however, if we followed the dateClause code and we still don't have a where clause, then don't even try to run it
                if (echoSQL) {
                    NSLog.err.appendln(getClass().getName() + " [" + Integer.toHexString(System.identityHashCode(this)) + "].fetchResourcesIntoEditingContext() - don't have clause, returning empty array");
                }
                return NSArray.EmptyArray;
            }

            // The ORDER BY generated from the per-entity sort orderings is reused verbatim.
            if (qualifierExpr.orderByString() != null) {
                aStatement.append(" ORDER BY ");
                aStatement.append(qualifierExpr.orderByString());
            }
            
            if (fetchLimitAsInt() != 0) {
                // if we've already fetched some resources, ask only for the remaining number
                fetchesRemaining = fetchLimitAsInt() - resources.count();
                // With a limit of 50 and 30 resources already gathered from earlier entities, this
                // entity is asked for 20, through the fetch specification and, when enabled,
                // through the LIMIT operator text.
                aFetchSpec.setFetchLimit(fetchesRemaining);
                if (useFetchLimit) {
                    aStatement.append(" ");
                    aStatement.append(fetchLimitOperatorStr); // "LIMIT"
                    args.addObject(new Integer(fetchesRemaining));
                }
            }
            
            // When the expression uses bind variables, the finished text becomes its statement and
            // the expression itself is the hint, so the bind values recorded while its WHERE
            // clause was generated go with it. The additional qualifier's expression is chosen
            // first because its clause was appended. Otherwise the plain string is the hint.
            if (additionalQualifierClause != null && additionalQualifierExpr.useBindVariables()) {
                additionalQualifierExpr.setStatement(WHTextIndexer.formatStringWithArgs(aStatement.toString(), args));
                aFetchSpec.setHints(new NSDictionary(additionalQualifierExpr, "EOCustomQueryExpressionHintKey"));
            } else {
                if (qualifierExpr.useBindVariables()) {
                    qualifierExpr.setStatement(WHTextIndexer.formatStringWithArgs(aStatement.toString(), args));
                    aFetchSpec.setHints(new NSDictionary(qualifierExpr, "EOCustomQueryExpressionHintKey"));
                } else {
                    aFetchSpec.setHints(new NSDictionary(WHTextIndexer.formatStringWithArgs(aStatement.toString(), args), "EOCustomQueryExpressionHintKey"));
                }
            }
            if (echoSQL) {
                NSLog.err.appendln(getClass().getName() + " [" + Integer.toHexString(System.identityHashCode(this)) + "].fetchResourcesIntoEditingContext() - orTagsCount: " + orTagsCount + ", andTagsCount: " + andTagsCount + ", orKeywordsCount: " + orKeywordsCount + ", andKeywordsCount: " + andKeywordsCount + ", notKeywordsCount: " + notKeywordsCount + ", haveClause: " + haveClause + ", dateClause != null: " + (dateClause != null));
                NSLog.err.appendln(getClass().getName() + " [" + Integer.toHexString(System.identityHashCode(this)) + "].fetchResourcesIntoEditingContext() - fetching for entity '" +  resourceEntity.name() + "': " + aFetchSpec.hints());
            }

            // Results are merged into a set, so a resource returned for several entities is kept
            // once, and the per-entity sort order is not kept in the returned array.
            try {
                fetchedResources = ec.objectsWithFetchSpecification(aFetchSpec);

                resources.addObjectsFromArray(fetchedResources);
                if ((fetchLimitAsInt() != 0) && (resources.count() >= fetchLimitAsInt())) {
                    shouldContinueFetching = false;
                }
            } catch (Exception _exc) {
                // Any fetch failure is logged when allowed, then rethrown as NSForwardException,
                // and the resources gathered so far are not returned.
                String errorMsgPrefix = getClass().getName() + " [" + Integer.toHexString(System.identityHashCode(this)) + "].fetchResourcesIntoEditingContext() - Exception fetching resources for entity \"" + resourceEntity.name() + "\": ";
                if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical, 1125899906842624L)) {
                    NSLog.err.appendln(errorMsgPrefix + _exc.getMessage());
                    if (NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical) {
                        NSLog.debug.appendln(errorMsgPrefix + _exc);
                    }
                }
                throw new NSForwardException(_exc, errorMsgPrefix);
            }
        }

        return resources.allObjects();
    }
	
    /**
     * Replaces the table prefix of an aliased column with another alias: ("t0.RESOURCE_ID",
     * "andTag1") gives andTag1.RESOURCE_ID. A name without a dot is kept whole, because indexOf
     * returns -1 and the substring starts at 0.
     */
    private String _columnNameWithTableAlias(String columnName, String tableAlias) {
        return tableAlias + "." + columnName.substring(columnName.indexOf(".") + 1);
    }
	
    /**
     * Stored through the change-checking setter. fetchResourcesIntoEditingContext renders it for
     * each entity and ANDs its WHERE text into the statement.
     */
    public void setAdditionalQualifier(EOQualifier additionalQualifier) { 
        takeValueForKeyAndInvalidateCacheIfChanged(additionalQualifier, "additionalQualifier");
    }
    
    public EOQualifier additionalQualifier() { return (EOQualifier)inheritedValueForKey("additionalQualifier"); }

	/**
	 * Builds cache entries on request. For "keywordDict" it parses keywordString (passed through
	 * abbreviateString with 1024) when no separate keyword string is set. Otherwise each of the
	 * three strings fills its own "and", "or" or "not" list. The tag keys give null; other keys go
	 * to the superclass.
	 */
	public Object refreshCacheForKey(EOEditingContext ec, Object key) {
	    Object retval = null;
	    if ("keywordDict".equals(key)) {
            // Setting any one of the three strings selects the separate-string branch, and the
            // other two are then passed to keywordArrayFromString as null.
            if (_requiredKeywords == null && _optionalKeywords == null && _negationKeywords == null) {
    	        retval = WHTextIndexer.parseKeywords(ec, WHTextIndexer.abbreviateString(keywordString(), 1024));
            } else {
                NSMutableDictionary workingKeywordDict = new NSMutableDictionary();
                workingKeywordDict.setObjectForKey(WHTextIndexer.keywordArrayFromString(ec, _requiredKeywords, false), "and");
                workingKeywordDict.setObjectForKey(WHTextIndexer.keywordArrayFromString(ec, _optionalKeywords, false), "or");
                workingKeywordDict.setObjectForKey(WHTextIndexer.keywordArrayFromString(ec, _negationKeywords, false), "not");
                retval = workingKeywordDict;
            }
        } else if ("optionalTags".equals(key) || "requiredTags".equals(key)) {
            // do nothing, the tag arrays are set directly on the cache
        } else {
            retval = super.refreshCacheForKey(ec, key);
        }
        return retval;
	}
	
    /**
     * Invalidates the resource cache only when the value changes, compared with Objects.equals so
     * that null to null counts as no change.
     */
    public void setRequiredKeywords(String requiredKeywords) {
        if (!Objects.equals(_requiredKeywords, requiredKeywords))
            invalidateResourceCache();
        _requiredKeywords = requiredKeywords;
    }
    
    /**
     * Same change check. This string supplies the "or" list, which any one keyword can satisfy.
     */
    public void setOptionalKeywords(String optionalKeywords) {
        if (!Objects.equals(_optionalKeywords, optionalKeywords))
            invalidateResourceCache();
        _optionalKeywords = optionalKeywords;
    }
    
    /**
     * Same change check. This string supplies the "not" list, which only subtracts from other
     * criteria.
     */
    public void setNegationKeywords(String negationKeywords) {
        if (!Objects.equals(_negationKeywords, negationKeywords))
            invalidateResourceCache();
        _negationKeywords = negationKeywords;
    }
    
    /**
     * These getters return the raw strings, not the parsed keyword arrays held in the cache.
     */
    public String requiredKeywords() {
        return _requiredKeywords;
    }
    
    public String optionalKeywords() {
        return _optionalKeywords;
    }
    
    public String negationKeywords() {
        return _negationKeywords;
    }

}
