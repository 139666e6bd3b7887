package com.elsano.qc.files.sparse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.Range;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A sparse file written the way the recording writes it (live, index-0 no-value entry, dense
 * buffers from a position index) reads back the same values through the readers the stream,
 * statistics and calculation code pair with it.
 */
class CombinedSparseIndexValueFileTest {

	private static final double NAV = Double.NEGATIVE_INFINITY;

	@TempDir
	File dir;

	@Test
	void denseValuesWrittenSparselyReadBackUnchanged() throws IOException {
		File file = new File(dir, "data000_000_000000000");
		CombinedSparseIndexValueFile writer = new CombinedSparseIndexValueFile(new SparseFile(file), DataType.INT, true);
		writer.setAdd0IndexNAV(true);
		writer.open();
		writer.setPositionIndex(3);
		for (int[] block : new int[][] { { 5, 5, 5, 7, 7 }, { 7, 7, 9 } }) {
			ByteBuffer buffer = ByteBuffer.allocate(block.length * 4);
			for (int value : block) {
				buffer.putInt(value);
			}
			buffer.flip();
			writer.addValues(buffer);
			writer.setPositionIndex(writer.getPositionIndex() + block.length);
		}
		writer.close();
		// stored: (0,NAV) (3,5) (5,5) (6,7) (9,7) (10,9) - six pairs of 12 bytes for eleven records
		assertEquals(6 * 12, file.length());

		double[] expected = { NAV, NAV, NAV, 5, 5, 5, 7, 7, 7, 7, 9 };
		SparseFile sparseFile = new SparseFile(file);
		sparseFile.open();
		CombinedSparseIndexValueFile reader = new CombinedSparseIndexValueFile(sparseFile, DataType.INT, false);
		assertArrayEquals(expected, reader.getDenseValuesAsDoubles(0, 10, IntermediateValueType.VALUE));
		assertArrayEquals(expected, reader.getDenseValuesAsDoubles(0, 10, IntermediateValueType.INTERPOLATED));
		assertEquals(10, reader.lastIndexValue().getIndex());
		assertEquals(9.0, reader.minMaxValues().getMax());

		ByteBuffer bytes = ByteBuffer.allocate(3 * 4);
		assertEquals(12, reader.getDenseValuesAsBuffer(5, 7, IntermediateValueType.INTERPOLATED, bytes));
		assertEquals(5, bytes.getInt(0));
		assertEquals(7, bytes.getInt(8));

		CombinedSparseFileReader denseReader = new CombinedSparseFileReader(sparseFile, DataType.INT);
		assertArrayEquals(new double[] { 5, 7, 7, 7, 7 }, denseReader.valuesInRange(new Range(5, 9)).toDoubleArray());
		assertEquals(9.0, denseReader.valueAtRecordNumber(20));
		sparseFile.close();
	}

	@Test
	void loggedValuesFillTheGapsByHoldingOrInterpolating() throws IOException {
		File file = new File(dir, "data001_000_000000000");
		CombinedSparseIndexValueFile writer = new CombinedSparseIndexValueFile(new SparseFile(file), DataType.DOUBLE, true);
		writer.open();
		writer.addValue(10, 1.0);
		writer.addValue(20, 3.0);
		writer.addValue(30, NAV);
		writer.close();

		SparseFile sparseFile = new SparseFile(file);
		sparseFile.open();
		CombinedSparseIndexValueFile reader = new CombinedSparseIndexValueFile(sparseFile, DataType.DOUBLE, false);
		double[] held = reader.getDenseValuesAsDoubles(9, 30, IntermediateValueType.VALUE);
		assertArrayEquals(new double[] { NAV, 1.0, 1.0, 3.0, 3.0, NAV }, new double[] { held[0], held[1], held[10], held[11], held[20], held[21] });
		double[] interpolated = reader.getDenseValuesAsDoubles(10, 29, IntermediateValueType.INTERPOLATED);
		// no line is drawn to the end marker at 30: the last value is held up to it
		assertArrayEquals(new double[] { 1.0, 2.0, 3.0, 3.0 }, new double[] { interpolated[0], interpolated[5], interpolated[10], interpolated[19] });
		sparseFile.close();
	}
}
