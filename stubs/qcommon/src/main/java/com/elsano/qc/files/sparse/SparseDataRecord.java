// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.files.sparse;

/**
 * One stored sparse value with its record number; the end marker flags the last value before a
 * gap in the data.
 */
public class SparseDataRecord {

	private final long recordNumber;
	private final double value;
	private boolean endMarker;

	public SparseDataRecord(long recordNumber, double value) {
		this.recordNumber = recordNumber;
		this.value = value;
	}

	public long getRecordNumber() {
		return recordNumber;
	}

	public double getValueAsDouble() {
		return value;
	}

	public boolean isEndMarker() {
		return endMarker;
	}

	public void setEndMarker(boolean endMarker) {
		this.endMarker = endMarker;
	}
}
