// Stand-in for WebObjects 5's com.webobjects.eoaccess.EODatabaseContext: fetches rows into editing contexts, fires faults and saves changes through the adaptor.
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOCooperatingObjectStore;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOKeyGlobalID;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOTemporaryGlobalID;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSRange;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class EODatabaseContext extends EOCooperatingObjectStore {

	public static final String CustomQueryExpressionHintKey = "EOCustomQueryExpressionHintKey";

	private static Object _defaultDelegate;
	private static boolean _sharedObjectLoadingEnabled = true;
	/** The database context of each model, by coordinator. */
	private static final WeakHashMap _contexts = new WeakHashMap();

	private final EOObjectStoreCoordinator _coordinator;
	private final EOModel _model;
	private final EODatabase _database;
	private final HashSet _missingObjectGlobalIDs = new HashSet();
	private Object _delegate;

	public EODatabaseContext(EODatabase database, EOModel model, EOObjectStoreCoordinator coordinator) {
		_database = database;
		_model = model;
		_coordinator = coordinator;
		_delegate = _defaultDelegate;
		database._registerContext(this);
	}

	public static void setDefaultDelegate(Object delegate) {
		_defaultDelegate = delegate;
	}

	public static boolean isSharedObjectLoadingEnabled() {
		return _sharedObjectLoadingEnabled;
	}

	public static void setSharedObjectLoadingEnabled(boolean flag) {
		// Nothing in this class reads the flag, so no shared objects are loaded here, whereas
		// WebObjects, when it is on, fetches each model's shared objects into the default shared
		// editing context.
		_sharedObjectLoadingEnabled = flag;
	}

	/**
	 * The context is kept in this class's own table, by coordinator and then by model, and nothing
	 * here adds it to the coordinator's cooperating stores, whereas WebObjects adds a new context
	 * to the coordinator when it has none for the model.
	 */
	public static EODatabaseContext registeredDatabaseContextForModel(EOModel model, EOEditingContext editingContext) {
		return _databaseContextForModel(model, editingContext.rootObjectStore());
	}

	public static EODatabaseContext _databaseContextForEntityNamed(EOObjectStoreCoordinator coordinator, String entityName) {
		EOEntity entity = EOModelGroup.defaultGroup().entityNamed(entityName);
		if (entity == null) {
			throw new IllegalStateException("No entity named " + entityName);
		}
		return _databaseContextForModel(entity.model(), coordinator);
	}

	static synchronized EODatabaseContext _databaseContextForModel(EOModel model, EOObjectStoreCoordinator coordinator) {
		Map byModel = (Map) _contexts.get(coordinator);
		if (byModel == null) {
			byModel = new IdentityHashMap();
			_contexts.put(coordinator, byModel);
		}
		EODatabaseContext context = (EODatabaseContext) byModel.get(model);
		if (context == null) {
			context = new EODatabaseContext(new EODatabase(model), model, coordinator);
			byModel.put(model, context);
		}
		return context;
	}

	public EOObjectStoreCoordinator coordinator() {
		return _coordinator;
	}

	public EODatabase database() {
		return _database;
	}

	public void lock() {
		_coordinator.lock();
	}

	public void unlock() {
		_coordinator.unlock();
	}

	public NSArray missingObjectGlobalIDs() {
		return new NSArray(_missingObjectGlobalIDs.toArray());
	}

	public NSDictionary snapshotForGlobalID(EOGlobalID globalID) {
		return _database.snapshotForGlobalID(globalID);
	}

	public NSDictionary _snapshotForGlobalID(EOGlobalID globalID) {
		return _database.snapshotForGlobalID(globalID);
	}

	public NSDictionary _classPropertySnapshot(EOGlobalID globalID) {
		return _classPropertyValues(_entityNamed(((EOKeyGlobalID) globalID).entityName()), _database.snapshotForGlobalID(globalID));
	}

	private EOAdaptor _adaptor() {
		EOAdaptor adaptor = _database.adaptor();
		adaptor.ensureSchema(_model);
		return adaptor;
	}

	private static EOEntity _entityNamed(String name) {
		return EOModelGroup.defaultGroup().entityNamed(name);
	}

	/** Calls the delegate's method of that name, a static one when the delegate is a Class; answers NotImplemented when it has none. */
	private static final Object NotImplemented = new Object();

	private Object _invokeDelegate(String name, Class[] types, Object[] args) {
		if (_delegate == null) {
			return NotImplemented;
		}
		try {
			Method method;
			Object target = _delegate;
			if (_delegate instanceof Class) {
				method = ((Class) _delegate).getMethod(name, types);
				if (!Modifier.isStatic(method.getModifiers())) {
					return NotImplemented;
				}
				target = null;
			} else {
				method = _delegate.getClass().getMethod(name, types);
			}
			return method.invoke(target, args);
		} catch (NoSuchMethodException e) {
			return NotImplemented;
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			throw new NSForwardException(t, "Exception in the database context delegate's " + name);
		} catch (IllegalAccessException e) {
			throw new NSForwardException(e, "Can't call the database context delegate's " + name);
		}
	}

	// Fetching

	public NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification, EOEditingContext editingContext) {
		EOEntity entity = _entityNamed(fetchSpecification.entityName());
		EOAdaptor adaptor = _adaptor();
		NSDictionary hints = fetchSpecification.hints();
		Object custom = (hints == null) ? null : hints.objectForKey(CustomQueryExpressionHintKey);
		NSArray rawKeys = fetchSpecification.rawRowKeyPaths();
		NSArray attributes = entity.attributesToFetch();
		if (rawKeys != null) {
			NSMutableArray named = new NSMutableArray();
			for (int i = 0; i < rawKeys.count(); i++) {
				named.addObject(entity.attributeNamed((String) rawKeys.objectAtIndex(i)));
			}
			attributes = named;
		}
		String sql;
		if (custom instanceof EOSQLExpression) {
			sql = ((EOSQLExpression) custom).statement();
		} else if (custom != null) {
			sql = (String) custom;
		} else {
			sql = adaptor.expressionFactory().selectStatementForAttributes(attributes, false, fetchSpecification, entity).statement();
		}
		NSArray rows = adaptor.fetchRows(sql, attributes);
		if (fetchSpecification.fetchLimit() > 0 && rows.count() > fetchSpecification.fetchLimit()) {
			rows = rows.subarrayWithRange(new NSRange(0, fetchSpecification.fetchLimit()));
		}
		if (rawKeys != null) {
			return rows;
		}
		NSArray objects = _objectsForRows(entity, rows, fetchSpecification.isDeep(), fetchSpecification.refreshesRefetchedObjects(), editingContext);
		NSArray prefetch = fetchSpecification.prefetchingRelationshipKeyPaths();
		for (int p = 0; prefetch != null && p < prefetch.count(); p++) {
			_prefetch(objects, (String) prefetch.objectAtIndex(p));
		}
		return objects;
	}

	/** Reads each relationship of the key path for the objects, so it is in memory before they are used. */
	private void _prefetch(NSArray objects, String keyPath) {
		int dot = keyPath.indexOf('.');
		String key = (dot < 0) ? keyPath : keyPath.substring(0, dot);
		NSMutableArray destinations = new NSMutableArray();
		for (int i = 0; i < objects.count(); i++) {
			// Each object's relationship is read one at a time through storedValueForKey, whereas
			// WebObjects prefetches every object's destinations for a key path in one fetch per
			// relationship.
			Object value = ((EOEnterpriseObject) objects.objectAtIndex(i)).storedValueForKey(key);
			if (value instanceof NSArray) {
				destinations.addObjectsFromArray((NSArray) value);
			} else if (value != null) {
				destinations.addObject(value);
			}
		}
		if (dot >= 0) {
			_prefetch(destinations, keyPath.substring(dot + 1));
		}
	}

	private NSArray _objectsForRows(EOEntity entity, NSArray rows, boolean deep, boolean refresh, EOEditingContext editingContext) {
		NSMutableArray objects = new NSMutableArray();
		for (int i = 0; i < rows.count(); i++) {
			NSDictionary row = (NSDictionary) rows.objectAtIndex(i);
			EOEntity concrete = deep ? _concreteEntityForRow(entity, row) : (entity.isAbstractEntity() ? null : entity);
			if (concrete == null) {
				continue;
			}
			EOGlobalID gid = concrete.globalIDForRow(row);
			_database.recordSnapshotForGlobalID(row, gid);
			_missingObjectGlobalIDs.remove(gid);
			Object object = editingContext._objectForFetchedRow(gid, _classPropertyValues(concrete, row), refresh);
			if (objects.indexOfIdenticalObject(object) < 0) {
				objects.addObject(object);
			}
		}
		return objects;
	}

	/** The deepest concrete entity under the given one whose restricting qualifier the row satisfies. */
	private EOEntity _concreteEntityForRow(EOEntity entity, NSDictionary row) {
		NSArray subEntities = entity.subEntities();
		for (int i = 0; i < subEntities.count(); i++) {
			EOEntity sub = (EOEntity) subEntities.objectAtIndex(i);
			// a sub-entity with sub-entities of its own is searched even when the row is not its own (theirs may match)
			if (sub.restrictingQualifier() != null && (sub.subEntities().count() > 0 || sub.restrictingQualifier().evaluateWithObject(row))) {
				EOEntity concrete = _concreteEntityForRow(sub, row);
				if (concrete != null) {
					return concrete;
				}
			}
		}
		if (entity.isAbstractEntity() || (entity.restrictingQualifier() != null && !entity.restrictingQualifier().evaluateWithObject(row))) {
			return null;
		}
		return entity;
	}

	private static NSDictionary _classPropertyValues(EOEntity entity, NSDictionary row) {
		NSMutableDictionary values = new NSMutableDictionary();
		NSArray properties = entity.classProperties();
		for (int i = 0; row != null && i < properties.count(); i++) {
			if (properties.objectAtIndex(i) instanceof EOAttribute) {
				String name = ((EOAttribute) properties.objectAtIndex(i)).name();
				Object value = row.objectForKey(name);
				if (value != null) {
					values.setObjectForKey(value, name);
				}
			}
		}
		return values;
	}

	/** The row of a global ID: the snapshot, else fetched by primary key (deep); null when there is none. */
	private NSDictionary _rowForGlobalID(EOGlobalID globalID) {
		NSDictionary row = _database.snapshotForGlobalID(globalID);
		if (row == null) {
			EOEntity entity = _entityNamed(((EOKeyGlobalID) globalID).entityName());
			EOFetchSpecification fs = new EOFetchSpecification(entity.name(), entity.qualifierForPrimaryKey(entity.primaryKeyForGlobalID(globalID)), null, false, true, null);
			EOAdaptor adaptor = _adaptor();
			NSArray rows = adaptor.fetchRows(adaptor.expressionFactory().selectStatementForAttributes(entity.attributesToFetch(), false, fs, entity).statement(), entity.attributesToFetch());
			if (rows.count() == 0) {
				return null;
			}
			row = (NSDictionary) rows.objectAtIndex(0);
			_database.recordSnapshotForGlobalID(row, globalID);
		}
		return row;
	}

	public void _fireFault(EOEnterpriseObject object, EOGlobalID globalID, EOEditingContext editingContext) {
		NSDictionary row = _rowForGlobalID(globalID);
		if (row == null) {
			_missingObjectGlobalIDs.add(globalID);
			throw new IllegalStateException("No row found for the fault " + globalID);
		}
		editingContext._initializeObject(object, _classPropertyValues(_entityNamed(((EOKeyGlobalID) globalID).entityName()), row));
		object.awakeFromFetch(editingContext);
	}

	// Relationships

	public Object _valueForRelationship(EOEnterpriseObject object, String key, EOEditingContext editingContext) {
		EOGlobalID gid = editingContext.globalIDForObject(object);
		EOEntity entity = _entityNamed(object.entityName());
		EORelationship relationship = entity.relationshipNamed(key);
		NSDictionary row = _rowForGlobalID(gid);
		if (row == null) {
			throw new IllegalStateException("No row found for " + gid);
		}
		EOEntity destination = relationship.destinationEntity();
		if (relationship.isFlattened()) {
			return _objectsForFlattenedRelationship(relationship, row, editingContext);
		}
		NSMutableDictionary destinationValues = new NSMutableDictionary();
		NSMutableArray qualifiers = new NSMutableArray();
		NSArray joins = relationship.joins();
		for (int i = 0; i < joins.count(); i++) {
			EOJoin join = (EOJoin) joins.objectAtIndex(i);
			Object value = row.objectForKey(join.sourceAttribute().name());
			if (value == null || value == NSKeyValueCoding.NullValue) {
				return relationship.isToMany() ? NSArray.EmptyArray : null;
			}
			destinationValues.setObjectForKey(value, join.destinationAttribute().name());
			qualifiers.addObject(new EOKeyValueQualifier(join.destinationAttribute().name(), EOQualifier.QualifierOperatorEqual, value));
		}
		EOQualifier qualifier = (qualifiers.count() == 1) ? (EOQualifier) qualifiers.objectAtIndex(0) : new EOAndQualifier(qualifiers);
		EOFetchSpecification fs = new EOFetchSpecification(destination.name(), qualifier, null, false, true, null);
		if (!relationship.isToMany()) {
			if (new HashSet(Arrays.asList(destinationValues.allKeys().objects()))
					.equals(new HashSet(Arrays.asList(destination.primaryKeyAttributeNames().objects())))) {
				EOEnterpriseObject found = _registeredOrSnapshotObject(destination, destinationValues, editingContext);
				if (found != null) {
					return found;
				}
			}
			NSArray results = _coordinator.objectsWithFetchSpecification(fs, editingContext);
			if (results.count() == 0) {
				throw new IllegalStateException("No " + destination.name() + " row found for the relationship " + key + " of " + gid);
			}
			return results.objectAtIndex(0);
		}
		EOAccessArrayFaultHandler handler = new EOAccessArrayFaultHandler((EOKeyGlobalID) gid, key, editingContext);
		Object shouldFetch = _invokeDelegate("databaseContextShouldFetchArrayFault", new Class[] { EODatabaseContext.class, Object.class },
				new Object[] { this, new EOAccessArrayFaultHandler._ArrayFault(handler) });
		if (Boolean.FALSE.equals(shouldFetch)) {
			return NSArray.EmptyArray;
		}
		_invokeDelegate("databaseContextWillFireArrayFaultForGlobalID", new Class[] { EODatabaseContext.class, EOGlobalID.class,
				EORelationship.class, EOFetchSpecification.class, EOEditingContext.class }, new Object[] { this, gid, relationship, fs, editingContext });
		return _coordinator.objectsWithFetchSpecification(fs, editingContext);
	}

	/** A registered object of the entity or one of its sub-entities with that key, or a fault for a row already read. */
	private EOEnterpriseObject _registeredOrSnapshotObject(EOEntity entity, NSDictionary key, EOEditingContext editingContext) {
		EOGlobalID gid = entity.globalIDForRow(key);
		EOEnterpriseObject object = editingContext.objectForGlobalID(gid);
		if (object != null) {
			return object;
		}
		NSArray subEntities = entity.subEntities();
		for (int i = 0; i < subEntities.count(); i++) {
			object = _registeredOrSnapshotObject((EOEntity) subEntities.objectAtIndex(i), key, editingContext);
			if (object != null) {
				return object;
			}
		}
		if (!entity.isAbstractEntity() && entity.subEntities().count() == 0 && _database.snapshotForGlobalID(gid) != null) {
			return editingContext.faultForGlobalID(gid, editingContext);
		}
		return null;
	}

	/** The destinations of a two-step flattened to-many, read through its link table. */
	private NSArray _objectsForFlattenedRelationship(EORelationship relationship, NSDictionary row, EOEditingContext editingContext) {
		// Only the first two component relationships are read, so this handles exactly one link
		// table between source and destination, whereas WebObjects also follows flattened
		// relationships with more hops.
		NSArray components = relationship.componentRelationships();
		EORelationship toLink = (EORelationship) components.objectAtIndex(0);
		EORelationship fromLink = (EORelationship) components.objectAtIndex(1);
		EOEntity destination = relationship.destinationEntity();
		EOAdaptor adaptor = _adaptor();
		EOSQLExpression expression = adaptor.expressionFactory().selectStatementForAttributes(destination.attributesToFetch(), false,
				new EOFetchSpecification(destination.name(), null, null), destination);
		StringBuffer sql = new StringBuffer("SELECT ");
		sql.append(expression.listString());
		sql.append(" FROM ").append(destination.externalName()).append(" t0, ").append(toLink.destinationEntity().externalName()).append(" t1 WHERE ");
		NSArray joins = fromLink.joins();
		for (int i = 0; i < joins.count(); i++) {
			EOJoin join = (EOJoin) joins.objectAtIndex(i);
			sql.append(i > 0 ? " AND " : "").append("t1.").append(join.sourceAttribute().columnName()).append(" = t0.").append(join.destinationAttribute().columnName());
		}
		joins = toLink.joins();
		for (int i = 0; i < joins.count(); i++) {
			EOJoin join = (EOJoin) joins.objectAtIndex(i);
			sql.append(" AND t1.").append(join.destinationAttribute().columnName()).append(" = ")
					.append(expression.formatValueForAttribute(row.objectForKey(join.sourceAttribute().name()), join.sourceAttribute()));
		}
		NSArray rows = adaptor.fetchRows(sql.toString(), destination.attributesToFetch());
		return _objectsForRows(destination, rows, true, false, editingContext);
	}

	// Saving

	private boolean _isMine(Object object) {
		return _entityNamed(((EOEnterpriseObject) object).entityName()).model() == _model;
	}

	/**
	 * Writes the editing context's changes to the database in one transaction: new primary keys from the delegate or the
	 * adaptor, foreign keys and compound keys derived from the relationships, the link rows of flattened to-many
	 * relationships; then records the new snapshots and answers the permanent global IDs by temporary one.
	 */
	public Map _saveChangesInEditingContext(EOEditingContext editingContext) {
		EOAdaptor adaptor = _adaptor();
		IdentityHashMap rows = new IdentityHashMap();
		NSMutableArray inserts = new NSMutableArray();
		NSArray toInsert = editingContext._objectsToInsert();
		for (int i = 0; i < toInsert.count(); i++) {
			if (_isMine(toInsert.objectAtIndex(i))) {
				inserts.addObject(toInsert.objectAtIndex(i));
			}
		}
		// 1. the primary keys of new objects with a single key
		for (int i = 0; i < inserts.count(); i++) {
			EOEnterpriseObject object = (EOEnterpriseObject) inserts.objectAtIndex(i);
			EOEntity entity = _entityNamed(object.entityName());
			NSMutableDictionary row = new NSMutableDictionary();
			rows.put(object, row);
			if (entity.primaryKeyAttributes().count() == 1) {
				EOAttribute keyAttribute = (EOAttribute) entity.primaryKeyAttributes().objectAtIndex(0);
				Object answer = _invokeDelegate("databaseContextNewPrimaryKey", new Class[] { EODatabaseContext.class, Object.class, EOEntity.class },
						new Object[] { this, object, entity });
				Object value = (answer instanceof NSDictionary) ? ((NSDictionary) answer).objectForKey(keyAttribute.name()) : null;
				if (value == null && entity.classPropertyNames().containsObject(keyAttribute.name())) {
					value = object.storedValueForKey(keyAttribute.name());
				}
				if (value == null && keyAttribute.adaptorValueType() == EOAttribute.AdaptorBytesType) {
					byte[] unique = new byte[EOTemporaryGlobalID.UniqueBinaryKeyLength];
					EOTemporaryGlobalID.assignGloballyUniqueBytes(unique);
					byte[] bytes = new byte[keyAttribute.width() > 0 ? keyAttribute.width() : unique.length];
					System.arraycopy(unique, 0, bytes, 0, Math.min(unique.length, bytes.length));
					value = new NSData(bytes);
				}
				if (value == null) {
					value = adaptor.nextPrimaryKeyValue(entity);
				}
				row.setObjectForKey(value, keyAttribute.name());
			}
		}
		// 2. the rows of new and changed objects: class properties, then what the snapshot holds
		NSMutableArray changed = new NSMutableArray(inserts);
		NSArray updated = editingContext.updatedObjects();
		for (int i = 0; i < updated.count(); i++) {
			if (_isMine(updated.objectAtIndex(i))) {
				changed.addObject(updated.objectAtIndex(i));
				rows.put(updated.objectAtIndex(i), _committedRow((EOEnterpriseObject) updated.objectAtIndex(i)));
			}
		}
		for (int i = 0; i < changed.count(); i++) {
			EOEnterpriseObject object = (EOEnterpriseObject) changed.objectAtIndex(i);
			EOEntity entity = _entityNamed(object.entityName());
			NSMutableDictionary row = (NSMutableDictionary) rows.get(object);
			NSArray properties = entity.classProperties();
			for (int p = 0; p < properties.count(); p++) {
				if (properties.objectAtIndex(p) instanceof EOAttribute) {
					String name = ((EOAttribute) properties.objectAtIndex(p)).name();
					Object value = object.storedValueForKey(name);
					if (value != null || row.objectForKey(name) == null || !entity.primaryKeyAttributeNames().containsObject(name)) {
						row.setObjectForKey(value == null ? NSKeyValueCoding.NullValue : value, name);
					}
				}
			}
		}
		// 3. foreign keys from to-one relationships
		for (int i = 0; i < changed.count(); i++) {
			EOEnterpriseObject object = (EOEnterpriseObject) changed.objectAtIndex(i);
			EOEntity entity = _entityNamed(object.entityName());
			NSArray relationships = entity.relationships();
			for (int r = 0; r < relationships.count(); r++) {
				EORelationship relationship = (EORelationship) relationships.objectAtIndex(r);
				if (relationship.isToMany() || relationship.isFlattened() || !editingContext._hasResolvedValueForKey(object, relationship.name())) {
					continue;
				}
				EOEnterpriseObject destination = (EOEnterpriseObject) editingContext._resolvedValueForKey(object, relationship.name());
				NSMutableDictionary row = (NSMutableDictionary) rows.get(object);
				NSArray joins = relationship.joins();
				for (int j = 0; j < joins.count(); j++) {
					EOJoin join = (EOJoin) joins.objectAtIndex(j);
					String name = join.sourceAttribute().name();
					if (destination != null) {
						row.setObjectForKey(_valueOfAttribute(destination, join.destinationAttribute(), rows), name);
					} else if (!entity.primaryKeyAttributeNames().containsObject(name)) {
						row.setObjectForKey(NSKeyValueCoding.NullValue, name);
					}
				}
			}
		}
		// 4. foreign keys from to-many relationships, and the destinations they lost
		NSMutableArray linkInserts = new NSMutableArray();
		NSMutableArray linkDeletes = new NSMutableArray();
		for (int i = 0; i < changed.count(); i++) {
			EOEnterpriseObject object = (EOEnterpriseObject) changed.objectAtIndex(i);
			EOEntity entity = _entityNamed(object.entityName());
			NSArray relationships = entity.relationships();
			for (int r = 0; r < relationships.count(); r++) {
				EORelationship relationship = (EORelationship) relationships.objectAtIndex(r);
				if (!relationship.isToMany() || !editingContext._hasResolvedValueForKey(object, relationship.name())) {
					continue;
				}
				NSArray current = (NSArray) editingContext._resolvedValueForKey(object, relationship.name());
				NSArray committed = editingContext._committedValueForToManyKey(object, relationship.name());
				if (committed == null) {
					boolean isNew = inserts.indexOfIdenticalObject(object) >= 0;
					committed = (isNew || !relationship.isFlattened()) ? NSArray.EmptyArray
							: _valueForRelationshipFromDatabase(object, relationship, editingContext);
				}
				if (relationship.isFlattened()) {
					_linkRows(object, relationship, _subtract(current, committed), rows, linkInserts);
					_linkRows(object, relationship, _subtract(committed, current), rows, linkDeletes);
					continue;
				}
				NSArray joins = relationship.joins();
				for (int m = 0; m < current.count(); m++) {
					EOEnterpriseObject member = (EOEnterpriseObject) current.objectAtIndex(m);
					for (int j = 0; j < joins.count(); j++) {
						EOJoin join = (EOJoin) joins.objectAtIndex(j);
						_setRowValue(member, join.destinationAttribute().name(), _valueOfAttribute(object, join.sourceAttribute(), rows), rows, changed, editingContext);
					}
				}
				NSArray lost = _subtract(committed, current);
				String inverse = (relationship.inverseRelationship() == null) ? null : relationship.inverseRelationship().name();
				for (int m = 0; m < lost.count(); m++) {
					EOEnterpriseObject member = (EOEnterpriseObject) lost.objectAtIndex(m);
					if (editingContext.deletedObjects().indexOfIdenticalObject(member) >= 0) {
						continue;
					}
					if (relationship.ownsDestination()) {
						editingContext.deleteObject(member);
						continue;
					}
					if (inverse != null && editingContext._hasResolvedValueForKey(member, inverse) && editingContext._resolvedValueForKey(member, inverse) != object) {
						continue;
					}
					for (int j = 0; j < joins.count(); j++) {
						_setRowValue(member, ((EOJoin) joins.objectAtIndex(j)).destinationAttribute().name(), NSKeyValueCoding.NullValue, rows, changed, editingContext);
					}
				}
			}
		}
		// 5. the permanent global IDs of the new objects
		HashMap globalIDs = new HashMap();
		for (int i = 0; i < inserts.count(); i++) {
			EOEnterpriseObject object = (EOEnterpriseObject) inserts.objectAtIndex(i);
			EOGlobalID gid = _entityNamed(object.entityName()).globalIDForRow((NSDictionary) rows.get(object));
			if (gid == null) {
				throw new IllegalStateException("No primary key for the new " + object.entityName() + " " + rows.get(object));
			}
			globalIDs.put(editingContext.globalIDForObject(object), gid);
		}
		// 6. the statements, in one transaction
		NSArray deletes = editingContext._objectsToDelete();
		adaptor.beginTransaction();
		try {
			for (int i = 0; i < deletes.count(); i++) {
				EOEnterpriseObject object = (EOEnterpriseObject) deletes.objectAtIndex(i);
				if (!_isMine(object)) {
					continue;
				}
				EOGlobalID gid = editingContext.globalIDForObject(object);
				EOEntity entity = _entityNamed(object.entityName());
				NSArray relationships = entity.relationships();
				for (int r = 0; r < relationships.count(); r++) {
					EORelationship relationship = (EORelationship) relationships.objectAtIndex(r);
					if (relationship.isFlattened() && relationship.isToMany()) {
						EORelationship toLink = (EORelationship) relationship.componentRelationships().objectAtIndex(0);
						adaptor.deleteRow(_linkRowForSource(object, toLink, rows), toLink.destinationEntity());
					}
				}
				adaptor.deleteRow(entity.primaryKeyForGlobalID(gid), entity);
			}
			for (int i = 0; i < linkDeletes.count(); i += 2) {
				adaptor.deleteRow((NSDictionary) linkDeletes.objectAtIndex(i + 1), (EOEntity) linkDeletes.objectAtIndex(i));
			}
			for (int i = 0; i < changed.count(); i++) {
				EOEnterpriseObject object = (EOEnterpriseObject) changed.objectAtIndex(i);
				EOEntity entity = _entityNamed(object.entityName());
				if (i < inserts.count()) {
					adaptor.insertRow((NSDictionary) rows.get(object), entity);
				} else {
					// Only the primary key is passed to identify the row, whereas WebObjects also
					// matches the snapshot values of the entity's locking attributes and fails the
					// save when no row matches.
					adaptor.updateRow((NSDictionary) rows.get(object), entity.primaryKeyForGlobalID(editingContext.globalIDForObject(object)), entity);
				}
			}
			for (int i = 0; i < linkInserts.count(); i += 2) {
				adaptor.insertRow((NSDictionary) linkInserts.objectAtIndex(i + 1), (EOEntity) linkInserts.objectAtIndex(i));
			}
			// The transaction commits within this call, whereas in WebObjects the coordinator has
			// every cooperating store perform its changes first, commits only when all succeed and
			// rolls them all back when any fails.
			adaptor.commitTransaction();
		} catch (RuntimeException e) {
			adaptor.rollbackTransaction();
			throw e;
		}
		// 7. the snapshots
		for (int i = 0; i < changed.count(); i++) {
			EOEnterpriseObject object = (EOEnterpriseObject) changed.objectAtIndex(i);
			EOEntity entity = _entityNamed(object.entityName());
			NSDictionary row = (NSDictionary) rows.get(object);
			EOGlobalID gid = (i < inserts.count()) ? (EOGlobalID) globalIDs.get(editingContext.globalIDForObject(object)) : editingContext.globalIDForObject(object);
			_database.recordSnapshotForGlobalID(row, gid);
			NSArray keyNames = entity.primaryKeyAttributeNames();
			for (int k = 0; k < keyNames.count(); k++) {
				String name = (String) keyNames.objectAtIndex(k);
				if (entity.classPropertyNames().containsObject(name)) {
					editingContext._setSavedValueForKey(object, row.objectForKey(name), name);
				}
			}
		}
		for (int i = 0; i < deletes.count(); i++) {
			if (_isMine(deletes.objectAtIndex(i))) {
				_database.forgetSnapshotForGlobalID(editingContext.globalIDForObject((EOEnterpriseObject) deletes.objectAtIndex(i)));
			}
		}
		return globalIDs;
	}

	/** The committed row of a saved object, to be changed by the save. */
	private NSMutableDictionary _committedRow(EOEnterpriseObject object) {
		EOGlobalID gid = object.editingContext().globalIDForObject(object);
		NSDictionary row = _rowForGlobalID(gid);
		return (row == null) ? new NSMutableDictionary() : new NSMutableDictionary(row);
	}

	/** Sets a column value of a destination the save moves, writing it as an update when it was not changed otherwise. */
	private void _setRowValue(EOEnterpriseObject object, String name, Object value, IdentityHashMap rows, NSMutableArray changed, EOEditingContext editingContext) {
		NSMutableDictionary row = (NSMutableDictionary) rows.get(object);
		if (row == null) {
			if (object.editingContext() != editingContext || editingContext.globalIDForObject(object) == null) {
				return;
			}
			NSMutableDictionary committed = _committedRow(object);
			if (value.equals(committed.objectForKey(name))) {
				return;
			}
			row = committed;
			rows.put(object, row);
			changed.addObject(object);
			editingContext._addUpdatedObject(object);
		}
		row.setObjectForKey(value, name);
	}

	/** The value of an attribute of an object: from the row being saved, its key, its snapshot or its class property. */
	private Object _valueOfAttribute(EOEnterpriseObject object, EOAttribute attribute, IdentityHashMap rows) {
		NSDictionary row = (NSDictionary) rows.get(object);
		Object value = (row == null) ? null : row.objectForKey(attribute.name());
		if (value != null) {
			return value;
		}
		EOGlobalID gid = object.editingContext().globalIDForObject(object);
		if (gid instanceof EOKeyGlobalID) {
			NSDictionary key = _entityNamed(((EOKeyGlobalID) gid).entityName()).primaryKeyForGlobalID(gid);
			if (key != null && key.objectForKey(attribute.name()) != null) {
				return key.objectForKey(attribute.name());
			}
			NSDictionary snapshot = _database.snapshotForGlobalID(gid);
			if (snapshot != null && snapshot.objectForKey(attribute.name()) != null) {
				return snapshot.objectForKey(attribute.name());
			}
		}
		value = object.classDescription().attributeKeys().containsObject(attribute.name()) ? object.storedValueForKey(attribute.name()) : null;
		return (value == null) ? NSKeyValueCoding.NullValue : value;
	}

	/** The link-row values that point back at the source object of a flattened relationship's first component. */
	private NSMutableDictionary _linkRowForSource(EOEnterpriseObject object, EORelationship toLink, IdentityHashMap rows) {
		NSMutableDictionary link = new NSMutableDictionary();
		NSArray joins = toLink.joins();
		for (int j = 0; j < joins.count(); j++) {
			EOJoin join = (EOJoin) joins.objectAtIndex(j);
			link.setObjectForKey(_valueOfAttribute(object, join.sourceAttribute(), rows), join.destinationAttribute().name());
		}
		return link;
	}

	/** Adds (entity, row) pairs for the link rows between an object and the destinations of a flattened to-many. */
	private void _linkRows(EOEnterpriseObject object, EORelationship relationship, NSArray destinations, IdentityHashMap rows, NSMutableArray pairs) {
		EORelationship toLink = (EORelationship) relationship.componentRelationships().objectAtIndex(0);
		EORelationship fromLink = (EORelationship) relationship.componentRelationships().objectAtIndex(1);
		for (int d = 0; d < destinations.count(); d++) {
			EOEnterpriseObject destination = (EOEnterpriseObject) destinations.objectAtIndex(d);
			NSMutableDictionary link = _linkRowForSource(object, toLink, rows);
			NSArray joins = fromLink.joins();
			for (int j = 0; j < joins.count(); j++) {
				EOJoin join = (EOJoin) joins.objectAtIndex(j);
				link.setObjectForKey(_valueOfAttribute(destination, join.destinationAttribute(), rows), join.sourceAttribute().name());
			}
			pairs.addObject(toLink.destinationEntity());
			pairs.addObject(link);
		}
	}

	private NSArray _valueForRelationshipFromDatabase(EOEnterpriseObject object, EORelationship relationship, EOEditingContext editingContext) {
		NSDictionary row = _rowForGlobalID(editingContext.globalIDForObject(object));
		return (row == null) ? NSArray.EmptyArray : _objectsForFlattenedRelationship(relationship, row, editingContext);
	}

	/** The objects of the first array that are not (identically) in the second. */
	private static NSArray _subtract(NSArray array, NSArray minus) {
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < array.count(); i++) {
			if (minus.indexOfIdenticalObject(array.objectAtIndex(i)) < 0) {
				result.addObject(array.objectAtIndex(i));
			}
		}
		return result;
	}
}
