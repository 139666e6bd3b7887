// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

import java.text.DecimalFormat;

/**
 * A number of bytes expressed in the largest unit (B, KB, MB, GB, TB; 1024 steps) in which it is
 * at least 1, e.g. 1610612736 bytes is 1.5 GB.
 */
public class DataSize {

	public final long rawValue;
	public final double value;
	public final String valueStr;
	public final String units;

	public DataSize(long bytes) {
		this(bytes, new DecimalFormat("0.##"));
	}

	public DataSize(long bytes, DecimalFormat decimalFormat) {
		this.rawValue = bytes;
		DataSizeUnits[] all = DataSizeUnits.values();
		int i = 0;
		double v = bytes;
		while (i < all.length - 1 && Math.abs(v) >= 1024.0) {
			v /= 1024.0;
			i++;
		}
		this.value = v;
		this.units = all[i].name();
		this.valueStr = decimalFormat.format(v);
	}

	/**
	 * Bytes in a value of the given units, e.g. (10, "GB") gives 10737418240.
	 * @throws IllegalArgumentException if the units are not B, KB, MB, GB or TB
	 */
	public static double getRawValue(double value, String units) {
		DataSizeUnits u = DataSizeUnits.fromString(units);
		if (u == null) {
			throw new IllegalArgumentException("Unknown data size units: " + units);
		}
		return value * u.bytes();
	}

	@Override
	public String toString() {
		return valueStr + " " + units;
	}
}
