package FileIO;

import Channels.ChannelInfoRecord;

import FileIO.sparse.SparseStreamInFile;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;
import FileIndex.StreamFileIndex;

import com.elsano.qc.utils.StorageType;

import dataSource.DataFormatVersion;
import dataSource.DataStorage;
import dataSource.LoopRecordingManager;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

public class DataInFileFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataInFileFactory.class);

    /***
     * Prepare a data recording file for reading from a stream source
     * @param streamFileSet - the parent class for the configuration set
     * @param fileIdx - the file number, for a parallel stream in a group
     * @param baseDir - the file base directory
     * @param fileName - the filename to create
     * @param dt_nS - the dt in nS
     * @return a valid file handler object
     */
    public static DataInFileBase newDataInFile(StreamFileSet streamFileSet, int fileIdx, String baseDir, String fileName, int dt_nS) {
        //todo should the ChannelInfoRecord be mem-stored in the streamFileSet?
        ChannelInfoRecord cir = channelInfoRecord(streamFileSet, fileIdx);

        // Version values are compared exactly with ==, so only the values 2.1 and 2.2 take the
        // special paths.
        DataFormatVersion dataFormatVersion = DataStorage.getInstance().getDataFormatVersion();
        double dataStorageVersion = dataFormatVersion.getDataStorageVersion();

        boolean isLive = streamFileSet.isLive();
        // Loop recording takes precedence in both branches, over every dense or sparse choice.
        if (isLive) {
            if (LoopRecordingManager.getInstance().isEnabled()) {
                return new LoopStreamInFile(cir, baseDir, fileName, dt_nS);
            }

            // some different logic handling for the earlier dense/sparse vers
            if (dataStorageVersion == 2.1) {
                return new SparseStreamInFile(cir, baseDir, fileName, true);
            } else if (dataStorageVersion == 2.2) {
                // In 2.2 a channel is sparse if it is digital with sparse digital storage on, or
                // if it is marked sparse itself.
                boolean isSparseDigitalStorage = ConfigManager.getInstance().getUserConfigManager().getIsSparseDigitalStorage();

                if (cir.isDigital() && isSparseDigitalStorage ) {
                    return new SparseStreamInFile(cir, baseDir, fileName, true);
                }
                if (cir.isSparseChannel()) {
                    return new SparseStreamInFile(cir, baseDir, fileName, true);
                }

                return new StreamInFile(baseDir, fileName);
            }

            // live is always dense in the other data format versions
            return new StreamInFile(baseDir, fileName);
        } else {
            // if looping is enabled - all files result will be loop streams and will override sparse/dense logic
            if (LoopRecordingManager.getInstance().isEnabled()) {
                return new LoopStreamInFile(cir, baseDir, fileName, dt_nS);
            }

            // find whether this file is dense or sparse
            File fileBaseDir = new File(baseDir);

            // Recording metadata is looked up in the parent of baseDir, one level above the stream
            // file directory.
            File recDir = new File(fileBaseDir.getParent());
            // A channel added since the recording was opened is in the set's index, and in its file
            // on disk only once the index is written.
            RecordingMetaData indexMetaData = streamFileSet.getStreamFileIndex().getRecordingMetaData();
            ChannelRecord channelRecord = indexMetaData == null ? null : indexMetaData.groupChannelChannelRecord(cir);
            if (channelRecord == null) {
                channelRecord = RecordingMetaData.channelRecord(recDir, cir);
            }
            if (channelRecord == null) {
                LOGGER.error("Error determining storage type for channel [" + cir.getGroup() + ", " + cir.getChannel() + "]" );
                // Returns null here, so callers have to handle a missing file handler.
                return null;
            }

            StorageType storageType = channelRecord.storageType();

            if (storageType.isDense()) {
                return new StreamInFile(baseDir, fileName);
            } else {
                // Live files pass true to SparseStreamInFile and recorded files pass false.
                return new SparseStreamInFile(cir, baseDir, fileName, false);
            }
        }
    }

    /***
     * Get a channel info record from the framework
     * @param streamFileSet - the parent class for the configuration set
     * @param fileIdx - the file number, for a parallel streaming scenario
     * @return the information object
     */
    public static ChannelInfoRecord channelInfoRecord(StreamFileSet streamFileSet,
                                                        int fileIdx) {
        boolean isLive = streamFileSet.isLive();
        StreamFileIndex streamFileIndex = streamFileSet.getStreamFileIndex();

        ChannelInfoRecord cir;
        // Live data indexes fileIdx within the set's own group; recorded data indexes across all
        // groups.
        if( isLive) {
            int groupId = streamFileIndex.getGroupId();
            // An out-of-range fileIdx throws IndexOutOfBoundsException.
            cir = streamFileIndex.header.getDetailsList(groupId).get(fileIdx);
        }
        else {
            // An index read from disk has a header of its own channels only. One made in this session
            // (custom channels of an opened recording) shares the whole header: its channels are its group's.
            int groupId = streamFileIndex.getGroupId();
            ArrayList<ChannelInfoRecord> channelInfoRecords = groupId < streamFileIndex.header.getChannelGroupCount()
                    ? streamFileIndex.header.getDetailsList(groupId) : streamFileIndex.header.getAllDetailsList();
            cir = channelInfoRecords.get(fileIdx);
        }

        return cir;
    }

    /***
     * Find the parallel file index number, given a specific channel record
     * @param streamFileSet - the parent class for a given configuration set
     * @param channelInfoRecord - the channel info record for the given record
     * @return the parallel file number, or -1 if not found
     */
    public static int fileIndex(StreamFileSet streamFileSet,
                                ChannelInfoRecord channelInfoRecord ){
        boolean isLive = streamFileSet.isLive();
        StreamFileIndex streamFileIndex = streamFileSet.getStreamFileIndex();

        ArrayList<ChannelInfoRecord> channelInfoRecords;
        if( isLive) {
            // Live lookups use the record's own device group, not the set's group as
            // channelInfoRecord does.
            int groupId = channelInfoRecord.getDeviceGroupId();
            channelInfoRecords = streamFileIndex.header.getDetailsList(groupId);
        }
        else {
            int groupId = streamFileIndex.getGroupId();
            channelInfoRecords = groupId < streamFileIndex.header.getChannelGroupCount()
                    ? streamFileIndex.header.getDetailsList(groupId) : streamFileIndex.header.getAllDetailsList();
        }



        for (int i = 0; i < channelInfoRecords.size(); i++) {
            ChannelInfoRecord cir = channelInfoRecords.get(i);
            // Matches on group and channel, so the first matching entry wins if there are
            // duplicates.
            if( cir.grpCh().equals( channelInfoRecord.grpCh()) ) {
                return i;
            }
        }

        return -1;
    }
}
