/*
 * Tests WHPorterStemmer.stemmedString, which lower-cases and stems each run of letters on its own
 * and keeps only the one character right after each word, dropping all other non-letters; a
 * failure, as for null, comes out as NSForwardException.
 */
package com.brimevo._util;

import static org.junit.jupiter.api.Assertions.*;

import com.webobjects.foundation.NSForwardException;

import org.junit.jupiter.api.Test;

/** Job 1: runs of letters are lower-cased and stemmed by Porter's algorithm. */
class WHPorterStemmerTest {

	@Test
	void stemsText() {
		// Only the comma after caresses is kept, not the space that follows it.
		assertEquals("run caress,poni!", WHPorterStemmer.stemmedString("Running caresses, ponies!"));
	}

	@Test
	void eachWordIsStemmedOnItsOwn() {
		// the stemmer's buffer is emptied after every word
		assertEquals("poni poni poni", WHPorterStemmer.stemmedString("ponies ponies ponies"));
		assertEquals("connect connect", WHPorterStemmer.stemmedString("CONNECTED connecting"));
		// The é counts as a letter, so Café stays one word.
		assertEquals("café", WHPorterStemmer.stemmedString("Café"));
	}

	@Test
	void keepsOnlyTheSeparatorRightAfterAWord() {
		// The leading spaces and every space past the first after a word are dropped.
		assertEquals("cat dog", WHPorterStemmer.stemmedString("  cats   dogs  "));
		assertEquals("a1b", WHPorterStemmer.stemmedString("a1b"));
		// A character before the first word is not kept.
		assertEquals("jazz", WHPorterStemmer.stemmedString("(jazz"));
		assertEquals("", WHPorterStemmer.stemmedString(""));
	}

	@Test
	void failuresAreForwarded() {
		assertThrows(NSForwardException.class, () -> WHPorterStemmer.stemmedString(null));
	}
}
