package FileIO;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import FileIndex.StreamFileIndex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppConfigManager;

/**
 * A collection of files used for a single set of recordings. This include the data (stream)
 * files, and any other supporting files.
 * <p>
 * Additionally, only one file set can exist in the framework for each set of recording data.
 * <p>
 * One instance of this class can be added to the dataframework, which will generate the needed
 * data. To have additional (different set) recordings, additional recording objects must be
 * created and passed to the framework.
 *
 *
 */
abstract public class FileSet {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileSet.class);

    // a locally applied index file pair for this data
    @Deprecated
    protected StreamFileIndex streamFileIndex;

    // Incoming/outgoing stream file base dir and complete file names
    protected final List<String> fileBaseDir = new ArrayList<>();

    // The array of all incoming/outgoing stream files, the array is maintained to
    // be in the same order as the indexes in fileIndex
    protected final List<StreamOutFile> outFiles = new ArrayList<>();

    protected final List<DataInFileBase> inFiles = new ArrayList<>();


    /**
     * Taken from the app config, not from File.separator.
     */
    protected static final String fileSeparator = AppConfigManager.fileSeparator;

    // file number issues
    public static final long maxDataRecordsPerFile = Long.MAX_VALUE; // 2^63-1


    /**
     * Overwrites any existing destination; returns false and logs on error instead of throwing.
     */
    protected boolean copyFile(File src, File dst){
        boolean retVal = false;

        try {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            retVal = true;
        } catch (IOException e) {
            LOGGER.error("Error copying file from {} to {}", src.getAbsolutePath(),dst.getAbsolutePath(), e);
        }

        return retVal;
    }

    /**
     * Returns the index file pair handler information
     * @return the index file handler, or null if not yet initialised
     */
    @Deprecated
    public StreamFileIndex getStreamFileIndex() {
        return streamFileIndex;
    }

    /**
     * Sets the index file pair Objects
     * @param streamFileIndex the index object to be applied
     */
    @Deprecated
    public void setStreamFileIndex(StreamFileIndex streamFileIndex) {
        this.streamFileIndex = streamFileIndex;
    }

    public List<DataInFileBase> getInFiles() { return inFiles; }

    /**
     * Return the gotten outFiles member
     * @return the Array of out files for this recording
     */
    public List<StreamOutFile> getOutFiles() { return outFiles; }



    /**
     * Returns the list of stream file base directories
     * @return the list of file base directories
     */
    public List<String> getFileBaseDir() {
        return fileBaseDir;
    }


    /**
     * Returns the channel Info Record for a specified group, base or stream file
     *
     * @param  fileIndex the index of the required file within the group
     * @param  groupNumber the groupNumber
     *
     * @return the channel Info Record
     *
     */
    public ChannelInfoRecord channelInfoRecord(int fileIndex, int groupNumber){
        // fileIndex counts within the given group; either index out of range throws
        // IndexOutOfBoundsException.
        return streamFileIndex.header.getDetailsList(groupNumber).get(fileIndex);
    }


    /**
     * Returns the number of bytes in dataType for a specified group and stream file
     *
     * @param  fileIndex the index of the required file within the group
     * @param  groupNumber the groupNumber
     *
     * @return the size of the datatype for the requested stream in bytes
     *
     */
    public int getDataByteLength(int fileIndex, int groupNumber){

        ChannelInfoRecord cir = channelInfoRecord(fileIndex, groupNumber);
        ChannelDataType dataType = cir.getChannelDataType();
        // Bytes per value of the channel's data type.
        return dataType.dataSizeBytes();
    }


}
