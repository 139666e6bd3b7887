// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils.pairs;

/**
 * A pair of longs, P and Q.
 */
public class LongLongPair {

	private long p;
	private long q;

	public LongLongPair(long p, long q) {
		this.p = p;
		this.q = q;
	}

	public long getP() {
		return p;
	}

	public long getQ() {
		return q;
	}

	public void setPQ(long p, long q) {
		this.p = p;
		this.q = q;
	}

	public void setP(long p) {
		this.p = p;
	}

	public void setQ(long q) {
		this.q = q;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LongLongPair other && p == other.p && q == other.q;
	}

	@Override
	public int hashCode() {
		return 31 * Long.hashCode(p) + Long.hashCode(q);
	}

	@Override
	public String toString() {
		return "(" + p + ", " + q + ")";
	}
}
