// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOObjectStore: a source of enterprise objects.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;

/**
 * This stub declares only fetching and locking, while WebObjects' EOObjectStore also declares
 * faulting, saving and invalidation methods.
 */
public abstract class EOObjectStore {

	public abstract NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification, EOEditingContext editingContext);

	public abstract void lock();

	public abstract void unlock();
}
