// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * One display unit of a scalable quantity: its units string, the divisor that takes a value from
 * the quantity's own units to this one, and the decimal pattern used to show it. The units
 * "hms" show a nanosecond time as hours:minutes:seconds.
 */
public class UnitsFormatRecord {

	public static final String HMS = "hms";

	public final String units;
	private final double divisor;
	private String decimalFormat;
	private DecimalFormat formatter;

	public UnitsFormatRecord(String units, double divisor, String decimalFormat) {
		this.units = units;
		this.divisor = divisor;
		setDecimalFormat(decimalFormat);
	}

	public String getDecimalFormat() {
		return decimalFormat;
	}

	public void setDecimalFormat(String decimalFormat) {
		this.decimalFormat = decimalFormat;
		this.formatter = new DecimalFormat(decimalFormat, DecimalFormatSymbols.getInstance(Locale.ROOT));
	}

	/**
	 * A value in the quantity's own units shown in these units, e.g. 1500000 with divisor 1000000
	 * and pattern "#,##0.000" gives "1.500". For "hms" the value, scaled to nanoseconds by the
	 * divisor, is shown as hh:mm:ss with as many decimals as the pattern has.
	 */
	public String format(double value) {
		if (HMS.equals(units)) {
			TimeHMS timeHMS = new TimeHMS(Math.round(value / divisor), "nS");
			timeHMS.setNumDecimalPlaces(formatter.getMaximumFractionDigits());
			return timeHMS.toHMSString();
		}
		return formatter.format(value / divisor);
	}

	@Override
	public String toString() {
		return units;
	}
}
