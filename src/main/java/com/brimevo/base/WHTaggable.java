package com.brimevo.base;

import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * An EO that can be tagged. Its tags are reached through the to-many
 * "resourceTags", whose WHResourceTag link records each hold one "tag".
 */
public interface WHTaggable extends EOEnterpriseObject {

	/** @return the WHTag EOs attached to this object, never null */
	public NSArray tags();

	/** Makes this object's set of tags equal to the given tags. */
	public void setTags(NSArray tags);

	/** Attaches a tag to this object, once. */
	public void addToTags(WHTag tag);

	/** Detaches a tag from this object. */
	public void removeFromTags(WHTag tag);

	public static class DefaultImplementation {

		/**
		 * Returns the tag of each link record in the object's "resourceTags", each tag once.
		 * @param resource the tagged object
		 * @return the WHTag EOs, never null
		 */
		public static NSArray tags(WHTaggable resource) {
			NSMutableArray tags = new NSMutableArray();
			// A null relationship is treated as having no links.
			NSArray resourceTags = (NSArray)resource.storedValueForKey("resourceTags");
			if (resourceTags != null) {
				for (int i = 0; i < resourceTags.count(); i++) {
					Object aTag = ((EOEnterpriseObject)resourceTags.objectAtIndex(i)).storedValueForKey("tag");
					// Two link records can hold the same tag; it is listed once.
					if (aTag != null && !tags.containsObject(aTag)) {
						tags.addObject(aTag);
					}
				}
			}
			return tags;
		}

		/**
		 * Removes the tags that are not listed and adds the listed ones that are missing.
		 * @param resource the tagged object
		 * @param tags the WHTag EOs the object should have
		 */
		public static void setTags(WHTaggable resource, NSArray tags) {
			// The current tags are gathered into a separate array before anything is removed, so
			// the removals do not disturb this loop.
			NSArray currentTags = tags(resource);
			for (int i = 0; i < currentTags.count(); i++) {
				WHTag aTag = (WHTag)currentTags.objectAtIndex(i);
				// A null tags array removes every tag.
				if (tags == null || !tags.containsObject(aTag)) {
					removeFromTags(resource, aTag);
				}
			}
			if (tags != null) {
				WHTag.addTags(resource, tags);
			}
		}

		public static void addToTags(WHTaggable resource, WHTag tag) {
			WHTag.addTag(resource, tag);
		}

		/**
		 * Removes and deletes the link records that attach the tag to the object, and
		 * queues the cache invalidation of the tag for the next save.
		 * @param resource the tagged object
		 * @param tag the tag to detach
		 */
		public static void removeFromTags(WHTaggable resource, WHTag tag) {
			EOEditingContext editingContext = resource.editingContext();
			NSArray resourceTags = (NSArray)resource.storedValueForKey("resourceTags");
			if (tag == null || resourceTags == null) {
				return;
			}
			// The tag must be in the resource's editing context for equals() to match the tags of
			// the link records there.
			if (tag.editingContext() != editingContext) {
				tag = (WHTag)EOUtilities.localInstanceOfObject(editingContext, tag);
			}
			boolean didRemove = false;
			// The loop runs over a copy because removing from both sides changes resourceTags.
			NSArray links = resourceTags.immutableClone();
			for (int i = 0; i < links.count(); i++) {
				EOEnterpriseObject aResourceTag = (EOEnterpriseObject)links.objectAtIndex(i);
				if (tag.equals(aResourceTag.storedValueForKey("tag"))) {
					resource.removeObjectFromBothSidesOfRelationshipWithKey(aResourceTag, "resourceTags");
					// The link is deleted as well as unlinked, so no orphaned link record is
					// saved.
					editingContext.deleteObject(aResourceTag);
					didRemove = true;
				}
			}
			// The notification is queued once however many links were removed, and not at all when
			// none matched.
			if (didRemove) {
				WHEnterpriseObject.enqueueInvalidateCacheNotification(editingContext, resource, tag);
			}
		}
	}
}
