/*
 * Base channel enterprise object whose attribute getters return the channel's own stored value.
 * When that is null and the channel is not a factory, they return its factory's value instead.
 * Boolean flags follow the same rule through inheritedBooleanValueForKey, while enabled(),
 * showName(), user() and dateAdded() return stored values directly. factory() remembers a failed
 * first lookup so that it is not retried.
 */
package com.brimevo.base;

import com.webobjects.foundation.NSLog;
import com.webobjects.foundation.NSTimestamp;

public class WHConcreteChannel extends WHEnterpriseObject implements WHChannel {

	/**
	 * Per-object memo for factory(): once the first lookup throws IllegalStateException,
	 * _haveFactory becomes false and later calls return null without reading the relationship.
	 */
	private boolean _haveCheckedForFactory = false;
	private boolean _haveFactory = true;
	
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("[");
		s.append(entityName());
		s.append(" ");
		s.append(Integer.toHexString(System.identityHashCode(this)));
		s.append("] ");
		NSTimestamp dateAdded = dateAdded();
		if (dateAdded != null) {
			s.append(dateAdded.toString());
		} else {
			s.append("<dateAdded=null>");
		}
		s.append(" ");
		s.append(name());
		s.append(", factory: ");
		WHChannelFactory factory = factory();
		if (factory != null) {
			// A channel that is its own factory prints <this>. Any other factory is printed as
			// entity name and identity hash only, not through its toString.
			if (equals(factory)) {
				s.append("<this>");
			} else {
				s.append("[");
				s.append(factory.entityName());
				s.append(" ");
				s.append(Integer.toHexString(System.identityHashCode(factory)));
				s.append("]");
			}
		} else {
			s.append("<null>");
		}
		return s.toString();
	}
	
	// Falls back to the factory's value when this channel has none stored
	protected Object inheritedValueForKey(String key) {
		// Factories never fall back. The factory is asked through key-value coding, so its own
		// accessor decides the value; for example, an instance with no stored name returns its
		// factory's name().
		if (storedValueForKey(key) != null) {
			return storedValueForKey(key);
		} else if (!isFactory() && factory() != null) {
			return factory().valueForKey(key);
		} else {
			return null;
		}
	}

	protected boolean inheritedBooleanValueForKey(String key) {
		// Unlike inheritedValueForKey, this reads the factory's stored value directly, not through
		// its accessor; with nothing stored anywhere the result is false.
		if (storedValueForKey(key) != null) {
			return storedBooleanValueForKey(this, key);
		} else if (!isFactory() && factory() != null) {
			return storedBooleanValueForKey(factory(), key);
		} else {
			return false;
		}
	}
		
	public boolean isFactory() {
		return false;
	}
		
	public boolean shouldShowName() {
		return inheritedBooleanValueForKey("showName");
	}
	
	public void setShouldShowName(boolean showName) {
		takeStoredBooleanValueForKey(this, showName, "showName");
	}
	
	public boolean isEnabled() {
		return inheritedBooleanValueForKey("enabled");
	}
	
	public void setIsEnabled(boolean isEnabled) {
		takeStoredBooleanValueForKey(this, isEnabled, "enabled");
	}
	
	public void setEnabled(Object enabled) {
		takeStoredValueForKey(enabled, "enabled");
	}
	
	/**
	 * Raw stored value with no factory fallback, so it may be null while isEnabled() returns the
	 * factory's flag.
	 */
	public Object enabled() {
		return storedValueForKey("enabled");
	}
	
	public void setShowName(Object showName) {
		takeStoredValueForKey(showName, "showName");
	}
	
	public Object showName() {
		return storedValueForKey("showName");
	}
	
	public String areaName() {
		return (String)inheritedValueForKey("areaName");
	}
	
	public void setAreaName(String areaName) {
		takeStoredValueForKey(areaName, "areaName");
	}
	
	public Integer importance() {
		return (Integer)inheritedValueForKey("importance");
	}
	
	public void setImportance(Integer importance) {
		takeStoredValueForKey(importance, "importance");
	}
	
	public String name() {
		return (String)inheritedValueForKey("name");
	}
	
	public void setName(String name) {
		takeStoredValueForKey(name, "name");
	}
	
	public WHChannelFactory factory() {
		if (_haveCheckedForFactory) {
			if (_haveFactory) {
				return (WHChannelFactory)storedValueForKey("factory");
			} else {
				return null;
			}
		} else {
			try {
				// In case exception thrown, don't throw exception every time called
				_haveCheckedForFactory = true;
				return (WHChannelFactory)storedValueForKey("factory");
			} catch(IllegalStateException ise) {
				NSLog.debug.appendln(getClass().getName() + " [" + Integer.toHexString(System.identityHashCode(this)) + "].factory() - caught IllegalStateException, usually this means the factory entity is not currently available: " + ise);
				_haveFactory = false;
				return null;
			}
		}
	}
	
	public void setFactory(WHChannelFactory factory) {
		takeStoredValueForKey(factory, "factory");
	}
	
	public WHUser user() {
		return (WHUser)storedValueForKey("user");
	}
	
	public void setUser(WHUser user) {
		takeStoredValueForKey(user, "user");
	}
	
	public NSTimestamp dateAdded() {
		return (NSTimestamp)storedValueForKey("dateAdded");
	}
	
	public void setDateAdded(NSTimestamp dateAdded) {
		takeStoredValueForKey(dateAdded, "dateAdded");
	}

  
}
