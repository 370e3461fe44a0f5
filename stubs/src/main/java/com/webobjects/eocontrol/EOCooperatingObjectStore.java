// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOCooperatingObjectStore: an object store working under a coordinator.
package com.webobjects.eocontrol;

public abstract class EOCooperatingObjectStore extends EOObjectStore {

	public abstract EOObjectStoreCoordinator coordinator();

	/** Saves the changes of the editing context that belong to this store; answers the permanent global IDs by temporary one. */
	public abstract java.util.Map _saveChangesInEditingContext(EOEditingContext editingContext);

	/** Fills a fault from its row, or throws IllegalStateException when the row is missing. */
	public abstract void _fireFault(EOEnterpriseObject object, EOGlobalID globalID, EOEditingContext editingContext);

	/** The destination of a to-one or to-many relationship of an object. */
	public abstract Object _valueForRelationship(EOEnterpriseObject object, String key, EOEditingContext editingContext);

	/** The values of the class-property attributes in the current snapshot row of a global ID. */
	public abstract com.webobjects.foundation.NSDictionary _classPropertySnapshot(EOGlobalID globalID);

	/** The current snapshot row of a global ID, or null. */
	public abstract com.webobjects.foundation.NSDictionary _snapshotForGlobalID(EOGlobalID globalID);
}
