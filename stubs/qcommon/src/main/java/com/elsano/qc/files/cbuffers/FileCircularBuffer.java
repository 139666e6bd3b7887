// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.files.cbuffers;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A channel's recording file used as a ring that holds the last window of records.
 *
 * File layout (big-endian): a long with the number of records written so far, then the ring of
 * window-time / dt records. Record n sits in slot n % capacity, so the file keeps records
 * max(0, total - capacity) to total - 1. The writer and the readers of the same file each have
 * their own buffer object and share the state through the file. Positions are byte positions from
 * the oldest record still kept (position 0 is startRecordNumber()), as the recording's index gives
 * the window start as the first record of the file; the start is taken when the position is set.
 */
public class FileCircularBuffer {

	private static final int HEADER_BYTES = Long.BYTES;

	private final String filePath;
	private final int dataTypeSizeBytes;
	private final int dt_nS;
	private final long capacityRecords;
	private final TmpBuffers tmpBuffers;

	private FileChannel fileChannel;
	private RandomAccessFile ownFile;
	private long totalRecords;
	private long position;
	private long positionBaseRecord;

	public FileCircularBuffer(String filePath, int dataTypeSizeBytes, long maxWindowTime_nS, int dt_nS, TmpBuffers tmpBuffers) {
		this.filePath = filePath;
		this.dataTypeSizeBytes = dataTypeSizeBytes;
		this.dt_nS = dt_nS;
		this.capacityRecords = Math.max(1, maxWindowTime_nS / dt_nS);
		this.tmpBuffers = tmpBuffers;
	}

	public void setFileChannel(FileChannel fileChannel) {
		this.fileChannel = fileChannel;
	}

	/**
	 * Opens the file by its path, for reading it after the stream's own channel is closed.
	 */
	public void openFileChannel() throws IOException {
		ownFile = new RandomAccessFile(filePath, "r");
		fileChannel = ownFile.getChannel();
	}

	public void closeFileChannel() throws IOException {
		if (ownFile != null) {
			ownFile.close();
			ownFile = null;
		}
	}

	public int getDt_nS() {
		return dt_nS;
	}

	public long totalNumberRecords() {
		readTotalRecords();
		return totalRecords;
	}

	public long startRecordNumber() {
		return Math.max(0, totalNumberRecords() - capacityRecords);
	}

	public long endRecordNumber() {
		return totalNumberRecords() - 1;
	}

	public long numberRecords() {
		return Math.min(totalNumberRecords(), capacityRecords);
	}

	public long elapsedTime_nS() {
		return totalNumberRecords() * dt_nS;
	}

	public long position() {
		return position;
	}

	public boolean position(long pos) {
		position = pos;
		positionBaseRecord = startRecordNumber();
		return true;
	}

	// ------------------------------------------------------------------------------------------

	/**
	 * Appends the whole records in the buffer after the last record written.
	 */
	public void write(ByteBuffer buff) throws IOException {
		readTotalRecords();
		long record = totalRecords;
		while (buff.remaining() >= dataTypeSizeBytes) {
			long slot = record % capacityRecords;
			int records = (int) Math.min(buff.remaining() / dataTypeSizeBytes, capacityRecords - slot);
			ByteBuffer part = buff.slice(buff.position(), records * dataTypeSizeBytes);
			writeFully(part, HEADER_BYTES + slot * dataTypeSizeBytes);
			buff.position(buff.position() + records * dataTypeSizeBytes);
			record += records;
		}
		writeTotalRecords(record);
	}

	/**
	 * Stores one value at its record: a byte, short or int (rounded) or a double, by the value
	 * size.
	 */
	public void write(long recNumber, double value) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(dataTypeSizeBytes);
		switch (dataTypeSizeBytes) {
			case 1 -> buffer.put((byte) Math.round(value));
			case 2 -> buffer.putShort((short) Math.round(value));
			case 4 -> buffer.putInt((int) Math.round(value));
			default -> buffer.putDouble(value);
		}
		buffer.flip();
		writeFully(buffer, HEADER_BYTES + (recNumber % capacityRecords) * dataTypeSizeBytes);
		readTotalRecords();
		writeTotalRecords(Math.max(totalRecords, recNumber + 1));
	}

	/**
	 * Reads records from the position on into the buffer; records no longer in the ring read as
	 * zero bytes. Returns the bytes read, or -1 at the end of the records written.
	 */
	public int read(ByteBuffer buff) throws IOException {
		long start = startRecordNumber();
		long end = totalRecords;
		long record = positionBaseRecord + position / dataTypeSizeBytes;
		int bytesRead = 0;
		while (buff.remaining() >= dataTypeSizeBytes && record < end) {
			int records;
			if (record < start) {
				records = (int) Math.min(buff.remaining() / dataTypeSizeBytes, start - record);
				buff.put(new byte[records * dataTypeSizeBytes]);
			} else {
				long slot = record % capacityRecords;
				records = (int) Math.min(Math.min(buff.remaining() / dataTypeSizeBytes, capacityRecords - slot), end - record);
				ByteBuffer part = buff.slice(buff.position(), records * dataTypeSizeBytes);
				readFully(part, HEADER_BYTES + slot * dataTypeSizeBytes);
				buff.position(buff.position() + records * dataTypeSizeBytes);
			}
			record += records;
			bytesRead += records * dataTypeSizeBytes;
		}
		position += bytesRead;
		return bytesRead == 0 ? -1 : bytesRead;
	}

	/**
	 * The records still in the ring, oldest first, in one buffer of exactly their size.
	 */
	public ByteBuffer toContinuousBlock() throws IOException {
		long start = startRecordNumber();
		long records = totalRecords - start;
		ByteBuffer block = tmpBuffers.buffer().slice(0, (int) (records * dataTypeSizeBytes));
		long savedPosition = position;
		long savedBase = positionBaseRecord;
		position(0);
		read(block);
		position = savedPosition;
		positionBaseRecord = savedBase;
		block.flip();
		return block;
	}

	// ------------------------------------------------------------------------------------------

	private void readTotalRecords() {
		ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES);
		try {
			if (fileChannel != null && fileChannel.read(header, 0) == HEADER_BYTES) {
				totalRecords = header.getLong(0);
			}
		} catch (IOException exception) {
			// keeps the last count known
		}
	}

	private void writeTotalRecords(long total) throws IOException {
		ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES);
		header.putLong(0, total);
		writeFully(header, 0);
		totalRecords = total;
	}

	private void writeFully(ByteBuffer buffer, long filePosition) throws IOException {
		long at = filePosition;
		while (buffer.hasRemaining()) {
			at += fileChannel.write(buffer, at);
		}
	}

	private void readFully(ByteBuffer buffer, long filePosition) throws IOException {
		long at = filePosition;
		while (buffer.hasRemaining()) {
			int read = fileChannel.read(buffer, at);
			if (read < 0) {
				buffer.put(new byte[buffer.remaining()]);
				break;
			}
			at += read;
		}
	}
}
