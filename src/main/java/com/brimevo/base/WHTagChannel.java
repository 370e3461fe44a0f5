package com.brimevo.base;

import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * A channel that fetches resources by its tags (and its factory's) through a
 * WHTagDataSource it owns. The data source takes its settings from the channel,
 * which inherits them from its factory when it has none of its own.
 */
public class WHTagChannel extends WHComponentChannel implements WHTagFetcher, WHTaggable {

	private WHTagDataSource _dataSource;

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

	// Tag fetcher methods

	/**
	 * @return this channel's tags plus its factory's, each once
	 */
	public NSArray allRequiredTags() {
		// The clone lets the factory's tags be added without changing the array that tags()
		// returned.
		NSMutableArray tags = tags().mutableClone();
		WHChannelFactory factory = factory();
		// A factory that is null or not taggable contributes no tags.
		if (factory instanceof WHTaggable) {
			NSArray factoryTags = ((WHTaggable)factory).tags();
			for (int i = 0; i < factoryTags.count(); i++) {
				if (!tags.containsObject(factoryTags.objectAtIndex(i))) {
					tags.addObject(factoryTags.objectAtIndex(i));
				}
			}
		}
		return tags;
	}

	public NSArray allOptionalTags() {
		// There are no optional tags, so a resource must carry every required one.
		return NSArray.EmptyArray;
	}

	public boolean shouldIncludeStreamingResourcesInMainPresentation() {
		return inheritedBooleanValueForKey("includeInMainPresentation");
	}

	/**
	 * Returns the sorted resources of the data source this channel owns, created
	 * on first use (the channel must be saved by then).
	 */
	public NSArray sortedResources(String entityOrInterfaceName) {
		// The data source is created once per channel instance and kept, so its cached results
		// last between calls. It reads its settings back from this channel.
		if (_dataSource == null) {
			_dataSource = new WHTagDataSource(editingContext(), this);
		}
		return _dataSource.sortedResources(entityOrInterfaceName);
	}

	// Owner keys read by the data source

	public Integer cacheExpires() {
		return (Integer)inheritedValueForKey("cacheExpires");
	}

	public Integer fetchLimit() {
		return (Integer)inheritedValueForKey("fetchLimit");
	}

	public Integer sortBy() {
		return (Integer)inheritedValueForKey("sortBy");
	}

	public Integer freshLimit() {
		return (Integer)inheritedValueForKey("freshLimit");
	}

	public String keywordString() {
		return (String)inheritedValueForKey("keywordString");
	}

	public EOQualifier additionalQualifier() {
		// The channel has no qualifier of its own and inherits none from its factory.
		return null;
	}
}
