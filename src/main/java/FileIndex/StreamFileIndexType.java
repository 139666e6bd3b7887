package FileIndex;

/**
 * Type of a record in a stream index file; IdxFileWriter stores it as one byte (0x00, 0x01, 0x02,
 * 0x03, 0xFF) and IndexFileRecord_V1 maps the byte back.
 */
public enum StreamFileIndexType {
    /**
     * A new type needs its byte in both IdxFileWriter and IndexFileRecord_V1.
     */
    ERROR,
    BUFFER,
    MAINDATA,
    SECONDARYDATA,
    DATAERROR
}
