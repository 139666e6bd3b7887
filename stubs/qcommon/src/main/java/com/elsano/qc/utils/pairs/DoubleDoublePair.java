// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils.pairs;

/**
 * A pair of doubles, P and Q.
 */
public class DoubleDoublePair {

	private double p;
	private double q;

	public DoubleDoublePair(double p, double q) {
		this.p = p;
		this.q = q;
	}

	public double getP() {
		return p;
	}

	public double getQ() {
		return q;
	}

	public void setP(double p) {
		this.p = p;
	}

	public void setQ(double q) {
		this.q = q;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DoubleDoublePair other && p == other.p && q == other.q;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(p) + Double.hashCode(q);
	}

	@Override
	public String toString() {
		return "(" + p + ", " + q + ")";
	}
}
