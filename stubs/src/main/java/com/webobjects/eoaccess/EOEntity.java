// Stand-in for WebObjects 5's com.webobjects.eoaccess.EOEntity: a table (or part of one) of a model, with its attributes, relationships, sub-entities and named fetch specifications.
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOKeyGlobalID;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSSelector;

public class EOEntity {

	private String _name;
	private String _className;
	private String _externalName;
	private EOModel _model;
	private EOEntity _parent;
	private String _parentName;
	private NSMutableArray _subEntities = new NSMutableArray();
	private boolean _isAbstract;
	private EOQualifier _restrictingQualifier;
	private NSDictionary _userInfo;
	private NSMutableArray _attributes = new NSMutableArray();
	private NSMutableArray _relationships = new NSMutableArray();
	private NSMutableArray _primaryKeyAttributes = new NSMutableArray();
	private NSMutableArray _classProperties = new NSMutableArray();
	private NSMutableDictionary _fetchSpecifications = new NSMutableDictionary();
	private NSArray _sharedObjectFetchSpecificationNames;

	public EOEntity() {
	}

	/** Reads an entity from its EOModeler property list; owner is the model. Call awakeWithPropertyList afterwards. */
	public EOEntity(NSDictionary plist, Object owner) {
		_model = (EOModel) owner;
		_name = (String) plist.objectForKey("name");
		_className = (String) plist.objectForKey("className");
		_externalName = (String) plist.objectForKey("externalName");
		_parentName = (String) plist.objectForKey("parent");
		_isAbstract = _boolValue(plist.objectForKey("isAbstractEntity"));
		String restrictingQualifier = (String) plist.objectForKey("restrictingQualifier");
		if (restrictingQualifier != null && restrictingQualifier.trim().length() > 0) {
			_restrictingQualifier = EOQualifier.qualifierWithQualifierFormat(restrictingQualifier, null);
		}
		_userInfo = (NSDictionary) plist.objectForKey("userInfo");

		NSArray attributes = (NSArray) plist.objectForKey("attributes");
		for (int i = 0; attributes != null && i < attributes.count(); i++) {
			_attributes.addObject(new EOAttribute((NSDictionary) attributes.objectAtIndex(i), this));
		}
		NSArray relationships = (NSArray) plist.objectForKey("relationships");
		for (int i = 0; relationships != null && i < relationships.count(); i++) {
			_relationships.addObject(new EORelationship((NSDictionary) relationships.objectAtIndex(i), this));
		}
		NSArray keys = (NSArray) plist.objectForKey("primaryKeyAttributes");
		for (int i = 0; keys != null && i < keys.count(); i++) {
			EOAttribute attribute = attributeNamed((String) keys.objectAtIndex(i));
			if (attribute == null) {
				throw new IllegalArgumentException("Entity " + _name + ": primary key attribute " + keys.objectAtIndex(i) + " not found");
			}
			_primaryKeyAttributes.addObject(attribute);
		}
		NSArray classProperties = (NSArray) plist.objectForKey("classProperties");
		for (int i = 0; classProperties != null && i < classProperties.count(); i++) {
			Object property = _propertyNamed((String) classProperties.objectAtIndex(i));
			if (property == null) {
				throw new IllegalArgumentException("Entity " + _name + ": class property " + classProperties.objectAtIndex(i) + " not found");
			}
			_classProperties.addObject(property);
		}

		NSDictionary fetchSpecifications = (NSDictionary) plist.objectForKey("fetchSpecificationDictionary");
		if (fetchSpecifications != null) {
			NSArray names = fetchSpecifications.allKeys();
			for (int i = 0; i < names.count(); i++) {
				String fsName = (String) names.objectAtIndex(i);
				_fetchSpecifications.setObjectForKey(_fetchSpecificationFromPropertyList((NSDictionary) fetchSpecifications.objectForKey(fsName)), fsName);
			}
		}
		NSArray sharedNames = (NSArray) plist.objectForKey("sharedObjectFetchSpecificationNames");
		if (sharedNames != null && sharedNames.count() > 0) {
			_sharedObjectFetchSpecificationNames = sharedNames;
		}
	}

	/** Connects the entity to its parent and resolves its relationships, once the model's other entities exist. */
	public void awakeWithPropertyList(NSDictionary plist) {
		if (_parent == null && _parentName != null) {
			EOEntity parent = _entityNamedNearby(_parentName);
			if (parent != null) {
				parent.addSubEntity(this);
			}
		}
		for (int i = 0; i < _relationships.count(); i++) {
			((EORelationship) _relationships.objectAtIndex(i)).awakeWithPropertyList(null);
		}
	}

	public void encodeIntoPropertyList(NSMutableDictionary plist) {
		plist.setObjectForKey(_name, "name");
		if (_className != null) plist.setObjectForKey(_className, "className");
		if (_externalName != null) plist.setObjectForKey(_externalName, "externalName");
		EOEntity parent = parentEntity();
		if (parent != null) plist.setObjectForKey(parent.name(), "parent");
		if (_isAbstract) plist.setObjectForKey("Y", "isAbstractEntity");
		if (_restrictingQualifier != null) plist.setObjectForKey(_restrictingQualifier.toString(), "restrictingQualifier");
		if (_userInfo != null) plist.setObjectForKey(_userInfo, "userInfo");
		plist.setObjectForKey(primaryKeyAttributeNames(), "primaryKeyAttributes");
		plist.setObjectForKey(classPropertyNames(), "classProperties");
		NSMutableArray attributes = new NSMutableArray();
		for (int i = 0; i < _attributes.count(); i++) {
			NSMutableDictionary attributePlist = new NSMutableDictionary();
			((EOAttribute) _attributes.objectAtIndex(i)).encodeIntoPropertyList(attributePlist);
			attributes.addObject(attributePlist);
		}
		plist.setObjectForKey(attributes, "attributes");
		NSMutableArray relationships = new NSMutableArray();
		for (int i = 0; i < _relationships.count(); i++) {
			NSMutableDictionary relationshipPlist = new NSMutableDictionary();
			((EORelationship) _relationships.objectAtIndex(i)).encodeIntoPropertyList(relationshipPlist);
			relationships.addObject(relationshipPlist);
		}
		plist.setObjectForKey(relationships, "relationships");
		if (_fetchSpecifications.count() > 0) {
			NSMutableDictionary fetchSpecifications = new NSMutableDictionary();
			NSArray names = _fetchSpecifications.allKeys();
			for (int i = 0; i < names.count(); i++) {
				String fsName = (String) names.objectAtIndex(i);
				fetchSpecifications.setObjectForKey(_propertyListForFetchSpecification((EOFetchSpecification) _fetchSpecifications.objectForKey(fsName)), fsName);
			}
			plist.setObjectForKey(fetchSpecifications, "fetchSpecificationDictionary");
		}
		if (_sharedObjectFetchSpecificationNames != null) {
			plist.setObjectForKey(_sharedObjectFetchSpecificationNames, "sharedObjectFetchSpecificationNames");
		}
	}

	// ---- simple properties

	public String name() { return _name; }
	public void setName(String name) { _name = name; }
	public String className() { return _className; }
	public void setClassName(String className) { _className = className; }
	public String externalName() { return _externalName; }
	public void setExternalName(String externalName) { _externalName = externalName; }
	public EOModel model() { return _model; }
	public boolean isAbstractEntity() { return _isAbstract; }
	public EOQualifier restrictingQualifier() { return _restrictingQualifier; }
	public void setRestrictingQualifier(EOQualifier qualifier) { _restrictingQualifier = qualifier; }
	public NSDictionary userInfo() { return _userInfo; }
	public void setUserInfo(NSDictionary userInfo) { _userInfo = userInfo; }

	void _setModel(EOModel model) { _model = model; }

	// ---- inheritance

	public EOEntity parentEntity() {
		if (_parent == null && _parentName != null) {
			EOEntity parent = _entityNamedNearby(_parentName);
			if (parent != null) {
				parent.addSubEntity(this);
			}
		}
		return _parent;
	}

	public EOEntity rootEntity() {
		EOEntity entity = this;
		while (entity.parentEntity() != null) {
			entity = entity.parentEntity();
		}
		return entity;
	}

	public NSArray subEntities() {
		return _subEntities.immutableClone();
	}

	public void addSubEntity(EOEntity child) {
		if (_subEntities.indexOfIdenticalObject(child) < 0) {
			_subEntities.addObject(child);
		}
		child._parent = this;
		child._parentName = _name;
	}

	// ---- attributes and relationships

	public NSArray attributes() {
		return _attributes.immutableClone();
	}

	public EOAttribute attributeNamed(String name) {
		for (int i = 0; i < _attributes.count(); i++) {
			EOAttribute attribute = (EOAttribute) _attributes.objectAtIndex(i);
			if (attribute.name() != null && attribute.name().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	/** Adds the attribute, as a class property. */
	public void addAttribute(EOAttribute attribute) {
		if (attributeNamed(attribute.name()) != null || relationshipNamed(attribute.name()) != null) {
			throw new IllegalArgumentException("Entity " + _name + " already has a property named " + attribute.name());
		}
		attribute._setEntity(this);
		_attributes.addObject(attribute);
		_classProperties.addObject(attribute);
	}

	public NSArray relationships() {
		return _relationships.immutableClone();
	}

	public EORelationship relationshipNamed(String name) {
		for (int i = 0; i < _relationships.count(); i++) {
			EORelationship relationship = (EORelationship) _relationships.objectAtIndex(i);
			if (relationship.name() != null && relationship.name().equals(name)) {
				return relationship;
			}
		}
		return null;
	}

	/** Adds the relationship, as a class property. */
	public void addRelationship(EORelationship relationship) {
		if (attributeNamed(relationship.name()) != null || relationshipNamed(relationship.name()) != null) {
			throw new IllegalArgumentException("Entity " + _name + " already has a property named " + relationship.name());
		}
		relationship.setEntity(this);
		_relationships.addObject(relationship);
		_classProperties.addObject(relationship);
	}

	public NSArray primaryKeyAttributes() {
		return _primaryKeyAttributes.immutableClone();
	}

	public NSArray primaryKeyAttributeNames() {
		return _namesOf(_primaryKeyAttributes);
	}

	/** The EOAttribute and EORelationship objects that are class properties. */
	public NSArray classProperties() {
		return _classProperties.immutableClone();
	}

	public NSArray classPropertyNames() {
		return _namesOf(_classProperties);
	}

	/** Sets the class properties; false (and no change) when one is not a property of this entity. */
	public boolean setClassProperties(NSArray properties) {
		for (int i = 0; i < properties.count(); i++) {
			Object property = properties.objectAtIndex(i);
			if (_attributes.indexOfIdenticalObject(property) < 0 && _relationships.indexOfIdenticalObject(property) < 0) {
				return false;
			}
		}
		_classProperties = new NSMutableArray(properties);
		return true;
	}

	/** Every attribute that maps to a column, in attribute order. */
	public NSArray attributesToFetch() {
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < _attributes.count(); i++) {
			EOAttribute attribute = (EOAttribute) _attributes.objectAtIndex(i);
			if (attribute.columnName() != null) {
				result.addObject(attribute);
			}
		}
		return result;
	}

	// ---- primary keys and global IDs

	/** The EOKeyGlobalID of this entity for the row's primary key values; null when one is missing. */
	public EOGlobalID globalIDForRow(NSDictionary row) {
		int count = _primaryKeyAttributes.count();
		if (count == 0) {
			return null;
		}
		Object[] values = new Object[count];
		for (int i = 0; i < count; i++) {
			Object value = row.objectForKey(((EOAttribute) _primaryKeyAttributes.objectAtIndex(i)).name());
			if (value == null || value == NSKeyValueCoding.NullValue) {
				return null;
			}
			values[i] = value;
		}
		return EOKeyGlobalID.globalIDWithEntityName(_name, values);
	}

	/** {primary key attribute name: value} for an EOKeyGlobalID, else null. */
	public NSDictionary primaryKeyForGlobalID(EOGlobalID globalID) {
		if (!(globalID instanceof EOKeyGlobalID)) {
			return null;
		}
		NSArray values = ((EOKeyGlobalID) globalID).keyValuesArray();
		if (values.count() != _primaryKeyAttributes.count()) {
			return null;
		}
		NSMutableDictionary result = new NSMutableDictionary();
		for (int i = 0; i < values.count(); i++) {
			result.setObjectForKey(values.objectAtIndex(i), ((EOAttribute) _primaryKeyAttributes.objectAtIndex(i)).name());
		}
		return result;
	}

	/** key = value for each primary key attribute, ANDed when there are several. */
	public EOQualifier qualifierForPrimaryKey(NSDictionary row) {
		NSMutableArray qualifiers = new NSMutableArray();
		for (int i = 0; i < _primaryKeyAttributes.count(); i++) {
			String key = ((EOAttribute) _primaryKeyAttributes.objectAtIndex(i)).name();
			Object value = row.objectForKey(key);
			qualifiers.addObject(new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorEqual, value == null ? NSKeyValueCoding.NullValue : value));
		}
		if (qualifiers.count() == 1) {
			return (EOQualifier) qualifiers.objectAtIndex(0);
		}
		return new EOAndQualifier(qualifiers);
	}

	// ---- named fetch specifications

	public EOFetchSpecification fetchSpecificationNamed(String name) {
		return (EOFetchSpecification) _fetchSpecifications.objectForKey(name);
	}

	public NSArray fetchSpecificationNames() {
		// Names come back in the dictionary's key order, unsorted in this stub, whereas
		// WebObjects' EOEntity returns them sorted alphabetically.
		return _fetchSpecifications.allKeys();
	}

	public void addFetchSpecification(EOFetchSpecification fetchSpec, String name) {
		_fetchSpecifications.setObjectForKey(fetchSpec, name);
	}

	public void removeFetchSpecificationNamed(String name) {
		_fetchSpecifications.removeObjectForKey(name);
	}

	/** The names of the fetch specifications the shared editing context loads; null when none. */
	public NSArray sharedObjectFetchSpecificationNames() {
		return _sharedObjectFetchSpecificationNames;
	}

	// ---- helpers

	public String toString() {
		return "<EOEntity " + _name + ">";
	}

	/** An entity of this entity's model, else of the model's group. */
	EOEntity _entityNamedNearby(String name) {
		if (_model == null) {
			return null;
		}
		EOEntity entity = _model.entityNamed(name);
		if (entity == null && _model.modelGroup() != null) {
			entity = _model.modelGroup().entityNamed(name);
		}
		return entity;
	}

	private Object _propertyNamed(String name) {
		EOAttribute attribute = attributeNamed(name);
		return attribute != null ? (Object) attribute : relationshipNamed(name);
	}

	private static NSArray _namesOf(NSArray properties) {
		NSMutableArray names = new NSMutableArray();
		for (int i = 0; i < properties.count(); i++) {
			Object property = properties.objectAtIndex(i);
			names.addObject(property instanceof EOAttribute ? ((EOAttribute) property).name() : ((EORelationship) property).name());
		}
		return names;
	}

	private EOFetchSpecification _fetchSpecificationFromPropertyList(NSDictionary plist) {
		String entityName = (String) plist.objectForKey("entityName");
		String qualifierString = (String) plist.objectForKey("qualifier");
		EOQualifier qualifier = null;
		if (qualifierString != null && qualifierString.trim().length() > 0) {
			qualifier = EOQualifier.qualifierWithQualifierFormat(qualifierString, null);
		}
		NSMutableArray sortOrderings = null;
		NSArray sortPlists = (NSArray) plist.objectForKey("sortOrderings");
		if (sortPlists != null) {
			sortOrderings = new NSMutableArray();
			for (int i = 0; i < sortPlists.count(); i++) {
				NSDictionary sortPlist = (NSDictionary) sortPlists.objectAtIndex(i);
				sortOrderings.addObject(EOSortOrdering.sortOrderingWithKey((String) sortPlist.objectForKey("key"), _sortSelectorNamed((String) sortPlist.objectForKey("selectorName"))));
			}
		}
		boolean isDeep = plist.objectForKey("isDeep") == null || _boolValue(plist.objectForKey("isDeep"));
		EOFetchSpecification fs = new EOFetchSpecification(entityName != null ? entityName : _name, qualifier, sortOrderings,
			_boolValue(plist.objectForKey("usesDistinct")), isDeep, null);
		fs.setFetchLimit(_intValue(plist.objectForKey("fetchLimit"), 0));
		fs.setRefreshesRefetchedObjects(_boolValue(plist.objectForKey("refreshesRefetchedObjects")));
		NSArray prefetch = (NSArray) plist.objectForKey("prefetchingRelationshipKeyPaths");
		if (prefetch != null) {
			fs.setPrefetchingRelationshipKeyPaths(prefetch);
		}
		return fs;
	}

	private static NSMutableDictionary _propertyListForFetchSpecification(EOFetchSpecification fs) {
		NSMutableDictionary plist = new NSMutableDictionary();
		if (fs.entityName() != null) plist.setObjectForKey(fs.entityName(), "entityName");
		if (fs.qualifier() != null) plist.setObjectForKey(fs.qualifier().toString(), "qualifier");
		NSArray sortOrderings = fs.sortOrderings();
		if (sortOrderings != null) {
			NSMutableArray sortPlists = new NSMutableArray();
			for (int i = 0; i < sortOrderings.count(); i++) {
				EOSortOrdering ordering = (EOSortOrdering) sortOrderings.objectAtIndex(i);
				NSMutableDictionary sortPlist = new NSMutableDictionary();
				sortPlist.setObjectForKey(ordering.key(), "key");
				sortPlist.setObjectForKey(ordering.selector().name() + ":", "selectorName");
				sortPlists.addObject(sortPlist);
			}
			plist.setObjectForKey(sortPlists, "sortOrderings");
		}
		plist.setObjectForKey(fs.isDeep() ? "YES" : "NO", "isDeep");
		if (fs.usesDistinct()) plist.setObjectForKey("YES", "usesDistinct");
		if (fs.fetchLimit() != 0) plist.setObjectForKey(String.valueOf(fs.fetchLimit()), "fetchLimit");
		if (fs.refreshesRefetchedObjects()) plist.setObjectForKey("YES", "refreshesRefetchedObjects");
		if (fs.prefetchingRelationshipKeyPaths() != null) plist.setObjectForKey(fs.prefetchingRelationshipKeyPaths(), "prefetchingRelationshipKeyPaths");
		return plist;
	}

	private static NSSelector _sortSelectorNamed(String name) {
		if (name == null) {
			return EOSortOrdering.CompareAscending;
		}
		if (name.endsWith(":")) {
			name = name.substring(0, name.length() - 1);
		}
		NSSelector[] known = { EOSortOrdering.CompareAscending, EOSortOrdering.CompareDescending,
			EOSortOrdering.CompareCaseInsensitiveAscending, EOSortOrdering.CompareCaseInsensitiveDescending };
		for (int i = 0; i < known.length; i++) {
			if (known[i].name().equals(name)) {
				return known[i];
			}
		}
		return new NSSelector(name, new Class[] { Object.class });
	}

	/** Y, YES, true or 1 (any case), or a Boolean / non-zero Number, is true. */
	static boolean _boolValue(Object value) {
		if (value instanceof Boolean) return ((Boolean) value).booleanValue();
		if (value instanceof Number) return ((Number) value).intValue() != 0;
		if (value == null) return false;
		String s = value.toString().trim();
		return s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("YES") || s.equalsIgnoreCase("true") || s.equals("1");
	}

	static int _intValue(Object value, int defaultValue) {
		if (value instanceof Number) return ((Number) value).intValue();
		if (value == null || value.toString().trim().length() == 0) return defaultValue;
		return Integer.parseInt(value.toString().trim());
	}
}
