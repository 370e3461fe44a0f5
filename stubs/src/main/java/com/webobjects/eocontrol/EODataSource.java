// Stand-in for WebObjects 5's com.webobjects.eocontrol.EODataSource: a supplier of objects to an interface.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;

public abstract class EODataSource {

	public EODataSource() {
	}

	public abstract Object createObject();

	public abstract void insertObject(Object object);

	public abstract void deleteObject(Object object);

	public abstract NSArray fetchObjects();

	public abstract EOEditingContext editingContext();

	public abstract EODataSource dataSourceQualifiedByKey(String key);

	public abstract void qualifyWithRelationshipKey(String key, Object sourceObject);
}
