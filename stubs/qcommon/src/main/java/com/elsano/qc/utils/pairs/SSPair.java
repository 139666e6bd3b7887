// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils.pairs;

/**
 * A pair of strings, P and Q.
 */
public class SSPair extends ObjectObjectPair<String, String> {

	public SSPair(String p, String q) {
		super(p, q);
	}
}
