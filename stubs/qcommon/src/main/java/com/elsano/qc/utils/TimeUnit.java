// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

import com.elsano.qc.utils.pairs.ObjectObjectPair;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

/**
 * A time value with its unit (nS, uS, mS or S). It converts to nanoseconds or microseconds and
 * formats itself in the unit that fits it best, the largest unit in which it is at least 1.
 */
public class TimeUnit {

	/** The time units the user can choose for the time axis. */
	public enum TimeUnits {
		NANOSECONDS(UnitConverter.Unit.nS),
		MICROSECONDS(UnitConverter.Unit.uS),
		MILLISECONDS(UnitConverter.Unit.mS),
		SECONDS(UnitConverter.Unit.S);

		private final UnitConverter.Unit unit;

		TimeUnits(UnitConverter.Unit unit) {
			this.unit = unit;
		}

		/** The unit string, e.g. "mS". */
		public String getUnit() {
			return unit.getUnit();
		}

		public UnitConverter.Unit toUnit() {
			return unit;
		}

		/** The time units for a unit string ("nS", "uS", "mS", "S"); anything else gives NANOSECONDS. */
		public static TimeUnits makeTimeUnits(String unitStr) {
			UnitConverter.Unit unit = UnitConverter.Unit.makeUnit(unitStr);
			for (TimeUnits timeUnits : values()) {
				if (timeUnits.unit == unit) {
					return timeUnits;
				}
			}
			return NANOSECONDS;
		}
	}

	private static final UnitConverter NS_CONVERTER = new UnitConverter(UnitConverter.Unit.nS);

	private double time;
	private final UnitConverter.Unit unit;

	/** A unit only, with a time of 0. */
	public TimeUnit(TimeUnits timeUnits) {
		this(0, timeUnits.toUnit());
	}

	public TimeUnit(double time, UnitConverter.Unit unit) {
		if (unit == null || !NS_CONVERTER.isTime(unit)) {
			throw new IllegalArgumentException("Not a time unit: " + unit);
		}
		this.time = time;
		this.unit = unit;
	}

	/**
	 * @throws IllegalArgumentException if the unit is not a time unit
	 */
	public TimeUnit(double time, String unit) {
		this(time, UnitConverter.Unit.makeUnit(unit));
	}

	/**
	 * A time-unit string such as "100mS" or "2.5 S".
	 * @throws IllegalArgumentException if the string is not a time with a time unit
	 */
	public TimeUnit(String timeUnit) {
		ObjectObjectPair<Double, UnitConverter.Unit> vu = UnitConverter.valueUnit(timeUnit);
		if (vu == null || !NS_CONVERTER.isTime(vu.getQ())) {
			throw new IllegalArgumentException("Invalid time-unit string: " + timeUnit);
		}
		this.time = vu.getP();
		this.unit = vu.getQ();
	}

	public UnitConverter.Unit getUnit() {
		return unit;
	}

	public double getTime() {
		return time;
	}

	/** Sets the time, in this TimeUnit's unit. */
	public void setTime(double time) {
		this.time = time;
	}

	/** Nanoseconds in one of this unit: 1, 1000, 1000000 or 1000000000. */
	public long orderRelativeToNS() {
		return (long) NS_CONVERTER.convertToBaseUnits_ValueOnly(1, unit);
	}

	public long to_nS() {
		return Math.round(NS_CONVERTER.convertToBaseUnits_ValueOnly(time, unit));
	}

	public long to_uS() {
		return Math.round(NS_CONVERTER.convertToBaseUnits_ValueOnly(time, unit) / 1000.0);
	}

	/** The time in its best-fit unit, up to 3 decimals, e.g. 1500000 nS gives "1.5". */
	public String formattedTime() {
		return format(bestFit(time_nS()).getP(), 3);
	}

	/** The best-fit unit, e.g. 1500000 nS gives "mS". */
	public String formattedUnit() {
		return bestFit(time_nS()).getQ();
	}

	/** The time and its best-fit unit, e.g. "1.5 mS". */
	public String formattedTimeUnit() {
		return formattedTime() + " " + formattedUnit();
	}

	@Override
	public String toString() {
		return formattedTimeUnit();
	}

	private double time_nS() {
		return NS_CONVERTER.convertToBaseUnits_ValueOnly(time, unit);
	}

	/**
	 * A time given in a unit, as a readable string in its best-fit unit with up to the given
	 * decimals and a space before the unit: (1000, "nS", 3) gives "1 uS".
	 */
	public static String timeHumanReadable(long time, String unit, int decimalPlaces) {
		double time_nS = NS_CONVERTER.convertToBaseUnits_ValueOnly(time, unit);
		ObjectObjectPair<Double, String> fit = bestFit(time_nS);
		return format(fit.getP(), decimalPlaces) + " " + fit.getQ();
	}

	/** Midnight, local time, of the day of the date. */
	public static Date atStartOfDay(Date date) {
		ZoneId zone = ZoneId.systemDefault();
		LocalDate day = Instant.ofEpochMilli(date.getTime()).atZone(zone).toLocalDate();
		return Date.from(day.atStartOfDay(zone).toInstant());
	}

	// The value in the largest of nS, uS, mS, S in which its magnitude is at least 1.
	static ObjectObjectPair<Double, String> bestFit(double time_nS) {
		String[] units = {"nS", "uS", "mS", "S"};
		double value = time_nS;
		int i = 0;
		while (i < units.length - 1 && Math.abs(value) >= 1000.0) {
			value /= 1000.0;
			i++;
		}
		return new ObjectObjectPair<>(value, units[i]);
	}

	// Up to decimalPlaces decimals, trailing zeros dropped, no grouping.
	static String format(double value, int decimalPlaces) {
		StringBuilder pattern = new StringBuilder("0");
		if (decimalPlaces > 0) {
			pattern.append('.').append("#".repeat(decimalPlaces));
		}
		return new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
	}
}
