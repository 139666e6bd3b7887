// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.files.dense;

import com.elsano.qc.files.utils.ValueCodec;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.Range;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a dense data file: headerless big-endian values, one per record, record n at byte
 * n * size. Records outside the file read as no-value (negative infinity).
 */
public class DenseFileReader {

	private static final Logger LOGGER = LoggerFactory.getLogger(DenseFileReader.class);

	private final File file;
	private final DataType valueType;
	private RandomAccessFile randomAccessFile;
	private FileChannel fileChannel;

	public DenseFileReader(File file, DataType valueType) {
		this.file = file;
		this.valueType = valueType;
	}

	public boolean open() {
		try {
			randomAccessFile = new RandomAccessFile(file, "r");
			fileChannel = randomAccessFile.getChannel();
			return true;
		} catch (IOException | NullPointerException exception) {
			LOGGER.error("Error opening dense file {}", file, exception);
			return false;
		}
	}

	public void close() {
		try {
			if (randomAccessFile != null) {
				randomAccessFile.close();
			}
		} catch (IOException exception) {
			LOGGER.error("Error closing dense file {}", file, exception);
		}
	}

	public double valueAtRecordNumber(long recordNumber) {
		return values(recordNumber, recordNumber)[0];
	}

	public DenseArray valuesInRange(Range recordRange) {
		DenseArray denseArray = new DoubleDenseArray(values(recordRange.getStart(), recordRange.getEnd()));
		denseArray.setStartIndex(recordRange.getStart());
		return denseArray;
	}

	private double[] values(long startRecord, long endRecord) {
		int numberValues = (int) Math.max(0, endRecord - startRecord + 1);
		double[] values = new double[numberValues];
		int sizeBytes = valueType.dataSizeBytes();
		ByteBuffer buffer = ByteBuffer.allocate(numberValues * sizeBytes);
		int bytesRead = 0;
		if (fileChannel != null && startRecord >= 0) {
			try {
				long position = startRecord * sizeBytes;
				while (buffer.hasRemaining()) {
					int read = fileChannel.read(buffer, position);
					if (read < 0) {
						break;
					}
					position += read;
				}
				bytesRead = buffer.position();
			} catch (IOException exception) {
				LOGGER.error("Error reading dense file {}", file, exception);
			}
		}
		buffer.flip();
		int valuesRead = bytesRead / sizeBytes;
		for (int i = 0; i < numberValues; i++) {
			values[i] = i < valuesRead ? ValueCodec.get(buffer, valueType) : ValueCodec.NO_VALUE;
		}
		return values;
	}
}
