package FileIO;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Write access to a channel data file: dense files take whole buffers, sparse files take single
 * values at a record number.
 */
public interface IfDataOutFile {

    /**
     * Dense files take whole buffers; sparse files use the record-number overload.
     */
    void write(ByteBuffer buff) throws IOException;

    void write(long recNumber, double value) throws IOException;
}
