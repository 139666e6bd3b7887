/*
 * Keeps the index of one recorded stream: a RecordingMetaData object holding header fields,
 * channel records and record-number bounds, and a doubly linked chain of InternalIndexRecord
 * entries, one per data file or split range. A new recording is set up by the five-argument
 * constructor, which fills the metadata through writeHeader, and each completed record is stored
 * through closeIndexRecord, which copies its bounds into the metadata and writes it. An existing
 * index is opened by reading the metadata, rebuilding the header from it, and deriving the first,
 * middle and last records from the data files in the recording directory. Readers get clones of
 * the end records, moved to loop-recording bounds when loop recording is enabled, and
 * getIndexListForRange walks the chain to pick the records that overlap a requested span. A fair
 * lock serialises access to the shared metadata.
 */
package FileIndex;

import Channels.ChannelInfoRecord;

import FileIO.IndexListRangeRecord;

import application.QPSIndexFiles;

import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.pairs.DoubleMinMax;

import dataSource.DataStorage;
import dataSource.LoopRecordingManager;
import dataSource.SaveDataStruct;
import dataSource.StreamDataGroup_V2;
import dataSource.StreamHeader_V2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppConfigManager;
import properties.ConfigManager;

/**
 * Stream File Index. Populated when a file is opened or imported.
 */
@SuppressWarnings("ucd")
public class StreamFileIndex {

    //@formatter:off
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamFileIndex.class);

    /**
     * This is a linked list implementation of the index.
     */

    private static final int thisVersion = 2;

    /**
     * Set by the constructors from validate() or forced false when the header lists no channels;
     * callers read it through isValid().
     */
    private boolean isValid = false;

    /**
     * Atomic so isOpen() can be read without taking accessSemaphore; close() only clears this
     * flag.
     */
    private AtomicBoolean isOpen = new AtomicBoolean(false);

    /**
     * Fair lock (longest waiter first) guarding recordingMetaData reads and writes and the cloning
     * of the end records.
     */
    private ReentrantLock accessSemaphore = new ReentrantLock(true);

    private String fileSeparator = AppConfigManager.fileSeparator;

    /**
     * Index version read back from the metadata: 1 builds the header for group 0, 2 for the stored
     * groupId.
     */
    private int fileVersion;
    private int groupId;

    /**
     * Built by readHeader when opening an index, or passed in when creating one; writeHeader and
     * _writeIndexRecord read channel details from it.
     */
    public StreamHeader_V2 header;

    public String directoryPath;
    public String indexFileName;

    private String fullName;

    /**
     * Head of the chain; in the read path this is the record built from the metadata itself, with
     * record numbers as stored.
     */
    public InternalIndexRecord firstIndexRecord = null;   // first record in the linked list of file repositories
    /**
     * Stays null while the chain has one record, in which case getLastIndexRecord falls back to
     * the first record.
     */
    private InternalIndexRecord lastIndexRecord = null;   // points to last record in the linked list of file repositories

    /**
     * Type stamped on every record made by getNewIndexRecord.
     */
    private StreamFileIndexType currentIndexType;

    /**
     * Shared, mutable state: every write path copies fields into this one object and then persists
     * it, so its fields reflect the last record written.
     */
    private final RecordingMetaData recordingMetaData = new RecordingMetaData();

    //@formatter:on

    public StreamFileIndex() {
    }

    /**
     * Constructor to create a new file index
     *
     * @param directoryPath The location of the output file
     * @param indexFileName The file name of the index file
     * @param header        The header of the file
     * @param groupId       The group number being used for the index
     * @throws IOException throws IO exceptions
     */
    public StreamFileIndex(String directoryPath, String indexFileName, StreamHeader_V2 header, int groupId, StreamFileIndexType startingIndexType) throws IOException {

        // A missing separator is appended below, so every later path join can simply concatenate
        // directoryPath and a file name.
        this.directoryPath = directoryPath;
        this.indexFileName = indexFileName;
        this.groupId = groupId;
        this.header = header;

        String fileSeparator = File.separator;
        if (!this.directoryPath.endsWith(fileSeparator)) {
            this.directoryPath = this.directoryPath + fileSeparator;
        }

        this.currentIndexType = startingIndexType;

        // fullName keeps no extension here, while the metadata file name set below adds ".dat".
        fullName = this.directoryPath + this.indexFileName;

        // The directory created is directoryPath plus indexFileName, so each index gets its own
        // folder; an existing folder is reused, and failure to create one aborts construction with
        // an IOException.
        File dir = new File(this.directoryPath + this.indexFileName);
        if (!dir.exists()) {
            boolean mkdirOK = dir.mkdirs();
            if (mkdirOK == false) {
                throw new IOException("Error creating directory: " + dir.getAbsolutePath());
            }
        }

        isOpen.set(true);

        // writeHeader only fills the in-memory metadata; nothing reaches disk until a record is
        // written through _writeIndexRecord, which calls recordingMetaData.write().
        writeHeader();
        recordingMetaData.idxFile = this.directoryPath + indexFileName + ".dat";
        recordingMetaData.fileName = indexFileName;

        setValid(true);
    }

    /* read file index */
    public StreamFileIndex(String indexFileName, String fullArchivePath) throws IOException {

        // For example, "rec1" in "/data" gives "/data/rec1.dat" on a system whose separator is
        // "/", and "rec1.dat" gives the same path without a second extension.
        String fileSeparator = File.separator;
        if (fullArchivePath.endsWith(fileSeparator)) {
            this.directoryPath = fullArchivePath;
        } else {
            this.directoryPath = fullArchivePath + fileSeparator;
        }

        this.indexFileName = indexFileName;

        String idxExt = ".dat";

        if (this.indexFileName.endsWith(idxExt)) {
            fullName = this.directoryPath + this.indexFileName;
        } else {
            fullName = this.directoryPath + this.indexFileName + idxExt;
        }

        initialiseFromFullFilePath(fullName);
    }

    /**
     * Takes the full path of the metadata file directly, with no separator or extension handling.
     */
    public StreamFileIndex(String fullFilePath) throws IOException {
        initialiseFromFullFilePath(fullFilePath);
    }

    private void initialiseFromFullFilePath(String fullName) throws FileNotFoundException, IOException {

        // The metadata path is set before readHeader because reading goes through this same
        // metadata object.
        this.isOpen.set(true);
        this.recordingMetaData.setIdxFile(fullName);

        readHeader();
        // An index file that cannot be read or has an unknown version leaves no header.
        if (header == null) {
            throw new IOException("Unreadable index file: " + fullName);
        }

        // With no channels the index is marked invalid and left without records, so the record
        // getters must not be used on it.
        int channelCount = header.getAllDetailsList().size();
        if (channelCount == 0) {
            LOGGER.error("StreamFileIndex: No channels found in header for file: " + fullName);
            setValid(false);
            return;
        }

        // Both fields are set before buildIntermediateIndexRecords runs because that method reads
        // this.firstIndexRecord and this.lastIndexRecord to fill and link the ends of the array.
        firstIndexRecord = firstIndexRecord();
        lastIndexRecord = lastIndexRecord(fullName);

        InternalIndexRecord[] iirs = buildIntermediateIndexRecords(fullName);

        // The fields then take the array ends so they point into the linked chain.
        firstIndexRecord = iirs[0];
        lastIndexRecord = iirs[iirs.length - 1];

        setValid(validate());
    }

    /**
     * Returns true for an index with no first record and zero header channels; otherwise true only
     * when the first record lists at least one file name and none of its names is empty.
     */
    public boolean validate() {

        boolean retVal = false;

        if ((firstIndexRecord == null) && (getHeader().data.channels == 0)) {
            return true;
        }

        if (firstIndexRecord.getFileNameStrs().length > 0) {

            boolean ok = true;

            for (String s : firstIndexRecord.getFileNameStrs()) {
                if (s.isEmpty()) {
                    ok = false;
                }
            }

            retVal = ok;
        }

        return retVal;
    }

    public StreamHeader_V2 getHeader() {
        return header;
    }

    /**
     * Goes through getFirstIndexRecord, so under loop recording this is the dataset start, not the
     * stored value.
     */
    public long getFirstRecordNumber() {
        return this.getFirstIndexRecord().fileIndexRecord.getFirstRecNo();
    }

    /**
     * Goes through getLastIndexRecord, so under loop recording this is the dataset end when one is
     * known.
     */
    public long getLastRecordNumber() {
        return this.getLastIndexRecord().fileIndexRecord.getLastRecNo();
    }

    public long[] getLastRecNoStamp() {
        return this.getLastIndexRecord().fileIndexRecord.getLastRecNoStamp();
    }

    /**
     * @param iir the index record to close.
     */
    public void closeIndexRecord(InternalIndexRecord iir) {

        if (iir.fileIndexRecord.complete) {    // already done
            return;
        }

        iir.fileIndexRecord.complete = true;

        writeIndexRecord(iir);
    }

    /**
     * Callers must hold accessSemaphore; writeIndexRecord takes it, and constrainedCopy calls this
     * directly while already holding it.
     */
    private void _writeIndexRecord(InternalIndexRecord iir) {

        // Only one record's bounds fit in the metadata, so each call overwrites the previous
        // record's counts and file names.
        this.recordingMetaData.numberRecords = iir.fileIndexRecord.getNRecords();
        this.recordingMetaData.firstRecordNumber = iir.fileIndexRecord.getFirstRecNo();
        this.recordingMetaData.lastRecordNumber = iir.fileIndexRecord.getLastRecNo();
        String[] fileNames = iir.fileIndexRecord.getFileNameStrs();
        this.recordingMetaData.fileNames = Arrays.asList(fileNames);

        // For user data whose descriptor count differs from the record's file names, the names are
        // replaced by those of the data001 files found in the index directory.
        if (this.recordingMetaData.isUserData()) {
            int numChannelDescriptors = this.recordingMetaData.numChannelDescriptors;
            if (numChannelDescriptors != fileNames.length) {
                // override
                File recDir = new File(this.directoryPath);
                QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
                File[] data001DataFiles = qpsIndexFiles.data001DataFiles();
                List<String> data001DataFileNames = new ArrayList<String>();
                for(File data001DataFile: data001DataFiles) {
                    String dataFileName = data001DataFile.getName();
                    data001DataFileNames.add(dataFileName);
                }
                this.recordingMetaData.fileNames = data001DataFileNames;
            }
        }

        // Each channel that has a matching ChannelRecord gets the absolute value of its maximum as
        // text, for example a maximum of -3.5 becomes "3.5"; this replaces the time-based max
        // written by writeHeader.
        ArrayList<ChannelInfoRecord> channels = this.header.getAllDetailsList();
        for(ChannelInfoRecord cir: channels) {
            ChannelRecord channelRecord = this.recordingMetaData.groupChannelChannelRecord(cir);
            if (channelRecord != null ) {

            	DoubleMinMax cirMinMax = cir.getMinMaxValue();
            	double cirMax = Math.abs(cirMinMax.getMax());
            	String cirMaxSr = String.valueOf(cirMax);
                channelRecord.setMaxValue(cirMaxSr);
            }
        }

        // Persists the whole metadata object, header fields included, to the file named by its
        // current idxFile.
        this.recordingMetaData.write();

    }

    private void writeIndexRecord(InternalIndexRecord iir) {
        accessSemaphore.lock();
        try {
            _writeIndexRecord(iir);
        } finally {
            accessSemaphore.unlock();
        }
    }

    /**
     * @param fileNames  names of return data files
     * @param firstRecNo first record number in return data files
     * @return newly created internal index record
     */
    public InternalIndexRecord getNewIndexRecord(String[] fileNames, long firstRecNo) {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        InternalIndexRecord iir = new InternalIndexRecord(
                new IndexFileRecord_V1(fileNames, timestamp.getTime(), this.currentIndexType, firstRecNo));

        if (firstIndexRecord == null) {
            firstIndexRecord = iir;
            lastIndexRecord = null;
        } else {
            lastIndexRecord = iir;
        }

        return iir;
    }

    /**
     * Fills the metadata's header fields and rebuilds its channel record list from the header; it
     * does not write to disk.
     */
    private void writeHeader() {

        this.recordingMetaData.indexVersion = StreamFileIndex.thisVersion;
        this.recordingMetaData.groupId = groupId;

        // A groupId at or beyond the header's group count falls back to group 0, keeping the
        // details lookup in range.
        int outerGroupId;
        if (groupId >= this.header.getChannelGroupCount()) {
            outerGroupId = 0;
        } else {
            outerGroupId = groupId;
        }

        ArrayList<ChannelInfoRecord> channelDetailsList = this.header.getDetailsList(outerGroupId);
        // Multi-rate headers store the group's own sample period: for example 2,500,000 nS gives
        // deviceAverage 2,500,000 and deviceSamplePeriod_uS 2,500; the division truncates, so
        // 1,500 nS gives 1 uS.
        if (this.header.isMultiRate()) {
            this.recordingMetaData.deviceHeaderVersion = -1;
            if (this.header.data.samplePeriods_nS != null) {
                int dt_nS = (int) this.header.data.samplePeriods_nS[outerGroupId];
                this.recordingMetaData.deviceAverage = dt_nS;
                this.recordingMetaData.deviceSamplePeriod_uS = dt_nS / 1000;
            } else {
                int dt_nS = (int) this.header.getSamplePeriod_nS();
                this.recordingMetaData.deviceAverage = dt_nS;
                this.recordingMetaData.deviceSamplePeriod_uS = dt_nS / 1000;
            }
            int groupIdFromChannels;
            if (channelDetailsList.isEmpty()) {
                groupIdFromChannels = outerGroupId;
            } else {
                // The group recorded is taken from the first channel's sorted group id when there
                // is one, otherwise the resolved group index.
                groupIdFromChannels = channelDetailsList.get(0).getSortedGroupId();
            }
            this.recordingMetaData.deviceChannelsInfo = groupIdFromChannels;

        } else {
            // Single-rate headers copy the legacy device fields unchanged.
            this.recordingMetaData.deviceHeaderVersion = this.header.getVersion();
            this.recordingMetaData.deviceAverage = this.header.getAverage();
            this.recordingMetaData.deviceChannelsInfo = this.header.getLegacyChannels();
            this.recordingMetaData.deviceSamplePeriod_uS = this.header.getSamplePeriod_uS();
        }
        this.recordingMetaData.numChannelDescriptors = channelDetailsList.size();

        // chan tag
        this.recordingMetaData.channelRecords = new ArrayList<ChannelRecord>();

        // The loop index i becomes the ChannelRecord's position, so records keep the header's
        // channel order.
        for(int i=0;i<channelDetailsList.size();i++) {
            ChannelInfoRecord cir = channelDetailsList.get(i);

            // chanTag
            String group = cir.getGroup();
            String name = cir.name;
            String units = cir.getUnits();
            String usePrefix = Boolean.toString(cir.isUsePrefixStr());

            String maxValue;
            long maxTValue = cir.getMaxTValue();
            maxValue = Long.toString(maxTValue);
            // override any sparse channel max time value
            // so that any indexing of the max value
            // works as expected.
            if (cir.isSparseChannel()) {
                // Sparse channels get Integer.MAX_VALUE as their max time value in place of the
                // stored one.
                maxValue = String.valueOf(Integer.MAX_VALUE);
            }

            String dataType = cir.getChannelDataType().dataTypeString();

            // The storage version is read afresh for every channel from the DataStorage singleton.
            double dsVersion = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersion();

            String storageType;

            // Exact double comparison. Only versions exactly 2.1 or 2.2 select sparse storage
            // rules; with every other version only custom channels are sparse.
            if (dsVersion == 2.1) {
                storageType = StorageType.SPARSE.getType(); // SPARSE
            } else if (dsVersion == 2.2) {
                boolean isSparseDigitalStorage = ConfigManager.getInstance().getUserConfigManager().getIsSparseDigitalStorage();
                if (cir.isDigital() && isSparseDigitalStorage) {
                    storageType = StorageType.SPARSE.getType(); // SPARSE if sparse digital storage is enabled
                } else if (cir.isSparseChannel()) {
                    storageType = StorageType.SPARSE.getType(); // SPARSE
                } else {
                    storageType = StorageType.DENSE.getType(); // DENSE
                }
            } else if (cir.isSparseChannel()) {
                // a custom channel added to a recording of an earlier version is still sparse
                storageType = StorageType.SPARSE.getType(); // SPARSE
            } else {
                storageType = StorageType.DENSE.getType(); // DENSE
            }

            ChannelRecord channelRecord = new ChannelRecord(i, group, name, units, usePrefix, maxValue, dataType, storageType);
            this.recordingMetaData.channelRecords.add(channelRecord);
        }

        // The timestamp is taken when the header is filled, not when it is first written.
        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

        long timeStamp_mS = timeStamp.getTime();
        boolean complete = true;

        // The type is fixed at BUFFER here, so the switch always yields record type 1.
        StreamFileIndexType type = StreamFileIndexType.BUFFER;

        byte recordType = 0;
        switch (type) {
            case ERROR:
                recordType = 0;
                break;
            case BUFFER:
                recordType = 1;
                break;
            case MAINDATA:
                recordType = 2;
                break;
            case SECONDARYDATA:
                recordType = 3;
                break;
            case DATAERROR:
                recordType = -1;
                break;
        }

        this.recordingMetaData.timeStamp_mS = timeStamp_mS;
        this.recordingMetaData.timeStamp = timeStamp;
        this.recordingMetaData.complete = complete;
        this.recordingMetaData.recordType = recordType;

    }

    /**
     * Holds the lock while reading so no write interleaves; a version other than 1 or 2 leaves
     * header unassigned, which initialiseFromFullFilePath turns into an IOException for a newly
     * built object.
     */
    private void readHeader() {
        accessSemaphore.lock();
        try {
            recordingMetaData.read();
            this.fileVersion = recordingMetaData.indexVersion;
            this.groupId = recordingMetaData.groupId;

            if (this.fileVersion == 1) {
                header = new StreamHeader_V2(recordingMetaData, 0);
            }

            if (this.fileVersion == 2) {
                header = new StreamHeader_V2(recordingMetaData, this.groupId);
            }
        } finally {
            accessSemaphore.unlock();
        }
    }

    /**
     * Only clears the open flag; no file handle is released here.
     */
    public void close() throws IOException {
        accessSemaphore.lock();
        try {
            isOpen.set(false);
        } finally {
            accessSemaphore.unlock();
        }
    }

    /**
     * Returns a clone so callers can change record numbers without touching the chain.
     */
    public InternalIndexRecord getFirstIndexRecord() {

        InternalIndexRecord retVal;

        accessSemaphore.lock();
        try {
            retVal = firstIndexRecord.clone();

            // a stub to prevent data from rolling off the end,
            // however, if loop is off, then this won't affect anything.

            if (LoopRecordingManager.getInstance().isEnabled()) {
                long datasetStartRecordNumber = LoopRecordingManager.getInstance().datasetStartRecordNumber(this.recordingMetaData);
                long datasetEndRecordNumber = LoopRecordingManager.getInstance().datasetEndRecordNumber(this.recordingMetaData);
                LoopRecordingManager.getInstance().numberRecords(this.recordingMetaData);

               // The first record number is replaced only when the loop-recording manager reports
               // both a start and an end, neither being -1.
               if ((datasetStartRecordNumber != -1) && (datasetEndRecordNumber != -1)) {
                    retVal.fileIndexRecord.setFirstRecNo(datasetStartRecordNumber);
                }

            }
        } finally {
            accessSemaphore.unlock();
        }
        return retVal;
    }

    /**
     * With no separate last record the first record, already loop-adjusted, serves as the last;
     * that branch takes the lock inside getFirstIndexRecord.
     */
    public InternalIndexRecord getLastIndexRecord() {
        InternalIndexRecord retVal;

        if (lastIndexRecord == null) {
            retVal = getFirstIndexRecord();
        } else {
            accessSemaphore.lock();

            try {
                retVal = lastIndexRecord.clone();

                if (LoopRecordingManager.getInstance().isEnabled()) {
                    long datasetStartRecordNumber = LoopRecordingManager.getInstance().datasetStartRecordNumber(this.recordingMetaData);
                    long datasetEndRecordNumber = LoopRecordingManager.getInstance().datasetEndRecordNumber(this.recordingMetaData);
                    LoopRecordingManager.getInstance().numberRecords(this.recordingMetaData);

                    // As with the first record, the last record number is replaced by the dataset
                    // end only when both bounds are known.
                    if ((datasetStartRecordNumber != -1) && (datasetEndRecordNumber != -1)) {
                        retVal.fileIndexRecord.setLastRecNo(datasetEndRecordNumber);
                    }
                }
            } finally {
                accessSemaphore.unlock();
            }
        }

        return retVal;

    }

    /**
     * Without loop recording the count is inclusive: first 100 and last 199 give 100 records.
     */
    public Long getNoRecords() {

        long numberRecords;

        if (LoopRecordingManager.getInstance().isEnabled()) {
            numberRecords = LoopRecordingManager.getInstance().numberRecords(this.recordingMetaData);
        } else {
            numberRecords = getLastIndexRecord().fileIndexRecord.getLastRecNo() - getFirstIndexRecord().fileIndexRecord.getFirstRecNo() + 1;
        }

        return numberRecords;
    }

    public int getGroupId() {
        return groupId;
    }

    public StreamFileIndexType getCurrentIndexType() {
        return currentIndexType;
    }

    /**
     * Returns null past the tail of a split-file chain.
     */
    private InternalIndexRecord getNextIndexRecord(InternalIndexRecord indexRecord) {
        return indexRecord.nextFileIndexRecord;
    }

    private InternalIndexRecord getPrevIndexRecord(InternalIndexRecord idx) {
        return idx.prevFileIndexRecord;
    }

    /**
     * Picks the chain records overlapping a span of len records; startRec -1 means anchor at the
     * end and walk backwards, endRec -1 means derive the missing bound from len, and len 0 returns
     * an empty list with only len set.
     */
    public IndexListRangeRecord getIndexListForRange(int pixelStripLength, long startRec, long endRec, long len) {

        IndexListRangeRecord retVal = new IndexListRangeRecord();

        retVal.setLen(len);

        if (len == 0) {
            return retVal;
        }

        InternalIndexRecord getIndexFirst_IIR = getFirstIndexRecord();
        InternalIndexRecord getIndexLast_IIR = getLastIndexRecord();

        if (startRec != -1) {

            // A start before the dataset is clamped: with the first record at 100 and startRec 50,
            // the search begins at 100.
            if (startRec < getIndexFirst_IIR.fileIndexRecord.getFirstRecNo()) {
                retVal.setFindEarliest(getIndexFirst_IIR.fileIndexRecord.getFirstRecNo());
            } else {
                retVal.setFindEarliest(startRec);
            }

            // The end is derived inclusively: start 100 and len 20 give findLatest 119.
            if (endRec == -1) {
                retVal.setFindLatest(retVal.getFindEarliest() + len - 1);
            } else {
                retVal.setFindLatest(endRec);
            }

            // A sum that wrapped past Long.MAX_VALUE turns negative; the span is then pinned to
            // end at Long.MAX_VALUE with its start len records earlier.
            if (retVal.getFindLatest() < 0) {
                retVal.setFindLatest(Long.MAX_VALUE);
                retVal.setFindEarliest(retVal.getFindLatest() - len);
            }

            InternalIndexRecord lastIndex = getLastIndexRecord();

            // The end is clamped to the last record: findLatest 119 with the last record ending at
            // 110 gives diff 9 and findLatest 110.
            if (lastIndex.fileIndexRecord.getLastRecNo() < retVal.getFindLatest()) {
                long diff = (retVal.getFindLatest() - lastIndex.fileIndexRecord.getLastRecNo());
                retVal.setFindLatest(retVal.getFindLatest() - diff);
            }

            // move forward in time
            InternalIndexRecord getIndexList_IIR = getIndexFirst_IIR;

            // move to smallest last index record greater than or equal to find min
            while (true) {
                if (getIndexList_IIR == null) {
                    break;
                }

                // Skips records ending before the span; with records 0-99, 100-199, 200-299 and a
                // span of 150-249, the walk stops on 100-199.
                if (getIndexList_IIR.fileIndexRecord.getLastRecNo() >= retVal.getFindEarliest() ) {
                    break;
                }

                getIndexList_IIR = getNextIndexRecord(getIndexList_IIR);
            }

            while (true) {
                if (getIndexList_IIR == null) {
                    break;
                }

                if (getIndexList_IIR.fileIndexRecord.getFirstRecNo() > retVal.getFindLatest()) {
                    break;
                }

                // A record with no entries ends the walk, as do a null link and a record starting
                // after the span.
                if (getIndexList_IIR.fileIndexRecord.getNRecords() <= 0) {
                    break;
                }

                retVal.add(getIndexList_IIR);

                // Compares record numbers rather than identity because lastIndex is a clone; this
                // stops the walk on the last record whether or not its next link is set.
                if (getIndexList_IIR.fileIndexRecord.getFirstRecNo() == lastIndex.fileIndexRecord.getFirstRecNo()) {
                    break;
                }

                getIndexList_IIR = getNextIndexRecord(getIndexList_IIR);
            }

        } else {
            // move backwards in time ...

            InternalIndexRecord getIndexList_IIR;

            // Without endRec the backward walk starts at the last record's final number.
            if (endRec == -1) {
                retVal.setFindLatest(getIndexLast_IIR.fileIndexRecord.getLastRecNo());
                getIndexList_IIR = getIndexLast_IIR;
            } else {
                retVal.setFindLatest(endRec);

                getIndexList_IIR = getIndexLast_IIR;

                // move to last index corresponding to the requested endRec
                while (true) {
                    if (getIndexList_IIR == null) {
                        break;
                    }

                    // Steps back while a record starts at or after the requested end: with the
                    // records above and endRec 150, 200-299 is passed and 100-199 is kept.
                    if (getIndexList_IIR.fileIndexRecord.getFirstRecNo() < retVal.getFindLatest()) {
                        break;
                    }

                    if (getIndexList_IIR.fileIndexRecord.getNRecords() <= 0) {
                        break;
                    }

                    getIndexList_IIR = getPrevIndexRecord(getIndexList_IIR);
                }
            }

            // The start is rounded down to a multiple of pixelStripLength, which must be nonzero
            // since integer division by zero throws: latest 999 and len 500 give 500, and a strip
            // of 64 turns that into 448.
            retVal.setFindEarliest(retVal.getFindLatest() - len + 1);

            retVal.setFindEarliest(retVal.getFindEarliest() / pixelStripLength * pixelStripLength);

            if (retVal.getFindEarliest() < 0) {
                retVal.setFindEarliest(0L);
            }

            while (true) {
                if (getIndexList_IIR == null) {
                    break;
                }

                if (getIndexList_IIR.fileIndexRecord.getLastRecNo() < retVal.getFindEarliest()) {
                    break;
                }

                if (getIndexList_IIR.fileIndexRecord.getNRecords() <= 0) {
                    break;
                }

                // addFirst while walking backwards keeps the list in ascending record order.
                retVal.addFirst(getIndexList_IIR);

                getIndexList_IIR = getPrevIndexRecord(getIndexList_IIR);
            }
        }

        retVal.setLen(len);
        retVal.setDatasetStartRecNo(getIndexFirst_IIR.fileIndexRecord.getFirstRecNo());
        // The final record number is one past the last record, while the previous final number is
        // the last record itself.
        retVal.setDatasetFinalRecNo(getIndexLast_IIR.fileIndexRecord.getLastRecNo() + 1);
        retVal.setDatasetPrevFinalRecNo(getIndexLast_IIR.fileIndexRecord.getLastRecNo());

        return retVal;
    }

    /**
     * Writes an index for the saved range into the selected directory; the shared metadata is
     * pointed at the destination for the duration and its path and record fields are put back in
     * the finally block.
     */
    public boolean constrainedCopy(SaveDataStruct saveDataStruct) {

        String fileSeparator = File.separator;

        String path = saveDataStruct.selectedDirectory.getPath();
        if (!path.endsWith(fileSeparator)) {
            path = path + fileSeparator;
        }
        String destIdxFillName = path + indexFileName + ".dat";
        saveDataStruct.currentDestFileName.set(destIdxFillName);

        accessSemaphore.lock();
        // The snapshot taken before any change is what the finally block restores from.
        RecordingMetaData srcRecordingMetaData = new RecordingMetaData(this.recordingMetaData);
        String srcIdxFile = this.recordingMetaData.idxFile;
        try {
        this.recordingMetaData.setIdxFile(destIdxFillName);

        writeHeader();

        IndexListRangeRecord rangeList = saveDataStruct.rangeList;

        if (rangeList.size() > 0) {

            // Only the first and last ranged records are trimmed to the requested bounds; middle
            // records are written unchanged.
            InternalIndexRecord newFirstiir = rangeList.get(0).clone();
            newFirstiir.fileIndexRecord.setFirstRecNo(rangeList.getFindEarliest());

            if (rangeList.size() == 1) {
                newFirstiir.fileIndexRecord.setLastRecNo(rangeList.getFindLatest());
                newFirstiir.fileIndexRecord.setNRecords((int) (rangeList.getFoundSpan() + 1));

                // Calls the unlocked writer directly while accessSemaphore is held. Each call
                // overwrites the same metadata fields, so the last record written wins.
                _writeIndexRecord(newFirstiir);
            } else {
                InternalIndexRecord newLastiir = rangeList.get(rangeList.size() - 1).clone();
                newLastiir.fileIndexRecord.setLastRecNo(rangeList.getFindLatest());

                // The first record loses the entries before the span: a record of 100-199 holding
                // 100 entries with findEarliest 150 keeps 100 - (150 - 100) = 50.
                long tmp = (rangeList.get(0).fileIndexRecord.getNRecords() - (rangeList.getFindEarliest() - rangeList.get(0).fileIndexRecord.getFirstRecNo()));
                newFirstiir.fileIndexRecord.setNRecords((int) tmp);

                // The last record loses the entries after the span: a record of 300-399 holding
                // 100 entries with findLatest 349 keeps 100 - (399 - 349) = 50.
                tmp = (rangeList.get(rangeList.size() - 1).fileIndexRecord.getNRecords() - (rangeList.get(rangeList.size() - 1).fileIndexRecord.getLastRecNo() - rangeList.getFindLatest()));
                newLastiir.fileIndexRecord.setNRecords((int) tmp);

                _writeIndexRecord(newFirstiir);

                // Each intermediate write goes to the destination file, as idxFile was redirected
                // above.
                for (int i = 1; i < rangeList.size() - 1; i++) {
                    _writeIndexRecord(rangeList.get(i));
                }

                _writeIndexRecord(newLastiir);
            }
        }

        // The returned result is that of this final write of a copy of the metadata to the
        // destination.
        RecordingMetaData dstRecordingMetaData = new RecordingMetaData(this.recordingMetaData);
        dstRecordingMetaData.setIdxFile(destIdxFillName);

        return dstRecordingMetaData.write();
        } finally {
            // Only idxFile and the four record fields are restored, then the lock is released.
            this.recordingMetaData.setIdxFile(srcIdxFile);
            this.recordingMetaData.numberRecords = srcRecordingMetaData.numberRecords;
            this.recordingMetaData.firstRecordNumber = srcRecordingMetaData.firstRecordNumber;
            this.recordingMetaData.lastRecordNumber = srcRecordingMetaData.lastRecordNumber;
            this.recordingMetaData.fileNames = srcRecordingMetaData.fileNames;
            accessSemaphore.unlock();
        }
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * Package-private so only code in this package can override the result of validate().
     */
    void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    /**
     * Both copy hooks do nothing; constrainedCopy does the copying itself.
     */
    public void initForCopy() {
    }

    public void closeForCopy() {
    }

    public boolean isOpen() {
        return this.isOpen.get();
    }

    public ArrayList<StreamDataGroup_V2> getDataGroups() {
        return this.header.getDataGroups();
    }

    /**
     * Reads the details list for the given group, not for this index's groupId.
     */
    public int getNumDataElements(int groupId) {
        ArrayList<ChannelInfoRecord> list = this.header.data.getDetailsList(groupId);
        return list.size();
    }

    public RecordingMetaData getRecordingMetaData() {
        return recordingMetaData;
    }

    /**
     * Builds a record from the metadata with one slot per channel of this index's group, or per
     * channel of the whole header when groupId is beyond the group count.
     */
    private InternalIndexRecord firstIndexRecord() {
        int size;

        // check for getDetailsList() index out of bounds
        // for datasetFiles with a tbd header
        if (groupId >= this.header.getChannelGroupCount()) {
            size = this.header.getDetailsList().size();
        } else {
            size = this.header.getDetailsList(groupId).size();
        }

        IndexFileRecord_V1 ir = new IndexFileRecord_V1(this.recordingMetaData, size);
        return new InternalIndexRecord(ir);
    }

    private InternalIndexRecord lastIndexRecord(String indexFilePath) {
        File indexFile = new File(indexFilePath);
        File recDir = new File(indexFile.getParent());

        // A single data file makes the last record a clone of the first; otherwise it takes the
        // start, end and count of the final split range found in the recording directory.
        boolean isSingleDataFile = this.recordingMetaData.isSingleDataFile(recDir);

        InternalIndexRecord iir;
        if (isSingleDataFile) {
            InternalIndexRecord iir0 = firstIndexRecord();
            iir = iir0.clone();

        } else {
            List<Range> splitFileStartEndRecordNumbers = this.recordingMetaData.splitFileStartEndRecordNumbers(recDir);
            Range finalStartEndRecNumbers = splitFileStartEndRecordNumbers.getLast();
            long startRecNumber = finalStartEndRecNumbers.getStart();
            long endRecNumber = finalStartEndRecNumbers.getEnd();
            long numberRecords = finalStartEndRecNumbers.numberElements();

            InternalIndexRecord iir0 = firstIndexRecord();
            iir = iir0.clone();

            iir.fileIndexRecord.setFirstRecNo(startRecNumber);
            iir.fileIndexRecord.setLastRecNo(endRecNumber);
            iir.fileIndexRecord.setNRecords((int) numberRecords);
        }

        return iir;
    }

    /**
     * Returns the chain as an array with first and last records at its ends and one new record per
     * middle split range.
     */
    private InternalIndexRecord[] buildIntermediateIndexRecords(String indexFilePath) {
        File indexFile = new File(indexFilePath);
        File recDir = new File(indexFile.getParent());

        boolean isSingleDataFile = this.recordingMetaData.isSingleDataFile(recDir);

        InternalIndexRecord[] iirs;

        // In the single-file case no links point outward: the first record's prev and the last
        // record's next both refer to themselves.
        if (isSingleDataFile) {
            iirs = new InternalIndexRecord[2];

            this.firstIndexRecord.prevFileIndexRecord = this.firstIndexRecord;
            this.lastIndexRecord.nextFileIndexRecord = this.lastIndexRecord;

            iirs[0]=this.firstIndexRecord;
            iirs[1]=this.lastIndexRecord;

        } else {

            List<Range> splitFileStartEndRecordNumbers = this.recordingMetaData.splitFileStartEndRecordNumbers(recDir);
            int numberSplitFiles = splitFileStartEndRecordNumbers.size();

            iirs = new InternalIndexRecord[numberSplitFiles];

            // The ends come from the getters, so they are loop-adjusted clones that carry their
            // position in indexRecordIndex.
            iirs[0] = getFirstIndexRecord();
            iirs[0].indexRecordIndex = 0;

            iirs[numberSplitFiles-1] = getLastIndexRecord();
            iirs[numberSplitFiles-1].indexRecordIndex = numberSplitFiles-1;

            for(int i=1;i<numberSplitFiles-1;i++) {
                Range startEndRecNumbers = splitFileStartEndRecordNumbers.get(i);
                long startRecNumber = startEndRecNumbers.getStart();
                long endRecNumber = startEndRecNumbers.getEnd();
                long numberRecords = startEndRecNumbers.numberElements();

                List<String> fileNamesList = this.recordingMetaData.fileNames;
                String[] fileNamesArray = new String[fileNamesList.size()];
                fileNamesList.toArray(fileNamesArray);

                // getNewIndexRecord also moves lastIndexRecord to each new middle record; the
                // caller resets it to the array's last entry afterwards.
                InternalIndexRecord iir = getNewIndexRecord(fileNamesArray, startRecNumber);
                iir.fileIndexRecord.setFirstRecNo(startRecNumber);
                iir.fileIndexRecord.setLastRecNo(endRecNumber);
                iir.fileIndexRecord.setNRecords((int) numberRecords);
                iir.indexRecordIndex = i;
                iirs[i]=iir;
            }

            // link the records into a doubly linked list
            for(int i=0;i<numberSplitFiles;i++) {
                InternalIndexRecord iir_i = iirs[i];


                if(i==0) {
                    iir_i.prevFileIndexRecord = null;
                    iir_i.nextFileIndexRecord = iirs[1];
                    iirs[1].prevFileIndexRecord = iir_i;
                } else if(i==(numberSplitFiles-1)) {
                    iirs[numberSplitFiles-2].nextFileIndexRecord = iir_i;
                    iir_i.prevFileIndexRecord = iirs[numberSplitFiles-2];
                    iir_i.nextFileIndexRecord = null;
                } else {
                    iir_i.prevFileIndexRecord = iirs[i-1];
                    iir_i.nextFileIndexRecord = iirs [i+1];
                }

            }

        }

        return iirs;
    }

}
