// Stand-in for WebObjects 5's com.webobjects.eoaccess.EOEntityClassDescription: the class description an entity gives its objects.
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOGenericRecord;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSValidation;

import java.util.IdentityHashMap;

public class EOEntityClassDescription extends EOClassDescription {

	private static final IdentityHashMap _descriptions = new IdentityHashMap();

	private final EOEntity _entity;

	public EOEntityClassDescription(EOEntity entity) {
		_entity = entity;
	}

	public static synchronized EOClassDescription _classDescriptionForEntityName(String entityName) {
		EOEntity entity = EOModelGroup.defaultGroup().entityNamed(entityName);
		if (entity == null) {
			return null;
		}
		EOClassDescription description = (EOClassDescription) _descriptions.get(entity);
		if (description == null) {
			description = new EOEntityClassDescription(entity);
			_descriptions.put(entity, description);
		}
		return description;
	}

	public String entityName() {
		return _entity.name();
	}

	public EOEnterpriseObject createInstanceWithEditingContext(EOEditingContext editingContext, EOGlobalID globalID) {
		String className = _entity.className();
		try {
			Class instanceClass = (className == null || "EOGenericRecord".equals(className)) ? EOGenericRecord.class : Class.forName(className);
			// The cast accepts only EOGenericRecord and its subclasses. In WebObjects, an entity
			// class that extends EOCustomObject directly is also instantiated, but here it fails
			// and is reported through NSForwardException.
			EOGenericRecord object = (EOGenericRecord) instanceClass.getDeclaredConstructor().newInstance();
			_setClassDescriptionOfObject(object, this);
			return object;
		} catch (Exception e) {
			throw new NSForwardException(e, "Unable to create an instance of " + className + " for entity " + _entity.name());
		}
	}

	public EOClassDescription classDescriptionForDestinationKey(String key) {
		EORelationship relationship = _entity.relationshipNamed(key);
		return (relationship == null) ? null : _classDescriptionForEntityName(relationship.destinationEntity().name());
	}

	private NSArray _classPropertyNames(int kind) {
		NSMutableArray names = new NSMutableArray();
		NSArray properties = _entity.classProperties();
		for (int i = 0; i < properties.count(); i++) {
			Object property = properties.objectAtIndex(i);
			if (kind == 0 && property instanceof EOAttribute) {
				names.addObject(((EOAttribute) property).name());
			} else if (kind > 0 && property instanceof EORelationship && ((EORelationship) property).isToMany() == (kind == 2)) {
				names.addObject(((EORelationship) property).name());
			}
		}
		return names;
	}

	public NSArray attributeKeys() {
		return _classPropertyNames(0);
	}

	public NSArray toOneRelationshipKeys() {
		return _classPropertyNames(1);
	}

	public NSArray toManyRelationshipKeys() {
		return _classPropertyNames(2);
	}

	public boolean _hasProperty(String key) {
		return _entity.attributeNamed(key) != null || _entity.relationshipNamed(key) != null;
	}

	public boolean _isRelationshipKey(String key) {
		return _entity.relationshipNamed(key) != null;
	}

	public boolean _isToManyKey(String key) {
		EORelationship relationship = _entity.relationshipNamed(key);
		return relationship != null && relationship.isToMany();
	}

	public String inverseForRelationshipKey(String key) {
		EORelationship relationship = _entity.relationshipNamed(key);
		EORelationship inverse = (relationship == null) ? null : relationship.inverseRelationship();
		return (inverse == null) ? null : inverse.name();
	}

	public int deleteRuleForRelationshipKey(String key) {
		return _entity.relationshipNamed(key).deleteRule();
	}

	public boolean ownsDestinationObjectsForRelationshipKey(String key) {
		return _entity.relationshipNamed(key).ownsDestination();
	}

	/** Each class-property attribute that may not be null has a value. */
	public void validateObjectForSave(EOEnterpriseObject object) {
		NSArray keys = attributeKeys();
		for (int i = 0; i < keys.count(); i++) {
			String key = (String) keys.objectAtIndex(i);
			EOAttribute attribute = _entity.attributeNamed(key);
			if (!attribute.allowsNull() && object.storedValueForKey(key) == null
					&& !_entity.primaryKeyAttributeNames().containsObject(key)) {
				throw new NSValidation.ValidationException("The " + key + " property of " + entityName() + " must have a value");
			}
		}
	}

	/** A relationship with the Deny rule must be empty. */
	public void validateObjectForDelete(EOEnterpriseObject object) {
		NSArray keys = toOneRelationshipKeys().arrayByAddingObjectsFromArray(toManyRelationshipKeys());
		for (int i = 0; i < keys.count(); i++) {
			String key = (String) keys.objectAtIndex(i);
			if (deleteRuleForRelationshipKey(key) == DeleteRuleDeny) {
				Object value = object.storedValueForKey(key);
				if (value != null && !(value instanceof NSArray && ((NSArray) value).count() == 0)) {
					throw new NSValidation.ValidationException("The " + key + " relationship of " + entityName() + " denies the delete");
				}
			}
		}
	}

	@Override
	public String toString() {
		return "<EOEntityClassDescription " + entityName() + ">";
	}
}
