// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils.pairs;

/**
 * A pair of ints, P and Q.
 */
public class IntIntPair {

	private int p;
	private int q;

	public IntIntPair(int p, int q) {
		this.p = p;
		this.q = q;
	}

	public int getP() {
		return p;
	}

	public int getQ() {
		return q;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IntIntPair other && p == other.p && q == other.q;
	}

	@Override
	public int hashCode() {
		return 31 * Integer.hashCode(p) + Integer.hashCode(q);
	}

	@Override
	public String toString() {
		return "(" + p + ", " + q + ")";
	}
}
