// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A time held in nanoseconds that reads and writes the hours:minutes:seconds form, with an
 * optional day count in front: "1D02:03:04.5" is 1 day, 2 hours, 3 minutes and 4.5 seconds.
 * Minutes-and-seconds ("03:04") is read too.
 */
public class TimeHMS {

	private static final Pattern HMS_PATTERN =
			Pattern.compile("^\\s*(-)?(?:(\\d+)[dD])?(?:(\\d+):)?(\\d+):(\\d+(?:\\.\\d*)?)\\s*$");

	private static final long NS_PER_S = 1_000_000_000L;

	private final long time_nS;
	private int numDecimalPlaces = 3;

	/**
	 * @throws NumberFormatException if the string is not in the [daysD]hh:mm:ss[.fff] form
	 */
	public TimeHMS(String hms) {
		Matcher matcher = hms == null ? null : HMS_PATTERN.matcher(hms);
		if (matcher == null || !matcher.matches()) {
			throw new NumberFormatException("Not an HMS time: " + hms);
		}
		long days = matcher.group(2) == null ? 0 : Long.parseLong(matcher.group(2));
		long hours = matcher.group(3) == null ? 0 : Long.parseLong(matcher.group(3));
		long minutes = Long.parseLong(matcher.group(4));
		BigDecimal seconds = new BigDecimal(matcher.group(5));
		long wholeSeconds = ((days * 24 + hours) * 60 + minutes) * 60;
		long nS = wholeSeconds * NS_PER_S + seconds.movePointRight(9).setScale(0, RoundingMode.HALF_UP).longValueExact();
		this.time_nS = matcher.group(1) == null ? nS : -nS;
	}

	/**
	 * @throws IllegalArgumentException if the unit is not a time unit
	 */
	public TimeHMS(long time, String unit) {
		this.time_nS = new TimeUnit(time, unit).to_nS();
	}

	public TimeHMS(double time, TimeUnit.TimeUnits timeUnits) {
		this.time_nS = new TimeUnit(time, timeUnits.toUnit()).to_nS();
	}

	/** True if the string is an HMS time that the String constructor reads. */
	public static boolean isHMS(String time) {
		return time != null && HMS_PATTERN.matcher(time).matches();
	}

	public long to_nS() {
		return time_nS;
	}

	public long to_uS() {
		return time_nS / 1000;
	}

	/** Decimals of the seconds in toHMSString and of fractional values in toString(format). */
	public void setNumDecimalPlaces(int numDecimalPlaces) {
		this.numDecimalPlaces = Math.max(0, numDecimalPlaces);
	}

	/**
	 * hh:mm:ss with the set number of decimals of seconds, days as a "nD" prefix when there are
	 * any: 3723.5 S with 1 decimal gives "01:02:03.5".
	 */
	public String toHMSString() {
		long abs = Math.abs(time_nS);
		BigDecimal totalSeconds = BigDecimal.valueOf(abs, 9).setScale(numDecimalPlaces, RoundingMode.HALF_UP);
		long whole = totalSeconds.longValue();
		BigDecimal fraction = totalSeconds.subtract(BigDecimal.valueOf(whole));
		long days = whole / 86400;
		long hours = (whole % 86400) / 3600;
		long minutes = (whole % 3600) / 60;
		long seconds = whole % 60;
		StringBuilder sb = new StringBuilder();
		if (time_nS < 0) {
			sb.append('-');
		}
		if (days > 0) {
			sb.append(days).append('D');
		}
		sb.append(String.format("%02d:%02d:%02d", hours, minutes, seconds));
		if (numDecimalPlaces > 0) {
			String fractionStr = fraction.setScale(numDecimalPlaces, RoundingMode.HALF_UP).toPlainString();
			sb.append(fractionStr.substring(fractionStr.indexOf('.')));
		}
		return sb.toString();
	}

	/**
	 * The time in a format: "HMS" gives toHMSString(); "nS", "uS", "mS" or "S" gives the number in
	 * that unit, whole when it is whole, else with the set number of decimals.
	 * @throws IllegalArgumentException for any other format
	 */
	public String toString(String format) {
		if (format != null && format.equalsIgnoreCase("hms")) {
			return toHMSString();
		}
		UnitConverter.Unit unit = UnitConverter.Unit.makeUnit(format);
		TimeUnit unitOnly = new TimeUnit(0, unit);
		BigDecimal value = BigDecimal.valueOf(time_nS).divide(BigDecimal.valueOf(unitOnly.orderRelativeToNS()));
		if (value.stripTrailingZeros().scale() <= 0) {
			return value.toBigInteger().toString();
		}
		return value.setScale(numDecimalPlaces, RoundingMode.HALF_UP).toPlainString();
	}

	@Override
	public String toString() {
		return toHMSString();
	}
}
