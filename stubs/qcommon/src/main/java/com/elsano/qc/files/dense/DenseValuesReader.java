// Part of the stand-in for the maker's library (qcommon): reads a dense file block by block for
// the dense analyser and converter.
package com.elsano.qc.files.dense;

import com.elsano.qc.files.utils.ValueCodec;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.Range;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Values of a dense file in blocks, over the whole file or the records of a range (clipped to the
 * file).
 */
class DenseValuesReader implements Closeable {

	private static final int BLOCK_VALUES = 4096;

	private final RandomAccessFile randomAccessFile;
	private final FileChannel fileChannel;
	private final DataType valueType;
	private final ByteBuffer buffer;
	private long position;
	private final long endPosition;

	DenseValuesReader(File file, DataType valueType, boolean allRecords, Range recordRange) throws IOException {
		this.randomAccessFile = new RandomAccessFile(file, "r");
		this.fileChannel = randomAccessFile.getChannel();
		this.valueType = valueType;
		int sizeBytes = valueType.dataSizeBytes();
		this.buffer = ByteBuffer.allocate(BLOCK_VALUES * sizeBytes);
		long fileEnd = fileChannel.size() / sizeBytes * sizeBytes;
		if (allRecords) {
			position = 0;
			endPosition = fileEnd;
		} else {
			position = Math.max(0, recordRange.getStart()) * sizeBytes;
			endPosition = Math.min(fileEnd, (recordRange.getEnd() + 1) * sizeBytes);
		}
	}

	/**
	 * The next block of values, or null at the end.
	 */
	double[] next() throws IOException {
		if (position >= endPosition) {
			return null;
		}
		buffer.clear();
		buffer.limit((int) Math.min(buffer.capacity(), endPosition - position));
		while (buffer.hasRemaining()) {
			int read = fileChannel.read(buffer, position + buffer.position());
			if (read < 0) {
				break;
			}
		}
		position += buffer.position();
		buffer.flip();
		double[] values = new double[buffer.remaining() / valueType.dataSizeBytes()];
		for (int i = 0; i < values.length; i++) {
			values[i] = ValueCodec.get(buffer, valueType);
		}
		if (values.length == 0) {
			position = endPosition;
		}
		return values;
	}

	@Override
	public void close() throws IOException {
		randomAccessFile.close();
	}
}
