// Stand-in for WebObjects 5's com.webobjects.appserver.WOAssociation: a binding's value, constant or a key path into the component.
package com.webobjects.appserver;

import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSPropertyListSerialization;

public abstract class WOAssociation {
	public static WOAssociation associationWithValue(final Object value) {
		return new WOAssociation() {
			public Object valueInComponent(WOComponent aComponent) {
				return value;
			}
		};
	}

	public static WOAssociation associationWithKeyPath(final String keyPath) {
		return new WOAssociation() {
			public Object valueInComponent(WOComponent aComponent) {
				return (aComponent == null) ? null : NSKeyValueCodingAdditions.Utility.valueForKeyPath(aComponent, keyPath);
			}
		};
	}

	public abstract Object valueInComponent(WOComponent aComponent);

	/** null is false; a Boolean its value; a Number true unless 0; a String as NSPropertyListSerialization reads it (YES/NO, true/false, ...). */
	public boolean booleanValueInComponent(WOComponent aComponent) {
		Object value = valueInComponent(aComponent);
		if (value == null) return false;
		if (value instanceof Boolean) return ((Boolean) value).booleanValue();
		if (value instanceof Number) return ((Number) value).intValue() != 0;
		if (value instanceof String) return NSPropertyListSerialization.booleanForString((String) value);
		return true;
	}
}
