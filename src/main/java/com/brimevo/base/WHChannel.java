/*
 * Contract for channel enterprise objects: display flag, enabled flag, area name, importance and
 * name, plus the factory the channel came from and the user it belongs to. The constants give
 * default names and GlobalImportance, which createGlobalInstance assigns to global channels.
 */
package com.brimevo.base;

import com.webobjects.eocontrol.EOEnterpriseObject;

public interface WHChannel extends EOEnterpriseObject {

	public static final String DefaultChannelName = "new topic";
	public static final String DefaultCustomChannelName = "_Custom";
	public static final String DefaultAreaName = "main";
	
	public static final int GlobalImportance = -1;
	
	public boolean shouldShowName();
	public void setShouldShowName(boolean showName);
	
	public boolean isEnabled();
	public void setIsEnabled(boolean isEnabled);
	
	public String areaName();
	public void setAreaName(String areaName);
	
	public Integer importance();
	public void setImportance(Integer importance);
	
	public String name();
	public void setName(String name);
	
	public WHChannelFactory factory();
    public void setFactory(WHChannelFactory factory);

	public WHUser user();
	public void setUser(WHUser user);
	
	
}
