package com.brimevo._util;

import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.xml.WOXMLDecoder;
import com.webobjects.appserver.xml.WOXMLException;
import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSBundle;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSLog;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.brimevo.base.WHEnterpriseObject;
import com.brimevo.base.WHIndexable;
import com.brimevo.base.WHResource;
import com.brimevo.base.WHTag;
import com.brimevo.base.WHTaggable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import org.xml.sax.InputSource;

/**
 * Provides various utilities for dealing with importing, such as reading in
 * XML from a URL and converting to a dictionary, inserting Resources and
 * dealing with tag paths that ought to be added to imported resources as
 * they're created
 */

public class WHImporter {

	/**
	 * Keys of the status dictionary returned by insertResources. Deleted holds global IDs,
	 * Inserted, Updated and Tagged hold enterprise objects, Ignored holds the incoming snapshots,
	 * and Error holds dictionaries with an "exception" entry plus a "snapshot" or "resource"
	 * entry.
	 */
	public static final String DeletedKey = "WHDeleted";
	public static final String InsertedKey = "WHInserted";
	public static final String UpdatedKey = "WHUpdated";
	public static final String IgnoredKey = "WHIgnored";
	public static final String ErrorKey = "WHError";
	public static final String TaggedKey = "WHTagged";

	/**
	 * Values for insertResources' importAction. Any other value skips matching, so every snapshot
	 * is inserted.
	 */
	public static final int IgnoreAndTag = 0;
	public static final int IgnoreNew = 1;
	public static final int ReplaceExisting = 2;

	/**
	 * Reads in an XML file and decodes it into a dictionary of objects
	 * using a mapping model to define how to decode the XML. The XML is looked
	 * up as a resource first, then as a file, then fetched as a URL.
	 * @param inputURL the resource name, file path or URL from which to read in XML
	 * @param mappingModel the mapping model that defines the way to decode the XML
	 * @return Dictionary containing a dictionary (and possibly sub-dictionaries)
	 * resulting from the decoding
	 */

	public static NSMutableDictionary fetchDictionaryFromURL(String inputURL, String mappingModel){
		
		NSMutableDictionary rootDict = null;
		String urlContents = null;
		WOXMLDecoder aDecoder = null;
		
		try {
			aDecoder = WOXMLDecoder.decoderWithMapping(mappingModel);
		} catch (NSForwardException nfe) {
			String msg = "WHImporter.fetchDictionaryFromURL() - Error creating decoder from mapping model: ";
			if ( NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical,1125899906842624L) ) {
				NSLog.err.appendln(msg + nfe.originalException().getMessage());
				if ( NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical )
					NSLog.debug.appendln(msg + nfe.originalException());
			}
			throw nfe;
		}

		try {
			if(WOApplication.application() != null)
				urlContents = new String(
					WOApplication.application().resourceManager().
					bytesForResourceNamed(inputURL, null, null));
			else // use default NSBundle
				urlContents =
					new String(
						NSBundle.mainBundle().bytesForResourcePath(
							NSBundle.mainBundle().resourcePathForLocalizedResourceNamed(inputURL, null)));			
		} catch (Exception e) {} // it's okay if this fails then we go on to the next method

		// Empty content counts as not found, so an empty resource still falls through to the file
		// and then the URL.
		if(urlContents == null || "".equals(urlContents)) {
			try {
				urlContents = WHTextIndexer.stringFromFile(new File(inputURL));
			} catch (IOException ioe) {} // it's okay if this fails then we go on to the next method
		}

		// Last fallback: unlike the two attempts above, a failure here is rethrown.
		if(urlContents == null || "".equals(urlContents)) {
			try {
				urlContents = fetchUrlContentsAsString(inputURL);
			} catch (NSForwardException nfe) {
				String msg = "WHImporter.fetchDictionaryFromURL() - Error fetching URL contents: ";
				if ( NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical,1125899906842624L) ) {
					NSLog.err.appendln(msg + nfe.originalException().getMessage());
					if ( NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical )
						NSLog.debug.appendln(msg + nfe.originalException());
				}
				throw nfe;
			}
		}
		
		StringReader aStringReader = new StringReader(urlContents);
		InputSource anInputSource = new InputSource(aStringReader);

		try {
			// The mapping model must decode the root to an NSMutableDictionary; anything else
			// fails the cast and is not caught.
			rootDict = (NSMutableDictionary)aDecoder.decodeRootObject(anInputSource);
		} catch (WOXMLException woxmle) {
			String msg = "WHImporter.fetchDictionaryFromURL() - Error decoding root dictionary: ";
			if ( NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical,1125899906842624L) ) {
				NSLog.err.appendln(msg + woxmle.originalException().getMessage());
				if ( NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical )
					NSLog.debug.appendln(msg + woxmle.originalException());
			}
			throw woxmle;
		}
		
		return rootDict;
	}

	/**
	 * Inserts Resources into an EO store using properties found in a dictionary
	 * and optionally does text indexing
	 * @param editingContext editing context used to create resources in
	 * @param snapshots Array of NSDictionary objects
	 * @param entityName name of the EOModel Entity to use
	 * @param tagPathPrefix use to prefix all tag paths with
	 * @param importAction what to do with resources that match existing ones
	 * @return a dictionary of what's been deleted, inserted, updated, ignored,
	 * failed and tagged
	 */

	public static NSDictionary
			insertResources(EOEditingContext editingContext,
							NSArray snapshots,
							String entityName,
							String tagPathPrefix,
							String tagPathSuffix,
							int importAction,
							boolean indexTagPath,
							boolean indexWhileImporting,
							boolean createTags,
							boolean incrementalSaves,
							boolean ignoreErrors) {

		NSMutableDictionary originalSnapshot;
		NSMutableDictionary snapshot;
		NSArray tags;
		NSArray keywords;
		Object whatWeFound;
		EOEnterpriseObject aResource;
		NSMutableDictionary statusDict;
		boolean shouldInsertResource;
		EOClassDescription classDescription;
		EOEntity entity;
		NSArray fetchedResources;
		NSArray importedTags;
		WHTextIndexer aTextIndexer;
		boolean isVerbose = NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical,144115188075855872L);
		boolean isExtraVerbose = NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelDetailed,144115188075855872L);
		StringBuffer log = null;

		if ( isExtraVerbose )
			NSLog.debug.appendln(
				"WHImporter.insertResources() - editingContext: " +
				editingContext +
				", snapshots: " +
				snapshots.count() +
				", tagPathPrefix: " +
				tagPathPrefix +
				", importAction: " +
				importAction +
				", indexTagPath: " +
				indexTagPath +
				", indexWhileImporting: " +
				indexWhileImporting +
				", createTags: " +
				createTags +
				", incrementalSaves: " +
				incrementalSaves +
				", ignoreErrors: " +
				ignoreErrors);

		statusDict =
			new NSMutableDictionary(
				new Object[]{
					new NSMutableArray(),
					new NSMutableArray(),
					new NSMutableArray(),
					new NSMutableArray(),
					new NSMutableArray(),
					new NSMutableArray()},
				new Object[]{
					DeletedKey,
					InsertedKey,
					UpdatedKey,
					IgnoredKey,
					ErrorKey,
					TaggedKey});
		// One indexer is shared by every snapshot in this call.
		aTextIndexer = new WHTextIndexer();

		classDescription = EOClassDescription.classDescriptionForEntityName(entityName);
		entity = EOUtilities.modelGroup(editingContext).entityNamed(entityName);

		// An unknown entity name throws before any snapshot is touched.
		if(classDescription != null && entity != null) {

			Enumeration importEnumerator = snapshots.objectEnumerator();

			while(importEnumerator.hasMoreElements()) {
				// Each snapshot must be an NSMutableDictionary. Its "tags" and "keywords" entries
				// are removed below, so the caller's dictionaries are changed. The same object is
				// what gets recorded under Ignored or Error.
				originalSnapshot = (NSMutableDictionary)importEnumerator.nextElement();
				snapshot = originalSnapshot;
				shouldInsertResource = true;

				// extract any tags and keywords from snapshot
				whatWeFound = snapshot.objectForKey("tags");
				if(whatWeFound != null)
					if(whatWeFound instanceof NSArray)
						tags = (NSArray)whatWeFound;
					else
						tags = new NSArray(whatWeFound);
				else
					tags = new NSArray();
				snapshot.removeObjectForKey("tags");

				whatWeFound = snapshot.objectForKey("keywords");
				if(whatWeFound != null)
					if(whatWeFound instanceof NSArray)
						keywords = (NSArray)whatWeFound;
					else
						keywords = new NSArray(whatWeFound);
				else
					keywords = new NSArray();
				snapshot.removeObjectForKey("keywords");

				// instantiate & insert a new resource
				aResource = classDescription.createInstanceWithEditingContext(null, null);
				editingContext.insertObject(aResource);		
				// transformSnapshotForEntity gives our dictionary nicer values (Integer & NSTimestamp)
				snapshot = transformSnapshotForEntity(snapshot, entity);
				aResource.takeValuesFromDictionary(snapshot);

				if(isVerbose || isExtraVerbose)
					NSLog.debug.appendln("Importing " + aResource + "... ");

				// two cases to handle when we're on ignoreAndTag
				if(importAction == IgnoreAndTag) {
					fetchedResources = fetchMatchingObjects(editingContext, aResource);

					// if there are already resources in the db let's make sure:
					// 1. we don't insert another resource that matches
					// 2. we add this resource's tags to all objects in DB that match
					if(fetchedResources.count() > 0) {
						// In this mode the incoming tags are added to every match, not just one.
						// Keywords are not used.
						shouldInsertResource = false;

						// record the fact that we're ignoring this resouce
						addObjectForKey(statusDict, originalSnapshot, IgnoredKey);

						// assemble a tag array and add it to the resource
						importedTags = WHTag.tagsForPaths(editingContext, tags, tagPathPrefix, tagPathSuffix, createTags);

						if(isExtraVerbose || isVerbose) {
							// collect the log output in a buffer
							log = new StringBuffer();
							if(isExtraVerbose) {
								log.append("[Adding tags: ");
								log.append(importedTags.toString());
								log.append("] ");
							}
							if(isVerbose) {
								log.append("[Adding tags to  ");
								log.append(fetchedResources.count());
								log.append("... ");
							}
							
						}
	
						// log is non-null here, because the appends below run under the same
						// verbose flags that created it.
						int i=0, count=fetchedResources.count();
						for(; i<count; i++) {
							if(isExtraVerbose) {
								log.append(i);
								log.append(", ");
							}
							EOEnterpriseObject oldResource =
								(EOEnterpriseObject)fetchedResources.objectAtIndex(i);
							addTags(editingContext,
									importedTags,
									oldResource,
									indexTagPath,
									aTextIndexer,
									ignoreErrors,
									statusDict);
						}
	
						if(isVerbose) {
							log.append("] ");
						}
	
						if(isVerbose || isExtraVerbose)
							NSLog.debug.appendln(log);
					}
				}
				else
					if(importAction == IgnoreNew) {
						fetchedResources = fetchMatchingObjects(editingContext, aResource);

						if(fetchedResources.count() > 0) {
							shouldInsertResource = false;
							addObjectForKey(statusDict, originalSnapshot, IgnoredKey);
							if(isVerbose)
								NSLog.debug.appendln("[Ignoring, already have " + fetchedResources.count() + "] ");
						}
					}
					else
						if(importAction == ReplaceExisting) {
							fetchedResources = fetchMatchingObjects(editingContext, aResource);

							if(fetchedResources.count() > 0) {
								NSMutableSet tagsToAdd = new NSMutableSet();
								EOEnterpriseObject oldResource;

								shouldInsertResource = false;
								// we leave the first resource, but delete all others,
								// carrying their tags over to the first one
								if(fetchedResources.count() > 1) {
									log = new StringBuffer();
									if(isVerbose) {
										log.append("[Removing ");
										log.append(fetchedResources.count() - 1);
										log.append("... ");
									}
									for(int i=1, count=fetchedResources.count(); i<count; i++) {
										// Every match must be a WHResource and a WHTaggable, or
										// the casts throw.
										oldResource = (WHResource)fetchedResources.objectAtIndex(i);
										addObjectForKey(statusDict,
														editingContext.globalIDForObject(oldResource),
														DeletedKey);
										// Tags go into a set, so a tag carried by several deleted
										// duplicates is added to the survivor only once.
										tagsToAdd.addObjectsFromArray(((WHTaggable)oldResource).tags());
										if(isExtraVerbose) {
											log.append(i);
											log.append(", ");
										}
										editingContext.deleteObject(oldResource);
									}
									if(isVerbose) {
										log.append("] ");
										NSLog.debug.appendln(log);
									}
								}

								// first thing... append tags from original incoming snapshot
								oldResource = (WHResource)fetchedResources.objectAtIndex(0);
								tagsToAdd.addObjectsFromArray(WHTag.tagsForPaths(editingContext, tags, tagPathPrefix, tagPathSuffix, createTags));
								addTags(editingContext, tagsToAdd.allObjects(), oldResource, indexTagPath, aTextIndexer, ignoreErrors, statusDict);
								// run through new incoming snapshot and get rid of keys that are null or match older values
								for(Enumeration snapshotEnumerator = snapshot.allKeys().objectEnumerator();
									snapshotEnumerator.hasMoreElements();) {
									Object snapshotKey = snapshotEnumerator.nextElement();
									Object snapshotValue = snapshot.objectForKey(snapshotKey);
									// Keeps only keys whose value is not NullValue and differs
									// from the stored value. For example, with incoming
									// {title:"A", size:5} and stored title "A", size 4, only size
									// remains. The loop walks the allKeys array rather than the
									// dictionary, because it removes entries as it goes.
									if(snapshotValue != NSKeyValueCoding.NullValue &&
									   snapshotValue.equals(oldResource.valueForKey((String)snapshotKey)) == false)
										continue;
									snapshot.removeObjectForKey(snapshotKey);
								}
								// The survivor is written, listed as Updated and re-indexed only
								// if at least one value differs.
								if(snapshot.count() > 0) {
									oldResource.updateFromSnapshot(snapshot);
									addObjectForKey(statusDict, oldResource, UpdatedKey);
									if(isVerbose)
										NSLog.debug.appendln("[Updated snapshot] ");

									if(indexWhileImporting) {
										aTextIndexer.indexStringForResource(
											((WHIndexable)oldResource).stringForIndexing(),
											(WHIndexable)oldResource);
										oldResource.takeValueForKey(Boolean.TRUE, "isIndexed");
									}
									else
										oldResource.takeValueForKey(Boolean.FALSE, "isIndexed");
								}

								// Keywords are indexed even when no value changed.
								if(keywords.count() > 0) {
									// index keywords too
									aTextIndexer.indexStringForResource(keywords.componentsJoinedByString(" "), (WHIndexable)oldResource);									
								}
							}
						}

				// Reached for new objects and whenever matching found nothing. An importAction
				// outside the three constants also ends up here.
				if(shouldInsertResource == true) {
					NSArray tagsToAdd = WHTag.tagsForPaths(editingContext, tags, tagPathPrefix, tagPathSuffix, createTags);
					// add the tags and possibly index them
					addTags(editingContext, tagsToAdd, aResource, indexTagPath, aTextIndexer, ignoreErrors, statusDict);

					// Keywords are indexed as one space-joined string, e.g. ["red","big"] becomes
					// "red big".
					if(keywords.count() > 0)
						aTextIndexer.indexStringForResource(keywords.componentsJoinedByString(" "), (WHIndexable)aResource);

					if(indexWhileImporting) {
						aTextIndexer.indexStringForResource(
							((WHIndexable)aResource).stringForIndexing(),
							(WHIndexable)aResource);
						aResource.takeValueForKey(Boolean.TRUE, "isIndexed");
					}
					else
						aResource.takeValueForKey(Boolean.FALSE, "isIndexed");

					addObjectForKey(statusDict, aResource, InsertedKey);				
				}
				else
					// our resource is already in the store, so remove the new
					// resource that was waiting to be inserted
					editingContext.deleteObject(aResource);

				// Without incremental saves nothing is saved in this method, and the caller has to
				// save the context.
				if(incrementalSaves) {
					try {
						editingContext.saveChanges();
					} catch(Exception e) {
						if(ignoreErrors) {
							// drop the failed changes, so that the next snapshots' saves don't fail with them
							editingContext.revert();
							addObjectForKey(statusDict, new NSDictionary(new Object[]{e, originalSnapshot},
																		 new Object[]{"exception", "snapshot"}),
											ErrorKey);
						}
						else {
							String msg = "WHImporter.insertResources() -- exception while saving changes: ";
							if ( NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical,1125899906842624L) ) {
								NSLog.err.appendln(msg + e.getMessage());
								if ( NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical )
									NSLog.debug.appendln(msg + e);
							}
							throw new NSForwardException(e, msg);							
						}
					}
				}
			}
		}
		else
			throw new IllegalArgumentException("Unable to find classDescription or entity named \"" + entityName + "\"");

		if(isExtraVerbose)
			NSLog.debug.appendln(
				"WHImporter.insertResources()" +
				" - deleted: " + ((NSArray)statusDict.objectForKey(DeletedKey)).count() +
				", inserted: " + ((NSArray)statusDict.objectForKey(InsertedKey)).count() +
				", updated: " + ((NSArray)statusDict.objectForKey(UpdatedKey)).count() +
				", ignored: " + ((NSArray)statusDict.objectForKey(IgnoredKey)).count() +
				", error: " + ((NSArray)statusDict.objectForKey(ErrorKey)).count() +
				", tagged: " + ((NSArray)statusDict.objectForKey(TaggedKey)).count());

		return statusDict;
	}

	/**
	 * The key must already hold an NSMutableArray, as set up in insertResources. A missing key
	 * throws.
	 */
	private static void addObjectForKey(NSMutableDictionary dict, Object object, Object key) {
		NSMutableArray objs = (NSMutableArray)dict.objectForKey(key);
		objs.addObject(object);
		dict.setObjectForKey(objs, key);
	}

	/**
	 * Adds tags to a WHTaggable and, if asked, indexes their paths for a WHIndexable. Other
	 * objects are left alone. Errors either are rethrown or are recorded under Error, depending on
	 * ignoreErrors.
	 */
	private static void addTags(EOEditingContext editingContext,
								NSArray tags,
								EOEnterpriseObject resource,
								boolean indexTags,
								WHTextIndexer aTextIndexer,
								boolean ignoreErrors,
								NSMutableDictionary statusDict) {

		if(NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelDetailed,144115188075855872L))
				NSLog.debug.appendln("...adding tags: " + tags);

		try {
			if(resource instanceof WHTaggable) {
				WHTag.addTags(
					(WHTaggable)resource,
					tags);

				// The resource is listed as Tagged even when tags is empty, and it may appear once
				// per call.
				addObjectForKey(statusDict, resource, TaggedKey);

				if(indexTags) {
					if(resource instanceof WHIndexable) {
						StringBuffer s = new StringBuffer();
						// Each tag's path text is appended after a leading space. All elements of
						// tags must be WHTag.
						for(int i=0, count=tags.count(); i<count; i++) {
							s.append(" ");
							s.append(((WHTag)tags.objectAtIndex(i)).tagPath(" "));
						}
						aTextIndexer.indexStringForResource(s.toString(), (WHIndexable)resource);
					}
				}
			}
		} catch(Exception e) {
			if(ignoreErrors == false) {
				String msg = "WHImporter.addTags() -- exception while adding tags during ignoreAndTag: ";
				if ( NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical,1125899906842624L) ) {
					NSLog.err.appendln(msg + e.getMessage());
					if ( NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical )
						NSLog.debug.appendln(msg + e);
				}
				throw new NSForwardException(e, msg);
			}
			else
				addObjectForKey(statusDict, new NSDictionary(new Object[]{e, resource},
															 new Object[]{"exception", "resource"}),
								ErrorKey);
		}		
	}

	/**
	 * Returns a new dictionary built from the snapshot's values for the
	 * entity's class property attributes, each validated (and so coerced,
	 * e.g. a String into a numeric) by its attribute. Values that fail
	 * validation are left out.
	 * @param snapshot dictionary to convert to proper key/value pairs
	 * @param entity EOModel Entity to use
	 * @return dictionary with properly coerced values based on entity
	 */

	public static NSMutableDictionary
		transformSnapshotForEntity(NSDictionary snapshot, EOEntity entity) {

		EOAttribute anAttribute;
		String aKey;
		Object aValue;
		Object convertedValue;
		NSMutableDictionary returnDict;
		Enumeration keyEnumerator;
		NSArray keys = entity.classPropertyNames();

		// this dictionary holds only attributes that are model driven
		// (from entity) and have non-null values
		returnDict = new NSMutableDictionary(keys.count());

		// Only class properties that are attributes are copied, so relationships are skipped.
		// Snapshot keys outside the entity are dropped.
		for(keyEnumerator = keys.objectEnumerator(); keyEnumerator.hasMoreElements();) {
			aKey = (String)keyEnumerator.nextElement();

			if((anAttribute = entity.attributeNamed(aKey)) != null)
				if((aValue = snapshot.objectForKey(aKey)) != null)
					try {
						convertedValue = anAttribute.validateValue(aValue);
						returnDict.setObjectForKey(convertedValue, aKey);
					} catch(Throwable t) {
					}
		}

		return returnDict;		
	}

	/**
	 * Returns every stored object of the same entity that equals anObject on at least one key
	 * listed in the entity's WHKeysForUniquing user info.
	 */
	public static NSArray
		fetchMatchingObjects(EOEditingContext editingContext,
							 EOEnterpriseObject anObject) {

		NSArray keysForUniquing;
		NSMutableSet resources;
		EOFetchSpecification aFetchSpec;

		// must use modelGroup().entityNamed() so that it'll find entity no matter
		// which editing context is given
		keysForUniquing =
			(NSArray)
			WHEnterpriseObject.userInfoValueForKeyInEntity(
				"WHKeysForUniquing",
				EOUtilities.modelGroup(editingContext).entityNamed(anObject.entityName()));
		
		// With no uniquing keys nothing ever matches, so every snapshot is inserted whatever the
		// importAction.
		if(keysForUniquing != null) {
			resources = new NSMutableSet();
			String aKey;
			aFetchSpec = new EOFetchSpecification(anObject.entityName(), null, null);
			aFetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray(new Object[] {"resourceTags", "keywords"}));
			// Refetched objects take the database values, so comparisons use stored values and not
			// stale in-memory ones.
			aFetchSpec.setRefreshesRefetchedObjects(true);	
			// One fetch per key, and the results are combined as an OR rather than an AND. With
			// keys {title, url}, an object matching only the url is still returned. The set keeps
			// an object that several keys found from being listed twice.
			for(Enumeration enumerator = keysForUniquing.objectEnumerator();
				enumerator.hasMoreElements();) {
				aKey = (String)enumerator.nextElement();
				aFetchSpec.setQualifier(
					new EOKeyValueQualifier(
						aKey,
						EOQualifier.QualifierOperatorEqual,
						anObject.valueForKey(aKey)));
				resources.addObjectsFromArray(editingContext.objectsWithFetchSpecification(aFetchSpec));
			}

			if(NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelDetailed,144115188075855872L) && resources.count() > 0)
				NSLog.debug.appendln("WHImporter.fetchMatchingObjects() - found " +
									 resources.count() +
									 " matching resources");

			return resources.allObjects();
		}

		return NSArray.EmptyArray;
	}

	private static String fetchUrlContentsAsString(String inputURL){
		
		URL theUrl;
		String returnString = new String();
		int len = 0;
		
		try {
			theUrl = new URL(inputURL);
		} catch (MalformedURLException mue) {
			String msg = "WHImporter.fetchUrlContentsAsString() - Exception constructing URL: ";
			if ( NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical,1125899906842624L) ) {
				NSLog.err.appendln(msg + mue.getMessage());
				if ( NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical )
					NSLog.debug.appendln(msg + mue);
			}
			throw new NSForwardException(mue, msg);
		}

		InputStream theUrlStream;
		try {
			// getContent must return an InputStream for this URL's content type, or the cast
			// throws.
			theUrlStream = (InputStream)theUrl.getContent();
		} catch (IOException ioe) {
			String msg = "WHImporter.fetchUrlContentsAsString() - Exception getting input stream: ";
			if ( NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical,1125899906842624L) ) {
				NSLog.err.appendln(msg + ioe.getMessage());
				if ( NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical )
					NSLog.debug.appendln(msg + ioe);
			}
			throw new NSForwardException(ioe, msg);
		}

		BufferedInputStream inputStream = new BufferedInputStream(theUrlStream);

		byte[] content = new byte[512];

		try {
			// the bytes are decoded once, whole, so no character is split between two reads
			ByteArrayOutputStream ret = new ByteArrayOutputStream();

			// read returns -1 only at the end, and a 0-byte read just loops again.
			while((len=inputStream.read(content, 0, content.length)) >= 0) {
				ret.write(content, 0, len);
			}
			// The bytes are decoded with the platform's default charset.
			returnString = ret.toString();
		} catch (IOException ioe) {
			String msg = "WHImporter.fetchUrlContentsAsString() - Exception reading input stream: ";
			if ( NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical,1125899906842624L) ) {
				NSLog.err.appendln(msg + ioe.getMessage());
				if ( NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical )
					NSLog.debug.appendln(msg + ioe);
			}
			throw new NSForwardException(ioe, msg);
		} finally {
			if(inputStream != null)
				try {				
					inputStream.close();
				} catch(IOException ioe) {}
		}

		return returnString;		
	}
}
