// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOSharedEditingContext: read-only objects shared by every editing context.
package com.webobjects.eocontrol;

import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

public class EOSharedEditingContext extends EOEditingContext {

	private static EOSharedEditingContext _defaultSharedEditingContext;

	private final NSMutableDictionary _objectsByEntityNameAndFetchSpecificationName = new NSMutableDictionary();

	public EOSharedEditingContext() {
		super(EOObjectStoreCoordinator.defaultCoordinator());
	}

	/** The shared editing context of the default coordinator; on creation it binds every entity's shared fetch specifications. */
	public static synchronized EOSharedEditingContext defaultSharedEditingContext() {
		if (_defaultSharedEditingContext == null) {
			_defaultSharedEditingContext = new EOSharedEditingContext();
			NSArray models = EOModelGroup.defaultGroup().models();
			for (int m = 0; m < models.count(); m++) {
				NSArray entities = ((EOModel) models.objectAtIndex(m)).entities();
				for (int i = 0; i < entities.count(); i++) {
					EOEntity entity = (EOEntity) entities.objectAtIndex(i);
					NSArray names = entity.sharedObjectFetchSpecificationNames();
					for (int n = 0; names != null && n < names.count(); n++) {
						String name = (String) names.objectAtIndex(n);
						EOFetchSpecification fs = EOFetchSpecification.fetchSpecificationNamed(name, entity.name());
						if (fs != null) {
							_defaultSharedEditingContext.bindObjectsWithFetchSpecification(fs, name);
						}
					}
				}
			}
		}
		return _defaultSharedEditingContext;
	}

	/** Fetches the objects and files them under their own entity names and under the fetch's entity, with the name given. */
	public void bindObjectsWithFetchSpecification(EOFetchSpecification fetchSpecification, String name) {
		NSArray objects = objectsWithFetchSpecification(fetchSpecification);
		NSMutableDictionary byEntity = new NSMutableDictionary();
		byEntity.setObjectForKey(new NSMutableArray(), fetchSpecification.entityName());
		for (int i = 0; i < objects.count(); i++) {
			EOEnterpriseObject object = (EOEnterpriseObject) objects.objectAtIndex(i);
			NSMutableArray array = (NSMutableArray) byEntity.objectForKey(object.entityName());
			if (array == null) {
				array = new NSMutableArray();
				byEntity.setObjectForKey(array, object.entityName());
			}
			array.addObject(object);
		}
		NSArray entityNames = byEntity.allKeys();
		for (int i = 0; i < entityNames.count(); i++) {
			Object entityName = entityNames.objectAtIndex(i);
			NSMutableDictionary bySpecification = (NSMutableDictionary) _objectsByEntityNameAndFetchSpecificationName.objectForKey(entityName);
			if (bySpecification == null) {
				bySpecification = new NSMutableDictionary();
				_objectsByEntityNameAndFetchSpecificationName.setObjectForKey(bySpecification, entityName);
			}
			bySpecification.setObjectForKey(((NSArray) byEntity.objectForKey(entityName)).immutableClone(), name);
		}
	}

	public NSDictionary objectsByEntityNameAndFetchSpecificationName() {
		return _objectsByEntityNameAndFetchSpecificationName;
	}
}
