// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils.pairs;

import java.util.Objects;

/**
 * A pair of two objects, P and Q.
 */
public class ObjectObjectPair<P, Q> {

	private P p;
	private Q q;

	public ObjectObjectPair(P p, Q q) {
		this.p = p;
		this.q = q;
	}

	public P getP() {
		return p;
	}

	public Q getQ() {
		return q;
	}

	public void setPQ(P p, Q q) {
		this.p = p;
		this.q = q;
	}

	public void setP(P p) {
		this.p = p;
	}

	public void setQ(Q q) {
		this.q = q;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ObjectObjectPair<?, ?> other)) return false;
		return Objects.equals(p, other.p) && Objects.equals(q, other.q);
	}

	@Override
	public int hashCode() {
		return Objects.hash(p, q);
	}

	@Override
	public String toString() {
		return "(" + p + ", " + q + ")";
	}
}
