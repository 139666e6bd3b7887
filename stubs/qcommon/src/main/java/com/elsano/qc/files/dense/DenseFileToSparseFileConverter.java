// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.files.dense;

import com.elsano.qc.files.sparse.CombinedSparseIndexValueFile;
import com.elsano.qc.files.sparse.SparseFile;
import com.elsano.qc.files.utils.ValueCodec;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.Range;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Converts one dense channel file into a new sparse file of the destination value type. With a
 * record range, the range's first record becomes index 0, as in the dense-to-dense conversion.
 */
public class DenseFileToSparseFileConverter {

	private final File srcFile;
	private final File dstFile;
	private final DataType srcDataType;
	private final DataType dstDataType;
	private final boolean allRecords;
	private final Range recordRange;
	private String errorMsg;

	public DenseFileToSparseFileConverter(File srcFile, File dstFile, DataType srcDataType, DataType dstDataType,
			boolean allRecords, Range recordRange) {
		this.srcFile = srcFile;
		this.dstFile = dstFile;
		this.srcDataType = srcDataType;
		this.dstDataType = dstDataType;
		this.allRecords = allRecords;
		this.recordRange = recordRange;
	}

	/**
	 * An existing destination file is never overwritten; the conversion fails instead.
	 */
	public boolean convert() {
		errorMsg = "OK";
		try {
			if (!dstFile.createNewFile()) {
				errorMsg = "Error creating destination recording directory data file: " + dstFile.getAbsolutePath();
				return false;
			}
		} catch (IOException exception) {
			errorMsg = "Error creating destination recording directory data file: " + dstFile.getAbsolutePath();
			return false;
		}

		CombinedSparseIndexValueFile sparseFile = new CombinedSparseIndexValueFile(new SparseFile(dstFile), dstDataType, true);
		if (!sparseFile.open()) {
			errorMsg = "Error opening destination data file: " + dstFile.getAbsolutePath();
			return false;
		}
		try (DenseValuesReader reader = new DenseValuesReader(srcFile, srcDataType, allRecords, recordRange)) {
			double[] values;
			while ((values = reader.next()) != null) {
				ByteBuffer buffer = ByteBuffer.allocate(values.length * dstDataType.dataSizeBytes());
				for (double value : values) {
					ValueCodec.put(buffer, dstDataType, value);
				}
				buffer.flip();
				sparseFile.addValues(buffer);
				sparseFile.setPositionIndex(sparseFile.getPositionIndex() + values.length);
			}
		} catch (IOException exception) {
			errorMsg = "Error converting data file: " + srcFile.getAbsolutePath();
			return false;
		} finally {
			sparseFile.close();
		}
		return true;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
