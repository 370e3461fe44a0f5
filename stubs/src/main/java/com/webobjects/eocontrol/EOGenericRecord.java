// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOGenericRecord: an enterprise object keeping its properties in a dictionary.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSValidation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the interface directly instead of extending EOCustomObject as the WebObjects class
 * does, so it inherits none of that class's default behaviour.
 */
public class EOGenericRecord implements EOEnterpriseObject {

	EOClassDescription _classDescription;
	EOEditingContext _editingContext;
	/** Property values by key; null values are absent. Relationships are present once resolved or set. */
	NSMutableDictionary _values = new NSMutableDictionary();
	/** The global ID while this object is a fault whose row has not been read. */
	EOGlobalID _faultGlobalID;

	private static final Map _accessors = new HashMap();
	private static final Object NoMethod = new Object();

	/**
	 * Only a no-argument constructor exists here; WebObjects also offers one taking an
	 * EOClassDescription.
	 */
	public EOGenericRecord() {
	}

	public EOEditingContext editingContext() {
		return _editingContext;
	}

	public EOClassDescription classDescription() {
		return _classDescription;
	}

	public EOClassDescription classDescriptionForDestinationKey(String key) {
		return _classDescription.classDescriptionForDestinationKey(key);
	}

	public String entityName() {
		return _classDescription.entityName();
	}

	/**
	 * Does nothing in this stub, whereas in WebObjects these awake methods hand the object to its
	 * class description's awakeObjectFromInsertion and awakeObjectFromFetch.
	 */
	public void awakeFromInsertion(EOEditingContext editingContext) {
	}

	public void awakeFromFetch(EOEditingContext editingContext) {
	}

	// Faulting

	public EOFaultHandler faultHandler() {
		// Always null in this stub, even while isFault() is true; in WebObjects a fault answers
		// its handler until it is fired.
		return null;
	}

	public boolean isFault() {
		return _faultGlobalID != null;
	}

	public void willRead() {
		if (_faultGlobalID != null && _editingContext != null) {
			_editingContext._fireFault(this, _faultGlobalID);
		}
	}

	/**
	 * Tells only this record's own editing context, directly, rather than going through
	 * EOObserverCenter as WebObjects does, so no other observer hears of the change.
	 */
	public void willChange() {
		willRead();
		if (_editingContext != null) {
			_editingContext.objectWillChange(this);
		}
	}

	// Stored values

	public Object storedValueForKey(String key) {
		willRead();
		Object value = _values.objectForKey(key);
		if (value == null) {
			if (_classDescription._isRelationshipKey(key)) {
				if (_editingContext != null) {
					value = _editingContext._valueForRelationship(this, key);
					_setResolvedValue(key, value);
				}
			} else if (!_classDescription._hasProperty(key)) {
				throw new NSKeyValueCoding.UnknownKeyException("No property '" + key + "' on entity " + entityName());
			} else if (_editingContext != null && !_classDescription.attributeKeys().containsObject(key)) {
				value = _editingContext._snapshotValueForKey(this, key);
			}
		}
		return (value == NSKeyValueCoding.NullValue) ? null : value;
	}

	public void takeStoredValueForKey(Object value, String key) {
		if (!_classDescription._hasProperty(key)) {
			throw new NSKeyValueCoding.UnknownKeyException("No property '" + key + "' on entity " + entityName());
		}
		willChange();
		if (value == NSKeyValueCoding.NullValue) {
			value = null;
		}
		if (value instanceof NSArray) {
			value = new NSMutableArray((NSArray) value);
		}
		_setResolvedValue(key, value);
	}

	/** Sets a value without recording a change; a relationship set to null is kept as resolved (NullValue). */
	void _setResolvedValue(String key, Object value) {
		if (value == null) {
			if (_classDescription._isRelationshipKey(key)) {
				_values.setObjectForKey(NSKeyValueCoding.NullValue, key);
			} else {
				_values.removeObjectForKey(key);
			}
		} else {
			_values.setObjectForKey(value, key);
		}
	}

	// Key-value coding: accessor methods first, then the stored properties

	public Object valueForKey(String key) {
		Method method = _accessor(getClass(), key, false);
		if (method != null) {
			return _invoke(method, null);
		}
		return storedValueForKey(key);
	}

	public void takeValueForKey(Object value, String key) {
		if (value == NSKeyValueCoding.NullValue) {
			value = null;
		}
		Method method = _accessor(getClass(), key, true);
		if (method != null) {
			Class type = method.getParameterTypes()[0];
			if (type.isPrimitive() && value == null) {
				throw new IllegalArgumentException("Can't set key '" + key + "' of " + entityName() + " to null");
			}
			_invoke(method, new Object[] { value });
		} else {
			takeStoredValueForKey(value, key);
		}
	}

	public Object valueForKeyPath(String keyPath) {
		Object value = this;
		String[] keys = keyPath.split("\\.");
		for (int i = 0; i < keys.length && value != null; i++) {
			value = NSKeyValueCoding.Utility.valueForKey(value, keys[i]);
		}
		return (value == NSKeyValueCoding.NullValue) ? null : value;
	}

	public void takeValueForKeyPath(Object value, String keyPath) {
		int index = keyPath.lastIndexOf('.');
		if (index < 0) {
			takeValueForKey(value, keyPath);
		} else {
			Object target = valueForKeyPath(keyPath.substring(0, index));
			if (target != null) {
				NSKeyValueCoding.Utility.takeValueForKey(target, value, keyPath.substring(index + 1));
			}
		}
	}

	public void takeValuesFromDictionary(NSDictionary dictionary) {
		Enumeration keys = dictionary.keyEnumerator();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			takeValueForKey(dictionary.objectForKey(key), key);
		}
	}

	public void updateFromSnapshot(NSDictionary snapshot) {
		Enumeration keys = snapshot.keyEnumerator();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			takeStoredValueForKey(snapshot.objectForKey(key), key);
		}
	}

	private static Method _accessor(Class aClass, String key, boolean setter) {
		String cacheKey = aClass.getName() + (setter ? "#set#" : "#get#") + key;
		synchronized (_accessors) {
			Object cached = _accessors.get(cacheKey);
			if (cached == null) {
				cached = _findAccessor(aClass, key, setter);
				_accessors.put(cacheKey, cached == null ? NoMethod : cached);
			}
			return (cached == NoMethod) ? null : (Method) cached;
		}
	}

	private static Method _findAccessor(Class aClass, String key, boolean setter) {
		if (key.length() == 0) {
			return null;
		}
		String capitalized = Character.toUpperCase(key.charAt(0)) + key.substring(1);
		String[] names = setter ? new String[] { "set" + capitalized, "_set" + capitalized }
				: new String[] { key, "get" + capitalized, "is" + capitalized, "_" + key };
		for (int n = 0; n < names.length; n++) {
			for (Class c = aClass; c != null && c != EOGenericRecord.class; c = c.getSuperclass()) {
				Method[] methods = c.getDeclaredMethods();
				for (int i = 0; i < methods.length; i++) {
					Method m = methods[i];
					if (m.getName().equals(names[n]) && !java.lang.reflect.Modifier.isStatic(m.getModifiers())
							&& m.getParameterTypes().length == (setter ? 1 : 0)
							&& (setter || m.getReturnType() != Void.TYPE)) {
						m.setAccessible(true);
						return m;
					}
				}
			}
		}
		if (!setter) {
			// the record's own accessors that name a property
			if ("entityName".equals(key) || "editingContext".equals(key) || "classDescription".equals(key)) {
				try {
					return EOGenericRecord.class.getMethod(key);
				} catch (NoSuchMethodException e) {
					return null;
				}
			}
		}
		return null;
	}

	private Object _invoke(Method method, Object[] args) {
		try {
			Object value = method.invoke(this, args);
			return value;
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			com.webobjects.foundation.NSForwardException._throwIfUnchecked(t);
			throw new com.webobjects.foundation.NSForwardException(t, "Exception in " + method.getName());
		} catch (IllegalAccessException e) {
			throw new com.webobjects.foundation.NSForwardException(e, "Can't call " + method.getName());
		}
	}

	// Relationships

	public void includeObjectIntoPropertyWithKey(Object object, String key) {
		NSArray current = (NSArray) storedValueForKey(key);
		if (current != null && current.indexOfIdenticalObject(object) >= 0) {
			return;
		}
		NSMutableArray array = (current == null) ? new NSMutableArray() : new NSMutableArray(current);
		array.addObject(object);
		willChange();
		_setResolvedValue(key, array);
	}

	public void excludeObjectFromPropertyWithKey(Object object, String key) {
		NSArray current = (NSArray) storedValueForKey(key);
		int index = (current == null) ? -1 : current.indexOfIdenticalObject(object);
		if (index < 0) {
			return;
		}
		NSMutableArray array = new NSMutableArray(current);
		array.removeObjectAtIndex(index);
		willChange();
		_setResolvedValue(key, array);
	}

	public void addObjectToPropertyWithKey(Object object, String key) {
		if (_classDescription._isToManyKey(key)) {
			includeObjectIntoPropertyWithKey(object, key);
		} else {
			takeValueForKey(object, key);
		}
	}

	public void removeObjectFromPropertyWithKey(Object object, String key) {
		if (_classDescription._isToManyKey(key)) {
			excludeObjectFromPropertyWithKey(object, key);
		} else if (storedValueForKey(key) == object) {
			takeValueForKey(null, key);
		}
	}

	public void addObjectToBothSidesOfRelationshipWithKey(EORelationshipManipulation object, String key) {
		String inverse = _classDescription.inverseForRelationshipKey(key);
		if (!_classDescription._isToManyKey(key)) {
			Object old = storedValueForKey(key);
			if (old == object) {
				return;
			}
			if (old != null && inverse != null) {
				((EORelationshipManipulation) old).removeObjectFromPropertyWithKey(this, inverse);
			}
		}
		addObjectToPropertyWithKey(object, key);
		if (inverse != null && object != null) {
			EOEnterpriseObject other = (EOEnterpriseObject) object;
			if (!other.classDescription()._isToManyKey(inverse)) {
				Object old = other.storedValueForKey(inverse);
				if (old != null && old != this) {
					((EORelationshipManipulation) old).removeObjectFromPropertyWithKey(other, key);
				}
			}
			other.addObjectToPropertyWithKey(this, inverse);
		}
	}

	public void removeObjectFromBothSidesOfRelationshipWithKey(EORelationshipManipulation object, String key) {
		removeObjectFromPropertyWithKey(object, key);
		String inverse = _classDescription.inverseForRelationshipKey(key);
		if (inverse != null && object != null) {
			object.removeObjectFromPropertyWithKey(this, inverse);
		}
	}

	public void propagateDeleteWithEditingContext(EOEditingContext editingContext) {
		_classDescription.propagateDeleteForObject(this, editingContext);
	}

	public void validateForSave() throws NSValidation.ValidationException {
		// Asks only the class description; the WebObjects implementation also runs
		// validateValueForKey on each of the object's properties.
		_classDescription.validateObjectForSave(this);
	}

	public void validateForDelete() throws NSValidation.ValidationException {
		_classDescription.validateObjectForDelete(this);
	}

	@Override
	public String toString() {
		String name = (_classDescription == null) ? "?" : entityName();
		EOGlobalID gid = (_editingContext == null) ? null : _editingContext.globalIDForObject(this);
		return "<" + getClass().getName() + " " + name + " " + (gid == null ? "" : gid.toString()) + (isFault() ? " (fault)" : "") + ">";
	}
}
