package com.brimevo.base;

import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSTimestamp;

/**
 * The link record between a taggable resource and one of its tags (the
 * destination of the resource's "resourceTags"), with the date it was added.
 */
public class WHResourceTag extends WHEnterpriseObject {

	/**
	 * Sets the tag, and queues the cache invalidation of the tag for the next
	 * save of this (already inserted) record's editing context.
	 */
	public void setTag(WHTag tag) {
		takeStoredValueForKey(tag, "tag");
		// With a null tag, or no editing context to queue in, nothing is queued, so a record that
		// is not yet inserted triggers no invalidation.
		if (tag != null && editingContext() != null) {
			WHEnterpriseObject.enqueueInvalidateCacheNotification(editingContext(), this, tag);
		}
	}

	/**
	 * Sets only this side: the caller adds the record to the resource's "resourceTags".
	 */
	public void setResource(EOEnterpriseObject resource) {
		takeStoredValueForKey(resource, "resource");
	}

	public void setDateAdded(NSTimestamp dateAdded) {
		takeStoredValueForKey(dateAdded, "dateAdded");
	}
}
