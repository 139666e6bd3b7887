// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

import java.util.Optional;

/**
 * SI magnitudes with their prefix letter and power of ten.
 */
public enum Magnitude {
	GIGA("G", 9, "Giga"),
	MEGA("M", 6, "Mega"),
	KILO("k", 3, "Kilo"),
	UNIT("", 0, "Unit"),
	MILLI("m", -3, "Milli"),
	MICRO("u", -6, "Micro"),
	NANO("n", -9, "Nano"),
	PICO("p", -12, "Pico");

	private final String prefix;
	private final int power;
	private final String displayName;

	Magnitude(String prefix, int power, String displayName) {
		this.prefix = prefix;
		this.power = power;
		this.displayName = displayName;
	}

	/** Power of ten, e.g. -3 for MILLI. */
	public int getPower() {
		return power;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * The magnitude of a prefix letter ("m", "u" or "µ", "k", ...); an empty or blank prefix, or one
	 * that is not known, is UNIT.
	 */
	public static Magnitude getMagnitudeFromPrefix(String prefix) {
		String p = prefix == null ? "" : prefix.trim().replace('µ', 'u').replace('μ', 'u');
		for (Magnitude magnitude : values()) {
			if (magnitude.prefix.equals(p)) {
				return magnitude;
			}
		}
		return UNIT;
	}

	/**
	 * The magnitude of a channel's units string: "mA" gives MILLI and "A" gives UNIT. An empty
	 * string gives null.
	 */
	public static Magnitude getMagnitudeFromChannelUnitString(String units) {
		if (units == null || units.trim().isEmpty()) {
			return null;
		}
		String u = units.trim();
		if (u.length() > 1) {
			String first = u.substring(0, 1).replace('µ', 'u').replace('μ', 'u');
			for (Magnitude magnitude : values()) {
				if (!magnitude.prefix.isEmpty() && magnitude.prefix.equals(first)) {
					return magnitude;
				}
			}
		}
		return UNIT;
	}

	/**
	 * The magnitude named by a function parameter: its display name or constant name in any case
	 * ("Milli", "MILLI"), or its prefix letter ("m"). Empty if none matches.
	 */
	public static Optional<Magnitude> fromParameter(String parameter) {
		if (parameter == null) {
			return Optional.empty();
		}
		String p = parameter.trim();
		for (Magnitude magnitude : values()) {
			if (magnitude.displayName.equalsIgnoreCase(p) || magnitude.name().equalsIgnoreCase(p)) {
				return Optional.of(magnitude);
			}
		}
		for (Magnitude magnitude : values()) {
			if (!magnitude.prefix.isEmpty() && magnitude.prefix.equals(p.replace('µ', 'u'))) {
				return Optional.of(magnitude);
			}
		}
		return Optional.empty();
	}
}
