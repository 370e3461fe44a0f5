package com.brimevo.base;

import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.foundation.NSArray;

import java.util.Enumeration;

/**
 * The class of resource entities (such as WHStreamingResource): a taggable,
 * indexable EO.
 */
public class WHResource extends WHEnterpriseObject implements WHTaggable, WHIndexable {

	// Tagging methods

	public NSArray tags() {
		return WHTaggable.DefaultImplementation.tags(this);
	}

	public void setTags(NSArray tags) {
		WHTaggable.DefaultImplementation.setTags(this, tags);
	}

	public void addToTags(WHTag tag) {
		WHTaggable.DefaultImplementation.addToTags(this, tag);
	}

	public void removeFromTags(WHTag tag) {
		WHTaggable.DefaultImplementation.removeFromTags(this, tag);
	}

	// Indexing methods

	/**
	 * Joins the String values of the entity's class-property attributes, in the
	 * entity's order, with single spaces; null values are left out.
	 * @return the text to index, "" when there is none
	 */
	public String stringForIndexing() {
		// The attributes are read from the model, so a new String attribute is indexed without
		// changing this method.
		EOEntity entity = EOUtilities.modelGroup(editingContext()).entityNamed(entityName());
		NSArray classPropertyNames = entity.classPropertyNames();
		StringBuffer s = new StringBuffer();
		Enumeration enumerator = entity.attributes().objectEnumerator();
		while (enumerator.hasMoreElements()) {
			String anAttributeName = ((EOAttribute)enumerator.nextElement()).name();
			// Attributes that are not class properties are skipped.
			if (classPropertyNames.containsObject(anAttributeName)) {
				Object aValue = storedValueForKey(anAttributeName);
				// Numbers, dates and other values that are not Strings are left out of the index.
				if (aValue instanceof String) {
					if (s.length() > 0) {
						s.append(" ");
					}
					s.append((String)aValue);
				}
			}
		}
		return s.toString();
	}
}
