// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.files.sparse;

import com.elsano.qc.files.utils.ValueCodec;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.pairs.DoubleMinMax;
import com.elsano.qc.utils.pairs.IndexValuePair;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads one sparse file, where index and value of each pair sit side by side.
 *
 * Dense values (addValues) are stored only where the value changes; a run of equal values keeps
 * one extra pair at its latest index, so both the repeated-value and the interpolated reading give
 * back exactly the values written, and a live reader always sees up to the latest value. Single
 * values (addValue) are always stored.
 */
public class CombinedSparseIndexValueFile {

	private static final int BATCH_PAIRS = 1024;

	private final SparseFile indexValueFile;
	private final DataType valueType;
	private final boolean isLive;
	private final int pairSizeBytes;

	private boolean add0IndexNAV;
	private long positionIndex;

	// writer state: pairs in the file (including the batch), the last pair, and the unwritten batch
	private long numberPairs;
	private long lastIndex;
	private double lastValue;
	private boolean lastPairIsRunEnd;
	private ByteBuffer batch;
	private long batchStartPair;

	public CombinedSparseIndexValueFile(SparseFile indexValueFile, DataType valueType, boolean isLive) {
		this.indexValueFile = indexValueFile;
		this.valueType = valueType;
		this.isLive = isLive;
		this.pairSizeBytes = Long.BYTES + valueType.dataSizeBytes();
	}

	public SparseFile getIndexValueFile() {
		return indexValueFile;
	}

	public DataType getValueType() {
		return valueType;
	}

	public int valueTypeSizeBytes() {
		return valueType.dataSizeBytes();
	}

	public void setAdd0IndexNAV(boolean add0IndexNAV) {
		this.add0IndexNAV = add0IndexNAV;
	}

	public long getPositionIndex() {
		return positionIndex;
	}

	public void setPositionIndex(long positionIndex) {
		this.positionIndex = positionIndex;
	}

	/**
	 * A live file is opened read-write (and created when missing), so values can be appended after
	 * the pairs already there; a closed recording is opened read-only.
	 */
	public boolean open() {
		boolean openOK = indexValueFile.open(isLive);
		if (!openOK) {
			return false;
		}
		try {
			numberPairs = numberPairs();
			batchStartPair = numberPairs;
			if (numberPairs > 0) {
				List<IndexValuePair> tail = readPairs(Math.max(0, numberPairs - 2), 2);
				IndexValuePair last = tail.getLast();
				lastIndex = last.getIndex();
				lastValue = last.getValueAsDouble();
				lastPairIsRunEnd = tail.size() == 2 && Double.compare(tail.getFirst().getValueAsDouble(), lastValue) == 0;
				positionIndex = lastIndex + 1;
			}
			return true;
		} catch (IOException exception) {
			return false;
		}
	}

	public void close() {
		try {
			flush();
		} catch (IOException exception) {
			// the file is closed below whatever happened to the last values
		}
		indexValueFile.close();
	}

	// ------------------------------------------------------------------------------------------
	// writing

	/**
	 * Stores the whole values in the buffer as consecutive records from the position index on. The
	 * position index itself is left for the caller to advance.
	 */
	public void addValues(ByteBuffer buff) throws IOException {
		long index = positionIndex;
		while (buff.remaining() >= valueType.dataSizeBytes()) {
			double value = ValueCodec.get(buff, valueType);
			addDenseValue(index, value);
			index++;
		}
		flush();
	}

	public void addValue(long recNumber, double value) throws IOException {
		if (numberPairs == 0 && add0IndexNAV && recNumber > 0) {
			appendPair(0, ValueCodec.NO_VALUE);
		}
		appendPair(recNumber, value);
		lastPairIsRunEnd = false;
		flush();
	}

	/**
	 * The rightmost pair, when it lies between the last stored pair and the new record, is stored
	 * first, so the previous value ends where the caller says it did.
	 */
	public void addValue(long recNumber, double value, IndexValuePair rightmostPair) throws IOException {
		if (rightmostPair != null && numberPairs > 0 && rightmostPair.getIndex() > lastIndex && rightmostPair.getIndex() < recNumber) {
			appendPair(rightmostPair.getIndex(), rightmostPair.getValueAsDouble());
		}
		addValue(recNumber, value);
	}

	private void addDenseValue(long index, double value) throws IOException {
		if (numberPairs == 0 && add0IndexNAV && index > 0) {
			appendPair(0, ValueCodec.NO_VALUE);
		}
		if (numberPairs > 0 && Double.compare(value, lastValue) == 0) {
			if (lastPairIsRunEnd) {
				overwriteLastIndex(index);
			} else {
				appendPair(index, value);
				lastPairIsRunEnd = true;
			}
			return;
		}
		appendPair(index, value);
		lastPairIsRunEnd = false;
	}

	private void appendPair(long index, double value) throws IOException {
		if (batch == null) {
			batch = ByteBuffer.allocate(BATCH_PAIRS * pairSizeBytes);
		}
		if (batch.remaining() < pairSizeBytes) {
			flush();
		}
		batch.putLong(index);
		ValueCodec.put(batch, valueType, value);
		numberPairs++;
		lastIndex = index;
		lastValue = value;
	}

	private void overwriteLastIndex(long index) throws IOException {
		long lastPair = numberPairs - 1;
		if (batch != null && lastPair >= batchStartPair) {
			batch.putLong((int) ((lastPair - batchStartPair) * pairSizeBytes), index);
		} else {
			ByteBuffer indexBuffer = ByteBuffer.allocate(Long.BYTES);
			indexBuffer.putLong(0, index);
			writeFully(indexBuffer, lastPair * pairSizeBytes);
		}
		lastIndex = index;
	}

	private void flush() throws IOException {
		if (batch == null || batch.position() == 0) {
			return;
		}
		batch.flip();
		writeFully(batch, batchStartPair * pairSizeBytes);
		batch.clear();
		batchStartPair = numberPairs;
	}

	private void writeFully(ByteBuffer buffer, long filePosition) throws IOException {
		FileChannel channel = indexValueFile.getFileChannel();
		long position = filePosition;
		while (buffer.hasRemaining()) {
			position += channel.write(buffer, position);
		}
	}

	// ------------------------------------------------------------------------------------------
	// reading

	/**
	 * Pairs on disk; a file that is not open counts as empty.
	 */
	long numberPairs() throws IOException {
		FileChannel channel = indexValueFile.getFileChannel();
		if (channel == null) {
			return 0;
		}
		return channel.size() / pairSizeBytes;
	}

	List<IndexValuePair> readPairs(long firstPair, int maxPairs) throws IOException {
		List<IndexValuePair> pairs = new ArrayList<>();
		long count = Math.min(maxPairs, numberPairs() - firstPair);
		if (count <= 0) {
			return pairs;
		}
		ByteBuffer buffer = ByteBuffer.allocate((int) count * pairSizeBytes);
		FileChannel channel = indexValueFile.getFileChannel();
		long position = firstPair * pairSizeBytes;
		while (buffer.hasRemaining()) {
			int read = channel.read(buffer, position);
			if (read < 0) {
				break;
			}
			position += read;
		}
		buffer.flip();
		while (buffer.remaining() >= pairSizeBytes) {
			long index = buffer.getLong();
			pairs.add(new IndexValuePair(index, ValueCodec.get(buffer, valueType)));
		}
		return pairs;
	}

	private long readIndex(long pair) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
		indexValueFile.getFileChannel().read(buffer, pair * pairSizeBytes);
		return buffer.getLong(0);
	}

	/**
	 * The last pair whose index is at or before the given index, or -1 if there is none.
	 */
	private long lastPairAtOrBefore(long index, long pairs) throws IOException {
		long low = 0;
		long high = pairs - 1;
		long found = -1;
		while (low <= high) {
			long mid = (low + high) >>> 1;
			if (readIndex(mid) <= index) {
				found = mid;
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		return found;
	}

	public boolean isFileEmpty() throws IOException {
		return numberPairs() == 0;
	}

	/**
	 * Null when the file holds no pairs.
	 */
	public IndexValuePair lastIndexValue() throws IOException {
		long pairs = numberPairs();
		if (pairs == 0) {
			return null;
		}
		return readPairs(pairs - 1, 1).getFirst();
	}

	/**
	 * Min and max of the stored values, ignoring no-value markers. With no values the result stays
	 * (Double.MAX_VALUE, -Double.MAX_VALUE).
	 */
	public DoubleMinMax minMaxValues() throws IOException {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		long pairs = numberPairs();
		for (long first = 0; first < pairs; first += BATCH_PAIRS) {
			for (IndexValuePair pair : readPairs(first, BATCH_PAIRS)) {
				double value = pair.getValueAsDouble();
				if (Double.isFinite(value)) {
					min = Math.min(min, value);
					max = Math.max(max, value);
				}
			}
		}
		return new DoubleMinMax(min, max);
	}

	/**
	 * One value for every record from startIndex to endIndex inclusive. Records before the first
	 * pair have no value; records after the last pair repeat it. Interpolation is skipped next to
	 * a no-value marker or an end marker (any non-finite value).
	 */
	public double[] getDenseValuesAsDoubles(long startIndex, long endIndex, IntermediateValueType intermediateValueType) throws IOException {
		int numberValues = (int) Math.max(0, endIndex - startIndex + 1);
		double[] values = new double[numberValues];
		if (numberValues == 0) {
			return values;
		}

		long pairs = numberPairs();
		long leftPair = lastPairAtOrBefore(startIndex, pairs);

		boolean haveLeft = false;
		long leftIndex = 0;
		double leftValue = ValueCodec.NO_VALUE;
		long nextPair = Math.max(leftPair, 0);
		List<IndexValuePair> block = new ArrayList<>();
		int blockPos = 0;

		IndexValuePair right = null;
		long recordNumber = startIndex;
		for (int i = 0; i < numberValues; i++, recordNumber++) {
			while (true) {
				if (right == null) {
					if (blockPos >= block.size()) {
						block = readPairs(nextPair, BATCH_PAIRS);
						nextPair += block.size();
						blockPos = 0;
					}
					if (blockPos < block.size()) {
						right = block.get(blockPos++);
					}
				}
				if (right == null || right.getIndex() > recordNumber) {
					break;
				}
				haveLeft = true;
				leftIndex = right.getIndex();
				leftValue = right.getValueAsDouble();
				right = null;
			}

			if (!haveLeft) {
				values[i] = ValueCodec.NO_VALUE;
			} else if (intermediateValueType == IntermediateValueType.INTERPOLATED && right != null
					&& recordNumber != leftIndex && Double.isFinite(leftValue) && Double.isFinite(right.getValueAsDouble())) {
				double fraction = (double) (recordNumber - leftIndex) / (double) (right.getIndex() - leftIndex);
				values[i] = leftValue + (right.getValueAsDouble() - leftValue) * fraction;
			} else {
				values[i] = leftValue;
			}
		}
		return values;
	}

	/**
	 * Puts the records from startIndex to endIndex, in the file's value type, into the buffer from
	 * its position, as many as fit; returns the number of bytes put.
	 */
	public int getDenseValuesAsBuffer(long startIndex, long endIndex, IntermediateValueType intermediateValueType, ByteBuffer buff) throws IOException {
		int sizeBytes = valueType.dataSizeBytes();
		long fit = buff.remaining() / sizeBytes;
		long last = Math.min(endIndex, startIndex + fit - 1);
		double[] values = getDenseValuesAsDoubles(startIndex, last, intermediateValueType);
		for (double value : values) {
			ValueCodec.put(buff, valueType, value);
		}
		return values.length * sizeBytes;
	}
}
