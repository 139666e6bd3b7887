package archive.dsconverter;

import com.elsano.qc.utils.DataType;

/**
 *
 * This is the base class for all file conversions .
 *
 */

public abstract class FileConversion {

    /**
     * Number of pairs stored in buffer so size of buffer depends on data type for value
     *
     * @param valueType   Datatype for value
     *
     * @return   Size of buffer used for loading data
     */

    public int bufferSizeBytes(DataType valueType) {

        // Number of (index, value) pairs the buffer holds; narrower values get more pairs so the
        // buffer sizes come out close. For example, byte: 228 × 9 = 2052 bytes, and double: 128 ×
        // 16 = 2048 bytes.
        int n;

        int valueTypeSizeBytes = valueType.dataSizeBytes();

        if (valueType.isByte()) {
            n = 228;
        }
        else if (valueType.isShort()) {
            n = 204;
        }
        else if (valueType.isInt()) {
            n = 170;
        }
        else if (valueType.isLong()) {
            n = 128;
        }
        else if (valueType.isFloat()) {
            n = 170;
        }
        else if (valueType.isDouble()) {
            n = 128;
        }
        else {
            // Fallback for any other type.
            n = 256;
        }

        // Each pair is an 8-byte long index followed by the value.
        int pairSizeBytes = Long.BYTES + valueTypeSizeBytes;

        // A whole number of pairs, so a full read never cuts a pair in half.
        return (n * pairSizeBytes);
    }


    /**
     * Size of single pair
     *
     * @param valueType  Datatype for value
     * @return Size of pair as bytes
     */

    public int pairSizeBytes(DataType valueType) {
        int valueTypeSizeBytes = valueType.dataSizeBytes();
        return (Long.BYTES + valueTypeSizeBytes);
    }
}
