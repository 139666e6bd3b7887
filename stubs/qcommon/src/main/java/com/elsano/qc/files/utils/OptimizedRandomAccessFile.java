// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.files.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Random access to a text file whose readLine reads through a block buffer instead of one byte per
 * system call. Lines end at \n, \r or \r\n and bytes are taken as ISO-8859-1 characters, as in
 * RandomAccessFile.readLine.
 */
public class OptimizedRandomAccessFile {

	private static final int BUFFER_SIZE = 64 * 1024;

	private final RandomAccessFile randomAccessFile;
	private final byte[] buffer = new byte[BUFFER_SIZE];
	// file position of buffer[0], and the valid bytes and read index within the buffer
	private long bufferStart;
	private int bufferLength;
	private int bufferPos;

	public OptimizedRandomAccessFile(File file, String mode) throws FileNotFoundException {
		randomAccessFile = new RandomAccessFile(file, mode);
	}

	public long getFilePointer() throws IOException {
		return bufferStart + bufferPos;
	}

	public void seek(long pos) throws IOException {
		if (pos >= bufferStart && pos < bufferStart + bufferLength) {
			bufferPos = (int) (pos - bufferStart);
			return;
		}
		bufferStart = pos;
		bufferLength = 0;
		bufferPos = 0;
	}

	private int nextByte() throws IOException {
		if (bufferPos >= bufferLength) {
			long start = bufferStart + bufferLength;
			randomAccessFile.seek(start);
			int read = randomAccessFile.read(buffer, 0, BUFFER_SIZE);
			bufferStart = start;
			bufferLength = Math.max(read, 0);
			bufferPos = 0;
			if (read <= 0) {
				return -1;
			}
		}
		return buffer[bufferPos++] & 0xff;
	}

	/**
	 * The next line without its terminator, or null at the end of the file.
	 */
	public String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		int c = nextByte();
		if (c == -1) {
			return null;
		}
		while (c != -1 && c != '\n') {
			if (c == '\r') {
				long mark = getFilePointer();
				if (nextByte() != '\n') {
					seek(mark);
				}
				break;
			}
			line.append((char) c);
			c = nextByte();
		}
		return line.toString();
	}

	public void close() throws IOException {
		randomAccessFile.close();
	}
}
