/*
 * Describes a recording directory as a list of channel records and finds each channel's data file
 * on disk. Channel metadata comes from the index files that QPSIndexFiles finds under recDir, each
 * read through RecordingMetaData. The constructor that takes no list turns every channel in those
 * files into an enabled ChannelInfoRecord. The grouping methods work only on the in-memory
 * selectedChannels, while cirDataFile and recordingMetaData re-read the index files on every call,
 * so a directory changed through setRecDir takes effect on their next call.
 */
package utils.analyse;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.QPSIndexFiles;

import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.pairs.GrpCh;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Analyse {
    private static final Logger LOGGER = LoggerFactory.getLogger(Analyse.class);

    protected File recDir;
    /**
     * Channels the grouping methods and subclasses work on; the constructor and setter store the
     * given list itself, so later changes made by the caller show through.
     */
    protected List<ChannelInfoRecord> selectedChannels;

    public Analyse(File recDir, List<ChannelInfoRecord> selectedChannels) {
        this.recDir = recDir;
        this.selectedChannels = selectedChannels;
    }

    /**
     * Selects every channel of every index file in recDir, in index-file order and then record
     * order.
     */
    public Analyse(File recDir) {
        this.recDir = recDir;
        selectedChannels = new ArrayList<>();

        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
        File[] recDirIndexFiles = qpsIndexFiles.recDirIndexFiles();

        for (File recDirIndexFile : recDirIndexFiles) {
            RecordingMetaData rmd = new RecordingMetaData(recDirIndexFile);
            boolean readOK = rmd.read();
            // A failed read is only logged; the loop still walks this file's channelRecords.
            if (!readOK) {
                LOGGER.error("Error reading .dat file: " + recDirIndexFile.getAbsolutePath());
            }

            List<ChannelRecord> channelRecords = rmd.channelRecords;
            for (ChannelRecord channelRecord : channelRecords) {
                String group = channelRecord.getGroup();
                String channel = channelRecord.getChannel();
                String units = channelRecord.getUnits();
                boolean usePrefix = channelRecord.isUsePrefix();
                boolean enabled = true;
                DataType dataType = channelRecord.dataType();
                StorageType storageType = channelRecord.storageType();
                // Source type follows storage: sparse storage gives SPARSEDATA and anything else
                // gives MAINSTREAM; AnalyseStatistics maps it back to a storage type.
                ChannelSourceType channelSourceType = ChannelSourceType.MAINSTREAM;
                if (storageType.isSparse()) {
                    channelSourceType = ChannelSourceType.SPARSEDATA;
                }
                int deviceSamplePeriod_uS = rmd.deviceSamplePeriod_uS;
                // The channel name fills both name arguments, and all channels from the same index
                // file share that file's sample period.
                ChannelInfoRecord cir = new ChannelInfoRecord(channel, channel, units, group,
                        enabled, channelSourceType, usePrefix, deviceSamplePeriod_uS);
                cir.setChannelDataType(new ChannelDataType(dataType));
                selectedChannels.add(cir);
            }

        }
    }

    public File getRecDir() {
        return recDir;
    }

    public void setRecDir(File recDir) {
        this.recDir = recDir;
    }

    public List<ChannelInfoRecord> getSelectedChannels() {
        return selectedChannels;
    }

    public void setSelectedChannels(List<ChannelInfoRecord> selectedChannels) {
        this.selectedChannels = selectedChannels;
    }

    public Set<String> selectedChannelGroups() {
        // Distinct group names of the selected channels, in no particular order.
        Set<String> selectedChannelGroups = new HashSet<>();
        for (ChannelInfoRecord cir : selectedChannels) {
            selectedChannelGroups.add(cir.getGroup());
        }
        return selectedChannelGroups;
    }

    public Map<String, List<ChannelInfoRecord>> selectedChannelsByGroup() {
        Map<String, List<ChannelInfoRecord>> selectedChannelsByGroup = new HashMap<>();
        Set<String> groups = selectedChannelGroups();
        // Creating an empty list for each group first means the get below never returns null;
        // within a group, channels keep their order from selectedChannels.
        for (String group : groups) {
            selectedChannelsByGroup.put(group, new ArrayList<>());
        }
        for (ChannelInfoRecord cir : selectedChannels) {
            List<ChannelInfoRecord> groupChs = selectedChannelsByGroup.get(cir.getGroup());
            groupChs.add(cir);
        }
        return selectedChannelsByGroup;
    }

    /**
     * Finds a channel's data file by matching its group and channel against each index file's
     * records; the first match wins, and index files that fail to read are logged but still
     * searched.
     */
    public File cirDataFile(ChannelInfoRecord cir) {
        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
        File[] recDirIndexFiles = qpsIndexFiles.recDirIndexFiles();

        for (File recDirIndexFile : recDirIndexFiles) {
            RecordingMetaData rmd = new RecordingMetaData(recDirIndexFile);
            boolean readOK = rmd.read();
            if (!readOK) {
                LOGGER.error("Error reading .dat file: " + recDirIndexFile.getAbsolutePath());
            }

            String fileNameExt = recDirIndexFile.getName();
            String dataDir = Utilities.filenameNoExtension(fileNameExt);

            List<ChannelRecord> channelRecords = rmd.channelRecords;
            for (ChannelRecord channelRecord : channelRecords) {
                String group = channelRecord.getGroup();
                String channel = channelRecord.getChannel();
                GrpCh grpCh = new GrpCh(group, channel);
                if (grpCh.isSame(cir.grpCh())) {
                    int dataFileIndex = channelRecord.index;
                    String indexStr = String.valueOf(dataFileIndex);

                    // The data file sits in a folder named after the index file without its
                    // extension: for index file run.dat and channel index 7 this yields
                    // recDir/run/run_007_000000000.
                    String paddedToLeft = Utilities.padLeft(indexStr, 3, '0');
                    String fileName = dataDir + "_" + paddedToLeft + "_000000000";
                    return new File(recDir.getAbsolutePath() + File.separator + dataDir + File.separator + fileName);
                }
            }
        }
        // No index file lists this group and channel.
        return null;
    }

    public List<RecordingMetaData> recordingMetaData() {
        List<RecordingMetaData> recordingMetaData = new ArrayList<>();

        QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
        File[] recDirIndexFiles = qpsIndexFiles.recDirIndexFiles();

        for (File recDirIndexFile : recDirIndexFiles) {
            RecordingMetaData rmd = new RecordingMetaData(recDirIndexFile);
            boolean readOK = rmd.read();
            if (!readOK) {
                LOGGER.error("Error reading .dat file: " + recDirIndexFile.getAbsolutePath());
                // One unreadable index file makes the whole result null rather than a partial
                // list, so callers must check for null.
                return null;
            }

            recordingMetaData.add(rmd);
        }
        return recordingMetaData;
    }
}
