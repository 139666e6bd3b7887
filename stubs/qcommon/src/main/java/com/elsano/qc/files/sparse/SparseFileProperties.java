// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.files.sparse;

import com.elsano.qc.files.DataFileProperties;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.pairs.IndexValuePair;

import java.io.File;

/**
 * Analyses a sparse file: the statistics are taken over the stored values, all of them or those
 * whose index lies in the record range.
 */
public class SparseFileProperties {

	private final File file;
	private final DataType valueType;
	private final boolean allRecords;
	private final Range recordRange;
	private DataFileProperties fileProperties;

	public SparseFileProperties(File file, DataType valueType, boolean allRecords, Range recordRange) {
		this.file = file;
		this.valueType = valueType;
		this.allRecords = allRecords;
		this.recordRange = recordRange;
	}

	public boolean analyse() {
		DataFileProperties properties = new DataFileProperties();
		properties.setFile(file);
		properties.setValueType(valueType);
		properties.setStorageType(StorageType.SPARSE);
		properties.setFileSizeBytes(file.length());

		SparseFile sparseFile = new SparseFile(file);
		if (!sparseFile.open()) {
			return false;
		}
		CombinedSparseFileReader reader = new CombinedSparseFileReader(sparseFile, valueType);
		while (reader.hasNext()) {
			for (IndexValuePair pair : reader.next().getIndexValuePairs()) {
				long index = pair.getIndex();
				if (allRecords || (index >= recordRange.getStart() && index <= recordRange.getEnd())) {
					properties.addValue(pair.getValueAsDouble());
				}
			}
		}
		if (!sparseFile.close()) {
			return false;
		}
		fileProperties = properties;
		return true;
	}

	public DataFileProperties getFileProperties() {
		return fileProperties;
	}
}
