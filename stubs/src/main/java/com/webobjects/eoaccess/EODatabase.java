// Stand-in for WebObjects 5's com.webobjects.eoaccess.EODatabase: the rows last read or written, shared by the database contexts of a model.
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.util.HashMap;

public class EODatabase {

	private final EOModel _model;
	private final NSMutableArray _registeredContexts = new NSMutableArray();
	private final HashMap _snapshots = new HashMap();
	private final HashMap _snapshotCounts = new HashMap();

	public EODatabase(EOModel model) {
		_model = model;
	}

	public EOAdaptor adaptor() {
		return EOAdaptor.adaptorWithModel(_model);
	}

	public NSArray registeredContexts() {
		return _registeredContexts;
	}

	void _registerContext(EODatabaseContext context) {
		_registeredContexts.addObject(context);
	}

	public synchronized NSDictionary snapshotForGlobalID(EOGlobalID globalID) {
		return (NSDictionary) _snapshots.get(globalID);
	}

	public synchronized void recordSnapshotForGlobalID(NSDictionary snapshot, EOGlobalID globalID) {
		_snapshots.put(globalID, snapshot.immutableClone());
	}

	public synchronized void forgetSnapshotForGlobalID(EOGlobalID globalID) {
		_snapshots.remove(globalID);
		_snapshotCounts.remove(globalID);
	}

	public synchronized void incrementSnapshotCountForGlobalID(EOGlobalID globalID) {
		Integer count = (Integer) _snapshotCounts.get(globalID);
		_snapshotCounts.put(globalID, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
	}

	public synchronized void decrementSnapshotCountForGlobalID(EOGlobalID globalID) {
		Integer count = (Integer) _snapshotCounts.get(globalID);
		// When the count falls to zero only the count is removed and the snapshot stays, whereas
		// WebObjects drops the snapshot itself once nothing counts it.
		if (count == null || count.intValue() <= 1) {
			_snapshotCounts.remove(globalID);
		} else {
			_snapshotCounts.put(globalID, Integer.valueOf(count.intValue() - 1));
		}
	}
}
