/*
 * Checks WHEnterpriseObject's identity helpers. New primary keys are binary values whose last four
 * bytes hold the entity's resource ID. Global IDs round-trip through strings, and WHStringCoder
 * round-trips coded objects. The entity cache stays readable while another thread refills it, and
 * queued cache-invalidation notifications are posted when their own editing context saves. The
 * static block adds entities with keys of other widths before the entity cache is built.
 */
package com.brimevo.base;

import static org.junit.jupiter.api.Assertions.*;

import com.brimevo._util.WHStringCoder;
import com.webobjects.eoaccess.EODatabaseContext;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOKeyGlobalID;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.foundation.NSCoder;
import com.webobjects.foundation.NSCoding;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSNotification;
import com.webobjects.foundation.NSNotificationCenter;
import com.webobjects.foundation.NSPropertyListSerialization;
import com.webobjects.foundation.NSSelector;

import java.nio.ByteBuffer;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** Jobs 5, 6 and 13: identity as a string, primary keys that carry the entity, cache invalidation after save. */
class WHEnterpriseObjectIdentityTest {
	static {
		// entities with the other key widths, added before the entity cache is built, so they get WHEntityName records
		EOModel model = EOModelGroup.defaultGroup().modelNamed("BrimeVoBase");
		for (int width : new int[] { 16, 20, 28, 12 }) {
			// Each entity comes from a property list: a generic record named and stored as W plus
			// its width, with one binary key column id of that width.
			model.addEntity(new EOEntity((NSDictionary) NSPropertyListSerialization.propertyListFromString("{name = W" + width
					+ "; className = EOGenericRecord; externalName = W" + width + "; primaryKeyAttributes = (id); attributes = ({name = id;"
					+ " columnName = ID; externalType = BINARY; valueClassName = NSData; width = " + width + "; });}"), model));
		}
	}

	/**
	 * A null key inserts the object without setting any attribute, as the W entities have only
	 * their key.
	 */
	static EOEnterpriseObject insert(EOEditingContext ec, String entityName, String key, Object value) {
		EOEnterpriseObject eo = EOUtilities.createAndInsertInstance(ec, entityName);
		if (key != null) eo.takeValueForKey(value, key);
		return eo;
	}

	static NSData key(EOEnterpriseObject eo) {
		// Works only for a registered object whose global ID is a key global ID with one NSData
		// key value, so it is used after saving.
		return (NSData) ((EOKeyGlobalID) eo.editingContext().globalIDForObject(eo)).keyValuesArray().objectAtIndex(0);
	}

	static int resourceID(String entityName) {
		// entityCache maps an entity name to its Integer resource ID, and also maps the ID back to
		// the name.
		return ((Integer) WHEnterpriseObject.entityCache().objectForKey(entityName)).intValue();
	}

	@Test
	void newKeysEndWithTheirEntitysResourceID() {
		EOEditingContext ec = new EOEditingContext();
		EOEnterpriseObject first = insert(ec, "WHTag", "name", "keyFirst");
		ec.saveChanges();
		EOEnterpriseObject second = insert(ec, "WHTag", "name", "keySecond");
		ec.saveChanges();
		// WHTag keys are 24 bytes, so the resource ID, read as a big-endian int, starts at offset
		// 24 - 4 = 20.
		assertEquals(24, key(first).length());
		assertNotEquals(key(first), key(second));
		assertEquals(resourceID("WHTag"), ByteBuffer.wrap(key(second).bytes()).getInt(20));

		EOEnterpriseObject channel = insert(ec, "WHTagChannel", "name", "keyChannel");
		EOEnterpriseObject[] widths = { insert(ec, "W16", null, null), insert(ec, "W20", null, null), insert(ec, "W28", null, null) };
		ec.saveChanges();
		EOEntity channels = EOModelGroup.defaultGroup().entityNamed("WHChannel");
		// Only the key is given for channelID, yet WHTagChannel comes back: the trailing resource
		// ID is enough to pick the sub-entity of WHChannel.
		assertEquals("WHTagChannel", WHEnterpriseObject.subEntityForEntity(channels, new NSDictionary(key(channel), "channelID")).name());
		for (EOEnterpriseObject eo : widths) {
			byte[] bytes = key(eo).bytes();
			// The key length equals the entity's declared width of 16, 20 or 28, and the resource
			// ID still fills its last four bytes.
			assertEquals(eo.entityName(), "W" + bytes.length);
			assertEquals(resourceID(eo.entityName()), ByteBuffer.wrap(bytes).getInt(bytes.length - 4));
		}
		EOEntity other = EOModelGroup.defaultGroup().entityNamed("W12");
		// For the 12-byte entity no key is offered, here with a null database context and object.
		assertNull(WHEnterpriseObject.databaseContextNewPrimaryKey(null, null, other));

		// every entity maps to its WHEntityName record and back
		assertEquals("W12", WHEnterpriseObject.entityCache().objectForKey(Integer.valueOf(resourceID("W12"))));
		// entityNameCache gives WHEntityName records registered in the given editing context,
		// whose resourceID agrees with entityCache.
		EOEnterpriseObject record = (EOEnterpriseObject) WHEnterpriseObject.entityNameCache(ec).objectForKey("WHUser");
		assertEquals(resourceID("WHUser"), record.valueForKey("resourceID"));
		assertSame(ec, record.editingContext());
	}

	@Test
	void encodedGlobalIDsBringTheObjectBack() throws Exception {
		EOEditingContext ec = new EOEditingContext(), other = new EOEditingContext();
		EOEnterpriseObject tag = insert(ec, "WHTag", "name", "codedTag");
		EOEnterpriseObject user = insert(ec, "WHUser", "login", "codedUser");
		EOEnterpriseObject keyword = insert(ec, "WHKeyword", "keyword", "coded");
		// An unsaved tag has only a temporary global ID, which cannot be encoded.
		assertThrows(IllegalStateException.class, () -> WHEnterpriseObject.encodedGlobalIDForObject(tag));
		ec.saveChanges();
		EOEnterpriseObject[] objects = { tag, user, keyword };
		String[] keys = { "name", "login", "keyword" };
		for (int i = 0; i < 3; i++) {
			EOEnterpriseObject eo = objects[i];
			String encoded = WHEnterpriseObject.encodedGlobalIDForObject(eo);
			EOGlobalID gid = ec.globalIDForObject(eo);
			assertEquals(gid, WHEnterpriseObject.globalIDFromString(encoded));
			// The string alone brings the object into other, where reading it loads the same
			// attribute values as in ec.
			EOEnterpriseObject back = WHEnterpriseObject.faultForEncodedGlobalID(other, encoded);
			assertSame(other, back.editingContext());
			assertEquals(gid, other.globalIDForObject(back));
			assertEquals(eo.valueForKey(keys[i]), back.valueForKey(keys[i]));
		}
		// Strings that name no saved object give null instead of throwing.
		assertNull(WHEnterpriseObject.faultForEncodedGlobalID(other, "zzzzzz"));
		assertNull(WHEnterpriseObject.faultForEncodedGlobalID(other, "not base 36"));

		// a deleted row: null, and the global ID is known to be missing
		String encoded = WHEnterpriseObject.encodedGlobalIDForObject(tag);
		EOGlobalID gid = ec.globalIDForObject(tag);
		ec.deleteObject(tag);
		ec.saveChanges();
		EOEditingContext third = new EOEditingContext();
		// third holds no instance of the deleted tag, so the lookup finds no row, and the global
		// ID is then recorded as missing.
		assertNull(WHEnterpriseObject.faultForEncodedGlobalID(third, encoded));
		assertTrue(EOUtilities.databaseContextForModelNamed(third, "BrimeVoBase").missingObjectGlobalIDs().containsObject(gid));

		Values values = new Values(new Object[] { "bebop", Integer.valueOf(-42), new NSData(new byte[] { 0, 1, -1 }), WHTag.ThisTag, null });
		// assertArrayEquals compares element by element with equals, covering a null element,
		// negative bytes and a WHTag constant.
		assertArrayEquals(values.values, ((Values) new WHStringCoder().decodeRootObject(new WHStringCoder().encodeRootObject(values))).values);
		// more than 127 objects, and strings of more than 127 bytes
		Values many = new Values(Collections.nCopies(130, "é".repeat(100)).toArray());
		assertArrayEquals(many.values, ((Values) new WHStringCoder().decodeRootObject(new WHStringCoder().encodeRootObject(many))).values);
	}

	@Test
	void theEntityCacheIsReadWholeWhileAnotherThreadFillsIt() throws Exception {
		// a new sub-entity empties the cache; the thread filling it again waits for the coordinator, held here as a save holds it
		WHEnterpriseObject.createSubEntity(EOModelGroup.defaultGroup().entityNamed("W12"), "W12Sub", null, "W12SUB");
		EOObjectStoreCoordinator coordinator = EOObjectStoreCoordinator.defaultCoordinator();
		// The filler only rebuilds the entity cache, which createSubEntity has just emptied.
		Thread filler = new Thread(WHEnterpriseObject::entityCache);
		coordinator.lock();
		try {
			filler.start();
			while (filler.getState() != Thread.State.WAITING) Thread.sleep(1);
			// This thread holds the coordinator itself, so its read proceeds, and it must still
			// see the whole cache, including W12Sub.
			assertNotNull(WHEnterpriseObject.entityCache().objectForKey("W12Sub"));
		} finally {
			coordinator.unlock();
		}
		// Unlocking lets the filler finish; joining keeps it from running on into later tests.
		filler.join();
	}

	/**
	 * Codes its array with encodeObjects; decoding goes through the static decodeObject, which
	 * rebuilds a Values from decodeObjects.
	 */
	public static class Values implements NSCoding {
		Object[] values;

		Values(Object[] values) {
			this.values = values;
		}

		public Class classForCoder() {
			return Values.class;
		}

		public void encodeWithCoder(NSCoder coder) {
			coder.encodeObjects(values);
		}

		public static Object decodeObject(NSCoder coder) {
			return new Values(coder.decodeObjects());
		}
	}

	public static class Recorder {
		NSMutableSet posted = new NSMutableSet();

		/**
		 * Collects the object of each WHFetcherShouldInvalidateCache notification; as a set it
		 * cannot show how often one was posted.
		 */
		public void invalidate(NSNotification notification) {
			posted.addObject(notification.object());
		}
	}

	@Test
	void savingPostsTheQueuedInvalidations() {
		Recorder recorder = new Recorder();
		NSNotificationCenter.defaultCenter().addObserver(recorder, new NSSelector("invalidate", new Class[] { NSNotification.class }),
				"WHFetcherShouldInvalidateCache", null);
		EOEditingContext ec = new EOEditingContext(), other = new EOEditingContext();
		EOEnterpriseObject notified = insert(ec, "WHUser", "login", "notified"), elsewhere = insert(ec, "WHUser", "login", "elsewhere");
		ec.saveChanges();
		EOEnterpriseObject observed = insert(ec, "WHUser", "login", "observed");
		// observed is queued twice and once more beside notified while still unsaved; the ID
		// expected after the save is its permanent one.
		WHEnterpriseObject.enqueueInvalidateCacheNotification(ec, observed);
		WHEnterpriseObject.enqueueInvalidateCacheNotification(ec, observed);
		WHEnterpriseObject.enqueueInvalidateCacheNotification(ec, observed, notified);
		EOEnterpriseObject elsewhereThere = EOUtilities.localInstanceOfObject(other, elsewhere);
		// Queued in other, not ec, so ec's save must not post it, even though ec changes the same
		// row next.
		WHEnterpriseObject.enqueueInvalidateCacheNotification(other, elsewhereThere);
		elsewhere.takeValueForKey("changed", "login");
		ec.saveChanges();
		assertFalse(ec.globalIDForObject(observed).isTemporary());
		assertEquals(new NSMutableSet(new Object[] { ec.globalIDForObject(observed), ec.globalIDForObject(notified) }), recorder.posted);

		// the other editing context's queue waits for its own save
		recorder.posted = new NSMutableSet();
		// A change in other gives it something to save, and that save posts the entry queued
		// there.
		elsewhereThere.takeValueForKey("changedThere", "login");
		other.saveChanges();
		assertEquals(new NSMutableSet(new Object[] { other.globalIDForObject(elsewhereThere) }), recorder.posted);
		NSNotificationCenter.defaultCenter().removeObserver(recorder);
	}
}
