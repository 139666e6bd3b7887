// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

/**
 * The type of the values stored for a channel. The order is the order of width used for
 * comparisons by the callers.
 */
public enum DataType {
	BYTE(Byte.BYTES),
	SHORT(Short.BYTES),
	INT(Integer.BYTES),
	LONG(Long.BYTES),
	FLOAT(Float.BYTES),
	DOUBLE(Double.BYTES),
	UNKNOWN(0);

	private final int sizeBytes;

	DataType(int sizeBytes) {
		this.sizeBytes = sizeBytes;
	}

	/** Bytes per value; 0 for UNKNOWN. */
	public int dataSizeBytes() {
		return sizeBytes;
	}

	/** The type as written in recording files, e.g. "double". */
	public String dataTypeString() {
		return name().toLowerCase();
	}

	/** The type of a name in any case ("int", "DOUBLE"); anything else is UNKNOWN. */
	public static DataType fromString(String dataType) {
		if (dataType != null) {
			for (DataType type : values()) {
				if (type != UNKNOWN && type.name().equalsIgnoreCase(dataType.trim())) {
					return type;
				}
			}
		}
		return UNKNOWN;
	}

	public boolean isUnknown() {
		return this == UNKNOWN;
	}

	public boolean isByte() {
		return this == BYTE;
	}

	public boolean isShort() {
		return this == SHORT;
	}

	public boolean isInt() {
		return this == INT;
	}

	public boolean isLong() {
		return this == LONG;
	}

	public boolean isFloat() {
		return this == FLOAT;
	}

	public boolean isDouble() {
		return this == DOUBLE;
	}
}
