/*
 * Tests WHTextIndexer: indexing a resource's text as stemmed WHKeyword rows shared by every
 * resource, parsing search strings into and, or and not keyword arrays, and string helpers for
 * HTML, abbreviation, formatting and reading files. Keywords are looked up by their stemmed word,
 * and new rows are created only where a call asks for them.
 */
package com.brimevo._util;

import static org.junit.jupiter.api.Assertions.*;

import com.brimevo.base.WHResource;
import com.webobjects.appserver.WOApplication;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 17: the text index, keyword searches and the string utilities. */
class WHTextIndexerTest {
	static {
		if (WOApplication.application() == null) new WOApplication();
	}

	/**
	 * JUnit makes a new instance for each test, so every test gets a context of its own.
	 */
	EOEditingContext ec = new EOEditingContext();

	/**
	 * The keyword words of an array of WHKeyword objects, in the array's order.
	 */
	static NSArray words(Object keywords) {
		return (NSArray)((NSArray)keywords).valueForKey("keyword");
	}

	@Test
	void indexesTheStemmedWordsOfTheTextOnce() {
		WHResource r = (WHResource)EOUtilities.createAndInsertInstance(ec, "WHStreamingResource");
		r.takeValueForKey("http://i/1", "url");
		WHResource s = (WHResource)EOUtilities.createAndInsertInstance(ec, "WHStreamingResource");
		s.takeValueForKey("http://i/2", "url");
		WHTextIndexer indexer = new WHTextIndexer();
		indexer.indexStringForResource("<b>Running</b> ponies run", r);
		indexer.indexStringForResource("ponies <i>jumping</i>", r);
		new WHTextIndexer().indexStringForResource("running horses", s);
		// HTML tags are stripped and words are stemmed; the two run words give one keyword, and
		// the second call adds only jump, so words appear once, in order of first use.
		assertEquals(new NSArray(new Object[] { "run", "poni", "jump" }), words(r.valueForKey("keywords")));
		ec.saveChanges();
		EOQualifier run = EOQualifier.qualifierWithQualifierFormat("keyword = 'run'", null);
		// The resource s, indexed by another indexer, reuses the run keyword instead of saving a
		// second row.
		assertEquals(1, ec.objectsWithFetchSpecification(new EOFetchSpecification("WHKeyword", run, null)).count());
		EOEditingContext ec2 = new EOEditingContext();
		assertEquals(3, ((NSArray)EOUtilities.localInstanceOfObject(ec2, r).valueForKey("keywords")).count());

		// A plus sign puts a word in and, a minus sign in not, and a bare word in or; unknown has
		// no saved keyword and is dropped.
		NSDictionary parsed = WHTextIndexer.parseKeywords(ec2, "+running -Horses ponies unknown");
		assertEquals(new NSArray("run"), words(parsed.objectForKey("and")));
		assertEquals(new NSArray("hors"), words(parsed.objectForKey("not")));
		assertEquals(new NSArray("poni"), words(parsed.objectForKey("or")));
		// Null text still answers all three keys, each with an empty array.
		parsed = WHTextIndexer.parseKeywords(ec2, null);
		assertEquals(3, parsed.count());
		assertEquals(0, ((NSArray)parsed.objectForKey("or")).count());
		// With false, only words that already have a keyword are answered; with true, unknown gets
		// a new WHKeyword, which is the only object inserted into ec2.
		assertEquals(new NSArray("jump"), words(WHTextIndexer.keywordArrayFromString(ec2, "jumps unknown", false)));
		assertEquals(0, WHTextIndexer.keywordArrayFromString(ec2, null, false).count());
		assertEquals(new NSArray(new Object[] { "jump", "unknown" }), words(WHTextIndexer.keywordArrayFromString(ec2, "jumps unknown", true)));
		assertEquals(1, ec2.insertedObjects().count());
	}

	@Test
	void stringUtilities() throws Exception {
		// Every tag is removed with its attributes, leaving the text and spaces between them.
		assertEquals("a b", WHTextIndexer.stringByStrippingHTML("<p class=\"x\">a</p> <br/>b"));
		assertNull(WHTextIndexer.stringByStrippingHTML(null));
		// Cuts to at most the given number of characters; shorter text comes back as it is.
		assertEquals("abc", WHTextIndexer.abbreviateString("abcdef", 3));
		assertEquals("ab", WHTextIndexer.abbreviateString("ab", 3));
		assertNull(WHTextIndexer.abbreviateString(null, 3));
		// Each %@ takes the next argument in order; a %@ inside an argument is not replaced again,
		// and ? and 'q%' stay as they are.
		assertEquals("SELECT %@x FROM T WHERE a = ? AND b LIKE 'q%' LIMIT 5",
				WHTextIndexer.formatStringWithArgs("SELECT %@ FROM %@ WHERE a = ? AND b LIKE 'q%' LIMIT %@",
						new NSArray(new Object[] { "%@x", "T", Integer.valueOf(5) })));
		File f = File.createTempFile("dict", ".plist");
		f.deleteOnExit();
		Files.writeString(f.toPath(), "{ adaptorName = JDBC; }");
		assertEquals("{ adaptorName = JDBC; }", WHTextIndexer.stringFromFile(f));
		// resourceForPropertyAsString reads the file named by the system property, and answers
		// null when the property is unset.
		System.setProperty("WHTextIndexerTestDict", f.getPath());
		assertEquals("{ adaptorName = JDBC; }", WHTextIndexer.resourceForPropertyAsString("WHTextIndexerTestDict"));
		assertNull(WHTextIndexer.resourceForPropertyAsString("WHTextIndexerTestUnset"));
		// A missing file fails with an IOException.
		assertThrows(java.io.IOException.class, () -> WHTextIndexer.stringFromFile(new File(f.getPath() + ".missing")));
	}
}
