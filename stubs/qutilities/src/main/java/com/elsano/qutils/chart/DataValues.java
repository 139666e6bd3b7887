// Replaces a class of the maker's library (qutilities); written from its callers in this project.
package com.elsano.qutils.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of a data set, in the order they were added.
 */
public class DataValues {

	private final List<Double> values = new ArrayList<>();

	public void addDataValue(double value) {
		values.add(value);
	}

	public List<Double> getValues() {
		return values;
	}

	public int size() {
		return values.size();
	}
}
