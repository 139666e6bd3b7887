// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The units of a channel with their SI prefix, e.g. "mA" is the prefix "m" on the base units "A".
 * A value in these units divided by 1000^modifier is shown with the prefix that many steps up
 * (getUnitsStringFor): 1500 mA with modifier 1 is 1.5 A. With the prefix string turned off the
 * whole units string is the base units and no prefix is added.
 */
public class ScalableUnits {

	/** SI prefixes, smallest first; index 4 is no prefix. */
	static final List<String> PREFIXES = List.of("p", "n", "u", "m", "", "k", "M", "G");
	static final int NO_PREFIX_IDX = PREFIXES.indexOf("");
	private static final String DIGITAL_UNITS = "D";

	private String units = "";
	private String shortUnits = "";
	private String baseUnits = "";
	private String initialUnitsModifier = "";
	private int initialUnitsModifierIdx = NO_PREFIX_IDX;
	private double maxDivisor = 1.0;
	private boolean usePrefixStr = true;
	private boolean averaged;
	private ArrayList<UnitsFormatRecord> unitsList;

	/** True for the units of a digital channel ("D" or "Digital"), whose values are 0 or 1. */
	public boolean isTypeDigital;

	public ScalableUnits() {
		this("");
	}

	public ScalableUnits(String units) {
		this(units, 1.0);
	}

	/**
	 * @param maxDivisor the largest factor by which a value may be scaled down for display; for
	 *                   example 1E9 lets nS be shown up to S
	 */
	public ScalableUnits(String units, double maxDivisor) {
		this.maxDivisor = maxDivisor;
		setUnits(units);
		setShortUnits(units);
		setBaseUnits(units);
	}

	public ScalableUnits(ScalableUnits other) {
		this(other, other.averaged);
	}

	/**
	 * A copy of other; averaged marks units of an averaged statistic (mean, RMS).
	 */
	public ScalableUnits(ScalableUnits other, boolean averaged) {
		this.units = other.units;
		this.shortUnits = other.shortUnits;
		this.baseUnits = other.baseUnits;
		this.initialUnitsModifier = other.initialUnitsModifier;
		this.initialUnitsModifierIdx = other.initialUnitsModifierIdx;
		this.maxDivisor = other.maxDivisor;
		this.usePrefixStr = other.usePrefixStr;
		this.isTypeDigital = other.isTypeDigital;
		this.averaged = averaged;
	}

	public String getUnits() {
		return units;
	}

	/** Sets the units string shown for the channel; the base units are not changed. */
	public void setUnits(String units) {
		this.units = units == null ? "" : units;
		this.unitsList = null;
	}

	public String getShortUnits() {
		return shortUnits;
	}

	public void setShortUnits(String shortUnits) {
		this.shortUnits = shortUnits == null ? "" : shortUnits;
	}

	/**
	 * Splits a units string into its prefix and base units ("mW" gives "m" and "W"); with the
	 * prefix string off, or when the first letter is no prefix, the whole string is the base.
	 */
	public void setBaseUnits(String units) {
		String u = units == null ? "" : units.trim();
		isTypeDigital = u.equalsIgnoreCase(DIGITAL_UNITS) || u.equalsIgnoreCase("Digital");
		String prefix = "";
		if (usePrefixStr && u.length() > 1) {
			String first = u.substring(0, 1).replace("µ", "u").replace("μ", "u");
			if (!first.isEmpty() && PREFIXES.contains(first)) {
				prefix = first;
			}
		}
		this.initialUnitsModifier = prefix;
		this.initialUnitsModifierIdx = PREFIXES.indexOf(prefix);
		this.baseUnits = prefix.isEmpty() ? u : u.substring(1);
		this.unitsList = null;
	}

	/** Takes the whole string as the base units, with no prefix, even if it starts with one. */
	public void forceBaseUnits(String baseUnits) {
		this.baseUnits = baseUnits == null ? "" : baseUnits;
		this.initialUnitsModifier = "";
		this.initialUnitsModifierIdx = NO_PREFIX_IDX;
		this.unitsList = null;
	}

	public String getUnitsBase() {
		return baseUnits;
	}

	public String getInitialUnitsModifier() {
		return initialUnitsModifier;
	}

	public void setInitialUnitsModifier(String initialUnitsModifier) {
		this.initialUnitsModifier = initialUnitsModifier;
		this.unitsList = null;
	}

	/** Index of the initial prefix among p, n, u, m, (none), k, M, G. */
	public int getInitialUnitsModifierIdx() {
		return initialUnitsModifierIdx;
	}

	public void setInitialUnitsModifierIdx(int initialUnitsModifierIdx) {
		this.initialUnitsModifierIdx = initialUnitsModifierIdx;
		this.unitsList = null;
	}

	public void setMaxDivisor(double maxDivisor) {
		this.maxDivisor = maxDivisor;
		this.unitsList = null;
	}

	public boolean isUsePrefixStr() {
		return usePrefixStr;
	}

	/** Turning the prefix string on or off splits the units again. */
	public void setUsePrefixStr(boolean usePrefixStr) {
		this.usePrefixStr = usePrefixStr;
		setBaseUnits(initialUnitsModifier + baseUnits);
	}

	/**
	 * The units for values divided by 1000^modifier: with units "mA", modifier 1 gives "A" and -1
	 * gives "uA". Without the prefix string, or beyond the known prefixes, the units are unchanged.
	 */
	public String getUnitsStringFor(int modifier) {
		if (!usePrefixStr) {
			return units;
		}
		int idx = initialUnitsModifierIdx + modifier;
		if (idx < 0 || idx >= PREFIXES.size()) {
			return units;
		}
		return PREFIXES.get(idx) + baseUnits;
	}

	/** The units in which the value is best shown, see getUnitModifier. */
	public String getUnitsStringFor(double value) {
		return getUnitsStringFor(getUnitModifier(Math.abs(value)));
	}

	/**
	 * The number of 1000-steps that brings the value into [1, 1000): 1500 gives 1, 0.002 gives -1,
	 * 0 gives 0. Limited to the range of the prefixes (-4 to 3).
	 */
	public static int getUnitModifier(double value) {
		if (value == 0 || !Double.isFinite(value)) {
			return 0;
		}
		double v = Math.abs(value);
		int modifier = 0;
		while (v >= 1000.0 && modifier < PREFIXES.size() - 1 - NO_PREFIX_IDX) {
			v /= 1000.0;
			modifier++;
		}
		while (v < 1.0 && modifier > -NO_PREFIX_IDX) {
			v *= 1000.0;
			modifier--;
		}
		return modifier;
	}

	/**
	 * A DecimalFormat pattern with the given decimals, e.g. (true, 3) gives "#,##0.000" and
	 * (false, 0) gives "0".
	 */
	public static String getFormatString(boolean withSeparator, int precision) {
		StringBuilder sb = new StringBuilder(withSeparator ? "#,##0" : "0");
		if (precision > 0) {
			sb.append('.').append("0".repeat(precision));
		}
		return sb.toString();
	}

	/** The number of a value-with-units string, e.g. "5000mV" gives "5000". */
	public static String removeUnits(String valueWithUnits) {
		return UnitConverter.removeUnits(valueWithUnits);
	}

	/**
	 * The units a value in these units can be shown in, from the units themselves up to
	 * maxDivisor times larger, one per prefix step; for a base unit of seconds "hms" is added.
	 */
	public ArrayList<UnitsFormatRecord> getUnitsList() {
		if (unitsList == null) {
			ArrayList<UnitsFormatRecord> list = new ArrayList<>();
			String format = getFormatString(true, 3);
			list.add(new UnitsFormatRecord(units, 1.0, format));
			if (usePrefixStr) {
				double divisor = 1000.0;
				for (int idx = initialUnitsModifierIdx + 1; idx < PREFIXES.size() && divisor <= maxDivisor; idx++) {
					list.add(new UnitsFormatRecord(PREFIXES.get(idx) + baseUnits, divisor, format));
					divisor *= 1000.0;
				}
				if (baseUnits.equals("S") && list.size() > 1) {
					// hms takes nanoseconds: the divisor from the initial units (nS is index 1) to nS
					double toNS = Math.pow(1000.0, 1 - initialUnitsModifierIdx);
					list.add(new UnitsFormatRecord(UnitsFormatRecord.HMS, toNS, getFormatString(false, 3)));
				}
			}
			unitsList = list;
		}
		return unitsList;
	}

	public void setUnitsList(ArrayList<UnitsFormatRecord> unitsList) {
		this.unitsList = unitsList;
	}

	@Override
	public String toString() {
		return units;
	}
}
