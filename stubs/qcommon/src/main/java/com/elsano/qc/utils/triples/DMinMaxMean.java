// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils.triples;

/**
 * Minimum, maximum and mean of a set of values.
 */
public class DMinMaxMean {

	private double min;
	private double max;
	private double mean;

	public DMinMaxMean(double min, double max, double mean) {
		this.min = min;
		this.max = max;
		this.mean = mean;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public double getMean() {
		return mean;
	}

	@Override
	public String toString() {
		return "(" + min + ", " + max + ", " + mean + ")";
	}
}
