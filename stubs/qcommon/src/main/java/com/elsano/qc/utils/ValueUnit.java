// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

/**
 * A value with its units string, formatted the way TimeUnit shows its best-fit time.
 */
public class ValueUnit {

	private final double value;
	private final String unit;

	public ValueUnit(double value, String unit) {
		this.value = value;
		this.unit = unit;
	}

	/** The number with up to 3 decimals, trailing zeros dropped, e.g. 1.50 gives "1.5". */
	public String formatDouble(double d) {
		return TimeUnit.format(d, 3);
	}

	@Override
	public String toString() {
		return formatDouble(value) + " " + unit;
	}
}
