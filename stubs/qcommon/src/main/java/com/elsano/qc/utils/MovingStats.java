// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

/**
 * Running statistics of a stream of values: count, min, max, sum, sum of squares, and the
 * integral over time (each value times the sample interval dt). Mean and RMS follow from these.
 */
public class MovingStats {

	private final double dt;
	private final boolean filterOutNegativeValues;
	private long count;
	private double min;
	private double max;
	private double sum;
	private double sumSqs;
	private double integral;

	public MovingStats() {
		this(0.0, false);
	}

	/** Statistics of the one value. */
	public MovingStats(double value) {
		this();
		addValue(value);
	}

	/**
	 * @param dt                      sample interval in seconds, for the integral
	 * @param filterOutNegativeValues skip the negative no-value markers (negative infinity) and
	 *                                NaN instead of letting them spoil the statistics
	 */
	public MovingStats(double dt, boolean filterOutNegativeValues) {
		this.dt = dt;
		this.filterOutNegativeValues = filterOutNegativeValues;
		clear();
	}

	public MovingStats(MovingStats other) {
		this.dt = other.dt;
		this.filterOutNegativeValues = other.filterOutNegativeValues;
		this.count = other.count;
		this.min = other.min;
		this.max = other.max;
		this.sum = other.sum;
		this.sumSqs = other.sumSqs;
		this.integral = other.integral;
	}

	public void clear() {
		count = 0;
		min = Double.MAX_VALUE;
		max = -Double.MAX_VALUE;
		sum = 0;
		sumSqs = 0;
		integral = 0;
	}

	public void addValue(double value) {
		if (filterOutNegativeValues && (value == Double.NEGATIVE_INFINITY || Double.isNaN(value))) {
			return;
		}
		count++;
		if (value < min) {
			min = value;
		}
		if (value > max) {
			max = value;
		}
		sum += value;
		sumSqs += value * value;
		integral += value * dt;
	}

	/** Adds the other statistics' values to these, as if they had been added here. */
	public void combine(MovingStats other) {
		count += other.count;
		min = Math.min(min, other.min);
		max = Math.max(max, other.max);
		sum += other.sum;
		sumSqs += other.sumSqs;
		integral += other.integral;
	}

	public long count() {
		return count;
	}

	public double min() {
		return min;
	}

	public double max() {
		return max;
	}

	public double sum() {
		return sum;
	}

	public double sumSqs() {
		return sumSqs;
	}

	public double integral() {
		return integral;
	}

	/** Sum over count; 0 with no values. */
	public double mean() {
		return count == 0 ? 0.0 : sum / count;
	}

	/** Root of the mean square; 0 with no values. */
	public double rms() {
		return count == 0 ? 0.0 : Math.sqrt(sumSqs / count);
	}

	public void setCount(long count) {
		this.count = count;
	}

	public void countIncrement(int n) {
		count += n;
	}

	public void countDecrement(int n) {
		count -= n;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public void setSum(double sum) {
		this.sum = sum;
	}

	public void setSumSqs(double sumSqs) {
		this.sumSqs = sumSqs;
	}

}
