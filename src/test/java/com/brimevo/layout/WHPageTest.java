/*
 * Checks that WHPage reads its bindings from the items its session helper stores for each page
 * name. Items are set through helper(), then a request phase runs, and after that
 * booleanForBinding and intForBinding are read. The tests show which page's items are used, what a
 * missing or non-numeric item gives, and how a system property switches isStateless.
 */
package com.brimevo.layout;

import static org.junit.jupiter.api.Assertions.*;

import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 28: a WHPage reads its bindings from the session helper's items for its page. */
class WHPageTest {
	static {
		if (WOApplication.application() == null) new WOApplication();
	}

	WOContext context;

	@BeforeEach
	void setUp() {
		context = new WOContext(new WORequest(null));
	}

	static NSDictionary items(Object... keysAndValues) {
		// Pairs become a dictionary; an odd trailing key is dropped because of the integer
		// division.
		Object[] keys = new Object[keysAndValues.length / 2], values = new Object[keys.length];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = keysAndValues[2 * i];
			values[i] = keysAndValues[2 * i + 1];
		}
		return new NSDictionary(values, keys);
	}

	@Test
	void answersBindingsFromItsPageItems() {
		WHPage page = new WHPage(context) {};
		// A mix of strings and a number: "YES" reads as true, "3" as 3, the number 5 as 5.
		page.helper().setItemsForPage(items("showNews", "YES", "rows", "3", "limit", 5), "WHMainPage");
		page.appendToResponse(new WOResponse(), context);
		assertTrue(page.booleanForBinding("showNews"));
		assertEquals(3, page.intForBinding("rows"));
		assertEquals(5, page.intForBinding("limit"));
		// A binding with no item answers -1.
		assertEquals(-1, page.intForBinding("missing"));
	}

	@Test
	void eachPhaseSelectsItsPageAndStatelessFollowsTheSetting() {
		WHPage other = new WHPage(context) {
			public String pageName() {
				return "Other";
			}
		};
		WHSessionHelper helper = other.helper();
		helper.setItemsForPage(items("rows", "3", "showNews", "YES"), "WHMainPage");
		helper.setItemsForPage(items("rows", 7, "list", new NSArray("a")), "Other");
		helper.setCurrentPage("WHMainPage");
		// Even though the helper's current page is WHMainPage, the phase reads the items stored
		// under this page's own name, Other.
		other.takeValuesFromRequest(null, context);
		assertEquals(7, other.intForBinding("rows"));
		// An array item is no number, so -1; showNews exists only under WHMainPage, so false.
		assertEquals(-1, other.intForBinding("list"));
		assertFalse(other.booleanForBinding("showNews"));
		helper.setCurrentPage("Nowhere");
		// With the current page set to a name that has no items, the page still reads Other's
		// items, and its template-less walk answers null.
		assertNull(other.invokeAction(null, context));
		assertEquals(7, other.intForBinding("rows"));

		assertFalse(other.isStateless());
		System.setProperty("WHComponentsWithContentAreStateless", "YES");
		try {
			assertTrue(other.isStateless());
		} finally {
			// The property is cleared even when the assert fails, so later tests see the default
			// again.
			System.clearProperty("WHComponentsWithContentAreStateless");
		}
	}
}
