/*
 * Tests channel factories and the channels made from them: forceChannelFactory creates and saves
 * one factory per set of values, channels for a user or global channels read unset values from
 * their factory, and WHUser answers the factories and channels of an area. Tag channels require
 * their own tags plus their factory's and gather the streaming resources carrying them all. The
 * global channels are cached in WHUser until forgetGlobalChannels is called, so the tests forget
 * them before reading after a change.
 */
package com.brimevo.base;

import static org.junit.jupiter.api.Assertions.*;

import com.webobjects.appserver.WOApplication;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import org.junit.jupiter.api.Test;

/** Jobs 25-26: channel factories, the values channels inherit from them, and tag channels. */
class WHChannelTest {
	static {
		if (WOApplication.application() == null) new WOApplication();
	}

	EOEditingContext ec = new EOEditingContext();

	/**
	 * Takes alternating keys and values and passes them to forceChannelFactory as one dictionary.
	 */
	WHComponentChannelFactory factory(Object... keysAndValues) {
		Object[] keys = new Object[keysAndValues.length / 2], values = new Object[keys.length];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = keysAndValues[2 * i];
			values[i] = keysAndValues[2 * i + 1];
		}
		return (WHComponentChannelFactory)WHEnterpriseObject.forceChannelFactory(ec, "WHComponentChannelFactory", null,
			new NSDictionary(values, keys));
	}

	WHUser user(String login) {
		WHUser user = (WHUser)WHEnterpriseObject.createAndInsertInstance(ec, "WHUser", null);
		user.setLogin(login);
		return user;
	}

	@Test
	void forceChannelFactoryCreatesEachFactoryOnce() {
		// The same values answer the same saved factory, which is its own factory.
		WHComponentChannelFactory news = factory("name", "News", "areaName", "top");
		assertSame(news, factory("name", "News", "areaName", "top"));
		WHComponentChannelFactory off = factory("name", "Off", "areaName", "top", "enabled", 0);
		assertNotSame(news, off);
		assertSame(news, news.factory());
		assertFalse(ec.globalIDForObject(news).isTemporary());
		// The area "*" answers the factories of every area; enabledFactories leaves out the one
		// created with enabled 0.
		assertTrue(WHUser.factories(ec, "top").containsObject(news));
		assertTrue(WHUser.factories(ec, "*").containsObject(off));
		assertEquals(new NSArray(news), WHUser.enabledFactories(ec, "top"));
		assertTrue(news.toString().endsWith("News, factory: <this>"), news.toString());
	}

	@Test
	void instancesInheritTheFactoryValues() {
		// A factory with importance 4 and showName 0, in the side area.
		WHComponentChannelFactory sport = factory("name", "Sport", "areaName", "side", "importance", 4, "showName", 0);
		WHUser user = user("ann");
		// Two channels for the same user; the second sets its own name and show-name flag.
		WHChannel mine = sport.createInstanceForUser(ec, user), renamed = sport.createInstanceForUser(ec, user);
		renamed.setName("Golf");
		renamed.setShouldShowName(true);
		ec.saveChanges();
		WHUser.forgetGlobalChannels();
		// The cache is cleared first, so it now holds the empty list of global channels for side.
		assertEquals(0, WHUser.globalChannels(ec, "side").count());
		WHChannel global = sport.createGlobalInstance(ec);
		ec.saveChanges();
		// The new global channel is saved but not yet seen, since the cached list is answered
		// until it is forgotten again.
		assertEquals(0, WHUser.globalChannels(ec, "side").count());
		WHUser.forgetGlobalChannels();
		assertEquals(new NSArray(global), WHUser.globalChannels(ec, "side"));
		// A global channel has GlobalImportance instead of the factory's importance of 4.
		assertEquals(WHChannel.GlobalImportance, global.importance().intValue());

		EOEditingContext other = new EOEditingContext();
		// Read in a fresh context, the user's channels in side come sorted by name, Golf before
		// Sport.
		NSArray channels = ((WHUser)EOUtilities.localInstanceOfObject(other, user)).sortedChannels("side");
		assertEquals(new NSArray(new Object[] {"Golf", "Sport"}), channels.valueForKey("name"));
		WHChannel fault = (WHChannel)channels.lastObject();
		assertEquals(ec.globalIDForObject(mine), other.globalIDForObject(fault));
		// The unrenamed channel has no values of its own, so it answers the factory's importance,
		// enabled state and show-name flag; its factory is the very object held by ec.
		assertEquals(4, fault.importance().intValue());
		assertTrue(fault.isEnabled());
		assertFalse(fault.shouldShowName());
		assertTrue(((WHChannel)channels.objectAtIndex(0)).shouldShowName());
		assertSame(sport, fault.factory());
		assertTrue(fault.toString().contains("Sport, factory: [WHComponentChannelFactory "), fault.toString());
	}

	/**
	 * Saves the channel before tagging it, then adds its tag path, creating the tag when missing.
	 */
	WHTagChannel tagChannel(WHUser user, WHChannelFactory factory, String tag) {
		WHTagChannel channel = (WHTagChannel)WHEnterpriseObject.createAndInsertInstance(ec, "WHTagChannel", null);
		channel.addObjectToBothSidesOfRelationshipWithKey(user, "user");
		channel.setFactory(factory);
		channel.setIsEnabled(true);
		channel.setName(tag);
		ec.saveChanges();
		channel.addToTags(WHTag.tagForPath(ec, tag, true));
		return channel;
	}

	WHResource resource(String name, String... tags) {
		WHResource resource = (WHResource)WHEnterpriseObject.createAndInsertInstance(ec, "WHStreamingResource", null);
		resource.takeValueForKey(name, "name");
		ec.saveChanges();
		for (String tag : tags) resource.addToTags(WHTag.tagForPath(ec, tag, true));
		return resource;
	}

	@Test
	void tagChannelsGatherTheStreamingResourcesTaggedLikeThem() {
		// A factory with fetch limit 1 whose channels go into the main presentation.
		WHComponentChannelFactory live = factory("name", "Live", "includeInMainPresentation", 1, "fetchLimit", 1, "sortBy", 5);
		EOEditingContext edit = new EOEditingContext();
		edit.setSharedEditingContext(null);
		((WHTaggable)EOUtilities.localInstanceOfObject(edit, live)).addToTags(WHTag.tagForPath(edit, "live", true));
		// The factory now carries the tag live, so every channel made from it requires live
		// besides its own tag.
		edit.saveChanges();
		// A1 and A2 carry both music/jazz and live, A3 lacks live, and R carries music/rock and
		// live.
		WHResource a1 = resource("A1", "music/jazz", "live"), a2 = resource("A2", "music/jazz", "live");
		resource("A3", "music/jazz");
		WHResource rock = resource("R", "music/rock", "live");
		WHUser user = user("bob");
		ec.saveChanges();
		WHTagChannel jazz = tagChannel(user, live, "music/jazz"), rocks = tagChannel(user, live, "music/rock");
		rocks.takeValueForKey(0, "includeInMainPresentation");
		ec.saveChanges();
		// The jazz channel requires its own tag and the factory's live tag.
		assertEquals(2, jazz.allRequiredTags().count());
		assertTrue(jazz.shouldIncludeStreamingResourcesInMainPresentation());
		assertFalse(rocks.shouldIncludeStreamingResourcesInMainPresentation());
		// The rock channel is left out of the main presentation but still answers its own
		// resources, here only R.
		assertEquals(new NSArray(rock), rocks.sortedResources("WHStreamingResource"));
		// Only the jazz channel feeds the main presentation; A1 and A2 both match it, and the
		// fetch limit of 1 with this sort answers only A2.
		assertEquals(new NSArray(a2), user.streamingResourcesForMainPresentation());

		// tag channels tagged like the resources, more of them than the fetch limit, leave it to the resources
		WHTag liveTag = WHTag.tagForPath(ec, "live", true);
		jazz.addToTags(liveTag);
		WHUser cy = user("cy");
		// Tagging both jazz channels live makes them match the resources' tags, and cy's main
		// presentation still answers A2.
		tagChannel(cy, live, "music/jazz").addToTags(liveTag);
		ec.saveChanges();
		assertEquals(new NSArray(a2), cy.streamingResourcesForMainPresentation());
	}
}
