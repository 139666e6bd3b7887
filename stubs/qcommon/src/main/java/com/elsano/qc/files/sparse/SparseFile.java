// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.files.sparse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A sparse data file on disk: a headerless run of (long index, value) pairs, big-endian, in
 * increasing index order. The value width follows the channel's data type.
 */
public class SparseFile {

	private static final Logger LOGGER = LoggerFactory.getLogger(SparseFile.class);

	private final File file;
	private RandomAccessFile randomAccessFile;
	private FileChannel fileChannel;

	public SparseFile(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Opens the file for reading; false if it does not exist or cannot be opened.
	 */
	public boolean open() {
		return open(false);
	}

	/**
	 * Read-write mode creates the file when missing. An already open file is left as it is.
	 */
	boolean open(boolean readWrite) {
		if (randomAccessFile != null) {
			return true;
		}
		try {
			randomAccessFile = new RandomAccessFile(file, readWrite ? "rw" : "r");
			fileChannel = randomAccessFile.getChannel();
			return true;
		} catch (FileNotFoundException exception) {
			LOGGER.error("Error opening sparse file {}", file, exception);
			return false;
		}
	}

	public boolean close() {
		if (randomAccessFile == null) {
			return true;
		}
		try {
			fileChannel.close();
			randomAccessFile.close();
			return true;
		} catch (IOException exception) {
			LOGGER.error("Error closing sparse file {}", file, exception);
			return false;
		} finally {
			randomAccessFile = null;
			fileChannel = null;
		}
	}

	public RandomAccessFile getRandomAccessFile() {
		return randomAccessFile;
	}

	public FileChannel getFileChannel() {
		return fileChannel;
	}
}
