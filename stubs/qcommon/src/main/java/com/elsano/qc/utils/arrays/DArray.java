// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils.arrays;

/**
 * A reusable buffer of doubles holding the latest set of values; it grows when a larger set
 * arrives.
 */
public class DArray {

	private double[] values;
	private int numberValues;

	public DArray(int capacity) {
		this.values = new double[Math.max(0, capacity)];
	}

	/** Replaces the contents with the first numValues of the values. */
	public void setValues(double[] newValues, int numValues) {
		if (numValues > values.length) {
			values = new double[numValues];
		}
		System.arraycopy(newValues, 0, values, 0, numValues);
		numberValues = numValues;
	}

	public double getValue(int index) {
		if (index >= numberValues) {
			throw new IndexOutOfBoundsException(index);
		}
		return values[index];
	}

	public int getNumberValues() {
		return numberValues;
	}

	public boolean isEmpty() {
		return numberValues == 0;
	}
}
