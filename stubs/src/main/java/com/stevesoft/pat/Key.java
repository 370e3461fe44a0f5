// Stand-in for the commercial pat library's com.stevesoft.pat.Key: the served pat 1.5.3 needs no licence, so registration only accepts the call.
package com.stevesoft.pat;

public class Key {

	/** Accepts the licence string; checks and grants nothing. */
	public static void registeredTo(String licence) {
	}
}
