/*
 * Tests the XML reading and the resource import of WHImporter, together with the
 * WHStreamingResource rows the import leaves behind. fetchDictionaryFromURL turns an XML file into
 * nested dictionaries through a mapping model, and insertResources inserts such snapshots under a
 * duplicate action (IgnoreAndTag, IgnoreNew or ReplaceExisting). insertResources answers a status
 * dictionary of arrays, which the tests count, and they then fetch by url, often in a fresh
 * editing context, to see what was really saved. All tests share one temp directory and one
 * WOApplication, and each test uses its own host in its urls so rows saved by one test never match
 * another's.
 */
package com.brimevo._util;

import static com.brimevo._util.WHImporter.*;
import static org.junit.jupiter.api.Assertions.*;

import com.brimevo.base.WHResource;
import com.brimevo.base.WHTag;
import com.brimevo.base.WHTagDataSource;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.xml.WOXMLException;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSSet;
import com.webobjects.foundation.NSTimestamp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 19 and 20: resources read from XML with a mapping model and imported with their tags and keywords. */
class WHImporterTest {
	static {
		// Created only when none exists yet, so every test class run in the same JVM shares the
		// first application.
		if (WOApplication.application() == null) new WOApplication();
	}

	/**
	 * E is the entity every import targets; D is the class both XML entities of the mapping are
	 * read into, so each element becomes a mutable dictionary.
	 */
	static final String E = "WHStreamingResource", D = "com.webobjects.foundation.NSMutableDictionary";
	/**
	 * The root resources element gives one key, resources, holding the list of resource elements.
	 * Each resource maps url and description to strings, and its repeated tag and keyword elements
	 * to arrays; forceList='YES' keeps a lone element an array, as the second resource's single
	 * tag shows.
	 */
	static final String MAP = "<model><entity name='" + D + "' xmlTag='resources'>"
		+ "<property name='resources' xmlTag='resource' forceList='YES'/></entity><entity name='" + D + "' xmlTag='resource'>"
		+ "<property name='url' xmlTag='url'/><property name='description' xmlTag='description'/>"
		+ "<property name='tags' xmlTag='tag' forceList='YES'/><property name='keywords' xmlTag='keyword' forceList='YES'/>"
		+ "</entity></model>";
	/**
	 * The first resource has a description, two tags and one keyword; the second has only a url
	 * and one tag.
	 */
	static final String XML = "<resources><resource><url>http://a.test/1</url><description>Bebop history</description>"
		+ "<tag>jazz/bebop</tag><tag>history</tag><keyword>saxophone</keyword></resource>"
		+ "<resource><url>http://a.test/2</url><tag>jazz</tag></resource></resources>";

	/**
	 * Static, so the directory is shared by every test in the class, and each test writes under
	 * file names of its own.
	 */
	@TempDir
	static Path dir;

	/**
	 * Answers the written file's path as a string, the form fetchDictionaryFromURL takes for a
	 * plain file.
	 */
	static String write(String name, String text) throws IOException {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	/**
	 * Builds a snapshot shaped like one read from the XML, except that tags holds a single string
	 * instead of an array, which the import also takes; a null description or tag leaves that key
	 * out.
	 */
	static NSMutableDictionary snap(String url, String description, String tag) {
		NSMutableDictionary s = new NSMutableDictionary(url, "url");
		if (description != null) s.setObjectForKey(description, "description");
		if (tag != null) s.setObjectForKey(tag, "tags");
		return s;
	}

	/**
	 * Wraps a lone snapshot in an array. With these flags, as the other tests read them, text is
	 * indexed, missing tags are created, each snapshot is saved as it goes, and a failed save is
	 * thrown instead of being collected in the status.
	 */
	static NSDictionary insert(EOEditingContext ec, Object snapshots, String prefix, int action) {
		NSArray s = snapshots instanceof NSArray ? (NSArray) snapshots : new NSArray(snapshots);
		return insertResources(ec, s, E, prefix, null, action, false, true, true, true, false);
	}

	/**
	 * Each status key maps to an array of the snapshots or objects in that outcome; a key absent
	 * from the status would end in a NullPointerException here.
	 */
	static int count(NSDictionary status, String key) {
		return ((NSArray) status.objectForKey(key)).count();
	}

	/**
	 * Used with a new editing context to see only what was saved, since such a context holds no
	 * unsaved objects of another.
	 */
	static NSArray fetch(EOEditingContext ec, String url) {
		return ec.objectsWithFetchSpecification(new EOFetchSpecification(E,
			EOQualifier.qualifierWithQualifierFormat("url = %@", new NSArray(url)), null));
	}

	/**
	 * A set, so the assertions don't depend on the order of the resource's tags.
	 */
	static NSSet tagPaths(Object resource) {
		return new NSSet((NSArray) ((WHResource) resource).tags().valueForKey("tagPath"));
	}

	@Test
	void readsXmlFromAResourceAFileOrAUrl() throws IOException {
		// Both files are read by plain path first; the same data file read again through its file:
		// URI must give an equal dictionary.
		String map = write("m.xml", MAP), xml = write("r.xml", XML);
		NSMutableDictionary root = fetchDictionaryFromURL(xml, map);
		NSArray resources = (NSArray) root.objectForKey("resources");
		assertEquals(new NSArray(new Object[] {"jazz/bebop", "history"}), ((NSDictionary) resources.objectAtIndex(0)).objectForKey("tags"));
		assertEquals(new NSArray("saxophone"), ((NSDictionary) resources.objectAtIndex(0)).objectForKey("keywords"));
		assertEquals(new NSArray("jazz"), ((NSDictionary) resources.objectAtIndex(1)).objectForKey("tags"));
		assertEquals(root, fetchDictionaryFromURL(dir.resolve("r.xml").toUri().toString(), map));
		// a URL's content is read 512 bytes at a time: a character across two reads stays whole
		String description = "a".repeat(511 - XML.indexOf("Bebop history")) + "é";
		// The a's fill the description from its start up to character 510, so "é" sits at index
		// 511; everything before it is ASCII, so its two UTF-8 bytes are 511 and 512, one on each
		// side of the first 512-byte read.
		write("s.xml", XML.replace("Bebop history", description));
		NSArray read = (NSArray) fetchDictionaryFromURL(dir.resolve("s.xml").toUri().toString(), map).objectForKey("resources");
		assertEquals(description, ((NSDictionary) read.objectAtIndex(0)).objectForKey("description"));
		// a resource of the main bundle comes first: Properties is found, and is not XML
		assertThrows(WOXMLException.class, () -> fetchDictionaryFromURL("Properties", map));
		// A missing data file and a missing mapping file both surface as NSForwardException.
		assertThrows(NSForwardException.class, () -> fetchDictionaryFromURL(dir + "/missing.xml", map));
		assertThrows(NSForwardException.class, () -> fetchDictionaryFromURL(xml, dir + "/missing.xml"));
	}

	@Test
	void importsEachResourceOnceAndTagsTheDuplicates() throws IOException {
		EOEditingContext ec = new EOEditingContext();
		// The host is swapped to b.test so these urls are unique to this test.
		NSArray resources = (NSArray) fetchDictionaryFromURL(write("r2.xml", XML.replace("a.test", "b.test")), write("m2.xml", MAP)).objectForKey("resources");
		// Both new resources count as inserted and also as tagged, and every tag path gets the
		// prefix imp/.
		NSDictionary status = insert(ec, resources, "imp/", IgnoreAndTag);
		assertEquals(2, count(status, InsertedKey));
		assertEquals(2, count(status, TaggedKey));
		assertEquals(new NSSet(new Object[] {"imp/jazz/bebop", "imp/history"}), tagPaths(fetch(ec, "http://b.test/1").lastObject()));
		// A second snapshot with the same url is not inserted but ignored, and its tag is still
		// added to the existing row, since the action is IgnoreAndTag.
		status = insert(ec, snap("http://b.test/1", null, "new"), "imp/", IgnoreAndTag);
		assertEquals(0, count(status, InsertedKey));
		assertEquals(1, count(status, IgnoredKey));
		// A fresh context proves a single row was saved and that it kept the added tag imp/new.
		EOEditingContext other = new EOEditingContext();
		NSArray found = fetch(other, "http://b.test/1");
		assertEquals(1, found.count());
		assertTrue(tagPaths(found.lastObject()).containsObject("imp/new"));
		// Requiring imp/jazz answers only the second resource: the first, tagged imp/jazz/bebop,
		// is not returned for its parent path.
		WHTagDataSource byTag = new WHTagDataSource(other);
		byTag.setRequiredTags(new NSArray(WHTag.tagForPath(other, "imp/jazz", false)));
		assertEquals(new NSArray("http://b.test/2"), byTag.resources().valueForKey("url"));
		// A keyword search finds the first resource through the keyword element it was imported
		// with.
		WHTagDataSource byKeyword = new WHTagDataSource(other);
		byKeyword.setKeywordString("saxophone");
		assertEquals(new NSArray("http://b.test/1"), byKeyword.resources().valueForKey("url"));
	}

	@Test
	void ignoreNewSkipsAndReplaceExistingKeepsTheFirstMatch() {
		EOEditingContext ec = new EOEditingContext();
		String url = "http://c.test/1";
		// without incremental saves the second does not see the unsaved first: two duplicates
		NSDictionary status = insertResources(ec, new NSArray(new Object[] {snap(url, "old", "one"), snap(url, "old", "two")}),
			E, "rep/", null, IgnoreNew, false, true, true, false, false);
		// Both snapshots count as inserted, giving two rows with the same url once saved.
		assertEquals(2, count(status, InsertedKey));
		ec.saveChanges();
		// fetchMatchingObjects answers both rows with that url.
		assertEquals(2, fetchMatchingObjects(ec, (WHResource) fetch(ec, url).lastObject()).count());
		// IgnoreNew drops a matching snapshot completely: its tag three is neither added nor
		// counted as tagged.
		status = insert(ec, snap(url, "old", "three"), "rep/", IgnoreNew);
		assertEquals(1, count(status, IgnoredKey));
		assertEquals(0, count(status, TaggedKey) + count(status, InsertedKey));
		// ReplaceExisting keeps one duplicate, deletes the other, and updates the kept row with
		// the new description; the kept row ends up with the tags of both old rows plus the new
		// one.
		status = insert(ec, snap(url, "new", "three"), "rep/", ReplaceExisting);
		assertEquals(1, count(status, DeletedKey));
		assertEquals(1, count(status, UpdatedKey));
		NSArray left = fetch(new EOEditingContext(), url);
		assertEquals(1, left.count());
		assertEquals("new", ((WHResource) left.lastObject()).valueForKey("description"));
		assertEquals(new NSSet(new Object[] {"rep/one", "rep/two", "rep/three"}), tagPaths(left.lastObject()));
		// A snapshot that matches the kept row and brings no tag leaves nothing to update or
		// delete.
		status = insert(ec, snap(url, "new", null), "rep/", ReplaceExisting);
		assertEquals(0, count(status, UpdatedKey) + count(status, DeletedKey));
		assertEquals(0, fetchMatchingObjects(ec, WHTag.tagForPath(ec, "rep/one", false)).count());
	}

	@Test
	void indexesTagPathsOrTheTextAsAsked() {
		EOEditingContext ec = new EOEditingContext();
		// The fifth argument is appended to each tag path, so drums becomes idx/drums/sticks; with
		// the flags here the tag path words are indexed (stemmed, so sticks gives stick) while the
		// text is not, and the row stays marked as not indexed.
		insertResources(ec, new NSArray(snap("http://d.test/1", "Quartet", "drums")), E, "idx/", "/sticks", IgnoreAndTag, true, false, true, true, false);
		WHResource r = (WHResource) fetch(ec, "http://d.test/1").lastObject();
		assertEquals(Boolean.FALSE, r.valueForKey("isIndexed"));
		assertEquals(new NSSet(new Object[] {"idx/drums/sticks"}), tagPaths(r));
		NSArray keywords = (NSArray) r.valueForKeyPath("keywords.keyword");
		assertTrue(keywords.containsObject("stick"));
		assertFalse(keywords.containsObject("quartet"));
		// With the flags flipped the text is indexed (Quartet gives quartet) and the row is marked
		// indexed; the tag path words are not, and the missing tag cymbals is not made.
		insertResources(ec, new NSArray(snap("http://d.test/2", "Quartet", "cymbals")), E, "idx/", null, IgnoreAndTag, false, true, false, true, false);
		r = (WHResource) fetch(ec, "http://d.test/2").lastObject();
		assertEquals(Boolean.TRUE, r.valueForKey("isIndexed"));
		keywords = (NSArray) r.valueForKeyPath("keywords.keyword");
		assertTrue(keywords.containsObject("quartet"));
		assertFalse(keywords.containsObject("cymbal"));
		assertEquals(0, r.tags().count()); // createTags off: the missing tag is not made
	}

	@Test
	void ignoreErrorsCollectsAFailedSave() {
		// Three snapshots: s and t carry a keyword too long for its column, next is valid.
		NSMutableDictionary s = snap("http://e.test/1", null, null), t = snap("http://e.test/2", null, null), next = snap("http://e.test/3", null, null);
		s.setObjectForKey("x".repeat(300), "keywords"); // a keyword longer than its column
		t.setObjectForKey("x".repeat(300), "keywords");
		// The last flag collects errors, and snapshots are saved one at a time, so the failure of
		// s is recorded and next is still saved after the failed changes are dropped.
		NSDictionary status = insertResources(new EOEditingContext(), new NSArray(new Object[] {s, next}), E, null, null, IgnoreAndTag, false, false, true, true, true);
		// Each error entry pairs the failing snapshot with the exception its save threw.
		NSDictionary error = (NSDictionary) ((NSArray) status.objectForKey(ErrorKey)).lastObject();
		assertSame(s, error.objectForKey("snapshot"));
		assertEquals(1, fetch(new EOEditingContext(), "http://e.test/3").count()); // the failed changes went
		assertInstanceOf(Exception.class, error.objectForKey("exception"));
		// Through insert, whose last flag is false, the same failure is thrown as an
		// NSForwardException instead.
		assertThrows(NSForwardException.class, () -> insert(new EOEditingContext(), t, null, IgnoreAndTag));
		// Neither snapshot with the long keyword was saved.
		assertEquals(0, fetch(new EOEditingContext(), "http://e.test/1").count() + fetch(new EOEditingContext(), "http://e.test/2").count());
	}

	@Test
	void transformSnapshotCoercesStringsAndDropsWhatDoesNotFit() {
		// transformSnapshotForEntity checks each value against the entity's attributes and
		// converts string values to the attribute types.
		NSMutableDictionary s = snap("u", null, null);
		s.setObjectForKey("2008-01-02 03:04:05", "dateAdded");
		s.setObjectForKey("YES", "isIndexed");
		s.setObjectForKey("x".repeat(300), "name");
		s.setObjectForKey("00", "streamingResourceID");
		s.setObjectForKey("red", "color");
		// The date string becomes an NSTimestamp and "YES" becomes Boolean.TRUE; the over-long
		// name, the streamingResourceID and color, which is no attribute, are all dropped.
		NSMutableDictionary t = transformSnapshotForEntity(s, EOModelGroup.defaultGroup().entityNamed(E));
		assertEquals(new NSSet(new Object[] {"url", "dateAdded", "isIndexed"}), new NSSet(t.allKeys()));
		assertEquals(Timestamp.valueOf("2008-01-02 03:04:05").getTime(), ((NSTimestamp) t.objectForKey("dateAdded")).getTime());
		assertEquals(Boolean.TRUE, t.objectForKey("isIndexed"));
		// Values that cannot be converted drop their keys too, leaving only url.
		s.setObjectForKey("soon", "dateAdded");
		s.setObjectForKey("maybe", "isIndexed");
		assertEquals(new NSArray("url"), transformSnapshotForEntity(s, EOModelGroup.defaultGroup().entityNamed(E)).allKeys());
	}
}
