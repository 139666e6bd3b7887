// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

/**
 * How a channel's values are stored: DENSE (one value per record) or SPARSE (index-value pairs).
 */
public enum StorageType {
	DENSE,
	SPARSE,
	UNKNOWN;

	/** The type as written in recording files, e.g. "DENSE". */
	public String getType() {
		return name();
	}

	public boolean isDense() {
		return this == DENSE;
	}

	public boolean isSparse() {
		return this == SPARSE;
	}

	/** The type of a name in any case; anything else is UNKNOWN. */
	public static StorageType fromString(String storageType) {
		if (storageType != null) {
			for (StorageType type : values()) {
				if (type.name().equalsIgnoreCase(storageType.trim())) {
					return type;
				}
			}
		}
		return UNKNOWN;
	}
}
