// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.files.sparse;

import com.elsano.qc.files.dense.DenseArray;
import com.elsano.qc.files.dense.DoubleDenseArray;
import com.elsano.qc.files.utils.ValueCodec;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.pairs.IndexValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads an opened sparse file: block by block as stored pairs (hasNext/next), or as dense values
 * where each record repeats the last stored value at or before it.
 */
public class CombinedSparseFileReader {

	private static final Logger LOGGER = LoggerFactory.getLogger(CombinedSparseFileReader.class);

	private static final int BLOCK_PAIRS = 1024;

	private final CombinedSparseIndexValueFile indexValueFile;
	private long nextPair;

	public CombinedSparseFileReader(SparseFile sparseFile, DataType valueType) {
		this.indexValueFile = new CombinedSparseIndexValueFile(sparseFile, valueType, false);
		this.nextPair = 0;
	}

	public void reset() {
		nextPair = 0;
	}

	public boolean hasNext() {
		try {
			return nextPair < indexValueFile.numberPairs();
		} catch (IOException exception) {
			LOGGER.error("Error reading sparse file", exception);
			return false;
		}
	}

	/**
	 * The next block of stored pairs; empty once the file is exhausted.
	 */
	public SparseArray next() {
		List<IndexValuePair> pairs;
		try {
			pairs = indexValueFile.readPairs(nextPair, BLOCK_PAIRS);
		} catch (IOException exception) {
			LOGGER.error("Error reading sparse file", exception);
			pairs = new ArrayList<>();
		}
		nextPair += pairs.size();
		return new SparseArray(pairs);
	}

	/**
	 * No-value (negative infinity) before the first stored value or on a read error.
	 */
	public double valueAtRecordNumber(long recordNumber) {
		try {
			return indexValueFile.getDenseValuesAsDoubles(recordNumber, recordNumber, IntermediateValueType.VALUE)[0];
		} catch (IOException exception) {
			LOGGER.error("Error reading sparse file", exception);
			return ValueCodec.NO_VALUE;
		}
	}

	public DenseArray valuesInRange(Range recordRange) {
		double[] values;
		try {
			values = indexValueFile.getDenseValuesAsDoubles(recordRange.getStart(), recordRange.getEnd(), IntermediateValueType.VALUE);
		} catch (IOException exception) {
			LOGGER.error("Error reading sparse file", exception);
			values = new double[0];
		}
		DenseArray denseArray = new DoubleDenseArray(values);
		denseArray.setStartIndex(recordRange.getStart());
		return denseArray;
	}
}
