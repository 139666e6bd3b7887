// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils.pairs;

/**
 * A value of a sparse channel with the record number (index) it belongs to. The value keeps the
 * channel's own number type.
 */
public class IndexValuePair {

	private final long index;
	private final Number value;

	public IndexValuePair(long index, Number value) {
		this.index = index;
		this.value = value;
	}

	public long getIndex() {
		return index;
	}

	public Number getValue() {
		return value;
	}

	public double getValueAsDouble() {
		return value.doubleValue();
	}

	@Override
	public String toString() {
		return "(" + index + ", " + value + ")";
	}
}
