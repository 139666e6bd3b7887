/*
 * Converts one channel file of fixed-size dense values from srcDataType to dstDataType and writes
 * them to a new destination file. convert() first creates dstFile, then reads the source through a
 * FileChannel in 2048-byte chunks, starting at the byte offset of the first requested record. It
 * widens each chunk to doubles with ArrayUtilities, narrows those to the destination type and
 * appends them to dstFile. Each ArrayUtilities call gets the no-value marker of its own type and
 * the double marker. On success the shared converter's progress task, if there is one, counts one
 * more file; on failure errorMsg holds the reason and false is returned.
 */
package archive.dsconverter;

import Channels.ChannelDataType;

import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.arrays.ArrayUtilities;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Converts the dense data of a single channel file from the source data type to the destination data type.
 *
 * Use try with resources so as to be sure the files are closed when this class finishes.
 */
public class DenseToDenseFileConversion extends FileConversion {

    /**
     * Owner of the progress task. It may be null and is only read after a successful conversion.
     */
    protected DataStorageConverter dataStorageConverter;
    protected File srcFile;
    protected File dstFile;
    protected ChannelDataType srcDataType;
    protected ChannelDataType dstDataType;
    /**
     * When true the whole file is converted and recordRange is never read.
     */
    protected boolean allRecords;
    /**
     * First and last record numbers to copy; both ends are included.
     */
    protected Range recordRange;
    /**
     * Set to "OK" at the start of convert() and replaced with the reason whenever convert()
     * returns false.
     */
    protected String errorMsg;


    /**
     * C'tor
     *
     * @param srcFile    File for data
     * @param srcDataType  Type of data for source channel
     * @param dstDataType  Type of data for destination channel
     */

    public DenseToDenseFileConversion(DataStorageConverter  dataStorageConverter,
                                      File srcFile,
                                      File dstFile,
                                      ChannelDataType srcDataType,
                                      ChannelDataType dstDataType,
                                      boolean allRecords,
                                      Range recordRange) {
        // The constructor only stores its arguments; no file is touched until convert().
        this.dataStorageConverter = dataStorageConverter;
        this.srcFile = srcFile;
        this.dstFile = dstFile;
        this.srcDataType = srcDataType;
        this.dstDataType = dstDataType;
        this.allRecords = allRecords;
        this.recordRange = recordRange;
    }


    /**
     * Create the destination file and write the converted data into it
     *
     * @return OK (true ) or not OK (false)
     */

    public boolean convert() {

        // Reset so that errorMsg reflects this call only.
        errorMsg = "OK";

        try {
            // createNewFile returns false when dstFile already exists, so existing data is never
            // overwritten. An IOException, for example from a missing parent directory, is
            // reported with the same message.
            boolean createOK = dstFile.createNewFile();
            if (!createOK) {
                errorMsg = "Error creating destination recording directory data file: " + dstFile.getAbsolutePath();
                return false;
            }

        } catch (IOException exception) {
            errorMsg = "Error creating destination recording directory data file: " + dstFile.getAbsolutePath();
            return false;
        }

        // Size of one source record in bytes; record numbers are multiplied by it to get file
        // offsets.
        int srcDataSizeBytes = srcDataType.dataSizeBytes();

        try (
                RandomAccessFile reader = new RandomAccessFile(srcFile, "r");
                FileChannel srcChannel = reader.getChannel();
                RandomAccessFile writer = new RandomAccessFile(dstFile, "rw");
                FileChannel dstChannel = writer.getChannel()
        ) {


            // determine start and end position for read of file
            long fileSizeBytes = srcChannel.size();
            long startFilePos;
            long endFilePos;
            if (allRecords) {
                startFilePos = 0;
                // In this mode the loop simply reads until end of file, and the trimming below,
                // which uses endFilePos, is skipped.
                endFilePos = fileSizeBytes / srcDataSizeBytes;
            } else {
                long startRecNumber = recordRange.getStart();
                long endRecNumber = recordRange.getEnd();
                // Record numbers become byte offsets and the range end is inclusive; with 2-byte
                // shorts, records 10 to 20 map to bytes 20 to 42.
                startFilePos = startRecNumber * srcDataSizeBytes;
                endFilePos = (endRecNumber + 1) * srcDataSizeBytes;
            }
            // move read position for reader to the start position on the file
            srcChannel.position(startFilePos);

            // 2048 bytes hold a whole number of values for every 1, 2, 4 or 8 byte type, e.g. 1024
            // shorts or 256 doubles.
            int bufferSizeBytes = 2048;
            ByteBuffer srcBuffer = ByteBuffer.allocate(bufferSizeBytes);
            boolean continueRead = true;
            while (continueRead) {

                // rewind back to start of buffer and load data from file
                srcBuffer.rewind();
                int numBytesRead = srcChannel.read(srcBuffer);
                srcBuffer.rewind();
                // -1 means end of file. With a record range this is also how the loop ends when
                // the file is shorter than the range end.
                if (numBytesRead == -1) {
                    continueRead = false;
                    continue;
                }

                // After the read, the position is just past the last byte read, so any part of the
                // chunk beyond endFilePos is overlap to drop. Example: with shorts and records 10
                // to 20, startFilePos is 20 and endFilePos is 42. A full read leaves the position
                // at 2068, so overlap is 2026 and numBytes is 22, which is 11 shorts for records
                // 10 to 20, and reading stops.
                long filePos = srcChannel.position();
                int numBytes = numBytesRead;
                if (!allRecords) {
                    if (srcChannel.position() > endFilePos) {
                        long overlap = (filePos - endFilePos);
                        numBytes = (int) (numBytesRead - overlap);
                        continueRead = false;
                    }
                }

                // read values
                double[] srcDoubleValues;
                // Only the first numBytes bytes of the buffer are taken, with each branch dividing
                // by its value size. The typed views use the buffer's default big-endian order.
                if (srcDataType.isByte()) {
                    byte[] tmpByteArray = new byte[numBytes / 1];
                    srcBuffer.get(tmpByteArray);
                    srcDoubleValues = ArrayUtilities.toDoubleArray(tmpByteArray,
                            ChannelDataType.byteNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                } else if (srcDataType.isShort()) {
                    short[] tmpShortArray = new short[numBytes / 2];
                    srcBuffer.asShortBuffer().get(tmpShortArray);
                    srcDoubleValues = ArrayUtilities.toDoubleArray(tmpShortArray,
                            ChannelDataType.shortNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                } else if (srcDataType.isInt()) {
                    int[] tmpIntArray = new int[numBytes / 4];
                    srcBuffer.asIntBuffer().get(tmpIntArray);
                    srcDoubleValues = ArrayUtilities.toDoubleArray(tmpIntArray,
                            ChannelDataType.intNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                } else if (srcDataType.isLong()) {
                    long[] tmpLongArray = new long[numBytes / 8];
                    srcBuffer.asLongBuffer().get(tmpLongArray);
                    srcDoubleValues = ArrayUtilities.toDoubleArray(tmpLongArray,
                            ChannelDataType.longNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                } else if (srcDataType.isFloat()) {
                    float[] tmpFloatArray = new float[numBytes / 4];
                    srcBuffer.asFloatBuffer().get(tmpFloatArray);
                    srcDoubleValues = ArrayUtilities.toDoubleArray(tmpFloatArray,
                            ChannelDataType.floatNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                } else if (srcDataType.isDouble()) {
                    // Double sources need no widening and are passed on as read.
                    double[] tmpDoubleValues = new double[numBytes / 8];
                    srcBuffer.asDoubleBuffer().get(tmpDoubleValues);
                    srcDoubleValues = tmpDoubleValues;
                } else {
                    // Returning inside try-with-resources still closes all four resources.
                    errorMsg = "Invalid src data type for data file : " + dstFile.getAbsolutePath();
                    return false;
                }

                // Each destination buffer is sized to exactly the converted values, e.g. 1024
                // short values become 4096 bytes when dstDataType is int.
                ByteBuffer dstBuffer;
                if (dstDataType.isByte()) {
                    byte[] dstValues = ArrayUtilities.toByteArray(srcDoubleValues,
                            ChannelDataType.byteNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                    dstBuffer = ByteBuffer.allocate(srcDoubleValues.length * 1);
                    dstBuffer.put(dstValues);
                } else if (dstDataType.isShort()) {
                    short[] dstValues = ArrayUtilities.toShortArray(srcDoubleValues,
                            ChannelDataType.shortNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                    dstBuffer = ByteBuffer.allocate(srcDoubleValues.length * 2);
                    dstBuffer.asShortBuffer().put(dstValues);
                } else if (dstDataType.isInt()) {
                    int[] dstValues = ArrayUtilities.toIntArray(srcDoubleValues,
                            ChannelDataType.intNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                    dstBuffer = ByteBuffer.allocate(srcDoubleValues.length * 4);
                    dstBuffer.asIntBuffer().put(dstValues);
                } else if (dstDataType.isLong()) {
                    long[] dstValues = ArrayUtilities.toLongArray(srcDoubleValues,
                            ChannelDataType.longNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                    dstBuffer = ByteBuffer.allocate(srcDoubleValues.length * 8);
                    dstBuffer.asLongBuffer().put(dstValues);
                } else if (dstDataType.isFloat()) {
                    float[] dstValues = ArrayUtilities.toFloatArray(srcDoubleValues,
                            ChannelDataType.floatNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                    dstBuffer = ByteBuffer.allocate(srcDoubleValues.length * 4);
                    dstBuffer.asFloatBuffer().put(dstValues);
                } else if (dstDataType.isDouble()) {
                    dstBuffer = ByteBuffer.allocate(srcDoubleValues.length * 8);
                    dstBuffer.asDoubleBuffer().put(srcDoubleValues);
                } else {
                    errorMsg = "Invalid dst data type for data file : " + dstFile.getAbsolutePath();
                    return false;
                }
                // The byte branch advances dstBuffer's position while the view-based branches
                // leave it at 0. Rewinding makes every branch write the whole buffer.
                dstBuffer.rewind();
                // dstChannel starts at position 0 and advances with each write, so the chunks are
                // appended in read order.
                dstChannel.write(dstBuffer);
            }

        } catch (IOException exception) {
            // I/O errors are reported in errorMsg and the partly written destination file is removed.
            errorMsg = "Error converting data file: " + srcFile.getAbsolutePath() + " : " + exception.getMessage();
            // Without this, a later createNewFile on the same path would return false.
            dstFile.delete();
            return false;
        }

        // Counted only after the resources are closed and the whole file was converted.
        if ((dataStorageConverter != null) && (dataStorageConverter.progressTask != null)) {
            dataStorageConverter.progressTask.incrementNumberProcessedFiles();
        }

        // errorMsg is still "OK" at this point.
        return true;
    }
}
