package com.brimevo.base;

import com.stevesoft.pat.Key;
import com.webobjects.eoaccess.EOAccessArrayFaultHandler;
import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EODatabase;
import com.webobjects.eoaccess.EODatabaseContext;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOJoin;
import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eoaccess.EORelationship;
import com.webobjects.eoaccess.EOSQLExpression;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOCooperatingObjectStore;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFaulting;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOGenericRecord;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOKeyGlobalID;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSharedEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.eocontrol.EOTemporaryGlobalID;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSCoding;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSLog;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSNotification;
import com.webobjects.foundation.NSNotificationCenter;
import com.webobjects.foundation.NSPropertyListSerialization;
import com.webobjects.foundation.NSSelector;
import com.webobjects.foundation.NSSet;
import com.webobjects.foundation.NSTimestamp;
import com.brimevo._util.WHStringCoder;
import com.brimevo._util.WHTextIndexer;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Enumeration;

/**
 * Base class for EOs with a wide array of EO-related functionality:
 * <ul>
 *	<li>Primary keys that carry the resourceID of their entity
 *	<li>Support for managing subentity sets, subentity qualifiers,
 *	     and external name
 *	<li>Serialization/deserialization of globalIDs to/from encoded
 *	    string representation
 *	<li>Lots of miscellaneous utilities to do EO-related tasks
 *	&nbsp;
 * </ul>
 */
public abstract class WHEnterpriseObject extends EOGenericRecord {

    /** The product version, logged when the class is loaded. */
    static String BrimeVoVersion = "BrimeVo Server 4.0.2";

    private static NSMutableDictionary _interfacesDict;
    /**
     * Shared Integer values for booleans stored as numbers.
     */
    private static final Integer ZERO = new Integer(0);
    private static final Integer ONE = new Integer(1);

    /** Primary key width that uses a block cypher hash */
    private static final int PK_BLOCKCYPHER_LENGTH = 16;
    /** Primary key width that uses an MD5 digest */
    private static final int PK_MD5_LENGTH = 20;
    /** Primary key width that uses an SHA-1 digest */
    private static final int PK_SHA1_LENGTH = 24;
    /** Primary key width that uses the globally unique bytes directly */
    private static final int PK_TEMPGLOBALID_LENGTH = 28;

    private static volatile NSMutableDictionary _entityCache;
    
    /** EOCache object for caching of all WHEnterpriseObject caches */
    private static WHEOCache _eocache;

	/** This key indicates the interfaces properly supported by this
		entity.  Its value in the userInfo is an NSArray of Strings.
        (used in property lists)
	*/
    public static final String WHInterfacesSupported = "WHInterfacesSupported";

    /** This key indicates the key or keys that must be unique for this entity.
        (used in property lists)
	*/
    public static final String WHKeysForUniquing = "WHKeysForUniquing";

    /** This key in the userInfo of an EOModel indicates that the adaptor name
        and connection dictionary of the model should be replaced by the ones
        found in the WHAdaptorDict property.
    */
    public static final String WHShouldReplaceAdaptorDictionary = "WHShouldReplaceAdaptorDictionary";

    /** This key describes the media type that is associated with this enterprise object.
    */
    public static final String WHMediaDescription = "WHMediaDescription";

    static {                                                    // begin static initialization block
        // This block runs once, when the class is loaded. Models added before that are never seen
        // by _modelWasAdded, and saves before that get no queued invalidations.
        NSLog.debug.appendln(BrimeVoVersion + " -- The BrimeVo frameworks are copyright 2000-2008 Sam Example. All rights reserved. BrimeVo is a trademark of Sam Example.");

        // Register the license key with the pattern library
        Key.registeredTo("PATTERN_LIBRARY_LICENSE_KEY");

        // Register to be notified when models are loaded, to possibly 
        // replace their adaptor dictionary.
        
        NSNotificationCenter.defaultCenter().addObserver(WHEnterpriseObject.class,
                new NSSelector("_modelWasAdded", new Class[] { 
                    NSNotification.class}), "EOModelAddedNotification", null);


        // Register to be notified when EOEditingContexts save changes, to post
        // the queued cache invalidation notifications.
        
        NSNotificationCenter.defaultCenter().addObserver(WHEnterpriseObject.class,
                new NSSelector("_editingContextDidSaveChanges", new Class[] {
                    NSNotification.class}), "EOEditingContextDidSaveChangesNotification", null);


        // Register to be notified when global IDs change.  This allows us to figure out 
        // when a global ID we've queued up has changed in-flight
        
        NSNotificationCenter.defaultCenter().addObserver(WHEnterpriseObject.class,
                new NSSelector("_globalIDChanged", new Class[] { 
                    NSNotification.class}), "EOGlobalIDChangedNotification", null);

        
        // Register to be notified when objects change in the store.  This allows us 
        // to figure out when objects are deleted so we can clear the caches.  
        
        NSNotificationCenter.defaultCenter().addObserver(WHEnterpriseObject.class,
                new NSSelector("_objectsChangedInStore", new Class[] { 
                    NSNotification.class}), "EOObjectsChangedInStoreNotification", null);
        
        
        // Create WHEnterpriseObject cache
        
        _eocache = new WHEOCache(WHEnterpriseObject.class);  
        _eocache.setCacheExpires(-2);
        _eocache.setShouldRegisterForNotifications(false);

        // Answer the database contexts' delegate calls, so that new primary keys carry the entity's resourceID
        EODatabaseContext.setDefaultDelegate(WHEnterpriseObject.class);
    }                                                           // end static initialization block    

    /**
     * Return the EOObjectStoreCoordinator associated with an object.  If none is found,
     * it returns <code>EOObjectStoreCoordinator.defaultCoordinator()</code>.  Implemented
     * for objects of type:
     * <ul>
     *  <li><code>com.webobjects.eocontrol.EOEditingContext</code>
     *  <li><code>com.webobjects.eocontrol.EOObjectStoreCoordinator</code>
     *  <li><code>com.webobjects.eocontrol.EOCooperatingObjectStore</code>
     *  <li><code>com.webobjects.eoaccess.EODatabase</code>
     * </ul>
     * &nbsp;
     * 
     * @param objectStore The object from which to extract an object store coordinator.
     * @return The extracted EOObjectStoreCoordinator.
     */
    public static EOObjectStoreCoordinator objectStoreCoordinator (Object objectStore) {

        // Null falls back to the default coordinator and does not throw.
        if (objectStore == null) {

            return EOObjectStoreCoordinator.defaultCoordinator();

        } else if (objectStore instanceof EOObjectStoreCoordinator) {

            return (EOObjectStoreCoordinator) objectStore;

        } else if (objectStore instanceof EOEditingContext) {

            // The root object store of an editing context is assumed to be a coordinator.
            return (EOObjectStoreCoordinator) ((EOEditingContext) objectStore).rootObjectStore();
        
        } else if (objectStore instanceof EOCooperatingObjectStore) {
            
            return ((EOCooperatingObjectStore) objectStore).coordinator();       
                        
        } else if (objectStore instanceof EODatabase) {
            
            // use the coordinator of the first registered database context
            
            NSArray dbContexts = ((EODatabase) objectStore).registeredContexts();
            
            // A database with no registered contexts falls back to the default coordinator.
            if (dbContexts.count() > 0) {
                
                EODatabaseContext dbContext = (EODatabaseContext) dbContexts.objectAtIndex(0);
                
                return dbContext.coordinator();
                
            } else {
                return EOObjectStoreCoordinator.defaultCoordinator();                
            }
            
        } else {

            // Any other object store type throws and does not fall back to the default.
            throw new IllegalArgumentException("Unable to determine EOObjectStoreCoordinator for objects of type " + objectStore.getClass().getName());
        }                
    }


    /**
     * Locks the object store coordinator of the given object store.
     *
     * @param objectStore The object from which to extract an object store coordinator
     *  with <code>objectStoreCoordinator(Object)</code>.
     */
    public static void lockRootObjectStore (EOObjectStore objectStore) {

        // Each call must be paired with unlockRootObjectStore on the same store, since both
        // resolve to the same coordinator.
        EOObjectStoreCoordinator osc = objectStoreCoordinator(objectStore);
        osc.lock();
    }


    /**
     * Unlocks the object store coordinator of the given object store.
     *
     * @param objectStore The object from which to extract an object store coordinator
     *  with <code>objectStoreCoordinator(Object)</code>.
     */
    public static void unlockRootObjectStore (EOObjectStore objectStore) {

        EOObjectStoreCoordinator osc = objectStoreCoordinator(objectStore);
        osc.unlock();
    }


    /**
     * Clears the WHTag caches for objects deleted in the store.
     *
     * @param notification
     *            the notification that objects have been changed in the store.
     */
    public static void _objectsChangedInStore(NSNotification notification) {

        // Only deletions clear caches. Inserts and updates in this notification are ignored here.
        NSArray deleted = (NSArray) notification.userInfo().objectForKey("deleted");

        if (deleted != null && deleted.count() > 0) {

            // reduce the notification's object to an EOObjectStoreCoordinator
            EOObjectStore objectStore = null;
            // The notification object may be a context, a database or a coordinator; it is reduced
            // to its coordinator. With no object, null is passed on.
            if (notification.object() != null) {
                objectStore = objectStoreCoordinator(notification.object());
            }

            WHTag.clearCachesForGlobalIDs(objectStore, deleted);
        }
    }


    /**
     * Automatically registered notification for
     * EOEditingContext.EditingContextDidSaveChangesNotification. This routine
     * looks at every updated and inserted object and posts the
     * "WHFetcherShouldInvalidateCache" notification for the global IDs that
     * were enqueued via <code>enqueueInvalidateCacheNotification</code>.
     * 
	 * @param notification
	 *            the incoming notification
	 */
    public static void _editingContextDidSaveChanges (NSNotification notification) {

        EOEditingContext editingContext = (EOEditingContext) notification.object();
        
        // A set is used so that a global ID queued by several observed objects is posted only once
        // per save.
        NSMutableSet gidsToNotify = new NSMutableSet();
        
        // add updated and then inserted object globalIDs
        
        NSArray objects = (NSArray) notification.userInfo().objectForKey("updated");
        // Only updated and inserted objects are checked; deleted objects are handled in
        // _objectsChangedInStore.
        _addObjectGlobalIDsToNotify(editingContext, objects, gidsToNotify);
        
        objects = (NSArray) notification.userInfo().objectForKey("inserted");
        _addObjectGlobalIDsToNotify(editingContext, objects, gidsToNotify);
        
        // post the notification that we should invalidate the cache for each of these gids

        EOGlobalID globalID;
        Enumeration enumerator;

        // Each notification carries the global ID as its object and has no userInfo.
        for (enumerator = gidsToNotify.objectEnumerator(); enumerator.hasMoreElements();) {
            
            globalID = (EOGlobalID) enumerator.nextElement();            
            NSNotificationCenter.defaultCenter().postNotification("WHFetcherShouldInvalidateCache", globalID);
        }
    }

    
    /**
     * Retrieve the pending "invalidate" notifications for enterprise
     *      objects, removing them from the queue, and add the global IDs
     *      to the gidsToNotify set.
     * @param editingContext The editing context to work with
     * @param objects The enterprise objects to notify on
     * @param gidsToNotify The set of gids to notify.
     * 
     */
    private static void _addObjectGlobalIDsToNotify (EOEditingContext editingContext, NSArray objects, NSMutableSet gidsToNotify) {
        
        EOGlobalID globalID;
        NSDictionary dict;
        Enumeration enumerator;
        Enumeration nsenum;
        EOEnterpriseObject object;        
        
        for (enumerator = objects.objectEnumerator(); enumerator.hasMoreElements();) {
  
            object = (EOEnterpriseObject) enumerator.nextElement();
            
            globalID = editingContext.globalIDForObject(object);
            
            // Temporary global IDs are skipped. Queued entries that were made with temporary IDs
            // have already been rewritten by _globalIDChanged, so only permanent IDs can match
            // them.
            if (globalID != null && !globalID.isTemporary()) {
                
                // Passing true removes the entries, so each queued invalidation is posted for at
                // most one save.
                NSArray notifications = _pendingNotifications(editingContext, globalID, null, true);
                EOGlobalID gidToNotify;
                
				for (nsenum = notifications.objectEnumerator(); nsenum.hasMoreElements();) {
					dict = (NSDictionary) nsenum.nextElement();

					gidToNotify = (EOGlobalID) dict.objectForKey("globalIDToNotify");
					if (gidToNotify != null) { // add the notify global ID
						gidsToNotify.addObject(gidToNotify);
					} else { // if no notify global ID was set, add the observe one
						// An entry without a notify target invalidates the observed global ID
						// itself.
						gidToNotify = (EOGlobalID) dict.objectForKey("globalIDToObserve");
						gidsToNotify.addObject(gidToNotify);
					}

				} // hit all of the notifications for the observed object
            }
        } // hit each of the objects in the loop                    
    }
    


    //
    // The following ThreadLocal and set of methods queue cache invalidation notifications
    // per thread until the editing context saves changes, see
    // WHEnterpriseObject._editingContextDidSaveChanges().
    // 
    
    private static ThreadLocal _queuedNotifications = new ThreadLocal() {
        
        // Each thread starts with its own empty queue.
        @Override
        protected Object initialValue() {

            return new NSMutableArray();
        }
    };


    // A quick cache of the entity-supports-interface values to avoid the qualification mechanism each time
    private static NSMutableDictionary _entitySupportsInterfaceCache = new NSMutableDictionary();

    
    /**
     * Returns the queued notifications that match the criteria, optionally
     * removing them.
     * 
     * @param editingContext
     *            The editing context being used for the inserts. Must match the
     *            one specified in an earlier call to
     *            <code>enqueueInvalidateCacheNotification</code> to match.
     * @param globalIDToObserve
     *            The global ID which is being observed. Must match one
     *            specified in an earlier call to <code>enqueueInvalidateCacheNotification</code>
     *            to match.
     * @param globalIDToNotify
     *            The global ID which is the notification target. Must match the
     *            one specified in an earlier call to <code>enqueueInvalidateCacheNotification</code>
     *            to match.
     * @param removePendingNotifications
     *            when true, removes the matching notifications from the queue      
     * @return An array of dictionaries containing all of the pertinent data
     *         being sought.
     */
    private static NSArray _pendingNotifications(EOEditingContext editingContext, 
                                             EOGlobalID globalIDToObserve,
                                             EOGlobalID globalIDToNotify,
                                             boolean  removePendingNotifications) {

        // The queue is per thread. An entry is only seen when the save notification is posted on
        // the same thread that enqueued it, because the default notification center delivers on
        // the posting thread.
        NSMutableArray queuedNotifications = (NSMutableArray) _queuedNotifications.get();

        NSMutableArray notifications = new NSMutableArray();

        // walk from the end of the queue to the beginning so items can be removed
        for (int i = queuedNotifications.count() - 1; i >= 0; i--) {

            // The walk goes from the end so that removeObjectAtIndex(i) never shifts an entry that
            // has not been visited yet.
            NSDictionary dict = (NSDictionary) queuedNotifications.objectAtIndex(i);

            WeakReference ref = (WeakReference) dict.objectForKey("editingContext");

            // Entries hold the editing context through a WeakReference, so a queued entry never
            // keeps a context alive. An entry whose context has been collected is dropped here.
            EOEditingContext ec = (EOEditingContext) ref.get();

            // If the ec has gone away, the need for notification has gone away as well.

            if (ec == null) {

                queuedNotifications.removeObjectAtIndex(i);

            } else if (editingContext.equals(ec)) {
                
                // If there is no notify global ID specified, 
                // we are looking for observe-only pending notifications
                
                EOGlobalID gidToObserve = (EOGlobalID) dict.objectForKey("globalIDToObserve");

                // A null globalIDToNotify matches every entry for the observed global ID, whatever
                // its notify target. The removal pass in _addObjectGlobalIDsToNotify relies on
                // this to clear all of them at once.
                if (globalIDToNotify == null) {
                    
                    if (gidToObserve.equals(globalIDToObserve)) {
                        
                        if (removePendingNotifications) {
                            queuedNotifications.removeObjectAtIndex(i);
                        }
                        
                        notifications.addObject(dict);
                    }
                    
                } else {
                    
                    EOGlobalID gidToNotify = (EOGlobalID) dict.objectForKey("globalIDToNotify");
                    
                    if (gidToObserve.equals(globalIDToObserve) && globalIDToNotify.equals(gidToNotify)) {

                        if (removePendingNotifications) {
                            queuedNotifications.removeObjectAtIndex(i);
                        }

                        notifications.addObject(dict);
                    }
                }
            }
        }

        return notifications;
    }


    /**
     * Enqueue the invalidate notification, which is posted when the editing
     * context saves changes. This notification will purge the
     * <code>WHFetcher</code>'s cached global IDs.
     * 
     * @param editingContext The editing context that an object has been inserted into.
     * 
     * @param objectToObserve The inserted object which is being observed for changes.
     */    
    public static void enqueueInvalidateCacheNotification(EOEditingContext editingContext, 
                                                   EOEnterpriseObject objectToObserve) {

        EOGlobalID globalIDToObserve = editingContext.globalIDForObject(objectToObserve);

        enqueueInvalidateCacheNotification(editingContext, globalIDToObserve, null);
    }

    
    /**
     * Enqueue the invalidate notification, which is posted when the editing
     * context saves changes.
     * 
     * @param editingContext The editing context that an object has been inserted into.
     * @param objectToObserve The inserted object which is being observed for changes.
     * @param objectToNotify The object which will be notified when the editing context saves changes.
     */    
    public static void enqueueInvalidateCacheNotification(EOEditingContext editingContext, 
                                                   EOEnterpriseObject objectToObserve, 
                                                   EOEnterpriseObject objectToNotify) {

        EOGlobalID globalIDToObserve = editingContext.globalIDForObject(objectToObserve);
        EOGlobalID globalIDToNotify  = editingContext.globalIDForObject(objectToNotify);

        enqueueInvalidateCacheNotification(editingContext, globalIDToObserve, globalIDToNotify);
    }


    /**
     * Enqueue the invalidate notification, which is posted when the editing
     * context saves changes.
     * 
     * @param editingContext The editing context that an object has been inserted into.
     * @param globalIDToObserve The global ID which is being observed for changes.
     */    
    public static void enqueueInvalidateCacheNotification(EOEditingContext editingContext, EOGlobalID globalIDToObserve) {

        enqueueInvalidateCacheNotification(editingContext, globalIDToObserve, null);
    }


    /**
     * Enqueue the invalidate notification, which is posted when the editing
     * context saves changes.  If this is called more than once with the same
     * editing context, observed global ID, and notified global ID, the second
     * and further calls will be ignored.
     *  
     * @param editingContext The editing context that an object has been inserted into.
     * @param globalIDToObserve The global ID which is being observed for changes.
     * @param globalIDToNotify The global ID which will be the target of the notification.
     */    
    public static void enqueueInvalidateCacheNotification(EOEditingContext editingContext, 
                                                   EOGlobalID globalIDToObserve, 
                                                   EOGlobalID globalIDToNotify) {

        // Duplicates are skipped. Because a null notify ID matches any target, an observe-only
        // enqueue is ignored once any entry exists for the same context and observed ID.
        NSArray nArray = _pendingNotifications(editingContext, globalIDToObserve, globalIDToNotify, false);
        
        if (nArray.count() == 0) {

            // The queue holds only a weak reference, so enqueuing never extends the lifetime of
            // the editing context.
            WeakReference ref = new WeakReference(editingContext);
            
            NSMutableDictionary dict = new NSMutableDictionary();
            dict.setObjectForKey(ref, "editingContext");
            dict.setObjectForKey(globalIDToObserve, "globalIDToObserve");

            // Only add the notify global ID if it is passed in.
            if (globalIDToNotify != null) {
                dict.setObjectForKey(globalIDToNotify, "globalIDToNotify");
            }

            NSMutableArray queuedNotifications = (NSMutableArray) _queuedNotifications.get(); 

            queuedNotifications.addObject(dict);
        }        
    }



    /**
     * Resets any global IDs being observed.
     * 
     * @param notification The notification with the old-new values to search for and replace.
     */    
    public static void _globalIDChanged(NSNotification notification) {        

        // The userInfo maps each old global ID to its new one. Lookups below use the stored ID as
        // the key.
        NSDictionary     userInfo = notification.userInfo();

        NSMutableArray queuedNotifications = (NSMutableArray) _queuedNotifications.get();        

        // Only this thread's queue is rewritten. Entries whose context has been collected are
        // dropped on the way, again walking backwards so removals do not skip entries.
        for (int i = queuedNotifications.count() - 1; i >= 0; i--) {

            EOGlobalID gidToObserve;

            NSMutableDictionary dict = (NSMutableDictionary) queuedNotifications.objectAtIndex(i);

            WeakReference ref = (WeakReference) dict.objectForKey("editingContext");

            EOEditingContext ec = (EOEditingContext) ref.get();

            // remove the queued notifications if the editing context has gone away
            if (ec == null) {

                queuedNotifications.removeObjectAtIndex(i);

            } else {

                // reset the global ID observed
                gidToObserve = (EOGlobalID) dict.objectForKey("globalIDToObserve");                               
                if (gidToObserve != null) {

                    // The observed and the notified IDs are each replaced only if this
                    // notification renamed them; other entries keep their IDs.
                    EOGlobalID globalID = (EOGlobalID) userInfo.objectForKey(gidToObserve);
                    if (globalID != null) {
                        dict.setObjectForKey(globalID, "globalIDToObserve");                                            
                    }
                }

                // reset the global ID notified
                gidToObserve = (EOGlobalID) dict.objectForKey("globalIDToNotify");                               
                if (gidToObserve != null) {

                    EOGlobalID globalID = (EOGlobalID) userInfo.objectForKey(gidToObserve);
                    if (globalID != null) {
                        dict.setObjectForKey(globalID, "globalIDToNotify");                                            
                    }
                }
            }
        }
    }
    
    /**
     * Logs every system property whose name starts with "WH", sorted by name.
     */
    public static void printBrimeVoDefaults() {

        NSMutableSet defaultKeys = new NSMutableSet();
        
        Enumeration enumerator = System.getProperties().propertyNames();
        
        while (enumerator.hasMoreElements()) {
            String aKey = (String) enumerator.nextElement();
            if (aKey.startsWith("WH")) {
                defaultKeys.addObject(aKey);
            }
        }
        
        NSArray sortedKeys = EOSortOrdering.sortedArrayUsingKeyOrderArray(defaultKeys.allObjects(),
                new NSArray(new Object[] { EOSortOrdering.sortOrderingWithKey("toString", EOSortOrdering.CompareAscending) }));

        enumerator = sortedKeys.objectEnumerator();

        NSLog.debug.appendln("The BrimeVo-specific defaults are:");
        
        while (enumerator.hasMoreElements()) {            
            String aKey = (String) enumerator.nextElement();
            NSLog.debug.appendln( aKey + " = " + System.getProperty(aKey));
        }
    }

    
    /**
     * Notification handler that receives EOModel-added notifications. Disables
     * shared object loading if WHDisableSharedObjectLoading is set, and replaces
     * the adaptor name and connection dictionary of the model with the ones in
     * WHAdaptorDict if the model asks for it.
     * 
     * @param notification
     *            The notification; its object is the model.
     */
    public static synchronized void _modelWasAdded(NSNotification notification) {
        
        EOModel model = (EOModel) notification.object();
        
        // Shared object loading is turned off globally the first time any model loads with this
        // property set.
        boolean disableSharedObjectLoading = NSPropertyListSerialization.booleanForString(System.getProperty("WHDisableSharedObjectLoading"));

        boolean isVerbose = true;
        
        if (disableSharedObjectLoading && EODatabaseContext.isSharedObjectLoadingEnabled()) {
        	
        	EODatabaseContext.setSharedObjectLoadingEnabled(false);
            
            if (isVerbose) {
                NSLog.debug.appendln("WHDisableSharedObjectLoading=YES, disabled shared object loading");
            }    
        }

        StringBuffer log = new StringBuffer();
        
        log.append("EOModel '");
        log.append(model.name());
        log.append("' loaded... ");

        // Models whose userInfo lacks WHShouldReplaceAdaptorDictionary=YES keep their own adaptor
        // settings.
        if (!NSPropertyListSerialization.booleanForString((String) model.userInfo().objectForKey(WHEnterpriseObject.WHShouldReplaceAdaptorDictionary))) {

            log.append("Didn't find ");
            log.append(WHEnterpriseObject.WHShouldReplaceAdaptorDictionary);
            log.append("=YES in userInfo, will not replace adaptor dictionary.");

            if (isVerbose) {
                NSLog.debug.appendln(log.toString());
            }

            return;
        }

        NSDictionary adaptorDict = null;

        // Any parse failure leaves adaptorDict null, which is logged below as an invalid
        // dictionary.
        try {
            
            adaptorDict = (NSDictionary) NSPropertyListSerialization
                    .propertyListFromString(WHTextIndexer.resourceForPropertyAsString("WHAdaptorDict"));
            
        } catch (Exception e) {
            // an invalid adaptor dictionary is reported below
        }

        if (adaptorDict == null) {

            log.append("Didn't find valid WHAdaptorDict '");
            log.append(System.getProperty("WHAdaptorDict"));
            log.append("', will not replace adaptor dictionary.");
            
            if (isVerbose) {
                NSLog.debug.appendln(log.toString());
            }
            
            return;
        }

        // The adaptor name and the connection dictionary are each replaced only when present and
        // different.
        String adaptorName = (String) adaptorDict.objectForKey("adaptorName");        
        NSDictionary connectionDictionary = (NSDictionary) adaptorDict.objectForKey("connectionDictionary");

        if (adaptorName != null && !adaptorName.equals(model.adaptorName())) {            
            log.append("Adaptor name was '");
            log.append(model.adaptorName());
            model.setAdaptorName(adaptorName);
            log.append("', is now '");
            log.append(adaptorName);
            log.append("'. ");
        }

        if (connectionDictionary != null && !connectionDictionary.equals(model.connectionDictionary())) {

            String oldURL = (String) model.connectionDictionary().objectForKey("URL");
            String newURL = (String) connectionDictionary.objectForKey("URL");
            
            model.setConnectionDictionary(connectionDictionary);            

            log.append("Connection dictionary replaced");
            
            // The URL is logged only when both old and new are present and differ.
            if (oldURL == null || newURL == null || newURL.equals(oldURL)) {
                log.append(".");
                
            } else {
                log.append(", URL was '");
                log.append(oldURL);
                log.append("', is now: '");
                log.append(newURL);
                log.append("'.");
            }
        }        

        if (isVerbose) {
            NSLog.debug.appendln(log.toString());
        }
    }


    /**
     * Traverses an entity hierarchy looking for the first explicit value set in the
     * userInfo of the entity, a parent entity, or not-at-all.
     *
     * @param key The String key to look for in the userInfo.
     * @param entity The entity in which to start looking for the key.
     *
     * @return The value found (possibly <code>null</code>).
     */
    public static Object userInfoValueForKeyInEntity (String key, EOEntity entity) {

        Object userInfoValue = null;

        if (entity != null) {

            // The first non-null value wins, so a child's explicit value hides its parent's. A
            // null entity returns null.
            while (userInfoValue == null) {

                NSDictionary userInfo = entity.userInfo();

                if (userInfo != null) {
                    userInfoValue = userInfo.objectForKey(key);
                }

                if (userInfoValue == null) {

                    entity = entity.parentEntity();

                    if (entity == null) {
                        return null;
                    }
                }
            }

            return userInfoValue;
        }

        return userInfoValue;
    }
    


    /**
     * Returns the concrete entities which support a named interface, as
     * identified by the WHInterfacesSupported key in the entity's userInfo
     * dictionary.
     *
     * @param interfaceName
     *            the name of the interface that is being sought
     * @return the entities that support the named interface
     */
    public static synchronized NSArray entitiesSupportingInterface(String interfaceName) {

        // The cache is built on first use. If no entity declares any interface it stays null, and
        // the build is tried again on every call.
        if (_interfacesDict == null) {
            updateInterfaceCacheForAllEntities();
        }

        // no entity supports any interface
        if (_interfacesDict == null) {
            return NSArray.EmptyArray;
        }

        // The returned order follows the NSSet and is not fixed.
        NSSet entities = (NSSet) _interfacesDict.objectForKey(interfaceName);

        if (entities != null) {

            return entities.allObjects();

        } else {

            return NSArray.EmptyArray;
        }
    }


    /**
     * Returns true if the entity named supports the interface.
     *
     * @param entityName The name of the entity to query
     * @param interfaceName The name of the interface to check for.
     */
    public static synchronized boolean entitySupportsInterface (String entityName, String interfaceName) {
        
        // The answer is cached per entity/interface pair; entityCache() and createSubEntity()
        // start a fresh cache.
        String key = entityName + "_" + interfaceName;
        
        Boolean value = (Boolean) _entitySupportsInterfaceCache.objectForKey(key);
        
        if (value == null) {
            
            EOQualifier q = new EOKeyValueQualifier("name", EOQualifier.QualifierOperatorEqual, entityName);
            
            NSArray filteredEntities = EOQualifier.filteredArrayWithQualifier(entitiesSupportingInterface(interfaceName), q);
            
            value = (filteredEntities.count() > 0) ? Boolean.TRUE : Boolean.FALSE;
            
            _entitySupportsInterfaceCache.setObjectForKey(value, key);
        }

        // Only the constants Boolean.TRUE and Boolean.FALSE are ever stored, so a reference
        // comparison is enough.
        return value == Boolean.TRUE;
    }


    /**
     * Returns an array of all the concrete entities among the given entities
     * and their subentities.
     *
     * @param entities The entities for which to extract the child entities.
     * 
	 * @return an NSArray containing all of the concrete entities
	 */
    public static NSArray allConcreteSubEntitiesForEntities (NSArray entities) {

        EOEntity anEntity;
        Enumeration entityEnumerator;

        NSMutableSet entityset = new NSMutableSet();

        for (entityEnumerator = entities.objectEnumerator(); entityEnumerator.hasMoreElements();) {

            // grab each entity in the level and expand its subentities.

            anEntity = (EOEntity) entityEnumerator.nextElement();

            NSArray subentities = anEntity.subEntities();

            // add the subentities on down
            if (subentities.count() > 0) {
                // Subentities are expanded recursively at every depth; abstract ones contribute
                // only their concrete descendants.
                entityset.addObjectsFromArray(allConcreteSubEntitiesForEntities(subentities));
            }

            // add this entity if it's concrete
            if (!anEntity.isAbstractEntity()) {
                entityset.addObject(anEntity);
            }
        }

        // The set removes entities reached twice, and the order is not fixed.
        return entityset.allObjects();
    }

    
    /**
     * Updates the cache of which entities support which interfaces for all
     * entities of all loaded models.
     */
    static synchronized void updateInterfaceCacheForAllEntities() {

        NSArray allEntities = allEntities();

        int count = allEntities.count();

        for (int i = 0; i < count; i++) {

            EOEntity aModelledEntity = (EOEntity) allEntities.objectAtIndex(i);

            updateInterfaceCacheForEntity(aModelledEntity);
        }
    }
    
    
    /**
     * Returns an array of all the entities in all the loaded models.
     * 
     * @return all entities in all loaded models
     */
    public static NSArray allEntities() {

        NSArray models = EOModelGroup.defaultGroup().models();

        NSMutableArray allEntities = new NSMutableArray();

        int count = models.count();

        for (int i = 0; i < count; i++) {

            EOModel aModel = (EOModel) models.objectAtIndex(i);
            allEntities.addObjectsFromArray(aModel.entities());
        }

        return allEntities;
    }
    

    /**
     * Adds a concrete entity to the cache of which entities support which
     * interfaces.
     * 
     * @param entity
     *            the entity to insert into the interface cache
     */
    static synchronized void updateInterfaceCacheForEntity(EOEntity entity) {

        // Abstract entities are never listed as supporting an interface.
        if (entity.isAbstractEntity()) {
            return;
        }

        // The interface list is inherited: the nearest entity up the parent chain that declares it
        // wins.
        NSArray interfaces = (NSArray) userInfoValueForKeyInEntity("WHInterfacesSupported", entity);

        if (interfaces == null) {
            return;
        }

        if (_interfacesDict == null) {
            _interfacesDict = new NSMutableDictionary();
        }

        String anInterface;
        NSMutableSet entities;
        int count = interfaces.count();

        for (int i = 0; i < count; i++) {

            anInterface = (String) interfaces.objectAtIndex(i);

            // Sets keep an entity listed once per interface however often it is added.
            entities = (NSMutableSet) _interfacesDict.objectForKey(anInterface);

            if (entities == null) {
                entities = new NSMutableSet();
            }

            entities.addObject(entity);

            _interfacesDict.setObjectForKey(entities, anInterface);
        }
    }


    /**
     * Generates a new primary key for entities with a single byte array
     * primary key attribute, with
     * <ul>
     *  <li>the bytes from, depending on the width of the primary key:
     *          <ul>
     *              <li>SHA-1 (if a 24-length byte array is needed)
     *              <li>MD5 (if a 20-length byte array is needed)
     *              <li>BlockCypher (if a 16-length byte array is needed)
     *              <li>EOTemporaryGlobalID's assignGloballyUniqueBytes() method (if a 28-length byte array is needed)
     *          </ul>
     *  <li>the last four bytes replaced with the resourceID of the entity
     * </ul>
     * For other primary keys, <code>null</code> is returned.
     * &nbsp;
     * @param databaseContext The database context.
     * @param object The object being inserted.
     * @param entity The entity on which to make the object.
     *
     * @return The dictionary with the new primary key value (an NSData)
     */
    public static NSDictionary databaseContextNewPrimaryKey (EODatabaseContext databaseContext, Object object, EOEntity entity) {
        
        if (entity.primaryKeyAttributeNames().count() == 1) {
            
            EOAttribute primaryKeyAttribute = (EOAttribute) entity.primaryKeyAttributes().objectAtIndex(0);
            
            if (primaryKeyAttribute.adaptorValueType() == EOAttribute.AdaptorBytesType) {
                
                // Four bytes of every width are kept for the resourceID, so pkWidth is what the
                // hash may fill. For 20 that leaves 16, exactly an MD5 digest; for 24 it leaves
                // 20, exactly a SHA-1 digest; for 28 it leaves 24, the whole hashBytes buffer; for
                // 16 it leaves 12.
                int totalWidth = primaryKeyAttribute.width();
                int pkWidth = totalWidth - 4;
                
                String primaryKeyAttributeName = primaryKeyAttribute.name();
                
                // One 24-byte buffer serves every width. Each case refills it with fresh globally
                // unique bytes before each digest update, so all three updates feed different
                // input.
                byte[] hashBytes = new byte[PK_SHA1_LENGTH];
                byte[] pkBytes = new byte[totalWidth];
                
                try {
                    
                    // set the bytes used in the primary key
                    
                    switch (totalWidth) {
                        
                        case PK_MD5_LENGTH:
                            
                            // create an MD5 object to digest the globally-unique bytes
                            MessageDigest digester = MessageDigest.getInstance("MD5");
                            
                            // add three digests to the mix
                            EOTemporaryGlobalID.assignGloballyUniqueBytes(hashBytes);
                            digester.update(hashBytes);
                            EOTemporaryGlobalID.assignGloballyUniqueBytes(hashBytes);
                            digester.update(hashBytes);
                            EOTemporaryGlobalID.assignGloballyUniqueBytes(hashBytes);
                            digester.update(hashBytes);
                            
                            // copy them over
                            System.arraycopy(digester.digest(), 0, pkBytes, 0, pkWidth);
                            break;
                            
                        case PK_BLOCKCYPHER_LENGTH:
                            
                            // create an BlockCypher object to digest the hashed bytes
                            BlockCypherHash hash = new BlockCypherHash(new ThreeWay());
                            
                            // add three digests to the mix
                            EOTemporaryGlobalID.assignGloballyUniqueBytes(hashBytes);
                            hash.update(hashBytes, 0, hashBytes.length);
                            EOTemporaryGlobalID.assignGloballyUniqueBytes(hashBytes);
                            hash.update(hashBytes, 0, hashBytes.length);
                            EOTemporaryGlobalID.assignGloballyUniqueBytes(hashBytes);
                            hash.update(hashBytes, 0, hashBytes.length);
                            
                            // copy them over
                            System.arraycopy(hash.digest(), 0, pkBytes, 0, pkWidth);
                            break;
                            
                        case PK_SHA1_LENGTH:
                            
                            // create an SHA object to digest the hashed bytes
                            digester = MessageDigest.getInstance("SHA-1");
                            
                            // add three digests to the mix
                            EOTemporaryGlobalID.assignGloballyUniqueBytes(hashBytes);
                            digester.update(hashBytes);
                            EOTemporaryGlobalID.assignGloballyUniqueBytes(hashBytes);
                            digester.update(hashBytes);
                            EOTemporaryGlobalID.assignGloballyUniqueBytes(hashBytes);
                            digester.update(hashBytes);
                            
                            System.arraycopy(digester.digest(), 0, pkBytes, 0, pkWidth);
                            break;
                            
                        case PK_TEMPGLOBALID_LENGTH:
                            
                            EOTemporaryGlobalID.assignGloballyUniqueBytes(hashBytes);
                            System.arraycopy(hashBytes, 0, pkBytes, 0, pkWidth);                                                                                
                            break;
                            
                        // Widths other than 16, 20, 24 and 28 get no key from here. Returning null
                        // lets the database context fall back to its own key generation.
                        default:
                            return null;
                    }
                    
                    // The resourceID comes from the name-to-Integer half of entityCache(), so the
                    // entity must already have a WHEntityName record. The four bytes that follow
                    // are written big-endian. Example: resourceID 258 (0x00000102) ends the key
                    // with the bytes 00 00 01 02.
                    int entityPK = ((Integer) entityCache().objectForKey(entity.name())).intValue();
                    
                    // overwrite the last four bytes of the primary key with the resourceID of the entity.
                    
                    pkBytes[totalWidth - 4] = (byte) (0xFF & (entityPK >> 24));
                    pkBytes[totalWidth - 3] = (byte) (0xFF & (entityPK >> 16));
                    pkBytes[totalWidth - 2] = (byte) (0xFF & (entityPK >> 8));
                    pkBytes[totalWidth - 1] = (byte) (0xFF & entityPK);
                    
                    return new NSDictionary(new NSData(pkBytes), primaryKeyAttributeName);
                    
                } catch (Throwable e) {
                    
                    String msg = "WHEnterpriseObject.databaseContextNewPrimaryKey() - Exception generating key: ";
                    
                    if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical, 1125899906842624L)) {
                        NSLog.err.appendln(msg + e.getMessage());
                        if (NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical) {
                            NSLog.debug.appendln(msg + e);
                        }
                    }
                    
                    throw new NSForwardException(e, msg);
                }
            }
        }
        
        return null;
    }


    /**
     * Returns the entity for a snapshot row dictionary, using the resourceID
     * stored in the last four bytes of its primary key.
     *
     * @param entity Any parent entity in the hierarchy of the snapshot.
     * @param rowSnapshot The raw row data.
     * @return The sub entity appropriate for the snapshot row.
     */
    public static EOEntity subEntityForEntity (EOEntity entity, NSDictionary rowSnapshot) {

        if (entity.primaryKeyAttributeNames().count() == 1) {
            
            EOAttribute primaryKeyAttribute = (EOAttribute) entity.primaryKeyAttributes().objectAtIndex(0);
            
            if (primaryKeyAttribute.adaptorValueType() == EOAttribute.AdaptorBytesType) {
                
                int length = primaryKeyAttribute.width();

                String primaryKeyName = primaryKeyAttribute.name();
                NSData primaryKeyValue = (NSData) rowSnapshot.objectForKey(primaryKeyName);
                
                // The width read from the model must be the width the key was generated with, or
                // these four bytes are not the resourceID.
                byte[] bytes = primaryKeyValue.bytes(length - 4, 4);
                
                // the last four bytes of the primary key hold the resourceID of the entity.
                
                int ptr = 0;
                // This decodes the four bytes written by databaseContextNewPrimaryKey in the same
                // big-endian order. Example: trailing bytes 00 00 01 02 give 258. That value is
                // looked up as an Integer, which matches the Integer keys in entityCache().
                int entityPK = ((bytes[ptr++] & 0xFF) << 24) | ((bytes[ptr++] & 0xFF) << 16) | ((bytes[ptr++] & 0xFF) << 8) | (bytes[ptr++] & 0xFF);

                // A resourceID with no WHEntityName record gives a null name, so the lookup
                // returns no entity.
                return entity.model().modelGroup().entityNamed((String) entityCache().objectForKey(Integer.valueOf(entityPK)));
            }
            
            return null;
        }
        
        return null;
    }


    /**
     * Delegate method; prefetches the tags when a resourceTags fault of a
     * WHTaggable entity fires.
     */
    public static void databaseContextWillFireArrayFaultForGlobalID (EODatabaseContext databaseContext, EOGlobalID globalID, EORelationship relationship, EOFetchSpecification fetchSpec, EOEditingContext editingContext) {

        // The global ID is assumed to be an EOKeyGlobalID.
        EOKeyGlobalID sourceGlobalID = (EOKeyGlobalID) globalID;

        String sourceEntityName   = sourceGlobalID.entityName();
        String relationshipName   = relationship.name();
        
        System.out.println("databaseContextWillFireArrayFaultForGlobalID() - rel: " + relationshipName + ", entity: " + sourceEntityName);
        
        // For resourceTags of WHTaggable entities, the fault's fetch also brings in each row's
        // tag.
        if ("resourceTags".equals(relationshipName) && WHEnterpriseObject.entitySupportsInterface(sourceEntityName, "WHTaggable")) {
            System.out.println("databaseContextWillFireArrayFaultForGlobalID() - monkeying with fetchspec");
            fetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray("tag"));
        }
    }

    
    /**
     * Delegate method; always lets the array fault be fetched.
     */
    public static boolean databaseContextShouldFetchArrayFault (EODatabaseContext databaseContext, Object arrayFaultObject) {                                  
       // The array fault is always fetched as usual.
       return true;
    }
    

    /**
     * Pre-fetches the WHTags of a collection of resources, so the WHTag table is
     * hit only once when asking for the WHTags of multiple resources.
     *
     * @param databaseContext Passed in from the delegate, specifies the database context being relied upon
     * @param arrayFaultObject Passed in from the delegate, the EOFaulting object containing the relevant
     *        faulting information.
     * 
     * @return always true
     */
    public static boolean databaseContextShouldFetchArrayFault2 (EODatabaseContext databaseContext, Object arrayFaultObject) {                                  
                                  
        // The fault handler is cast to EOAccessArrayFaultHandler; any other handler class ends in
        // a ClassCastException.
        EOFaulting arrayFault = (EOFaulting) arrayFaultObject;

        EOAccessArrayFaultHandler faultHandler = (EOAccessArrayFaultHandler) arrayFault.faultHandler(); 

        EOKeyGlobalID sourceGlobalID = (EOKeyGlobalID) faultHandler.sourceGlobalID();

        String sourceEntityName   = sourceGlobalID.entityName();
        String relationshipName   = faultHandler.relationshipName();

        // For the resourceTags of WHTaggable entities, fetch the tags of the
        // neighbouring faults in a single query.

        System.out.println("sourceEntityName: " + sourceEntityName + ", relationshipName: " + relationshipName);

        // Batching applies only to resourceTags of entities that declare WHTaggable; every other
        // array fault is fetched normally.
        if ("resourceTags".equals(relationshipName) && WHEnterpriseObject.entitySupportsInterface(sourceEntityName, "WHTaggable")) {

            EOEditingContext editingContext = faultHandler.editingContext();
            
            EOEntity sourceEntity = EOUtilities.entityNamed(editingContext, sourceEntityName);
            
            EORelationship relationship = sourceEntity.relationshipNamed("resourceTags");

            EOAttribute destinationAttribute = ((EOJoin) relationship.joins().objectAtIndex(0)).destinationAttribute();
            
            EOEntity destinationEntity = destinationAttribute.entity();

            EORelationship toTagsRelationship = destinationEntity.relationshipNamed("tag");

            // The linking field to WHTag.
            EOAttribute toTagsSourceAttribute = (EOAttribute) toTagsRelationship.sourceAttributes().objectAtIndex(0);

            // Only batch fetch if the linking field is not a byte array.

            if (toTagsSourceAttribute.adaptorValueType() != EOAttribute.AdaptorBytesType) {

                // The batch size comes from the model's setting on the resourceTags relationship.
                int numFaultsToBatchFetch = relationship.numberOfToManyFaultsToBatchFetch();

                NSMutableArray globalIDs = _globalIDsToBatchFetch(editingContext, sourceEntityName, faultHandler, "resourceTags", numFaultsToBatchFetch);

                // The source is added last, so pkvalues.objectAtIndex(0) in the SQL builder is the
                // first neighbour, not the source, whenever neighbours exist.
                globalIDs.addObject(sourceGlobalID);
                
                // A batch holds the source plus up to numberOfToManyFaultsToBatchFetch neighbours.
                // With no neighbours nothing is prefetched, and the fault fetches normally.
                if (globalIDs.count() > 1) {
                    
                    NSArray tagPKValuesToFetch = _fetchTagPrimaryKeyValuesForResourceGlobalIDs(
                                                                            databaseContext, editingContext, sourceEntity, globalIDs, 
                                                                            destinationEntity, destinationAttribute, toTagsSourceAttribute);
                    
                    // Now, go get all the tags in the tag ID list
                       
                    _fetchTagsForPrimaryKeyValues(databaseContext, editingContext, tagPKValuesToFetch);
                    
                } // end of multiple-globalID setup
                
            } // end of non-byte[] code                

        } else {

            EOEditingContext editingContext = faultHandler.editingContext();

            EOEntity sourceEntity = EOUtilities.entityNamed(editingContext, sourceEntityName);

            EORelationship relationship = sourceEntity.relationshipNamed(relationshipName);

            relationship.numberOfToManyFaultsToBatchFetch();

        } 

        return true;
    }


    /**
     * Collects the source global IDs of the neighbouring array faults for the
     * same entity and relationship.
     * @param editingContext The editing context of the fault
     * @param entityName The name of the source entity
     * @param faultHandler The fault handler for the object to be faulted
     * @param relationshipName The name of the relationship
     * @param numFaultsToBatchFetch The maximum number of global IDs to collect
     */
    private static NSMutableArray _globalIDsToBatchFetch(
                    EOEditingContext editingContext, String entityName, 
                    EOAccessArrayFaultHandler faultHandler, String relationshipName,
                    int numFaultsToBatchFetch) {

        // The capacity leaves room for the source global ID that the caller appends after this.
        NSMutableArray globalIDs = new NSMutableArray(numFaultsToBatchFetch + 1);
        EOAccessArrayFaultHandler handler;
        EOKeyGlobalID gid;

        // Earlier faults are collected first and share one budget with later ones. Example: with a
        // budget of 10 and 12 matching earlier faults, all 10 come from before and none from
        // after.
        for (handler = (EOAccessArrayFaultHandler) faultHandler.previous(); (handler != null && numFaultsToBatchFetch > 0); handler = (EOAccessArrayFaultHandler) handler.previous()) {

            gid = (EOKeyGlobalID) handler.sourceGlobalID();

            // Only faults of the same relationship on the same source entity are batched together.
            if (relationshipName.equals(handler.relationshipName()) && entityName.equals(gid.entityName())) {
                globalIDs.addObject(gid);
                numFaultsToBatchFetch--;
            }
        }

        for (handler = (EOAccessArrayFaultHandler) faultHandler.next(); (handler != null && numFaultsToBatchFetch > 0); handler = (EOAccessArrayFaultHandler) handler.next()) {

            gid = (EOKeyGlobalID) handler.sourceGlobalID();

            if (relationshipName.equals(handler.relationshipName()) && entityName.equals(gid.entityName())) {
                globalIDs.addObject(gid);
                numFaultsToBatchFetch--;
            }
        }

        return globalIDs;
    }


    /**
     * From an array of globalIDs for the given entity, return an array
     * of the primary key values.  In this case, it extracts the primary
     * key attribute name off the entity and returns the values from
     * the globalIDs.  If globalIDs is empty an empty array wil be returned.
     */
    private static NSArray _primaryKeyValuesFromGlobalIDs (EOEntity entity, NSArray globalIDs) {

        Enumeration gidEnum  = globalIDs.objectEnumerator();

        // FIXME: Assumes there is a single primary key attribute

        String pkAttributeName = (String) entity.primaryKeyAttributeNames().objectAtIndex(0);
        
        
        NSMutableArray resourcePKValues = new NSMutableArray(globalIDs.count());

        while (gidEnum.hasMoreElements()) {
                
            EOKeyGlobalID gid = (EOKeyGlobalID) gidEnum.nextElement();
                
            NSDictionary pkdict = entity.primaryKeyForGlobalID(gid);
            
            Object pkvalue = pkdict.objectForKey(pkAttributeName);
            
            // Global IDs with no value for the first primary key attribute are dropped, so the
            // result can be shorter than the input.
            if (pkvalue != null) {
                resourcePKValues.addObject(pkvalue);
            }
        }
        
        return resourcePKValues;
    }        


    /**
     * Retrieves the primary key values of the tags linked to a set of resource
     * global IDs with a raw SQL query, leaving out tags whose snapshot is
     * already in the database context.
     */
    private static NSArray _fetchTagPrimaryKeyValuesForResourceGlobalIDs (
                        EODatabaseContext databaseContext, EOEditingContext editingContext, 
                        EOEntity sourceEntity, NSArray resourceGlobalIDs, 
                        EOEntity destinationEntity, EOAttribute destinationAttribute, EOAttribute toTagsSourceAttribute) {

        NSMutableArray tagPKValuesToFetch = new NSMutableArray();
        
        NSArray pkvalues = _primaryKeyValuesFromGlobalIDs(sourceEntity, resourceGlobalIDs);

        // With no usable primary key values no SQL is run, and an empty array is returned.
        if (pkvalues.count() > 0) {
            
            // This expression is used only for its quoting and formatting helpers; its own select
            // statement is never run.
            EOFetchSpecification aFetchSpec = new EOFetchSpecification(sourceEntity.name(), null, null, 
                                                                       false, true, null);

            EOSQLExpression sqlExpression = databaseContext.database().adaptor().expressionFactory().selectStatementForAttributes(
                    sourceEntity.attributesToFetch(), false, aFetchSpec, sourceEntity);
            
            String resourceTagsTableName = sqlExpression.sqlStringForSchemaObjectName(destinationEntity.externalName());
            String resourceTagsResourceColumnName = sqlExpression.sqlStringForAttribute(destinationAttribute);
            String resourceTagsTagColumnName = sqlExpression.sqlStringForAttribute(toTagsSourceAttribute);
            
            StringBuffer s = new StringBuffer();
            
            s.append("SELECT ");
            s.append(resourceTagsTagColumnName);
            s.append(" FROM ");
            s.append(resourceTagsTableName);
            s.append(" t0 WHERE ");
            s.append(resourceTagsResourceColumnName);
            s.append(" = ");
        
            // spin through all of the values except the first one and format
            // them, each followed by another OR clause.
            
            for (int i = pkvalues.count() - 1; i > 0; i--) {            
                // Values are appended from the last to the second, and the first closes the
                // clause. Example with values a, b, c: "SELECT tag FROM table t0 WHERE res = c OR
                // res = b OR res = a".
                s.append(_formatValueForAttribute(sqlExpression, pkvalues.objectAtIndex(i), destinationAttribute));
                s.append(" OR ");
                s.append(resourceTagsResourceColumnName);
                s.append(" = ");
            }
            
            // deal with the last one
            
            s.append(_formatValueForAttribute(sqlExpression, pkvalues.objectAtIndex(0), destinationAttribute));
            
            // query the editing context to pull the raw row fetch
            
            String sql = s.toString();
            
            // The column name doubles as the row dictionary key, so the lookup below uses the same
            // string.
            NSArray rows = EOUtilities.rawRowsForSQL(editingContext, "BrimeVoBase", sql, new NSArray(resourceTagsTagColumnName));
            
            // extract the rows into a list of tag pk values to fetch
            
            NSDictionary rowDict;
            Object pkvalue;
            
            Enumeration enumerator = rows.objectEnumerator();
            
            while (enumerator.hasMoreElements()) {
                
                rowDict = (NSDictionary) enumerator.nextElement();
                pkvalue = rowDict.objectForKey(resourceTagsTagColumnName);                
                
                // Tags already in the database context's snapshots are not fetched again. The same
                // tag linked to several resources can still appear more than once in the list.
                if (!_doesSnapshotExistForTagWithPKValue(databaseContext, pkvalue)) {
                    
                    tagPKValuesToFetch.addObject(pkvalue);
                }
            }
            
            
            return tagPKValuesToFetch;
        }
        
        return tagPKValuesToFetch;
    }


    /**
     * Sends a message to the expression factory to format the value, but checks
     * to see if the result is "NULL" for a value that is not null.  In this case,
     * it returns value.toString().
     */
    private static String _formatValueForAttribute (EOSQLExpression sqlExpression, Object value, EOAttribute attribute) {
        String formattedValue = sqlExpression.formatValueForAttribute(value, attribute);
        
        // Some formatters render a non-null value as "NULL"; toString() is used instead so the
        // comparison still matches that value.
        if (value != null && value != NSKeyValueCoding.NullValue && "NULL".equals(formattedValue)) {
            formattedValue = value.toString();
        }
        
        return formattedValue;
    }
    

    /**
     * Fetches the WHTags with the given primary key values into an
     * editing context.
     */
    private static NSArray _fetchTagsForPrimaryKeyValues(EODatabaseContext databaseContext, EOEditingContext editingContext, NSArray tagPKValuesToFetch) {

        NSArray tags = NSArray.EmptyArray;
        
        int tagPKValuesToFetchCount = tagPKValuesToFetch.count();
        
        if (tagPKValuesToFetchCount > 0) {
            
            NSMutableArray qualifiers = new NSMutableArray(tagPKValuesToFetchCount);
            
            EOEntity tagEntity = EOUtilities.entityNamed(editingContext, "WHTag");
            
            for (int i = 0; i < tagPKValuesToFetchCount; i++) {
                
                Object pkvalue = tagPKValuesToFetch.objectAtIndex(i);
                
                // Each qualifier assumes the WHTag primary key attribute is named "tagID".
                NSDictionary pkdict = new NSDictionary(pkvalue, "tagID");
                
                EOQualifier q = tagEntity.qualifierForPrimaryKey(pkdict);
                
                qualifiers.addObject(q);
            }
            
            EOQualifier q;
            
            // A single key is used without wrapping it in an EOOrQualifier.
            if (tagPKValuesToFetchCount == 1) {
                
                q = (EOQualifier) qualifiers.objectAtIndex(0);                    
                
            } else {
                
                q = new EOOrQualifier(qualifiers);
            }                
            
            EOFetchSpecification fs = new EOFetchSpecification("WHTag", q, null);
            
            // The fetch is deep, so tags stored in WHTag subentities are included.
            fs.setIsDeep(true);
            
            // A failed fetch is only logged, and an empty array is returned; the fault itself
            // still fetches afterwards.
            try {
                
                tags = databaseContext.objectsWithFetchSpecification(fs, editingContext);
                
            } catch (Exception e) {
                
                NSLog.debug.appendln("**** _fetchTagsForPrimaryKeyValues() - caught exception getting tags: " + e);
            }                
        }
        
        return tags;
    }        

    
    
    private static boolean _doesSnapshotExistForTagWithPKValue (EODatabaseContext databaseContext, Object value) {
        
        Object[] values = { value };
        
        // The global ID is built with the entity name "WHTag" and a single key value.
        EOGlobalID globalID = EOKeyGlobalID.globalIDWithEntityName("WHTag", values);
        
        if (databaseContext.snapshotForGlobalID(globalID) != null) {
            return true;            
        }
        
        return false;
    }


    /**
     * Returns the mapping of entity names to resource IDs and back, fetched
     * from the WHEntityName records.  Records are inserted for entities that
     * don't have one yet, after which the mapping is fetched again.
     * 
     * @return a map of entity names to <code>Integer</code>s representing the 
     *   resource IDs from the database, as well as the corresponding entity 
     *   name for each resource ID
     */
    public static NSDictionary entityCache() {
        
        boolean refetchEntityCache = false;
        
        // The check is made again after the lock is taken (see below), so only one thread builds
        // the cache. Threads that find it already set never take the lock. _entityCache is
        // volatile so they see the filled dictionary.
        if (_entityCache == null) {
            
            NSMutableDictionary entityCache = new NSMutableDictionary();
            // Interface answers are dropped whenever the entity cache is rebuilt, so they are
            // recomputed against the current set of entities.
            _entitySupportsInterfaceCache = new NSMutableDictionary();
            
            EOEditingContext ec = null;
            
            try {
                
                ec = new EOEditingContext();
                ec.lock();
                
                // one thread at a time fills the cache, under the lock that the fetch and save below take as well
                lockRootObjectStore(ec);
                
                // Another thread may have finished filling the cache while this one waited for the
                // lock. The finally block still unlocks and disposes ec on this return.
                if (_entityCache != null) {
                    return _entityCache;
                }
                
                EOFetchSpecification fs = new EOFetchSpecification("WHEntityName", null, null, true, false, null);
                
                NSArray entityNames = ec.objectsWithFetchSpecification(fs);                
                NSMutableDictionary entityObjects = new NSMutableDictionary();                
                int count = entityNames.count();
                for (int i = 0; i < count; i++) {
                    
                    EOEnterpriseObject anEntityRecord = (EOEnterpriseObject) entityNames.objectAtIndex(i);
                    
                    String anEntityName = (String) anEntityRecord.valueForKey("name");
                    Integer anEntityPK = (Integer) anEntityRecord.valueForKey("resourceID");
                    
                    // Make a bidirectional mapping of entity names to primary
                    // keys and vice versa
                    entityCache.setObjectForKey(anEntityName, anEntityPK);
                    // One dictionary holds both directions. Names are Strings and resourceIDs are
                    // Integers, so the two kinds of key never collide.
                    entityCache.setObjectForKey(anEntityPK, anEntityName);
                    
                    // Keep the records around for entityNameCache()
                    entityObjects.setObjectForKey(anEntityRecord, anEntityName);
                }
                
                // The fetched records are stored in _eocache under this editing context.
                // entityNameCache() reads them back from there.
                _eocache.setObjectForKey(ec, entityObjects, "entityNameCache");                
                
                NSArray allEntities = allEntities();
                
                int allEntitiesCount = allEntities.count();
                for (int i = 0; i < allEntitiesCount; i++) {
                    
                    EOEntity anEntity = (EOEntity) allEntities.objectAtIndex(i);

                    String anEntityName = anEntity.name();
                    
                    // Any entity in a loaded model that has no record yet gets one. The records
                    // are inserted with only a name, so their resourceID is known only after the
                    // save and a fetch back.
                    if (entityCache.objectForKey(anEntityName) == null) {
                        
                        EOEnterpriseObject anEntityRecord = EOUtilities.createAndInsertInstance(ec, "WHEntityName");
                        anEntityRecord.takeValueForKey(anEntityName, "name");
                        
                        if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelInformational, 36028797018963968L)) {
                            NSLog.debug.appendln("Added WHEntityName entry for '" + anEntityName + "'");
                        }
                    }
                }
                
                // After a save the cache is not published. The recursive call at the end fetches
                // the new records with their resourceIDs. On that pass nothing is missing, so it
                // publishes the cache.
                if (ec.hasChanges()) {
                    ec.saveChanges();
                    
                    refetchEntityCache = true;
                } else {
                    // other threads read the cache without the lock: it is set once filled
                    _entityCache = entityCache;
                }
                
            } finally {
                
                // Unlock runs in the reverse order of locking: coordinator first, then the editing
                // context. The context is then disposed.
                if (ec != null) {
                    unlockRootObjectStore(ec);
                    ec.unlock();
                    ec.dispose();
                }
            }
        }

        // This runs outside the lock and after ec is disposed, so the second pass starts with a
        // fresh editing context.
        if (refetchEntityCache) {
            return entityCache();
        }
        
        return _entityCache;
    }
    

    /**
     * Returns a map of entity names to their <code>WHEntityName</code> records.
     * 
     * @param editingContext The EC used for cacheing.
     * @return The NSDictionary of entity names to <code>WHEntityName</code> records
     */
    public static NSDictionary entityNameCache (EOEditingContext editingContext) {
        
        // Called first so that _eocache holds the records fetched by entityCache().
        WHEnterpriseObject.entityCache();
        
        return (NSDictionary) _eocache.objectForKey(editingContext, "entityNameCache");
    }

    
    /**
     * Builds a qualifier whose value has the same form storedBooleanValueForKey reads: Boolean,
     * 1/0, or "Y"/"N".
     */
    public static EOQualifier qualifierForBooleanAttribute (EOEditingContext editingContext, String entityName, String attributeName, NSSelector qualifierOperator, boolean value) {
        
        String className = EOUtilities.modelGroup(editingContext).entityNamed(entityName).attributeNamed(attributeName).className();
        
        if ("java.lang.Boolean".equals(className)) {
            return new EOKeyValueQualifier(attributeName, qualifierOperator, (value ? Boolean.TRUE : Boolean.FALSE));
            
        } else if ("java.lang.Number".equals(className)) {        
            return new EOKeyValueQualifier(attributeName, qualifierOperator, (value ? WHEnterpriseObject.ONE : WHEnterpriseObject.ZERO));
            
        } else if ("java.lang.String".equals(className)) {        
            return new EOKeyValueQualifier(attributeName, qualifierOperator, (value ? "Y" : "N"));
            
        } else {
            throw new IllegalStateException("className for attribute identified by key '" + attributeName + "' on entity '" + entityName + "' must be java.lang.Number, java.lang.String or java.lang.Boolean");
        }
    }
    
    
    /**
     * Stores the boolean in the form the attribute's class or external type expects: "Y"/"N", 1/0,
     * or Boolean.
     */
    public static void takeStoredBooleanValueForKey (EOEnterpriseObject object, boolean value, String key) {
        
        EOAttribute attribute = EOUtilities.modelGroup(object.editingContext()).entityNamed(object.entityName()).attributeNamed(key);
        
        String className = attribute.className();
        String externalType = attribute.externalType().toLowerCase();
        
        // The String/char test comes first. An attribute with a Boolean class but a char external
        // type is stored as "Y"/"N".
        if ("java.lang.String".equals(className) || externalType.startsWith("char")) {
            object.takeStoredValueForKey((value ? "Y" : "N"), key);

        } else if ("java.lang.Number".equals(className) || externalType.startsWith("int")) {
            object.takeStoredValueForKey((value ? WHEnterpriseObject.ONE : WHEnterpriseObject.ZERO), key);
            
        } else if ("java.lang.Boolean".equals(className)) {
            object.takeStoredValueForKey((value ? Boolean.TRUE : Boolean.FALSE), key);
            
        } else {
            throw new IllegalStateException("className for attribute identified by key '" + key + "' must be java.lang.Number, java.lang.String or java.lang.Boolean, or external type must be int, char or boolean");
        }
    }


    public static boolean storedBooleanValueForKey (EOEnterpriseObject object, String key) {
        
        Object value = object.storedValueForKey(key);
        
        // A null stored value reads as false.
        if (value == null) {
            
            return false;
            
        } else if (value instanceof Number) {        
            
            // intValue() truncates toward zero, so 0.5 reads as false and 2 as true.
            if (((Number) value).intValue() != 0) {
                return true;
            } else {
                return false;
            }
            
        } else if (value instanceof String) {        
            
            // Only the exact string "Y" is true; "y", "YES" and "true" all read as false.
            return "Y".equals(value);
            
        } else if (value instanceof Boolean) {
            
            return ((Boolean) value).booleanValue();
            
        } else {
            
            throw new ClassCastException("unable to extract boolean from value '" + value + "' for key '" + key + "', should be Number, String or Boolean");
        }
    }
    
    
    /**
     * Interprets a string as an <code>EOGlobalID</code>, if possible.
     * &nbsp;
     * 
     * @param encodedGlobalID The String, encoded with <code>WHStringCoder</code>,
     *   to be decoded into an EOGlobalID.
     * 
     * @return the extracted globalID
     * @exception InstantiationException
     *                if the globalID cannot be successfully created during coder decoding
     */
    public static EOGlobalID globalIDFromString(String encodedGlobalID)
            throws InstantiationException {
        
        // A decoded result that is null is reported as an InstantiationException.
        EOGlobalID gid = (EOGlobalID) new WHStringCoder().decodeRootObject(encodedGlobalID);

        if (gid == null) {
            
            throw new InstantiationException("unable to create globalID");
        }

        return gid;
    }

    
    /**
     * Encodes the global ID of an <code>EOEnterpriseObject</code> as a String.
     * &nbsp;
     * 
     * @param anEnterpriseObject
     *            the EO to be serialized
     * 
     * @return the encoded global ID
     * @exception IllegalStateException
     *                if the globalID associated with the enterprise object is
     *                temporary and should be permanent before it is encoded
     */
    public static String encodedGlobalIDForObject(EOEnterpriseObject anEnterpriseObject) {

        // A null object gives a null string, not an exception.
        if (anEnterpriseObject == null) {
            return null;
        }

        NSCoding globalID = (NSCoding) anEnterpriseObject.editingContext().globalIDForObject(anEnterpriseObject);

        // Only permanent global IDs are encoded, so an object must be saved before it can be
        // referenced by string.
        if (((EOGlobalID) globalID).isTemporary()) {
            
            throw new IllegalStateException("globalID cannot be temporary");
        }

        return new WHStringCoder().encodeRootObject(globalID);
    }


    /**
     * Turns an encoded globalID into an EO. Returns null if the EO is
     * missing or the globalID cannot be decoded. Fires the fault.
     * 
     * @param editingContext               
     * @param encodedGlobalID               
     * 
     * @return the EnterpriseObject encoded as encodedGlobalID
     */
    public static EOEnterpriseObject faultForEncodedGlobalID(EOEditingContext editingContext,
                                                     String encodedGlobalID) {

        // Both a null string and an undecodable one return null; the caller cannot tell them apart
        // from a missing row.
        if (encodedGlobalID == null) {

            if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelInformational, 1125899906842624L)) {
                
                NSLog.debug.appendln("WHEnterpriseObject.faultForEncodedGlobalID() - Unexpectedly returning null for encoded globalID \"" + encodedGlobalID + "\"");
            }

            return null;
        }

        EOEnterpriseObject fault = null;
                
        EOGlobalID globalID = null;
        EODatabaseContext dbContext = null;
                
        try {

            // The coordinator stays locked for decoding, faulting and the missing-object checks.
            // It is unlocked in finally, whatever path returns.
            WHEnterpriseObject.lockRootObjectStore(editingContext);

            globalID = WHEnterpriseObject.globalIDFromString(encodedGlobalID);

            dbContext = EOUtilities.databaseContextForModelNamed(editingContext, EOUtilities.modelGroup(editingContext).entityNamed(((EOKeyGlobalID) globalID).entityName()).model().name());

            // don't fault objects which are known to be missing
            if (!dbContext.missingObjectGlobalIDs().containsObject(globalID)) {
                try {
                    fault = editingContext.faultForGlobalID(globalID, editingContext);

                    // willRead() fires the fault, so a row that no longer exists is found here and
                    // not later.
                    fault.willRead();

                } catch (java.lang.IllegalStateException e) {

                    // ignored; missing objects are checked below
                    
               }
            }            
            
            // Checked a second time because firing the fault can add the global ID to the missing
            // set.
            if (dbContext.missingObjectGlobalIDs().containsObject(globalID)) {

                return null;
            }

            return fault;

        } catch (InstantiationException e) {
            
            String msg = "WHEnterpriseObject.faultForEncodedGlobalID() - Exception creating globalID from encoded globalID \"" + encodedGlobalID + "\": ";
            
            if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical, 1125899906842624L)) {
                NSLog.err.appendln(msg + e.getMessage());
                if (NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical) {
                    NSLog.debug.appendln(msg + e);
                }
            }

            return null;
            
        } catch (Throwable e) {
            
            // Any other failure also returns null. This includes a global ID that is not an
            // EOKeyGlobalID, or an entity not in the model group.
            String msg = "WHEnterpriseObject.faultForEncodedGlobalID() - Exception fetching by encoded globalID \"" + encodedGlobalID + "\": ";
            
            if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical, 1125899906842624L)) {
                NSLog.err.appendln(msg + e.getMessage());
                if (NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical) {
                    NSLog.debug.appendln(msg + e);
                }
            }

            return null;
            
        } finally {
        
            WHEnterpriseObject.unlockRootObjectStore(editingContext);
        }
    }


    /** The restricting qualifier for parent entities, which matches
     *      the rows without an affiliate
     */
    private static final EOQualifier _nullAffiliateQualifier = new EOKeyValueQualifier("affiliate", EOQualifier.QualifierOperatorEqual, NSKeyValueCoding.NullValue);    

    
    /**
     * Convenience method to create the sub-entities for an affiliate 
     * when given a list of affiliates, iterating over each of the 
     * entities in the model group.
     */
    public static void createSubEntitiesForAffiliates (EOModelGroup modelGroup, NSArray affiliateNames) {

        synchronized (modelGroup) {

            String anAffiliate;

            // First, build an array of the entities that should have subentities made.

            NSMutableSet affiliateEntities = new NSMutableSet();

            Enumeration modelEnumerator = modelGroup.models().objectEnumerator();
            Enumeration entitiesEnumerator;

            EOEntity anEntity;

            while (modelEnumerator.hasMoreElements()) {

                // The entities are cloned before enumeration because createSubEntity adds entities
                // to these models.
                entitiesEnumerator = ((EOModel) modelEnumerator.nextElement()).entities().immutableClone().objectEnumerator();

                while (entitiesEnumerator.hasMoreElements()) {

                    anEntity = (EOEntity) entitiesEnumerator.nextElement();

                    // abstract entities are included as well
                        if ((anEntity.attributeNamed("entityType") != null || anEntity.attributeNamed("affiliate") != null) &&
                            // not if it is declared that it prevents it
                            !NSPropertyListSerialization.booleanForString((String) userInfoValueForKeyInEntity("WHPreventAutoSubEntities", anEntity)) &&
                            // not if it has been created
                            !NSPropertyListSerialization.booleanForString((String) userInfoValueForKeyInEntity("WHCreatedSubEntity", anEntity))) {

                            // must have an "affiliate" or "entityType" attribute, 
                            // must not prevent it, and must not be already created.

                            affiliateEntities.addObject(anEntity);
                        }
                }
            }

            // Every affiliate is combined with every candidate entity. Subentities that already
            // exist are returned unchanged by createSubEntity.
            Enumeration affiliateEnumerator = affiliateNames.objectEnumerator();

            while (affiliateEnumerator.hasMoreElements()) {
                anAffiliate = (String) affiliateEnumerator.nextElement();
                entitiesEnumerator = affiliateEntities.objectEnumerator();

                while (entitiesEnumerator.hasMoreElements()) {
                    WHEnterpriseObject.createSubEntityForAffiliate((EOEntity) entitiesEnumerator.nextElement(), anAffiliate);
                }
            }
        }                                        
    }
 

    /**
     * Returns the created subentity, or the existing entity if one with
     * the name already exists.
     * 
     * @param parentEntity The entity that will be the parent of the new entity
     * @param subEntityName The name of the new entity
     * @param restrictingQualifier The restrictingQualifier of the new entity
     * @param externalName The externalName of the new entity.  Must be a valid 
     *        database name and appropriate for the database engine being used.
     * 
     * @return The new <code>EOEntity</code> that has been created.
     */
    public static EOEntity createSubEntity (EOEntity parentEntity, String subEntityName, String restrictingQualifier, String externalName) {
        
        // Calling this twice with the same name returns the first entity; nothing else is changed
        // on the second call.
        EOEntity subEntity = null;

        // See if it exists and get out if it does.
        
        subEntity = parentEntity.model().modelGroup().entityNamed(subEntityName);
        
        if (subEntity != null) {
            
            return subEntity;
        }
        
        // The existence check above runs outside this lock, and everything after it runs under the
        // model group's lock.
        synchronized (parentEntity.model().modelGroup()) {
            
            // purge the entity and interface caches        

            _entityCache = null;
            WHEnterpriseObject._entitySupportsInterfaceCache = new NSMutableDictionary();
            
            EOKeyValueQualifier externalNameQualifier = null;
            EOKeyValueQualifier restrictingQualifierQualifier = null;
            
            // start from the property list of the parent entity
            
            NSMutableDictionary entityDict = new NSMutableDictionary();

            parentEntity.encodeIntoPropertyList(entityDict);

            // set the name (spot one!) -- asserting that entityNamed() returned null above,
            // don't need to check for duplicate name, only external name and restriction.

            entityDict.setObjectForKey(subEntityName, "name");

            // set the external name (spot two!)

            if (externalName != null) {
                
                entityDict.setObjectForKey(externalName, "externalName");
                
            } else {
                
                // Without an explicit external name the subentity shares the parent's table. The
                // conflict check below then runs against the parent's external name.
                externalName = parentEntity.externalName();                
            }                
            
            externalNameQualifier = new EOKeyValueQualifier("externalName", EOQualifier.QualifierOperatorEqual, externalName);
            
            // set the restrictingQualifier (spot three!)

            if (restrictingQualifier != null) {
                
                entityDict.setObjectForKey(restrictingQualifier, "restrictingQualifier");

                // The qualifier string is parsed so the check compares qualifier objects, not
                // their text.
                restrictingQualifierQualifier = new EOKeyValueQualifier("restrictingQualifier", EOQualifier.QualifierOperatorEqual, EOQualifier.qualifierWithQualifierFormat(restrictingQualifier, null));
            }
            
            entityDict.setObjectForKey(parentEntity.name(), "parent");
            entityDict.setObjectForKey("N", "isAbstractEntity");

            // assert that the externalName/restrictingQualifier pairing 
            // doesn't exist in ANY entity of ANY model
            
            Enumeration enumerator;
            NSArray filteredEntities;

            EOAndQualifier bothQualifier = new EOAndQualifier(new NSArray(new Object[] { restrictingQualifierQualifier, externalNameQualifier }));
            
            for (enumerator = parentEntity.model().modelGroup().models().objectEnumerator(); enumerator.hasMoreElements();) {
                
                EOModel model = (EOModel) enumerator.nextElement();                               
                
                // With no restricting qualifier, any entity with the same external name is a
                // conflict. This includes the parent itself when the name was inherited. A
                // subentity on its parent's table must therefore come with a restricting
                // qualifier.
                if (externalName != null && restrictingQualifier == null) {

                    filteredEntities = EOQualifier.filteredArrayWithQualifier(model.entities(), externalNameQualifier);
                    
                    if (filteredEntities.count() > 0) {
                        
                        throw new IllegalArgumentException("External name \"" + externalName + "\" for subentity \"" + subEntityName + "\" conflicts with " + ((EOEntity) filteredEntities.objectAtIndex(0)).name() + " in model " + model.name());
                    }

                } else {

                    filteredEntities = EOQualifier.filteredArrayWithQualifier(model.entities(), bothQualifier);
                    
                    if (filteredEntities.count() > 0) {
                        
                        throw new IllegalArgumentException("External name \"" + externalName + "\" and restricting qualifier \"" + restrictingQualifier + "\" for subentity \"" + subEntityName + "\" conflicts with " + ((EOEntity) filteredEntities.objectAtIndex(0)).name() + " in model " + model.name());
                    }
                }
            }
            
            EOModel model = null;

            // fix stupid EOEntity bugs here around the numberOfToManyFaultsToBatchFetch

            entityDict = cleanEntityPlistForStupidEOFBugs(entityDict);
            
            // The model is looked up again in the default model group by name. The subentity is
            // added to that model even when parentEntity came from another group.
            model = EOModelGroup.defaultGroup().modelNamed(parentEntity.model().name());
            
            subEntity = new EOEntity(entityDict, model);
            
            // The entity is built from the parent's property list, so it starts with the parent's
            // attributes, relationships, userInfo and fetch specifications.
            subEntity.awakeWithPropertyList(entityDict);
            model.addEntity(subEntity);
            parentEntity.addSubEntity(subEntity);
            
            // Set the WHCreatedSubEntity key so we don't try to make subentities for them later.

            NSDictionary userInfo = subEntity.userInfo();

            // The userInfo copied from the parent is immutable, so a mutable copy is edited and
            // set back. The WHCreatedSubEntity mark keeps createSubEntitiesForAffiliates from
            // deriving further subentities from this one.
            if (userInfo  != null) {
                
                NSMutableDictionary mutableUserInfo = userInfo.mutableClone();

                mutableUserInfo.setObjectForKey("YES", "WHCreatedSubEntity");
                
                subEntity.setUserInfo(mutableUserInfo.immutableClone());
                
            } else {
                
                subEntity.setUserInfo(new NSDictionary("YES", "WHCreatedSubEntity"));                   
            }
                        
            // hook up the fetch specifications to the new entity
              
            for (enumerator = subEntity.fetchSpecificationNames().immutableClone().objectEnumerator(); enumerator.hasMoreElements();) {
                
                // The fetch specifications copied from the parent still name the parent entity.
                // Each one is renamed and registered again; the names are cloned first because the
                // loop removes and re-adds them.
                String aFetchSpecName = (String) enumerator.nextElement();
                
                EOFetchSpecification aFetchSpec = subEntity.fetchSpecificationNamed(aFetchSpecName);
                
                aFetchSpec.setEntityName(subEntityName);
                
                subEntity.removeFetchSpecificationNamed(aFetchSpecName); 
                subEntity.addFetchSpecification(aFetchSpec, aFetchSpecName);
            }

            // bind the shared fetch specifications of the subentity, and rebind the
            // parent's fetch specification of the same name if it is deep.
            
            NSArray sharedFetchSpecs = subEntity.sharedObjectFetchSpecificationNames();
            
            if (EODatabaseContext.isSharedObjectLoadingEnabled() && sharedFetchSpecs != null && sharedFetchSpecs.count() > 0) {
                
                for (enumerator = sharedFetchSpecs.objectEnumerator(); enumerator.hasMoreElements();) {
                    
                    String aFetchSpecName = (String) enumerator.nextElement();
                    
                    EOFetchSpecification aFetchSpec = subEntity.fetchSpecificationNamed(aFetchSpecName);

                    if (aFetchSpec != null) {
                        
                        if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelDetailed, 36028797018963968L)) {
                            NSLog.debug.appendln("Binding shared fetch specification '" + aFetchSpecName + "' for entity '" + subEntityName + "'");
                        }
                        
                        EOSharedEditingContext.defaultSharedEditingContext().bindObjectsWithFetchSpecification(aFetchSpec, aFetchSpecName);

                        // Binding the subentity's shared objects does not refresh a deep parent
                        // specification of the same name. That specification is bound again so it
                        // includes the new subentity's rows.
                        if (parentEntity.fetchSpecificationNamed(aFetchSpecName).isDeep()) {

                            if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelDetailed, 36028797018963968L)) {
                                NSLog.debug.appendln("Re-binding isDeep shared fetch specification '" + aFetchSpecName + "' for entity '" + parentEntity.name() + "'");
                            }
                            
                            EOSharedEditingContext.defaultSharedEditingContext().bindObjectsWithFetchSpecification(parentEntity.fetchSpecificationNamed(aFetchSpecName), aFetchSpecName);  
                        }
                    }                
                }
            }
            
            if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelInformational, 36028797018963968L)) {
                
                NSLog.debug.appendln("Created subentity \"" + subEntityName + "\"" + 
                                 (externalName != null ? ", externalName: " + externalName : "") +
                                 (restrictingQualifier != null ? ", restrictingQualifier: " + restrictingQualifier : ""));
            }
        }

        return subEntity;
    }


    /**
     * Converts the numberOfToManyFaultsToBatchFetch values of the relationships
     * in an entity property list to strings, so the property list can be
     * read back when creating sub-entities.
     */
    static NSMutableDictionary cleanEntityPlistForStupidEOFBugs (NSMutableDictionary plist) {
        
        // A property list without relationships is returned unchanged.
        if (plist.objectForKey("relationships") == null) {
            return plist;
        }
        
        NSMutableArray relationships = ((NSArray) plist.objectForKey("relationships")).mutableClone();
        
        int count = relationships.count();
        for (int i = 0; i < count; i++) {
            
            NSMutableDictionary aRelationship = ((NSDictionary) relationships.objectAtIndex(i)).mutableClone();
            
            // Property lists read back by the EOEntity and EORelationship constructors in this
            // class get this value as a String, so the Integers produced by encoding are converted
            // first.
            Integer numberOfToManyFaultsToBatchFetch = (Integer) aRelationship.objectForKey("numberOfToManyFaultsToBatchFetch");
            
            if (numberOfToManyFaultsToBatchFetch != null) {                
                aRelationship.setObjectForKey(numberOfToManyFaultsToBatchFetch.toString(), "numberOfToManyFaultsToBatchFetch");
                relationships.replaceObjectAtIndex(aRelationship, i);
            }
        }                
        
        plist.setObjectForKey(relationships, "relationships");
        
        return plist;
    }


    public static synchronized void _createInverseRelationships () {
        
        Enumeration enumerator = WHEnterpriseObject.allEntities().objectEnumerator();
        
        while (enumerator.hasMoreElements()) {
            WHEnterpriseObject.createInverseRelationships(null, (EOEntity) enumerator.nextElement());
        }
    }
    
    
    /**
     * @param model The model
     */
    static synchronized void createInverseRelationshipsForModel (EOModel model) {
        
        Enumeration enumerator = model.entities().objectEnumerator();
        
        while (enumerator.hasMoreElements()) {
            WHEnterpriseObject.createInverseRelationships(model, (EOEntity) enumerator.nextElement());
        }
    }    


    /**
     * For each relationship that points to the entity or one of its parent
     * entities, clones the relationship with the entity as its destination
     * and asks it for its inverse relationship.
     */
    static synchronized void createInverseRelationships (EOModel model, EOEntity entity) {
        
        // The walk covers the entity and each ancestor. A relationship aimed at any of them gets a
        // clone aimed at the entity itself.
        for (EOEntity aParentEntity = entity; aParentEntity != null; aParentEntity = aParentEntity.parentEntity()) {
            
            // With a model given, only that model's entities are searched for relationships; with
            // null, every entity of every loaded model is.
            for (Enumeration entityEnumerator = ((model != null) ? model.entities().objectEnumerator() : WHEnterpriseObject.allEntities().objectEnumerator());
                 entityEnumerator.hasMoreElements();) {
                
                EOEntity anEntity = (EOEntity) entityEnumerator.nextElement();
                
                // An exception skips the remaining relationships of that one entity, and the loop
                // goes on with the next entity.
                try {
                    
                    // cycle on all relationships that don't have a definition and create any  
                    // inverse relationships that can be created
                    
                    for (Enumeration relationshipEnumerator = anEntity.relationships().objectEnumerator(); relationshipEnumerator.hasMoreElements();) {
                        
                        EORelationship aRelationship = (EORelationship) relationshipEnumerator.nextElement();
                        
                        // Flattened relationships, those with a definition, are left out; only
                        // relationships with a destination are cloned.
                        if (aRelationship != null &&
                            aRelationship.definition() == null &&
                            aRelationship.destinationEntity() != null &&
                            aRelationship.destinationEntity().equals(aParentEntity)) {
                            
                            // it points to a parent entity -- create the inverse relationship
                            
                            NSMutableDictionary plist = new NSMutableDictionary();
                            aRelationship.encodeIntoPropertyList(plist);
                            
                            plist.setObjectForKey(entity.name(), "destination");
                            
                            Integer num;    
                            
                            // This is the same Integer-to-String conversion as in
                            // cleanEntityPlistForStupidEOFBugs, so the property list can be read
                            // back.
                            if ((num = (Integer) plist.objectForKey("numberOfToManyFaultsToBatchFetch")) != null) {
                                plist.setObjectForKey(num.toString(), "numberOfToManyFaultsToBatchFetch");
                            }
                            
                            EORelationship cloneRelationship = new EORelationship(plist, aRelationship.entity());
                            
                            cloneRelationship.awakeWithPropertyList(plist);
                            
                            // anyInverseRelationship() is called only for what it does to the
                            // model; its result is not kept. The clone is not added to its entity
                            // here.
                            cloneRelationship.anyInverseRelationship();
                            
                            if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelDetailed, 36028797018963968L)) {
                                
                                NSLog.debug.appendln("Created inverse relationship '" + cloneRelationship.name() + 
                                                     "' from '" + anEntity.name() + "' to '" + aParentEntity.name() + "'");
                            }
                            
                        }
                    }
                    
                } catch (Exception e) {                                                
                    // just eat the exception and move on to the next entity
                }
            }
        }
        
    }

    /**
     * Returns the unqualified class name of this object.
     */
    public String baseEntityName () {                
        // Example: "com.brimevo.base.WHUser" gives "WHUser"; a class with no package gives its
        // whole name, since lastIndexOf returns -1.
        String className = this.getClass().getName();
        return className.substring(className.lastIndexOf(".") + 1, className.length());
    }
    

    /**
     * Sets default values for the "creationDate", "dateAdded", "affiliate",
     * "entityType" and "isIndexed" attributes, if they exist in the entity.
     */    
    @Override
    public void awakeFromInsertion (EOEditingContext editingContext) {
        
        super.awakeFromInsertion(editingContext);
        
        EOEntity entity = EOUtilities.modelGroup(editingContext).entityNamed(this.entityName());

        if (entity.attributeNamed("creationDate") != null) {
            takeValueForKey(new NSTimestamp(), "creationDate");
        }

        if (entity.attributeNamed("dateAdded") != null) {
            takeValueForKey(new NSTimestamp(), "dateAdded");
        }

        if (entity.attributeNamed("affiliate") != null) {
            // The affiliate is derived from the class name and the entity name. Example: class
            // WHChannel inserted as entity FooChannel gives "Foo"; the parent entity itself gives
            // null.
            takeValueForKey(affiliateNameForSubEntity(this.baseEntityName(), this.entityName()), "affiliate");                        
        }

        if (entity.attributeNamed("entityType") != null) {
            // This matches the restricting qualifier that createSubEntityForAffiliate gives
            // subentities of entities with an entityType attribute.
            takeValueForKey(this.entityName(), "entityType");
        }        
        
        if (entity.attributeNamed("isIndexed") != null) {
            takeValueForKey(Boolean.FALSE, "isIndexed");
        }        
    }
    
    public static EOEnterpriseObject createAndInsertInstance (EOEditingContext editingContext, String parentEntityName, String affiliateName) {
        
        String entityName = subEntityNameForAffiliate(parentEntityName, affiliateName);
        
        // Without a subentity for the affiliate, the parent entity is used.
        if (EOUtilities.modelGroup(editingContext).entityNamed(entityName) == null) {
            entityName = parentEntityName;
        }
        
        EOEntity entity = EOUtilities.modelGroup(editingContext).entityNamed(entityName);
        EOEnterpriseObject obj = EOUtilities.createAndInsertInstance(editingContext, entityName);

        if (entity.attributeNamed("affiliate") != null) {
            // The affiliate is set only if awakeFromInsertion left it null, as it does for the
            // parent entity.
            if (obj.valueForKey("affiliate") == null) {
                obj.takeValueForKey(affiliateName, "affiliate");
            }
        }
        
        return obj;
    }
    

    public static EOEntity createSubEntityForAffiliate (EOEntity parentEntity, String affiliateName) {

        String subEntityName = subEntityNameForAffiliate(parentEntity.name(), affiliateName);
        String qualifier;

        // With an entityType attribute the rows are told apart by entity name, the value
        // awakeFromInsertion stores there. Example: "(entityType = 'FooChannel')".
        if (parentEntity.attributeNamed("entityType") != null) {
            qualifier = "(entityType = '" + subEntityName + "')";
        } else {
            qualifier = "(affiliate = '" + affiliateName + "')";
            // A concrete parent with no restriction is limited to rows whose affiliate is null, so
            // its fetches exclude rows that belong to affiliate subentities.
            if (!parentEntity.isAbstractEntity() && parentEntity.restrictingQualifier() == null) {
                parentEntity.setRestrictingQualifier(_nullAffiliateQualifier);
            }
        }

        return createSubEntity(parentEntity, subEntityName, qualifier, null);
    }


    /**
     * The "WH" prefix is replaced by the affiliate name. Example: ("WHChannel", "Foo") gives
     * "FooChannel", and ("Item", "Foo") gives "FooItem". A null affiliate gives the parent name.
     */
    public static String subEntityNameForAffiliate (String parentEntityName, String affiliateName) {

        if (affiliateName == null) {
            return parentEntityName;
        }

        if (parentEntityName.startsWith("WH")) {
            return affiliateName + parentEntityName.substring(2);
        }

        return affiliateName + parentEntityName;
    }


    /**
     * This is the inverse of subEntityNameForAffiliate. Example: ("WHChannel", "FooChannel") gives
     * "Foo". The same name gives null, and a name without the parent suffix is returned whole.
     */
    public static String affiliateNameForSubEntity (String parentEntityName, String subEntityName) {

        if (parentEntityName.equals(subEntityName)) {
            return null;
        }

        String parentSuffix = parentEntityName.startsWith("WH") ? parentEntityName.substring(2) : parentEntityName;

        if (subEntityName.endsWith(parentSuffix)) {
            return subEntityName.substring(0, subEntityName.length() - parentSuffix.length());
        }

        return subEntityName;
    }
    

    /**
     * This returns a factory based on an entityName and an affiliate name.
     * If you ask for the same combination of values, it will return the same
     * channel factory; if none exists yet, one is created and saved.
     * &nbsp;
     * @param editingContext the editing context in which to return the factory;
     *        its shared editing context is used when shared object loading is enabled
     * @param entityName the name of the entity the channel factory should be for
     * @param affiliateName the name of the affiliate for the channel factory
     * @param values the values to match and to send to <code>takeValuesFromDictionary()</code>
     *         when creating it
     * 
     * @return the channel factory
     * @exception NSForwardException unable to save the new channel factory
     */      
    
	public static WHChannelFactory forceChannelFactory(EOEditingContext editingContext, String entityName,
            String affiliateName, NSDictionary values) {

        String factoryEntityName = subEntityNameForAffiliate(entityName, affiliateName);

        if (EOUtilities.modelGroup(editingContext).entityNamed(factoryEntityName) == null) {
            factoryEntityName = entityName;
        }

        EOEntity entity = EOUtilities.modelGroup(editingContext).entityNamed(factoryEntityName);

        NSMutableDictionary allValues = values.mutableClone();
        // This is a reference comparison. It is true only when a subentity name was built and
        // found: a null affiliate returns entityName itself, and the fallback above reassigns
        // entityName.
        if ((entityName != factoryEntityName) && (entity.attributeNamed("affiliate") != null)) {
            allValues.setObjectForKey(affiliateName, "affiliate");
        }

        EOQualifier q = EOQualifier.qualifierToMatchAllValues(allValues);
        NSArray factories;

        // With shared object loading, factories are matched in memory against the objects bound
        // under the "factories" specification of the shared editing context; nothing is fetched.
        if (EODatabaseContext.isSharedObjectLoadingEnabled()) {

            factories = (NSArray) ((NSDictionary) editingContext.sharedEditingContext().objectsByEntityNameAndFetchSpecificationName()
                    .objectForKey(factoryEntityName)).objectForKey("factories");
            factories = EOQualifier.filteredArrayWithQualifier(factories, q);

        } else {

            // create and execute a fetch specification to get it
            EOFetchSpecification fs = new EOFetchSpecification(factoryEntityName, q, null, false, true, null);
            factories = editingContext.objectsWithFetchSpecification(fs);
        }

        if (factories.count() > 0) {

            return (WHChannelFactory) factories.objectAtIndex(0);

        } else {

            EOSharedEditingContext sharedEC = null;
            EOEditingContext factoryInsertEC = null;
            WHChannelFactory returnFactory = null;

            try {

                // The factory is inserted in its own context on the caller's root object store. A
                // failed save therefore leaves the caller's context untouched.
                factoryInsertEC = new EOEditingContext(editingContext.rootObjectStore());
                factoryInsertEC.lock();

                if (EODatabaseContext.isSharedObjectLoadingEnabled()) {
                    sharedEC = editingContext.sharedEditingContext();
                    // The insert context is detached from the shared editing context for the
                    // insert. The shared context is remembered so its specifications can be bound
                    // again after the save.
                    factoryInsertEC.setSharedEditingContext(null);
                }

                EOEnterpriseObject factory = createAndInsertInstance(factoryInsertEC, factoryEntityName,
                        affiliateName);

                factory.takeValuesFromDictionary(values);
                // The new factory is set as its own "factory" on both sides of that relationship.
                factory.addObjectToBothSidesOfRelationshipWithKey(factory, "factory");

                factoryInsertEC.saveChanges();
                // The saved object is returned as a local instance in the caller's context, not
                // the one from the insert context, which is disposed below.
                returnFactory = (WHChannelFactory) EOUtilities.localInstanceOfObject(editingContext, factory);

            } catch (Exception e) {

                String msg = "WHEnterpriseObject.forceChannelFactory() - Exception saving changes on newly inserted factory: ";

                if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical,
                        1125899906842624L)) {
                    NSLog.err.appendln(msg + e.getMessage());
                    if (NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical) {
                        NSLog.debug.appendln(msg + e);
                    }
                }

                throw new NSForwardException(e, msg);

            } finally {

                if (factoryInsertEC != null) {
                    factoryInsertEC.unlock();
                    factoryInsertEC.dispose();
                }
            }

            NSLog.debug.appendln("Created new " + factoryEntityName + " named \"" + returnFactory.valueForKey("name")
                    + "\" for affiliate \"" + affiliateName + "\"");

            // The shared specifications are bound again so the shared editing context includes the
            // new factory; the next call then finds it instead of inserting another.
            if (EODatabaseContext.isSharedObjectLoadingEnabled()) {
                sharedEC.bindObjectsWithFetchSpecification(EOFetchSpecification.fetchSpecificationNamed("factories",
                        "WHChannel"), "factories");
                sharedEC.bindObjectsWithFetchSpecification(EOFetchSpecification.fetchSpecificationNamed(
                        "enabledFactories", "WHChannel"), "enabledFactories");
                sharedEC.bindObjectsWithFetchSpecification(EOFetchSpecification.fetchSpecificationNamed("FetchAll",
                        entityName), "FetchAll");
            }

            // WHUser.forgetFactories() is always called once a new factory has been saved.
            WHUser.forgetFactories();

            return returnFactory;
        }
    }
    

    /**
     * Execute a fetch specification against all entities supporting the interface
     * named by interfaceName, as identified by the WHInterfacesSupported key in the
     * entity's userInfo dictionary. The entity name of the fetch specification is
     * set for each of the entities, and the fetch is made non-deep. If a sort
     * ordering is specified on the fetch specification, that sort ordering is
     * applied to the combined result.
     * 
     * @param editingContext
     *            the editing context in which to execute the fetch
     * @param fetchSpec
     *            the fetch specification to execute.
     * @param interfaceName
     *            the name of the interface to which the requested objects must
     *            comply
     * 
     * @return the enterprise objects that match the fetch specification
     */
    public static NSArray objectsWithFetchSpecificationForInterface(EOEditingContext editingContext,
                                                         EOFetchSpecification fetchSpec,
                                                         String interfaceName) {

        return objectsWithFetchSpecificationForEntities(editingContext, fetchSpec,
                entitiesSupportingInterface(interfaceName));
    }
    

    /**
     * Executes the given fetch specification for each of the given entities.
     * The fetch spec is set to non-deep. If the sortOrderings is not null, it is
     * applied after the fact against the fetched array, since the order of the
     * combined objects is not guaranteed. Note: the objects CAN have different
     * entity names.
     * 
     * @param editingContext
     *            the editing context in which to execute the fetch
     * @param aFetchSpec
     *            the fetch specification -- deepness is irrelevant, and the
     *            entityName is set by this routine so it can be whatever you
     *            want.
     * @param entities
     *            the array of entities to which the objects must belong
     * 
     * @return the union of the array that is the result of
     *         editingContext.objectsWithFetchSpecification(aFetchSpec) for each
     *         of the entities
     */
    static NSArray objectsWithFetchSpecificationForEntities(EOEditingContext editingContext,
                                                     EOFetchSpecification aFetchSpec,
                                                     NSArray entities) {

        // The caller's fetch specification is changed and not restored. It is left non-deep,
        // unsorted and named for the last entity.
        aFetchSpec.setIsDeep(false);
        NSArray sortOrderings = aFetchSpec.sortOrderings();
        // Each entity is fetched separately, so the combined order means nothing. Sorting is done
        // once in memory on the merged result.
        aFetchSpec.setSortOrderings(null);
        NSMutableSet objects = new NSMutableSet();
        String entityName;

        int count = entities.count();

        for (int i = 0; i < count; i++) {

            entityName = ((EOEntity) entities.objectAtIndex(i)).name();
            aFetchSpec.setEntityName(entityName);
            // The set drops objects returned by more than one entity's fetch.
            objects.addObjectsFromArray(editingContext.objectsWithFetchSpecification(aFetchSpec));
        }

        if (sortOrderings != null) {

            return EOSortOrdering.sortedArrayUsingKeyOrderArray(objects.allObjects(), sortOrderings);

        } else {

            return objects.allObjects();
        }
    }                     


    /**
     * Adds a copy of an existing relationship, named with a suffix, to an
     * entity or to all entities supporting an interface.
     * 
     * @param modelGroup The model group for the entity that we are working on
     * @param entityOrInterfaceName The name of the entity/entities that need new relationships
     * @param existingRelationshipName The name of the relationship from which
     *            the new one should be copied
     * @param newRelationshipSuffix the String that will follow the base name of the
     *            entity's existing relationship which is being peeled off.
     */
    public static void touchRelationship (EOModelGroup modelGroup, String entityOrInterfaceName, String existingRelationshipName, String newRelationshipSuffix) {
        
        // A name that some entity declares as an interface is expanded to those entities. Any
        // other name is looked up as an entity in the model group.
        NSArray subEntities = entitiesSupportingInterface(entityOrInterfaceName);
        int count = subEntities.count();
        
        if (count > 0) {
            
            // an interface name was passed; let's
            // recurse to pick up all of the components of the interface
            for (int i = 0; i < count; i++) {
                EOEntity aSubEntity = (EOEntity) subEntities.objectAtIndex(i);
                touchRelationship(modelGroup, aSubEntity.name(), existingRelationshipName, newRelationshipSuffix);
            }
            
        } else {
            
            touchRelationshipImplementation(modelGroup.entityNamed(entityOrInterfaceName),
                                            existingRelationshipName,
                                            newRelationshipSuffix);
        }
    }
    
    

    /**
     * This is the implementation for touch relationship -- 
     * creates the new relationship, twiddling with the EOEntity to 
     * get it all set, and recurses into the subentities.
     * 
     * @param entity the entity to test for the relationship
     * @param existingRelationshipName the name of the existing relationship
     *        from which the deepcopied relationship should be made
     * @param newRelationshipSuffix the extension to make the new relationship name
     *        (and the copied-off related entity name)
     */
    private static void touchRelationshipImplementation (EOEntity entity, String existingRelationshipName, String newRelationshipSuffix) {

        // check to see if it exists
        synchronized (entity) {

            // The new relationship is named by appending the suffix. An entity that already has
            // that name is left alone, so repeated calls change nothing there but still recurse
            // into subentities.
            String newRelationshipName = existingRelationshipName + newRelationshipSuffix;

            if (entity.relationshipNamed(newRelationshipName) == null) {

                EOEntity newEntity = null;
                String definition;

                EORelationship baseRelationship = entity.relationshipNamed(existingRelationshipName);
                EORelationship newRelationship = new EORelationship();

                // deep copy the definition if it exists

                if (baseRelationship.componentRelationships() != null) {

                    // Walk the definition path, extracting components from
                    // currentEntity and copying them onto previousEntity, which
                    // starts as entity and rolls up by working with newEntity.

                    EOEntity currentEntity = entity;
                    // For a flattened relationship each hop is copied onto a suffixed copy of its
                    // destination entity. Example: "items.product" with suffix "X" on entity E
                    // gives "itemsX" on E, "productX" on the copy of the items entity, and the
                    // definition "itemsX.productX".
                    EOEntity previousEntity = entity;

                    String definitionPart;
                    Enumeration definitionEnumerator = NSArray.componentsSeparatedByString(baseRelationship.definition(), ".").objectEnumerator();

                    NSMutableArray definitionArray = new NSMutableArray();

                    EOEntity oldEntity;
                    EORelationship oldRelationship;
                    EORelationship tempNewRelationship;

                    // Loop because the definition may be many levels deep.

                    while (definitionEnumerator.hasMoreElements()) {

                        definitionPart = (String) definitionEnumerator.nextElement();

                        // grab the destination for this section of the definition so we can extract
                        // bits and pieces of it into something to work with.

                        oldEntity = currentEntity.relationshipNamed(definitionPart).destinationEntity();                                
                        // The copied destination entity is reused if an earlier call already made
                        // one with this suffix.
                        newEntity = entity.model().modelGroup().entityNamed(oldEntity.name() + newRelationshipSuffix);

                        if (newEntity == null) {

                            newEntity = new EOEntity();
                            newEntity.setName(oldEntity.name() + newRelationshipSuffix);

                            entity.model().addEntity(newEntity);

                            newEntity.setExternalName(oldEntity.externalName());
                            // The copies map to the same table and the same attribute names as the
                            // originals, and use EOGenericRecord. Joins can therefore resolve
                            // attributes by name on either side.
                            newEntity.setClassName("EOGenericRecord");

                            // copy over all of the attributes from the old entity
                            Enumeration attributeEnumerator = oldEntity.attributes().objectEnumerator();
                            while (attributeEnumerator.hasMoreElements()) {

                                EOAttribute oldAttribute =  (EOAttribute) attributeEnumerator.nextElement();
                                EOAttribute newAttribute =  new EOAttribute();

                                newAttribute.setName(oldAttribute.name());
                                newAttribute.setColumnName(oldAttribute.columnName());
                                newAttribute.setExternalType(oldAttribute.externalType());
                                newAttribute.setValueType(oldAttribute.valueType());
                                newAttribute.setPrecision(oldAttribute.precision());
                                newAttribute.setScale(oldAttribute.scale());
                                newAttribute.setWidth(oldAttribute.width());

                                newEntity.addAttribute(newAttribute);
                            }

                        }

                        // Create a relationship based on the old relationship, from previousEntity
                        // to newEntity, and remove it from the classProperties.

                        oldRelationship                         = currentEntity.relationshipNamed(definitionPart);

                        tempNewRelationship                     = new EORelationship();

                        tempNewRelationship.setEntity(previousEntity);
                        tempNewRelationship.setName(oldRelationship.name() + newRelationshipSuffix);

                        if (oldRelationship.componentRelationships() != null) {
                            tempNewRelationship.setDefinition(oldRelationship.definition());
                        } 

                        tempNewRelationship.setToMany(oldRelationship.isToMany());                                

                        // steal all of the joins

                        EOJoin newJoin;            
                        EOJoin join;

                        NSArray joins = oldRelationship.joins();
                        int c = joins.count();

                        for (int i = 0; i < c; i++) {            
                            join = (EOJoin) joins.objectAtIndex(i);
                            newJoin = new EOJoin(previousEntity.attributeNamed(join.sourceAttribute().name()), 
                                                 newEntity.attributeNamed(join.destinationAttribute().name()));
                            tempNewRelationship.addJoin(newJoin);
                        }                                                            

                        tempNewRelationship.setJoinSemantic(oldRelationship.joinSemantic());
                        tempNewRelationship.setUserInfo(oldRelationship.userInfo());

                        previousEntity.addRelationship(tempNewRelationship);

                        // keep the new relationship out of the class properties
                        NSMutableArray classProperties = new NSMutableArray(previousEntity.classProperties());

                        // The new relationships are kept out of the class properties, so
                        // enterprise objects do not expose them as keys.
                        classProperties.removeObject(tempNewRelationship);
                        previousEntity.setClassProperties(classProperties);

                        definitionArray.addObject(tempNewRelationship.name());

                        // move on to the next part of the definition
                        currentEntity = oldEntity;
                        previousEntity = newEntity;                                
                    }

                    definition = definitionArray.componentsJoinedByString(".");

                } else {

                    // new relationship points to the same place as the old relationship

                    newEntity = baseRelationship.destinationEntity();
                    definition = null;
                }

                // fix the rest of the stuff on the new relationship
                newRelationship.setEntity(entity);

                newRelationship.setName(newRelationshipName); 
                newRelationship.setDefinition(definition);
                newRelationship.setToMany(baseRelationship.isToMany());
                newRelationship.setPropagatesPrimaryKey(baseRelationship.propagatesPrimaryKey());
                newRelationship.setOwnsDestination(baseRelationship.ownsDestination());

                EOJoin join;            

                NSArray joins = baseRelationship.joins();

                int c;
                if (joins != null) {
                    c = joins.count();
                    for (int i = 0; i < c; i++) {            
                        join = (EOJoin) joins.objectAtIndex(i);                
                        // For a relationship that is not flattened, newEntity is the original
                        // destination, so the joins resolve against the same attributes as before.
                        EOJoin newJoin = new EOJoin(join.sourceAttribute(), newEntity.attributeNamed(join.destinationAttribute().name()));
                        newRelationship.addJoin(newJoin);
                    }                  
                }

                newRelationship.setJoinSemantic(baseRelationship.joinSemantic());
                newRelationship.setUserInfo(baseRelationship.userInfo());

                entity.addRelationship(newRelationship);

                // keep the new relationship out of the class properties
                NSMutableArray classProperties = new NSMutableArray(entity.classProperties());

                classProperties.removeObject(newRelationship);
                entity.setClassProperties(classProperties); 
            }

            // recurse down
            NSArray subEntities = entity.subEntities();

            // Every subentity gets its own copy, since each EOEntity keeps its own relationships.
            if (subEntities != null) {

                EOEntity aSubEntity;            
                int c = subEntities.count();

                for (int i = 0; i < c; i++) {

                    aSubEntity = (EOEntity) subEntities.objectAtIndex(i);
                    touchRelationshipImplementation(aSubEntity, existingRelationshipName, newRelationshipSuffix);
                }
            } 
        }            
    }
    

    /**
     * Perform a deep copy: the attributes and relationships that are class
     * properties are copied, and destinations owned by a relationship are
     * copied recursively.
     * 
     * @param editingContext
     *            the editing context in which to duplicate objectToCopy
     * @param objectToCopy
     *            the object to duplicate
     * 
     * @return the newly-created and inserted copied object
     */
    public static EOEnterpriseObject deepCopy (EOEditingContext editingContext, EOEnterpriseObject objectToCopy) {
        
        // The copy is inserted into editingContext before any value is set.
        EOEntity entity = EOUtilities.modelGroup(editingContext).entityNamed(objectToCopy.entityName());
        EOEnterpriseObject copy = EOUtilities.createAndInsertInstance(editingContext, entity.name());
        
        // walk the attributes and copy them to the new record.

        EOAttribute anAttribute;

        Enumeration attributeEnumerator = entity.attributes().objectEnumerator();

        while (attributeEnumerator.hasMoreElements()) {
        
            anAttribute = (EOAttribute) attributeEnumerator.nextElement();
        
            // only copy the attribute over if it is a class property
        
            if (entity.classProperties().containsObject(anAttribute)) {
                // Only class-property attributes are copied, so primary keys are generated anew.
                // Copied values such as creationDate replace the defaults set by
                // awakeFromInsertion.
                copy.takeValueForKey(objectToCopy.valueForKey(anAttribute.name()), anAttribute.name());
            }
        }
        
        // copy the relationships

        EORelationship aRelationship;
        EOEnterpriseObject original;

        Enumeration relationshipEnumerator = entity.relationships().objectEnumerator();

        while (relationshipEnumerator.hasMoreElements()) {
        
            aRelationship = (EORelationship) relationshipEnumerator.nextElement();
        
            if (entity.classProperties().containsObject(aRelationship)) {

                // do the right thing depending on whether it is a to-one
                // or a to-many relationship.
            
                if (aRelationship.isToMany()) {
                
                    NSArray originals = (NSArray) objectToCopy.valueForKey(aRelationship.name());                
                    int count = originals.count();

                    for (int i = 0; i < count; i++) {
                    
                        original = (EOEnterpriseObject) originals.objectAtIndex(i);

                        // if the relationship OWNS the destination records, we will copy 
                        // all of them to the new entity -- otherwise, use the local instances
                    
                        if (aRelationship.ownsDestination()) {
                        
                            // Owned destinations are copied recursively; the others are shared
                            // with the original through their local instances.
                            copy.addObjectToBothSidesOfRelationshipWithKey(EOUtilities.localInstanceOfObject(editingContext, deepCopy(editingContext, original)), 
                                                                                                         aRelationship.name());
                        
                        } else {
                        
                            copy.addObjectToBothSidesOfRelationshipWithKey(EOUtilities.localInstanceOfObject(editingContext, original), 
                                                                                                         aRelationship.name());
                        }
                    }
                
                } else {
                
                    original = (EOEnterpriseObject) objectToCopy.valueForKey(aRelationship.name());                
                    if (original != null) {                     
    
                        // if the relationship OWNS the destination record, we will copy 
                        // it to the new entity -- otherwise, use the local instance
                    
                        if (aRelationship.ownsDestination()) {
                        
                            copy.addObjectToBothSidesOfRelationshipWithKey(EOUtilities.localInstanceOfObject(editingContext, deepCopy(editingContext, original)), 
                                                                                                         aRelationship.name());
                        
                        } else {
                        
                            copy.addObjectToBothSidesOfRelationshipWithKey(EOUtilities.localInstanceOfObject(editingContext, original), 
                                                                                                         aRelationship.name());
                        }
                    }
                }
            }
        }
        
        return copy;
    }
}
