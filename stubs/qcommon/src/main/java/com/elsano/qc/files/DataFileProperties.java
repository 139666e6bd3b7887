// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.files;

import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.MovingStats;
import com.elsano.qc.utils.StorageType;

import java.io.File;

/**
 * What is known about one channel data file: its type and storage, and the statistics of its
 * values. The analysers fill it value by value through addValue.
 */
public class DataFileProperties {

	private File file;
	private DataType valueType;
	private StorageType storageType;
	private boolean digital;
	private long fileSizeBytes;
	private long numberValues;
	private MovingStats stats;
	private boolean containsNonIntegerValues;
	private double sparsenessPercentage;

	// values counted, and those equal to the one before, for the sparseness
	private long numberAllValues;
	private long numberRepeats;
	private double previousValue;

	public DataFileProperties() {
		this.stats = new MovingStats();
		this.previousValue = Double.NaN;
	}

	/**
	 * Counts one value of the file. No-value markers count for the sparseness only; the number of
	 * values and the statistics cover the real values.
	 */
	public void addValue(double value) {
		numberAllValues++;
		if (Double.compare(value, previousValue) == 0) {
			numberRepeats++;
		}
		previousValue = value;
		sparsenessPercentage = 100.0 * numberRepeats / numberAllValues;

		if (Double.isFinite(value)) {
			numberValues++;
			stats.addValue(value);
			if (value != Math.rint(value)) {
				containsNonIntegerValues = true;
			}
		}
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public DataType getValueType() {
		return valueType;
	}

	public void setValueType(DataType valueType) {
		this.valueType = valueType;
	}

	public StorageType getStorageType() {
		return storageType;
	}

	public void setStorageType(StorageType storageType) {
		this.storageType = storageType;
	}

	public boolean isDigital() {
		return digital;
	}

	public void setDigital(boolean digital) {
		this.digital = digital;
	}

	public long getFileSizeBytes() {
		return fileSizeBytes;
	}

	public void setFileSizeBytes(long fileSizeBytes) {
		this.fileSizeBytes = fileSizeBytes;
	}

	public long getNumberValues() {
		return numberValues;
	}

	public void setNumberValues(long numberValues) {
		this.numberValues = numberValues;
	}

	public MovingStats getStats() {
		return stats;
	}

	public void setStats(MovingStats stats) {
		this.stats = stats;
	}

	public boolean isContainsNonIntegerValues() {
		return containsNonIntegerValues;
	}

	public void setContainsNonIntegerValues(boolean containsNonIntegerValues) {
		this.containsNonIntegerValues = containsNonIntegerValues;
	}

	public double getSparsenessPercentage() {
		return sparsenessPercentage;
	}

	public void setSparsenessPercentage(double sparsenessPercentage) {
		this.sparsenessPercentage = sparsenessPercentage;
	}
}
