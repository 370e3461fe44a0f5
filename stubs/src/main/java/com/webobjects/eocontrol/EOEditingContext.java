// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOEditingContext: a graph of enterprise objects with its inserts, updates and deletes.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class EOEditingContext extends EOObjectStore {

	public static final String EditingContextDidSaveChangesNotification = "EOEditingContextDidSaveChangesNotification";

	private EOObjectStore _parentStore;
	private final HashMap _objectsByGlobalID = new HashMap();
	private final IdentityHashMap _globalIDsByObject = new IdentityHashMap();
	private final LinkedHashSet _inserted = new LinkedHashSet();
	private final LinkedHashSet _updated = new LinkedHashSet();
	private final LinkedHashSet _deleted = new LinkedHashSet();
	/** The committed contents of each fetched to-many relationship, by object then key. */
	private final IdentityHashMap _toManySnapshots = new IdentityHashMap();
	private final ReentrantLock _lock = new ReentrantLock();
	private EOSharedEditingContext _sharedEditingContext;
	private boolean _sharedEditingContextWasSet;

	public EOEditingContext() {
		// This stub always uses the default coordinator as the parent store; WebObjects uses
		// EOEditingContext.defaultParentObjectStore(), which setDefaultParentObjectStore can
		// change.
		this(EOObjectStoreCoordinator.defaultCoordinator());
	}

	public EOEditingContext(EOObjectStore parentStore) {
		_parentStore = (parentStore == null) ? EOObjectStoreCoordinator.defaultCoordinator() : parentStore;
		rootObjectStore()._registerEditingContext(this);
	}

	/** Milliseconds within which fetched snapshots count as fresh. */
	public static long defaultFetchTimestampLag() {
		// The lag is fixed at one hour in this stub; WebObjects lets setDefaultFetchTimestampLag
		// change it.
		return 3600000L;
	}

	public EOObjectStore parentObjectStore() {
		return _parentStore;
	}

	public EOObjectStoreCoordinator rootObjectStore() {
		EOObjectStore store = _parentStore;
		while (store instanceof EOEditingContext) {
			store = ((EOEditingContext) store).parentObjectStore();
		}
		return (EOObjectStoreCoordinator) store;
	}

	public void lock() {
		_lock.lock();
	}

	public void unlock() {
		_lock.unlock();
	}

	public void dispose() {
		rootObjectStore()._unregisterEditingContext(this);
	}

	// Shared editing context

	public EOSharedEditingContext sharedEditingContext() {
		if (!_sharedEditingContextWasSet && !(this instanceof EOSharedEditingContext)
				&& com.webobjects.eoaccess.EODatabaseContext.isSharedObjectLoadingEnabled()) {
			_sharedEditingContext = EOSharedEditingContext.defaultSharedEditingContext();
			_sharedEditingContextWasSet = true;
		}
		return _sharedEditingContext;
	}

	public void setSharedEditingContext(EOSharedEditingContext sharedEditingContext) {
		_sharedEditingContext = sharedEditingContext;
		_sharedEditingContextWasSet = true;
	}

	private EOEditingContext _sharedContextIfAny() {
		return (_sharedEditingContextWasSet || this instanceof EOSharedEditingContext) ? _sharedEditingContext : null;
	}

	/** The shared editing context, when the global ID's entity has shared fetch specifications: its objects live there. */
	private EOEditingContext _sharedContextForGlobalID(EOGlobalID globalID) {
		if (this instanceof EOSharedEditingContext || !(globalID instanceof EOKeyGlobalID)) {
			return null;
		}
		com.webobjects.eoaccess.EOEntity entity = com.webobjects.eoaccess.EOModelGroup.defaultGroup().entityNamed(((EOKeyGlobalID) globalID).entityName());
		NSArray names = entity == null ? null : entity.sharedObjectFetchSpecificationNames();
		return names != null && names.count() > 0 ? sharedEditingContext() : null;
	}

	// Registered objects

	public EOGlobalID globalIDForObject(EOEnterpriseObject object) {
		EOGlobalID gid = (EOGlobalID) _globalIDsByObject.get(object);
		if (gid == null && _sharedContextIfAny() != null) {
			gid = _sharedContextIfAny().globalIDForObject(object);
		}
		return gid;
	}

	public EOEnterpriseObject objectForGlobalID(EOGlobalID globalID) {
		EOEnterpriseObject object = (EOEnterpriseObject) _objectsByGlobalID.get(globalID);
		if (object == null && _sharedContextIfAny() != null) {
			object = _sharedContextIfAny().objectForGlobalID(globalID);
		}
		return object;
	}

	public void recordObject(EOEnterpriseObject object, EOGlobalID globalID) {
		_objectsByGlobalID.put(globalID, object);
		_globalIDsByObject.put(object, globalID);
		if (object instanceof EOGenericRecord) {
			((EOGenericRecord) object)._editingContext = this;
		}
	}

	public void forgetObject(EOEnterpriseObject object) {
		EOGlobalID gid = (EOGlobalID) _globalIDsByObject.remove(object);
		if (gid != null) {
			_objectsByGlobalID.remove(gid);
		}
		_inserted.remove(object);
		_updated.remove(object);
		_deleted.remove(object);
		_toManySnapshots.remove(object);
	}

	EOEnterpriseObject _objectsByGlobalIDOnly(EOGlobalID globalID) {
		return (EOEnterpriseObject) _objectsByGlobalID.get(globalID);
	}

	public NSArray registeredObjects() {
		return new NSArray(_globalIDsByObject.keySet().toArray());
	}

	public NSArray insertedObjects() {
		return new NSArray(_inserted.toArray());
	}

	public NSArray updatedObjects() {
		return new NSArray(_updated.toArray());
	}

	public NSArray deletedObjects() {
		return new NSArray(_deleted.toArray());
	}

	public boolean hasChanges() {
		return !_inserted.isEmpty() || !_updated.isEmpty() || !_deleted.isEmpty();
	}

	public void insertObject(EOEnterpriseObject object) {
		if (_globalIDsByObject.containsKey(object)) {
			return;
		}
		recordObject(object, new EOTemporaryGlobalID());
		_inserted.add(object);
		object.awakeFromInsertion(this);
	}

	public void deleteObject(EOEnterpriseObject object) {
		if (_deleted.contains(object)) {
			return;
		}
		object.willRead();
		_deleted.add(object);
		_updated.remove(object);
	}

	public void objectWillChange(Object object) {
		if (_globalIDsByObject.containsKey(object) && !_inserted.contains(object) && !_deleted.contains(object)) {
			_updated.add(object);
		}
	}

	public EOEnterpriseObject faultForGlobalID(EOGlobalID globalID, EOEditingContext editingContext) {
		EOEnterpriseObject object = objectForGlobalID(globalID);
		EOEditingContext shared = object == null ? _sharedContextForGlobalID(globalID) : null;
		if (shared != null) {
			return shared.faultForGlobalID(globalID, shared);
		}
		if (object == null) {
			EOClassDescription classDescription = EOClassDescription.classDescriptionForEntityName(((EOKeyGlobalID) globalID).entityName());
			object = classDescription.createInstanceWithEditingContext(this, globalID);
			((EOGenericRecord) object)._faultGlobalID = globalID;
			recordObject(object, globalID);
		}
		return object;
	}

	// Fetching

	public NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification) {
		return objectsWithFetchSpecification(fetchSpecification, this);
	}

	public NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification, EOEditingContext editingContext) {
		return _parentStore.objectsWithFetchSpecification(fetchSpecification, editingContext);
	}

	/** Registers a fetched row: a new object, a fault being filled, or a registered object refreshed when asked. */
	public EOEnterpriseObject _objectForFetchedRow(EOGlobalID globalID, NSDictionary values, boolean refresh) {
		EOGenericRecord object = (EOGenericRecord) _objectsByGlobalID.get(globalID);
		if (object == null && _sharedContextIfAny() != null) {
			EOEnterpriseObject shared = _sharedContextIfAny().objectForGlobalID(globalID);
			if (shared != null) {
				return shared;
			}
		}
		EOEditingContext sharedContext = object == null ? _sharedContextForGlobalID(globalID) : null;
		if (sharedContext != null) {
			return sharedContext._objectForFetchedRow(globalID, values, refresh);
		}
		boolean awake = false;
		if (object == null) {
			EOClassDescription classDescription = EOClassDescription.classDescriptionForEntityName(((EOKeyGlobalID) globalID).entityName());
			object = (EOGenericRecord) classDescription.createInstanceWithEditingContext(this, globalID);
			recordObject(object, globalID);
			awake = true;
		} else if (object._faultGlobalID != null) {
			awake = true;
		} else if (!refresh || _updated.contains(object) || _deleted.contains(object)) {
			return object;
		}
		_initializeObject(object, values);
		if (awake) {
			object.awakeFromFetch(this);
		}
		return object;
	}

	/** Fills an object from the values of its class-property attributes; its relationships are resolved again when read. */
	public void _initializeObject(EOEnterpriseObject eo, NSDictionary values) {
		EOGenericRecord object = (EOGenericRecord) eo;
		object._faultGlobalID = null;
		object._values.removeAllObjects();
		NSArray keys = values.allKeys();
		for (int i = 0; i < keys.count(); i++) {
			Object value = values.objectForKey(keys.objectAtIndex(i));
			if (value != NSKeyValueCoding.NullValue) {
				object._values.setObjectForKey(value, keys.objectAtIndex(i));
			}
		}
		_toManySnapshots.remove(object);
	}

	/** Forgets the resolved relationships of an unchanged object whose destination entity is one of the given names. */
	void _unloadRelationships(EOGenericRecord object, java.util.Set entityNames) {
		if (_inserted.contains(object) || _updated.contains(object) || _deleted.contains(object) || object._faultGlobalID != null) {
			return;
		}
		NSArray keys = object._values.allKeys();
		for (int i = 0; i < keys.count(); i++) {
			String key = (String) keys.objectAtIndex(i);
			if (object._classDescription._isRelationshipKey(key)) {
				EOClassDescription destination = object._classDescription.classDescriptionForDestinationKey(key);
				if (entityNames == null || destination == null || entityNames.contains(destination.entityName())) {
					object._values.removeObjectForKey(key);
					NSMutableDictionary snapshots = (NSMutableDictionary) _toManySnapshots.get(object);
					if (snapshots != null) {
						snapshots.removeObjectForKey(key);
					}
				}
			}
		}
	}

	void _fireFault(EOGenericRecord object, EOGlobalID globalID) {
		rootObjectStore().objectStoreForGlobalID(globalID)._fireFault(object, globalID, this);
	}

	Object _valueForRelationship(EOGenericRecord object, String key) {
		EOGlobalID gid = globalIDForObject(object);
		boolean toMany = object._classDescription._isToManyKey(key);
		if (gid == null || gid.isTemporary()) {
			return toMany ? new NSMutableArray() : null;
		}
		Object value = rootObjectStore().objectStoreForGlobalID(gid)._valueForRelationship(object, key, object.editingContext());
		if (toMany) {
			value = new NSMutableArray((NSArray) value);
			_committedToManySnapshots(object).setObjectForKey(((NSArray) value).immutableClone(), key);
		}
		return value;
	}

	Object _snapshotValueForKey(EOGenericRecord object, String key) {
		EOGlobalID gid = globalIDForObject(object);
		if (gid == null || gid.isTemporary()) {
			return null;
		}
		NSDictionary snapshot = rootObjectStore().objectStoreForGlobalID(gid)._snapshotForGlobalID(gid);
		return (snapshot == null) ? null : snapshot.objectForKey(key);
	}

	private NSMutableDictionary _committedToManySnapshots(Object object) {
		NSMutableDictionary snapshots = (NSMutableDictionary) _toManySnapshots.get(object);
		if (snapshots == null) {
			snapshots = new NSMutableDictionary();
			_toManySnapshots.put(object, snapshots);
		}
		return snapshots;
	}

	/** The to-many contents as last fetched or saved, or null when the relationship was not read. */
	public NSArray _committedValueForToManyKey(EOEnterpriseObject object, String key) {
		NSMutableDictionary snapshots = (NSMutableDictionary) _toManySnapshots.get(object);
		return (snapshots == null) ? null : (NSArray) snapshots.objectForKey(key);
	}

	/** Whether the relationship of the object holds a value set or resolved in this context. */
	public boolean _hasResolvedValueForKey(EOEnterpriseObject object, String key) {
		return ((EOGenericRecord) object)._values.objectForKey(key) != null;
	}

	public Object _resolvedValueForKey(EOEnterpriseObject object, String key) {
		Object value = ((EOGenericRecord) object)._values.objectForKey(key);
		return (value == NSKeyValueCoding.NullValue) ? null : value;
	}

	/** Sets the value of a class property after a save gave it (a key that is a class property), without a change. */
	public void _setSavedValueForKey(EOEnterpriseObject object, Object value, String key) {
		((EOGenericRecord) object)._setResolvedValue(key, value);
	}

	// Saving

	public void saveChanges() {
		EOObjectStoreCoordinator coordinator = rootObjectStore();
		coordinator.lock();
		try {
			// propagate deletes until no new object is deleted
			LinkedHashSet propagated = new LinkedHashSet();
			boolean more = true;
			while (more) {
				more = false;
				Object[] deleted = _deleted.toArray();
				for (int i = 0; i < deleted.length; i++) {
					if (propagated.add(deleted[i])) {
						((EOEnterpriseObject) deleted[i]).propagateDeleteWithEditingContext(this);
						more = true;
					}
				}
			}
			Object[] deleted = _deleted.toArray();
			for (int i = 0; i < deleted.length; i++) {
				if (!_inserted.contains(deleted[i])) {
					((EOEnterpriseObject) deleted[i]).validateForDelete();
				}
			}
			Object[] changed = _insertedAndUpdatedNotDeleted();
			for (int i = 0; i < changed.length; i++) {
				((EOEnterpriseObject) changed[i]).validateForSave();
			}

			// Changes always go straight to the root coordinator here, even from a nested editing
			// context; in WebObjects, a child editing context's saveChanges commits into its
			// parent editing context, not into the database.
			Map globalIDs = coordinator._saveChangesInEditingContext(this);

			// the saved objects take their permanent global IDs
			NSMutableDictionary changedIDs = new NSMutableDictionary();
			NSMutableArray insertedObjects = new NSMutableArray();
			NSMutableArray insertedIDs = new NSMutableArray();
			for (Iterator it = _inserted.iterator(); it.hasNext();) {
				Object object = it.next();
				if (_deleted.contains(object)) {
					continue;
				}
				EOGlobalID oldID = (EOGlobalID) _globalIDsByObject.get(object);
				EOGlobalID newID = (EOGlobalID) globalIDs.get(oldID);
				_objectsByGlobalID.remove(oldID);
				recordObject((EOEnterpriseObject) object, newID);
				changedIDs.setObjectForKey(newID, oldID);
				insertedObjects.addObject(object);
				insertedIDs.addObject(newID);
			}
			NSMutableArray updatedObjects = new NSMutableArray();
			NSMutableArray updatedIDs = new NSMutableArray();
			for (Iterator it = _updated.iterator(); it.hasNext();) {
				Object object = it.next();
				updatedObjects.addObject(object);
				updatedIDs.addObject(_globalIDsByObject.get(object));
			}
			NSMutableArray deletedObjects = new NSMutableArray();
			NSMutableArray deletedIDs = new NSMutableArray();
			for (Iterator it = _deleted.iterator(); it.hasNext();) {
				EOEnterpriseObject object = (EOEnterpriseObject) it.next();
				EOGlobalID gid = (EOGlobalID) _globalIDsByObject.get(object);
				if (!_inserted.contains(object)) {
					deletedObjects.addObject(object);
					deletedIDs.addObject(gid);
				}
			}
			for (int i = 0; i < deletedObjects.count(); i++) {
				forgetObject((EOEnterpriseObject) deletedObjects.objectAtIndex(i));
			}
			Object[] insertedAndDeleted = _deleted.toArray();
			for (int i = 0; i < insertedAndDeleted.length; i++) {
				forgetObject((EOEnterpriseObject) insertedAndDeleted[i]);
			}
			_inserted.clear();
			_updated.clear();
			_deleted.clear();
			for (int i = 0; i < insertedObjects.count() + updatedObjects.count(); i++) {
				EOGenericRecord object = (EOGenericRecord) (i < insertedObjects.count() ? insertedObjects.objectAtIndex(i)
						: updatedObjects.objectAtIndex(i - insertedObjects.count()));
				NSArray keys = object._values.allKeys();
				for (int k = 0; k < keys.count(); k++) {
					Object value = object._values.objectForKey(keys.objectAtIndex(k));
					if (value instanceof NSArray) {
						_committedToManySnapshots(object).setObjectForKey(((NSArray) value).immutableClone(), keys.objectAtIndex(k));
					}
				}
			}

			if (changedIDs.count() > 0) {
				NSNotificationCenter.defaultCenter().postNotification("EOGlobalIDChangedNotification", null, changedIDs);
			}
			NSMutableDictionary userInfo = new NSMutableDictionary();
			userInfo.setObjectForKey(insertedObjects, "inserted");
			userInfo.setObjectForKey(updatedObjects, "updated");
			userInfo.setObjectForKey(deletedObjects, "deleted");
			NSNotificationCenter.defaultCenter().postNotification(EditingContextDidSaveChangesNotification, this, userInfo);
			coordinator._editingContextDidSave(this, insertedIDs, updatedIDs, deletedIDs);
		} finally {
			coordinator.unlock();
		}
	}

	/** Drops the unsaved changes: inserted objects are forgotten, updated and deleted ones take their saved values again. */
	public void revert() {
		Object[] inserted = _inserted.toArray();
		for (int i = 0; i < inserted.length; i++) {
			forgetObject((EOEnterpriseObject) inserted[i]);
			((EOGenericRecord) inserted[i])._editingContext = null;
		}
		LinkedHashSet changed = new LinkedHashSet(_updated);
		changed.addAll(_deleted);
		_updated.clear();
		_deleted.clear();
		for (Iterator it = changed.iterator(); it.hasNext();) {
			EOEnterpriseObject object = (EOEnterpriseObject) it.next();
			EOGlobalID gid = globalIDForObject(object);
			_initializeObject(object, rootObjectStore().objectStoreForGlobalID(gid)._classPropertySnapshot(gid));
		}
	}

	private Object[] _insertedAndUpdatedNotDeleted() {
		ArrayList objects = _without(_inserted, _deleted);
		objects.addAll(_updated);
		return objects.toArray();
	}

	/** The objects a save writes: inserted (not deleted), updated, and deleted (saved before). */
	public NSArray _objectsToInsert() {
		return new NSArray(_without(_inserted, _deleted).toArray());
	}

	public NSArray _objectsToDelete() {
		return new NSArray(_without(_deleted, _inserted).toArray());
	}

	/** The objects of the first set that are not in the second, in order. */
	private static ArrayList _without(LinkedHashSet objects, LinkedHashSet excluded) {
		ArrayList result = new ArrayList();
		for (Iterator it = objects.iterator(); it.hasNext();) {
			Object object = it.next();
			if (!excluded.contains(object)) {
				result.add(object);
			}
		}
		return result;
	}

	/** Records an object the save itself changed (a foreign key moved), so it is written and announced. */
	public void _addUpdatedObject(EOEnterpriseObject object) {
		objectWillChange(object);
	}

	@Override
	public String toString() {
		return "<EOEditingContext " + Integer.toHexString(System.identityHashCode(this)) + ">";
	}
}
