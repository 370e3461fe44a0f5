/*
 * Resolves slash-delimited tag paths to persistent tags in a tree and turns a tag's ancestry back
 * into a path string, creating missing tags on request. tagPathArrayFromTagPath parses a path into
 * an array of entity/name/relationship dictionaries. tagForPath walks that array through topTag
 * and _childTagForTag, using the shared static WHEOCache keyed by those arrays and dictionaries.
 * New tags are saved in short-lived editing contexts and then brought into the caller's context.
 * Changes to a tag's name or parent, and save or delete validation, enqueue cache invalidation.
 * Per-tag data sources sit in a static dictionary guarded by the root object store lock.
 */
package com.brimevo.base;

import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EORelationship;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSCoder;
import com.webobjects.foundation.NSCoding;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSLog;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSNotificationCenter;
import com.webobjects.foundation.NSRange;
import com.webobjects.foundation.NSSet;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSValidation;
import com.brimevo._util.WHTextIndexer;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Enumeration;

/**
 * A top tag is marked by being its own parent, and every tree walk below stops on that
 * self-reference or on a null parent. The static caches are shared by all editing contexts.
 */
public class WHTag extends WHEnterpriseObject {
	// properties
	public static final String PathDelimiter = "/";
	/**
	 * Inside one path segment, an entity name is wrapped in "$" and a relationship name in "%",
	 * before the tag name, as in "%rel%$Entity$name".
	 */
	public static final String EntityDelimiter = "$";
	public static final String RelationshipDelimiter = "%";

	// defaults
	static final NSArray DefaultSortOrderings = new NSArray(
			new Object[] { EOSortOrdering.sortOrderingWithKey("name", EOSortOrdering.CompareAscending) });
	/**
	 * Sorts the display dictionaries from displayDictionariesForTags by tag name, then by display
	 * string, both ignoring case.
	 */
	static final NSArray TagNameAndDisplayStringSortOrderings = new NSArray(
			new Object[] { EOSortOrdering.sortOrderingWithKey("tag.name", EOSortOrdering.CompareCaseInsensitiveAscending),
					EOSortOrdering.sortOrderingWithKey("displayString", EOSortOrdering.CompareCaseInsensitiveAscending) });
	static final int DefaultTagCacheSize = 1024;

	// ivars
	private EOGlobalID _globalID;
	// static persistent cache stuff
	static NSMutableDictionary _cachedDataSources = new NSMutableDictionary(); // key is main tag global ID, value is another dictionary, keyed by data source type, with tag data source for values
	/**
	 * Maps path strings to the immutable path arrays parsed from them; every read and write
	 * synchronizes on the dictionary itself.
	 */
	static NSMutableDictionary _cachedPaths = new NSMutableDictionary();
	/**
	 * Keys seen in this class are path arrays and the single entity/name/relationship dictionaries
	 * of top tags.
	 */
	static WHEOCache _eocache;
	/**
	 * While null, path parsing never substitutes an affiliate sub-entity.
	 */
	static String _defaultAffiliate;
	/**
	 * Entity assumed for path segments that carry no "$Entity$" marker.
	 */
	static String _defaultTagEntity;

	static {
		// set up cache settings
		String tagCacheSize = System.getProperty("WHTagCacheSize", "infinite");
		// The property defaults to "infinite", so an unset WHTagCacheSize gives an unbounded
		// cache.
		if ("infinite".equals(tagCacheSize)) {
			_eocache = new WHEOCache(WHTag.class);
		} else {
			// A value that fails to parse does not fall back to this size; the catch below builds
			// an unbounded cache instead.
			int cacheSize = DefaultTagCacheSize;
			try {
				cacheSize = new Integer(tagCacheSize).intValue();
				_eocache = new WHEOCache(WHTag.class, cacheSize);
			} catch (NumberFormatException e) {
				// Reads the property again only to quote the raw text in the log.
				String msg = "NumberFormatException getting WHTagCacheSize \"" + System.getProperty("WHTagCacheSize") + "\", defaulting to infinite";
				NSLog.debug.appendln(msg);
				_eocache = new WHEOCache(WHTag.class);
			} // end catch
		} // end else
		_eocache.setCacheExpires(-2);
		_eocache.setShouldRegisterForNotifications(true);
		// An unset, empty or "default" property all resolve to "WHTag", so _defaultTagEntity is
		// non-null after class initialization unless setDefaultTagEntity later clears it.
		_defaultTagEntity = System.getProperty("WHDefaultTagEntity");
		if (_defaultTagEntity == null || "".equals(_defaultTagEntity) || "default".equals(_defaultTagEntity))
		{
			_defaultTagEntity = "WHTag";
		}
	}

	/**
	 * Loads a top tag for a key dictionary carrying "name" and "entity", which is the shape of
	 * each entry made by tagPathArrayFromTagPath. Any other key, or a dictionary missing either
	 * entry, yields null.
	 */
	public static Object refreshCacheForKey(EOEditingContext editingContext, Object key) {
		Object value = null;
		if (key instanceof NSDictionary) {
			NSDictionary dict = (NSDictionary)key;
			String topTagName = (String)dict.objectForKey("name");
			String tagEntityName = (String)dict.objectForKey("entity");
			// An unknown entity fails fast, while a known entity with no matching tag just returns
			// null.
			if (topTagName != null && tagEntityName != null) {
				// refresh the top tag
				EOEntity tagEntity = EOUtilities.modelGroup(editingContext).entityNamed(tagEntityName);
				if (tagEntity == null) {
					throw new IllegalArgumentException("No entity named \"" + tagEntityName + "\" was found.");
				}
				EOFetchSpecification topTagNamed = EOFetchSpecification.fetchSpecificationNamed("topTagNamed", tagEntityName);
				// Entities without their own "topTagNamed" fetch specification reuse the one from
				// WHTag, retargeted to the requested entity.
				if (topTagNamed == null) {
					topTagNamed = EOFetchSpecification.fetchSpecificationNamed("topTagNamed", "WHTag");
					topTagNamed.setEntityName(tagEntityName);
				}
				EOFetchSpecification aFetchSpec = topTagNamed.fetchSpecificationWithQualifierBindings(new NSDictionary(topTagName, "topTagName"));
				NSArray possibleTopTags = editingContext.objectsWithFetchSpecification(aFetchSpec);
				// With several matches, the first one fetched wins.
				if (possibleTopTags.count() > 0) {
					value = possibleTopTags.objectAtIndex(0);
				}
			}
		}
		return value;
	}

	/**
	 * Sets the default tag entity to use for this server. This is also set by the WHDefaultTagEntity
	 * system property. This defaults to "WHTag".
	 */
	public static void setDefaultTagEntity(String entityName) {
		_defaultTagEntity = entityName;
	}

	/**
	 * Returns default tag entity
	 */
	public static String defaultTagEntity() {
		return _defaultTagEntity;
	}

	/**
	 * Sets the default affiliate for this server.
	 */
	public static void setDefaultAffiliate(String affiliate) {
		_defaultAffiliate = affiliate;
	}

	/**
	 * Returns default affiliate
	 */
	public static String defaultAffiliate() {
		return _defaultAffiliate;
	}

	// strips HTML from a tag name, leaving the internal marker untouched
	private static String _stringByStrippingHTML(String s) {
		// Every other name is passed through WHTextIndexer, so the paths built below never contain
		// markup.
		if (!"<BrimeVoInternal>".equals(s)) {
			s = WHTextIndexer.stringByStrippingHTML(s);
		}
		return s;
	}

	// overridden methods

	@Override
	public void propagateDeleteWithEditingContext(EOEditingContext ec) {
		// remove this tag's path from the cache
		_eocache.removeObjectForKey(tagPathArrayFromTagPath(ec, qualifiedTagPath()));

		// remove from parent before cascade delete
		WHTag parent = parentTag();
		// Skipping a self-parented top tag avoids removing it from its own childTags before the
		// loop below handles its children.
		if (parent != null && !equals(parent)) {
			parent.removeFromChildTags(this);
		}
		// remove all the children except me and set their parent to null
		NSMutableArray filteredChildTags = childTags().mutableClone();
		// A top tag may list itself among its children; removing it here keeps the recursion from
		// deleting this tag again. The loop walks this copy because removeFromChildTags changes
		// the live relationship.
		filteredChildTags.removeObject(this);
		Enumeration enumerator = filteredChildTags.objectEnumerator();
		while (enumerator.hasMoreElements()) {
			WHTag aTag = (WHTag)enumerator.nextElement();
			removeFromChildTags(aTag);
			aTag.setParentTag(null);
			// Each child is detached, deleted and recursed into before the superclass runs, so the
			// whole subtree is marked deleted depth-first.
			ec.deleteObject(aTag);
			aTag.propagateDeleteWithEditingContext(ec);
		} // end while
		// The cache entry keyed by this tag's parsed qualified path is removed first, while parent
		// links still exist to build that path.
		super.propagateDeleteWithEditingContext(ec);
	}

	@Override
	public void validateForSave() {
		// invalidate caches even if validation fails
		NSValidation.ValidationException superException = null;
		// The exception is held back so the invalidation below runs whether or not validation
		// passes, then rethrown unchanged.
		try {
			super.validateForSave();
		} catch (NSValidation.ValidationException e) {
			superException = e;
		}
		// This applies to every save, not only saves that change the name or parent.
		enqueueInvalidateCacheNotification(editingContext(), this);
		if (superException != null) {
			// rethrow after caches have been invalidated
			throw superException;
		}
	}

	@Override
	public void validateForDelete() {
		// invalidate caches even if validation fails
		NSValidation.ValidationException superException = null;
		try {
			super.validateForDelete();
		} catch (NSValidation.ValidationException e) {
			superException = e;
		}
		enqueueInvalidateCacheNotification(editingContext(), this);
		if (superException != null) {
			// rethrow after caches have been invalidated
			throw superException;
		}
	}

	@Override
	public void awakeFromFetch(EOEditingContext ec) {
		super.awakeFromFetch(ec);
		// Caches the permanent global ID so dataSourceForTag can tell when the tag's ID has
		// changed.
		_globalID = ec.globalIDForObject(this);
	}

	EOGlobalID _globalID() {
		// Fills lazily for tags that were inserted rather than fetched and so never passed through
		// awakeFromFetch.
		if (_globalID == null && editingContext() != null) {
			_globalID = editingContext().globalIDForObject(this);
		}
		return _globalID;
	}

	// public methods
	public String tagPath() {
		return tagPath(PathDelimiter);
	}

	public String tagPath(String separator) {
		// Recurses up to the top tag. For a top "Topics", child "Music" and grandchild "Jazz", the
		// result is "Topics/Music/Jazz". A non-top tag with a null parent yields a leading
		// separator, as in "/Jazz".
		if (!isTopTag()) {
			StringBuffer s = new StringBuffer();
			if (parentTag() != null) {
				s.append(parentTag().tagPath(separator));
			}
			s.append(separator);
			s.append(_stringByStrippingHTML(name()));
			return s.toString();
		} else {
			return _stringByStrippingHTML(name());
		}
	}

	/*
	 * Returns the tag path of this tag including entity and relationship qualifiers,
	 * built from the tag and all its ancestors. Missing entity names or tag names
	 * are written as "NULL".
	 */
	public String qualifiedTagPath() {
		// Unlike tagPath, this output can be parsed back by tagPathArrayFromTagPath, because
		// entity changes are written as markers.
		NSMutableArray qualifiedTagPathArray = new NSMutableArray();
		// generate the tagPathArray
		Enumeration enumerator = allAncestors().objectEnumerator();
		while (enumerator.hasMoreElements()) {
			// create a tagPathArray ((entity, name, relationship), (entity, name, relationship)...)
			WHTag aTag = (WHTag)enumerator.nextElement();
			String entityName = aTag.entityName();
			String name = aTag.name();
			// Every entry uses "childTags", so tagPathFromTagPathArray never writes a "%" marker
			// for a path built here.
			qualifiedTagPathArray.addObject(new NSDictionary(
					new Object[] {
						(entityName != null ? entityName : "NULL"), 
						(name != null ? _stringByStrippingHTML(name) : "NULL"), 
						"childTags" },
					new Object[] { "entity", "name", "relationship" }
			));
		}
		// Worked case: Topics and Music are default-entity tags and Jazz is of entity "WHGenre",
		// giving "Topics/Music/$WHGenre$Jazz".
		return tagPathFromTagPathArray(qualifiedTagPathArray);
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer("[");
		s.append(entityName());
		s.append(" ");
		s.append(Integer.toHexString(System.identityHashCode(this)));
		s.append("] \"");
		// Output looks like [WHTag 1a2b3c] "Topics/Music". It uses the identity hash, so two
		// instances of the same row still print differently.
		s.append(qualifiedTagPath());
		s.append("\"");
		return s.toString();
	}

	public String tagPathForURL() {
		// tagPathArrayFromTagPath turns underscores back into spaces, so the two round-trip for
		// names without underscores.
		return qualifiedTagPath().replace(' ', '_');
	}

	public String tagPath(WHTag ancestor, String separator) {
		WHTag parentTag = parentTag();
		// Returns null when this tag is the ancestor or a top tag; callers then append nothing.
		if (equals(parentTag) || equals(ancestor)) {
			return null;
		} else {
			// Trace for Jazz relative to Topics: Music.tagPath(Topics) finds its parent equals the
			// ancestor and returns "Music", so Jazz returns "Music/Jazz". The parent chain must
			// reach the ancestor or a top tag.
			String ancestorPath = parentTag.tagPath(ancestor, separator);
			if (ancestorPath != null) {
				StringBuffer s = new StringBuffer(ancestorPath);
				s.append(separator);
				s.append(_stringByStrippingHTML(name()));
				return s.toString();
			} else { // parent is the ancestor or the top tag
				return _stringByStrippingHTML(name());
			}
		}
	}

	public NSArray ancestorTagPathArray(WHTag ancestor) {
		// Recursion ends only on reaching the ancestor, so the ancestor must lie on the parent
		// chain.
		if (!equals(ancestor)) {
			WHTag parentTag = parentTag();
			// Builds root-first entries for the ancestor down to the immediate parent, excluding
			// this tag; names are not HTML-stripped here. For Jazz with ancestor Topics: [Topics,
			// Music].
			return parentTag.ancestorTagPathArray(ancestor).arrayByAddingObject(
					new NSDictionary(new Object[] {parentTag.entityName(), parentTag.name(), "childTags"}, new Object[] {"entity", "name", "relationship"})
			);
		} else {
			return NSArray.EmptyArray;
		}
	}

	public NSArray ancestors(WHTag ancestor) {
		// Returns the tags from the ancestor down to the immediate parent, root first, excluding
		// this tag.
		if (!equals(ancestor)) {
			WHTag parentTag = parentTag();
			return parentTag.ancestors(ancestor).arrayByAddingObject(parentTag);
		} else {
			return NSArray.EmptyArray;
		}
	}

	public NSArray allAncestors() {
		// Ordered from the top tag down to this tag, which is the order qualifiedTagPath needs.
		return ancestors().arrayByAddingObject(this);
	}

	public NSArray ancestors() {
		WHTag parentTag = parentTag();
		// A self-parented top tag and an orphan both end the chain with an empty array.
		if (!equals(parentTag)) {
			if (parentTag != null) {
				return parentTag.ancestors().arrayByAddingObject(parentTag);
			} else {
				return NSArray.EmptyArray;
			}
		} else {
			return NSArray.EmptyArray;
		}
	}

	public NSArray allDescendents() {
		// This tag comes first, followed by the order given by descendents().
		return (new NSArray(this)).arrayByAddingObjectsFromArray(descendents());
	}

	public NSArray descendents() {
		NSArray childTags = unsortedFilteredChildTags();
		// The direct children come first, then each child's subtree in turn: children A and B,
		// with A1 under A, give [A, B, A1]. Children are unsorted, and a self-reference is
		// dropped.
		NSArray descendents = childTags;
		Enumeration enumerator = childTags.objectEnumerator();
		while (enumerator.hasMoreElements()) {
			descendents = descendents.arrayByAddingObjectsFromArray(((WHTag)enumerator.nextElement()).descendents());
		} // end while
		return descendents;
	}

	public NSArray descendents(int depth) {
		// A depth of 1 returns only the direct children, and zero or a negative depth returns
		// nothing.
		if (depth < 1) {
			return NSArray.EmptyArray;
		}
		NSArray childTags = unsortedFilteredChildTags();
		// The array is copied so the children's subtrees can be appended in place, giving the same
		// order as descendents().
		NSMutableArray descendents = childTags.mutableClone();
		int count = childTags.count();
		for (int i = 0; i < count; i++) {
			descendents.addObjectsFromArray(((WHTag)childTags.objectAtIndex(i)).descendents(depth - 1));
		}
		return descendents;
	}

	public NSArray leafDescendents() {
		// Children are sorted by name at every level, so leaves come out in tree order by name.
		NSArray childTags = filteredChildTags();
		if (childTags.count() > 0) {
			NSArray leafDescendents = NSArray.EmptyArray;
			Enumeration enumerator = childTags.objectEnumerator();
			while (enumerator.hasMoreElements()) {
				leafDescendents = leafDescendents.arrayByAddingObjectsFromArray(
						((WHTag)enumerator.nextElement()).leafDescendents()
				);
			} // end while
			return leafDescendents;
		} else {
			// A childless tag is its own single leaf.
			return new NSArray(this);
		}
	}

	public boolean isLeaf() {
		// A self-reference is ignored, so a top tag whose only child is itself counts as a leaf.
		if (unsortedFilteredChildTags().count() == 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isTopTag() {
		// True only for the self-parented top tag; a tag with a null parent is not a top tag.
		return equals(parentTag());
	}

	public boolean hasChildTags() {
		// Unlike isLeaf, this counts a self-reference, so a top tag listing only itself reports
		// true.
		NSArray childTags = allChildTags();
		if (childTags != null && childTags.count() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public NSArray unsortedFilteredChildTags() {
		// The copy keeps the filtering away from the live relationship array.
		NSArray childTags = allChildTags();
		if (childTags != null) {
			NSMutableArray filteredChildTags = childTags.mutableClone();
			// filter any recursive relationships
			filteredChildTags.removeObject(this);
			return filteredChildTags;
		} else {
			return NSArray.EmptyArray;
		}
	}

	public NSArray filteredChildTags() {
		NSArray childTags = allChildTags();
		if (childTags != null) {
			NSMutableArray filteredChildTags = childTags.mutableClone();
			// filter any recursive relationships
			filteredChildTags.removeObject(this);
			// Sorted by name ascending using DefaultSortOrderings.
			return EOSortOrdering.sortedArrayUsingKeyOrderArray(filteredChildTags, DefaultSortOrderings);
		} else {
			return NSArray.EmptyArray;
		}
	}

	public NSArray allChildTags() {
		// hasChildTags and both filtered-children methods read children through this method, so
		// overriding it changes all three.
		return childTags();
	}

	public static NSArray displayDictionariesForTags(NSArray tags)
	{
		// The set drops duplicate tags, and the order of the array built from it is not fixed; the
		// final sort decides the output order.
		NSArray filteredTags = (new NSSet(tags)).allObjects();
		int count = filteredTags.count();
		NSMutableArray dicts = new NSMutableArray(count);
		for (int i = 0; i < count; i++)
		{
			WHTag aTag = (WHTag)filteredTags.objectAtIndex(i);
			// Each entry starts labelled by its bare name, with its parent as the next ancestor to
			// use for telling apart entries with the same name.
			dicts.addObject(new NSMutableDictionary(new Object[] { aTag, aTag.name(), aTag.parentTag() },new Object[] { "tag", "displayString", "ancestor"}));
		}
		// Repeats until no two entries share a display string, widening each clashing label by one
		// ancestor per pass.
		boolean mustContinue = true;
		while (mustContinue)
		{
			mustContinue = false;
			for (int i = 0; i < count; i++)
			{
				NSMutableDictionary aDict = (NSMutableDictionary)dicts.objectAtIndex(i);
				String aDisplayString = (String)aDict.objectForKey("displayString");
				// The filter runs again for each entry, so it sees labels already rewritten
				// earlier in the same pass.
				NSArray filteredDicts = EOQualifier.filteredArrayWithQualifier(dicts,new EOKeyValueQualifier("displayString",EOQualifier.QualifierOperatorEqual,aDisplayString));
				int filteredCount = filteredDicts.count();
				if (filteredCount > 1)
				{
					mustContinue = true;
					for (int j = 0; j < filteredCount; j++)
					{
						aDict = (NSMutableDictionary)filteredDicts.objectAtIndex(j);
						WHTag aTag = (WHTag)aDict.objectForKey("tag");
						WHTag anAncestor = (WHTag)aDict.objectForKey("ancestor");
						// The old ancestor is read before this line moves it up a level, and the
						// label below uses that old ancestor.
						aDict.setObjectForKey(anAncestor.parentTag(),"ancestor");
						// Example: two "Jazz" tags under Music and Dance first become "Jazz
						// (Music)" and "Jazz (Dance)". If they still clashed, the next pass would
						// add the path below the new ancestor, as in "Jazz (Topics/Music)".
						String anExtraString = aTag.parentTag().tagPath(anAncestor,"/");
						aDisplayString = aTag.name()+ " ("+anAncestor.name()+ (anExtraString != null ? "/"+anExtraString  : "" )+")";
						aDict.setObjectForKey(aDisplayString,"displayString");
					}
				}
			}
		}
		// Sorts in place before returning the mutable array.
		EOSortOrdering.sortArrayUsingKeyOrderArray(dicts,TagNameAndDisplayStringSortOrderings);
		return dicts;
	}

	public static NSArray tagsForPathsWithPrefix(EOEditingContext editingContext, String tagPathPrefix, NSArray tagPaths, boolean shouldCreateIfMissing) {
		// A null suffix means only the prefix is prepended to each path.
		return tagsForPaths(editingContext, tagPaths, tagPathPrefix, null, shouldCreateIfMissing);
	}

	public static NSArray tagsForPaths(EOEditingContext editingContext, NSArray tagPaths, String tagPathPrefix, String tagPathSuffix, boolean shouldCreateIfMissing) {
		if (tagPaths == null) {
			return NSArray.EmptyArray;
		}
		NSMutableArray tags = new NSMutableArray();
		Enumeration enumerator = tagPaths.objectEnumerator();
		while (enumerator.hasMoreElements()) {
			Object anObject = enumerator.nextElement();
			String aPath;
			// Accepts plain strings, or arrays whose first element is the path; anything else
			// becomes an empty path.
			if (anObject instanceof String) {
				aPath = (String)anObject;
			} else if (anObject instanceof NSArray) {
				aPath = (String)((NSArray)anObject).objectAtIndex(0);
			} else {
				// An empty path resolves to no tag unless a prefix or suffix turns it into a real
				// path.
				aPath = new String();
			}
			if (tagPathPrefix != null) {
				aPath = tagPathPrefix + aPath;
			}
			if (tagPathSuffix != null) {
				aPath = aPath + tagPathSuffix;
			}
			// Paths that resolve to no tag are skipped, so the result keeps input order but may be
			// shorter than tagPaths.
			WHTag aTag = tagForPath(editingContext, aPath, shouldCreateIfMissing);
			if (aTag != null) {
				tags.addObject(aTag);
			}
		}
		return tags;
	}

	public static void addTag(WHTaggable resource, WHTag tag) {
		// Wraps a single tag so both calls share the checks and the join-object creation.
		addTags(resource, new NSArray(tag));
	}

	public static void addTags(WHTaggable resource, NSArray tags) {
		if (resource == null) {
			throw new IllegalArgumentException("resource cannot be null");
		}
		if (tags == null) {
			throw new IllegalArgumentException("tags cannot be null");
		}
		if (tags.count() > 0) {
			// Building a set collapses duplicate tags, and subtracting the resource's current tags
			// makes repeat calls add nothing.
			NSMutableSet tagsToAdd = new NSMutableSet(tags);
			tagsToAdd.subtractSet(new NSSet(resource.tags()));
			if (tagsToAdd.count() > 0) {
				EOEditingContext editingContext = resource.editingContext();
				String entityName = resource.entityName();
				// The join entity is taken from the class description at the far end of the
				// resource's "resourceTags" relationship, so any resource entity supplies its own
				// join class.
				EOClassDescription resourceTagClassDescription = resource.classDescription().classDescriptionForDestinationKey("resourceTags");
				Enumeration enumerator = tagsToAdd.allObjects().objectEnumerator();
				while (enumerator.hasMoreElements()) {
					// Tags may come from another editing context and are brought into the
					// resource's context before they are linked.
					WHTag aTag = (WHTag)EOUtilities.localInstanceOfObject(editingContext, (EOEnterpriseObject)enumerator.nextElement());
					// Records the resource's entity name on the tag; addNameToEntityHints throws
					// if no matching entity-name object exists.
					if (!aTag.hasEntityHint(entityName)) {
						aTag.addNameToEntityHints(entityName);
					}
					// The join object is created outside any context and inserted right after,
					// before its relationships are set.
					WHResourceTag aResourceTag = (WHResourceTag)resourceTagClassDescription.createInstanceWithEditingContext(null, null);
					editingContext.insertObject(aResourceTag);
					aResourceTag.setTag(aTag);
					aResourceTag.setResource(resource);
					// The join keeps its own timestamp of when the tag was attached.
					aResourceTag.setDateAdded(new NSTimestamp());
					resource.addObjectToPropertyWithKey(aResourceTag, "resourceTags");
				} // end while
			} // end if
		} // end if
	}

	/****
	 * Most other stuff uses an array of dictionaries to represent tag path, this outputs the array
	 * as a string
	 */
	public static String tagPathFromTagPathArray(NSArray tagPathArray) {
		StringBuffer s = new StringBuffer();
		// Starts from the same defaults the parser assumes, so markers appear only where an entry
		// differs from those defaults or from the entry before.
		String entity = _defaultTagEntity != null ? _defaultTagEntity : "WHTag";
		String relationship = "childTags";
		Enumeration enumerator = tagPathArray.objectEnumerator();
		while(enumerator.hasMoreElements()) {
			NSDictionary dict = (NSDictionary)enumerator.nextElement();
			// check relationships
			String newEntity = (String)dict.objectForKey("entity");
			String newRelationship = (String)dict.objectForKey("relationship");
			// Every dictionary must carry non-null "entity" and "relationship" strings, since
			// equals is called on them. A changed relationship is written before a changed entity,
			// matching the order the parser reads.
			if (!newRelationship.equals(relationship)) {
				relationship = newRelationship;
				s.append(RelationshipDelimiter);
				s.append(relationship);
				s.append(RelationshipDelimiter);
			}
			// The entity, like the relationship, then carries over to later entries until it
			// changes again.
			if (!newEntity.equals(entity)) {
				entity = newEntity;
				s.append(EntityDelimiter);
				s.append(entity);
				s.append(EntityDelimiter);
			}
			s.append((String)dict.objectForKey("name"));
			// No delimiter is added after the last name, and an empty array gives "".
			if (enumerator.hasMoreElements()) {
				s.append(PathDelimiter);
			}
		}
		return s.toString();
	}

	/****
	 * Parses the tag path looking for paths like:
	 *      top/child/%relationship%$Entity$name/
	 * and returns an array of dictionaries of tag entities, names and relationships
	 */
	public static NSArray tagPathArrayFromTagPath(EOEditingContext editingContext, String tagPath) {
		// Null, empty and a lone delimiter all parse to the empty array, which tagForPath treats
		// as no tag.
		if (tagPath == null || "".equals(tagPath) || PathDelimiter.equals(tagPath)) {
			return NSArray.EmptyArray;
		}
		NSArray cachedArray;
		// The cache is read with the string as given, but the result is written further down under
		// the normalized string.
		synchronized (_cachedPaths) {
			cachedArray = (NSArray) _cachedPaths.objectForKey(tagPath);
		}
		// A hit returns the shared immutable array with no model lookups.
		if (cachedArray != null) {
			return cachedArray;
		}
		int tagPathDelimiterLength = PathDelimiter.length();
		int entityDelimiterLength = EntityDelimiter.length();
		int relationshipDelimiterLength = RelationshipDelimiter.length();
		// Reverses the space-to-underscore change made by tagPathForURL.
		tagPath = tagPath.replace('_', ' ');
		// A single trailing delimiter is dropped, so "a/b/" and "a/b" parse alike.
		if (tagPath.endsWith(PathDelimiter)) {
			tagPath = tagPath.substring(0, tagPath.length() - tagPathDelimiterLength);
		}
		String tagEntityName = _defaultTagEntity != null ? _defaultTagEntity : "WHTag";
		String relationshipName = "childTags";
		NSMutableArray returnArray = new NSMutableArray();
		// Empty pieces from a leading or doubled delimiter are skipped further down, because their
		// tag name is empty.
		NSArray tagPathArray = NSArray.componentsSeparatedByString(tagPath, PathDelimiter);
		Enumeration tagPathEnumerator = tagPathArray.objectEnumerator();
		while (tagPathEnumerator.hasMoreElements()) {
			String segment = (String)tagPathEnumerator.nextElement();
			// Kept so that a relationship in this segment is resolved on the entity of the segment
			// before it.
			String previousTagEntityName = tagEntityName;
			// see if a new tagEntityName has been specified in the path
			if (segment.indexOf(EntityDelimiter) != -1) {
				// Takes the text between the first and last "$"; the entity then carries over to
				// later segments.
				tagEntityName = segment.substring(segment.indexOf(EntityDelimiter) + entityDelimiterLength, segment.lastIndexOf(EntityDelimiter));
			}
			// see if an affiliated entity is available
			if (_defaultAffiliate != null) {
				// Replaces the entity only when the model defines the affiliate's sub-entity;
				// otherwise the plain entity stays.
				String subEntityName = WHEnterpriseObject.subEntityNameForAffiliate(tagEntityName, _defaultAffiliate);
				EOEntity subEntity = EOUtilities.modelGroup(editingContext).entityNamed(subEntityName);
				// only use the tag entity if it is defined in the model
				if (subEntity != null) {
					tagEntityName = subEntityName;
				}
			}
			if (segment.indexOf(RelationshipDelimiter) != -1) {
				// Like the entity, the relationship then carries over to later segments until one
				// names another.
				relationshipName = segment.substring(segment.indexOf(RelationshipDelimiter) + relationshipDelimiterLength, segment.lastIndexOf(RelationshipDelimiter));
			}
			// The name starts after the last marker of either kind. With no markers both terms are
			// 0, giving the whole segment. For "$WHGenre$Jazz" the last "$" is at 8, so the name
			// is "Jazz" and the entity is "WHGenre".
			int tagEntityNameStart = Math.max(
					segment.lastIndexOf(RelationshipDelimiter) + relationshipDelimiterLength, 
					segment.lastIndexOf(EntityDelimiter) + entityDelimiterLength);
			
			String tagName = segment.substring(tagEntityNameStart);
			if (!"".equals(tagName)) {
				// get the tag name then create the tagPathArray(s)
				if (!relationshipName.equals("childTags")) {
					// For a relationship other than "childTags", this segment's entity becomes
					// that relationship's destination entity, overriding any "$" marker in the
					// segment.
					EOEntity previousTagEntity = EOUtilities.modelGroup(editingContext).entityNamed(previousTagEntityName);
					if (previousTagEntity != null) {
						EORelationship destinationRelationship = previousTagEntity.relationshipNamed(relationshipName);
						if (destinationRelationship != null) {
							tagEntityName = destinationRelationship.destinationEntity().name();
						} else {
							// An unknown relationship falls back to "childTags" and leaves the
							// entity as parsed.
							relationshipName = "childTags";
						}
					}
				}
				returnArray.addObject(
						new NSDictionary(
								new Object[] { tagEntityName,tagName,relationshipName },
								new Object[] { "entity", "name", "relationship" }
						)
				);
			}
		}
		// Example with default entity WHTag and no affiliate: "Topics/Music/$WHGenre$Jazz" gives
		// (WHTag, Topics, childTags), (WHTag, Music, childTags), (WHGenre, Jazz, childTags).
		cachedArray = returnArray.immutableClone();
		// Two threads may parse the same path at once; the later write simply replaces an equal
		// array.
		synchronized (_cachedPaths) {
			_cachedPaths.setObjectForKey(cachedArray, tagPath);
		}
		return cachedArray;
	}

	public static WHTag tagForPath(EOEditingContext editingContext, String tagPath, boolean shouldCreateIfMissing) {
		// Passes no values, so any tag created gets only a name and parent.
		return tagForPath(editingContext, tagPath, shouldCreateIfMissing, null);
	}

	/**
	 * The isVerbose argument is ignored.
	 */
	public static WHTag tagForPath(String tagPath, EOEditingContext editingContext, boolean shouldCreateIfMissing, boolean isVerbose) {
		// Only the argument order differs from the four-argument form.
		return tagForPath(editingContext, tagPath, shouldCreateIfMissing, null);
	}

	/**
	 * The isVerbose argument is ignored.
	 */
	public static WHTag tagForPath(String tagPath, EOEditingContext editingContext, boolean shouldCreateIfMissing, boolean isVerbose, NSDictionary values) {
		return tagForPath(editingContext, tagPath, shouldCreateIfMissing, values);
	}

	public static WHTag tagForPath(EOEditingContext editingContext, String tagPath, boolean shouldCreateIfMissing, NSDictionary values) {
		// Detailed logging for this method is on only when the debug level and group allow it.
		boolean isVerbose = NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelDetailed, 2251799813685248L);
		if (isVerbose) {
			NSLog.debug.appendln("WHTag.tagForPath(tagPath:'" + tagPath + "', editingContext:" + editingContext + "', shouldCreateIfMissing:" + shouldCreateIfMissing);
		}
		// Parsing runs first, so malformed or empty input returns null before any cache or
		// database work.
		NSArray tagPathArray = tagPathArrayFromTagPath(editingContext, tagPath);
		if (isVerbose) {
			NSLog.debug.appendln("WHTag.tagForPath() - tagPathArray is: " + tagPathArray);
		}
		// A single-entry path resolves to the top tag alone.
		int count = tagPathArray.count();
		if (count == 0) {
			return null;
		}
		// The full-path check uses the whole array as its key, the same key that creating the last
		// tag stores under.
		WHTag tag = tagFromCache(editingContext, tagPathArray);
		// check if we're matching the entire tag path in the cache
		if (tag != null) {
			if (isVerbose) {
				NSLog.debug.appendln("WHTag.tagForPath() - returning tag from cache: " + tag);
			}
			return tag;
		}
		// get the top tag, from the cache if possible
		WHTag aTag = topTag(editingContext, (NSDictionary)tagPathArray.objectAtIndex(0), shouldCreateIfMissing, null);
		// With creation off and no top tag in the cache or store, the whole path fails.
		if (aTag == null) {
			return null;
		}
		// The middle entries, from index 1 to count-2, are resolved one prefix at a time. The last
		// entry is handled after the loop, so values apply only when that last tag is created.
		if (count > 1) {
			// try to get the sublevel tags from the cache, caching them along the way if necessary
			NSArray subarray = null;
			// For "Topics/Music/Jazz" this loop handles only Music; Jazz is resolved by the call
			// after the loop.
			for (int i = 1; i < count - 1; i++) {
				subarray = tagPathArray.subarrayWithRange(new NSRange(0, i + 1));
				// The key is the path prefix up to and including entry i, so cached middle tags
				// are shared by all paths that start with them.
				Object cachedValue = _eocache.cachedObjectForKey(subarray);
				// A cached NullValue is treated as a miss, so the child is looked up again rather
				// than ending the path.
				if (cachedValue != null && cachedValue != NSKeyValueCoding.NullValue) {
					// The cached tag is fetched into the caller's editing context.
					aTag = (WHTag) _eocache.objectForKey(editingContext, subarray);
				} else {
					// cache the missing key
					aTag = _childTagForTag(editingContext, aTag, (NSDictionary) tagPathArray.objectAtIndex(i), shouldCreateIfMissing, null, subarray);
				}
				// break the loop if we're not getting any values back
				if (aTag == null) {
					return null;
				}
			}
			// look up or create the last tag, applying the values to a new one
			aTag = _childTagForTag(editingContext, aTag, (NSDictionary)tagPathArray.lastObject(), shouldCreateIfMissing, values, tagPathArray);
		}
		if (isVerbose) {
			NSLog.debug.appendln("WHTag.tagForPath() - returning " + aTag);
		}
		return aTag;
	}

	static WHTag tagFromCache(EOEditingContext editingContext, NSArray tagPathArray) {
		// Peeks at the cache first so a miss returns null at once.
		if (_eocache.cachedObjectForKey(tagPathArray) == null) {
			return null;
		}
		// Returns the cached tag in the caller's editing context.
		return (WHTag)_eocache.objectForKey(editingContext, tagPathArray);
	}

	public static WHTag topTag(EOEditingContext editingContext, NSDictionary tagEntityAndName, boolean shouldCreateIfMissing, NSDictionary values) {
		boolean isVerbose = NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelDetailed, 2251799813685248L);
		if (isVerbose) {
			NSLog.debug.appendln("WHTag.topTag() - editingContext: " + editingContext + ", shouldCreateIfMissing:" + shouldCreateIfMissing + ", tagEntityAndName: " + tagEntityAndName + ", values: " + values);
		}

		// in the top tag, return the top tag right away if it's cached
		Object cachedValue = _eocache.cachedObjectForKey(tagEntityAndName);
		// A cached NullValue falls through to a second lookup and possible creation instead of
		// being returned.
		if (cachedValue != null && cachedValue != NSKeyValueCoding.NullValue) {
			return (WHTag) _eocache.objectForKey(editingContext, tagEntityAndName);
		}

		// A top tag is also stored under its one-element path array so tagForPath's whole-path
		// check can find it.
		NSArray tagPathArray = new NSArray(tagEntityAndName);
		// This lookup runs even after the peek above missed; a non-null result is then stored
		// under the path-array key too.
		WHTag aTag = (WHTag)_eocache.objectForKey(editingContext, tagEntityAndName);
		if (aTag != null) {
			_eocache.setObjectForKey(editingContext, aTag, tagPathArray);
			return aTag;
		}
		// Without creation this returns the null found above.
		if (shouldCreateIfMissing) {
			// create the tag in a separate temporary ec
			String topTagName = (String)tagEntityAndName.objectForKey("name");
			String tagEntityName = (String)tagEntityAndName.objectForKey("entity");
			EOEntity tagEntity = EOUtilities.modelGroup(editingContext).entityNamed(tagEntityName);
			if (tagEntity == null) {
				throw new IllegalArgumentException("No entity named '" + tagEntityName + "' was found.");
			}
			EOEditingContext tempEC = null;
			try {
				// set the tag in the temporary ec
				tempEC = new EOEditingContext(editingContext.rootObjectStore());
				// The context is locked for the whole creation and released in the finally block
				// even when the save fails.
				tempEC.lock();
				if (isVerbose) {
					NSLog.debug.appendln("WHTag.topTag() inserting new topTag named '" + topTagName + "' of entity '" + tagEntityName + "'");
				}
				aTag = (WHTag)EOUtilities.createAndInsertInstance(tempEC, tagEntityName);
				aTag.setName(topTagName);
				// Making the tag its own parent is what marks it as a top tag.
				aTag.setParentTag(aTag);
				if (values != null) {
					// Values are applied only to a newly created top tag, after being localized
					// into the temporary context.
					aTag.takeValuesFromDictionary(localizeValues(aTag, values));
				}
				try {
					tempEC.saveChanges();
				} catch (Exception e) {
					String msg = "WHTag.topTag() - Exception saving changes on temporary editing context: ";
					if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical, 1125899906842624L)) {
						NSLog.err.appendln(msg + e.getMessage());
						if (NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical) {
							NSLog.debug.appendln(msg + e);
						}
					}
					// The failure is logged when critical logging is allowed, then rethrown as an
					// NSForwardException wrapping the original.
					throw new NSForwardException(e, msg);
				}
				// set the temporary object in the cache
				_eocache.setObjectForKey(tempEC, aTag, tagEntityAndName);
				// The new tag is stored under both the dictionary key and the one-element path key
				// before the temporary context is disposed.
				_eocache.setObjectForKey(tempEC, aTag, tagPathArray);
				// now fetch it out to put it in the correct editing context
				aTag = (WHTag)_eocache.objectForKey(editingContext, tagEntityAndName);
				if (isVerbose) {
					NSLog.debug.appendln("WHTag.topTag() - returning new: " + aTag);
				}
			} finally {
				// Unlock comes before dispose, and both run whether the save succeeded or threw.
				if (tempEC != null) {
					tempEC.unlock();
					tempEC.dispose();
				}
			}
		}
		return aTag;
	}

	public static WHTag childTagForTag(EOEditingContext editingContext, WHTag parentTag, NSDictionary tagEntityAndName, boolean shouldCreateIfMissing, NSDictionary values) {
		// Passes no cache key, so a created child is brought into the caller's context directly
		// and never cached.
		return _childTagForTag(editingContext, parentTag, tagEntityAndName, shouldCreateIfMissing, values, null);
	}

	private static WHTag _childTagForTag(EOEditingContext editingContext, WHTag parentTag, NSDictionary tagEntityAndName, boolean shouldCreateIfMissing, NSDictionary values, Object key) {
		boolean isVerbose = NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelDetailed, 2251799813685248L);
		if (isVerbose) {
			NSLog.debug.appendln("WHTag.childTagForTag(" + parentTag + ", shouldCreateIfMissing: " + shouldCreateIfMissing + ") - tagEntityAndName: " + tagEntityAndName);
		}
		String childTagName = (String)tagEntityAndName.objectForKey("name");
		String tagEntityName = (String)tagEntityAndName.objectForKey("entity");
		String relationshipName = (String)tagEntityAndName.objectForKey("relationship");
		// The entity must be in the model; otherwise an IllegalArgumentException is thrown before
		// any lookup.
		EOEntity tagEntity = EOUtilities.modelGroup(editingContext).entityNamed(tagEntityName);
		if (tagEntity == null) {
			throw new IllegalArgumentException("Unable to find entity named \"" + tagEntityName + "\"");
		}

		if (isVerbose) {
			NSLog.debug.appendln("WHTag.childTagForTag() - going to filter parentTag.childTags()");
		}
		// A child matches only if both its name and its entity name are equal, so children with
		// the same name and different entities stay distinct.
		EOAndQualifier qualifier = new EOAndQualifier(
				new NSArray(
						new Object[] {
								new EOKeyValueQualifier("name", EOQualifier.QualifierOperatorEqual, childTagName),
								new EOKeyValueQualifier("entityName", EOQualifier.QualifierOperatorEqual, tagEntityName) 
						}
				)
		);
		NSArray filteredTags;
		// The "childTags" relationship drops any self-reference; any other relationship is read by
		// key-value coding and must return an array.
		if ("childTags".equals(relationshipName)) {
			filteredTags = EOQualifier.filteredArrayWithQualifier(parentTag.unsortedFilteredChildTags(), qualifier);
		} else {
			filteredTags = EOQualifier.filteredArrayWithQualifier((NSArray) parentTag.valueForKey(relationshipName), qualifier);
		}
		if (filteredTags.count() > 0) {
			if (isVerbose) {
				NSLog.debug.appendln("WHTag.childTagForTag() - returning " + filteredTags.objectAtIndex(0));
			}
			// With several matches, the first in relationship order is returned.
			return (WHTag)filteredTags.objectAtIndex(0);
		} else {
			// create a new child tag
			if (shouldCreateIfMissing) {
				if (isVerbose) {
					NSLog.debug.appendln("WHTag.childTagForTag() - creating new childTag");
				}
				EOEditingContext tempEC = null;
				try {
					// set the tag in the temporary ec
					tempEC = new EOEditingContext(editingContext.rootObjectStore());
					tempEC.lock();
					WHTag aTag = (WHTag)EOUtilities.createAndInsertInstance(tempEC, tagEntityName);
					aTag.setName(childTagName);
					if (values != null) {
						// need to localize these values
						aTag.takeValuesFromDictionary(localizeValues(aTag, values));
					}
					// The parent is brought into the temporary context so the new child can be
					// linked to it there.
					WHTag localParentTag = (WHTag)EOUtilities.localInstanceOfObject(tempEC, parentTag);
					// Setting both sides also fills the inverse relationship on the child, such as
					// its parent.
					localParentTag.addObjectToBothSidesOfRelationshipWithKey(aTag, relationshipName);
					try {
						// The failure is logged and rethrown as an NSForwardException, and the
						// finally block still releases the temporary context.
						tempEC.saveChanges();
					} catch (Exception e) {
						String msg = "WHTag.childTagForTag() - Exception saving changes on temporary editing context: ";
						if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical, 1125899906842624L)) {
							NSLog.err.appendln(msg + e.getMessage());
							if (NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical) {
								NSLog.debug.appendln(msg + e);
							}
						}
						throw new NSForwardException(e, msg);
					}
					// now fetch it out to put it in the correct editing context
					if (key != null) {
						_eocache.setObjectForKey(tempEC, aTag, key);
						aTag = (WHTag)_eocache.objectForKey(editingContext, key);
					} else {
						// Without a key, the saved tag is brought into the caller's context
						// directly.
						aTag = (WHTag)EOUtilities.localInstanceOfObject(editingContext, aTag);
					}
					if (isVerbose) {
						NSLog.debug.appendln("WHTag.childTagForTag() - returning new tag: " + aTag);
					}
					return aTag;
				} finally {
					if (tempEC != null) {
						tempEC.unlock();
						tempEC.dispose();
					}
				}
			} else {
				if (isVerbose) {
					NSLog.debug.appendln("WHTag.childTagForTag() - returning null (shouldCreateIfMissing false)");
				}
				// With creation off, a missing child yields null, which ends tagForPath's walk.
				return null;
			}
		}
	}

	static NSDictionary localizeValues(EOEnterpriseObject object, NSDictionary values) {
		EOEditingContext ec = object.editingContext();
		NSMutableDictionary dict = new NSMutableDictionary();
		Enumeration keyEnumerator = values.keyEnumerator();
		while (keyEnumerator.hasMoreElements()) {
			Object key = keyEnumerator.nextElement();
			Object value = values.objectForKey(key);
			// The ThisTag sentinel is matched by identity and replaced with the object being
			// built, for example so it can refer to itself.
			if (value == ThisTag) {
				value = object;
			} else if (value instanceof EOEnterpriseObject) {
				value = EOUtilities.localInstanceOfObject(ec, (EOEnterpriseObject)value);
			} else if (value instanceof NSArray) {
				NSMutableArray localizedArray = new NSMutableArray(((NSArray)value).count());
				// Iterates an immutable copy, so the caller's array is only read and never
				// changed.
				Enumeration arrayEnumerator = ((NSArray)value).immutableClone().objectEnumerator();
				while (arrayEnumerator.hasMoreElements()) {
					Object arrayValue = arrayEnumerator.nextElement();
					if (arrayValue == ThisTag) {
						arrayValue = object;
					} else if (arrayValue instanceof EOEnterpriseObject) {
						arrayValue = EOUtilities.localInstanceOfObject(ec, (EOEnterpriseObject)arrayValue);
					}
					localizedArray.addObject(arrayValue);
				}
				value = localizedArray;
			}
			// Keys are kept unchanged; values of any other kind are copied through as is.
			dict.setObjectForKey(value, key);
		}
		return dict;
	}

	// accessors
	public String displayName() {
		return name();
	}

	public void setDisplayName(String value) {
		setName(value);
	}

	public String name() {
		return (String)storedValueForKey("name");
	}

	public void setName(String value) {
		// The comparison treats two nulls as equal, so invalidation is enqueued only on a real
		// change, before the new value is stored.
		String oldName = name();
		if ((oldName == null && value != null) ||
				(oldName != null && value == null) ||
				(oldName != null && !oldName.equals(value))) {
			enqueueInvalidateCacheNotification(editingContext(), this);
		}
		takeStoredValueForKey(value, "name");
	}

	public String entityType() {
		return (String)storedValueForKey("entityType");
	}

	public void setEntityType(String value) {
		takeStoredValueForKey(value, "entityType");
	}

	public WHTag parentTag() {
		return (WHTag)storedValueForKey("parentTag");
	}

	public void setParentTag(WHTag value) {
		WHTag oldParent = parentTag();
		if ((oldParent == null && value != null) ||
				(oldParent != null && value == null) ||
				(oldParent != null && !oldParent.equals(value))) {
			// Any change of parent, including to or from null, invalidates the cache, since it
			// moves the tag's path.
			enqueueInvalidateCacheNotification(editingContext(), this);
		}
		takeStoredValueForKey(value, "parentTag");
	}

	public NSArray childTags() {
		return (NSArray)storedValueForKey("childTags");
	}

	public void setChildTags(NSArray tags) {
		takeStoredValueForKey(tags, "childTags");
	}

	public void addToChildTags(WHTag tag) {
		includeObjectIntoPropertyWithKey(tag, "childTags");
	}

	public void removeFromChildTags(WHTag tag) {
		excludeObjectFromPropertyWithKey(tag, "childTags");
	}

	public boolean hasEntityHint(String entityName) {
		if (entityHints() != null) {
			// Key-value coding on the array collects each hint's "name"; a null relationship means
			// no hints.
			return ((NSArray)entityHints().valueForKey("name")).containsObject(entityName);
		} else {
			return false;
		}
	}

	/**
	 * Adds the entity name to the list of entity hints for this tag.
	 */
	protected void addNameToEntityHints(String entityName) {
		if (!hasEntityHint(entityName)) {
			// Hint objects come from entityNameCache for this tag's editing context, keyed by
			// entity name.
			NSDictionary entityObjectsDict = entityNameCache(editingContext());
			if (entityObjectsDict != null) {
				EOEnterpriseObject entityNameObject = (EOEnterpriseObject)entityObjectsDict.objectForKey(entityName);
				if (entityNameObject != null) {
					addToEntityHints(entityNameObject);
					return;
				}
			}
			// Reached when the cache is null or has no object for the name, so an unknown entity
			// name is an error rather than being ignored.
			throw new IllegalStateException("Unable to find WHEntityName object for \"" + entityName + "\"");
		}
	}

	/**
	 * Removes the entity name from the list of entity hints for this tag.
	 */
	protected void removeNameFromEntityHints(String entityName) {
		// Does nothing when the hint is absent, and otherwise throws the same error as adding when
		// the name has no object.
		if (hasEntityHint(entityName)) {
			NSDictionary entityObjectsDict = entityNameCache(editingContext());
			if (entityObjectsDict != null) {
				EOEnterpriseObject entityNameObject = (EOEnterpriseObject)entityObjectsDict.objectForKey(entityName);
				if (entityNameObject != null) {
					removeFromEntityHints(entityNameObject);
					return;
				}
			}
			throw new IllegalStateException("Unable to find WHEntityName object for \"" + entityName + "\"");
		}
	}

	public NSArray entityHints() {
		return (NSArray)storedValueForKey("entityHints");
	}

	public void setEntityHints(NSArray value) {
		takeStoredValueForKey(value, "entityHints");
	}

	public void addToEntityHints(EOEnterpriseObject object) {
		includeObjectIntoPropertyWithKey(object, "entityHints");
	}

	public void removeFromEntityHints(EOEnterpriseObject object) {
		excludeObjectFromPropertyWithKey(object, "entityHints");
	}

	public NSArray resources(EOEditingContext editingContext, String entityOrInterfaceName) {
		return dataSource().resources(editingContext, entityOrInterfaceName);
	}

	/**
	  * Removes and disposes the cached data sources for the given global IDs.
	  */
	static void clearCachesForGlobalIDs(EOObjectStore objectStore, NSArray globalIDs) {
		// Global IDs that have no cached data sources are skipped.
		Enumeration enumerator = globalIDs.objectEnumerator();
		// The root store lock also guards the shared _cachedDataSources dictionary used by
		// dataSourceForTag.
		lockRootObjectStore(objectStore);
		while (enumerator.hasMoreElements()) {
			Object globalID = enumerator.nextElement();
			// Removing the entry before disposing the data sources means later lookups build fresh
			// ones.
			NSDictionary sources = (NSDictionary)_cachedDataSources.removeObjectForKey(globalID);
			if (sources != null) {
				Enumeration dsenum = sources.objectEnumerator();
				while (dsenum.hasMoreElements()) {
					WHTagDataSource ds = (WHTagDataSource)dsenum.nextElement();
					ds.dispose();
				} // end while
			} // end if
		} // end while
		unlockRootObjectStore(objectStore);
	}

	public static WHTagDataSource dataSourceForTag(WHTag tag) {
		return dataSourceForTag(tag, "*");
	}

	public static WHTagDataSource dataSourceForTag(WHTag tag, String dataSourceType) {
		WHTagDataSource ds = null;
		// Returns null when the tag has no editing context or global ID, or when its ID is still
		// temporary, which means the tag is unsaved.
		EOEditingContext ec = tag.editingContext();
		if (ec != null) {
			EOGlobalID globalID = ec.globalIDForObject(tag);
			if (globalID != null) {
				// replace the ivar if we have a new one
				if (!globalID.equals(tag._globalID())) {
					tag._globalID = globalID;
				}

				// Data sources are cached only under permanent IDs, since temporary ones change on
				// save.
				if (!globalID.isTemporary()) {
					// lock onto the root object store
					lockRootObjectStore(ec);
					// Data sources are grouped per tag by global ID and then keyed by type, with
					// "*" as the default type.
					NSMutableDictionary sources = (NSMutableDictionary)_cachedDataSources.objectForKey(globalID);
					if (sources == null) {
						sources = new NSMutableDictionary();
						_cachedDataSources.setObjectForKey(sources, globalID);
					} // end if
					ds = (WHTagDataSource)sources.objectForKey(dataSourceType);
					if (ds == null) {
						// use defaults
						ds = new WHTagDataSource();
						// New data sources require this tag and use a fetch limit of 0, a fresh
						// limit of -1 and a cache expiry of 10 * 60 = 600.
						ds.addToRequiredTags(tag);
						ds.setFetchLimit(0);
						ds.setFreshLimit(-1);
						ds.setCacheExpires(10 * 60);
						sources.setObjectForKey(ds, dataSourceType);
					} // end if
					// unlock the root object store
					unlockRootObjectStore(ec);
				}
			} // end if
		} // end if
		return ds;
	}

	public WHTagDataSource dataSource() {
		WHTagDataSource ds = dataSourceForTag(this);
		// A non-null data source implies a permanent ID, so the stored ID is refreshed only then.
		if (_globalID == null || _globalID.isTemporary()) {
			if (ds != null) {
				_globalID = editingContext().globalIDForObject(this);
			} // end if
		} // end if
		return ds;
	}

	protected void invalidateResourceCache() {
		// The notification's object is this tag's current global ID in its editing context.
		NSNotificationCenter.defaultCenter().postNotification("WHFetcherShouldInvalidateCache", editingContext().globalIDForObject(this));
	}

	/**
	 * A single shared sentinel class: cloning, Java deserialization and NSCoder decoding all give
	 * back ThisTag, so identity checks against ThisTag stay true after values are copied or
	 * archived.
	 */
	public static final class ThisValue implements Cloneable, Serializable, NSCoding {
		@Override
		public String toString() {
			return "[ThisTag]";
		}

		@Override
		public Object clone() {
			// Returns itself so that cloning a values dictionary keeps the same sentinel.
			return this;
		}

		/**
		 * Java deserialization replaces the decoded copy with ThisTag.
		 */
		Object readResolve() throws ObjectStreamException {
			return ThisTag;
		}

		/**
		 * NSCoder decoding likewise ignores the stream and returns ThisTag.
		 */
		public static Object decodeObject(NSCoder coder) {
			return ThisTag;
		}

		/**
		 * Nothing is written, since the sentinel carries no state.
		 */
		public void encodeWithCoder(NSCoder coder) {
		}

		public Class classForCoder() {
			return getClass();
		}
	}

	/**
	  * Placeholder for a value dictionary entry that is replaced by the tag being created.
	  */

	public static final ThisValue ThisTag;

	static {
		// Static initializers run in text order, so ThisTag is set after the cache setup block at
		// the top of the class.
		ThisTag = new ThisValue();
	}
}
