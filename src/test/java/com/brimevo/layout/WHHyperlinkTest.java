/*
 * Checks the HTML that WHHyperlink writes and the actions it starts, by making a one-element Page
 * and rendering it in a WOContext. render fills a binding dictionary from name and value pairs,
 * sets a new WHHyperlink as the page's template and returns the page's response text. The expected
 * URLs are built from the application path, the session ID and the context ID of the shared
 * context. invokeAction is then sent to new contexts made from rendered hrefs to check that a
 * click finds its page and session.
 */
package com.brimevo.layout;

import static org.junit.jupiter.api.Assertions.*;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 27: links rendered by WHHyperlink inside a page, as the application server walks a page's template. */
class WHHyperlinkTest {
	static {
		System.setProperty("WHServerName", "example.org"); // read by WHHyperlink's static initializer
		// Creating the application object sets application(); later test classes reuse it.
		if (WOApplication.application() == null) new WOApplication();
	}

	public static class Page extends WOComponent {
		/**
		 * Public fields, so that key path bindings such as "query" and "empty" resolve on the
		 * page.
		 */
		public String query = "jazz";
		public String empty = null;
		public WOActionResults next;
		WOElement template;

		public Page(WOContext aContext) {
			super(aContext);
		}

		/**
		 * Answers the WHHyperlink set by render, so each phase walks that one element.
		 */
		public WOElement template() {
			return template;
		}

		public WOActionResults nextPage() {
			return next;
		}
	}

	WOContext context;
	Page page;
	String app;

	@BeforeEach
	void setUp() {
		context = new WOContext(new WORequest(null));
		page = new Page(context);
		// With no WOCGIAdaptorURL set, the adaptor path is /cgi-bin/WebObjects, giving
		// /cgi-bin/WebObjects/<name>.woa.
		app = "/cgi-bin/WebObjects/" + WOApplication.application().name() + ".woa";
	}

	static WOAssociation path(String keyPath) {
		return WOAssociation.associationWithKeyPath(keyPath);
	}

	/** Renders the page with one WHHyperlink of these bindings (name, value or WOAssociation, ...) as its template. */
	String render(Object... bindings) {
		NSMutableDictionary associations = new NSMutableDictionary();
		// Reads bindings as name and value pairs; an odd count fails when it reads the missing
		// value.
		for (int i = 0; i < bindings.length; i += 2) {
			Object value = bindings[i + 1];
			// Plain values become constant associations. Associations from path stay key paths and
			// are resolved on the page while it renders.
			associations.setObjectForKey((value instanceof WOAssociation) ? value : WOAssociation.associationWithValue(value), bindings[i]);
		}
		page.template = new WHHyperlink("WHHyperlink", associations, null);
		WOResponse response = new WOResponse();
		// appendToResponse makes the page the current component, so key paths resolve on it.
		page.appendToResponse(response, context);
		return response.contentString();
	}

	@Test
	void rendersAnHrefWithItsQueryAndString() {
		assertEquals("<a href=\"/x?q=jazz\">Jazz</a>", render("href", "/x", "?q", path("query"), "string", "Jazz"));
	}

	@Test
	void hrefBranchesFragmentsAttributesAndDisabled() {
		// queryDictionary and the ?-bindings go into one query string; ?e, bound to a null, is
		// left out.
		assertEquals("<a href=\"/x?a=1&q=jazz\"></a>", render("href", "/x", "queryDictionary", new NSDictionary("1", "a"), "?q", path("query"), "?e", path("empty")));
		// A component action URL ends in contextID.0, because a page's single root element always
		// has ID "0".
		String componentAction = app + "/wo/" + context.session().sessionID() + "/" + context.contextID() + ".0";
		assertEquals("<a href=\"" + componentAction + "\"></a>", render("action", path("nextPage")));
		assertEquals("<a href=\"" + componentAction + "\"></a>", render("pageName", "WHPage"));
		assertEquals("<a href=\"#top\"></a>", render("fragmentIdentifier", "top"));
		assertEquals("<a href=\"/x#top\" target=\"_blank\" class=\"nav\"></a>",
			render("href", "/x", "fragmentIdentifier", "top", "target", "_blank", "class", "nav", "title", path("empty")));
		assertEquals("s", render("href", "/x", "disabled", true, "string", "s"));
		// The string "NO" counts as false, so the link is written; true writes only the string.
		assertEquals("<a href=\"/x\">s</a>", render("href", "/x", "disabled", "NO", "string", "s"));
	}

	@Test
	void queryValuesAreURLEncodedAndTextAndAttributesHTMLEscaped() {
		// Query values are URL-encoded: a space becomes + and quotes and brackets become
		// %-escapes.
		assertEquals("<a href=\"/x?q=%22%3E%3Cb%3Ea+b\"></a>", render("href", "/x", "?q", "\"><b>a b"));
		assertEquals("<a href=\"/x?n=5\"></a>", render("href", "/x", "queryDictionary", new NSDictionary(5, "n")));
		// The target and title attributes and the link text are HTML-escaped.
		assertEquals("<a href=\"/x\" target=\"&quot;&gt;\" title=\"a&amp;&quot;b\">&lt;i&gt;R&amp;B</a>",
			render("href", "/x", "target", "\">", "title", "a&\"b", "string", "<i>R&B"));
	}

	@Test
	void directActionsCarryTheSessionIDWhenAsked() {
		String wa = app + "/wa/";
		String sid = context.session().sessionID();
		// includeSessionID appends wosid as the last query parameter.
		assertEquals("<a href=\"" + wa + "search?q=jazz&wosid=" + sid + "\"></a>", render("directActionName", "search", "?q", path("query"), "includeSessionID", true));
		assertEquals("<a href=\"" + wa + "search?q=jazz&dir=a/b-c\"></a>", render("directActionName", "search", "?q", path("query"), "?dir", "a/b-c", "includeSessionID", false));
		// actionClass and directActionName join as Search/go, and the session ID is appended
		// without includeSessionID being bound.
		assertEquals("<a href=\"" + wa + "Search/go?wosid=" + sid + "\"></a>", render("actionClass", "Search", "directActionName", "go"));
		context.session().setStoresIDsInURLs(false);
		// Once the session keeps no IDs in URLs, no wosid is added.
		assertEquals("<a href=\"" + wa + "Search\"></a>", render("actionClass", "Search"));
	}

	@Test
	void rewriteRulesAndAbsoluteURLs() {
		assertEquals("<a href=\"/y\"></a>", render("href", "/x", "rewriteRule", "s/x/y/"));
		// With # as the delimiter, $APPNAME and $SERVERNAME are replaced: /x/s becomes
		// /<name>/example.org.
		assertEquals("<a href=\"/" + WOApplication.application().name() + "/example.org\"></a>", render("href", "/x/s", "rewriteRule", "s#x/s#$APPNAME/$SERVERNAME#"));
		// $ADAPTORURL stands for the full cgiAdaptorURL, so /x/ becomes that URL followed by /.
		assertEquals("<a href=\"" + WOApplication.application().cgiAdaptorURL() + "/\"></a>", render("href", "/x/", "rewriteRule", "s#/x#$ADAPTORURL#"));
		assertThrows(IllegalArgumentException.class, () -> render("href", "/x", "rewriteRule", "nonsense"));
		// secure and complete make an absolute URL on WHServerName; a serverName binding overrides
		// that host.
		assertEquals("<a href=\"https://example.org/x\"></a>", render("href", "/x", "secure", true));
		assertEquals("<a href=\"http://example.org/x\"></a>", render("href", "/x", "complete", true));
		assertEquals("<a href=\"http://other.net/x\"></a>", render("href", "/x", "complete", true, "serverName", "other.net"));
	}

	@Test
	void invokeActionReturnsThePageOfTheClickedLink() {
		page.next = new WOResponse();
		// The href is the text between the first pair of quotes.
		String href = render("action", path("nextPage")).split("\"")[1];
		assertSame(page.next, page.invokeAction(new WORequest(href), new WOContext(new WORequest(href))));
		// Changing the last character turns element ID 0 into 1, which matches no element, so no
		// page is answered.
		assertNull(page.invokeAction(null, new WOContext(new WORequest(href.substring(0, href.length() - 1) + "1"))));
		for (String binding : new String[] {"pageName", "helperPageName"}) {
			href = render(binding, "WHPage").split("\"")[1];
			WOContext clicked = new WOContext(new WORequest(href));
			// The session ID in the clicked URL leads back to the session that rendered the link.
			assertSame(context.session(), clicked.session());
			assertInstanceOf(WHPage.class, page.invokeAction(clicked.request(), clicked));
		}
	}
}
