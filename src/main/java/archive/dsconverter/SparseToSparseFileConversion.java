/*
 * Converts one channel file of sparse pairs, each an 8-byte long record index followed by a value
 * of srcDataType, into pairs whose values have dstDataType. convert() creates dstFile, then reads
 * the source in chunks that hold a whole number of pairs, sized by the FileConversion helpers. It
 * widens the values to doubles, optionally keeps only the pairs within recordRange with their
 * indices rebased to its start, narrows the values to dstDataType and appends the pairs.
 * valueAtStart and rangeStarted carry range state from one chunk to the next. As in the dense
 * conversion, the result is a boolean plus errorMsg, and a success adds to the progress count.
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
import java.util.Arrays;

/**
 * Converts the sparse (index, value) data of a single channel file from the source data type to the
 * destination data type.
 */
public class SparseToSparseFileConversion extends FileConversion {

    /**
     * May be null; only used to reach the progress task after a success.
     */
    protected DataStorageConverter dataStorageConverter;
    protected File srcFile;
    protected File dstFile;
    protected ChannelDataType srcDataType;
    protected ChannelDataType dstDataType;
    /**
     * When true, every pair is copied with its index unchanged and recordRange is never read.
     */
    protected boolean allRecords;
    /**
     * Inclusive first and last record indices. Kept pairs get indices relative to the start.
     */
    protected Range recordRange;
    /**
     * "OK" during a run and after a success; the failure reason when convert() returns false.
     */
    protected String errorMsg;


    /**
     * C'tor
     *
     * @param dataStorageConverter  The main data storage converter class
     * @param srcFile    File for data
     * @param srcDataType  Type of data for source channel
     * @param dstDataType  Type of data for destination channel
     */

    public SparseToSparseFileConversion(DataStorageConverter  dataStorageConverter,
                                        File srcFile,
                                        File dstFile,
                                        ChannelDataType srcDataType,
                                        ChannelDataType dstDataType,
                                        boolean allRecords,
                                        Range recordRange) {
        // Stores the arguments only; the files are opened in convert().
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

        errorMsg = "OK";

        try {
            // createNewFile returns false when dstFile exists, so existing data is never
            // overwritten.
            boolean createOK = dstFile.createNewFile();
            if (!createOK) {
                errorMsg = "Error creating destination recording directory data file: " + dstFile.getAbsolutePath();
                return false;
            }

        } catch (IOException exception) {
            errorMsg = "Error creating destination recording directory data file: " + dstFile.getAbsolutePath();
            return false;
        }

        // For example, 8 + 2 = 10 bytes for short values and 8 + 8 = 16 bytes for doubles.
        int pairSizeBytes = pairSizeBytes(srcDataType.getDataType());

        try (
                RandomAccessFile reader = new RandomAccessFile(srcFile, "r");
                FileChannel srcChannel = reader.getChannel();
                RandomAccessFile writer = new RandomAccessFile(dstFile, "rw");
                FileChannel dstChannel = writer.getChannel()
        ) {

            // A pair's place in the file does not follow its record number, so the whole file is
            // read and a record range is applied to the pair indices further down.
            Double valueAtStart = null;
            // Set at the first pair whose index is at or after the range start. From then on no
            // leading pair is inserted.
            boolean rangeStarted = false;

            // init buffer size depending on type of data being processed
            int bufferSizeBytes = bufferSizeBytes(srcDataType.getDataType());
            // The sizes come from FileConversion: shorts give 204 pairs of 10 bytes (2040 bytes),
            // ints 170 × 12 = 2040 bytes and doubles 128 × 16 = 2048 bytes, so each buffer holds
            // only whole pairs.
            ByteBuffer srcBuffer = ByteBuffer.allocate(bufferSizeBytes);

            boolean continueRead = true;
            while (continueRead) {

                // rewind back to start of buffer and load data from file
                srcBuffer.rewind();
                int numBytesRead = srcChannel.read(srcBuffer);
                // The second rewind puts the first byte read at position 0 for the relative
                // getLong and get calls below.
                srcBuffer.rewind();
                if (numBytesRead == -1) {
                    continueRead = false;
                    // A range that no pair has reached yet still gets its leading pair below.
                    if (allRecords || rangeStarted) continue;
                    // The end of file is treated as an empty chunk, so the range code below runs
                    // once more with continueRead already false and can emit the leading pair.
                    numBytesRead = 0;
                }

                // have pairs so size of array needs to adjust accordingly to the number read
                int numberPairsRead = numBytesRead / pairSizeBytes;

                // temporary arrays are used instead of array list to improve performance.
                long[] indices = new long[numberPairsRead];
                // Each array has one slot per pair, but the loop below fills only the one matching
                // srcDataType.
                byte[] tmpByteArray = new byte[numberPairsRead];
                short[] tmpShortArray = new short[numberPairsRead];
                int[] tmpIntArray = new int[numberPairsRead];
                long[] tmpLongArray = new long[numberPairsRead];
                float[] tmpFloatArray = new float[numberPairsRead];
                double[] tmpDoubleArray = new double[numberPairsRead];

                for (int i = 0; i < numberPairsRead; i++) {

                    // Relative reads use ByteBuffer's default big-endian order: the index first,
                    // then the value, matching the layout written below.
                    long index = srcBuffer.getLong();
                    indices[i] = index;

                    if (srcDataType.isByte()) {
                        byte value = srcBuffer.get();
                        tmpByteArray[i] = value;
                    } else if (srcDataType.isShort()) {
                        short value = srcBuffer.getShort();
                        tmpShortArray[i] = value;
                    } else if (srcDataType.isInt()) {
                        int value = srcBuffer.getInt();
                        tmpIntArray[i] = value;
                    } else if (srcDataType.isLong()) {
                        long value = srcBuffer.getLong();
                        tmpLongArray[i] = value;
                    } else if (srcDataType.isFloat()) {
                        float value = srcBuffer.getFloat();
                        tmpFloatArray[i] = value;
                    } else if (srcDataType.isDouble()) {
                        double value = srcBuffer.getDouble();
                        tmpDoubleArray[i] = value;
                    }
                }

                // Each non-double source is widened with its own no-value marker, passed alongside
                // the double marker.
                double[] srcDoubleValues;
                if (srcDataType.isByte()) {
                    srcDoubleValues = ArrayUtilities.toDoubleArray(tmpByteArray,
                            ChannelDataType.byteNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                } else if (srcDataType.isShort()) {
                    srcDoubleValues = ArrayUtilities.toDoubleArray(tmpShortArray,
                            ChannelDataType.shortNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                } else if (srcDataType.isInt()) {
                    srcDoubleValues = ArrayUtilities.toDoubleArray(tmpIntArray,
                            ChannelDataType.intNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                } else if (srcDataType.isLong()) {
                    srcDoubleValues = ArrayUtilities.toDoubleArray(tmpLongArray,
                            ChannelDataType.longNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                } else if (srcDataType.isFloat()) {
                    srcDoubleValues = ArrayUtilities.toDoubleArray(tmpFloatArray,
                            ChannelDataType.floatNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                } else if (srcDataType.isDouble()) {
                    srcDoubleValues = tmpDoubleArray;
                } else {
                    errorMsg = "Invalid src data type for data file : " + dstFile.getAbsolutePath();
                    return false;
                }

                if (!allRecords) {
                    // Only the pairs inside the range are kept, their indices counted from its
                    // start as in the dense conversions, led by a pair at 0 holding the value in
                    // force at the start.
                    long startRecNumber = recordRange.getStart();
                    // The extra slot is room for a leading pair, whose rangeIndices entry keeps
                    // its default of 0.
                    long[] rangeIndices = new long[numberPairsRead + 1];
                    double[] rangeValues = new double[numberPairsRead + 1];
                    int numberRangePairs = 0;
                    // Stops at the first pair past the range end, so any later pairs in the chunk
                    // are skipped as well.
                    for (int i = 0; i < numberPairsRead && continueRead; i++) {
                        // Pairs before the range only update valueAtStart, which may carry across
                        // chunks.
                        if (indices[i] < startRecNumber) {
                            valueAtStart = srcDoubleValues[i];
                            continue;
                        }
                        // No leading pair is added when a pair lies exactly at the start or when
                        // no pair came before it. Example: range 100 to 200 with pairs (50,3),
                        // (150,7) and (250,9) gives output (0,3) and (50,7), and reading stops at
                        // 250.
                        if (!rangeStarted && indices[i] > startRecNumber && valueAtStart != null) {
                            rangeValues[numberRangePairs++] = valueAtStart; // at index 0
                        }
                        rangeStarted = true;
                        // The first pair at or past the start may already be beyond the end. With
                        // pairs (50,3) and (250,9) and range 100 to 200, the only output is (0,3).
                        if (indices[i] > recordRange.getEnd()) {
                            continueRead = false;
                        } else {
                            rangeIndices[numberRangePairs] = indices[i] - startRecNumber;
                            rangeValues[numberRangePairs++] = srcDoubleValues[i];
                        }
                    }
                    // The file ended before any pair reached the range.
                    if (!continueRead && !rangeStarted && valueAtStart != null) {
                        rangeValues[numberRangePairs++] = valueAtStart; // at index 0
                    }
                    // Shrinks the arrays to the kept pairs so the buffer sizes below match what is
                    // written.
                    indices = Arrays.copyOf(rangeIndices, numberRangePairs);
                    srcDoubleValues = Arrays.copyOf(rangeValues, numberRangePairs);
                    numberPairsRead = numberRangePairs;
                }

                ByteBuffer dstBuffer;
                if (dstDataType.isByte()) {
                    byte[] dstValues = ArrayUtilities.toByteArray(srcDoubleValues,
                            ChannelDataType.byteNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                    // Sized for exactly the kept pairs, e.g. 204 pairs with byte values take 204 ×
                    // 9 = 1836 bytes.
                    int dstBufferSizeBytes = (indices.length * Long.BYTES) + (srcDoubleValues.length * 1);
                    dstBuffer = ByteBuffer.allocate(dstBufferSizeBytes);
                    // Each value is written directly after its index, so the pairs are put one by
                    // one.
                    for (int i = 0; i < numberPairsRead; i++) {
                        dstBuffer.putLong(indices[i]);
                        dstBuffer.put(dstValues[i]);
                    }
                } else if (dstDataType.isShort()) {
                    short[] dstValues = ArrayUtilities.toShortArray(srcDoubleValues,
                            ChannelDataType.shortNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                    int dstBufferSizeBytes = (indices.length * Long.BYTES) + (srcDoubleValues.length * 2);
                    dstBuffer = ByteBuffer.allocate(dstBufferSizeBytes);
                    for (int i = 0; i < numberPairsRead; i++) {
                        dstBuffer.putLong(indices[i]);
                        dstBuffer.putShort(dstValues[i]);
                    }
                } else if (dstDataType.isInt()) {
                    int[] dstValues = ArrayUtilities.toIntArray(srcDoubleValues,
                            ChannelDataType.intNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                    int dstBufferSizeBytes = (indices.length * Long.BYTES) + (srcDoubleValues.length * 4);
                    dstBuffer = ByteBuffer.allocate(dstBufferSizeBytes);
                    for (int i = 0; i < numberPairsRead; i++) {
                        dstBuffer.putLong(indices[i]);
                        dstBuffer.putInt(dstValues[i]);
                    }
                } else if (dstDataType.isLong()) {
                    long[] dstValues = ArrayUtilities.toLongArray(srcDoubleValues,
                            ChannelDataType.longNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                    int dstBufferSizeBytes = (indices.length * Long.BYTES) + (srcDoubleValues.length * 8);
                    dstBuffer = ByteBuffer.allocate(dstBufferSizeBytes);
                    for (int i = 0; i < numberPairsRead; i++) {
                        dstBuffer.putLong(indices[i]);
                        dstBuffer.putLong(dstValues[i]);
                    }
                } else if (dstDataType.isFloat()) {
                    float[] dstValues = ArrayUtilities.toFloatArray(srcDoubleValues,
                            ChannelDataType.floatNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                    int dstBufferSizeBytes = (indices.length * Long.BYTES) + (srcDoubleValues.length * 4);
                    dstBuffer = ByteBuffer.allocate(dstBufferSizeBytes);
                    for (int i = 0; i < numberPairsRead; i++) {
                        dstBuffer.putLong(indices[i]);
                        dstBuffer.putFloat(dstValues[i]);
                    }
                } else if (dstDataType.isDouble()) {
                    int dstBufferSizeBytes = (indices.length * Long.BYTES) + (srcDoubleValues.length * 8);
                    dstBuffer = ByteBuffer.allocate(dstBufferSizeBytes);
                    for (int i = 0; i < numberPairsRead; i++) {
                        dstBuffer.putLong(indices[i]);
                        dstBuffer.putDouble(srcDoubleValues[i]);
                    }
                } else {
                    errorMsg = "Invalid dst data type for data file : " + dstFile.getAbsolutePath();
                    return false;
                }
                // The relative puts have moved the position to the end, so the buffer must be
                // rewound before writing.
                dstBuffer.rewind();
                // A chunk with no kept pairs writes zero bytes.
                dstChannel.write(dstBuffer);
            }

        } catch (IOException exception) {
            // I/O errors are reported in errorMsg and the partly written destination file is removed.
            errorMsg = "Error converting data file: " + srcFile.getAbsolutePath() + " : " + exception.getMessage();
            // Without this, a later createNewFile on the same path would return false.
            dstFile.delete();
            return false;
        }

        // Counted only once the resources are closed after a successful pass.
        if ((dataStorageConverter != null) && (dataStorageConverter.progressTask != null)) {
            dataStorageConverter.progressTask.incrementNumberProcessedFiles();
        }

        return true;
    }
}
