// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Units of data size, each 1024 times the one before.
 */
public enum DataSizeUnits {
	B, KB, MB, GB, TB;

	/** Bytes in one of this unit, e.g. 1073741824 for GB. */
	public double bytes() {
		return Math.pow(1024, ordinal());
	}

	/** The unit for a name in any case, or null. */
	public static DataSizeUnits fromString(String units) {
		for (DataSizeUnits u : values()) {
			if (u.name().equalsIgnoreCase(units == null ? "" : units.trim())) {
				return u;
			}
		}
		return null;
	}

	public static List<String> getAllAsStringList() {
		List<String> list = new ArrayList<>();
		for (DataSizeUnits u : values()) {
			list.add(u.name());
		}
		return list;
	}
}
