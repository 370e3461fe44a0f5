/*
 * Channel factories are channels themselves that create instance channels for one user or for
 * everyone. DefaultImplementation holds the static logic that implementations delegate to, and
 * each argument order forwards to the form that takes the editing context first.
 */
package com.brimevo.base;

import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.eocontrol.EOEditingContext;

public interface WHChannelFactory extends WHChannel {

	public WHChannel createInstanceForUser(EOEditingContext ec, WHUser user);

	public WHChannel createGlobalInstance(EOEditingContext ec);
	
	public String outlinePath();
	
	public static class DefaultImplementation {
		
		public static WHChannel createInstanceForUser(WHChannelFactory factory, WHUser user, EOEditingContext ec) {
			return createInstanceForUser(ec, factory, user);
		}
				
		public static WHChannel createInstanceForUser(EOEditingContext ec, WHChannelFactory factory, WHUser user) {
			// The new channel's class comes from the destination of the factory's "instances"
			// relationship; it is built outside any editing context and only then inserted into
			// ec.
			EOClassDescription c = factory.classDescriptionForDestinationKey("instances");
			// The channel will be immediately inserted with the owner set
			WHChannel anInstance = (WHChannel)c.createInstanceWithEditingContext(null, null);
			ec.insertObject(anInstance);
			// Local instances put the user and the factory in ec even when they were passed in
			// from another editing context, so both sides of each relationship are set within ec.
			anInstance.addObjectToBothSidesOfRelationshipWithKey(EOUtilities.localInstanceOfObject(ec, user), "user");
			anInstance.addObjectToBothSidesOfRelationshipWithKey(EOUtilities.localInstanceOfObject(ec, factory), "factory");
			anInstance.setIsEnabled(true);
			return anInstance;
		}

		public static WHChannel createGlobalInstance(WHChannelFactory factory, EOEditingContext ec) {
			return createGlobalInstance(ec, factory);
		}
				
		public static WHChannel createGlobalInstance(EOEditingContext ec, WHChannelFactory factory) {
			EOClassDescription c = factory.classDescriptionForDestinationKey("instances");
			// The channel will be immediately inserted with the factory set
			WHChannel anInstance = (WHChannel)c.createInstanceWithEditingContext(null, null);
			ec.insertObject(anInstance);
			anInstance.addObjectToBothSidesOfRelationshipWithKey(EOUtilities.localInstanceOfObject(ec, factory), "factory");
			anInstance.setIsEnabled(true);
			// Global instances get no user and carry the GlobalImportance marker instead.
			anInstance.setImportance(new Integer(WHChannel.GlobalImportance));
			return anInstance;
		}

	}
}
