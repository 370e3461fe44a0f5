// Stand-in for WebObjects 5's com.webobjects.eoaccess.EOAccessGenericFaultHandler: a fault handler of the access layer, chained for batch faulting.
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFaultHandler;

public abstract class EOAccessGenericFaultHandler extends EOFaultHandler {

	private final EOEditingContext _editingContext;

	protected EOAccessGenericFaultHandler(EOEditingContext editingContext) {
		_editingContext = editingContext;
	}

	public EOEditingContext editingContext() {
		return _editingContext;
	}

	/** The next handler of the batch; this stand-in fires each fault alone, so there is none. */
	public EOAccessGenericFaultHandler next() {
		return null;
	}

	public EOAccessGenericFaultHandler previous() {
		return null;
	}
}
