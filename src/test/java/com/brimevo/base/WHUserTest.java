/*
 * Tests WHUser's guest user, its cookie logins and the channels it collects by area. Every test
 * inserts its data into the editing context ec. The channel helper makes each channel from one
 * shared factory, either for a user or as a global channel. The asserts then read the channels
 * back by area name, an array of area names or a wildcard, and check how they are sorted and
 * filtered by their enabled flag.
 */
package com.brimevo.base;

import static org.junit.jupiter.api.Assertions.*;

import com.webobjects.appserver.WOApplication;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import org.junit.jupiter.api.Test;

/** Jobs 4, 22-24: the guest user, cookie logins, a user's channels and their computed keys. */
class WHUserTest {
	static {
		// Creating the application object sets application() and loads the main bundle; later test
		// classes reuse it.
		if (WOApplication.application() == null) new WOApplication();
	}

	EOEditingContext ec = new EOEditingContext();

	static NSArray names(NSArray channels) {
		return (NSArray)channels.valueForKey("name");
	}

	static NSArray users(EOEditingContext ec, String cookie) {
		// Runs the WHUser fetch named userForCookie, with cookie bound to cookieLogin.
		return ec.objectsWithFetchSpecification(EOFetchSpecification.fetchSpecificationNamed("userForCookie", "WHUser")
			.fetchSpecificationWithQualifierBindings(new NSDictionary(cookie, "cookieLogin")));
	}

	WHUser user(String login) {
		WHUser user = (WHUser)WHEnterpriseObject.createAndInsertInstance(ec, "WHUser", null);
		user.setLogin(login);
		return user;
	}

	/** A user channel of the factory, with its own values where given (null keeps the factory's). */
	WHChannel channel(WHUser user, String area, Integer importance, String name, boolean enabled) {
		// Forces one factory named Factory whose areaName is side; every channel below comes from
		// it.
		WHChannel factory = WHEnterpriseObject.forceChannelFactory(ec, "WHComponentChannelFactory", null,
			new NSDictionary(new Object[] {"Factory", "side"}, new Object[] {"name", "areaName"}));
		// A null user makes a global channel instead of a user channel.
		WHChannel channel = user == null ? ((WHChannelFactory)factory).createGlobalInstance(ec)
			: ((WHChannelFactory)factory).createInstanceForUser(ec, user);
		channel.setAreaName(area);
		if (importance != null) channel.setImportance(importance);
		channel.setName(name);
		channel.setIsEnabled(enabled);
		return channel;
	}

	@Test
	void guestUserIsCreatedOncePerEntityAndAffiliate() {
		// The guest's currentLayout is read from this property.
		System.setProperty("WHDefaultLayout", "classic");
		WHUser guest = WHUser.guestUser(ec, "WHUser");
		assertSame(guest, WHUser.guestUser(ec, "WHUser"));
		assertTrue(guest.isGuest());
		assertEquals("guest", guest.password());
		assertEquals("classic", guest.currentLayout());
		// The guest is saved as soon as it is created, so a second context gets the same global
		// ID.
		assertFalse(ec.globalIDForObject(guest).isTemporary());
		EOEditingContext other = new EOEditingContext();
		assertEquals(ec.globalIDForObject(guest), other.globalIDForObject(WHUser.guestUser(other, "WHUser")));

		// After an affiliate sub-entity is made, the guest for that affiliate is a separate user
		// of that entity.
		WHEnterpriseObject.createSubEntityForAffiliate(EOModelGroup.defaultGroup().entityNamed("WHUser"), "Acme");
		WHUser acme = WHUser.guestUser(ec, "WHUser", "Acme");
		assertEquals("AcmeUser", acme.entityName());
		assertEquals("Acme", acme.affiliate());
		assertNotSame(guest, acme);
		assertSame(acme, WHUser.guestUser(ec, "WHUser", "Acme"));
		assertFalse(user("ann").isGuest());
	}

	@Test
	void cookieLoginsAreUniqueAndFindTheirUser() {
		WHUser user = user("bob");
		String cookie = user.generateUniqueCookieLogin();
		// A cookie is 32 digits, and every call answers a new one.
		assertTrue(cookie.matches("[0-9]{32}"), cookie);
		assertNotEquals(cookie, user.generateUniqueCookieLogin());
		ec.saveChanges();
		assertEquals(new NSArray(user), users(ec, cookie));

		user.addCookieLogin("c1");
		user.addCookieLogin("c1");
		// The second add of c1 is ignored: two generated cookies plus c1 make three.
		assertEquals(3, user.cookies().count());
		ec.saveChanges();
		assertEquals(1, users(ec, "c1").count());
		user.removeCookieLogin("c1");
		user.removeCookieLogin(cookie);
		ec.saveChanges();
		assertEquals(0, users(ec, "c1").count() + users(ec, cookie).count());
		// Removing c1 and the first cookie leaves only the second generated one.
		assertEquals(1, user.cookies().count());
	}

	@Test
	void channelsByAreaSortedByImportanceThenName() {
		WHUser user = user("cy");
		channel(user, "main", 2, "B", true);
		channel(user, "main", 2, "A", true);
		channel(user, "main", 1, "Z", false);
		channel(user, "news", null, "N", true);
		// S has a null area, yet it is listed with the side area below, the factory's area.
		channel(user, null, 3, "S", true);
		channel(null, "main", null, "G", true);
		channel(null, "news", null, "H", false);
		ec.saveChanges();
		// Drops the cached global channels, so G and H are seen.
		WHUser.forgetGlobalChannels();
		NSArray mainSide = new NSArray(new Object[] {"main", "side"}), mainNews = new NSArray(new Object[] {"main", "news"});
		// Sorting is by importance, then by name: Z (1) comes before A and B (both 2).
		assertEquals(new NSArray(new Object[] {"Z", "A", "B"}), names(user.sortedChannels("main")));
		assertEquals(new NSArray(new Object[] {"A", "B"}), names(user.sortedEnabledChannels("main")));
		assertEquals(5, user.channels("*").count());
		// "*", "" and null all stand for every area: five channels, four of them enabled.
		assertEquals(4, user.enabledChannels("").count());
		assertEquals(new NSArray(new Object[] {"Z", "A", "B", "S"}), names(user.sortedChannels(mainSide)));
		assertEquals(new NSArray(new Object[] {"A", "B", "S"}), names(user.sortedEnabledChannels(mainSide)));
		assertEquals(new NSArray("G"), names(user.globalChannels("main")));
		assertEquals(2, user.globalChannels("*").count());
		assertEquals(new NSArray("G"), names(user.enabledGlobalChannels(mainNews)));
		// The all-variants put global channels ahead of the user's own.
		assertEquals(new NSArray(new Object[] {"G", "A", "B"}), names(user.allSortedEnabledChannels("main")));
		assertEquals(new NSArray(new Object[] {"G", "H", "N", "Z", "A", "B"}), names(user.allSortedChannels(mainNews)));
		assertEquals(new NSArray(new Object[] {"G", "N", "A", "B"}), names(user.allSortedEnabledChannels(mainNews)));
		assertEquals(7, user.allChannels("*").count());
		assertEquals(5, user.allEnabledChannels((String)null).count());
	}

	@Test
	void computedKeysCallTheComputeMethods() {
		WHUser user = user("dee");
		channel(user, "main", 1, "M", true);
		channel(user, "main", 0, "O", false);
		ec.saveChanges();
		// A key path beginning with @ calls the method of that name, with the rest of the path as
		// its area argument.
		assertEquals(user.sortedEnabledChannels("main"), user.valueForKeyPath("@sortedEnabledChannels.main"));
		// O, with importance 0, sorts before M even though it is disabled.
		assertEquals(new NSArray(new Object[] {"O", "M"}), names((NSArray)user.valueForKeyPath("@sortedChannels.main")));
		assertEquals(user.allSortedChannels("*"), user.valueForKeyPath("@allSortedChannels.*"));
	}
}
