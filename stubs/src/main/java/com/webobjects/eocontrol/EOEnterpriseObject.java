// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOEnterpriseObject: the protocol of objects managed by an editing context.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSValidation;

/**
 * Declares only part of the WebObjects interface: methods such as attributeKeys and snapshot are
 * absent here.
 */
public interface EOEnterpriseObject extends NSKeyValueCodingAdditions, EORelationshipManipulation, EOFaulting {

	public EOEditingContext editingContext();

	public EOClassDescription classDescription();

	public EOClassDescription classDescriptionForDestinationKey(String key);

	public String entityName();

	public void awakeFromInsertion(EOEditingContext editingContext);

	public void awakeFromFetch(EOEditingContext editingContext);

	public void propagateDeleteWithEditingContext(EOEditingContext editingContext);

	public Object storedValueForKey(String key);

	public void takeStoredValueForKey(Object value, String key);

	public void takeValuesFromDictionary(NSDictionary dictionary);

	public void updateFromSnapshot(NSDictionary snapshot);

	public void validateForSave() throws NSValidation.ValidationException;

	public void validateForDelete() throws NSValidation.ValidationException;

	public void willChange();
}
