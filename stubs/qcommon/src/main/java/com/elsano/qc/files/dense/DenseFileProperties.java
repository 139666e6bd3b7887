// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.files.dense;

import com.elsano.qc.files.DataFileProperties;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.StorageType;

import java.io.File;
import java.io.IOException;

/**
 * Analyses a dense file: statistics, integer check and sparseness over all its values or over the
 * records of the range.
 */
public class DenseFileProperties {

	private final File file;
	private final DataType valueType;
	private final boolean allRecords;
	private final Range recordRange;
	private DataFileProperties fileProperties;

	public DenseFileProperties(File file, DataType valueType, boolean allRecords, Range recordRange) {
		this.file = file;
		this.valueType = valueType;
		this.allRecords = allRecords;
		this.recordRange = recordRange;
	}

	public boolean analyse() {
		DataFileProperties properties = new DataFileProperties();
		properties.setFile(file);
		properties.setValueType(valueType);
		properties.setStorageType(StorageType.DENSE);
		properties.setFileSizeBytes(file.length());

		try (DenseValuesReader reader = new DenseValuesReader(file, valueType, allRecords, recordRange)) {
			double[] values;
			while ((values = reader.next()) != null) {
				for (double value : values) {
					properties.addValue(value);
				}
			}
		} catch (IOException exception) {
			return false;
		}
		fileProperties = properties;
		return true;
	}

	public DataFileProperties getFileProperties() {
		return fileProperties;
	}
}
