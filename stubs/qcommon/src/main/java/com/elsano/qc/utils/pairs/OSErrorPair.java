// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils.pairs;

/**
 * The result of an operating-system request: a value (P) and an error text (Q). The error text,
 * when set, has the form "header: content"; it is null when the request succeeded.
 */
public class OSErrorPair<T> extends ObjectObjectPair<T, String> {

	public OSErrorPair(T value, String error) {
		super(value, error);
	}

	public boolean isError() {
		return getQ() != null;
	}
}
