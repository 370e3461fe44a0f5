/*
 * Renders a WebObjects hyperlink element. The constructor sorts the template's bindings into known
 * associations, "?"-prefixed query parameters and extra HTML attributes, and appendToResponse
 * writes the anchor using href(). href() picks one URL source (explicit href, component action URL
 * or direct action URL), then adds a query string and fragment, applies an optional rewrite rule,
 * undoes a few percent-escapes and can prefix a scheme and host. invokeAction resolves a click on
 * this element to a page or action result. The static regexes and the compiled-rule cache are
 * shared by all instances, so their use is synchronized.
 */
package com.brimevo.layout;

import com.stevesoft.pat.Regex;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODynamicElement;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSSet;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

public class WHHyperlink extends WODynamicElement {
    /**
     * Every binding name the element consumes itself; any other binding still present after
     * construction is written out as an HTML attribute.
     */
    static final NSSet PossibleBindings = new NSSet(new Object[] {
                                                        "action", "actionClass", "complete", "directActionName", "disabled",
                                                        "fragmentIdentifier", "href", "includeSessionID", "otherTagString",
                                                        "pageName", "queryDictionary", "rewriteRule", "secure", "serverName",
                                                        "string", "target", "helperPageName"});
    /**
     * Regex patterns for the literal placeholders $SERVERNAME, $ADAPTORURL and $APPNAME in rewrite
     * rules; the backslash makes the dollar sign literal.
     */
    static final String ServerName = "\\$SERVERNAME";
    static final String CGIAdaptorURL = "\\$ADAPTORURL";
    static final String ApplicationName = "\\$APPNAME";
    /**
     * Each fixer turns one percent-escape back into its literal character across the whole href,
     * e.g. "a%2Fb" becomes "a/b".
     */
    static Regex _slashFixer = new Regex("%2F", "/");
    static Regex _hyphenFixer = new Regex("%2D", "-");
    static Regex _ampersandFixer = new Regex("%26", "&");
    /**
     * Compiled rewrite rules, keyed by the rule text as bound (before placeholder substitution);
     * guarded by synchronizing on this dictionary.
     */
    static NSMutableDictionary _rules;
    /**
     * Placeholder substitutions, applied in order to each new rule string before it is compiled.
     */
    static NSMutableArray _ruleFixers;
    static {
        _slashFixer.optimize();
        _hyphenFixer.optimize();
        _ampersandFixer.optimize();

        _rules = new NSMutableDictionary();
        _ruleFixers = new NSMutableArray();

        // Runs when the class is first loaded, so WOApplication.application() must already be
        // available by then.
        Regex aRule = new Regex(ApplicationName,WOApplication.application().name()); //$NON-NLS-1$ //$NON-NLS-2$
        aRule.optimize();
        _ruleFixers.addObject(aRule);

        aRule = new Regex(CGIAdaptorURL,WOApplication.application().cgiAdaptorURL()); //$NON-NLS-1$ //$NON-NLS-2$
        aRule.optimize();
        _ruleFixers.addObject(aRule);

        // The server-name replacement comes from the WHServerName system property, read once here;
        // href() reads the same property again on each call as its default host.
        aRule = new Regex(ServerName,System.getProperty("WHServerName")); //$NON-NLS-1$ //$NON-NLS-2$
        aRule.optimize();
        _ruleFixers.addObject(aRule);
    }
    private WOAssociation _action;
    private WOAssociation _actionClass;
    private WOAssociation _complete;
    private WOAssociation _directActionName;
    private WOAssociation _disabled;
    private WOAssociation _fragmentIdentifier;
    private WOAssociation _helperPageName;
    private WOAssociation _href;
    private WOAssociation _includeSessionID;
    private WOAssociation _otherTagString;
    private WOAssociation _pageName;
    private WOAssociation _queryDictionary;
    private WOAssociation _rewriteRule;
    private WOAssociation _secure;
    private WOAssociation _serverName;
    private WOAssociation _string;
    private WOAssociation _target;
    private NSDictionary _extraQueryDictAssociations;
    private NSDictionary _extraBindings;
    private WOElement _template;

    public WHHyperlink(String name, NSDictionary associations, WOElement template) {
        super(name,associations,template);
        _template = template;

        /* Don't muck around with the associations dictionary itself. */
        NSMutableDictionary mutableAssociations = associations.mutableClone();

        // Each known binding is removed as it is read, so only unrecognised keys are left for the
        // two passes below; an absent binding leaves its field null, which every later test treats
        // as unbound.
        _action = (WOAssociation) mutableAssociations.removeObjectForKey("action"); //$NON-NLS-1$
        _actionClass = (WOAssociation) mutableAssociations.removeObjectForKey("actionClass"); //$NON-NLS-1$
        _complete = (WOAssociation) mutableAssociations.removeObjectForKey("complete"); //$NON-NLS-1$
        _directActionName = (WOAssociation) mutableAssociations.removeObjectForKey("directActionName"); //$NON-NLS-1$
        _disabled = (WOAssociation) mutableAssociations.removeObjectForKey("disabled"); //$NON-NLS-1$
        _fragmentIdentifier = (WOAssociation) mutableAssociations.removeObjectForKey("fragmentIdentifier"); //$NON-NLS-1$
        _helperPageName = (WOAssociation) mutableAssociations.removeObjectForKey("helperPageName"); //$NON-NLS-1$
        _href = (WOAssociation) mutableAssociations.removeObjectForKey("href"); //$NON-NLS-1$
        _includeSessionID = (WOAssociation) mutableAssociations.removeObjectForKey("includeSessionID"); //$NON-NLS-1$
        _otherTagString = (WOAssociation) mutableAssociations.removeObjectForKey("otherTagString"); //$NON-NLS-1$
        _pageName = (WOAssociation) mutableAssociations.removeObjectForKey("pageName"); //$NON-NLS-1$
        _queryDictionary = (WOAssociation) mutableAssociations.removeObjectForKey("queryDictionary"); //$NON-NLS-1$
        _rewriteRule = (WOAssociation) mutableAssociations.removeObjectForKey("rewriteRule"); //$NON-NLS-1$
        _secure = (WOAssociation) mutableAssociations.removeObjectForKey("secure"); //$NON-NLS-1$
        _serverName = (WOAssociation) mutableAssociations.removeObjectForKey("serverName"); //$NON-NLS-1$
        _string = (WOAssociation) mutableAssociations.removeObjectForKey("string"); //$NON-NLS-1$
        _target = (WOAssociation) mutableAssociations.removeObjectForKey("target"); //$NON-NLS-1$

        NSMutableDictionary extraQueryDictAssociations = new NSMutableDictionary();
        for (Enumeration e = mutableAssociations.keyEnumerator(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // A key such as "?id" becomes the query parameter "id", whose value is taken from that
            // association at render time.
            if (key.startsWith("?")) { //$NON-NLS-1$

                extraQueryDictAssociations.setObjectForKey(mutableAssociations.removeObjectForKey(key), key.substring(1));
            }
        }
        // Stored as null rather than empty so that queryDict skips its loop entirely.
        if (extraQueryDictAssociations.count() > 0) {
            _extraQueryDictAssociations = extraQueryDictAssociations.immutableClone();
        } else {
            _extraQueryDictAssociations = null;
        }

        NSMutableDictionary extraBindings = new NSMutableDictionary();
        // Keys left after the removals and the "?" pass become extra tag attributes; e.g. a
        // "class" binding renders as class="...".
        for (Enumeration e = new NSSet(mutableAssociations.allKeys()).setBySubtractingSet(PossibleBindings).objectEnumerator(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            extraBindings.setObjectForKey(mutableAssociations.objectForKey(key),key);
        }
        // As above, null means there are no extra attributes to write.
        if (extraBindings.count() > 0) {
            _extraBindings = extraBindings.immutableClone();
        } else {
            _extraBindings = null;
        }
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // When disabled evaluates true, neither tag is written, but the template content and
        // string are still rendered as plain content.
        if (_disabled == null || ! _disabled.booleanValueInComponent(aContext.component())) {
            aResponse.appendContentString("<a href=\""); //$NON-NLS-1$
            aResponse.appendContentString(href(aContext));
            aResponse.appendContentString("\""); //$NON-NLS-1$
            if (_target != null) {
                // The target is HTML-escaped and left out entirely when it evaluates to null.
                String target = (String) _target.valueInComponent(aContext.component());
                if (target != null) {
                    aResponse.appendContentString(" target=\""); //$NON-NLS-1$
                    aResponse.appendContentHTMLAttributeValue(target);
                    aResponse.appendContentString("\""); //$NON-NLS-1$
                }
            }
            if (_extraBindings != null) {
                for (Enumeration e = _extraBindings.keyEnumerator(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    // Each extra attribute is evaluated in the current component; a null value
                    // drops the attribute, and any other value is written through toString() with
                    // HTML escaping.
                    Object value = ((WOAssociation) _extraBindings.objectForKey(key)).valueInComponent(aContext.component());
                    if (value != null) {
                        aResponse.appendContentString(" "); //$NON-NLS-1$
                        aResponse.appendContentString(key);
                        aResponse.appendContentString("=\""); //$NON-NLS-1$
                        aResponse.appendContentHTMLAttributeValue(value.toString());
                        aResponse.appendContentString("\""); //$NON-NLS-1$
                    }
                }
            }
            aResponse.appendContentString(">"); //$NON-NLS-1$
        }
        // Child content comes first, then the escaped string binding, so both sit inside the
        // anchor when it is enabled.
        if (_template != null) {
            _template.appendToResponse(aResponse, aContext);
        }
        if (_string != null) {
            aResponse.appendContentHTMLString((String) _string.valueInComponent(aContext.component()));
        }
        // Same test as for the opening tag, so the closing tag is written only when the opening
        // one was.
        if (_disabled == null || ! _disabled.booleanValueInComponent(aContext.component())) {
            aResponse.appendContentString("</a>"); //$NON-NLS-1$
        }
    }

    /**
     * Returns the session's single WHSessionHelper, creating it and storing it under the key
     * "WHSessionHelper" on first use.
     */
    WHSessionHelper helper(WOContext aContext) {
        WHSessionHelper helper = (WHSessionHelper) aContext.session().objectForKey("WHSessionHelper"); //$NON-NLS-1$
        if (helper == null) {
            helper = new WHSessionHelper(aContext.session());
            aContext.session().setObjectForKey(helper,"WHSessionHelper"); //$NON-NLS-1$
        }
        return helper;
    }

    /**
     * Precedence: an href binding wins over action, helperPageName and pageName, which in turn win
     * over actionClass and directActionName.
     */
    String href(WOContext aContext) {
        String href = null;
        if (_href != null) {
            // An explicit href is used as given, with the query dictionary appended by
            // queryDictAsString instead of being passed to a URL builder.
            href = (String) _href.valueInComponent(aContext.component()) + queryDictAsString(aContext);
        } else if (_action != null || _helperPageName != null || _pageName != null) {
            // Action, helper page and page bindings all share the component action URL;
            // invokeAction decides which of them handles the click.
            href = aContext.componentActionURL();
        } else if (_actionClass != null || _directActionName != null) {
            String actionClass = (_actionClass != null) ? (String) _actionClass.valueInComponent(aContext.component()) : null;
            String actionName =
                (_directActionName != null) ? (String) _directActionName.valueInComponent(aContext.component()) : null;
            // actionClass "Foo" with directActionName "bar" gives "Foo/bar"; actionClass alone
            // gives "Foo"; directActionName alone is used unchanged.
            if (actionClass != null && actionName != null) {
                actionName = actionClass + "/" + actionName; //$NON-NLS-1$
            } else if (actionClass != null) {
                actionName = actionClass;
            }
            // true forces the session ID into the URL through the helper; false uses the context's
            // builder and then turns "&amp;" into "&"; unbound follows whether the session stores
            // IDs in URLs.
            if (_includeSessionID != null) {
                if (_includeSessionID.booleanValueInComponent(aContext.component())) {
                    href = helper(aContext).directActionURLWithSessionIDForActionNamed(actionName, queryDict(aContext), true, false);
                 } else {
                    href = aContext.directActionURLForActionNamed(actionName, queryDict(aContext));
                    href = applyRewriteRule(href,"s/&amp;/&/"); //$NON-NLS-1$
                }
            } else {
                href = helper(aContext).directActionURLWithSessionIDForActionNamed(actionName, queryDict(aContext), aContext.session().storesIDsInURLs(), false);
            }
        }
        if (_fragmentIdentifier != null) {
            if (href == null) {
                // With no other URL source, a fragment alone yields a same-page link such as
                // "#top".
                href = "#" + _fragmentIdentifier.valueInComponent(aContext.component()); //$NON-NLS-1$
            } else {
                 href = href + "#" + _fragmentIdentifier.valueInComponent(aContext.component()); //$NON-NLS-1$
            }
        }
        // The rule runs after the fragment is appended, so it can rewrite the fragment too.
        if ((_rewriteRule != null) && (href != null)) {
            href = applyRewriteRule(href,(String) _rewriteRule.valueInComponent(aContext.component()));
        }
        if (href != null) {
            // A single lock on _slashFixer serialises use of all three shared fixer regexes.
            synchronized (_slashFixer) {
                href = _slashFixer.replaceAll(href);
                href = _ampersandFixer.replaceAll(href);
                href = _hyphenFixer.replaceAll(href);
                boolean secure = (_secure != null && _secure.booleanValueInComponent(aContext.component()));
                boolean complete = (_complete != null && _complete.booleanValueInComponent(aContext.component()));
                if (secure || complete) {
                    String serverName =
                        (_serverName != null) ? (String) _serverName.valueInComponent(aContext.component()) : null;
                    // The host falls back to the WHServerName system property when the serverName
                    // binding is unbound or evaluates to null.
                    serverName = (serverName != null) ? serverName : System.getProperty("WHServerName"); //$NON-NLS-1$
                    href = (secure ? "https://" : "http://") + serverName + href; //$NON-NLS-1$ //$NON-NLS-2$
                }
                return href;
            }
        } else {
            return href;
        }
    }
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        // Only the element whose ID matches the request's sender ID acts. The order mirrors
        // href(): action first, then helperPageName (mapped to a real page name by the session
        // helper), then pageName; otherwise the method returns null.
        if (aContext.senderID().equals(aContext.elementID())) {
            if (_action != null) {
                return (WOActionResults) _action.valueInComponent(aContext.component());
            } else if (_helperPageName != null) {
                return WOApplication.application().pageWithName(helper(aContext).nameForPage((String) _helperPageName.valueInComponent(aContext.component())),aContext);
            } else if (_pageName != null) {
                return WOApplication.application().pageWithName((String) _pageName.valueInComponent(aContext.component()), aContext);
            }
        }
        return null;
    }

    /**
     * Merges the queryDictionary binding with the "?" bindings; a "?" binding overrides a
     * same-named key, and null "?" values are skipped. Returns null rather than an empty
     * dictionary.
     */
    NSDictionary queryDict(WOContext aContext) {
        NSMutableDictionary queryDict = new NSMutableDictionary();
        if (_queryDictionary != null) {
            queryDict.addEntriesFromDictionary((NSDictionary) _queryDictionary.valueInComponent(aContext.component()));
        }
        if (_extraQueryDictAssociations != null) {
            for (Enumeration e = _extraQueryDictAssociations.keyEnumerator(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                Object value = ((WOAssociation) _extraQueryDictAssociations.objectForKey(key)).valueInComponent(aContext.component());
                if (value != null) queryDict.setObjectForKey(value, key);
            }
        }
        if (queryDict.count() > 0) {
            return queryDict.immutableClone();
        } else {
            return null;
        }
    }

    /**
     * Renders queryDict as a query string, or "" when it is null; keys and toString() values are
     * URL-encoded as UTF-8, e.g. {q="a b"} gives "?q=a+b".
     */
    String queryDictAsString(WOContext aContext) {
        NSDictionary queryDict = queryDict(aContext);
        if (queryDict == null) return ""; //$NON-NLS-1$
        StringBuffer queryString = new StringBuffer("?"); //$NON-NLS-1$
        Enumeration e = queryDict.keyEnumerator();
        // The first pair is written without a leading "&", and the loop adds "&" before each later
        // pair; the dictionary is non-empty here because queryDict never returns an empty one.
        String key = (String)e.nextElement();
        queryString.append(URLEncoder.encode(key, StandardCharsets.UTF_8));
        queryString.append("="); //$NON-NLS-1$
        queryString.append(URLEncoder.encode(queryDict.objectForKey(key).toString(), StandardCharsets.UTF_8));
        while (e.hasMoreElements()) {
            key = (String)e.nextElement();
            queryString.append("&"); //$NON-NLS-1$
            queryString.append(URLEncoder.encode(key, StandardCharsets.UTF_8));
            queryString.append("="); //$NON-NLS-1$
            queryString.append(URLEncoder.encode(queryDict.objectForKey(key).toString(), StandardCharsets.UTF_8));
        }
        return queryString.toString();
    }

    /**
     * Applies a Perl-style substitution rule such as "s/&amp;/&/" to href, returning href
     * unchanged when either argument is null.
     */
    static String applyRewriteRule(String href, String ruleKey) {
        if ((ruleKey != null) && (href != null)) {
            synchronized (_rules) {
                // Because the cache key is the unsubstituted rule text, placeholder values stay
                // fixed for the life of the process.
                Regex rule = (Regex) _rules.objectForKey(ruleKey);
                if (rule == null) {
                    String mungedRuleString = ruleKey;
                    // Each placeholder ($APPNAME, $ADAPTORURL, $SERVERNAME) is replaced in the
                    // rule text before compiling.
                    for (int i = 0, count = _ruleFixers.count(); i < count; i++) {
                        mungedRuleString = ((Regex) _ruleFixers.objectAtIndex(i)).replaceAll(mungedRuleString);
                    }
                    rule = Regex.perlCode(mungedRuleString);
                    // A rule that Regex.perlCode cannot parse throws IllegalArgumentException and
                    // is not cached, so it fails again on every call.
                    if (rule == null) {
                        throw new IllegalArgumentException("Invalid replacement rule: " + mungedRuleString); //$NON-NLS-1$
                    }
                    rule.optimize();
                    _rules.setObjectForKey(rule, ruleKey);
                }
                return rule.replaceAll(href);
            }
        } else {
            return href;
        }
    }
}
