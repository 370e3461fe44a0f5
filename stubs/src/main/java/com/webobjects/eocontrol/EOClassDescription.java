// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOClassDescription: what an editing context knows of an entity's objects.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;

public abstract class EOClassDescription {

	public static final int DeleteRuleNullify = 0;
	public static final int DeleteRuleCascade = 1;
	public static final int DeleteRuleDeny = 2;
	public static final int DeleteRuleNoAction = 3;

	/** The class description of the named entity in the default model group, or null. */
	public static EOClassDescription classDescriptionForEntityName(String entityName) {
		// This stub looks the entity up directly; WebObjects first checks the class descriptions
		// registered for the name and posts ClassDescriptionNeededForEntityNameNotification when
		// none is found.
		return com.webobjects.eoaccess.EOEntityClassDescription._classDescriptionForEntityName(entityName);
	}

	/** Lets a class description made outside this package attach itself to a new object. */
	protected static void _setClassDescriptionOfObject(EOGenericRecord object, EOClassDescription classDescription) {
		object._classDescription = classDescription;
	}

	public abstract String entityName();

	public abstract EOEnterpriseObject createInstanceWithEditingContext(EOEditingContext editingContext, EOGlobalID globalID);

	public abstract EOClassDescription classDescriptionForDestinationKey(String key);

	public abstract NSArray attributeKeys();

	public abstract NSArray toOneRelationshipKeys();

	public abstract NSArray toManyRelationshipKeys();

	/** True for every attribute or relationship of the entity, class property or not. */
	public abstract boolean _hasProperty(String key);

	public abstract boolean _isToManyKey(String key);

	public abstract boolean _isRelationshipKey(String key);

	public abstract String inverseForRelationshipKey(String key);

	public abstract int deleteRuleForRelationshipKey(String key);

	public abstract boolean ownsDestinationObjectsForRelationshipKey(String key);

	public abstract void validateObjectForSave(EOEnterpriseObject object);

	public abstract void validateObjectForDelete(EOEnterpriseObject object);

	public void propagateDeleteForObject(EOEnterpriseObject object, EOEditingContext editingContext) {
		NSArray keys = toOneRelationshipKeys().arrayByAddingObjectsFromArray(toManyRelationshipKeys());
		for (int i = 0; i < keys.count(); i++) {
			String key = (String) keys.objectAtIndex(i);
			int rule = deleteRuleForRelationshipKey(key);
			if (ownsDestinationObjectsForRelationshipKey(key)) {
				rule = DeleteRuleCascade;
			}
			if (rule != DeleteRuleCascade && rule != DeleteRuleNullify) {
				continue;
			}
			Object value = object.storedValueForKey(key);
			NSArray destinations = (value instanceof NSArray) ? ((NSArray) value).immutableClone() : (value == null ? NSArray.EmptyArray : new NSArray(value));
			String inverse = inverseForRelationshipKey(key);
			for (int j = 0; j < destinations.count(); j++) {
				EOEnterpriseObject destination = (EOEnterpriseObject) destinations.objectAtIndex(j);
				if (rule == DeleteRuleCascade) {
					if (!editingContext.deletedObjects().containsObject(destination)) {
						editingContext.deleteObject(destination);
					}
				} else if (inverse != null && destination != object) {
					destination.removeObjectFromPropertyWithKey(object, inverse);
				}
			}
		}
	}
}
