/*
 * Channel factory that also carries a component name and tags. isFactory returns true, so its
 * inherited attribute lookups never defer to another factory. On insertion it stores default area,
 * name, importance, enabled and show-name values and points its factory relationship at itself,
 * which gives channels created from it values to fall back on. Creation and tagging go to the
 * shared DefaultImplementation helpers.
 */
package com.brimevo.base;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

public class WHComponentChannelFactory extends WHComponentChannel implements WHChannelFactory,WHTaggable {

  public boolean isFactory() {
    return true;
    }
	
	public WHChannel createInstanceForUser(WHUser user, EOEditingContext ec) {
		return createInstanceForUser(ec, user);
	}
	
	public WHChannel createInstanceForUser(EOEditingContext ec, WHUser user) {
		return WHChannelFactory.DefaultImplementation.createInstanceForUser(ec, this, user);
	}

	public WHChannel createGlobalInstance(EOEditingContext ec) {
		return WHChannelFactory.DefaultImplementation.createGlobalInstance(ec, this);
	}

	
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		setAreaName(WHChannel.DefaultAreaName);
		// A factory is its own factory, so toString prints <this> for it.
		setFactory(this);
		setImportance(new Integer(1));
		setIsEnabled(true);
		setName(WHChannel.DefaultChannelName);
		setShouldShowName(true);
	}
  
  /**
   * outlinePath and affiliate come only from this object's stored values, with no factory
   * fallback.
   */
  public String outlinePath() {
    return (String) storedValueForKey("outlinePath");
    }
    public void setOutlinePath(String value) {
      takeStoredValueForKey(value, "outlinePath");
    }
    	
  public String affiliate() {
    return (String) storedValueForKey("affiliate");
    }
    public void setAffiliate(String value) {
      takeStoredValueForKey(value, "affiliate");
    }

	// Tagging methods
	
	public NSArray tags() {
		return WHTaggable.DefaultImplementation.tags(this);
	}
	
	public void setTags(NSArray tags) {
		WHTaggable.DefaultImplementation.setTags(this, tags);
	}
	
	public void addToTags(WHTag tag) {
		WHTaggable.DefaultImplementation.addToTags(this, tag);
	}

	public void removeFromTags(WHTag tag) {
		WHTaggable.DefaultImplementation.removeFromTags(this, tag);
	}

}
