/*
 * Gives one device's recording, live or opened from disk, a read and write front end over a
 * StreamFileSet and its per-group stream file indexes. Writes go straight to the file set. Reads
 * enter through readData, which groups the requested channels by sample rate and rescales the
 * record range for each group. Each group is then filled from the ReadGroupData caches, a streamed
 * pixel-perfect reduction, a timeline concertina, or a parallel read of the indexed files that
 * stitchBuffers joins, and the results go onto the request's return queue. Statistics requests
 * either stream every record through BufferDataStatsFull or copy precomputed CacheStats values.
 * Sparse channels live in a separate data001 indexed file set that createSparseDataFileSource
 * builds and logValue appends to.
 */
package dataSource;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import FileIO.DataInFileBase;
import FileIO.IndexListRangeRecord;
import FileIO.IndexedFileSet;
import FileIO.StreamFile;
import FileIO.StreamFileSet;
import FileIO.StreamOutFile;
import FileIO.sparse.SparseStreamOutFile;

import FileIndex.ChannelRecord;
import FileIndex.InternalIndexRecord;
import FileIndex.RecordingMetaData;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;
import application.QPSIndexFiles;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.Utilities;

import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;
import dataSource.concertina.TimelineConcertina;

import deviceControl.DeviceInfoBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.DebugUtil;
import utils.FileNameUtils;
import utils.stats.CacheStats;
import utils.stats.StatsProperties;

public class FileSource extends Source {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileSource.class);
    public String device;                       //Device / view identifier replace :: with _ for case of 1 or more devices added to one view
    private boolean isLive = false;             //Flag used to identify when this FileSource (i.e. data record) is part of a live connection
    public String fullArchivePath;              //the full path name for the file source

    public final StreamFileSet fileSet;                 //Handle to the top level data file set
    /**
     * Top-level index used for record counts and header lookups; per-group indexes come from
     * getStreamFileIndex(int) instead. The first constructor never sets it, so
     * getFirstRecordNumber falls back to the file set's own index when it is null.
     */
    private StreamFileIndex streamFileIndex = null;
    /**
     * Used by readGroupData only when a large read is live and the request allows stretching to
     * fill.
     */
    private TimelineConcertina timelineConcertina = new TimelineConcertina();

    /**
     * Cache front end consulted by readData before any disk read; every constructor creates it
     * last, passing the finished source.
     */
    private final ReadGroupData readGroupData;

    public String deviceName;                       //Name of the device
    public String fixtureNameString;                    //Name of the fixture given to the device

    /**
     * Streaming view reused by large reads: created on first use, reinitialised on later ones, and
     * cleared after a successful reduction.
     */
    private DataStreamView clDataStreamView = null;

    /**
     * File sets opened for the current read, one per range record in the read solution; each read
     * replaces the array and closes every entry in its finally block.
     */
    protected StreamFileSet[] inList;

    /**
     * Builds a source for a new device recording. An archive only opens the directory named after
     * the device. A live source creates the directory tree, opens an output file set with BUFFER
     * indexing, and takes its header from the caller. Only the live branch sets fullArchivePath
     * and streamHeader.
     */
    public FileSource(DeviceChannels deviceChannels, boolean isArchive, StreamHeader_V2 streamHeader, String pathName, String recordingName,
                      String device, DeviceInfoBase deviceInfoBase, Consumer<Integer> fileCreatedIncrementConsumer) throws IOException {
        super(deviceChannels);

        // Only the first "::" is replaced, so "A::B" becomes "A_B", which deviceAsFileName then
        // trims to "B" for the directory name.
        this.device = device.replaceFirst("::", "_");

        //Remove the model stuff from the device name for file naming..
        String directoryPath = deviceAsFileName();

        if (isArchive)
            //Archive - do not create files
            fileSet = new StreamFileSet(directoryPath);
        else {
            //Live - create data files
            prepareFileSystem(pathName + File.separator);

            // An empty recording name picks the file set constructor that takes no recording name;
            // any other name is passed on.
            if (recordingName.isEmpty())
                fileSet = new StreamFileSet(true, pathName, directoryPath, deviceInfoBase, streamHeader, 0,
                        StreamFileIndexType.BUFFER, fileCreatedIncrementConsumer);
            else
                fileSet = new StreamFileSet(true, pathName, recordingName, directoryPath, deviceInfoBase, streamHeader, 0,
                        StreamFileIndexType.BUFFER, fileCreatedIncrementConsumer);

            fullArchivePath = fileSet.fullBaseDir;

            this.streamHeader = streamHeader;
            // The header is stored before initFromHeader runs so that the live source's channel
            // setup comes from the header just written.
            initFromHeader();
        }
        this.readGroupData = new ReadGroupData(this);
    }

    /**
     * Derives a second view of another source's recording. It shares the base source's index
     * object but builds a new file set from the base set with this source's live flag. device,
     * deviceName and streamHeader are left unset here.
     */
    public FileSource(DeviceChannels deviceChannels, FileSource baseFileSource, boolean isLiveConnection) {
        super(deviceChannels);
        this.isLive = isLiveConnection;
        this.setStreamFileIndex(baseFileSource.fileSet.getStreamFileIndex());
        this.fileSet = new StreamFileSet(isLive, baseFileSource.fileSet);

        fullArchivePath = fileSet.fullBaseDir;

        this.readGroupData = new ReadGroupData(this);
    }

    /**
     * Opens an existing recording by its full path; the header is taken from the file set's index
     * rather than supplied by the caller.
     */
    public FileSource(String fullArchivePath, DeviceChannels deviceChannels, boolean isLiveConnection) throws IOException {
        super(deviceChannels);
        this.isLive = isLiveConnection;
        fileSet = new StreamFileSet(fullArchivePath);
        this.fullArchivePath = fileSet.fullBaseDir;
        setStreamFileIndex(fileSet.getStreamFileIndex());
        streamHeader = getStreamFileIndex().header;

        this.readGroupData = new ReadGroupData(this);
    }

    /**
     * Shallow copy: the file set, concertina, read-cache helper, stream view and inList array are
     * the same objects as in the original. streamFileIndex is re-read from the shared file set
     * rather than copied from the field.
     */
    public FileSource(FileSource fileSource) {
        super(fileSource.getDeviceChannels());
        this.device = fileSource.device;                       //Device / view identifier
        this.isLive = fileSource.isLive;             //Flag used to identify when this FileSource (i.e. data record) is part of a live connection
        this.fullArchivePath = fileSource.fullArchivePath;              //the full path name for the file source

        this.fileSet = fileSource.fileSet;                 //Handle to the top level data file set
        this.streamFileIndex = fileSource.fileSet.getStreamFileIndex();
        this.timelineConcertina = fileSource.timelineConcertina;

        // This shared helper was built with the original source, so cached reads for the copy
        // still go through the original.
        this.readGroupData = fileSource.readGroupData;

        this.deviceName = fileSource.deviceName;
        this.fixtureNameString = fileSource.fixtureNameString;

        this.clDataStreamView = fileSource.clDataStreamView;

        this.inList = fileSource.inList;
    }

    public boolean isLive() {
        return isLive;
    }

    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
    }

    /**
     * Drops everything up to and including the first underscore, then sanitizes the rest. For
     * example, "grp_Dev 1" becomes "Dev 1" before FileNameUtils replaces characters with "_".
     */
    private String deviceAsFileName() {
        String rawFileName = device;

        //Check if this device is part of a group and trim the group character(s) out if so..
        int pos = device.indexOf("_");
        if (pos > -1)
            rawFileName = device.substring(pos + 1);

        //Remove the model stuff from the device name for file naming..
        return FileNameUtils.sanitize(rawFileName, "_");
    }

    /**
     * The result of mkdirs is not checked, so an existing directory is accepted silently.
     */
    private void prepareFileSystem(String topDirPath) {
        File dir = new File(topDirPath);
        dir.mkdirs();
    }

    public void flush() {
        fileSet.flush();
    }

    @Override
    public void shutdown() {
        // Stops the read executor first, interrupting any file reads in flight, and only then
        // shuts the file set they read from.
        executor.shutdownNow();
        fileSet.shutdown();
    }

    public int getChannelCount() {
        return fileSet.getChannelCount();
    }

    public long getRecordCount() {
        return getStreamFileIndex().getNoRecords();
    }

    /**
     * @return an estimate of the total data size in this source, calculated from the data type and the number of records
     */
    public long getSourceSize() {
        // Estimate only: each channel's element size for the index's group id times the total
        // record count. Three 8-byte channels over 1,000 records give 24,000 bytes. Sparse storage
        // is not taken into account.
        long retVal = 0;
        int groupId = streamFileIndex.getGroupId();
        int channelCount = getChannelCount();
        for (int i = 0; i < channelCount; i++) {
            int elementSize = fileSet.getDataByteLength(i, groupId);
            retVal += (elementSize * getRecordCount());
        }
        return retVal;
    }

    /**
     * Falls back to the file set's own index for sources built by the first constructor, where
     * streamFileIndex stays null.
     */
    public long getFirstRecordNumber() {
        if (getStreamFileIndex() != null)
            return getStreamFileIndex().getFirstRecordNumber();
        else
            return fileSet.getStreamFileIndex().getFirstRecordNumber();
    }

    public long getLastRecordNumber() {
        return getStreamFileIndex().getLastRecordNumber();
    }

    public long[] getLastRecNoStamp() {
        return getStreamFileIndex().getLastRecNoStamp();
    }

    public long writeDataList(SourceDataBufferList dataList) {
        return fileSet.writeDataList(dataList);
    }

    public String getFullArchivePath() {
        return fullArchivePath;
    }

    public long writeDataList(SourceDataGroupList dataBufferGroupList) {
        return fileSet.writeDataList(dataBufferGroupList);
    }

    /**
     * Threshold zoom above which reads switch to pixel-strip reduction. It is also the stripe
     * stride recorded in result buffers and the minimum stripe length in largeStreamedRead.
     */
    protected final int magicZoomLevel = 4;

    /**
     * Channels of one sample-rate group with their statistics objects kept in two parallel lists,
     * so entry i of stats always belongs to entry i of channels.
     */
    public static class ChannelGroupData {
        public final ArrayList<ChannelInfoRecord> channels;
        public final ArrayList<BufferDataStats> stats;

        public ChannelGroupData() {
            this.channels = new ArrayList<>();
            this.stats = new ArrayList<>();
        }

        /**
         * Both lists grow together here; this is the only place entries are added, which keeps
         * them index-aligned.
         */
        protected void add(ChannelInfoRecord cir, BufferDataStats bufferDataStats) {
            channels.add(cir);
            stats.add(bufferDataStats);
        }

        public boolean isGroupChannel(String group, String channel) {
            int index = channelsListIndex(group, channel);
            if (index == -1)
                return false;

            return true;
        }

        /**
         * Linear, case-insensitive match on both group and channel name; returns the first match
         * or -1.
         */
        public int channelsListIndex(String group, String channel) {
            for (int i = 0; i < channels.size(); i++) {
                ChannelInfoRecord cir = channels.get(i);
                if (cir.getGroup().equalsIgnoreCase(group) && cir.name.equalsIgnoreCase(channel))
                    return i;
            }
            return -1;
        }

        /**
         * Callers should check isGroupChannel first: an unknown pair yields index -1, and the list
         * get then throws.
         */
        public ChannelInfoRecord channel(String group, String channel) {
            int index = channelsListIndex(group, channel);
            return channels.get(index);
        }

        public BufferDataStats stats(String group, String channel) {
            int index = channelsListIndex(group, channel);
            return stats.get(index);
        }

        /**
         * A group counts as sparse if any one of its channels is sparse; the sparse path in
         * rangeList and streamFileIndexLocal relies on this.
         */
        public boolean isSparseGroup() {
            for (ChannelInfoRecord cir : channels)
                if (cir.isSparseChannel())
                    return true;
            return false;
        }
    }

    /**
     * Splits a request's channels into per-sample-rate groups indexed by sorted group id. It also
     * computes, per group, a version of the request's record range rescaled from the fastest
     * group's record numbering.
     */
    private static class ChannelGroupList {
        final ArrayList<ChannelGroupData> dataList;
        final long[] sampleTimes;
        final long fastestSampleTime_nS;
        final int fastestSampleTimeGroupId;
        private RRBTransformData[] transformArray;

        protected ChannelGroupList(ArrayList<ChannelInfoRecord> requestedChannels, BufferDataStats[] bufferDataStats) {
            // Get all the ChannelInfoRecords for every sort group. A sort group is simply
            // a set of channels sharing the same sample rate.

            dataList = new ArrayList<>();
            // bufferDataStats is indexed in step with requestedChannels. If the array is too
            // short, the extra channels are logged and left out of their group.
            for (int i = 0; i < requestedChannels.size(); i++) {
                ChannelInfoRecord cir = requestedChannels.get(i);
                int thisGroupId = cir.getSortedGroupId();
                // Pads the list with empty groups so the list index always equals the sorted group
                // id, even when ids are skipped.
                while (thisGroupId >= dataList.size()) {
                    ChannelGroupData dat = new ChannelGroupData();
                    dataList.add(dat);
                }

                try {
                    BufferDataStats bds = bufferDataStats[i];
                    dataList.get(thisGroupId).add(cir, bds);
                } catch (ArrayIndexOutOfBoundsException e) {
                    LOGGER.error("ArrayIndexOutOfBoundsException in ChannelGroupList constructor", e);
                }
            }

            // Note the sample time of each group and find the fastest group

            sampleTimes = new long[getNumberOfGroups()];
            // If every group is empty, the fastest group stays at id 0 and the fastest time stays
            // Long.MAX_VALUE.
            long fastSampleTime = Long.MAX_VALUE;
            int fastGroupId = 0;
            for (ChannelGroupData group : dataList) {
                if (group.channels.isEmpty()) continue;
                ChannelInfoRecord cir0 = group.channels.getFirst();
                int groupId = cir0.getSortedGroupId();
                long sampleTime = cir0.getSampleTime_nS();
                // Each group's sample time is taken from its first channel, on the basis that all
                // channels in a sort group share one rate.
                sampleTimes[groupId] = sampleTime;
                if (sampleTime < fastSampleTime) {
                    fastSampleTime = sampleTime;
                    fastGroupId = groupId;
                }
            }
            fastestSampleTime_nS = fastSampleTime;
            fastestSampleTimeGroupId = fastGroupId;
        }

        protected int getNumberOfGroups() {
            return dataList.size();
        }

        /**
         * One group's rescaled request: start and end record, request length and zoom, with -1
         * kept as the "not given" marker.
         */
        private static class RRBTransformData {
            private final long startRecNo;
            private final long endRecNo;
            private final int len;
            private final double zoom;

            protected RRBTransformData(long start, long end, int len, double zoom) {
                this.startRecNo = start;
                this.endRecNo = end;
                this.len = len;
                this.zoom = zoom;
            }

            /**
             * Rescales a range from the fastest group into a slower group, whose records are
             * factor times further apart. Rounding widens the range outward. With factor 4, start
             * 1001 and end 2002 become floor(250.25)=250 and ceil(500.5)=501. With len 100, the
             * zoom is recomputed as (501-250)/100 = 2.51 rather than scaled.
             */
            protected RRBTransformData(RRBTransformData base, double factor) {

                if (base.startRecNo == -1) {
                    this.startRecNo = -1;
                } else {
                    this.startRecNo = (long) Math.floor((double) base.startRecNo / factor);
                }

                if (base.endRecNo == -1) {
                    this.endRecNo = -1;
                } else {
                    this.endRecNo = (long) Math.ceil((double) base.endRecNo / factor);
                }

                this.len = base.len;

                // An automatic zoom (-1) stays automatic for every group; when either end is open,
                // the base zoom is simply divided by the factor.
                if (base.zoom == -1.0) {
                    this.zoom = -1;
                } else if ((this.startRecNo != -1) && (this.endRecNo != -1)) {
                    long recordSpan = endRecNo - startRecNo;
                    zoom = (double) recordSpan / (double) len;
                } else {
                    this.zoom = base.zoom / factor;
                }
            }

            /**
             * Overwrites the request in place, including calculatedEnd, which is set equal to the
             * end record.
             */
            protected void modifyRRB(ReadRequestBlock rrb) {
                rrb.reqStartRecordNumber = startRecNo;
                rrb.reqEndRecordNumber = endRecNo;
                rrb.calculatedEnd = endRecNo;
                rrb.requestLength = len;
                rrb.zoomLevel = zoom;
            }
        }

        /**
         * The fastest group keeps the request unchanged; every other group gets a transform with
         * factor = its sample time / fastest sample time. For example, 4,000 ns against 1,000 ns
         * gives 4. This must run before modifyRRBToMatchGroupId or resetRRB, which read
         * transformArray.
         */
        protected void createRRBTransforms(ReadRequestBlock rrb) {
            transformArray = new RRBTransformData[sampleTimes.length];
            RRBTransformData baseRRBData = transformArray[fastestSampleTimeGroupId] = new RRBTransformData(rrb.reqStartRecordNumber, rrb.reqEndRecordNumber, rrb.requestLength, rrb.zoomLevel);

            for (int i = 0; i < transformArray.length; i++) {
                if (i != fastestSampleTimeGroupId) {
                    double factor = (double) sampleTimes[i] / (double) fastestSampleTime_nS;
                    transformArray[i] = new RRBTransformData(baseRRBData, factor);
                }
            }
        }

        /**
         * Mutates and returns the same request object so one ReadRequestBlock can be reused for
         * every group in turn.
         */
        protected ReadRequestBlock modifyRRBToMatchGroupId(ReadRequestBlock rrb, int groupId) {
            transformArray[groupId].modifyRRB(rrb);

            return rrb;
        }

        /**
         * Restores the request to the fastest group's values, which is how readData hands the
         * request back after looping over groups.
         */
        protected void resetRRB(ReadRequestBlock rrb) {
            transformArray[fastestSampleTimeGroupId].modifyRRB(rrb);
        }
    }

    /**
     * Reads every sort group of the requested channels for one request. The shared request object
     * is rewritten to each group's rescaled range before that group is read. The grouped result
     * goes onto rrb.returnQueue, and the method returns only the disk bytes read.
     * partialReadConsumer receives true if any direct disk read reported skipped reads.
     */
    public long readData(ReadRequestBlock rrb, String viewOwner, Consumer<Boolean> partialReadConsumer) {
        String requester = rrb.requester;
        ArrayList<ChannelInfoRecord> requestedChannels = rrb.requestedChannels;
        LinkedBlockingQueue<GroupedSourceDataBufferLists> returnQ = rrb.returnQueue;
        // Regroups the request's channels on every call; the statistics objects in
        // rrb.bufferDataStats are filled in place by the group reads.
        ChannelGroupList channelGroupList = new ChannelGroupList(requestedChannels, rrb.bufferDataStats);

        channelGroupList.createRRBTransforms(rrb);

        int noOfGroups = channelGroupList.getNumberOfGroups();
        // Create the return data structure
        GroupedSourceDataBufferLists retVal = new GroupedSourceDataBufferLists(noOfGroups);
        SourceDataBufferListErrorCode errorCode = SourceDataBufferListErrorCode.Ok;

        // -1 marks an open-ended request whose end is fixed by the first group that reads
        // successfully.
        long lockedLastRecordRead = rrb.reqEndRecordNumber;
        long totalBytesRead = 0;

        // Collected from the lambda below across all groups; only the direct readGroupData path
        // reports into it.
        AtomicBoolean partialReads = new AtomicBoolean(false);

        for (int groupNo = 0; groupNo < noOfGroups; groupNo++) {
            // From here on the request's record range is in this group's record numbering, not the
            // fastest group's.
            channelGroupList.modifyRRBToMatchGroupId(rrb, groupNo);
            SourceDataBufferList retSDBL = null;
            ChannelGroupData channelGroupData = channelGroupList.dataList.get(groupNo);

            // Statistics requests skip the caches. Live stats and the fallback both stream the
            // records through readGroupData_stats; only an enabled and initialised CacheStats uses
            // the precomputed bins.
            if (!rrb.statsFlag) {

                boolean isTimeline = false;
                if ((viewOwner != null)
                        && (viewOwner.equals("Timeline"))) {
                    isTimeline = true;
                }

                // The three cache checks are made with the request already rescaled to this group.
                boolean isTimelineCacheInitialLoad = readGroupData.isTimelineCacheInitialLoad(viewOwner, rrb.reqStartRecordNumber, rrb.reqEndRecordNumber);
                boolean isTimelineCache = readGroupData.isTimelineCache(viewOwner, rrb.reqStartRecordNumber, rrb.reqEndRecordNumber);
                boolean isChartCache = readGroupData.isChartCache(viewOwner, rrb.reqStartRecordNumber, rrb.reqEndRecordNumber, channelGroupData, groupNo, rrb.requestLength);

                ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
                // Inclusive span in records. Spans of at least 10,000,000 or at most 2,000,000
                // records set the property true; for example, 0..4,999,999 (5,000,000 records)
                // sets it false.
                boolean liveRepositioning = (rrb.reqEndRecordNumber - rrb.reqStartRecordNumber + 1 >= 10_000_000)
                        || (rrb.reqEndRecordNumber - rrb.reqStartRecordNumber + 1 <= 2_000_000);
                chartWindowController.liveRepositioningProperty().set(liveRepositioning);

                // During the timeline cache's initial load no data is read, so the group stays
                // null and the reply carries NoDataForRange.
                if (!isTimelineCacheInitialLoad) {
                    // If found read from cache
                    if (isTimelineCache) {
                        retSDBL = readGroupData.readGroupData(viewOwner, rrb, requester, channelGroupData, groupNo);
                    } else if (isChartCache) {
                        retSDBL = readGroupData.readGroupData(viewOwner, rrb, requester, channelGroupData, groupNo);
                    } else {
                        retSDBL = readGroupData(rrb, requester, channelGroupData, groupNo, aBoolean -> {
                            boolean updatedValue = partialReads.get() || aBoolean;
                            partialReads.set(updatedValue);
                        });
                    }
                }
            } else {
                // See if we are assigning live data and can work out the stats
                if (CacheStats.getInstance().isLive()) {   // Live Stats
                    retSDBL = readGroupData_stats(rrb, requester, channelGroupData, groupNo);
                } else if (CacheStats.getInstance().isEnabled() && CacheStats.getInstance().isInitialised()) {   // Post Processing Work stats
                    retSDBL = readGroupData_stats_bins(rrb, requester, channelGroupData, groupNo);
                } else {   // Otherwise read the data to calculate the stats
                    retSDBL = readGroupData_stats(rrb, requester, channelGroupData, groupNo);
                }
            }

            // The slot is filled even when null so that group positions in the reply always match
            // sort group ids.
            retVal.set(groupNo, retSDBL);

            // Just need to identify the last reply to have reached the end, and ensure all subsequent data is read to then
            if (retSDBL == null) {
                // A null group and a group with a non-Ok code each overwrite errorCode, so the
                // reply carries the last failing group's code.
                errorCode = SourceDataBufferListErrorCode.NoDataForRange;
            } else {
                // Bytes actually read from disk across all channel buffers of this group.
                totalBytesRead += retSDBL.bufferList.stream().mapToLong(SourceDataBuffer::getDiskReadByteCount).sum();

                if (retSDBL.errorCode != SourceDataBufferListErrorCode.Ok) {
                    errorCode = retSDBL.errorCode;
                } else {
                    // The first successful group of an open-ended request fixes the end record.
                    // The transforms are rebuilt from that end so every later group reads up to
                    // the same point.
                    if (lockedLastRecordRead == -1) {
                        lockedLastRecordRead = retSDBL.getLastRecordRead();
                        channelGroupList.resetRRB(rrb);
                        rrb.reqEndRecordNumber = lockedLastRecordRead;
                        channelGroupList.createRRBTransforms(rrb);
                    }
                }
            }
        }                   // Loop for each group of channels of the same sample rate
        // Hands the request back with the fastest group's values, including any end record fixed
        // above.
        channelGroupList.resetRRB(rrb);
        retVal.errorCode = errorCode;
        retVal.fastestSampleRate_nS = channelGroupList.fastestSampleTime_nS;    // Copy back the fastest sample rate
        // The reply is queued before the partial-read flag is reported.
        returnQ.add(retVal);
        DebugUtil.devDebugMsgln("Exit readData" );
        DebugUtil.devDebugMsgln("");
        partialReadConsumer.accept(partialReads.get());
        return totalBytesRead;
    }


    /**
     * Logs the request range, zoom and error code of one group read, plus the record span of the
     * first buffer, through devDebugMsgln.
     */
    private void showReadGroupDebug(ReadRequestBlock rrb, int groupNo, SourceDataBufferList retSDBL) {
        DebugUtil.devDebugMsgln("");
        if (retSDBL.errorCode == SourceDataBufferListErrorCode.Ok)
            DebugUtil.devDebugMsgln("for sorted group " + groupNo + " reqStart " + rrb.reqStartRecordNumber + " reqEnd " + rrb.reqEndRecordNumber + " zoomLevel " + rrb.zoomLevel + " ErrorCode " + retSDBL.errorCode);
        else
            DebugUtil.devDebugMsgln("******** for sorted group " + groupNo + " reqStart " + rrb.reqStartRecordNumber + " reqEnd " + rrb.reqEndRecordNumber + " zoomLevel " + rrb.zoomLevel + " ErrorCode " + retSDBL.errorCode);

        if (retSDBL.bufferList.isEmpty() == false) {
            long start = retSDBL.bufferList.getFirst().getStartRecNumber();
            long end = retSDBL.bufferList.getFirst().getEndRecNumber();
            long len = end - start;
            DebugUtil.devDebugMsgln("[retSDBL.bufferList.get(0): (0).startRecNumber " + start + " .endRecNumber " + end + " length " + len);
        } else
            DebugUtil.devDebugMsgln("retSDBL.bufferList.size() == 0");
    }

    public DataStreamView getClDataStreamView() {
        return clDataStreamView;
    }

    /**
     * Gets the index records covering the range from the group's index. For a live sparse group,
     * the first range record is repointed at the names of the output files currently being
     * written, so reads see data still arriving. An empty range list here would make getFirst
     * throw.
     */
    protected IndexListRangeRecord rangeList(ChannelGroupData channelGroupData, int groupId, long reqStart, long reqEnd, long recordsToRead, int pixelStripLength) {
        StreamFileIndex streamFileIndexLocal = streamFileIndexLocal(channelGroupData, groupId);
        IndexListRangeRecord rangeList = streamFileIndexLocal.getIndexListForRange(pixelStripLength, reqStart, reqEnd, recordsToRead);

        // Live sparse data: point the first range record at the current output files
        if (isLive && channelGroupData.isSparseGroup()) {
            IndexedFileSet sparseFileSet = this.fileSet.indexedFileSets.get(groupId);

            List<StreamOutFile> outFiles = sparseFileSet.getOutFiles();
            int nOutFiles = outFiles.size();
            String[] fileNames = new String[nOutFiles];
            for (int i = 0; i < nOutFiles; i++) {
                StreamOutFile streamOutFile = outFiles.get(i);
                fileNames[i] = streamOutFile.fileName();
            }
            InternalIndexRecord internalIndexRecord = rangeList.getRangeList().getFirst();
            internalIndexRecord.fileIndexRecord.setFileNameStrs(fileNames);
        }
        return rangeList;
    }

    /**
     * A sparse group's index takes its record count and first and last record numbers from group
     * 0's first index record, so it reports the same record span as the main data. This writes
     * into the group's index object on every call.
     */
    protected StreamFileIndex streamFileIndexLocal(ChannelGroupData channelGroupData, int groupId) {
        boolean isUserGroup = channelGroupData.isSparseGroup();
        if (isUserGroup) {
            StreamFileIndex streamFileIndexLocal0 = getStreamFileIndex(0);
            StreamFileIndex streamFileIndexLocal = getStreamFileIndex(groupId);

            streamFileIndexLocal.firstIndexRecord.fileIndexRecord.setNRecords(streamFileIndexLocal0.firstIndexRecord.fileIndexRecord.getNRecords());
            streamFileIndexLocal.firstIndexRecord.fileIndexRecord.setFirstRecNo(streamFileIndexLocal0.firstIndexRecord.fileIndexRecord.getFirstRecNo());
            streamFileIndexLocal.firstIndexRecord.fileIndexRecord.setLastRecNo(streamFileIndexLocal0.firstIndexRecord.fileIndexRecord.getLastRecNo());
            return streamFileIndexLocal;
        } else
            return getStreamFileIndex(groupId);
    }

    /**
     * Reads one group's records for display and always returns a buffer list, never null. Failures
     * and empty ranges give the newNoDataForRangeBuffer placeholder. Requests above
     * magicZoomLevel, or over 1,000,000 records, are streamed and reduced to pixel stripes.
     * Smaller ones read every file in parallel and are stitched together. skippedReadsConsumer is
     * passed through to the reduction and the concertina.
     */
    private SourceDataBufferList readGroupData(ReadRequestBlock rrb, String requester, ChannelGroupData channelGroupData, int groupId, Consumer<Boolean> skippedReadsConsumer) {
        StreamFileIndex streamFileIndexLocal = streamFileIndexLocal(channelGroupData, groupId);

        int reqLen = rrb.requestLength;
        long reqStart = rrb.reqStartRecordNumber;
        long reqEnd = rrb.reqEndRecordNumber;
        double reqZoomLevel = rrb.zoomLevel;
        long minDisplayTimeNanos = rrb.minDisplayTimeNanos;
        long maxDisplayTimeNanos = rrb.maxDisplayTimeNanos;

        SourceDataBufferList retValSDBL = null;

        // Calculate if zoom level -1 then we need to work out the zoom level for just fitting on the number of cells

        boolean expectLargeData = false;

        try {

            if (reqZoomLevel == -1) {
                // We have to identify which zoom maps to the size without zooming in.
                // 2^(i+2) record length / reqLen = zoom level.
                double recordsToRead = streamFileIndexLocal.getNoRecords().doubleValue();
                // Zoom -1 means fit the whole recording into reqLen cells, rounded up to a power
                // of two. For 10,000 records and reqLen 1,000: log2(10 + 1) ≈ 3.46, ceil gives 4,
                // so zoom is 16. The read then starts at record 0.
                reqZoomLevel = Math.pow(2, Math.ceil(Utilities.log2(recordsToRead / (double) reqLen + 1.0)));
                reqStart = 0;
                if (reqEnd == -1) {
                    reqEnd = streamFileIndexLocal.getLastIndexRecord().fileIndexRecord.getLastRecNo();
                }
                expectLargeData = reqZoomLevel > magicZoomLevel;
            }

            // Records covered by reqLen cells at this zoom, rounded to nearest: 1,000 cells at
            // zoom 16 give 16,000 records.
            long recordsToRead = (long) (0.5 + reqLen * reqZoomLevel);

            if (!expectLargeData) {
                // A large read is also forced when the record count alone is big, even at low
                // zoom.
                if ((recordsToRead > 1_000_000) || (reqZoomLevel > magicZoomLevel)) {
                    expectLargeData = true;
                }
            }
            int pixelStripLength;
            // Index lookups use a strip length equal to the whole-number zoom above the threshold,
            // and 1 otherwise.
            if (reqZoomLevel > magicZoomLevel) {
                pixelStripLength = (int) (reqZoomLevel);
            } else {
                pixelStripLength = 1;
            }

            long start = reqStart;

            // Align the start and the read length on the zoom step
            if ((start >= 0) && (reqZoomLevel > 1)) {
                // Worked through with start 1,003 at zoom 16: 1,003 % 16 = 11, so the start moves
                // down to 992. A record count of 16,000 has remainder 0 and is unchanged; 1,005
                // would gain 13 and become 1,018.
                long remainder = start % (int) (reqZoomLevel);
                start -= remainder;

                if (start < 0) start = 0;


                remainder = recordsToRead % (int) (reqZoomLevel);
                recordsToRead += (int) (remainder);
            }

            // Now lets get the index list for the data of interest
            IndexListRangeRecord rangeList = rangeList(channelGroupData, groupId, start, reqEnd, recordsToRead, pixelStripLength);

            // Dataset bounds from the index are copied onto whichever result is built below.
            long datasetFinalRecNo = rangeList.getDatasetFinalRecNo();
            long datasetPrevFinalRecNo = rangeList.getDatasetPrevFinalRecNo();
            long datasetStartRecNo = rangeList.getDatasetStartRecNo();


            if (rangeList.size() > 0) {

                ReadSolution solution = null;
                try {
                    // A solution that cannot be built leaves solution null, and the method ends
                    // with the placeholder buffer.
                    solution = new ReadSolution(rangeList, rrb.getProgressPercentage());
                } catch (IndexOutOfBoundsException e) {
                    LOGGER.error("IndexOutOfBoundsException in readGroupData", e);
                    DebugUtil.debugMsgln("Solution Failed");
                }

                if (solution != null) {
                    boolean dataValid = false;

                    // One input file set per range record; each is opened read-only against the
                    // group's index with that record's file names.
                    inList = new StreamFileSet[solution.rangeList.size()];
                    try {
                        int nChannels = channelGroupData.channels.size();

                        int idx = 0;
                        for (InternalIndexRecord iir : solution.rangeList.getRangeList()) {
                            inList[idx] = new StreamFileSet(isLive, streamFileIndexLocal, iir.getFileNameStrs());
                            inList[idx].fileSetIndexRecord = iir;
                            idx++;
                        }

                        // Large path: a single streaming view walks across all input files, and
                        // the data is reduced as it is read instead of being loaded whole.
                        if (expectLargeData) {

                            boolean doConcertina;
                            // The concertina is used only for live sources when the request allows
                            // stretching to fill; archives always use largeStreamedRead.
                            if (rrb.allowStretchToFill)
                                doConcertina = isLive;
                            else doConcertina = false;

                            if (clDataStreamView == null)
                                clDataStreamView = new DataStreamView(channelGroupData.channels, solution, inList);
                            else {
                                clDataStreamView.initialise(channelGroupData.channels, solution, inList);
                            }

                            // **** READ IN THE DATA.
                            retValSDBL = new SourceDataBufferList(channelGroupData.channels, solution.foundStart, reqLen * magicZoomLevel); // Allow 4 * req Len
                            // The result is sized for reqLen * magicZoomLevel elements per
                            // channel, room for each cell's reduced stripe.
                            retValSDBL.datasetStartRecNo = datasetStartRecNo;
                            retValSDBL.datasetFinalRecNo = datasetFinalRecNo;
                            retValSDBL.datasetPrevFinalRecNo = datasetPrevFinalRecNo;

                            // Filled by the reduction with the element count written per channel
                            // and copied onto each result buffer below.
                            int[] validLengths = new int[nChannels];
                            long[] diskReadByteCounts = new long[nChannels];
                            Arrays.fill(diskReadByteCounts, 0);
                            // Full constructor, prime so can set or merge

                            ArrayList<BufferDataStats> bufferDataStats = channelGroupData.stats;
                            // Statistics are reset and marked preset so the reduction can
                            // accumulate into them; they are only marked complete once the whole
                            // read finishes.
                            for (int i = 0; i < nChannels; i++) {
                                bufferDataStats.get(i).initialise(Double.MAX_VALUE, channelGroupData.channels.get(i).getMaxLowerLimit());
                                bufferDataStats.get(i).isPreSet = true;
                            }

                            // The stripe length is recomputed as the rounded-up zoom; for zoom
                            // 16.5 the first stripe reads 17 records.
                            pixelStripLength = (int) Math.ceil(reqZoomLevel);

                            // On failure the method returns the null result straight away; the
                            // finally blocks still run, and the outer one substitutes the
                            // placeholder.
                            if (!doConcertina) {
                                try {
                                    largeStreamedRead(channelGroupData.channels, reqZoomLevel, 0, retValSDBL, pixelStripLength, clDataStreamView, validLengths, bufferDataStats, diskReadByteCounts, skippedReadsConsumer);
                                    clDataStreamView = null; // Tidy up class, no longer required
                                    dataValid = true;
                                } catch (Exception e) {
                                    retValSDBL = null;
                                    LOGGER.error("Unexpected error", e);
                                    return retValSDBL;
                                }
                            }

                            if (doConcertina) {
                                try {
                                    timelineConcertina.doConcertina(channelGroupData.channels, reqLen, reqZoomLevel, 0, retValSDBL, pixelStripLength, clDataStreamView, validLengths, bufferDataStats, diskReadByteCounts, skippedReadsConsumer);
                                    clDataStreamView = null; // Tidy up class, no longer required
                                    dataValid = true;
                                } catch (Exception e) {
                                    retValSDBL = null;
                                    LOGGER.error("Unexpected error", e);
                                    return retValSDBL;
                                }
                            }


                            // Inform buffer data statistics complete
                            for (int i = 0; i < nChannels; i++)
                                bufferDataStats.get(i).setCalcComplete(true);

                            // Copies the read metadata onto each channel buffer; the buffer order
                            // matches channelGroupData.channels, so idx indexes both.
                            idx = 0;
                            for (SourceDataBuffer sdb : retValSDBL.bufferList) {
                                sdb.setZoomLevel(reqZoomLevel);
                                sdb.setMinDisplayTimeNanos(minDisplayTimeNanos);
                                sdb.setMaxDisplayTimeNanos(maxDisplayTimeNanos);
                                sdb.setAllowStretchToFill(rrb.allowStretchToFill);
                                sdb.pixelStripeLength = magicZoomLevel;
                                sdb.dataPerPixelStripe = pixelStripLength;
                                sdb.setValidDataElementLen(validLengths[idx]);
                                sdb.setDiskReadByteCount(diskReadByteCounts[idx]);
                                // Every buffer starts at the solution's corrected start, clamped
                                // to 0 when negative.
                                sdb.setStartRecNumber(solution.startCorrected);

                                if (sdb.getStartRecNumber() < 0) sdb.setStartRecNumber(0);

                                sdb.setEndRecNumber(solution.foundEnd);
                                sdb.setCalculatedEnd(rrb.calculatedEnd);
                                sdb.bufferDataStats = bufferDataStats.get(idx);
                                ChannelInfoRecord cd = channelGroupData.channels.get(idx);
                                sdb.setChanelDefinition(cd);
                                // Multi-rate recordings time each buffer by the group's first
                                // channel in nanoseconds; single-rate ones use the header's single
                                // period in microseconds.
                                if (getStreamFileIndex().header.isMultiRate())
                                    sdb.setTimePerCount_nS(channelGroupData.channels.getFirst().getSampleTime_nS());
                                else
                                    sdb.setTimePerCount_uS(getStreamFileIndex().header.getSamplePeriod_uS());
                                idx++;
                            }
                        } else {
                            // Small path: one buffer list per input file set, filled in parallel
                            // and then joined in file order by stitchBuffers.
                            SourceDataBufferList[] inBufferLists = new SourceDataBufferList[inList.length];
                            dataValid = readDataFiles(channelGroupData.channels, solution, inList, inBufferLists);
                            if (dataValid) {
                                try {

                                    dataValid = false;

                                    // A null from stitchBuffers leaves dataValid false, so the
                                    // finally block below turns the result into null and then into
                                    // the placeholder.
                                    retValSDBL = stitchBuffers(channelGroupData, reqZoomLevel, solution, inBufferLists, rrb.allowStretchToFill, minDisplayTimeNanos, maxDisplayTimeNanos);    // Data from all the files ended up in these buffers in the log order
                                    if (retValSDBL != null) {
                                        retValSDBL.datasetStartRecNo = datasetStartRecNo;
                                        retValSDBL.datasetFinalRecNo = datasetFinalRecNo;
                                        retValSDBL.datasetPrevFinalRecNo = datasetPrevFinalRecNo;
                                        dataValid = true;
                                    }
                                } catch (Exception e) {
                                    LOGGER.error("Unexpected error", e);
                                }
                            }
                            // The per-file lists are handed back through returnToQ once stitched,
                            // and also when the read or stitch failed.
                            for (SourceDataBufferList retireItem : inBufferLists) {
                                if (retireItem != null) retireItem.returnToQ();
                            }
                        }
                    } catch (StringIndexOutOfBoundsException e) {
                        LOGGER.error("Unexpected error", e);
                    } finally {
                        // Input files are closed whether or not the read succeeded; a close
                        // failure is logged and does not change the result.
                        try {
                            for (StreamFileSet inSet : inList) {
                                inSet.closeDataFilesRO();
                            }
                        } catch (Exception e) {
                            LOGGER.error("Unexpected error", e);
                        } finally {
                            if (!dataValid) retValSDBL = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
            retValSDBL = null;
        } finally {
            // Guarantees callers a non-null list: every failure path above ends with the
            // NoDataForRange placeholder.
            if (retValSDBL == null)
                retValSDBL = SourceDataBufferList.newNoDataForRangeBuffer();
        }

        return retValSDBL;
    }

    /**
     * Pulls stripes from the streaming view and reduces each stripe to
     * PixelPerfectReduction.stripeLength values per channel. These are appended at retValIdx in
     * the result. The stripe length varies so the average number of records per stripe tracks the
     * fractional zoom. The loop stops on an empty stripe, a full result, or the end of the view's
     * data.
     */
    private void largeStreamedRead(ArrayList<ChannelInfoRecord> chanIRList, double zoomLevel, int i, SourceDataBufferList retValSDBL, int pixelStripLength, DataStreamView dataStreamView,
                                   int[] validLengths, ArrayList<BufferDataStats> bufferDataStats, long[] diskReadByteCounts,
                                   Consumer<Boolean> skippedReadsConsumer) {
        int pStripeLength = pixelStripLength;
        double stripeTotaliser = 0.0;
        double pStripeTotaliser = 0.0;
        int retValIdx = 0;
        long startMain = System.currentTimeMillis();

        PixelPerfectReduction pixelPerfectReduction = new PixelPerfectReduction();

        while (true) {
            // The view advances by pStripeLength records per call, across file boundaries.
            SourceDataBufferList stripe = dataStreamView.getNextBlock(pStripeLength);     // Pixel perfect reduction with this Span length
            // A stripe whose first channel holds no valid data means the view has nothing left.
            if (stripe.getSourceDataBuffer(0).getValidDataElementLen() <= 0) break;

            // Has to be done for all buffers
            for (int channel = 0; channel < chanIRList.size(); ++channel) {
                ChannelInfoRecord channelRef = chanIRList.get(channel);

                try {
                    // One reduction object is reinitialised for each channel of each stripe, along
                    // with that channel's statistics.
                    pixelPerfectReduction.initialise(stripe.bufferList.get(channel), pStripeLength, false, bufferDataStats.get(channel));
                } catch (Exception e) {
                    LOGGER.error("Unexpected error", e);
                }

                // Leaves the channel loop once fewer than three slots remain in a channel's result
                // buffer; validLengths is still advanced for that channel.
                try {
                    // No room left in the return buffer
                    if (retValIdx + 3 > retValSDBL.bufferList.get(channel).getNumberElements())
                        break;

                    double[] pprStripe = pixelPerfectReduction.getNextPPStripe(channelRef.getSampleTime_nS());
                    PixelPerfectReduction.stripeToBufferListData(retValSDBL.bufferList.get(channel), retValIdx, pprStripe);
                } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
                    LOGGER.error("Unexpected error", e);
                }
                // Every channel advances by the same fixed stripe length, so all channels stay
                // aligned by cell.
                validLengths[channel] += PixelPerfectReduction.stripeLength;
            }

            retValIdx += PixelPerfectReduction.stripeLength;

            // Stops once the write position reaches the first result buffer's valid length.
            if (retValIdx >= retValSDBL.bufferList.getFirst().getValidDataElementLen()) break;  // Done

            // Error accumulation for a fractional zoom. At zoom 16.5 with a first stripe of 17,
            // the next length is 17 + (16.5 - 17) = 16, then 16, then 16 + 0.5 → 16, then 16 + 1 =
            // 17. That gives 17, 16, 16, 17, averaging 16.5.
            stripeTotaliser += zoomLevel;        // Lets use an accumulated zoom level to get through a read stripelegnth of data on average evenly.
            pStripeTotaliser += (double) pStripeLength;
            pStripeLength = (int) (pStripeLength + (stripeTotaliser - pStripeTotaliser));

            // Stripes never shrink below magicZoomLevel records, even when the accumulated error
            // would ask for less.
            if (pStripeLength < magicZoomLevel) pStripeLength = magicZoomLevel;
            // The stripe is handed back through returnToQ only after every channel has been
            // reduced from it.
            stripe.returnToQ();
            if (dataStreamView.isEndOfData()) break;
        }

        DebugUtil.devDebugMsgln("largeStreamedRead Time (ms): " + (System.currentTimeMillis() - startMain));
    }

    /**
     * Computes full statistics for one group by streaming every record in the range through
     * BufferDataStatsFull. The returned buffers carry only metadata and stats: validLengths is
     * never filled, so each reports zero valid elements. Every failure ends in the NoDataForRange
     * placeholder.
     */
    private SourceDataBufferList readGroupData_stats(ReadRequestBlock rrb, String requester, ChannelGroupData channelGroupData, int groupId) {
        StreamFileIndex streamFileIndexLocal = streamFileIndexLocal(channelGroupData, groupId);
        ArrayList<ChannelInfoRecord> requestedChannels = channelGroupData.channels;
        int nChannels = requestedChannels.size();
        // All channels in a sort group share this sample time; it is used for every channel's
        // statistics.
        long sampleTime_nS = requestedChannels.get(0).getSampleTime_nS();


        int reqLen = rrb.requestLength;
        long reqStart = rrb.reqStartRecordNumber;
        long reqEnd = rrb.reqEndRecordNumber;
        double reqZoomLevel = rrb.zoomLevel;

        SourceDataBufferList retValSDBL = null;

        // Calculate if zoom level -1 then we need to work out the zoom level for just fitting on the number of cells

        try {

            if (reqZoomLevel == -1) {
                // We have to identify which zoom maps to the size without zooming in.
                // 2^(i+2) record length / reqLen = zoom level.
                double recordsToRead = streamFileIndexLocal.getNoRecords().doubleValue();
                reqZoomLevel = Math.pow(2, Math.ceil(Utilities.log2(recordsToRead / (double) reqLen + 1.0)));
                reqStart = 0;
                if (reqEnd == -1) {
                    reqEnd = streamFileIndexLocal.getLastIndexRecord().fileIndexRecord.getLastRecNo();
                }
            }

            long recordsToRead;
            // With a known end the full inclusive span is read, for example 100..199 gives 100
            // records. Only an open end falls back to reqLen times zoom.
            if (reqEnd == -1) recordsToRead = (long) (0.5 + reqLen * reqZoomLevel);
            else recordsToRead = reqEnd - reqStart + 1;

            int pixelStripLength;
            if (reqZoomLevel > magicZoomLevel) {
                pixelStripLength = (int) (reqZoomLevel);
            } else {
                pixelStripLength = 1;
            }


            // Now lets get the index list for the data of interest
            long start = reqStart;

            IndexListRangeRecord rangeList = rangeList(channelGroupData, groupId, start, reqEnd, recordsToRead, pixelStripLength);

            long datasetFinalRecNo = rangeList.getDatasetFinalRecNo();
            long datasetFinalPrevRecNo = rangeList.getDatasetPrevFinalRecNo();
            long datasetStartRecNo = rangeList.getDatasetStartRecNo();

            if (rangeList.size() > 0) {
                ReadSolution solution = null;
                try {
                    solution = new ReadSolution(rangeList, rrb.getProgressPercentage());
                } catch (IndexOutOfBoundsException e) {
                    DebugUtil.debugMsgln("Solution Failed");
                    LOGGER.error("Solution failed", e);
                }

                if (solution != null) {
                    boolean dataValid = false;

                    inList = new StreamFileSet[solution.rangeList.size()];
                    try {
                        final int rangeListSize = solution.rangeList.size();
                        for (int i = 0; i < rangeListSize; i++) {
                            final InternalIndexRecord iir = solution.rangeList.get(i);
                            inList[i] = new StreamFileSet(isLive, streamFileIndexLocal, iir.getFileNameStrs());
                            inList[i].fileSetIndexRecord = iir;
                        }

                        // A local view that hides the clDataStreamView field, so statistics reads
                        // do not disturb the reused display view.
                        DataStreamView clDataStreamView = new DataStreamView(requestedChannels, solution, inList);

                        ArrayList<BufferDataStats> bufferDataStats = channelGroupData.stats;
                        for (int i = 0; i < nChannels; i++) {
                            bufferDataStats.get(i).initialise(Double.MAX_VALUE, requestedChannels.get(i).getMaxLowerLimit());
                            bufferDataStats.get(i).isPreSet = true;
                        }

                        // Statistics are built 1,024 records per channel at a time; the block size
                        // does not affect the results, only the number of passes.
                        int blockSize = 1024;
                        boolean iterate = true;


                        // Runs until the view reports end of data; each block is merged channel by
                        // channel into the group's statistics.
                        while (iterate) {
                            final SourceDataBufferList sdbList = clDataStreamView.getNextBlock(blockSize);
                            final int sdbListSize = sdbList.size();
                            for (int i = 0; i < sdbListSize; i++) {
                                final SourceDataBuffer sdb = sdbList.getSourceDataBuffer(i);
                                double[] data = sdb.getDataDouble();
                                int dataLength = sdb.getValidDataElementLen();

                                // The group's statistics must be BufferDataStatsFull instances;
                                // any other type throws here, and the outer catch returns the
                                // placeholder.
                                BufferDataStatsFull channelGroupDataStats = (BufferDataStatsFull) bufferDataStats.get(i);
                                // A fresh accumulator per block, seeded with the last value of the
                                // previous block so calculations over neighbouring samples
                                // continue across block edges.
                                BufferDataStatsFull fullStats = new BufferDataStatsFull();
                                // Continue the processing
                                fullStats.setLastValue(channelGroupDataStats.getLastValue());
                                fullStats.calcStats(false, data, 0, dataLength, sampleTime_nS);
                                channelGroupDataStats.setLastValue(fullStats.getLastValue());
                                channelGroupDataStats.merge(fullStats);
                            }
                            if (clDataStreamView.isEndOfData()) iterate = false;
                        }

                        for (int i = 0; i < nChannels; i++) {
                            bufferDataStats.get(i).setCalcComplete(true);
                        }
                        // The result is sized for reqLen elements but carries no data; callers
                        // read the merged stats through each buffer's bufferDataStats.
                        retValSDBL = new SourceDataBufferList(requestedChannels, solution.foundStart, reqLen);
                        retValSDBL.datasetStartRecNo = datasetStartRecNo;
                        retValSDBL.datasetFinalRecNo = datasetFinalRecNo;
                        retValSDBL.datasetPrevFinalRecNo = datasetFinalPrevRecNo;

                        int[] validLengths = new int[nChannels];
                        {
                            final int bufferListSize = retValSDBL.bufferList.size();
                            for (int i = 0; i < bufferListSize; i++) {
                                final SourceDataBuffer sdb = retValSDBL.bufferList.get(i);
                                sdb.setZoomLevel(reqZoomLevel);
                                sdb.setAllowStretchToFill(rrb.allowStretchToFill);
                                sdb.pixelStripeLength = magicZoomLevel;
                                sdb.dataPerPixelStripe = pixelStripLength;
                                sdb.setValidDataElementLen(validLengths[i]);
                                sdb.setStartRecNumber(solution.startCorrected);
                                if (sdb.getStartRecNumber() < 0) sdb.setStartRecNumber(0);
                                sdb.setEndRecNumber(solution.foundEnd);
                                sdb.bufferDataStats = bufferDataStats.get(i);
                                ChannelInfoRecord cd = requestedChannels.get(i);
                                sdb.setChanelDefinition(cd);
                                sdb.setMultiRate(getStreamFileIndex().header.isMultiRate());
                                if (sdb.isMultiRate())
                                    sdb.setTimePerCount_nS(requestedChannels.get(0).getSampleTime_nS());
                                else
                                    sdb.setTimePerCount_uS(getStreamFileIndex().header.getSamplePeriod_uS());
                            }
                        }

                        dataValid = true;

                        //Tidy up each position read from file..
                    } catch (StringIndexOutOfBoundsException e) {
                        LOGGER.error("Unexpected error", e);
                    } finally {
                        try {
                            for (StreamFileSet inSet : inList) {
                                inSet.closeDataFilesRO();
                            }
                        } catch (Exception e) {
                            LOGGER.error("Unexpected error", e);

                        } finally {
                            if (!dataValid) retValSDBL = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
            retValSDBL = null;
        } finally {
            if (retValSDBL == null)
                retValSDBL = SourceDataBufferList.newNoDataForRangeBuffer();
        }

        return retValSDBL;
    }

    /**
     * Fills one group's statistics from the precomputed CacheStats bins for the record range
     * instead of reading sample data. Files are still opened and a read solution built for the
     * buffer metadata. Any Throwable, not only exceptions, ends in the NoDataForRange placeholder.
     */
    private SourceDataBufferList readGroupData_stats_bins(ReadRequestBlock rrb, String requester, ChannelGroupData channelGroupData, int groupId) {
        StreamFileIndex streamFileIndexLocal = streamFileIndexLocal(channelGroupData, groupId);
        ArrayList<ChannelInfoRecord> requestedChannels = channelGroupData.channels;
        int nChannels = requestedChannels.size();

        int reqLen = rrb.requestLength;
        long reqStart = rrb.reqStartRecordNumber;
        long reqEnd = rrb.reqEndRecordNumber;
        double reqZoomLevel = rrb.zoomLevel;

        SourceDataBufferList retValSDBL = null;

        {

            // Calculate if zoom level -1 then we need to work out the zoom level for just fitting on the number of cells

            try {

                if (reqZoomLevel == -1) {
                    // We have to identify which zoom maps to the size without zooming in.
                    // 2^(i+2) record length / reqLen = zoom level.
                    double recordsToRead = streamFileIndexLocal.getNoRecords().doubleValue();
                    reqZoomLevel = Math.pow(2, Math.ceil(Utilities.log2(recordsToRead / (double) reqLen + 1.0)));
                    reqStart = 0;
                    if (reqEnd == -1) {
                        reqEnd = streamFileIndexLocal.getLastIndexRecord().fileIndexRecord.getLastRecNo();
                    }
                }

                long recordsToRead;
                // Same record count rule as readGroupData_stats: the inclusive span when the end
                // is known, otherwise reqLen times zoom.
                if (reqEnd == -1) recordsToRead = (long) (0.5 + reqLen * reqZoomLevel);
                else recordsToRead = reqEnd - reqStart + 1;

                int pixelStripLength;
                if (reqZoomLevel > magicZoomLevel) {
                    pixelStripLength = (int) (reqZoomLevel);
                } else {
                    pixelStripLength = 1;
                }

                // Now lets get the index list for the data of interest
                long start = reqStart;

                IndexListRangeRecord rangeList = rangeList(channelGroupData, groupId, start, reqEnd, recordsToRead, pixelStripLength);

                long datasetFinalRecNo = rangeList.getDatasetFinalRecNo();
                long datasetPrevFinalRecNo = rangeList.getDatasetPrevFinalRecNo();
                long datasetStartRecNo = rangeList.getDatasetStartRecNo();


                if (rangeList.size() > 0) {

                    ReadSolution solution = null;
                    try {
                        solution = new ReadSolution(rangeList, rrb.getProgressPercentage());
                    } catch (IndexOutOfBoundsException e) {
                        LOGGER.error("Solution failed", e);
                    }

                    if (solution != null) {
                        boolean dataValid = false;

                        inList = new StreamFileSet[solution.rangeList.size()];
                        try {
                            for (int i = 0; i < solution.rangeList.size(); i++) {
                                final InternalIndexRecord iir = solution.rangeList.get(i);
                                inList[i] = new StreamFileSet(isLive, streamFileIndexLocal, iir.getFileNameStrs());
                                inList[i].fileSetIndexRecord = iir;
                            }

                            ArrayList<BufferDataStats> bufferDataStats = channelGroupData.stats;
                            for (int i = 0; i < nChannels; i++) {
                                bufferDataStats.get(i).initialise(Double.MAX_VALUE, requestedChannels.get(i).getMaxLowerLimit());
                                bufferDataStats.get(i).isPreSet = true;
                            }

                            // An open end is closed from the computed count: start 0 with 16,000
                            // records gives end record 15,999.
                            long startRecNo = reqStart;
                            long endRecNo = reqEnd;
                            if (endRecNo == -1) {
                                endRecNo = startRecNo + recordsToRead - 1;
                            }

                            // Returns stats for every cached channel, keyed by a string that
                            // CacheStats splits back into group and channel.
                            Map<String, StatsProperties> channelStatsProperties = CacheStats.getInstance().stats(startRecNo, endRecNo);
                            for (var entry : channelStatsProperties.entrySet()) {
                                String cirKey = entry.getKey();
                                StatsProperties statsProperties = entry.getValue();

                                String group = CacheStats.getInstance().groupFromKey(cirKey);
                                String channel = CacheStats.getInstance().channelFromKey(cirKey);

                                // Entries for channels outside this sort group are skipped.
                                // Channels with no cached entry keep their reset values and are
                                // not marked complete.
                                boolean isGroupChannel = channelGroupData.isGroupChannel(group, channel);
                                if (isGroupChannel) {
                                    BufferDataStatsFull channelGroupDataStats = (BufferDataStatsFull) channelGroupData.stats(group, channel);

                                    // Min and max are written to both the final and the working
                                    // fields so later merges start from the cached values.
                                    channelGroupDataStats.setCount(statsProperties.count);
                                    channelGroupDataStats.min = statsProperties.min;
                                    channelGroupDataStats.setWorkingDataMin(statsProperties.min);  // reset working min
                                    channelGroupDataStats.calculatedMax = statsProperties.max;
                                    channelGroupDataStats.setMax(statsProperties.max);
                                    channelGroupDataStats.setWorkingDataMax(statsProperties.max);  // reset working max
                                    channelGroupDataStats.setTotal(statsProperties.sum);
                                    channelGroupDataStats.setTotalSq(statsProperties.sumSqs);
                                    channelGroupDataStats.setEnergy(statsProperties.integral);
                                    channelGroupDataStats.setCalcComplete(true);
                                }
                            }

                            // Like the streamed statistics path, the buffers hold metadata and
                            // stats only, with zero valid elements.
                            retValSDBL = new SourceDataBufferList(requestedChannels, solution.foundStart, reqLen);
                            retValSDBL.datasetStartRecNo = datasetStartRecNo;
                            retValSDBL.datasetFinalRecNo = datasetFinalRecNo;
                            retValSDBL.datasetPrevFinalRecNo = datasetPrevFinalRecNo;

                            int[] validLengths = new int[nChannels];
                            {
                                final int bufferListSize = retValSDBL.bufferList.size();
                                for (int i = 0; i < bufferListSize; i++) {
                                    final SourceDataBuffer sdb = retValSDBL.bufferList.get(i);
                                    sdb.setZoomLevel(reqZoomLevel);
                                    sdb.setAllowStretchToFill(rrb.allowStretchToFill);
                                    sdb.pixelStripeLength = magicZoomLevel;
                                    sdb.dataPerPixelStripe = pixelStripLength;
                                    sdb.setValidDataElementLen(validLengths[i]);
                                    sdb.setStartRecNumber(solution.startCorrected);
                                    if (sdb.getStartRecNumber() < 0) sdb.setStartRecNumber(0);
                                    sdb.setEndRecNumber(solution.foundEnd);
                                    sdb.bufferDataStats = bufferDataStats.get(i);
                                    ChannelInfoRecord cd = requestedChannels.get(i);
                                    sdb.setChanelDefinition(cd);
                                    sdb.setMultiRate(getStreamFileIndex().header.isMultiRate());
                                    if (sdb.isMultiRate())
                                        sdb.setTimePerCount_nS(requestedChannels.getFirst().getSampleTime_nS());
                                    else
                                        sdb.setTimePerCount_uS(getStreamFileIndex().header.getSamplePeriod_uS());
                                }
                            }

                            dataValid = true;

                            //Tidy up each position read from file..
                        } catch (StringIndexOutOfBoundsException e) {
                            LOGGER.error("Unexpected error", e);
                        } finally {
                            try {
                                for (StreamFileSet inSet : inList) {
                                    inSet.closeDataFilesRO();
                                }
                            } catch (Throwable e) {
                                LOGGER.error("Unexpected error", e);
                            } finally {
                                if (!dataValid) retValSDBL = null;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                LOGGER.error("Unexpected error", e);
                retValSDBL = null;
            } finally {
                if (retValSDBL == null)
                    retValSDBL = SourceDataBufferList.newNoDataForRangeBuffer();
            }
        }

        return retValSDBL;
    }

    /**
     * Reads every input file set on the shared executor, one task per set, and stores each result
     * in inBufferLists at the same index as its file set. Failures are signalled by null entries
     * rather than by the return value. stitchBuffers then rejects the whole group when any entry
     * is null.
     */
    private boolean readDataFiles(ArrayList<ChannelInfoRecord> requestedChannels, ReadSolution solution, StreamFileSet[] inList, SourceDataBufferList[] inBufferLists) {
        List<Callable<SourceDataBufferList>> callables = new ArrayList<>();

        for (int i = 0; i < inList.length; i++) {
            StreamFileSet streamFileSet = inList[i];
            List<DataInFileBase> inFiles = streamFileSet.getInFiles();
            DataInFileBase inFile = inFiles.get(0);
            // Only the first input file of each set is checked to decide whether the set holds
            // sparse data.
            final boolean isSparseFile = inFile.isSparseFile();

            final int localIdx = i;
            callables.add(() -> {
                final SourceDataBufferList retBuffer;
                // A file set with no records left to read yields null instead of an empty list.
                if (solution.noRecordsRemaining[localIdx] > 0) {
                    long start = solution.startRecordOffsets[localIdx];
                    long end = 0;
                    int len = (int) solution.noRecordsRemaining[localIdx];

                    if (isSparseFile) {
                        // All the files of the group is read from the same start position
                        start = solution.foundStart;
                    }
                    // Reads len records from the given offset for every requested channel in this
                    // file set.
                    retBuffer = inList[localIdx].readData(requestedChannels, start, len);
                } else {
                    retBuffer = null;
                }
                return retBuffer;
            });
        }

        // All tasks are submitted before any result is awaited, so the file reads overlap.
        List<Future<SourceDataBufferList>> futures = new ArrayList<>();
        for (Callable<SourceDataBufferList> callable : callables) {
            futures.add(executor.submit(callable));
        }

        // The first file's buffers start at the solution's corrected start; each later file's
        // buffers start at that file's first record number from its index record.
        long recordNumber = solution.startCorrected;
        boolean first = true;
        for (int i = 0; i < futures.size(); i++) {
            Future<SourceDataBufferList> f = futures.get(i);
            try {
                if (first) {
                    first = false;
                } else {
                    recordNumber = inList[i].fileSetIndexRecord.fileIndexRecord.getFirstRecNo();
                }
                // Results are collected in submission order, so inBufferLists keeps the
                // chronological file order that stitchBuffers relies on.
                inBufferLists[i] = f.get();
                if (inBufferLists[i] != null) {
                    for (SourceDataBuffer sdb : inBufferLists[i].bufferList) {
                        sdb.setStartRecNumber(recordNumber);
                    }
                }
            } catch (InterruptedException e) {
                String logMsg = "FileSource - InterruptedException when reading data files";
                LOGGER.error(logMsg, e);
                inBufferLists[i] = null;
            } catch (ExecutionException e) {
                // Out-of-memory failures get their own user message; both cases show a replacing,
                // non-duplicated error dialog and leave a null entry.
                if (e.getCause() instanceof OutOfMemoryError) {
                    String content = "A data read operation failed due to running out of memory. Displayed chart data may be inaccurate.\n\n" +
                            "The time period shown in the main chart affects the amount of memory required - reducing the visible period will reduce the " +
                            "required memory. Contact support@vendor.example if this issue persists.";
                    UserMessageDialog.showError("Data Read Error", content, UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE, UserMessageDialog.NotificationBehaviour.ACTIVE);
                } else {
                    String content = "A data read operation failed. Displayed chart data may be inaccurate. Contact support@vendor.example if this issue persists.";
                    UserMessageDialog.showError("Data Read Error", content, UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE, UserMessageDialog.NotificationBehaviour.ACTIVE);
                }
                String logMsg = "FileSource - ExecutionException when reading data files";
                LOGGER.error(logMsg, e);
                inBufferLists[i] = null;
            }
        }
        return true;
    }

    /**
     * Work-stealing pool shared by all parallel file reads; shutdown stops it with shutdownNow,
     * after which further submissions are rejected.
     */
    private final ExecutorService executor = Executors.newWorkStealingPool();

    /**
     * Joins the per-file buffer lists of one group into one list per channel, in file order. Above
     * zoom 4 each file is reduced to pixel stripes and the stats are built during the reduction.
     * At zoom 4 or below the raw samples are concatenated and the stats are computed over the
     * result. Returns null if any file's list or buffer is missing.
     */
    private SourceDataBufferList stitchBuffers(ChannelGroupData channelGroupData, double globalZoom, ReadSolution solution, SourceDataBufferList[] inBufferLists, boolean allowStretchToFill, long minDisplayTimeNanos, long maxDisplayTimeNanos) {
        ArrayList<ChannelInfoRecord> requestedChannels = channelGroupData.channels;
        int nChannels = requestedChannels.size();

        int[] validNElements = new int[nChannels];
        long[] diskReadByteCounts = new long[nChannels];
        double dataPerPixelStripe = globalZoom;

        int maxNElements = 0;

        for (SourceDataBufferList sdbl : inBufferLists) {
            if (sdbl == null) return null;

            // Totals each channel's valid elements and disk bytes over all files; maxNElements is
            // the largest channel total and sizes the result.
            for (int idx = 0; idx < sdbl.bufferList.size(); idx++) {
                SourceDataBuffer sdb = sdbl.bufferList.get(idx);
                if (sdb == null) return null;
                int validDataElementLen = sdb.getValidDataElementLen();

                // Add to the total array. We'll trim at the end.
                maxNElements = Integer.max(maxNElements, validNElements[idx] + validDataElementLen);
                validNElements[idx] += validDataElementLen;
                diskReadByteCounts[idx] += sdb.getDiskReadByteCount();
            }
        }

        if (globalZoom > 4) {

            // Reduced size: cells at this zoom, rounded, times the stripe length. 64,000 elements
            // at zoom 16 give (int)(4000 + 0.5) = 4,000 cells, times
            // PixelPerfectReduction.stripeLength. A result of 0 keeps the raw element total.
            int tmp = (int) (((double) maxNElements / globalZoom) + 0.5) * PixelPerfectReduction.stripeLength;
            if (tmp > 0)
                maxNElements = tmp;

            // In the reduced case every channel is given the same valid length.
            Arrays.fill(validNElements, maxNElements);
        }

        // Allocate storage that will be big enough for all channels in this group
        SourceDataBufferList retValSDBL = new SourceDataBufferList(requestedChannels, solution.foundStart, maxNElements);

        ArrayList<BufferDataStats> bufferDataStats = channelGroupData.stats;
        if (globalZoom > 4) {
            for (int i = 0; i < nChannels; i++) {
                bufferDataStats.get(i).initialise(Double.MAX_VALUE, requestedChannels.get(i).getMaxLowerLimit());
                bufferDataStats.get(i).isPreSet = true;
            }

            // Write positions per channel, carried across files so each file's stripes are
            // appended after the previous file's.
            int[] retBufferOffsets = new int[nChannels];
            for (SourceDataBufferList sdbl : inBufferLists) {
                // Tags are set before the build because parallelBufferBuild uses each buffer's tag
                // as its channel index.
                sdbl.setTags();
                parallelBufferBuild(retValSDBL, bufferDataStats, globalZoom, retBufferOffsets, sdbl, 0);
            }

            for (int i = 0; i < nChannels; i++) {
                bufferDataStats.get(i).setCalcComplete(true);
            }
        } else {

            int[] retBufferOffsets = new int[nChannels];
            for (SourceDataBufferList sdbl : inBufferLists) {
                for (int idx = 0; idx < sdbl.bufferList.size(); idx++) {
                    SourceDataBuffer sdb = sdbl.bufferList.get(idx);
                    retValSDBL.bufferList.get(idx).setData(sdb.getDataDouble(), retBufferOffsets[idx], sdb.getValidDataElementLen());

                    // Advances by valid bytes divided by 8, the size of a double, which is the
                    // number of elements just copied.
                    retBufferOffsets[idx] += sdb.getValidDataByteLen() / 8;
                    // It will always start on retBufferOffsets[idx] as an offset
                }
            }

            // Stats are computed only now, over the concatenated data of all files, and marked
            // complete straight away.
            for (int i = 0; i < nChannels; i++) {
                bufferDataStats.get(i).initialise(Double.MAX_VALUE, requestedChannels.get(i).getMaxLowerLimit());
                bufferDataStats.get(i).calcStats(false, retValSDBL.bufferList.get(i).getDataDouble(), validNElements[i], requestedChannels.get(i).getSampleTime_nS());
                bufferDataStats.get(i).isPreSet = true;
                bufferDataStats.get(i).setCalcComplete(true);
            }
        }


        // Stamps each result buffer with the read metadata; start and end record come from the
        // read solution, not from the individual files.
        for (int idx = 0; idx < retValSDBL.bufferList.size(); idx++) {
            SourceDataBuffer sdb = retValSDBL.bufferList.get(idx);
            sdb.setZoomLevel(globalZoom);
            sdb.setMinDisplayTimeNanos(minDisplayTimeNanos);
            sdb.setMaxDisplayTimeNanos(maxDisplayTimeNanos);
            sdb.setAllowStretchToFill(allowStretchToFill);
            sdb.pixelStripeLength = magicZoomLevel;
            sdb.dataPerPixelStripe = dataPerPixelStripe;
            sdb.setValidDataElementLen(validNElements[idx]);
            sdb.setDiskReadByteCount(diskReadByteCounts[idx]);
            sdb.setStartRecNumber(solution.startCorrected);
            if (sdb.getStartRecNumber() < 0) sdb.setStartRecNumber(0);

            sdb.pixelStripeLength = magicZoomLevel;
            sdb.dataPerPixelStripe = dataPerPixelStripe;
            sdb.setValidDataElementLen(validNElements[idx]);
            sdb.setDiskReadByteCount(diskReadByteCounts[idx]);
            sdb.setStartRecNumber(solution.startCorrected);
            if (sdb.getStartRecNumber() < 0) sdb.setStartRecNumber(0);


            sdb.setEndRecNumber(solution.foundEnd);
            sdb.bufferDataStats = bufferDataStats.get(idx);
            ChannelInfoRecord cd = requestedChannels.get(idx);
            sdb.setChanelDefinition(cd);
            sdb.setMultiRate(getStreamFileIndex().header.isMultiRate());
            if (sdb.isMultiRate())
                sdb.setTimePerCount_nS(channelGroupData.channels.getFirst().getSampleTime_nS());
            else
                sdb.setTimePerCount_uS(getStreamFileIndex().header.getSamplePeriod_uS());
        }


        return retValSDBL;
    }

    private void copyData(double[] dst, double[] src, int srcStartIdx, int len) {
        System.arraycopy(dst, 0, src, srcStartIdx, len);
    }

    /**
     * Reduces one file's buffer list into the result, one parallel task per channel buffer. Each
     * task uses its buffer's tag as the channel index, so tasks touch distinct result buffers,
     * offsets and reduction objects provided the tags are distinct. Stripes are written
     * magicZoomLevel values at a time until the reduction runs out or the result's valid length is
     * reached.
     */
    public void parallelBufferBuild(SourceDataBufferList retVal, ArrayList<BufferDataStats> bufferDataStats, double zoom, int[] retBufferOffsets, SourceDataBufferList sdbl, int frigBufferStatsOffset) {
        List<PixelPerfectReduction> pprPersistent = new ArrayList<>();

        // One reduction object per buffer, shifted by frigBufferStatsOffset, created before the
        // parallel stream so the tasks never add to the list.
        while (sdbl.bufferList.size() + frigBufferStatsOffset > pprPersistent.size()) {
            pprPersistent.add(new PixelPerfectReduction());
        }

        sdbl.bufferList.parallelStream().forEach(sdb -> {
            int localIdx = sdb.tag;

            int destLen = retVal.bufferList.get(localIdx).getValidDataElementLen();

            SourceDataBuffer destData = retVal.bufferList.get(localIdx);
            int destDataLength = destData.getNumberElements();
            // The reduction is given the destination's capacity and the zoom, and accumulates into
            // that channel's stats.
            PixelPerfectReduction ppr = pprPersistent.get(localIdx + frigBufferStatsOffset);
            ppr.initialise(sdb, destDataLength, zoom, true, bufferDataStats.get(localIdx));

            double[] pixelStripe = ppr.getNextPPStripe(sdb.getTimePerCount_nS());

            // retBufferOffsets persists between calls, so a later file continues where the
            // previous file stopped for each channel.
            while (pixelStripe != null && retBufferOffsets[localIdx] < destLen) {
                destData.setData(pixelStripe, retBufferOffsets[localIdx], magicZoomLevel);
                retBufferOffsets[localIdx] += magicZoomLevel;
                pixelStripe = ppr.getNextPPStripe(sdb.getTimePerCount_nS());
            }
        });
    }

    /**
     * Stops reads and closes the files, then closes the CacheStats singleton and deletes the
     * recording's files. The last two steps run only when a path is known.
     */
    public void deleteAll() {
        shutdown();
        if (fullArchivePath != null) {
            CacheStats.getInstance().close();
            StreamFile.closeAndDeleteFiles(fullArchivePath);
        }
    }

    /**
     * Copies a record range of every indexed file set, pairing file set i with save entry i, then
     * marks the saved recording as persistent. It does so by setting State to PERSIST in the
     * destination's QPS file.
     */
    public void saveRangeAs(SaveDataStructList saveDataStructList) {
        boolean saveAdditionalFiles = true;
        for (int i = 0; i < fileSet.indexedFileSets.size(); i++) {
            IndexedFileSet indexedFileSet = fileSet.indexedFileSets.get(i);
            SaveDataStruct saveDataStruct = saveDataStructList.get(i);
            StreamFileIndex streamFileIndex = indexedFileSet.getStreamFileIndex();
            // initForCopy and closeForCopy bracket each file set's index lookup and copy.
            streamFileIndex.initForCopy();
            // Strip length 1 and a record count of end minus start are used for the save range.
            saveDataStruct.rangeList = streamFileIndex.getIndexListForRange(1, saveDataStruct.getRangeStart(), saveDataStruct.getRangeEnd(),
                    saveDataStruct.getRangeEnd() - saveDataStruct.getRangeStart());

            // Additional files go with the first file set only; the flag is cleared after the
            // first pass.
            constrainedCopy(saveDataStruct, streamFileIndex, indexedFileSet, saveAdditionalFiles);
            streamFileIndex.closeForCopy();

            // Additional files are only copied with the first file set
            saveAdditionalFiles = false;
        }

        // The QPS file is looked up in the first save entry's destination directory; an existing
        // State value is replaced, and a missing key is left missing.
        String dstBaseDir = saveDataStructList.get(0).dstBaseDir;
        File qpsFile = QPSFile.qpsFile(dstBaseDir);
        Map<String, String> values = QPSFile.read(qpsFile);
        values.replace("State", "PERSIST");
        QPSFile.update(qpsFile, values);
    }

    /**
     * Single-set form: copies the range using only the top-level index and file set, and does not
     * update the QPS file.
     */
    @Deprecated
    public void saveRangeAs(SaveDataStruct saveDataStruct) {
        boolean saveAdditionalFiles = true;

        getStreamFileIndex().initForCopy();
        saveDataStruct.rangeList = getStreamFileIndex().getIndexListForRange(1, saveDataStruct.getRangeStart(), saveDataStruct.getRangeEnd(),
                saveDataStruct.getRangeEnd() - saveDataStruct.getRangeStart());

        constrainedCopy(saveDataStruct, getStreamFileIndex(), fileSet, saveAdditionalFiles);
        getStreamFileIndex().closeForCopy();
    }

    /**
     * Data files are copied only when the index copy reports success.
     */
    private void constrainedCopy(SaveDataStruct saveDataStruct, StreamFileIndex streamFileIndex, IndexedFileSet fileSet, boolean saveAdditionalFiles) {
        if (streamFileIndex.constrainedCopy(saveDataStruct))
            fileSet.constrainedCopy(saveDataStruct, saveAdditionalFiles);
    }

    /**
     * Same rule as the IndexedFileSet overload, for a whole stream file set.
     */
    private void constrainedCopy(SaveDataStruct saveDataStruct, StreamFileIndex streamFileIndex, StreamFileSet fileSet, boolean saveAdditionalFiles) {
        if (streamFileIndex.constrainedCopy(saveDataStruct))
            fileSet.constrainedCopy(saveDataStruct, saveAdditionalFiles);
    }

    /**
     * Index of the i-th indexed file set, which readers treat as sort group i; distinct from the
     * top-level streamFileIndex field.
     */
    protected StreamFileIndex getStreamFileIndex(int i) {
        IndexedFileSet indexedFileSet = this.fileSet.indexedFileSets.get(i);
        return indexedFileSet.getStreamFileIndex();
    }

    public StreamFileIndex getStreamFileIndex() {
        return streamFileIndex;
    }

    public void setStreamFileIndex(StreamFileIndex streamFileIndex) {
        this.streamFileIndex = streamFileIndex;
    }

    /**
     * Adds a sparse channel to this recording. The first sparse channel creates the data001
     * directory and indexed file set and a new header data group. Later channels get their own
     * sparse output file, a metadata channel record, a file name in the first index record and a
     * place in the last data group. Returns false only when the directory cannot be created.
     */
    public boolean createSparseDataFileSource(ChannelInfoRecord cir) {
        // Create sparse data file out structures and add to the stream file set

        String recDirPath;
        // A live recording uses its archive path; otherwise the index's directory path is used.
        if (fullArchivePath != null) {
            recDirPath = fullArchivePath;
        } else {
            recDirPath = streamFileIndex.directoryPath;
        }
        // A recording opened from disk is named without a trailing separator
        if (!recDirPath.endsWith(File.separator)) {
            recDirPath = recDirPath + File.separator;
        }
        String sparseDataPath = recDirPath + "data001";

        boolean isNew = false;
        File f = new File(sparseDataPath);
        // Whether the data001 directory already exists decides which of the two setup branches
        // runs below.
        if (!f.exists()) {
            boolean makeOK = f.mkdirs();
            if (!makeOK) return false;
            isNew = true;
        }

        // Override CIR values
        int cirGroupId = cir.getSortedGroupId();
        // The channel is forced into its own sorted group, with an unbounded maximum T value and
        // its name as the short name.
        cir.setShortName(cir.getName());
        cir.setDeviceGroupId(cirGroupId);
        cir.maxTValue = Integer.MAX_VALUE;

        // Find the header channel group for the cir, or add one
        StreamHeaderBaseData.ChannelGroup sparseChannelGroup = null;
        ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList = streamHeader.data.channelGroupList;
        // Reuses the header channel group with the same sorted id, or appends a new one, so the
        // header lists the channel under its group.
        for (StreamHeaderBaseData.ChannelGroup channelGroup : channelGroupList) {
            int sortedGroupId = channelGroup.getSortedGroupId();
            if (sortedGroupId == cirGroupId) {
                sparseChannelGroup = channelGroup;
                break;
            }
        }

        if (sparseChannelGroup == null) {
            sparseChannelGroup = new StreamHeaderBaseData.ChannelGroup();
            sparseChannelGroup.groupId = cirGroupId;
            sparseChannelGroup.setSortedGroupId(cirGroupId);
            channelGroupList.add(sparseChannelGroup);
        }
        // The device-enabled list is set to the full list, so every channel in the sparse group
        // counts as enabled.
        sparseChannelGroup.getDetailsFullList().add(cir);
        sparseChannelGroup.setDetailsDeviceEnabledList(sparseChannelGroup.getDetailsFullList());

        long cirSamplePeriods_nS;
        // For multi-rate headers the period array is rebuilt at the group count, with the last
        // slot copying group 0's period. With three existing groups and one added, n is 4: slots 0
        // to 2 are kept and slot 3 gets slot 0's period, which the channel then takes.
        if (streamHeader.isMultiRate()) {
            int n = channelGroupList.size();
            long[] samplePeriods_nS = new long[n];
            for (int i = 0; i < n - 1; i++) {   // Reuse previous sample rate
                samplePeriods_nS[i] = streamHeader.data.samplePeriods_nS[i];
            }
            samplePeriods_nS[n - 1] = samplePeriods_nS[0];
            streamHeader.data.samplePeriods_nS = samplePeriods_nS;
            cirSamplePeriods_nS = samplePeriods_nS[n - 1];
        } else {
            cirSamplePeriods_nS = streamHeader.getSamplePeriod_nS();
        }
        cir.setSampleTime_nS(cirSamplePeriods_nS);

        try {
            // First sparse channel: creates a new indexed file set named data001 for the channel's
            // group and adds it to this source's file set.
            if (isNew) {
                String fullBaseDir = recDirPath;
                String baseDataName = "data";
                String indexFileName = "data001";
                int groupId = cir.getSortedGroupId();
                Consumer<Integer> fileCreatedIncrementConsumer = null;
                IndexedFileSet indexFileSet = new IndexedFileSet(fullBaseDir, baseDataName, streamHeader, indexFileName, groupId, StreamFileIndexType.BUFFER, fileCreatedIncrementConsumer);
                fileSet.indexedFileSets.add(indexFileSet);

                // The new data group is given the header period in microseconds, for example
                // 1,000,000 ns becomes 1,000 µs.
                long samplePeriod_nS = streamHeader.data.samplePeriod_nS;
                long samplePeriod_uS = samplePeriod_nS / 1000;
                List<ChannelInfoRecord> detailsList = new ArrayList<>();
                detailsList.add(cir);
                StreamDataGroup_V2 dataGroup = new StreamDataGroup_V2(samplePeriod_uS, detailsList);
                ArrayList<StreamDataGroup_V2> dataGroups = streamHeader.getDataGroups();
                dataGroups.add(dataGroup);
                // The first channel of the new data group takes data position 1.
                cir.dataPosition = 1;
            } else {
                // Later sparse channels look up the indexed file set by the channel's sorted group
                // id.
                IndexedFileSet indexFileSet = fileSet.indexedFileSets.get(cirGroupId);
                File recDir = new File(recDirPath);
                QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
                File[] data001DataFiles = qpsIndexFiles.data001DataFiles();
                // The new file's index is the count of existing data001 data files, so with two on
                // disk the new file gets index 2.
                int fileIndex = 0;
                if (data001DataFiles != null) fileIndex = data001DataFiles.length;
                String fileBaseDir = sparseDataPath + File.separator;
                StreamOutFile streamOutFile = new SparseStreamOutFile(cir, fileBaseDir, "data001", fileIndex, 0);
                streamOutFile.open();
                indexFileSet.getOutFiles().add(streamOutFile);

                // Modify the StreamFileIndex
                StreamFileIndex streamFileIndex = indexFileSet.getStreamFileIndex();
                RecordingMetaData recordingMetaData = streamFileIndex.getRecordingMetaData();
                String group = cir.getGroup();
                String channel = cir.getChannel();
                String units = cir.getUnits();
                String usePrefix = String.valueOf(cir.isUsePrefixStr());
                String maxValue = String.valueOf(Integer.MAX_VALUE);
                ChannelDataType channelDataType = new ChannelDataType(DataType.DOUBLE);
                String dataType = channelDataType.dataTypeString();
                String storageType = "SPARSE";
                // Sparse channels are recorded as DOUBLE data with storage type SPARSE and an
                // unbounded maximum value.
                ChannelRecord channelRecord = new ChannelRecord(fileIndex, group, channel, units, usePrefix, maxValue,
                        dataType, storageType);
                recordingMetaData.channelRecords.add(channelRecord);
                recordingMetaData.numChannelDescriptors++;
                // The channels are read through the index record's file list, which the metadata
                // (written with the record) repeats, so the new file is added to both.
                List<String> fileNames = new ArrayList<>(List.of(streamFileIndex.firstIndexRecord.getFileNameStrs()));
                fileNames.add(streamOutFile.fileName());
                streamFileIndex.firstIndexRecord.fileIndexRecord.setFileNameStrs(fileNames.toArray(new String[0]));
                recordingMetaData.fileNames = fileNames;

                // Add cir to the sparse data group of the index, read from disk with the recording
                ArrayList<StreamDataGroup_V2> dataGroups = streamFileIndex.header.getDataGroups();
                // The sparse data group is taken to be the last data group in the index header.
                StreamDataGroup_V2 sparseDataGroup = dataGroups.getLast();
                sparseDataGroup.getDetailsList().add(cir);
                // The data position is 1-based: the channel's position in the group after it is
                // added.
                cir.dataPosition = sparseDataGroup.detailsList.size();
            }
        } catch (IOException exception) {
            LOGGER.error("Unexpected error", exception);
        }
        // The channel is registered with the device channels at the end of both branches.
        getDeviceChannels().addInfoRecord(cir);

        return true;
    }


    /**
     * Matches on group name alone, case-insensitively, first against this source's header and then
     * against the index header when one is set. A channel's sparse flag is not checked here.
     */
    public boolean isSparseGroup(String group) {
        ArrayList<ChannelInfoRecord> CIRs = streamHeader.getAllDetailsList();
        for (ChannelInfoRecord cir : CIRs) {
            String cirGroup = cir.getGroup();
            if (cirGroup.equalsIgnoreCase(group))
                return true;
        }

        if (streamFileIndex != null) {
            StreamHeader_V2 header = streamFileIndex.header;
            CIRs = header.getAllDetailsList();
            for (ChannelInfoRecord cir : CIRs) {
                String cirGroup = cir.getGroup();
                if (cirGroup.equalsIgnoreCase(group))
                    return true;
            }
        }
        return false;
    }

    /**
     * True only when a channel in this source's header or the index header is sparse and matches
     * both names, ignoring case.
     */
    public boolean isSparseChannel(String group, String channel) {
        ArrayList<ChannelInfoRecord> CIRs = streamHeader.getAllDetailsList();
        for (ChannelInfoRecord cir : CIRs) {
            String cirGroup = cir.getGroup();
            String cirChannel = cir.getChannel();
            if (cir.isSparseChannel() && cirGroup.equalsIgnoreCase(group) && cirChannel.equalsIgnoreCase(channel))
                return true;
        }

        if (streamFileIndex != null) {
            StreamHeader_V2 header = streamFileIndex.header;
            CIRs = header.getAllDetailsList();
            for (ChannelInfoRecord cir : CIRs) {
                String cirGroup = cir.getGroup();
                String cirChannel = cir.getChannel();
                if (cir.isSparseChannel() && cirGroup.equalsIgnoreCase(group) && cirChannel.equalsIgnoreCase(channel))
                    return true;
            }
        }
        return false;
    }

    /**
     * Appends one sparse value at record recNo to the output file of the channel with the same
     * group and channel. Returns false if there is no data001 file set, no output files, no
     * matching sparse file, or the write fails. The channel's most recent value and record number
     * change only after a successful write.
     */
    public boolean logValue(ChannelInfoRecord cir, long recNo, double value) {
        String group = cir.getGroup();
        String channel = cir.getChannel();

        IndexedFileSet sparseIndexedFileSet = null;
        List<IndexedFileSet> indexedFileSets = fileSet.getIndexedFileSets();
        // The sparse file set is found by its index file name, data001, ignoring case.
        for (IndexedFileSet indexedFileSet : indexedFileSets) {
            String indexFileName = indexedFileSet.getIndexFileName();
            if (indexFileName.equalsIgnoreCase("data001")) {
                sparseIndexedFileSet = indexedFileSet;
                break;
            }
        }
        if (sparseIndexedFileSet == null) return false;

        List<StreamOutFile> outFiles = sparseIndexedFileSet.getOutFiles();
        if (outFiles.isEmpty()) return false;

        // Search CIR of StreamOutFiles
        SparseStreamOutFile sparseStreamOutFile = null;
        // Output files that are not SparseStreamOutFile instances are skipped.
        for (StreamOutFile outFile : outFiles) {
            if (!(outFile instanceof SparseStreamOutFile)) continue;
            sparseStreamOutFile = (SparseStreamOutFile) outFile;
            ChannelInfoRecord sparseCIR = sparseStreamOutFile.getchannelInfoRecord();
            // When no file matches, the loop ends with no file selected.
            if (sparseCIR.isSameGroupChannel(cir)) break;
            sparseStreamOutFile = null;
        }
        if (sparseStreamOutFile == null) return false;

        try {
            // Write failures are logged with the record, value, group and channel, and reported as
            // false.
            sparseStreamOutFile.write(recNo, value);
        } catch (IOException exception) {
            String msg = "Error writing sparse data record (recNum,value) = (" + recNo + "," + value
                    + ") for (group,channel) = (" + group + "," + channel + ")";
            LOGGER.error(msg);
            return false;
        }

        // The new value is stored as the channel's latest value before updateMostRecentValue is
        // called.
        cir.setMostRecentNewValue(value);
        cir.updateMostRecentValue();
        cir.setMostRecentRecNo(recNo);

        return true;
    }
}
