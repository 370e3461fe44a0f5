// Stand-in for WebObjects 5's com.webobjects.eocontrol.EORelationshipManipulation: adding to and removing from relationships.
package com.webobjects.eocontrol;

public interface EORelationshipManipulation {

	public void addObjectToPropertyWithKey(Object object, String key);

	public void removeObjectFromPropertyWithKey(Object object, String key);

	public void addObjectToBothSidesOfRelationshipWithKey(EORelationshipManipulation object, String key);

	public void removeObjectFromBothSidesOfRelationshipWithKey(EORelationshipManipulation object, String key);
}
