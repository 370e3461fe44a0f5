// Stand-in for WebObjects 5's com.webobjects.eoaccess.EOModel: a set of entities with one adaptor and connection, read from a .eomodeld folder on the class path.
package com.webobjects.eoaccess;

import java.nio.charset.StandardCharsets;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSBundle;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

public class EOModel {

	private String _name;
	private String _path;
	private String _adaptorName;
	private NSDictionary _connectionDictionary = NSDictionary.EmptyDictionary;
	private NSDictionary _userInfo = NSDictionary.EmptyDictionary;
	private NSMutableArray _entities = new NSMutableArray();
	private EOModelGroup _modelGroup;

	/**
	 * Reads the model from the class-path resource folder path (e.g. "BrimeVoBase.eomodeld"): its index.eomodeld,
	 * then one &lt;Entity&gt;.plist for each entity the index lists.
	 */
	public EOModel(String path) {
		_path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		String folder = _path.substring(_path.lastIndexOf('/') + 1);
		_name = folder.endsWith(".eomodeld") ? folder.substring(0, folder.length() - ".eomodeld".length()) : folder;

		// This stub reads the path as a class-path resource through NSBundle, where WebObjects
		// reads a file-system path.
		NSDictionary index = _readPropertyList(_path + "/index.eomodeld");
		if (index == null) {
			throw new IllegalArgumentException("No model at " + _path + " (index.eomodeld not found)");
		}
		_adaptorName = (String) index.objectForKey("adaptorName");
		if (index.objectForKey("connectionDictionary") != null) {
			_connectionDictionary = (NSDictionary) index.objectForKey("connectionDictionary");
		}
		if (index.objectForKey("userInfo") != null) {
			_userInfo = (NSDictionary) index.objectForKey("userInfo");
		}

		NSArray entries = (NSArray) index.objectForKey("entities");
		NSMutableArray plists = new NSMutableArray();
		for (int i = 0; entries != null && i < entries.count(); i++) {
			NSDictionary entry = (NSDictionary) entries.objectAtIndex(i);
			String entityName = (String) entry.objectForKey("name");
			NSDictionary plist = _readPropertyList(_path + "/" + entityName + ".plist");
			if (plist == null) {
				throw new IllegalArgumentException("Model " + _name + ": " + entityName + ".plist not found");
			}
			// the index's className and parent stand in for missing ones in the entity file
			NSMutableDictionary merged = new NSMutableDictionary(entry);
			merged.addEntriesFromDictionary(plist);
			plists.addObject(merged);
			addEntity(new EOEntity(merged, this));
		}
		for (int i = 0; i < plists.count(); i++) {
			((EOEntity) _entities.objectAtIndex(i)).awakeWithPropertyList((NSDictionary) plists.objectAtIndex(i));
		}
	}

	private static NSDictionary _readPropertyList(String resourcePath) {
		byte[] bytes = NSBundle.mainBundle().bytesForResourcePath(resourcePath);
		if (bytes == null) {
			return null;
		}
		return (NSDictionary) NSPropertyListSerialization.propertyListFromString(new String(bytes, StandardCharsets.UTF_8));
	}

	public String name() { return _name; }
	public String adaptorName() { return _adaptorName; }
	public void setAdaptorName(String adaptorName) { _adaptorName = adaptorName; }
	public NSDictionary connectionDictionary() { return _connectionDictionary; }
	public void setConnectionDictionary(NSDictionary connectionDictionary) { _connectionDictionary = connectionDictionary; }
	public EOModelGroup modelGroup() { return _modelGroup; }

	void _setModelGroup(EOModelGroup group) { _modelGroup = group; }

	/** The model's userInfo, an empty dictionary when it has none. */
	public NSDictionary userInfo() {
		return _userInfo;
	}

	public NSArray entities() {
		synchronized (_entities) {
			return _entities.immutableClone();
		}
	}

	public EOEntity entityNamed(String name) {
		synchronized (_entities) {
			for (int i = 0; i < _entities.count(); i++) {
				EOEntity entity = (EOEntity) _entities.objectAtIndex(i);
				if (entity.name() != null && entity.name().equals(name)) {
					return entity;
				}
			}
		}
		return null;
	}

	/** Adds the entity and makes this its model; a second entity of the same name is refused. */
	public void addEntity(EOEntity entity) {
		synchronized (_entities) {
			if (entityNamed(entity.name()) != null) {
				throw new IllegalArgumentException("Model " + _name + " already has an entity named " + entity.name());
			}
			entity._setModel(this);
			_entities.addObject(entity);
		}
	}

	public String toString() {
		return "<EOModel " + _name + ">";
	}
}
