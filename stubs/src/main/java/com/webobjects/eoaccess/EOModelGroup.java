// Stand-in for WebObjects 5's com.webobjects.eoaccess.EOModelGroup: the models of the application, read from the *.eomodeld folders on the class path.
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSBundle;
import com.webobjects.foundation.NSLog;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSNotificationCenter;

public class EOModelGroup {

	public static final String ModelAddedNotification = "EOModelAddedNotification";

	private static EOModelGroup _defaultGroup;

	private NSMutableArray _models = new NSMutableArray();

	public EOModelGroup() {
	}

	/**
	 * The group of every model found through NSBundle, built on first use. The group is the default one before
	 * anything is announced; then, model by model, the entities' classes are loaded (and initialized) and
	 * EOModelAddedNotification is posted.
	 */
	public static synchronized EOModelGroup defaultGroup() {
		if (_defaultGroup == null) {
			EOModelGroup group = new EOModelGroup();
			NSArray paths = NSBundle.mainBundle().resourcePathsForResources("eomodeld", null);
			for (int i = 0; paths != null && i < paths.count(); i++) {
				group._addModel(new EOModel((String) paths.objectAtIndex(i)));
			}
			_defaultGroup = group;
			NSArray models = group.models();
			for (int i = 0; i < models.count(); i++) {
				group._announceModel((EOModel) models.objectAtIndex(i));
			}
		}
		return _defaultGroup;
	}

	public NSArray models() {
		synchronized (_models) {
			return _models.immutableClone();
		}
	}

	public EOModel modelNamed(String name) {
		NSArray models = models();
		for (int i = 0; i < models.count(); i++) {
			EOModel model = (EOModel) models.objectAtIndex(i);
			if (model.name() != null && model.name().equals(name)) {
				return model;
			}
		}
		return null;
	}

	/** The entity of that name in any of the models, or null. */
	public EOEntity entityNamed(String name) {
		NSArray models = models();
		for (int i = 0; i < models.count(); i++) {
			EOEntity entity = ((EOModel) models.objectAtIndex(i)).entityNamed(name);
			if (entity != null) {
				return entity;
			}
		}
		return null;
	}

	/** Adds the model, loads its entities' classes and posts EOModelAddedNotification. */
	public void addModel(EOModel model) {
		_addModel(model);
		_announceModel(model);
	}

	private void _addModel(EOModel model) {
		synchronized (_models) {
			if (modelNamed(model.name()) != null) {
				throw new IllegalArgumentException("The model group already has a model named " + model.name());
			}
			model._setModelGroup(this);
			_models.addObject(model);
		}
	}

	private void _announceModel(EOModel model) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = EOModelGroup.class.getClassLoader();
		}
		NSArray entities = model.entities();
		for (int i = 0; i < entities.count(); i++) {
			String className = ((EOEntity) entities.objectAtIndex(i)).className();
			if (className == null) {
				continue;
			}
			if (className.equals("EOGenericRecord")) {
				className = "com.webobjects.eocontrol.EOGenericRecord";
			}
			try {
				Class.forName(className, true, loader);
			} catch (ClassNotFoundException e) {
				NSLog.err.appendln("EOModelGroup: class " + className + " of entity " + ((EOEntity) entities.objectAtIndex(i)).name() + " not found");
			}
		}
		NSNotificationCenter.defaultCenter().postNotification(ModelAddedNotification, model);
	}

	public String toString() {
		return "<EOModelGroup " + models() + ">";
	}
}
