package FileIO;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Read access to a channel data file.
 */
public interface IfDataInFile {

    /**
     * @return the current position within the file
     */
    long position();

    /**
     * Sets the next position to read in the file.
     */
    boolean position(long pos);

    /**
     * Reads from the current position into the buffer.
     * @return the number of bytes read, possibly zero, or -1 at the end of the data
     */
    int read(ByteBuffer bBuffer) throws IOException;
}
