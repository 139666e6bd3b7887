package utils.stats;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import com.elsano.qc.utils.arrays.DArray;

import dataSource.SourceDataGroupList;
import dataSource.StreamHeaderBaseData;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class StatsTimelineCacheLive extends CacheLive {

    private LinePropertiesWriter statsWriter;
    private LinePropertiesWriter tlWriter;
    private final ExecutorService executorService;
    private final BlockingQueue<ChannelValues> blockingQueue;
    private final ProcessChannelValues process;
    /**
     * Initial capacity of each per-channel array created for one batch of values.
     */
    private final int dArraySize = 100000;
    /**
     * Queued after the last batch so that the worker ends once all earlier batches are applied.
     */
    private static final ChannelValues END_OF_VALUES = new ChannelValues();

    public StatsTimelineCacheLive() throws IOException {
        // A single worker thread consumes batches in queue order, so values for a channel are
        // applied in the order cache() was called.
        executorService = Executors.newSingleThreadExecutor();
        blockingQueue = new LinkedBlockingDeque<>();
        process = new ProcessChannelValues(blockingQueue);
        executorService.execute(process);
    }

    public void initialise(File recDir) throws IOException {
        initialise(recDir.getAbsolutePath());
    }

    public void initialise(String recDir) throws IOException {

        //stats
        CacheStats.getInstance().setRecordingDir(recDir);
        this.binSize = CacheStats.getInstance().getBinSize();

        //create required stats files
        createFile(false);
        // Both stats files must exist before the writers below are built on them.
        createFile(true);

        //create the writers
        File statsFile = CacheStats.getInstance().statsFile();
        File tlFile = CacheStats.getInstance().tlFile();
        boolean isTextFile = true;
        // -1 leaves the number of bins open, since a live recording has no known length.
        int numberBins = -1;
        statsWriter = new LinePropertiesWriter(statsFile, isTextFile, super.channelStats, numberBins, this.binSize, false);
        // The last argument separates the timeline writer from the stats writer; it is the only
        // difference between the two constructions.
        tlWriter = new LinePropertiesWriter(tlFile, isTextFile, super.channelStats, numberBins, this.binSize, true);
        statsWriter.setVersionNumber("1.0");
        statsWriter.setBinSize(binSize);
        statsWriter.setNumberBins(-1);
        tlWriter.setVersionNumber("2.0");
        tlWriter.setBinSize(binSize);
        tlWriter.setNumberBins(-1);
    }

    /*
     * Create a statistical record for device or SparseDataRecord.
     */
    @Override
    public void addChannel(ChannelInfoRecord cir) {

        // Each channel is registered twice, once under its stats key and once under its timeline
        // key, so every value is accumulated into both files.
        String statsCirKey = ChannelRecord.cirKey(cir);
        String tlCirKey = CacheStats.getInstance().timelineCIRKey(cir);
        ChannelRecord statsChRecord;
        ChannelRecord tlChRecord;

        ChannelSourceType channelSourceType = cir.getChannelSourceType();
        if (channelSourceType == ChannelSourceType.MAINSTREAM) {
            //create a normal (i.e. stats) ChannelRecord
            statsChRecord = new ChannelStats(cir, statsCirKey, null, this.binSize);
            tlChRecord = new ChannelStats(cir, tlCirKey, null, binSize);
        } else if (channelSourceType == ChannelSourceType.SPARSEDATA) {
            //create a sparse record (i.e. simple)
            statsChRecord = new SparseChannelStats(cir, statsCirKey, null, null, binSize);
            tlChRecord = new SparseChannelStats(cir, tlCirKey, null, null, binSize);
        } else {
            //should not get here
            statsChRecord = null;
            tlChRecord = null;
        }
        // For an unrecognised source type null is stored under both keys, and later lookups will
        // treat the channel as present.
        channelStats.put(statsCirKey, statsChRecord);  //add the record by statsCirKey to the cache
        channelStats.put(tlCirKey, tlChRecord);  //add the record by tlCirKey to the cache
    }

    @Override
    public void setBinSize(int binSize) {
        super.setBinSize(binSize);
        // Writers exist only after initialise, so a bin size set before that reaches the base
        // class alone.
        if (statsWriter != null && tlWriter != null) {
            statsWriter.setBinSize(binSize);
            tlWriter.setBinSize(binSize);
        }
    }

    /*
     * Write the headers to files.
     */
    public void writeHeaders() throws IOException {
        if (statsWriter != null && tlWriter != null) {
            statsWriter.writeHeader();
            tlWriter.writeHeader();
        }
    }

    /*
     * Return true if this cache is for moving to a text file.
     */
    public boolean isTextFile() {
        return statsWriter.isTextFile();
    }

    /*
     * Return the stats file.
     */
    public File statsFile() {
        return statsWriter.getFile();
    }

    /*
     * Return the timeline file.
     */
    public File tlFile() {
        return tlWriter.getFile();
    }

    /*
     * Open the files.
     */
    private void openFiles() {
        statsWriter.openFile();
        tlWriter.openFile();
    }

    /*
     * Close the files.
     */
    private void closeFiles() {
        statsWriter.closeFile();
        tlWriter.closeFile();
    }

    /*
     * Start the cache.
     */
    public void start() {
        openFiles();
    }

    /*
     * Stop the cache.  Also set the generate success flag in the .properties files.
     */
    public void stop() {
        // Shutdown stops new batches from being accepted in cache(); the worker applies the queued
        // batches and ends at END_OF_VALUES before the files close.
        executorService.shutdown();
        process.addChannelValues(END_OF_VALUES);
        try {
            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        closeFiles();
        CacheStats.getInstance().statsPropertiesFile().setGenerateSuccess(true);
        CacheStats.getInstance().tlPropertiesFile().setGenerateSuccess(true);
    }

    /*
     * Cache the sourceDataGroupList.
     */
    public void cache(SourceDataGroupList sourceDataGroupList) {
        //if the executorService has been shutdown, return
        if (executorService.isShutdown()) {
            return;
        }

        //convert SourceDataGroupList to in-memory ChannelValues
        toChannelValues(sourceDataGroupList);
    }

    /*
     * Converts SourceDataGroupList to ChannelValues.
     */
    private void toChannelValues(SourceDataGroupList sourceDataGroupList) {

        ChannelValues channelValues = new ChannelValues();
        SourceDataBufferList[] sdbListArray = sourceDataGroupList.getOuterGroupBufferList();
        ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList = sourceDataGroupList.getChannelGroupList();

        // Buffer lists and channel groups are matched by position, so both lists must have the
        // same order and at least as many groups as buffer lists.
        for (int i = 0; i < sdbListArray.length; i++) {
            SourceDataBufferList sdbList = sdbListArray[i];
            StreamHeaderBaseData.ChannelGroup channelGroup = channelGroupList.get(i);
            ArrayList<ChannelInfoRecord> cirs = channelGroup.getDetailsDeviceEnabledList();
            //copy the SourceDataBufferList values into the channelValues
            sourceDataBufferListToArrays(sdbList, cirs, channelValues);
        }
        //send the channelValues to the queue for processing
        process.addChannelValues(channelValues);
    }

    /*
     * Copies the values of a SourceDataBufferList into ChannelValues for channels in this group.
     */
    private void sourceDataBufferListToArrays(SourceDataBufferList sdbList, ArrayList<ChannelInfoRecord> cirs, ChannelValues channelValues) {

        for (int i = 0; i < sdbList.size(); i++) {
            SourceDataBuffer sdBuffer = sdbList.getSourceDataBuffer(i);
            // Buffers and channel records are matched by index within the group.
            ChannelInfoRecord cir = cirs.get(i);
            if (cir.getGroup().equalsIgnoreCase("status")) {
                continue;
            }
            //put the values from the SourceDataBuffer into a temp array
            int numValues = sdBuffer.getValidDataElementLen();
            // Empty buffers are skipped so that no array is created for a channel that had no
            // data.
            if (numValues == 0) {
                continue;
            }
            double[] values = sdBuffer.getDataDouble();
            //create keys to stats records
            String statsCirKey = ChannelRecord.cirKey(cir);
            String tlCirKey = CacheStats.getInstance().timelineCIRKey(cir);

            //if stats record not found, create
            ChannelRecord statsChRecord = channelStats.get(statsCirKey);
            // Registering a missing channel here, on the caller's thread, makes its record exist
            // before the worker looks it up.
            if (statsChRecord == null) {
                addChannel(cir);
            }

            //add to the array for stats
            DArray statsDArray = channelValues.get(statsCirKey);
            if (statsDArray == null) {
                statsDArray = new DArray(dArraySize);
                channelValues.put(statsCirKey, statsDArray);
            }
            // The same values go into both the stats array and the timeline array.
            statsDArray.setValues(values, numValues);

            //add to the array for timeline
            DArray tlDArray = channelValues.get(tlCirKey);
            if (tlDArray == null) {
                tlDArray = new DArray(dArraySize);
                channelValues.put(tlCirKey, tlDArray);
            }
            tlDArray.setValues(values, numValues);
            channelValues.putRecNo(statsCirKey, cir.getMostRecentRecNo());
            channelValues.putRecNo(tlCirKey, cir.getMostRecentRecNo());
        }
    }

    /*
     * Add a value into an existing Stats channel record for a device channel or a SparseRecord.
     */
    public boolean addValue(ChannelInfoRecord cir, long recNo, double value, boolean endMarker) {

        //get channel record, add if necessary
        String statsCirKey = ChannelRecord.cirKey(cir);
        ChannelRecord channelRecord = channelStats.get(statsCirKey);
        if (channelRecord == null) {
            addChannel(cir);
        }
        String tlCirKey = CacheStats.getInstance().timelineCIRKey(cir);

        boolean addOK = addValue(statsCirKey, recNo, value, endMarker);
        // The first result is overwritten, so only the timeline add decides the return value.
        addOK = addValue(tlCirKey, recNo, value, endMarker);

        return addOK;
    }

    /*
     * Add a value into an existing Stats channel record by cirKey.
     */
    public boolean addValue(String cirKey, long recNo, double value, boolean endMarker) {

        //get channel record
        ChannelRecord channelRecord = channelStats.get(cirKey);

        //add the value to the record (record takes care of stats calculation)
        return channelRecord.addValue(recNo, value, endMarker);
    }

    /*
     * Save the stats and timeline files.
     */
    public boolean saveToFile(File recordingDir) {

        //create the required /stats and /timeline dirs in recordingDir
        File dstStatsDir = new File(recordingDir + File.separator + "stats");
        // An existing directory is accepted as well as a newly created one.
        boolean created = dstStatsDir.mkdirs() || dstStatsDir.isDirectory();
        if (created != true) {
            return false;
        }
        File dstTimelineDir = new File(recordingDir + File.separator + "timeline");
        created = dstTimelineDir.mkdirs() || dstTimelineDir.isDirectory();
        if (created != true) {
            return false;
        }

        //Get references to the source and destination files
        File srcStatsFile = statsWriter.file;
        File dstStatsFile = new File(recordingDir + File.separator + "stats" + File.separator + "stats.dat");
        File srcTimelineFile = tlWriter.file;
        File dstTimelineFile = new File(recordingDir + File.separator + "timeline" + File.separator + "tl.dat");

        //copy the files
        if (srcStatsFile.exists() != true) {
            return false;
        }
        if (srcTimelineFile.exists() != true) {
            return false;
        }
        boolean copyOK = copyFile(srcStatsFile, dstStatsFile);
        if (copyOK != true) {
            return false;
        }
        copyOK = copyFile(srcTimelineFile, dstTimelineFile);
        if (copyOK != true) {
            return false;
        }

        //copy the .properties files
        File srcStatsPropertiesFile = new File(srcStatsFile.getParent() + File.separator + "stats.properties");
        File dstStatsPropertiesFile = new File(recordingDir + File.separator + "stats" + File.separator + "stats.properties");
        File srcTimelinePropertiesFile = new File(srcTimelineFile.getParent() + File.separator + "tl.properties");
        File dstTimelinePropertiesFile = new File(recordingDir + File.separator + "timeline" + File.separator + "tl.properties");
        copyOK = copyFile(srcStatsPropertiesFile, dstStatsPropertiesFile);
        if (copyOK != true) {
            return false;
        }
        copyOK = copyFile(srcTimelinePropertiesFile, dstTimelinePropertiesFile);
        if (copyOK != true) {
            return false;
        }
        return true;
    }

    /*
     * Copies srcFile to dstFile. Dst is overwritten if it already exists.
     */
    private boolean copyFile(File srcFile, File dstFile) {
        try {
            // Any IO failure is reported as false only; the exception is not logged.
            Files.copy(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException exception) {
            //return false from calling method
        }
        return false;
    }

    /*
     * Consumes ChannelValues from the queue and adds their values to the channel records.
     * When a live bin is full, it is written to file.
     */
    class ProcessChannelValues implements Runnable {

        protected BlockingQueue<ChannelValues> valuesQueue;
        private ChannelValues currentValues;

        public ProcessChannelValues(BlockingQueue<ChannelValues> valuesQueue) {
            this.valuesQueue = valuesQueue;
        }

        /*
         * Add ChannelValues to the queue.
         */
        public void addChannelValues(ChannelValues channelValues) {
            try {
                valuesQueue.put(channelValues);
            } catch (InterruptedException exception) {
                // Restoring the interrupt flag lets the caller see the interruption; the batch is
                // then lost.
                Thread.currentThread().interrupt();
            }
        }

        /*
         * This is the thread's execution.
         */
        @Override
        public void run() {
            try {
                while (true) {
                    // take() blocks until a batch arrives; the loop ends on END_OF_VALUES or on
                    // interruption.
                    ChannelValues channelValues = valuesQueue.take();
                    if (channelValues == END_OF_VALUES) {
                        break;
                    }
                    currentValues = channelValues;

                    //add all the values to their channel records
                    Iterator<Map.Entry<String, DArray>> it = channelValues.iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, DArray> entry = it.next();
                        String cirKey = entry.getKey();
                        DArray dArray = entry.getValue();
                        addValues(cirKey, dArray);
                    }
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();  // Restore the interrupted status
            }
        }

        /*
         * Iterate through a DArray and add the values to a ChannelRecord.
         */
        private boolean addValues(String cirKey, DArray dArray) {

            boolean addOK = false;
            if (dArray.isEmpty()) {
                return true;
            }
            ChannelRecord channelRecord = channelStats.get(cirKey);
            // No null check: every key in a batch was registered before the batch was queued.
            if (channelRecord.isDeviceRecord()) {
                addOK = addValues_dev(cirKey, dArray);
            } else {
                addOK = addValues_sparse(cirKey, dArray);
            }
            return addOK;
        }

        /*
         * Iterate through a DArray and add the values to a ChannelRecord (device).
         */
        private boolean addValues_dev(String cirKey, DArray dArray) {

            boolean addOK = false;
            ChannelRecord channelRecord = channelStats.get(cirKey);
            // The live bin is taken once; ifFullLiveBin_dev clears and reuses the same object, so
            // this reference stays valid.
            StatsBin liveBin = channelRecord.getBins().firstBin();

            //iterate through the dArray
            for (int i = 0; i < dArray.getNumberValues(); i++) {
                double value = dArray.getValue(i);

                //first check the liveBin is not full
                if (liveBin.isFull()) {
                    //do tasks associated with having a full live bin
                    ifFullLiveBin_dev(channelRecord);
                }

                //add the value to the bin
                addOK = channelRecord.addValue(value);
            }

            //check if the liveBin becomes full 
            if (liveBin.isFull()) {
                //do tasks associated with having a full live bin
                ifFullLiveBin_dev(channelRecord);
            }

            return addOK;
        }

        /*
         * Processed when the live bin is full.
         */
        private void ifFullLiveBin_dev(ChannelRecord channelRecord) {

            StatsBin liveBin = channelRecord.getBins().firstBin();

            //write the live bin to file
            try {
                if (channelRecord.isTimelineStats()) {
                    tlWriter.writeChannelRecord(channelRecord);
                } else {
                    statsWriter.writeChannelRecord(channelRecord);
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }

            //get the endRecNo of the old liveBin
            long prevEndRecNo = liveBin.getEndRecNo();

            //clear it
            liveBin.clear();
            liveBin.setBinSize(CacheStats.getInstance().getBinSize());

            //setup a new liveBin for the channel
            long startRecNo = prevEndRecNo + 1;
            long endRecNo = -1; //-1 => to be calculated, when bin is filled
            liveBin.setStartEndRecNos(startRecNo, endRecNo);
        }

        /*
         * Iterate through a DArray and add the values to a ChannelRecord (sparse).
         */
        private boolean addValues_sparse(String cirKey, DArray dArray) {

            boolean addOK = false;

            ChannelRecord channelRecord = channelStats.get(cirKey);
            ChannelInfoRecord cir = channelRecord.getCir();
            Long batchRecNo = currentValues.getRecNo(cirKey);
            long cirMostRecentRecNo = (batchRecNo != null) ? batchRecNo : cir.getMostRecentRecNo();
            //record number for the first sparse data value
            long startRecNo = cirMostRecentRecNo - dArray.getNumberValues();
            if (startRecNo < 0) {
                startRecNo = 0;
            }

            StatsBin liveBin = channelRecord.getBins().firstBin();
            double value = dArray.getValue(0);
            long recNo = startRecNo;  //equivalent to i in dev version
            for (int i = 0; i < dArray.getNumberValues(); i++) {
                value = dArray.getValue(i);
                recNo = startRecNo + i;
                boolean endMarker = false;

                //check for end marker
                if (value == ChannelInfoRecord.NoValueAvailable) {
                    endMarker = true;
                }

                //add or create a new liveBin
                if (liveBin.isInBin(recNo)) {
                    addOK = channelRecord.addValue(recNo, value, endMarker);
                } else {
                    // An out-of-range value starts a new bin holding just that value, or nothing
                    // when it is an end marker.
                    ifNewLiveBin_sparse(channelRecord, recNo, value, endMarker);
                }
            }

            //check for a follow on group, with the first value in the bin
            if (recNo == liveBin.getEndRecNo()) {
                ifNewLiveBin_sparse(channelRecord, recNo, value, value == ChannelInfoRecord.NoValueAvailable);
            }
            return addOK;
        }

        /*
         * Come here if a new liveBin is required. Writes old liveBin to file, creates a new one with
         * an initial interval containing the provided value, or none for an end marker.
         */
        private void ifNewLiveBin_sparse(ChannelRecord channelRecord, long recNo, double value, boolean endMarker) {

            SparseStatsBin liveBin = (SparseStatsBin) channelRecord.getBins().firstBin();

            //write the live bin to file
            try {
                if (channelRecord.isTimelineStats()) {
                    tlWriter.writeChannelRecord(channelRecord);
                } else {
                    statsWriter.writeChannelRecord(channelRecord);
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }

            //calculate the bin's record range and setup a new liveBin for the channel
            SparseChannelStats sparseChannelStats = (SparseChannelStats) channelRecord;
            // Bins are aligned to bin-size boundaries from the record number, not to the value's
            // own position, and span exactly binSize records.
            long startRecNo = sparseChannelStats.binStartRecNoFromRecNo(recNo);
            long endRecNo = startRecNo + CacheStats.getInstance().getBinSize() - 1;

            liveBin.clear();
            liveBin.setBinSize(CacheStats.getInstance().getBinSize());
            liveBin.setStartEndRecNos(startRecNo, endRecNo);
            // An end marker holds no value, so the new bin starts empty, as SparseStatsBin.addValue
            // leaves an empty bin for one.
            if (endMarker) {
                return;
            }

            //create a new interval and add it to the liveBin
            double minValue = value;
            double maxValue = value;
            // A new bin starts with one interval covering its whole range, whose min and max are
            // both the first value.
            SparseBinInterval interval = new SparseBinInterval(liveBin, startRecNo, endRecNo, minValue, maxValue);
            liveBin.addInterval(interval);
        }
    }

    static class ChannelValues {

        private final Map<String, DArray> channelValues;
        private final Map<String, Long> recNos;

        public ChannelValues() {
            // Concurrent maps, because batches are filled on the caller's thread and then read on
            // the worker thread.
            channelValues = new ConcurrentHashMap<>();
            recNos = new ConcurrentHashMap<>();
        }

        public Long getRecNo(String cirKey) {
            return recNos.get(cirKey);
        }

        public void putRecNo(String cirKey, long recNo) {
            recNos.put(cirKey, recNo);
        }

        public DArray get(String cirKey) {
            return channelValues.get(cirKey);
        }

        public void put(String cirKey, DArray dArray) {
            channelValues.put(cirKey, dArray);
        }

        public Iterator<Map.Entry<String, DArray>> iterator() {
            return channelValues.entrySet().iterator();
        }
    }
}
