package com.brimevo.layout;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * A component whose helper is its session's WHSessionHelper. It keeps no session state of its own, so it also
 * works as a stateless component.
 */
public class WHComponent extends WOComponent {
	public WHComponent(WOContext aContext) {
		super(aContext);
	}

	/** The session's WHSessionHelper, created and stored in the session when it has none, as WHHyperlink finds it. */
	protected WHSessionHelper helper() {
		// The key must match the one WHHyperlink looks up, or the two would work on separate
		// helpers and page items.
		WHSessionHelper helper = (WHSessionHelper) session().objectForKey("WHSessionHelper"); //$NON-NLS-1$
		if (helper == null) {
			helper = new WHSessionHelper(session());
			session().setObjectForKey(helper, "WHSessionHelper"); //$NON-NLS-1$
		}
		return helper;
	}
}
