package com.brimevo.base;

import static org.junit.jupiter.api.Assertions.*;

import com.webobjects.eoaccess.EODatabaseContext;
import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.foundation.NSLog;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSNotification;

import org.junit.jupiter.api.Test;

/**
 * Job 9: model settings, read when a model is added (this class has its own JVM, so the properties are set before
 * the shipped model loads). replaced/Replaced.eomodeld is a model that asks for WHAdaptorDict's connection.
 */
class WHModelSettingsTest {
	static {
		System.setProperty("WHDisableSharedObjectLoading", "YES");
		System.setProperty("WHAdaptorDict", "replaced/adaptor.plist");
	}

	@Test
	void modelSettingsApplyWhenAModelIsAdded() {
		EOModelGroup group = EOModelGroup.defaultGroup();
		assertFalse(EODatabaseContext.isSharedObjectLoadingEnabled());
		String shippedURL = "jdbc:h2:mem:BrimeVoBase;DB_CLOSE_DELAY=-1";
		assertEquals(shippedURL, group.modelNamed("BrimeVoBase").connectionDictionary().objectForKey("URL"));

		EOModel replaced = new EOModel("replaced/Replaced.eomodeld");
		group.addModel(replaced);
		assertEquals("jdbc:h2:mem:Replaced;DB_CLOSE_DELAY=-1", replaced.connectionDictionary().objectForKey("URL"));
		assertEquals("JDBC", replaced.adaptorName());

		// a WHAdaptorDict that is not a property list replaces nothing
		System.setProperty("WHAdaptorDict", "{ not a plist");
		EOModel kept = new EOModel("replaced/Replaced.eomodeld");
		WHEnterpriseObject._modelWasAdded(new NSNotification(EOModelGroup.ModelAddedNotification, kept, null));
		assertEquals(shippedURL, kept.connectionDictionary().objectForKey("URL"));

		NSMutableArray lines = new NSMutableArray();
		NSLog.Logger debug = NSLog.debug;
		NSLog.debug = new NSLog.Logger() {
			public void appendln(Object line) {
				lines.addObject(line);
			}
		};
		try {
			WHEnterpriseObject.printBrimeVoDefaults();
		} finally {
			NSLog.debug = debug;
		}
		assertTrue(lines.containsObject("WHDisableSharedObjectLoading = YES"), lines.toString());
		assertTrue(lines.containsObject("WHSQLInOperator = IN"));
		assertFalse(lines.toString().contains("java.version"));
	}
}
