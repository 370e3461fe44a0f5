/*
 * Models a user record in an Enterprise Objects (WebObjects) data layer and works out which
 * channels and channel factories that user can see. Per-user channels come from the user's
 * "channels" relationship, while global channels and factories come from a shared static cache.
 * Both are filtered by area name and by the isEnabled flag, then sorted or merged. The same cache
 * holds one guest user per entity and affiliate, and refreshCacheForKey builds the values for the
 * keys that guestUser, globalChannels and factories ask the cache for, fetching or creating
 * records as needed. Cookie methods add, generate and remove login cookies through the "cookies"
 * relationship in the user's editing context and never save, so the caller must save.
 */
package com.brimevo.base;

import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSLog;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;
import com.brimevo._util.WHKeyPathComputationWrapper;

import java.security.SecureRandom;

public class WHUser extends WHEnterpriseObject
{
    //  Caches
    
    static WHEOCache _eocache = new WHEOCache(WHUser.class);

    /**
     * Configures the shared cache when the class loads, before any lookup can reach it. The expiry
     * value is passed through as is, and the cache registers for notifications.
     */
    static
    {
	_eocache.setCacheExpires(-2);
	_eocache.setShouldRegisterForNotifications(true);
    }
	
        
    //  Sort orderings and class variables
    
    public static final String GuestLogin = "guest";
    
    /**
     * Orders channels by importance ascending, ties broken by name; used for user, global and
     * merged channel lists alike.
     */
    private static final NSArray ImportanceSortOrderings = new NSArray(new Object[] {
	EOSortOrdering.sortOrderingWithKey("importance",EOSortOrdering.CompareAscending),
	EOSortOrdering.sortOrderingWithKey("name",EOSortOrdering.CompareAscending)});
    /**
     * Factories are ordered by outlinePath, then name, independently of channel importance.
     */
    private static final NSArray FactorySortOrderings = new NSArray(new Object[] {
	EOSortOrdering.sortOrderingWithKey("outlinePath",EOSortOrdering.CompareAscending),
	EOSortOrdering.sortOrderingWithKey("name",EOSortOrdering.CompareAscending)});

    /**
     * A guest record must have both login and password equal to "guest" to be found by the fetch,
     * whereas isGuest looks at login only.
     */
    private static final EOQualifier GuestUserQualifier = new EOAndQualifier(new NSArray(new Object[] {
	new EOKeyValueQualifier("login",EOQualifier.QualifierOperatorEqual,GuestLogin),
	new EOKeyValueQualifier("password",EOQualifier.QualifierOperatorEqual,GuestLogin)}));

    /**
     * Matches only when isEnabled equals Boolean.TRUE, so channels whose flag is false or null are
     * left out of every "enabled" result.
     */
    private static final EOQualifier EnabledQualifier = new EOKeyValueQualifier("isEnabled",EOQualifier.QualifierOperatorEqual,Boolean.TRUE);

    public NSArray channelSortOrderings() {
	return ImportanceSortOrderings;
    }

    /**
     * Keys starting with "@" are not passed to the superclass but wrapped with this user, so the
     * wrapper decides how such computed keys resolve; all other keys take normal key-value lookup.
     */
    public Object valueForKey(String key) {
	if( key.startsWith("@") )
	    return new WHKeyPathComputationWrapper(this,key);
	else return super.valueForKey(key);
    }

    public void awakeFromInsertion(EOEditingContext editingContext) {
	super.awakeFromInsertion(editingContext);
	// System.getProperty returns null when WHDefaultLayout is not set, so new users then start
	// with a null currentLayout.
	setCurrentLayout(System.getProperty("WHDefaultLayout"));
    }

    public static WHUser guestUser(EOEditingContext editingContext,String userEntityName) {
	return guestUser(editingContext,userEntityName,null);
    }
    
    /**
     * The cache key is a dictionary, and affiliateName is only put in when non-null. For example,
     * ("WHUser", null) gives {entityName=WHUser} and ("WHUser", "acme") gives a second, separate
     * key, so each affiliate gets its own guest.
     */
    public static WHUser guestUser(EOEditingContext editingContext,String entityName,String affiliateName) {
	NSDictionary key;
	if( affiliateName != null )
	    key = new NSDictionary(new Object[] {entityName, affiliateName},new Object[] {"entityName", "affiliateName"});
	else key = new NSDictionary(entityName,"entityName");
	return (WHUser)_eocache.objectForKey(editingContext,key);
    }

    public static void forgetGlobalChannels() {
	// Removes the "globalChannels" entry from the shared cache, so the next globalChannels lookup
	// asks the cache for that key afresh.
	_eocache.removeObjectForKey("globalChannels");
    }

    public static void forgetFactories() {
	// Same as forgetGlobalChannels, but for the "factories" entry that factories and
	// enabledFactories read.
	_eocache.removeObjectForKey("factories");
    }

    public static NSArray globalChannels(EOEditingContext editingContext,String areaName) {
	// null, "*" and "" all mean every area and return the cached array itself. Any other value,
	// say "news", returns a new filtered array holding only entries whose areaName equals "news".
	if( areaName != null && !"*".equals(areaName) && !"".equals(areaName) )
	    return EOQualifier.filteredArrayWithQualifier(
	        (NSArray)_eocache.objectForKey(editingContext,"globalChannels"),new EOKeyValueQualifier(
		"areaName",EOQualifier.QualifierOperatorEqual,areaName));
	else return (NSArray)_eocache.objectForKey(editingContext,"globalChannels");
    }

    public static NSArray factories(EOEditingContext editingContext,String areaName) {
	if( areaName != null && !"*".equals(areaName) && !"".equals(areaName) )
	    return EOQualifier.filteredArrayWithQualifier(
		(NSArray)_eocache.objectForKey(editingContext,"factories"),new EOKeyValueQualifier(
		"areaName",EOQualifier.QualifierOperatorEqual,areaName));
	else return (NSArray)_eocache.objectForKey(editingContext,"factories");
    }

    /**
     * Builds the value for one cache key: "globalChannels" and "factories" give sorted arrays, a
     * dictionary key gives the guest user for that entity and affiliate, and any other key gives
     * null.
     */
    public static Object refreshCacheForKey(EOEditingContext editingContext,Object key) {
	if( "globalChannels".equals(key) ) {
	    // Uses the "globalChannels" fetch specification from the WHChannel model and re-sorts the
	    // result here, so ordering does not depend on that specification.
	    NSArray globalChannels = WHEnterpriseObject.objectsWithFetchSpecificationForInterface(
		editingContext,EOFetchSpecification.fetchSpecificationNamed("globalChannels","WHChannel"),"WHChannel");
	    return EOSortOrdering.sortedArrayUsingKeyOrderArray(globalChannels,ImportanceSortOrderings);
	} else if( "factories".equals(key) ) {
	    // Fetches every WHChannel row with no qualifier and no sort, passes WHChannelFactory as
	    // the interface, and sorts the result with FactorySortOrderings.
	    NSArray factories = WHEnterpriseObject.objectsWithFetchSpecificationForInterface(
	        editingContext,new EOFetchSpecification("WHChannel",null,null),"WHChannelFactory");
	    return EOSortOrdering.sortedArrayUsingKeyOrderArray(factories,FactorySortOrderings);
	} else if( key instanceof NSDictionary ) {
	    NSDictionary dict = (NSDictionary)key;
	    String entityName = (String)dict.objectForKey("entityName");
	    String affiliateName = (String)dict.objectForKey("affiliateName");
	    // The affiliate-specific subentity name is only used if the model really has such an
	    // entity; otherwise the lookup falls back to the base entityName.
	    String userEntityName = WHEnterpriseObject.subEntityNameForAffiliate(entityName,affiliateName);
	    if( EOUtilities.modelGroup(editingContext).entityNamed(userEntityName) == null )
		userEntityName = entityName;
	    // Distinct rows, and not deep, so only the chosen entity itself is searched, not its
	    // subentities.
	    EOFetchSpecification guestUserFS = new EOFetchSpecification(
		userEntityName,GuestUserQualifier,null,true,false,null);
	    NSArray potentialUsers = editingContext.objectsWithFetchSpecification(guestUserFS);
	    // If several guest records exist, the first one returned by the fetch is used and no new
	    // one is made.
	    if( potentialUsers.count() > 0 )
		return potentialUsers.objectAtIndex(0);
	    WHUser user = null;
	    EOEditingContext ec = null;
	    WHUser returnUser = null;
	    try {
		// A separate editing context on the same root object store lets the guest be saved without
		// also saving whatever unsaved changes the caller's context holds. It is locked because
		// nothing else manages its locking.
		ec = new EOEditingContext(editingContext.rootObjectStore());
		ec.lock();
		// Creation is given the plain entityName and affiliateName, while the fetch above used the
		// resolved userEntityName.
		user = (WHUser)WHEnterpriseObject.createAndInsertInstance(ec,entityName,affiliateName);
		user.setLogin(GuestLogin);
		user.setPassword(GuestLogin);
		ec.saveChanges();
		// The saved object is brought into the caller's context so that the returned guest belongs
		// to editingContext, not to the temporary one disposed below.
		returnUser =  (WHUser)EOUtilities.localInstanceOfObject(editingContext,user);
	    } catch(Exception e) {
		String msg = "WHUser.guestUser() -- exception creating guest user for entity \"" + userEntityName + "\": ";
		// Logging is gated on the critical debug level for the given group mask. The full
		// exception goes to the debug log only when a higher debug level is allowed.
		if( NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical,1125899906842624L) ) {
		    NSLog.err.appendln(msg + e.getMessage());
		    if( NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical )
			NSLog.debug.appendln(msg + e);
		}
		// Wraps the failure in an unchecked NSForwardException, so callers of guestUser see a
		// runtime exception rather than null.
		throw new NSForwardException(e,msg);
	    } finally {
		// ec is null only if the constructor failed, so the check keeps unlock and dispose from
		// running on nothing. Both run on success and on failure.
		if( ec != null ) {
		    ec.unlock();
		    ec.dispose();
		}
	    }
	    NSLog.debug.appendln("Created new " + userEntityName + " guest user for affiliate \"" + affiliateName + "\"");
	    return returnUser;
	} else return null;
    }

    public static NSArray enabledFactories(EOEditingContext editingContext,String areaName) {
	// Always starts from the full factory list ("*") and filters once by area and enabled flag
	// together. For example, "news" keeps factories with areaName "news" and isEnabled true.
	if( areaName != null && !"*".equals(areaName) && !"".equals(areaName) ) {
	    return EOQualifier.filteredArrayWithQualifier(
		factories(editingContext,"*"),
		new EOAndQualifier(new NSArray(new Object[] {
		new EOKeyValueQualifier("areaName",EOQualifier.QualifierOperatorEqual,areaName),
		EnabledQualifier})));
	} else return EOQualifier.filteredArrayWithQualifier(factories(editingContext,"*"),EnabledQualifier);
    }

    /**
     * A user counts as guest from the login alone, whatever the password.
     */
    public boolean isGuest() {
	return GuestLogin.equals(login());
    }
    
    /**
     * Each compute...ForKey method takes an area name and only delegates to the matching channel
     * method of the same name.
     */
    public NSArray computeChannelsForKey(String areaName) {
       return channels(areaName);        
    }
    
    public NSArray computeSortedChannelsForKey(String areaName) {
       return sortedChannels(areaName);        
    }
    
    public NSArray computeEnabledChannelsForKey(String areaName) {
       return enabledChannels(areaName);
    }

    public NSArray computeSortedEnabledChannelsForKey(String areaName) {
       return sortedEnabledChannels(areaName);
    }
    
    public NSArray computeGlobalChannelsForKey(String areaName) { 
	return globalChannels(areaName);
    }
    
    public NSArray computeEnabledGlobalChannelsForKey(String areaName) {
	return enabledGlobalChannels(areaName);
    }
    
    public NSArray computeAllChannelsForKey(String areaName) {
	return allChannels(areaName);
    }

    public NSArray computeAllSortedChannelsForKey(String areaName) {
	return allSortedChannels(areaName);
    }
    
    public NSArray computeAllEnabledChannelsForKey(String areaName) {
	return allEnabledChannels(areaName);
    }

    public NSArray computeAllSortedEnabledChannelsForKey(String areaName) {
	return allSortedEnabledChannels(areaName);
    }
    
    /**
     * Applies the same area rule as the static globalChannels: null, "*" or "" give the whole
     * relationship array, and any other name filters by areaName.
     */
    public NSArray channels(String areaName) {
	if( "*".equals(areaName) || "".equals(areaName) || areaName == null )
	    return allUserChannels();
	else return EOQualifier.filteredArrayWithQualifier(allUserChannels(),
	    new EOKeyValueQualifier("areaName",EOQualifier.QualifierOperatorEqual,areaName));
    }
        
    public NSArray sortedChannels(String areaName) {
	return EOSortOrdering.sortedArrayUsingKeyOrderArray(channels(areaName),channelSortOrderings());
    }

    /**
     * Enabled filtering is always applied, and for a named area it is combined with the area match
     * in a single AND qualifier.
     */
    public NSArray enabledChannels(String areaName) {
	if( "*".equals(areaName) || "".equals(areaName) || areaName == null )
	    return EOQualifier.filteredArrayWithQualifier(allUserChannels(),EnabledQualifier);
	else return EOQualifier.filteredArrayWithQualifier(allUserChannels(),
	    new EOAndQualifier(new NSArray(new Object[] {
	    new EOKeyValueQualifier("areaName",EOQualifier.QualifierOperatorEqual,areaName),
	    EnabledQualifier})));
    }

    public NSArray sortedEnabledChannels(String areaName) {
	return EOSortOrdering.sortedArrayUsingKeyOrderArray(enabledChannels(areaName),channelSortOrderings());
    }

    /**
     * Uses this user's editing context, so the cached global list is looked up for the context the
     * user lives in.
     */
    public NSArray globalChannels(String areaName) {
	return globalChannels(editingContext(),areaName);
    }

    public NSArray enabledGlobalChannels(String areaName) {
	return EOQualifier.filteredArrayWithQualifier(globalChannels(editingContext(),areaName),EnabledQualifier);
    }

    /**
     * Concatenates user channels first, then global ones. No duplicates are removed and the result
     * is not sorted; the sorted variants re-sort it as a whole.
     */
    public NSArray allChannels(String areaName) {
	return channels(areaName).arrayByAddingObjectsFromArray(globalChannels(areaName));
    }

    public NSArray allSortedChannels(String areaName) {
	return EOSortOrdering.sortedArrayUsingKeyOrderArray(allChannels(areaName),channelSortOrderings());
    }

    public NSArray allEnabledChannels(String areaName) {
	return enabledChannels(areaName).arrayByAddingObjectsFromArray(enabledGlobalChannels(areaName));
    }

    public NSArray allSortedEnabledChannels(String areaName) {
	return EOSortOrdering.sortedArrayUsingKeyOrderArray(allEnabledChannels(areaName),channelSortOrderings());
    }

    /**
     * Builds an OR of one areaName equality per entry. For example, ["news","sports"] matches
     * areaName "news" or "sports".
     */
    EOQualifier areaNamesQualifier(NSArray areaNames) {
	int count = areaNames.count();
	NSMutableArray qualifiers = new NSMutableArray(count);
	EOKeyValueQualifier qual;
	for(int i=0;i<count;i++) {
	    qual = new EOKeyValueQualifier("areaName",EOQualifier.QualifierOperatorEqual,areaNames.objectAtIndex(i));
	    qualifiers.addObject(qual);
	}
	return new EOOrQualifier(qualifiers);
    }

    /**
     * The same OR as areaNamesQualifier, ANDed with EnabledQualifier, so a channel must be enabled
     * and in one of the listed areas.
     */
    EOQualifier enabledAreaNamesQualifier(NSArray areaNames) {
	int count = areaNames.count();
	NSMutableArray qualifiers = new NSMutableArray(count);
	EOKeyValueQualifier qual;
	for(int i=0;i<count;i++) {
	    qual = new EOKeyValueQualifier("areaName",EOQualifier.QualifierOperatorEqual,areaNames.objectAtIndex(i));
	    qualifiers.addObject(qual);
	}
	return new EOAndQualifier(new NSArray(new Object[] {EnabledQualifier,new EOOrQualifier(qualifiers)}));
    }
    
    public NSArray channels(NSArray areaNames) {
	return EOQualifier.filteredArrayWithQualifier(allUserChannels(),areaNamesQualifier(areaNames));
    }
        
    public NSArray sortedChannels(NSArray areaNames) {
	return EOSortOrdering.sortedArrayUsingKeyOrderArray(channels(areaNames),channelSortOrderings());
    }

    public NSArray enabledChannels(NSArray areaNames) {
	return EOQualifier.filteredArrayWithQualifier(allUserChannels(),enabledAreaNamesQualifier(areaNames));
    }

    public NSArray sortedEnabledChannels(NSArray areaNames) {
	return EOSortOrdering.sortedArrayUsingKeyOrderArray(enabledChannels(areaNames),channelSortOrderings());
    }

    public NSArray globalChannels(NSArray areaNames) {
	// Starts from the full cached global list and filters here, because the cache lookup takes
	// only a single area name.
	return EOQualifier.filteredArrayWithQualifier(globalChannels(editingContext(),"*"),areaNamesQualifier(areaNames));
    }

    public NSArray enabledGlobalChannels(NSArray areaNames) {
	return EOQualifier.filteredArrayWithQualifier(globalChannels(editingContext(),"*"),enabledAreaNamesQualifier(areaNames));
    }

    public NSArray allChannels(NSArray areaNames) {
	return channels(areaNames).arrayByAddingObjectsFromArray(globalChannels(areaNames));
    }

    public NSArray allSortedChannels(NSArray areaNames) {
	return EOSortOrdering.sortedArrayUsingKeyOrderArray(allChannels(areaNames),channelSortOrderings());
    }

    public NSArray allEnabledChannels(NSArray areaNames) {
	// Joins user and global channels first and filters the combined array once. This keeps the
	// same order as concatenating the two filtered lists.
	return EOQualifier.filteredArrayWithQualifier(
	    allUserChannels().arrayByAddingObjectsFromArray(globalChannels(editingContext(),"*")),enabledAreaNamesQualifier(areaNames));
    }

    public NSArray allSortedEnabledChannels(NSArray areaNames) {
	return EOSortOrdering.sortedArrayUsingKeyOrderArray(allEnabledChannels(areaNames),channelSortOrderings());
    }

    /**
     * Walks all enabled channels from every area in importance order. Only tag fetchers that opt
     * in contribute, and their sorted streaming resources are appended in channel order.
     */
    public NSArray streamingResourcesForMainPresentation() {
	NSArray channels = allSortedEnabledChannels("*");
	NSMutableArray resources = new NSMutableArray();
	WHChannel aChannel;
	for(int i=0;i<channels.count();i++) {
	    aChannel = (WHChannel)channels.objectAtIndex(i);
	    if( (aChannel instanceof WHTagFetcher) &&
		((WHTagFetcher)aChannel).shouldIncludeStreamingResourcesInMainPresentation() )
		resources.addObjectsFromArray(((WHFetcher)aChannel).sortedResources("WHStreamingResource"));
	}
	return resources;
    }

    private String generateCookieLogin() {
	// A new SecureRandom per call. Each append adds the decimal digits of one random int, and the
	// loop runs until at least 36 characters are collected. For example, appends of 10, 9, 10 and
	// 8 digits reach 37 and stop; the string is then cut to 32 characters.
	SecureRandom randomizer = new SecureRandom();
	StringBuffer cookieLogin = new StringBuffer();
	while(cookieLogin.length() < 36)
	    cookieLogin.append(Math.abs(randomizer.nextInt()));
	return cookieLogin.toString().substring(0,32);
    }
    
    public String generateUniqueCookieLogin() {
	// Looks for a "userForCookie" fetch specification on this object's own entity first, and falls
	// back to the one on WHUser when the subentity has none.
	EOFetchSpecification userForCookie = EOFetchSpecification.fetchSpecificationNamed("userForCookie",entityName());
	if( userForCookie == null )
	    userForCookie = EOFetchSpecification.fetchSpecificationNamed("userForCookie","WHUser");
	String aCookieLogin = null;
	boolean foundUniqueCookie = false;
	// Keeps generating until the bound fetch finds no user with that cookieLogin. Uniqueness is
	// checked only against what the fetch sees at that moment.
	while(!foundUniqueCookie) {
	    aCookieLogin = generateCookieLogin();
	    EOFetchSpecification specificUserForCookie = userForCookie.fetchSpecificationWithQualifierBindings(
		new NSDictionary(aCookieLogin,"cookieLogin"));
	    NSArray potentialUsers = editingContext().objectsWithFetchSpecification(specificUserForCookie);
	    if( potentialUsers.count() == 0 )
		foundUniqueCookie = true;
	}
	// The cookie's class comes from the destination of the "cookies" relationship. The cookie is
	// inserted into this user's context before it is linked, so both objects share one context;
	// the caller must save.
	EOClassDescription cookieClassDescription = classDescriptionForDestinationKey("cookies");
	EOEnterpriseObject aCookie = cookieClassDescription.createInstanceWithEditingContext(null,null);
	editingContext().insertObject(aCookie);
	addObjectToBothSidesOfRelationshipWithKey(aCookie,"cookies");
	aCookie.takeValueForKey(aCookieLogin,"cookieLogin");
	return aCookieLogin;
    }

    /**
     * Adds a cookie only when none of this user's cookies already carries the same value, so
     * repeated calls do not create duplicates.
     */
    public void addCookieLogin(String cookieLogin) {
	EOKeyValueQualifier cookieFinder = new EOKeyValueQualifier("cookieLogin",
	    EOQualifier.QualifierOperatorEqual,cookieLogin);
	NSArray filteredCookies = EOQualifier.filteredArrayWithQualifier(cookies(),cookieFinder);
	if( filteredCookies.count() == 0 ) {
	    EOClassDescription cookieClassDescription = classDescriptionForDestinationKey("cookies");
	    EOEnterpriseObject aCookie = cookieClassDescription.createInstanceWithEditingContext(null,null);
	    editingContext().insertObject(aCookie);
	    addObjectToBothSidesOfRelationshipWithKey(aCookie,"cookies");
	    aCookie.takeValueForKey(cookieLogin,"cookieLogin");
	}
    }

    /**
     * Every matching cookie is unlinked from both sides and then deleted from the editing context.
     * Nothing is saved here.
     */
    public void removeCookieLogin(String cookieLogin) {
	NSArray allCookies = cookies();
	if( allCookies.count() > 0 ) {
	    EOKeyValueQualifier cookieFinder = new EOKeyValueQualifier("cookieLogin",
		EOQualifier.QualifierOperatorEqual,cookieLogin);
	    NSArray filteredCookies = EOQualifier.filteredArrayWithQualifier(allCookies,cookieFinder);
	    if( filteredCookies.count() > 0 ) {
		int count = filteredCookies.count();
		EOEnterpriseObject aCookie;
		for(int i=0;i<count;i++) {
		    aCookie = (EOEnterpriseObject)filteredCookies.objectAtIndex(i);
		    removeObjectFromBothSidesOfRelationshipWithKey(aCookie,"cookies");
		    editingContext().deleteObject(aCookie);
		}
	    }
	}
    }


    /***** Attribute and relationship accessors *****/

    public String currentLayout() {
        // storedValueForKey reads the stored value directly, bypassing any overridden accessor;
        // the other accessors below follow the same pattern.
        return (String)storedValueForKey("currentLayout");
    }
    
    public void setCurrentLayout(String value) {
        takeStoredValueForKey(value,"currentLayout");
    }
    
    public String login() {
        return (String)storedValueForKey("login");
    }
    
    public void setLogin(String value) {
        takeStoredValueForKey(value,"login");
    }
    
    public String password() {
        return (String)storedValueForKey("password");
    }
    
    public void setPassword(String value) {
        takeStoredValueForKey(value,"password");
    }      

    public String affiliate() {
        return (String)storedValueForKey("affiliate");
    }
    
    public void setAffiliate(String value) {
        takeStoredValueForKey(value,"affiliate");
    }      

    public NSTimestamp dateAdded() {
	return (NSTimestamp)storedValueForKey("dateAdded");
    }
    
    public void setDateAdded(NSTimestamp value) {
	takeStoredValueForKey(value,"dateAdded");
    }      

    public NSTimestamp dateLastLogin() {
	return (NSTimestamp)storedValueForKey("dateLastLogin");
    }
    
    public void setDateLastLogin(NSTimestamp value) {
	takeStoredValueForKey(value,"dateLastLogin");
    }      

    /***** Channel stuff *****/
    
    public NSArray allUserChannels() {
        // Every per-user channel filter above reads through this method, so overriding it changes
        // the source for all of them.
        return channels();
    }
    
    
    public NSArray channels() {
        return (NSArray)storedValueForKey("channels");
    }
    
    public void setChannels(NSArray channels) { 
        takeStoredValueForKey(channels, "channels");
    }
    
    public void addToChannels(WHChannel channel) {
        // includeObjectIntoPropertyWithKey adds the channel to this side of the relationship only;
        // the inverse side is not touched here.
        includeObjectIntoPropertyWithKey(channel,"channels");
    }
    
    public void removeFromChannels(WHChannel channel) {
        excludeObjectFromPropertyWithKey(channel,"channels");
    }
          
    /***** Cookies User *****/
    
    public NSArray cookies() {
        return (NSArray)storedValueForKey("cookies");
    }
    
    public void setCookies(NSArray cookies) { 
        takeStoredValueForKey(cookies, "cookies");
    }
    
    /**
     * Like addToChannels, this changes only the user's side. The cookie methods above use
     * addObjectToBothSidesOfRelationshipWithKey instead, so that both sides are set.
     */
    public void addToCookies(EOEnterpriseObject cookie) {
        includeObjectIntoPropertyWithKey(cookie,"cookies");
    }
    
    public void removeFromCookies(EOEnterpriseObject cookie) {
        excludeObjectFromPropertyWithKey(cookie,"cookies");
    }
    
}
