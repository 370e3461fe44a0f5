package com.brimevo._util;

import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSBundle;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSLog;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.brimevo.base.WHIndexable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * WHTextIndexer
 * 
 * Full-text indexing and keyword search, plus string, file and SQL-formatting
 * utilities. Indexing and searching treat text alike: HTML is stripped, the
 * rest is lower-cased and stemmed by WHPorterStemmer, and every run of letters
 * in the result is one keyword, held in a WHKeyword record under its "keyword"
 * attribute. A resource's keywords are its flattened to-many "keywords".
 */
public class WHTextIndexer {

	/** the entity of the keyword records */
	private static final String KeywordEntityName = "WHKeyword";
	/** the attribute holding the normalised word */
	private static final String KeywordKey = "keyword";
	/** the resource's flattened relationship to its keywords */
	private static final String KeywordsKey = "keywords";

	/** the number of words looked up by one fetch */
	private static final int FetchBatchSize = 100;

	/** keyword records found or inserted during this run, keyed by word */
	private NSMutableDictionary _keywordCache = new NSMutableDictionary();

	public WHTextIndexer() {
	}

	//********************************************************************
	//  Indexing
	//********************************************************************

	/**
	 * Adds the keywords of the text to the resource's keyword index. Missing
	 * WHKeyword records are inserted into the resource's editing context; a
	 * keyword already linked to the resource is skipped. Nothing is saved.
	 * @param text the text to index, HTML allowed
	 * @param resource the resource
	 */
	public void indexStringForResource(String text, WHIndexable resource) {
		// Null text or a null resource is a no-op, and so is text with no letters once it is
		// stripped.
		if (text == null || resource == null) {
			return;
		}
		NSArray words = _wordsFromString(text);
		if (words.count() == 0) {
			return;
		}
		EOEditingContext ec = resource.editingContext();
		// The instance cache lets repeated calls on one indexer reuse keyword records without
		// refetching. Cached records from another editing context are fetched again.
		NSDictionary keywords = _keywordsForWords(ec, words, true, _keywordCache);
		// This may be null for a resource without links, which the check below treats as having no
		// keywords.
		NSArray existingKeywords = (NSArray)resource.storedValueForKey(KeywordsKey);

		for (int i = 0; i < words.count(); i++) {
			EOEnterpriseObject aKeyword = (EOEnterpriseObject)keywords.objectForKey(words.objectAtIndex(i));
			// The words are unique, so one call never adds a keyword twice. existingKeywords
			// covers links made before this call.
			if (aKeyword != null && (existingKeywords == null || !existingKeywords.containsObject(aKeyword))) {
				resource.addObjectToBothSidesOfRelationshipWithKey(aKeyword, KeywordsKey);
			}
		}
	}

	//********************************************************************
	//  Searching
	//********************************************************************

	/**
	 * Parses a search string into required ("and"), optional ("or") and
	 * excluded ("not") keywords. A word prefixed with + is required, one
	 * prefixed with - is excluded, any other word is optional. Words without a
	 * WHKeyword record are dropped.
	 * @param ec the editing context to fetch the keywords into
	 * @param keywordString the search string, may be null
	 * @return a dictionary with the keys "and", "or" and "not", each an NSArray of WHKeyword EOs
	 */
	public static NSDictionary parseKeywords(EOEditingContext ec, String keywordString) {
		NSMutableArray andWords = new NSMutableArray();
		NSMutableArray orWords = new NSMutableArray();
		NSMutableArray notWords = new NSMutableArray();
		NSMutableArray allWords = new NSMutableArray();

		if (keywordString != null) {
			// trim() first, so leading whitespace gives no empty first term. A blank string gives
			// one empty term, which normalises to no words.
			String[] terms = keywordString.trim().split("\\s+");
			for (int i = 0; i < terms.length; i++) {
				String aTerm = terms[i];
				NSMutableArray words = orWords;
				// Only the first character counts as a prefix. A lone "+" or "-" yields no words,
				// and so does any term without letters.
				if (aTerm.startsWith("+")) {
					words = andWords;
					aTerm = aTerm.substring(1);
				} else if (aTerm.startsWith("-")) {
					words = notWords;
					aTerm = aTerm.substring(1);
				}
				// One term can normalise to several words, and each goes into the term's group.
				NSArray normalisedWords = _wordsFromString(aTerm);
				for (int j = 0; j < normalisedWords.count(); j++) {
					Object aWord = normalisedWords.objectAtIndex(j);
					if (!words.containsObject(aWord)) {
						words.addObject(aWord);
					}
					// allWords gathers every group so that one lookup serves all three. A word can
					// sit in two groups, as in "+jazz -jazz".
					if (!allWords.containsObject(aWord)) {
						allWords.addObject(aWord);
					}
				}
			}
		}

		// Searching never inserts keywords, and unknown words drop out of every group.
		NSDictionary keywords = _keywordsForWords(ec, allWords, false, null);

		return new NSDictionary(
				new Object[] { _keywordsInOrder(keywords, andWords), _keywordsInOrder(keywords, orWords), _keywordsInOrder(keywords, notWords) },
				new Object[] { "and", "or", "not" });
	}

	/**
	 * Returns the WHKeyword EOs for the words of a string, normalised as for indexing.
	 * @param ec the editing context
	 * @param words the words, may be null
	 * @param shouldCreate true to insert missing WHKeyword records into ec (unsaved),
	 * false to drop unknown words
	 * @return the keywords, never null
	 */
	public static NSArray keywordArrayFromString(EOEditingContext ec, String words, boolean shouldCreate) {
		if (words == null) {
			return NSArray.EmptyArray;
		}
		NSArray normalisedWords = _wordsFromString(words);
		if (normalisedWords.count() == 0) {
			return NSArray.EmptyArray;
		}
		return _keywordsInOrder(_keywordsForWords(ec, normalisedWords, shouldCreate, null), normalisedWords);
	}

	//********************************************************************
	//  String utilities
	//********************************************************************

	/**
	 * Removes every HTML tag (anything from "<" to the next ">"), keeping the text between tags.
	 * @param s the string, may be null
	 * @return the string without markup, null for null
	 */
	public static String stringByStrippingHTML(String s) {
		if (s == null) {
			return null;
		}
		// A "<" with no later ">" is kept, together with the text after it.
		return s.replaceAll("<[^>]*>", "");
	}

	/**
	 * Shortens a string to at most maxLength characters.
	 * @param s the string, may be null
	 * @param maxLength the maximum length
	 * @return s itself if it is short enough, else its first maxLength characters
	 */
	public static String abbreviateString(String s, int maxLength) {
		if (s == null || s.length() <= maxLength) {
			return s;
		}
		return s.substring(0, maxLength);
	}

	/**
	 * Replaces each "%@" of the format, left to right, with the next argument as
	 * String.valueOf gives it. The arguments are inserted verbatim, without quoting
	 * or escaping; everything else (such as "?" or a lone "%") stays as it is.
	 * Placeholders without an argument are kept, arguments left over are ignored.
	 * @param format the format
	 * @param args the arguments
	 * @return the formatted string
	 */
	public static String formatStringWithArgs(String format, NSArray args) {
		if (format == null) {
			return null;
		}
		int argCount = (args != null) ? args.count() : 0;
		StringBuffer s = new StringBuffer(format.length());
		int argIndex = 0;
		int start = 0;
		int placeholder = format.indexOf("%@");
		// The loop stops when placeholders or arguments run out. The append below copies the rest
		// of format unchanged. Example: "%@ and %@" with the one argument "a" gives "a and %@".
		while (placeholder >= 0 && argIndex < argCount) {
			s.append(format, start, placeholder);
			// A null argument is written as "null".
			s.append(String.valueOf(args.objectAtIndex(argIndex++)));
			start = placeholder + 2;
			placeholder = format.indexOf("%@", start);
		}
		s.append(format.substring(start));
		return s.toString();
	}

	//********************************************************************
	//  Files and properties
	//********************************************************************

	/**
	 * Reads a whole file (UTF-8) into a String.
	 * @param file the file
	 * @return its contents
	 * @throws IOException if the file cannot be read
	 */
	public static String stringFromFile(File file) throws IOException {
		// This throws for a missing file; resourceForPropertyAsString checks isFile() first.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Returns the text that the system property points to: the property's value
	 * names a resource of the main bundle, else a file, else a URL.
	 * @param propertyName the name of the system property
	 * @return the text, or null when the property is unset or nothing can be read
	 */
	public static String resourceForPropertyAsString(String propertyName) {
		String location = System.getProperty(propertyName);
		if (location == null) {
			return null;
		}

		try {
			// The order matters: a bundle resource wins over a file of the same name, and a file
			// wins over a URL. Any failure falls through to the next way.
			String resourcePath = NSBundle.mainBundle().resourcePathForLocalizedResourceNamed(location, null);
			if (resourcePath != null) {
				byte[] bytes = NSBundle.mainBundle().bytesForResourcePath(resourcePath);
				if (bytes != null) {
					return new String(bytes, StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {} // go on to the next method

		try {
			File aFile = new File(location);
			if (aFile.isFile()) {
				return stringFromFile(aFile);
			}
		} catch (Exception e) {} // go on to the next method

		try {
			// A location that is not a URL throws here, is caught below, and the method returns
			// null.
			InputStream in = new URL(location).openStream();
			try {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				// The stream is closed even when reading fails.
				in.close();
			}
		} catch (Exception e) {
			// Only this last way is logged, since failures of the earlier ways just fall through.
			String msg = "WHTextIndexer.resourceForPropertyAsString() - Unable to read '" + location + "' of property " + propertyName + ": ";
			if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical, 1125899906842624L)) {
				NSLog.err.appendln(msg + e.getMessage());
				if (NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical) {
					NSLog.debug.appendln(msg + e);
				}
			}
		}
		return null;
	}

	//********************************************************************
	//  Private Functionality
	//********************************************************************

	/**
	 * Normalises text into its keywords: HTML stripped, lower-cased and stemmed,
	 * each run of letters one keyword, each once, in order of appearance.
	 */
	private static NSArray _wordsFromString(String text) {
		NSMutableArray words = new NSMutableArray();
		String stemmedText = WHPorterStemmer.stemmedString(stringByStrippingHTML(text));
		StringBuffer aWord = new StringBuffer();
		// This runs one past the end so that a word ending the text is still flushed by the else
		// branch.
		for (int i = 0; i <= stemmedText.length(); i++) {
			// Any character that is not a letter, digits included, ends a word.
			if (i < stemmedText.length() && Character.isLetter(stemmedText.charAt(i))) {
				aWord.append(stemmedText.charAt(i));
			} else if (aWord.length() > 0) {
				String word = aWord.toString();
				if (!words.containsObject(word)) {
					words.addObject(word);
				}
				aWord.setLength(0);
			}
		}
		return words;
	}

	/**
	 * Looks up the WHKeyword records of the words in ec, fetching those not cached,
	 * and inserts the missing ones when shouldCreate is true.
	 * @return a dictionary from word to keyword EO
	 */
	private static NSDictionary _keywordsForWords(EOEditingContext ec, NSArray words, boolean shouldCreate, NSMutableDictionary cache) {
		NSMutableDictionary keywords = new NSMutableDictionary();
		NSMutableArray missingWords = new NSMutableArray();

		for (int i = 0; i < words.count(); i++) {
			Object aWord = words.objectAtIndex(i);
			EOEnterpriseObject aKeyword = (cache != null) ? (EOEnterpriseObject)cache.objectForKey(aWord) : null;
			// A cached record from another editing context is fetched again instead of being used
			// in ec.
			if (aKeyword != null && aKeyword.editingContext() == ec) {
				keywords.setObjectForKey(aKeyword, aWord);
			} else {
				missingWords.addObject(aWord);
			}
		}

		// Each OR qualifier holds at most FetchBatchSize terms; 250 missing words take 3 fetches.
		for (int i = 0; i < missingWords.count(); i += FetchBatchSize) {
			NSMutableArray qualifiers = new NSMutableArray();
			for (int j = i; j < missingWords.count() && j < i + FetchBatchSize; j++) {
				qualifiers.addObject(new EOKeyValueQualifier(KeywordKey, EOQualifier.QualifierOperatorEqual, missingWords.objectAtIndex(j)));
			}
			EOFetchSpecification fetchSpec = new EOFetchSpecification(KeywordEntityName, new EOOrQualifier(qualifiers), null);
			NSArray fetchedKeywords = ec.objectsWithFetchSpecification(fetchSpec);
			for (int j = 0; j < fetchedKeywords.count(); j++) {
				EOEnterpriseObject aKeyword = (EOEnterpriseObject)fetchedKeywords.objectAtIndex(j);
				Object aWord = aKeyword.valueForKey(KeywordKey);
				// When several records have the same word, the first one fetched is kept.
				if (aWord != null && keywords.objectForKey(aWord) == null) {
					keywords.setObjectForKey(aKeyword, aWord);
				}
			}
		}

		if (shouldCreate) {
			// keywords inserted but not saved yet (by another indexer) are not fetched: reuse them
			NSArray insertedObjects = ec.insertedObjects();
			for (int i = 0; i < insertedObjects.count(); i++) {
				EOEnterpriseObject anObject = (EOEnterpriseObject)insertedObjects.objectAtIndex(i);
				if (KeywordEntityName.equals(anObject.entityName()) && missingWords.containsObject(anObject.valueForKey(KeywordKey)) && keywords.objectForKey(anObject.valueForKey(KeywordKey)) == null) {
					keywords.setObjectForKey(anObject, anObject.valueForKey(KeywordKey));
				}
			}
			// Only words that neither the fetch nor the inserted objects supplied get a new
			// record, so within one run ec holds one record per word.
			for (int i = 0; i < missingWords.count(); i++) {
				Object aWord = missingWords.objectAtIndex(i);
				if (keywords.objectForKey(aWord) == null) {
					EOEnterpriseObject aKeyword = EOUtilities.createAndInsertInstance(ec, KeywordEntityName);
					aKeyword.takeValueForKey(aWord, KeywordKey);
					keywords.setObjectForKey(aKeyword, aWord);
				}
			}
		}

		if (cache != null) {
			// Newer entries replace older ones for the same word, so the cache follows the latest
			// editing context.
			cache.addEntriesFromDictionary(keywords);
		}
		return keywords;
	}

	/** the keywords of the words, in the words' order, leaving out words without a keyword */
	private static NSArray _keywordsInOrder(NSDictionary keywords, NSArray words) {
		// Words without a record are left out, so the result can be shorter than words.
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < words.count(); i++) {
			Object aKeyword = keywords.objectForKey(words.objectAtIndex(i));
			if (aKeyword != null) {
				result.addObject(aKeyword);
			}
		}
		return result;
	}
}
