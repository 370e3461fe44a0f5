package com.brimevo.base;

import com.webobjects.foundation.NSArray;

/**
 * Something that fetches and caches resources. An EO that is a fetcher and
 * owns a data source answers the keys the data source inherits from it
 * ("cacheExpires", "fetchLimit", "sortOrderings", ...) through key-value coding.
 * Posting "WHFetcherShouldInvalidateCache" with the fetcher's global ID clears
 * its cached results.
 */
public interface WHFetcher {

	/**
	 * Returns the sorted array of this fetcher's EOs.
	 * @param entityOrInterfaceName - Either an entityName or interface name or "*".
	 * @return filtered, sorted array.
	 */
	public NSArray sortedResources(String entityOrInterfaceName);
}
