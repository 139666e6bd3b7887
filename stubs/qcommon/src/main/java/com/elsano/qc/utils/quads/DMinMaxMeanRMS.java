// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils.quads;

/**
 * Minimum, maximum, mean and RMS of a set of values.
 */
public class DMinMaxMeanRMS {

	private double min;
	private double max;
	private double mean;
	private double rms;

	public DMinMaxMeanRMS(double min, double max, double mean, double rms) {
		this.min = min;
		this.max = max;
		this.mean = mean;
		this.rms = rms;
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

	public double getRMS() {
		return rms;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public void setMean(double mean) {
		this.mean = mean;
	}

	public void setRMS(double rms) {
		this.rms = rms;
	}

	@Override
	public String toString() {
		return "(" + min + ", " + max + ", " + mean + ", " + rms + ")";
	}
}
