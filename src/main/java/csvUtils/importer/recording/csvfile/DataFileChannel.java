/*
 * Writes one CSV column's values to its own binary file, converting each batch of doubles to the
 * channel's data type and appending it through a NIO FileChannel. The expected order is open
 * (which creates the file), then any number of write calls, then close. write relies on
 * fileChannel having been set by a successful open.
 */
package csvUtils.importer.recording.csvfile;

import Channels.ChannelDataType;

import com.elsano.qc.utils.arrays.ArrayUtilities;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFileChannel {

    private final Logger LOGGER = LoggerFactory.getLogger(DataFileChannel.class);

    /**
     * The full path is used to create and open the file; filename holds only the short name.
     */
    protected String filename_fullPath;
    protected String filename;            // "data101.srt"
    protected int fileNumber;
    protected int csvColIndex;
    /**
     * DataFileChannels reads this as a count of values per buffer, not a byte count.
     */
    protected int bufferSizeBytes;
    protected ChannelDataType channelDataType;

    protected FileChannel fileChannel;

    public DataFileChannel(String filename_fullPath, String filename, int fileNumber, int csvColIndex, int bufferSizeBytes, ChannelDataType channelDataType) {
        this.filename_fullPath = filename_fullPath;
        this.filename = filename;
        this.fileNumber = fileNumber;
        this.csvColIndex = csvColIndex;
        this.bufferSizeBytes = bufferSizeBytes;
        this.channelDataType = channelDataType;
    }

    public String getFilename() { return filename; }

    public int getCsvColIndex() {
        return csvColIndex;
    }

    public int getBufferSizeBytes() {
        return bufferSizeBytes;
    }

    /**
     * Returns true straight away if the channel is already open. Otherwise the file must not exist
     * yet: Files.createFile throws if the file exists or its directory is missing, and open then
     * returns false without logging. An existing file is therefore never appended to.
     */
    public boolean open() {

        // already open?
        if (fileChannel != null && fileChannel.isOpen()) {
            return true;
        }

        try {

            // create the file
            Path filePath = Paths.get(filename_fullPath);
            Files.createFile(filePath);

        } catch (IOException exception) {
            return false;
        }


        // APPEND makes every write go to the end of the file, so successive batches follow one
        // another.
        try {
            Path csvPath = Paths.get(filename_fullPath);
            fileChannel = FileChannel.open(csvPath, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
            return true;
        } catch (FileNotFoundException exception) {
            LOGGER.error("Data file not found", exception);
            return false;
        } catch (IOException exception) {
            LOGGER.error("Data file exception", exception);
            return false;
        }

    }

    /**
     * A channel that is already closed counts as success. A channel that was never opened is
     * logged and reported as a failure.
     */
    public boolean close() {

        if (fileChannel != null && !fileChannel.isOpen()) {
            return true;
        }

        if (fileChannel == null) {
            LOGGER.error("File channel is null");
            return false;
        }

        try {
            fileChannel.close();
            return true;
        } catch (IOException exception) {
            LOGGER.error("Exception closing data file", exception);
            return false;
        }

    }

    /**
     * FileChannel.write may write fewer bytes than remain, so the loop repeats until the buffer is
     * drained. A byte-count mismatch is only logged; the method still returns true. Only an
     * IOException yields false.
     */
    public boolean write(double[] values) {
        try {
            ByteBuffer byteBuffer = dstByteBuffer(values);
            int bytesToWrite = byteBuffer.capacity();
            int bytesWritten = 0;
            while (byteBuffer.hasRemaining()) {
                bytesWritten += fileChannel.write(byteBuffer);
            }
            if (bytesWritten != bytesToWrite) {
                LOGGER.error("Expected to write {} bytes, but actually wrote {} bytes", bytesToWrite, bytesWritten);
            }
        } catch (IOException exception) {
            LOGGER.error("Exception writing data to the data file", exception);
            return false;
        }
        return true;
    }

    /**
     * Copies values[offset .. offset+length) into a new array and writes just that slice. For
     * example, offset 0 and length 3 from a 1024-value buffer writes the first 3 values. A range
     * past the array's end throws IndexOutOfBoundsException.
     */
    public boolean write(double[] values, int offset, int length) {
        double[] valuesExtracted = new double[length];
        System.arraycopy(values, offset, valuesExtracted, 0, length);
        return write(valuesExtracted);
    }


    /**
     * Sizes the buffer at 1, 2, 4, 8, 4 or 8 bytes per value for byte, short, int, long, float or
     * double, so 3 values of type short take 6 bytes. ByteBuffer's default order is big-endian.
     * Each conversion is passed both the target type's no-value marker and the double one. An
     * unrecognised type returns null.
     */
    private ByteBuffer dstByteBuffer(double[] values) {

        ByteBuffer dstBuffer = null;

        if (channelDataType.isByte()) {
            byte[] dstValues = ArrayUtilities.toByteArray(values, ChannelDataType.byteNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
            dstBuffer = ByteBuffer.allocate(values.length * 1);
            dstBuffer.put(dstValues);
        }
        else if (channelDataType.isShort()) {
            short[] dstValues = ArrayUtilities.toShortArray(values, ChannelDataType.shortNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
            dstBuffer = ByteBuffer.allocate(values.length * 2);
            dstBuffer.asShortBuffer().put(dstValues);
        }
        else if (channelDataType.isInt()) {
            int[] dstValues = ArrayUtilities.toIntArray(values, ChannelDataType.intNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
            dstBuffer = ByteBuffer.allocate(values.length * 4);
            dstBuffer.asIntBuffer().put(dstValues);
        }
        else if (channelDataType.isLong()) {
            long[] dstValues = ArrayUtilities.toLongArray(values, ChannelDataType.longNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
            dstBuffer = ByteBuffer.allocate(values.length * 8);
            dstBuffer.asLongBuffer().put(dstValues);
        }
        else if (channelDataType.isFloat()) {
            float[] dstValues = ArrayUtilities.toFloatArray(values, ChannelDataType.floatNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
            dstBuffer = ByteBuffer.allocate(values.length * 4);
            dstBuffer.asFloatBuffer().put(dstValues);
        }
        else if (channelDataType.isDouble()) {
            dstBuffer = ByteBuffer.allocate(values.length * 8);
            dstBuffer.asDoubleBuffer().put(values);
        }
        else {
            // invalid type
            LOGGER.error("Invalid data type for data file");
            return dstBuffer;
        }

        // The byte branch's put moves the position to the end, which would leave nothing remaining
        // for write. Rewinding resets the position to 0. The typed views write through without
        // moving the parent's position, so rewinding is harmless for them.
        dstBuffer.rewind();

        return dstBuffer;
    }
}
