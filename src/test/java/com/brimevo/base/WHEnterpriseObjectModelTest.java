/*
 * Exercises WHEnterpriseObject's model utilities on the shipped model: finding entities by the
 * interfaces in their userInfo, fetching across an interface's entities, naming and creating
 * affiliate sub-entities, and storing booleans in columns of different types. It also covers deep
 * copies that copy link rows but share their destinations, and relationships added at run time.
 * Entities and relationships a test adds stay in the default model group for the tests that
 * follow.
 */
package com.brimevo.base;

import static org.junit.jupiter.api.Assertions.*;

import com.brimevo._util.WHTextIndexer;
import com.webobjects.appserver.WOApplication;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eoaccess.EORelationship;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSSet;

import org.junit.jupiter.api.Test;

/** Jobs 7, 8, 10, 11 and 12: WHEnterpriseObject's model utilities on the shipped model. */
class WHEnterpriseObjectModelTest {
	static {
		// Makes sure a WOApplication exists before any test runs, creating one only if none is
		// set.
		if (WOApplication.application() == null) new WOApplication();
	}

	/**
	 * JUnit makes a new instance for each test, so each test gets its own editing context.
	 */
	EOEditingContext ec = new EOEditingContext();
	EOModelGroup group = EOModelGroup.defaultGroup();

	EOEntity entity(String name) {
		return group.entityNamed(name);
	}

	NSArray fetch(String entityName, String qualifier, boolean deep) {
		EOQualifier q = qualifier == null ? null : EOQualifier.qualifierWithQualifierFormat(qualifier, null);
		// A new editing context keeps ec's unsaved objects out of the result; deep also fetches
		// rows of the entity's sub-entities.
		return new EOEditingContext().objectsWithFetchSpecification(new EOFetchSpecification(entityName, q, null, false, deep, null));
	}

	EOEnterpriseObject insert(String entityName, String key, Object value) {
		EOEnterpriseObject eo = EOUtilities.createAndInsertInstance(ec, entityName);
		eo.takeValueForKey(value, key);
		return eo;
	}

	WHResource taggedResource(String url) {
		WHResource resource = (WHResource) insert("WHStreamingResource", "url", url);
		resource.takeValueForKey("name " + url, "name");
		// The resource is saved on its own first; the second save writes what indexing and tagging
		// added, read back later as its keywords and two resourceTags links.
		ec.saveChanges();
		// The text yields the keywords 'jazz' and 'run' that the flattened-relationship fetch in
		// relationshipsAddedAtRunTime looks for.
		new WHTextIndexer().indexStringForResource("jazz running", resource);
		// tagForPath with true creates each tag, so every resource gets its own pair of tags under
		// its url.
		WHTag.addTags(resource, new NSArray(new Object[] { WHTag.tagForPath(ec, url + "/a", true), WHTag.tagForPath(ec, url + "/b", true) }));
		ec.saveChanges();
		return resource;
	}

	@Test
	void interfacesAcrossEntities() {
		NSArray taggable = WHEnterpriseObject.entitiesSupportingInterface("WHTaggable");
		for (String name : new String[] { "WHStreamingResource", "WHComponentChannelFactory" }) {
			assertTrue(taggable.containsObject(entity(name)), name);
		}
		assertFalse(taggable.containsObject(entity("WHTagChannel")));
		for (Object e : taggable) {
			assertTrue(((NSArray) WHEnterpriseObject.userInfoValueForKeyInEntity("WHInterfacesSupported", (EOEntity) e)).containsObject("WHTaggable"));
		}
		assertTrue(WHEnterpriseObject.entitySupportsInterface("WHStreamingResource", "WHIndexable"));
		assertFalse(WHEnterpriseObject.entitySupportsInterface("WHUser", "WHTaggable"));
		// An unknown interface gives an empty array, not null.
		assertEquals(0, WHEnterpriseObject.entitiesSupportingInterface("NoSuchInterface").count());

		NSArray concrete = WHEnterpriseObject.allConcreteSubEntitiesForEntities(new NSArray(entity("WHChannel")));
		assertTrue(concrete.containsObject(entity("WHTagChannel")) && concrete.containsObject(entity("WHComponentChannel")));
		assertFalse(concrete.containsObject(entity("WHChannel")));

		insert("WHComponentChannelFactory", "name", "iface-c");
		insert("WHStreamingResource", "name", "iface-b");
		insert("WHComponentChannelFactory", "name", "iface-a");
		ec.saveChanges();
		// The entity name is not used: qualifier and sort ordering are applied to every entity
		// supporting the interface.
		EOFetchSpecification fs = new EOFetchSpecification("ignored", EOQualifier.qualifierWithQualifierFormat("name like 'iface-*'", null),
			new NSArray(EOSortOrdering.sortOrderingWithKey("name", EOSortOrdering.CompareAscending)));
		NSArray found = WHEnterpriseObject.objectsWithFetchSpecificationForInterface(ec, fs, "WHTaggable");
		// Rows inserted as c, b, a into two different entities come back as a, b, c, so the sort
		// holds across the merged result.
		assertEquals(new NSArray(new Object[] { "iface-a", "iface-b", "iface-c" }), found.valueForKey("name"));
	}

	@Test
	void affiliatesAndSubEntities() {
		// A name starting with WH has that prefix replaced by the affiliate, and any other name
		// gets it put in front; the reverse gives null when the sub-entity is the entity itself.
		assertEquals("AcmeUser", WHEnterpriseObject.subEntityNameForAffiliate("WHUser", "Acme"));
		assertEquals("AcmeFoo", WHEnterpriseObject.subEntityNameForAffiliate("Foo", "Acme"));
		assertEquals("Acme", WHEnterpriseObject.affiliateNameForSubEntity("WHUser", "AcmeUser"));
		assertNull(WHEnterpriseObject.affiliateNameForSubEntity("WHUser", "WHUser"));

		EOEntity acme = WHEnterpriseObject.createSubEntityForAffiliate(entity("WHUser"), "Acme");
		assertSame(acme, entity("AcmeUser"));
		assertSame(entity("WHUser"), acme.parentEntity());
		// Asking again for an existing name returns the same entity rather than making a second
		// one.
		assertSame(acme, WHEnterpriseObject.createSubEntity(entity("WHUser"), "AcmeUser", null, null));
		assertNotNull(WHEnterpriseObject.entityCache().objectForKey("AcmeUser"));

		// Given an affiliate, the instance is made from that affiliate's sub-entity, with
		// affiliate and dateAdded already filled.
		EOEnterpriseObject user = WHEnterpriseObject.createAndInsertInstance(ec, "WHUser", "Acme");
		user.takeValueForKey("acme-bob", "login");
		assertEquals("AcmeUser", user.entityName());
		assertEquals("Acme", user.valueForKey("affiliate"));
		assertNotNull(user.valueForKey("dateAdded"));
		EOEnterpriseObject plain = WHEnterpriseObject.createAndInsertInstance(ec, "WHUser", null);
		plain.takeValueForKey("plain-bob", "login");
		ec.saveChanges();
		assertEquals(new NSArray("acme-bob"), fetch("AcmeUser", "login like '*-bob'", false).valueForKey("login"));
		assertEquals(new NSArray("plain-bob"), fetch("WHUser", "login like '*-bob'", false).valueForKey("login"));
		// Shallow fetches keep parent and sub-entity rows apart; the deep WHUser fetch returns
		// both.
		assertEquals(2, fetch("WHUser", "login like '*-bob'", true).count());

		// clashes of external name and restricting qualifier are refused
		assertThrows(IllegalArgumentException.class, () -> WHEnterpriseObject.createSubEntity(entity("WHUser"), "ClashUser", "(affiliate = 'Acme')", null));
		assertThrows(IllegalArgumentException.class, () -> WHEnterpriseObject.createSubEntity(entity("WHUser"), "ClashUser", null, "WH_USER"));
		assertNull(entity("ClashUser"));

		// every entity with entityType or affiliate, unless prevented (in the entity or a parent) or created
		entity("WHTag").setUserInfo(new NSDictionary("YES", "WHPreventAutoSubEntities"));
		WHEnterpriseObject.createSubEntitiesForAffiliates(group, new NSArray("Beta"));
		assertNotNull(entity("BetaUser"));
		// A sub-entity made for an earlier affiliate gets no Beta sub-entity of its own.
		assertNull(entity("BetaAcmeUser"));
		assertNull(entity("BetaTag"));
		EOEntity betaTagChannel = entity("BetaTagChannel");
		assertSame(entity("WHTagChannel"), betaTagChannel.parentEntity());
		assertEquals("YES", betaTagChannel.userInfo().objectForKey("WHCreatedSubEntity"));

		EOEnterpriseObject channel = WHEnterpriseObject.createAndInsertInstance(ec, "WHTagChannel", "Beta");
		channel.takeValueForKey("beta-channel", "name");
		// entityType holds the sub-entity's name; the deep fetch below returns the row as
		// BetaTagChannel, while a shallow WHTagChannel fetch misses it.
		assertEquals("BetaTagChannel", channel.valueForKey("entityType"));
		assertEquals("Beta", channel.valueForKey("affiliate"));
		ec.saveChanges();
		NSArray deep = fetch("WHChannel", "name = 'beta-channel'", true);
		assertEquals(1, deep.count());
		assertEquals("BetaTagChannel", ((EOEnterpriseObject) deep.objectAtIndex(0)).entityName());
		assertEquals(0, fetch("WHTagChannel", "name = 'beta-channel'", false).count());
	}

	NSArray booleanFetch(String entityName, String attribute, String qualifier) {
		// The true-valued boolean qualifier is ANDed with a plain one, so each fetch sees only
		// this test's rows.
		EOQualifier q = WHEnterpriseObject.qualifierForBooleanAttribute(ec, entityName, attribute, EOQualifier.QualifierOperatorEqual, true);
		q = new EOAndQualifier(new NSArray(new Object[] { q, EOQualifier.qualifierWithQualifierFormat(qualifier, null) }));
		return ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, q, null));
	}

	@Test
	void booleanAttributes() {
		EOEnterpriseObject channel = insert("WHTagChannel", "name", "bool");
		WHEnterpriseObject.takeStoredBooleanValueForKey(channel, true, "enabled");
		// The stored form follows the attribute: enabled as the number 1, componentName as the
		// string Y, isIndexed as a Boolean.
		assertEquals(1, ((Number) channel.storedValueForKey("enabled")).intValue());
		assertTrue(WHEnterpriseObject.storedBooleanValueForKey(channel, "enabled"));
		WHEnterpriseObject.takeStoredBooleanValueForKey(channel, false, "enabled");
		assertFalse(WHEnterpriseObject.storedBooleanValueForKey(channel, "enabled"));
		WHEnterpriseObject.takeStoredBooleanValueForKey(channel, true, "componentName");
		assertEquals("Y", channel.storedValueForKey("componentName"));
		assertTrue(WHEnterpriseObject.storedBooleanValueForKey(channel, "componentName"));
		EOEnterpriseObject resource = insert("WHStreamingResource", "url", "bool");
		// An unset isIndexed reads as false.
		assertFalse(WHEnterpriseObject.storedBooleanValueForKey(resource, "isIndexed"));
		WHEnterpriseObject.takeStoredBooleanValueForKey(resource, true, "isIndexed");
		assertEquals(Boolean.TRUE, resource.storedValueForKey("isIndexed"));
		ec.saveChanges();
		assertEquals(new NSArray(resource), booleanFetch("WHStreamingResource", "isIndexed", "url = 'bool'"));
		assertEquals(new NSArray(channel), booleanFetch("WHTagChannel", "componentName", "name = 'bool'"));
		// enabled was set back to false, so no channel matches.
		assertEquals(0, booleanFetch("WHTagChannel", "enabled", "name = 'bool'").count());

		// dateAdded is not boolean: setting it or qualifying on it throws IllegalStateException,
		// and reading it throws ClassCastException.
		assertThrows(IllegalStateException.class, () -> WHEnterpriseObject.takeStoredBooleanValueForKey(resource, true, "dateAdded"));
		assertThrows(IllegalStateException.class, () -> WHEnterpriseObject.qualifierForBooleanAttribute(ec, "WHTag", "dateAdded", EOQualifier.QualifierOperatorEqual, true));
		assertThrows(ClassCastException.class, () -> WHEnterpriseObject.storedBooleanValueForKey(resource, "dateAdded"));
	}

	@Test
	void deepCopyCopiesOwnedDestinationsAndSharesOthers() {
		WHResource original = taggedResource("copy");
		// Counted before copying, to show the copy adds no WHKeyword rows.
		int keywords = fetch("WHKeyword", null, false).count();
		EOEnterpriseObject copy = WHEnterpriseObject.deepCopy(ec, original);
		ec.saveChanges();

		EOEditingContext other = new EOEditingContext();
		EOEnterpriseObject o = EOUtilities.localInstanceOfObject(other, original), c = EOUtilities.localInstanceOfObject(other, copy);
		assertNotSame(o, c);
		assertEquals("copy", c.valueForKey("url"));
		assertEquals("name copy", c.valueForKey("name"));
		// Tags and keywords are shared: the copy points to the same rows.
		assertEquals(new NSSet((NSArray) o.valueForKey("tags")), new NSSet((NSArray) c.valueForKey("tags")));
		assertEquals(new NSSet((NSArray) o.valueForKey("keywords")), new NSSet((NSArray) c.valueForKey("keywords")));
		assertEquals(keywords, fetch("WHKeyword", null, false).count());
		NSArray originalLinks = (NSArray) o.valueForKey("resourceTags"), copiedLinks = (NSArray) c.valueForKey("resourceTags");
		assertEquals(2, originalLinks.count());
		assertEquals(2, copiedLinks.count());
		for (Object link : copiedLinks) {
			// The link rows themselves are new objects that point to the copy.
			assertFalse(originalLinks.containsObject(link));
			assertSame(c, ((EOEnterpriseObject) link).valueForKey("resource"));
		}
	}

	@Test
	void relationshipsAddedAtRunTime() {
		WHResource resource = taggedResource("touch");
		// Adds resourceTagsTouched beside resourceTags, not as a class property, reaching the same
		// rows.
		WHEnterpriseObject.touchRelationship(group, "WHStreamingResource", "resourceTags", "Touched");
		EOEntity entity = entity("WHStreamingResource");
		assertNotNull(entity.relationshipNamed("resourceTagsTouched"));
		assertFalse(entity.classPropertyNames().containsObject("resourceTagsTouched"));
		EOEnterpriseObject fresh = EOUtilities.localInstanceOfObject(new EOEditingContext(), resource);
		assertEquals(new NSSet((NSArray) fresh.valueForKey("resourceTags")), new NSSet((NSArray) fresh.valueForKey("resourceTagsTouched")));

		// a flattened relationship gets copies of its entities: a second join to the same tables
		WHEnterpriseObject.touchRelationship(group, "WHStreamingResource", "keywords", "Touched");
		assertNotNull(entity("WHKeywordTouched"));
		assertEquals("resourceKeywordsTouched.keywordTouched", entity.relationshipNamed("keywordsTouched").definition());
		// With the copied join, one fetch can require 'jazz' on one keyword row and 'run' on
		// another; the same relationship twice asks one row to be both and finds nothing.
		assertEquals(1, fetch("WHStreamingResource", "url = 'touch' and keywords.keyword = 'jazz' and keywordsTouched.keyword = 'run'", false).count());
		assertEquals(0, fetch("WHStreamingResource", "url = 'touch' and keywords.keyword = 'jazz' and keywords.keyword = 'run'", false).count());

		// down the sub-entities
		WHEnterpriseObject.touchRelationship(group, "WHChannel", "user", "Touched");
		// Touching WHChannel's relationship also adds it to the sub-entity WHTagChannel.
		assertNotNull(entity("WHTagChannel").relationshipNamed("userTouched"));
		assertFalse(entity("WHTagChannel").classPropertyNames().containsObject("userTouched"));

		// inverse relationships: created where missing, not as class properties; none where one exists
		int userRelationships = entity("WHUser").relationships().count();
		assertNull(entity("WHStreamingResourceTag").relationshipNamed("tag").inverseRelationship());
		WHEnterpriseObject._createInverseRelationships();
		// WHUser's relationships already have inverses, so its count does not change.
		assertEquals(userRelationships, entity("WHUser").relationships().count());
		EORelationship inverse = entity("WHStreamingResourceTag").relationshipNamed("tag").inverseRelationship();
		assertNotNull(inverse);
		assertSame(entity("WHTag"), inverse.entity());
		assertTrue(inverse.isToMany());
		// The new inverse is a to-many on WHTag, in the model but not a class property.
		assertFalse(entity("WHTag").classProperties().containsObject(inverse));
	}
}
