package com.brimevo._util;

import opennlp.tools.stemmer.PorterStemmer;

/**
 * Stemmer
 * 
 * Adapter over OpenNLP's implementation of Porter's stemming algorithm,
 * fed one character at a time by WHPorterStemmer. Each call to stem()
 * finishes one word and empties the buffer for the next one.
 */
public class Stemmer {

	/** the underlying OpenNLP stemmer, reused for every word */
	private PorterStemmer _stemmer;
	/** the result of the last stem() */
	private String _result = "";

	/**
	 * An instance holds one word between add() and stem(), so two words in progress cannot share
	 * it.
	 */
	public Stemmer() {
		_stemmer = new PorterStemmer();
	}

	/**
	 * Adds one (already lower-cased) character to the current word.
	 * @param ch the character
	 */
	public void add(char ch) {
		_stemmer.add(ch);
	}

	/**
	 * Stems the current word, keeps the result and resets the buffer,
	 * since OpenNLP's stem() leaves the word in it.
	 */
	public void stem() {
		_stemmer.stem();
		// This is read before reset(), which empties the buffer that toString() reports.
		_result = _stemmer.toString();
		_stemmer.reset();
	}

	/**
	 * @return the result of the last stem()
	 */
	public String toString() {
		return _result;
	}
}
