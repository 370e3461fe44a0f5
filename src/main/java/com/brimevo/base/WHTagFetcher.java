package com.brimevo.base;

import com.webobjects.foundation.NSArray;

/**
 * A fetcher that fetches resources by tags. The tags are WHTag EOs with
 * permanent global IDs; the arrays are never null.
 */
public interface WHTagFetcher extends WHFetcher {

	/** @return the tags of which a resource needs any one */
	public NSArray allOptionalTags();

	/** @return the tags that a resource needs all of */
	public NSArray allRequiredTags();

	/** @return whether this fetcher's "WHStreamingResource" results join the user's main presentation */
	public boolean shouldIncludeStreamingResourcesInMainPresentation();
}
