// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOObjectStoreCoordinator: the root store, handing work to each model's database context.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNotificationCenter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class EOObjectStoreCoordinator extends EOObjectStore {

	public static final String ObjectsChangedInStoreNotification = "EOObjectsChangedInStoreNotification";

	private static EOObjectStoreCoordinator _defaultCoordinator;

	private final ReentrantLock _lock = new ReentrantLock();
	private final ArrayList _editingContexts = new ArrayList();

	public static synchronized EOObjectStoreCoordinator defaultCoordinator() {
		if (_defaultCoordinator == null) {
			_defaultCoordinator = new EOObjectStoreCoordinator();
		}
		return _defaultCoordinator;
	}

	public void lock() {
		_lock.lock();
	}

	public void unlock() {
		_lock.unlock();
	}

	/** The database context that owns the objects of the global ID's entity. */
	public EOCooperatingObjectStore objectStoreForGlobalID(EOGlobalID globalID) {
		return _objectStoreForEntityNamed(((EOKeyGlobalID) globalID).entityName());
	}

	public EOCooperatingObjectStore _objectStoreForEntityNamed(String entityName) {
		return com.webobjects.eoaccess.EODatabaseContext._databaseContextForEntityNamed(this, entityName);
	}

	public NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification, EOEditingContext editingContext) {
		lock();
		try {
			return _objectStoreForEntityNamed(fetchSpecification.entityName()).objectsWithFetchSpecification(fetchSpecification, editingContext);
		} finally {
			unlock();
		}
	}

	/** Saves through the database context of each model that holds a changed object. */
	Map _saveChangesInEditingContext(EOEditingContext editingContext) {
		ArrayList stores = new ArrayList();
		NSArray objects = editingContext._objectsToInsert().arrayByAddingObjectsFromArray(editingContext.updatedObjects())
				.arrayByAddingObjectsFromArray(editingContext._objectsToDelete());
		for (int i = 0; i < objects.count(); i++) {
			EOCooperatingObjectStore store = _objectStoreForEntityNamed(((EOEnterpriseObject) objects.objectAtIndex(i)).entityName());
			if (!stores.contains(store)) {
				stores.add(store);
			}
		}
		HashMap globalIDs = new HashMap();
		// Each store saves in turn, with no rollback shared across stores. WebObjects prepares,
		// records and performs changes in every store, then commits them all, and rolls all of
		// them back on failure.
		for (int i = 0; i < stores.size(); i++) {
			globalIDs.putAll(((EOCooperatingObjectStore) stores.get(i))._saveChangesInEditingContext(editingContext));
		}
		return globalIDs;
	}

	void _registerEditingContext(EOEditingContext editingContext) {
		synchronized (_editingContexts) {
			_editingContexts.add(new WeakReference(editingContext));
		}
	}

	void _unregisterEditingContext(EOEditingContext editingContext) {
		synchronized (_editingContexts) {
			for (Iterator it = _editingContexts.iterator(); it.hasNext();) {
				Object ec = ((WeakReference) it.next()).get();
				if (ec == null || ec == editingContext) {
					it.remove();
				}
			}
		}
	}

	/**
	 * After a save, the other editing contexts take the saved rows of their unchanged objects, forget deleted
	 * objects, and read again the relationships that lead to the entities that gained or lost rows; then
	 * EOObjectsChangedInStoreNotification is posted with the global IDs.
	 */
	void _editingContextDidSave(EOEditingContext saver, NSArray inserted, NSArray updated, NSArray deleted) {
		Set entityNames = new HashSet();
		NSArray changed = inserted.arrayByAddingObjectsFromArray(deleted).arrayByAddingObjectsFromArray(updated);
		for (int i = 0; i < changed.count(); i++) {
			com.webobjects.eoaccess.EOEntity entity = com.webobjects.eoaccess.EOModelGroup.defaultGroup()
					.entityNamed(((EOKeyGlobalID) changed.objectAtIndex(i)).entityName());
			for (; entity != null; entity = entity.parentEntity()) {
				entityNames.add(entity.name());
			}
		}
		Object[] contexts;
		synchronized (_editingContexts) {
			contexts = _editingContexts.toArray();
		}
		for (int c = 0; c < contexts.length; c++) {
			EOEditingContext ec = (EOEditingContext) ((WeakReference) contexts[c]).get();
			if (ec == null) {
				continue;
			}
			if (ec != saver) {
				for (int i = 0; i < deleted.count(); i++) {
					EOEnterpriseObject object = (EOEnterpriseObject) ec._objectsByGlobalIDOnly((EOGlobalID) deleted.objectAtIndex(i));
					if (object != null) {
						ec.forgetObject(object);
					}
				}
				for (int i = 0; i < updated.count(); i++) {
					EOGlobalID gid = (EOGlobalID) updated.objectAtIndex(i);
					EOGenericRecord object = (EOGenericRecord) ec._objectsByGlobalIDOnly(gid);
					if (object != null && object._faultGlobalID == null && !ec.updatedObjects().containsObject(object)) {
						ec._initializeObject(object, _objectStoreForEntityNamed(((EOKeyGlobalID) gid).entityName())._classPropertySnapshot(gid));
					}
				}
			}
			NSArray registered = ec.registeredObjects();
			for (int i = 0; i < registered.count(); i++) {
				ec._unloadRelationships((EOGenericRecord) registered.objectAtIndex(i), entityNames);
			}
		}
		NSMutableDictionary userInfo = new NSMutableDictionary();
		userInfo.setObjectForKey(inserted, "inserted");
		userInfo.setObjectForKey(updated, "updated");
		userInfo.setObjectForKey(deleted, "deleted");
		userInfo.setObjectForKey(NSArray.EmptyArray, "invalidated");
		NSNotificationCenter.defaultCenter().postNotification(ObjectsChangedInStoreNotification, this, userInfo);
	}
}
