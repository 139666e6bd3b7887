// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.files.dense;

/**
 * A block of consecutive record values; the start index is the record number of the first value.
 */
public abstract class DenseArray {

	private long startIndex;
	private int numberValues;

	public long getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(long startIndex) {
		this.startIndex = startIndex;
	}

	public int getNumberValues() {
		return numberValues;
	}

	public void setNumberValues(int numberValues) {
		this.numberValues = numberValues;
	}

	public abstract double getDoubleValue(int index);

	public abstract double[] toDoubleArray();
}
