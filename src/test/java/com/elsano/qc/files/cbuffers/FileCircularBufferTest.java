package com.elsano.qc.files.cbuffers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A loop recording keeps only the last window of records: the reader of the same file sees just
 * those, and saving unrolls them oldest first.
 */
class FileCircularBufferTest {

	@TempDir
	File dir;

	@Test
	void keepsTheLastWindowForReaderAndSave() throws IOException {
		String path = new File(dir, "data000_000_000000000").getPath();
		// a 3 mS window at 1 mS per record holds 3 int records
		try (RandomAccessFile out = new RandomAccessFile(path, "rw"); RandomAccessFile in = new RandomAccessFile(path, "r")) {
			FileCircularBuffer writer = new FileCircularBuffer(path, 4, 3_000_000L, 1_000_000, new TmpBuffers(12));
			writer.setFileChannel(out.getChannel());
			ByteBuffer values = ByteBuffer.allocate(5 * 4);
			for (int i = 10; i < 15; i++) {
				values.putInt(i);
			}
			values.flip();
			writer.write(values);

			FileCircularBuffer reader = new FileCircularBuffer(path, 4, 3_000_000L, 1_000_000, new TmpBuffers(12));
			reader.setFileChannel(in.getChannel());
			assertEquals(2, reader.startRecordNumber());
			assertEquals(4, reader.endRecordNumber());
			assertEquals(5_000_000L, reader.elapsedTime_nS());
			reader.position(4); // one record after the oldest kept (record 2)
			ByteBuffer read = ByteBuffer.allocate(3 * 4);
			assertEquals(8, reader.read(read));
			assertEquals(13, read.getInt(0));
			assertEquals(14, read.getInt(4));

			ByteBuffer block = writer.toContinuousBlock();
			assertEquals(12, block.capacity());
			assertEquals(12, block.getInt());
			assertEquals(13, block.getInt());
			assertEquals(14, block.getInt());
		}
	}
}
