/*
 * Page component that tells helper() which page is current before each request phase (take values,
 * invoke action, append) and then defers to the superclass. Subclasses override pageName, and item
 * lookups go through the same helper.
 */
package com.brimevo.layout;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSPropertyListSerialization;

public class WHPage extends WHComponent {
    public WHPage(WOContext aContext) {
   	super(aContext);
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
	helper().setCurrentPage(pageName());
	super.appendToResponse(aResponse,aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
	helper().setCurrentPage(pageName());
	super.takeValuesFromRequest(aRequest,aContext);
    }

    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
	helper().setCurrentPage(pageName());
	return super.invokeAction(aRequest,aContext);
    }

    /**
     * Default name, recorded by each request phase above.
     */
    public String pageName() {
	return "WHMainPage"; //$NON-NLS-1$
    }

    public boolean isStateless() {
	return WHApplicationHelper.componentsWithContentAreStateless();
    }

    protected boolean booleanForBinding(String binding) {
	return NSPropertyListSerialization.booleanForString((String) helper().itemInPage(binding));
    }

    /**
     * Returns -1 for a missing item or one of another type, truncates a Number, and parses a
     * String, so a non-numeric string throws NumberFormatException.
     */
    protected int intForBinding(String binding) {
	Object value = helper().itemInPage(binding);
	if (value == null) {
	    return -1;
	} else if (value instanceof Number) {
	    return ((Number) value).intValue();
	} else if (value instanceof String) {
	    return new Integer((String)value).intValue();
	} else {
	    return -1;
	}
    }
}
