// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

import com.elsano.qc.utils.pairs.ObjectObjectPair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts value-unit strings such as "150mV", "4uS" or "2.5 A" into the base unit the converter
 * was made for. Units carry an SI prefix (n, u/µ, m or none) and a quantity (time, current,
 * voltage, power, digital); only units of the same quantity convert into each other.
 */
public class UnitConverter {

	/** The quantity a unit measures. */
	public enum Quantity { TIME, CURRENT, VOLTAGE, POWER, DIGITAL }

	/** Units with their SI power of ten. The constant name is the unit string. */
	public enum Unit {
		nS(Quantity.TIME, -9), uS(Quantity.TIME, -6), mS(Quantity.TIME, -3), S(Quantity.TIME, 0),
		nA(Quantity.CURRENT, -9), uA(Quantity.CURRENT, -6), mA(Quantity.CURRENT, -3), A(Quantity.CURRENT, 0),
		nV(Quantity.VOLTAGE, -9), uV(Quantity.VOLTAGE, -6), mV(Quantity.VOLTAGE, -3), V(Quantity.VOLTAGE, 0),
		nW(Quantity.POWER, -9), uW(Quantity.POWER, -6), mW(Quantity.POWER, -3), W(Quantity.POWER, 0),
		D(Quantity.DIGITAL, 0);

		private final Quantity quantity;
		private final int power;

		Unit(Quantity quantity, int power) {
			this.quantity = quantity;
			this.power = power;
		}

		public String getUnit() {
			return name();
		}

		/**
		 * The unit for a unit string, or null if there is none. An exact match wins; otherwise case
		 * is ignored ("ms", "US"), "µ" reads as "u", "s"/"sec" as seconds and "Digital" as D.
		 */
		public static Unit makeUnit(String unitStr) {
			if (unitStr == null) {
				return null;
			}
			String s = unitStr.trim().replace('µ', 'u').replace('μ', 'u');
			for (Unit unit : values()) {
				if (unit.name().equals(s)) {
					return unit;
				}
			}
			for (Unit unit : values()) {
				if (unit.name().equalsIgnoreCase(s)) {
					return unit;
				}
			}
			if (s.equalsIgnoreCase("sec") || s.equalsIgnoreCase("secs")) {
				return S;
			}
			if (s.equalsIgnoreCase("digital")) {
				return D;
			}
			return null;
		}
	}

	// A number (optional sign, digits with optional grouping commas, fraction, exponent) then the rest.
	private static final Pattern VALUE_UNIT_PATTERN =
			Pattern.compile("^\\s*([-+]?(?:\\d[\\d,]*\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)\\s*(.*?)\\s*$");

	private final Unit baseUnit;

	public UnitConverter(String baseUnit) {
		this(Unit.makeUnit(baseUnit));
	}

	public UnitConverter(Unit baseUnit) {
		this.baseUnit = baseUnit;
	}

	/**
	 * Converts a value-unit string, e.g. "5V" for a mV converter gives (5000.0, mV). Returns null
	 * if the string does not parse, its unit is unknown or of another quantity than the base unit.
	 */
	public ObjectObjectPair<Double, Unit> convertToBaseUnits(String valueUnit) {
		ObjectObjectPair<Double, Unit> vu = valueUnit(valueUnit);
		if (vu == null) {
			return null;
		}
		return convertToBaseUnits(vu.getP(), vu.getQ());
	}

	/** Converts a value in the given unit, or null if the unit does not convert to the base unit. */
	public ObjectObjectPair<Double, Unit> convertToBaseUnits(double value, Unit unit) {
		if (unit == null || baseUnit == null || unit.quantity != baseUnit.quantity) {
			return null;
		}
		return new ObjectObjectPair<>(scale(value, unit.power - baseUnit.power), baseUnit);
	}

	/**
	 * The value of a value-unit string in base units.
	 * @throws NumberFormatException if the string does not convert to the base unit
	 */
	public double convertToBaseUnits_ValueOnly(String valueUnit) {
		ObjectObjectPair<Double, Unit> converted = convertToBaseUnits(valueUnit);
		if (converted == null) {
			throw new NumberFormatException("Cannot convert \"" + valueUnit + "\" to " + baseUnit);
		}
		return converted.getP();
	}

	/**
	 * The value in base units of a value in the given unit.
	 * @throws NumberFormatException if the unit does not convert to the base unit
	 */
	public double convertToBaseUnits_ValueOnly(double value, Unit unit) {
		ObjectObjectPair<Double, Unit> converted = convertToBaseUnits(value, unit);
		if (converted == null) {
			throw new NumberFormatException("Cannot convert " + unit + " to " + baseUnit);
		}
		return converted.getP();
	}

	public double convertToBaseUnits_ValueOnly(double value, String unit) {
		return convertToBaseUnits_ValueOnly(value, Unit.makeUnit(unit));
	}

	public boolean isTime(Unit unit) {
		return unit != null && unit.quantity == Quantity.TIME;
	}

	public boolean isCurrent(Unit unit) {
		return unit != null && unit.quantity == Quantity.CURRENT;
	}

	public boolean isVoltage(Unit unit) {
		return unit != null && unit.quantity == Quantity.VOLTAGE;
	}

	public boolean isPower(Unit unit) {
		return unit != null && unit.quantity == Quantity.POWER;
	}

	public boolean isDigital(Unit unit) {
		return unit != null && unit.quantity == Quantity.DIGITAL;
	}

	// value * 10^power, done with exact powers of ten so that 5V gives exactly 5000 mV.
	private static double scale(double value, int power) {
		if (power >= 0) {
			return value * Math.pow(10, power);
		}
		return value / Math.pow(10, -power);
	}

	/**
	 * Parses a value-unit string as it stands, e.g. "12.5mS" gives (12.5, mS). Returns null if there
	 * is no number or the unit is unknown.
	 */
	public static ObjectObjectPair<Double, Unit> valueUnit(String valueUnit) {
		if (valueUnit == null) {
			return null;
		}
		Matcher matcher = VALUE_UNIT_PATTERN.matcher(valueUnit);
		if (!matcher.matches()) {
			return null;
		}
		Unit unit = Unit.makeUnit(matcher.group(2));
		if (unit == null) {
			return null;
		}
		try {
			double value = Double.parseDouble(matcher.group(1).replace(",", ""));
			return new ObjectObjectPair<>(value, unit);
		} catch (NumberFormatException exception) {
			return null;
		}
	}

	/**
	 * The leading number of a value-unit string, without the units: "150mV" gives "150". A string
	 * with no leading number gives "".
	 */
	public static String removeUnits(String valueUnit) {
		if (valueUnit == null) {
			return null;
		}
		Matcher matcher = VALUE_UNIT_PATTERN.matcher(valueUnit);
		if (!matcher.matches()) {
			return "";
		}
		return matcher.group(1);
	}

	/**
	 * The units of a value-unit string, without the leading number: "150mV" gives "mV". A string
	 * with no leading number is returned trimmed.
	 */
	public static String removeNumber(String valueUnit) {
		if (valueUnit == null) {
			return null;
		}
		Matcher matcher = VALUE_UNIT_PATTERN.matcher(valueUnit);
		if (!matcher.matches()) {
			return valueUnit.trim();
		}
		return matcher.group(2);
	}

	/**
	 * The leading number as an integer string, any fraction truncated: "12.7mV" gives "12". If
	 * the number does not parse, the number part is returned as it is.
	 */
	public static String removeUnitsAndToInteger(String valueUnit) {
		String number = removeUnits(valueUnit);
		if (number == null) {
			return null;
		}
		try {
			return String.valueOf((long) Double.parseDouble(number.replace(",", "")));
		} catch (NumberFormatException exception) {
			return number;
		}
	}

	/** True if both values are of the same quantity and equal once in the same unit. */
	public static boolean isSame(double value1, Unit unit1, double value2, Unit unit2) {
		if (unit1 == null || unit2 == null || unit1.quantity != unit2.quantity) {
			return false;
		}
		double v1 = scale(value1, unit1.power);
		double v2 = scale(value2, unit2.power);
		return Math.abs(v1 - v2) <= 1e-9 * Math.max(Math.abs(v1), Math.abs(v2));
	}

	/**
	 * The largest time unit (S, mS, uS, nS) that divides the nanosecond time exactly, with its
	 * divisor from nanoseconds: 2,000,000 nS gives (1000000, mS); 1,500,000 nS gives (1000, uS).
	 */
	public static ObjectObjectPair<Integer, Unit> time_nS_divisor_unit(double time_nS) {
		int[] divisors = {1_000_000_000, 1_000_000, 1_000};
		Unit[] units = {Unit.S, Unit.mS, Unit.uS};
		double t = Math.abs(time_nS);
		for (int i = 0; i < divisors.length; i++) {
			if (t >= divisors[i] && t % divisors[i] == 0) {
				return new ObjectObjectPair<>(divisors[i], units[i]);
			}
		}
		return new ObjectObjectPair<>(1, Unit.nS);
	}
}
