/*
 * Exercises the tag tree through WHTag's static path lookups and the linking of tags to resources
 * and channel factories. Each test builds its own data in the editing context ec. Slash-separated
 * paths name a tag by its ancestors: tagForPath with true creates any missing level, and with
 * false only looks the path up. Helpers turn arrays into name arrays and copy objects into another
 * context, so results can be checked after a save. One test counts invalidation notifications
 * through the invalidate callback.
 */
package com.brimevo.base;

import static org.junit.jupiter.api.Assertions.*;

import com.webobjects.appserver.WOApplication;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSNotification;
import com.webobjects.foundation.NSNotificationCenter;
import com.webobjects.foundation.NSSelector;

import org.junit.jupiter.api.Test;

/** Jobs 15, 16 and 21: tags by path, tagging resources, the resourceTags fault hook. */
class WHTagTest {
	static {
		// Creating the application object sets application() and loads the main bundle, so any
		// later test class reuses this one.
		if (WOApplication.application() == null) new WOApplication();
	}

	/**
	 * JUnit Jupiter makes a new test instance for each test method by default, so each test starts
	 * with an empty context and posts at zero.
	 */
	EOEditingContext ec = new EOEditingContext();
	int posts;

	/**
	 * Public, with one NSNotification parameter, so the NSSelector registered in the save test can
	 * find it by name.
	 */
	public void invalidate(NSNotification n) {
		posts++;
	}

	static WHResource resource(EOEditingContext ec, String url) {
		// Inserted as the WHStreamingResource entity; url is the only attribute given.
		WHResource r = (WHResource)EOUtilities.createAndInsertInstance(ec, "WHStreamingResource");
		r.takeValueForKey(url, "url");
		return r;
	}

	static NSArray names(NSArray eos) {
		return (NSArray)eos.valueForKey("name");
	}

	static NSArray sorted(NSArray eos) {
		com.webobjects.foundation.NSMutableArray a = names(eos).mutableClone();
		// Sorting the names lets a to-many relation, whose order the test does not fix, compare
		// equal to an alphabetical array.
		a.sortUsingComparator(null);
		return a;
	}

	static EOEnterpriseObject local(EOEditingContext ec, EOEnterpriseObject eo) {
		return EOUtilities.localInstanceOfObject(ec, eo);
	}

	@Test
	void tagForPathCreatesTheMissingLevelsOnce() {
		WHTag bebop = WHTag.tagForPath(ec, "music/jazz/bebop", true);
		assertEquals("music/jazz/bebop", bebop.tagPath());
		assertEquals(new NSArray(new Object[] { "music", "jazz" }), names(bebop.ancestors()));
		// A second creating lookup answers the same object rather than adding duplicate levels.
		assertSame(bebop, WHTag.tagForPath(ec, "music/jazz/bebop", true));
		// A fresh context finds the tag without creating it, and localInstanceOfObject maps the
		// result back to the object in ec.
		assertSame(bebop, local(ec, WHTag.tagForPath(new EOEditingContext(), "music/jazz/bebop", false)));
		assertNull(WHTag.tagForPath(ec, "music/jazz/swing", false));
		// A missing first level makes the whole lookup fail, as does a missing last level.
		assertNull(WHTag.tagForPath(ec, "nomusic/jazz", false));
	}

	@Test
	void pathSyntaxAndTree() {
		// An underscore in a path becomes a space in the name, so free_jazz names the tag "free
		// jazz".
		WHTag a = WHTag.tagForPath(ec, "p/free_jazz/live", true), top = WHTag.tagForPath(ec, "p", false);
		WHTag free = a.parentTag();
		assertEquals("free jazz", free.name());
		// A $WHTag$ prefix, %…% segments and a trailing slash are all accepted and still resolve
		// to the same tag.
		assertSame(a, WHTag.tagForPath(ec, "$WHTag$p/%nosuch%free jazz/%childTags%live/", false));
		assertEquals("p free jazz live", a.tagPath(" "));
		assertEquals("p/free jazz/live", a.qualifiedTagPath());
		assertEquals("p/free_jazz/live", a.tagPathForURL());
		// The ancestor path array runs from top down to the parent and leaves the tag itself out.
		assertEquals("p/free jazz", WHTag.tagPathFromTagPathArray(a.ancestorTagPathArray(top)));
		// Each name is wrapped in the prefix and suffix, so "rock" becomes "p/rock/live"; true
		// creates the missing levels.
		NSArray tags = WHTag.tagsForPaths(ec, new NSArray(new Object[] { "rock", "blues" }), "p/", "/live", true);
		assertEquals(new NSArray(new Object[] { "p/rock/live", "p/blues/live" }), tags.valueForKey("tagPath"));
		assertTrue(top.isTopTag() && !free.isTopTag() && a.isLeaf() && !free.isLeaf());
		assertEquals(new NSArray(new Object[] { "blues", "free jazz", "rock" }), names(top.filteredChildTags()));
		// Under p there are free jazz, rock and blues, each with a live child: six descendants,
		// three of them leaves.
		assertEquals(6, top.descendents().count());
		assertEquals(3, top.leafDescendents().count());
		// Each display string adds the parent's name in brackets, as in "live (q)" for q/live.
		assertEquals(new NSArray(new Object[] { "live (free jazz)", "live (q)", "live (rock)" }),
				WHTag.displayDictionariesForTags(new NSArray(new Object[] { a, tags.objectAtIndex(0), WHTag.tagForPath(ec, "q/live", true) }))
						.valueForKey("displayString"));
	}

	@Test
	void savingATagInvalidatesItsFetchersAndDeletingItDeletesItsChildren() {
		WHTag top = WHTag.tagForPath(ec, "d/e/f", true).parentTag().parentTag();
		EOGlobalID gid = ec.globalIDForObject(top);
		// Only notifications whose object is top's global ID reach invalidate.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("invalidate", new Class[] { NSNotification.class }),
				"WHFetcherShouldInvalidateCache", gid);
		top.takeValueForKey(new com.webobjects.foundation.NSTimestamp(), "dateAdded");
		ec.saveChanges();
		assertEquals(1, posts);
		// Deleting the top tag also deletes e and f. The fetch in a fresh context checks the
		// database, not just ec.
		ec.deleteObject(top);
		ec.saveChanges();
		assertNull(WHTag.tagForPath(ec, "d/e/f", false));
		assertNull(WHTag.tagForPath(ec, "d/e", false));
		assertEquals(0, new EOEditingContext().objectsWithFetchSpecification(
				new com.webobjects.eocontrol.EOFetchSpecification("WHTag", com.webobjects.eocontrol.EOQualifier.qualifierWithQualifierFormat(
						"name = 'e' or name = 'f'", null), null)).count());
	}

	@Test
	void addTagsLinksEachTagOnceWithAHint() {
		WHTag t1 = WHTag.tagForPath(ec, "t/one", true), t2 = WHTag.tagForPath(ec, "t/two", true), t3 = WHTag.tagForPath(ec, "t/three", true);
		WHResource r = resource(ec, "http://t/1");
		// Adding t1 a second time adds no link: the resource keeps two links.
		WHTag.addTags(r, new NSArray(new Object[] { t1, t2 }));
		WHTag.addTags(r, new NSArray(t1));
		NSArray links = (NSArray)r.valueForKey("resourceTags");
		assertEquals(2, links.count());
		assertNotNull(((EOEnterpriseObject)links.objectAtIndex(0)).valueForKey("dateAdded"));
		// Tagging records the tagged object's entity name as a hint on the tag.
		assertTrue(t1.hasEntityHint("WHStreamingResource"));
		r.removeFromTags(t1);
		assertEquals(new NSArray(t2), r.tags());
		// setTags replaces every link, so r ends with three and then two.
		r.setTags(new NSArray(t3));
		r.addToTags(t2);
		WHComponentChannelFactory f = (WHComponentChannelFactory)EOUtilities.createAndInsertInstance(ec, "WHComponentChannelFactory");
		f.takeValueForKey("f", "name");
		f.setTags(new NSArray(new Object[] { t1, t2 }));
		ec.saveChanges();
		EOEditingContext ec2 = new EOEditingContext();
		assertEquals(new NSArray(new Object[] { "three", "two" }), sorted(((WHResource)local(ec2, r)).tags()));
		assertEquals(new NSArray(new Object[] { "one", "two" }), sorted(((WHTaggable)local(ec2, f)).tags()));
		assertTrue(t1.hasEntityHint("WHComponentChannelFactory"));
	}

	@Test
	void firingResourceTagsPrefetchesTheTags() {
		WHTag t = WHTag.tagForPath(ec, "fault/x", true);
		WHResource r = resource(ec, "http://fault/1");
		r.addToTags(t);
		ec.saveChanges();
		EOEditingContext ec2 = new EOEditingContext();
		EOEnterpriseObject r2 = local(ec2, r);
		EOGlobalID tagID = ec.globalIDForObject(t);
		// Until the fault fires, ec2 holds no copy of the tag.
		assertNull(ec2.objectForGlobalID(tagID));
		// Firing the resourceTags fault also brings the linked tag into ec2.
		assertEquals(1, ((NSArray)r2.storedValueForKey("resourceTags")).count());
		assertNotNull(ec2.objectForGlobalID(tagID));
		assertTrue(WHEnterpriseObject.databaseContextShouldFetchArrayFault(null, null));
	}
}
