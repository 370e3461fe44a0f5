package com.brimevo.layout;

import com.webobjects.appserver.WOSession;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * The layout helper of one session: the page being served, the items (binding values) of each page, page names,
 * and direct-action URLs carrying the session ID.
 */
public class WHSessionHelper {
	private final WOSession _session;
	private final NSMutableDictionary _itemsByPage = new NSMutableDictionary();
	private String _currentPage;

	public WHSessionHelper(WOSession aSession) {
		_session = aSession;
	}

	/** Selects the page whose items itemInPage answers. */
	public void setCurrentPage(String pageName) {
		_currentPage = pageName;
	}

	/** The current page's item for binding, or null when the page or the item is missing. */
	public Object itemInPage(String binding) {
		NSDictionary items = (_currentPage == null) ? null : (NSDictionary) _itemsByPage.objectForKey(_currentPage);
		return (items == null) ? null : items.objectForKey(binding);
	}

	/** Sets the items (binding name to value) of the page named pageName; the application fills them. */
	public void setItemsForPage(NSDictionary items, String pageName) {
		// A null items dictionary removes the page's entry instead of storing it, since
		// NSMutableDictionary does not accept null values.
		if (items == null) _itemsByPage.removeObjectForKey(pageName);
		else _itemsByPage.setObjectForKey(items, pageName);
	}

	/** The component name for a page name: the name itself. */
	public String nameForPage(String pageName) {
		return pageName;
	}

	/**
	 * The server-relative URL of the direct action actionName with queryDict (may be null), separated by plain "&amp;"s,
	 * with "wosid=" and the session ID added when includeSessionID is true. The last argument is not used.
	 */
	public String directActionURLWithSessionIDForActionNamed(String actionName, NSDictionary queryDict, boolean includeSessionID, boolean flag) {
		// Any "&amp;" in the context's URL is turned back into a plain "&" before the session ID
		// is appended.
		String url = _session.context().directActionURLForActionNamed(actionName, queryDict).replace("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$
		if (includeSessionID) {
			// "?" starts a query and "&" extends one: "/x" becomes "/x?wosid=ID", and "/x?a=1"
			// becomes "/x?a=1&wosid=ID".
			url = url + ((url.indexOf('?') < 0) ? "?" : "&") + "wosid=" + _session.sessionID(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return url;
	}
}
