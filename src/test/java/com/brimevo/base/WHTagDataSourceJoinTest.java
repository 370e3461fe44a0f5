package com.brimevo.base;

import static org.junit.jupiter.api.Assertions.*;

import com.webobjects.foundation.NSArray;

import org.junit.jupiter.api.Test;

/** Job 18 through the join SQL (WHSQLInOperator=no and the others off) and the tags' entity hints. */
class WHTagDataSourceJoinTest extends WHTagDataSourceTest {
	static {
		System.setProperty("WHSQLInOperator", "no");
		System.setProperty("WHSQLIntersectOperator", "no");
		System.setProperty("WHSQLExceptOperator", "no");
		System.setProperty("WHUseEntityHints", "YES");
	}

	@Test
	void fetchesOnlyTheEntitiesHintedByTheTags() {
		fixture("h", "x", "y", "z");
		assertEquals(new NSArray("WHStreamingResource"), ds(new NSArray(jazz), NSArray.EmptyArray, null).entitiesToFetch(ec).valueForKey("name"));
	}
}
