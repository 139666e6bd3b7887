// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.files.cbuffers;

import java.nio.ByteBuffer;

/**
 * A scratch buffer of a circular file's full size, allocated on first use and reused until
 * cleared; it receives the unrolled contents of the circular buffer.
 */
public class TmpBuffers {

	private final int numberBytes;
	private ByteBuffer buffer;

	public TmpBuffers(int numberBytes) {
		this.numberBytes = numberBytes;
	}

	ByteBuffer buffer() {
		if (buffer == null) {
			buffer = ByteBuffer.allocate(numberBytes);
		}
		buffer.clear();
		return buffer;
	}

	public void clear() {
		buffer = null;
	}
}
