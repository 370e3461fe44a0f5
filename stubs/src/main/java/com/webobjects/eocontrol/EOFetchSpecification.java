// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOFetchSpecification: what to fetch (entity, qualifier, orderings, options), and the model's named specs.
package com.webobjects.eocontrol;

import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.foundation.*;

public class EOFetchSpecification implements Cloneable {

	private String _entityName;
	private EOQualifier _qualifier;
	private NSArray _sortOrderings;
	private boolean _usesDistinct;
	private boolean _isDeep = true;
	private NSDictionary _hints = NSDictionary.EmptyDictionary;
	private int _fetchLimit;
	private NSArray _prefetchingRelationshipKeyPaths = NSArray.EmptyArray;
	private NSArray _rawRowKeyPaths;
	private boolean _refreshesRefetchedObjects;

	/**
	 * There is no no-argument constructor here, unlike the WebObjects class, so every spec starts
	 * with an entity name, a qualifier and sort orderings.
	 */
	public EOFetchSpecification(String entityName, EOQualifier qualifier, NSArray sortOrderings) {
		_entityName = entityName;
		_qualifier = qualifier;
		_sortOrderings = sortOrderings;
	}

	public EOFetchSpecification(String entityName, EOQualifier qualifier, NSArray sortOrderings, boolean usesDistinct, boolean isDeep, NSDictionary hints) {
		this(entityName, qualifier, sortOrderings);
		_usesDistinct = usesDistinct;
		_isDeep = isDeep;
		setHints(hints);
	}

	/** A copy of the spec the model defines under name on the entity, or null. */
	public static EOFetchSpecification fetchSpecificationNamed(String name, String entityName) {
		EOEntity entity = EOModelGroup.defaultGroup().entityNamed(entityName);
		EOFetchSpecification spec = entity == null ? null : entity.fetchSpecificationNamed(name);
		return spec == null ? null : (EOFetchSpecification) spec.clone();
	}

	/** A copy whose qualifier has its $variables replaced from bindings. */
	public EOFetchSpecification fetchSpecificationWithQualifierBindings(NSDictionary bindings) {
		EOFetchSpecification spec = (EOFetchSpecification) clone();
		if (_qualifier != null) {
			spec._qualifier = _qualifier.qualifierWithBindings(bindings, false);
		}
		return spec;
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String entityName() {
		return _entityName;
	}

	public void setEntityName(String entityName) {
		_entityName = entityName;
	}

	public EOQualifier qualifier() {
		return _qualifier;
	}

	public void setQualifier(EOQualifier qualifier) {
		_qualifier = qualifier;
	}

	public NSArray sortOrderings() {
		return _sortOrderings;
	}

	public void setSortOrderings(NSArray sortOrderings) {
		_sortOrderings = sortOrderings;
	}

	/**
	 * Distinct can be set only through the longer constructor: the setUsesDistinct method of the
	 * WebObjects class is absent.
	 */
	public boolean usesDistinct() {
		return _usesDistinct;
	}

	public boolean isDeep() {
		return _isDeep;
	}

	public void setIsDeep(boolean isDeep) {
		_isDeep = isDeep;
	}

	/** Never null. */
	public NSDictionary hints() {
		return _hints;
	}

	public void setHints(NSDictionary hints) {
		_hints = hints == null ? NSDictionary.EmptyDictionary : hints;
	}

	/** 0 means no limit. */
	public int fetchLimit() {
		return _fetchLimit;
	}

	public void setFetchLimit(int fetchLimit) {
		_fetchLimit = fetchLimit;
	}

	/** Never null. */
	public NSArray prefetchingRelationshipKeyPaths() {
		return _prefetchingRelationshipKeyPaths;
	}

	public void setPrefetchingRelationshipKeyPaths(NSArray keyPaths) {
		_prefetchingRelationshipKeyPaths = keyPaths == null ? NSArray.EmptyArray : keyPaths;
	}

	/** Null unless the fetch answers raw rows. */
	public NSArray rawRowKeyPaths() {
		return _rawRowKeyPaths;
	}

	/**
	 * Raw-row mode exists here only as a non-null key-path array; the fetchesRawRows and
	 * setFetchesRawRows methods of the WebObjects class are absent.
	 */
	public void setRawRowKeyPaths(NSArray keyPaths) {
		_rawRowKeyPaths = keyPaths;
	}

	public boolean refreshesRefetchedObjects() {
		return _refreshesRefetchedObjects;
	}

	public void setRefreshesRefetchedObjects(boolean refreshes) {
		_refreshesRefetchedObjects = refreshes;
	}

	public String toString() {
		return "<EOFetchSpecification entityName=" + _entityName + " qualifier=" + _qualifier + " sortOrderings=" + _sortOrderings
			+ " usesDistinct=" + _usesDistinct + " isDeep=" + _isDeep + " fetchLimit=" + _fetchLimit + " hints=" + _hints + ">";
	}
}
