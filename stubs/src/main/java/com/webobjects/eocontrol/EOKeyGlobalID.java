// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOKeyGlobalID: an entity name and primary-key values, equal by value.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSCoder;
import com.webobjects.foundation.NSCoding;

import java.util.Arrays;

public class EOKeyGlobalID extends EOGlobalID implements NSCoding {

	private final String _entityName;
	private final Object[] _values;

	protected EOKeyGlobalID(String entityName, Object[] values) {
		_entityName = entityName;
		_values = (Object[]) values.clone();
	}

	/**
	 * Builds an EOKeyGlobalID itself; in WebObjects the class is abstract and this factory returns
	 * an instance of a concrete private subclass.
	 */
	public static EOKeyGlobalID globalIDWithEntityName(String entityName, Object[] values) {
		return new EOKeyGlobalID(entityName, values);
	}

	public String entityName() {
		return _entityName;
	}

	public NSArray keyValuesArray() {
		return new NSArray(_values);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof EOKeyGlobalID)) {
			return false;
		}
		EOKeyGlobalID gid = (EOKeyGlobalID) other;
		return _entityName.equals(gid._entityName) && Arrays.equals(_values, gid._values);
	}

	@Override
	public int hashCode() {
		return _entityName.hashCode() ^ Arrays.hashCode(_values);
	}

	public Class classForCoder() {
		return EOKeyGlobalID.class;
	}

	public void encodeWithCoder(NSCoder coder) {
		coder.encodeObject(_entityName);
		coder.encodeObjects(_values);
	}

	@Override
	public String toString() {
		return "_EOKeyGlobalID[" + _entityName + " " + Arrays.asList(_values) + "]";
	}
}
