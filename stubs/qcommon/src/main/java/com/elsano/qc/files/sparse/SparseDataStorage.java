// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.files.sparse;

import com.elsano.qc.files.DataFileProperties;
import com.elsano.qc.utils.pairs.IndexValuePair;
import com.elsano.qc.utils.pairs.LongLongPair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide record of the record intervals in which each sparse data file of the open recording
 * holds values. An interval runs from a stored value to the pair before the next no-value or end
 * marker (any non-finite value), or to the last stored pair.
 */
public class SparseDataStorage {

	private static volatile SparseDataStorage instance;

	private final Map<File, List<LongLongPair>> intervals = new HashMap<>();

	public static SparseDataStorage getInstance() {
		if (instance == null) {
			synchronized (SparseDataStorage.class) {
				if (instance == null) {
					instance = new SparseDataStorage();
				}
			}
		}
		return instance;
	}

	private SparseDataStorage() {
	}

	public synchronized void initialise() {
		intervals.clear();
	}

	/**
	 * In data storage version 2.1 every data file is sparse; later versions name the sparse files
	 * by their storage type. Files that cannot be opened are left out.
	 */
	public synchronized void populateIntervals(File recDir, double versionNumber, List<DataFileProperties> dataFiles) {
		for (DataFileProperties dataFile : dataFiles) {
			boolean isSparse = versionNumber == 2.1 || (dataFile.getStorageType() != null && dataFile.getStorageType().isSparse());
			if (!isSparse || dataFile.getFile() == null) {
				continue;
			}
			SparseFile sparseFile = new SparseFile(dataFile.getFile());
			if (!sparseFile.open()) {
				continue;
			}
			List<LongLongPair> fileIntervals = new ArrayList<>();
			CombinedSparseFileReader reader = new CombinedSparseFileReader(sparseFile, dataFile.getValueType());
			long start = -1;
			long last = -1;
			while (reader.hasNext()) {
				for (IndexValuePair pair : reader.next().getIndexValuePairs()) {
					boolean hasValue = Double.isFinite(pair.getValueAsDouble());
					if (hasValue && start < 0) {
						start = pair.getIndex();
					} else if (!hasValue && start >= 0) {
						fileIntervals.add(new LongLongPair(start, last));
						start = -1;
					}
					last = pair.getIndex();
				}
			}
			if (start >= 0) {
				fileIntervals.add(new LongLongPair(start, last));
			}
			sparseFile.close();
			intervals.put(dataFile.getFile(), fileIntervals);
		}
	}
}
