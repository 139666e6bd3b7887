package archive.dsconverter.sparseconverter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies one legacy sparse data file into the new dir, dropping its leading 16-byte header.
 */
public class DataFileConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataFileConverter.class);

    private final File dataDir;

    // e.g. <data001_v1/channel_data_index>
    private final File dataFile;

    private String errorMsg;

    //*********************************************************************************************

    public DataFileConverter(File dataDir, File dataFile) {
        this.dataDir = dataDir;
        this.dataFile = dataFile;
    }

    public boolean convert() {

        // this will simply chop 16 bytes off the beginning of the file and save it under the same name in 'dataDir'.

        // skip any data files that does not exist
        errorMsg = "OK";
        if(!dataFile.exists()) return true;

        // output file e.g. 'channel_data_index'
        String dstFileName = dataFile.getName(); // same name as the source file
        File dstFile = new File(dataDir + File.separator + dstFileName);
        try {
            // createNewFile returns false if the destination already exists, so an earlier partial
            // run blocks conversion rather than being overwritten.
            boolean createOK = dstFile.createNewFile();
            if(!createOK) {
                errorMsg = "Error creating new data file: " + dstFile.getAbsolutePath();
                return false;
            }
        } catch (IOException exception) {
            errorMsg = "Error creating new data file: " + dstFile.getAbsolutePath();
            return false;
        }

        // if the 'dataFile' is zero bytes, no need to copy, we'll leave the zero length index file, done
        if(dataFile.length() == 0) return true;

        try(
            // open the 'data file' for reading
            RandomAccessFile reader = new RandomAccessFile(dataFile, "r");
            FileChannel srcChannel = reader.getChannel();

            // open the 'data index file' for writing
            RandomAccessFile writer = new RandomAccessFile(dstFile, "rw");
            FileChannel dstChannel = writer.getChannel()) {

            // skip the legacy index header data
            srcChannel.position(16);
            dstChannel.position(0);

            // copy the source file bytes to the dest file
            final int bufferSizeBytes = 2048;
            ByteBuffer srcBuffer = ByteBuffer.allocate(bufferSizeBytes);
            boolean continueRead = true;
            while (continueRead) {
                // Rewinding before the read makes each read fill from offset 0. Rewinding after
                // the read lets the write start at 0.
                srcBuffer.rewind();
                int numBytesRead = srcChannel.read(srcBuffer);
                srcBuffer.rewind();
                if (numBytesRead == -1) {
                    continueRead = false;
                }
                else {
                    ByteBuffer dstBuffer = srcBuffer;
                    // A short read, which can happen before end of file as well as at the end,
                    // writes only the bytes actually read. A full buffer is written whole.
                    if (numBytesRead < bufferSizeBytes) { // last group of bytes at the end of the file
                        dstBuffer = srcBuffer.slice(0, numBytesRead);
                    }
                    // FileChannel.write on a plain file writes the whole buffer, so the return
                    // value is not checked.
                    dstChannel.write(dstBuffer);
                }
            }

        } catch (IOException exception) {
            LOGGER.error("Error converting the data file", exception);
            return false;
        }
        return true;
    }

    //*********************************************************************************************

    public String getErrorMsg() {
        return errorMsg;
    }

}
