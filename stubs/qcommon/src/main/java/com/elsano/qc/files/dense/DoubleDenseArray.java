// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.files.dense;

import java.util.Arrays;

/**
 * A dense array of double values.
 */
public class DoubleDenseArray extends DenseArray {

	private final double[] values;

	public DoubleDenseArray() {
		this(new double[0]);
	}

	public DoubleDenseArray(double[] values) {
		this.values = values;
		setNumberValues(values.length);
	}

	@Override
	public double getDoubleValue(int index) {
		return values[index];
	}

	@Override
	public double[] toDoubleArray() {
		return Arrays.copyOf(values, getNumberValues());
	}
}
