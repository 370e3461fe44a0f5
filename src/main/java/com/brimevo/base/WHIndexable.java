package com.brimevo.base;

import com.webobjects.eocontrol.EOEnterpriseObject;

/**
 * An EO whose text is indexed by WHTextIndexer into its flattened to-many
 * "keywords"; its entity also has an "isIndexed" attribute.
 */
public interface WHIndexable extends EOEnterpriseObject {

	/** @return the full text to index, from the current attribute values; never null */
	public String stringForIndexing();
}
