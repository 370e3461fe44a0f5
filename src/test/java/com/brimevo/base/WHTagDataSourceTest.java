/*
 * Tests WHTagDataSource on three resources from fixture, each with tags and one indexed text.
 * Required tags, optional tags and keyword strings are combined, and the sorted names fetched are
 * compared. The tests also check that results follow later saves and setter changes on the same
 * data source, as well as the freshness, limit, sort and extra-qualifier settings.
 */
package com.brimevo.base;

import static org.junit.jupiter.api.Assertions.*;

import com.brimevo._util.WHTextIndexer;
import com.webobjects.appserver.WOApplication;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import org.junit.jupiter.api.Test;

/** Job 18 through the IN/INTERSECT/EXCEPT SQL of the shipped Properties (WHTagDataSourceJoinTest: the join SQL). */
class WHTagDataSourceTest {
	static {
		if (WOApplication.application() == null) new WOApplication();
	}

	EOEditingContext ec = new EOEditingContext();
	WHTag jazz, rock;
	/**
	 * Filled by fixture; index i holds the resource of row i there.
	 */
	WHResource[] r = new WHResource[3];

	/** Three resources tagged p/jazz, p/jazz + p/rock and p/rock, indexed with the texts. */
	void fixture(String p, String... texts) {
		// The prefix p keeps each test's tag paths, names and URLs apart from rows other tests
		// saved; texts needs at least three entries, one per resource.
		jazz = WHTag.tagForPath(ec, p + "/jazz", true);
		rock = WHTag.tagForPath(ec, p + "/rock", true);
		WHTag[][] tags = { { jazz }, { jazz, rock }, { rock } };
		for (int i = 0; i < 3; i++) {
			r[i] = (WHResource)EOUtilities.createAndInsertInstance(ec, "WHStreamingResource");
			r[i].takeValueForKey(p + i, "name");
			r[i].takeValueForKey("http://" + p + "/" + i, "url");
			new WHTextIndexer().indexStringForResource(texts[i], r[i]);
			WHTag.addTags(r[i], new NSArray(tags[i]));
		}
		ec.saveChanges();
	}

	WHTagDataSource ds(NSArray required, NSArray optional, String keywords) {
		WHTagDataSource ds = new WHTagDataSource(ec);
		ds.setRequiredTags(required);
		ds.setOptionalTags(optional);
		ds.setKeywordString(keywords);
		return ds;
	}

	/**
	 * Sorting makes the joined string independent of fetch order; an empty result gives the empty
	 * string.
	 */
	static String names(NSArray eos) {
		NSMutableArray names = ((NSArray)eos.valueForKey("name")).mutableClone();
		names.sortUsingComparator(null);
		return names.componentsJoinedByString(",");
	}

	@Test
	void fetchesByTagsAndKeywords() {
		fixture("a", "Swinging bebop trumpets", "Fusion guitars and trumpets", "Loud guitars");
		NSArray both = new NSArray(new Object[] { jazz, rock });
		WHTagDataSource byJazz = ds(new NSArray(jazz), NSArray.EmptyArray, null);
		assertEquals("a0,a1", names(byJazz.resources()));
		assertEquals("a0,a1,a2", names(ds(NSArray.EmptyArray, both, null).resources()));
		assertEquals("a0", names(ds(NSArray.EmptyArray, NSArray.EmptyArray, "bebop").resources()));
		// A leading minus drops resources indexed with the word, here a0.
		assertEquals("a1,a2", names(ds(NSArray.EmptyArray, both, "-bebop").resources()));
		r[2].addToTags(jazz);
		ec.saveChanges();
		// The same data source picks up the tag added and saved after its first fetch.
		assertEquals("a0,a1,a2", names(byJazz.resources()));
	}

	@Test
	void requiredOptionalAndKeywordRules() {
		fixture("b", "red apples", "red pears", "green pears");
		NSArray both = new NSArray(new Object[] { jazz, rock });
		assertEquals("b1", names(ds(both, NSArray.EmptyArray, null).resources()));
		// Required rock gives b1 and b2; the optional jazz then keeps only those also tagged jazz,
		// leaving b1.
		assertEquals("b1", names(ds(new NSArray(rock), new NSArray(jazz), null).resources()));
		assertEquals("b1", names(ds(NSArray.EmptyArray, both, "+red +pears").resources()));
		assertEquals("b0,b1", names(ds(NSArray.EmptyArray, both, "red").resources()));
		assertEquals("b0", names(ds(NSArray.EmptyArray, both, "red -pears").resources()));
		assertEquals("b0,b1,b2", names(ds(NSArray.EmptyArray, both, "red green").resources()));
		assertEquals("", names(ds(NSArray.EmptyArray, both, "unknownword").resources()));
		// As a required keyword an unknown word is ignored and red alone decides, while as an
		// optional one it matched nothing.
		assertEquals("b0,b1", names(ds(NSArray.EmptyArray, both, "+red +unknownword").resources()));
		// keywords set on their own: a change fetches afresh
		WHTagDataSource byWords = ds(NSArray.EmptyArray, both, null);
		byWords.setRequiredKeywords("red");
		assertEquals("b0,b1", names(byWords.resources()));
		byWords.setRequiredKeywords("green");
		assertEquals("b2", names(byWords.resources()));
	}

	@Test
	void freshnessLimitSortQualifierAndCache() {
		fixture("c", "one", "two", "three");
		// dateAdded is pushed back 30 days of 86400000 ms, which the default freshness limit
		// excludes; a limit of 0 lets it back in.
		r[0].takeValueForKey(new NSTimestamp(System.currentTimeMillis() - 30 * 86400000L), "dateAdded");
		ec.saveChanges();
		NSArray both = new NSArray(new Object[] { jazz, rock });
		WHTagDataSource ds = ds(NSArray.EmptyArray, both, null);
		assertEquals("c1,c2", names(ds.resources()));
		ds.setFreshLimit(0);
		assertEquals("c0,c1,c2", names(ds.resources()));
		ds.setSortBy(5);
		assertEquals(new NSArray(new Object[] { "c2", "c1", "c0" }), ds.sortedResources("*").valueForKey("name"));
		ds.setFetchLimit(2);
		assertEquals(2, ds.resources().count());
		ds.setFetchLimit(0);
		ds.setAdditionalQualifier(EOQualifier.qualifierWithQualifierFormat("name = 'c1'", null));
		assertEquals("c1", names(ds.resources()));
		assertEquals("c1", names(ds.resources(ec, "WHIndexable")));
		assertEquals("", names(ds.resources(ec, "WHChannel")));
		ds.setAdditionalQualifier(null);
		WHResource r3 = (WHResource)EOUtilities.createAndInsertInstance(ec, "WHStreamingResource");
		r3.takeValueForKey("c3", "name");
		r3.addToTags(rock);
		// r3 is not yet saved, so it is left out until the save below.
		assertEquals("c0,c1,c2", names(ds.resources()));
		ec.saveChanges();
		assertEquals("c0,c1,c2,c3", names(ds.resources()));
		ds.removeFromOptionalTags(jazz);
		assertEquals("c1,c2,c3", names(ds.resources()));
		ds.removeFromOptionalTags(rock);
		// With no optional tags and no keywords left, nothing is fetched.
		assertEquals("", names(ds.resources()));
		ds.addToOptionalTags(jazz);
		assertEquals("c0,c1", names(ds.resources()));
		assertEquals("c0,c1", names(jazz.resources(ec, "*")));
		// dataSourceForTag and the tag's own dataSource give the same instance.
		assertSame(WHTag.dataSourceForTag(jazz), jazz.dataSource());
	}
}
