// Stand-in for WebObjects 5's com.webobjects.eoaccess.EOUtilities: convenience calls over editing contexts, the model group and the adaptor.
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class EOUtilities {

	public static EOEnterpriseObject createAndInsertInstance(EOEditingContext editingContext, String entityName) {
		EOClassDescription classDescription = EOClassDescription.classDescriptionForEntityName(entityName);
		if (classDescription == null) {
			throw new IllegalArgumentException("No entity named " + entityName);
		}
		EOEnterpriseObject object = classDescription.createInstanceWithEditingContext(editingContext, null);
		editingContext.insertObject(object);
		return object;
	}

	public static EOModelGroup modelGroup(EOEditingContext editingContext) {
		// The editing context is ignored in this stub; WebObjects takes the model group of the
		// editing context's root object store.
		return EOModelGroup.defaultGroup();
	}

	public static EOEntity entityNamed(EOEditingContext editingContext, String entityName) {
		return modelGroup(editingContext).entityNamed(entityName);
	}

	public static EODatabaseContext databaseContextForModelNamed(EOEditingContext editingContext, String modelName) {
		EOModel model = modelGroup(editingContext).modelNamed(modelName);
		if (model == null) {
			throw new IllegalArgumentException("No model named " + modelName);
		}
		return EODatabaseContext.registeredDatabaseContextForModel(model, editingContext);
	}

	/** The object's instance in the editing context: the object itself, a registered one, or a fault for its saved row. */
	public static EOEnterpriseObject localInstanceOfObject(EOEditingContext editingContext, EOEnterpriseObject object) {
		if (object == null || object.editingContext() == editingContext) {
			return object;
		}
		EOGlobalID gid = object.editingContext().globalIDForObject(object);
		if (gid == null || gid.isTemporary()) {
			throw new IllegalStateException("Can't make a local instance of an object that is not saved: " + object);
		}
		return editingContext.faultForGlobalID(gid, editingContext);
	}

	public static NSArray localInstancesOfObjects(EOEditingContext editingContext, NSArray objects) {
		NSMutableArray instances = new NSMutableArray();
		for (int i = 0; i < objects.count(); i++) {
			instances.addObject(localInstanceOfObject(editingContext, (EOEnterpriseObject) objects.objectAtIndex(i)));
		}
		return instances;
	}

	/** Runs the SQL on the model's database; each row is keyed by the given keys in column order. */
	public static NSArray rawRowsForSQL(EOEditingContext editingContext, String modelName, String sql, NSArray keys) {
		EOModel model = modelGroup(editingContext).modelNamed(modelName);
		EOAdaptor adaptor = EOAdaptor.adaptorWithModel(model);
		adaptor.ensureSchema(model);
		return adaptor.rawRows(sql, keys);
	}
}
