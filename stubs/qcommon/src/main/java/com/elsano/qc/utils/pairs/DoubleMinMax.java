// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils.pairs;

/**
 * A running minimum and maximum. The no-argument form starts empty (min +MAX_VALUE, max
 * -MAX_VALUE) so the first value updates both.
 */
public class DoubleMinMax {

	private double min;
	private double max;

	public DoubleMinMax() {
		this(Double.MAX_VALUE, -Double.MAX_VALUE);
	}

	public DoubleMinMax(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	/** Lowers the minimum to the value if it is smaller. */
	public void updateMin(double value) {
		if (value < min) {
			min = value;
		}
	}

	/** Raises the maximum to the value if it is larger. */
	public void updateMax(double value) {
		if (value > max) {
			max = value;
		}
	}

	/** Widens the range to include the value. */
	public void updateMinMax(double value) {
		if (value < min) {
			min = value;
		}
		if (value > max) {
			max = value;
		}
	}

	@Override
	public String toString() {
		return "(" + min + ", " + max + ")";
	}
}
