// Stand-in for WebObjects 5's com.webobjects.eoaccess.EOAccessArrayFaultHandler: what a to-many fault fetches: a relationship of a source object.
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFaultHandler;
import com.webobjects.eocontrol.EOFaulting;
import com.webobjects.eocontrol.EOKeyGlobalID;
import com.webobjects.foundation.NSMutableArray;

public class EOAccessArrayFaultHandler extends EOAccessGenericFaultHandler {

	private final EOKeyGlobalID _sourceGlobalID;
	private final String _relationshipName;

	public EOAccessArrayFaultHandler(EOKeyGlobalID sourceGlobalID, String relationshipName, EOEditingContext editingContext) {
		super(editingContext);
		_sourceGlobalID = sourceGlobalID;
		_relationshipName = relationshipName;
	}

	public EOKeyGlobalID sourceGlobalID() {
		return _sourceGlobalID;
	}

	public String relationshipName() {
		return _relationshipName;
	}

	/** The array fault handed to the database context's delegate before the fetch. */
	static class _ArrayFault extends NSMutableArray implements EOFaulting {
		private final EOAccessArrayFaultHandler _handler;

		_ArrayFault(EOAccessArrayFaultHandler handler) {
			_handler = handler;
		}

		public EOFaultHandler faultHandler() {
			return _handler;
		}

		public boolean isFault() {
			return true;
		}

		public void willRead() {
		}
	}
}
