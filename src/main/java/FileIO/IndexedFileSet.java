package FileIO;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import FileIO.sparse.SparseStreamOutFile;

import FileIndex.InternalIndexRecord;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import annotations.Annotations;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;

import com.elsano.qc.utils.Utilities;

import dataSource.DataFormatVersion;
import dataSource.DataStorage;
import dataSource.LoopRecordingManager;
import dataSource.SaveDataStruct;
import dataSource.StreamHeaderBase;
import dataSource.StreamHeader_V2;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.function.Consumer;

import javafx.beans.property.IntegerProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

import device.virtualDevice.VirtualDevice;

/**
 * An expanded FileSet with support for index files.
 */
public class IndexedFileSet extends FileSet {

    private static final Logger LOGGER = LoggerFactory.getLogger(IndexedFileSet.class);

    private final String fullBaseDir;
    private final String baseDataName;

    private StreamHeaderBase streamHeader;

    private final String indexFileName; //name of the folder for a collection of data files
                                        //and their StreamFileIndex file

    private final int currentFileDataRecordCount[];

    protected InternalIndexRecord currentIndexRecord;

    private Consumer<Integer> fileCreatedIncrementConsumer = integer -> {
    };

    /**
     * Constructor for creating a new IndexedFileSet.
     *
     * @param fullBaseDir                  the full directory path
     * @param baseDataName                 the base name for data files
     * @param streamHeader                 the StreamHeader_V2 object
     * @param useHeaderEntry               the header entry to use
     * @param startingIndexType            the starting type of StreamFileIndex
     * @param fileCreatedIncrementConsumer consumer for file created increment
     * @throws IOException if an I/O error occurs
     */
    public IndexedFileSet(String fullBaseDir, String baseDataName, StreamHeader_V2 streamHeader,
                          int useHeaderEntry, StreamFileIndexType startingIndexType,
                          Consumer<Integer> fileCreatedIncrementConsumer) throws IOException {

        this.fullBaseDir = fullBaseDir;
        this.baseDataName = baseDataName;
        setStreamHeader(streamHeader);
        this.fileCreatedIncrementConsumer = fileCreatedIncrementConsumer;
        int dataSetNumber;

        // Header entry 0 maps to set number 0, and any other entry n maps to n + 100. For example,
        // entry 3 gives "003"-style formatting of 103, so indexFileName becomes baseDataName +
        // "103".
        if (useHeaderEntry == 0)
            dataSetNumber = 0;
        else
            dataSetNumber = useHeaderEntry + 100;

        // The set number is zero-padded to three digits. Values of 1000 or more print in full,
        // with no truncation.
        indexFileName = baseDataName + String.format("%03d", dataSetNumber);

        StreamFileIndex streamFileIndex = new StreamFileIndex(fullBaseDir, indexFileName,
                streamHeader, useHeaderEntry, startingIndexType);

        setStreamFileIndex(streamFileIndex);

        //number of elements for each file in the data set
        int numElements = streamFileIndex.getNumDataElements(useHeaderEntry);
        currentIndexRecord = null;

        // There is one record counter per data element (channel) file in the group. Each array
        // slot lines up with the same position in fileBaseDir and outFiles.
        currentFileDataRecordCount = new int[numElements];

        for (int i = 0; i < numElements; ++i) {
            currentFileDataRecordCount[i] = 0;
            // Every element file shares the same folder, named after the index, under the base
            // directory. fullBaseDir is expected to already end with a separator.
            fileBaseDir.add(fullBaseDir + indexFileName + fileSeparator);
        }
        // createDataFilesRW relies on fileBaseDir and streamFileIndex being populated first. That
        // is why it runs last in the constructor.
        createDataFilesRW(indexFileName);
    }

    /**
     * Constructor for creating a new IndexedFileSet with a given index file name.
     *
     * @param fullBaseDir                  the full directory path
     * @param baseDataName                 the base name for data files
     * @param streamHeader                 the StreamHeader_V2 object
     * @param indexFileName                the name of the index file
     * @param groupId                      the group ID
     * @param startingIndexType            the starting type of StreamFileIndex
     * @param fileCreatedIncrementConsumer consumer for file created increment
     * @throws IOException if an I/O error occurs
     */
    public IndexedFileSet(String fullBaseDir, String baseDataName, StreamHeader_V2 streamHeader,
                          String indexFileName, int groupId, StreamFileIndexType startingIndexType,
                          Consumer<Integer> fileCreatedIncrementConsumer) throws IOException {

        this.fullBaseDir = fullBaseDir;
        this.baseDataName = baseDataName;
        setStreamHeader(streamHeader);
        this.fileCreatedIncrementConsumer = fileCreatedIncrementConsumer;
        this.indexFileName = indexFileName;

        StreamFileIndex streamFileIndex = new StreamFileIndex(fullBaseDir, this.indexFileName,
                streamHeader, groupId, startingIndexType);
        setStreamFileIndex(streamFileIndex);

        //number of elements for each file in the data set
        int numElements = streamFileIndex.getNumDataElements(groupId);

        currentFileDataRecordCount = new int[numElements];
        currentIndexRecord = null;

        for (int i = 0; i < numElements; ++i) {
            currentFileDataRecordCount[i] = 0;
            this.fileBaseDir.add(fullBaseDir + this.indexFileName + fileSeparator);
        }

        createDataFilesRW(this.indexFileName);
    }

    /**
     * Copy Constructor for creating an IndexedFileSet from an existing one.
     *
     * @param indexedFileSet the IndexedFileSet to copy from
     * @throws IOException if an I/O error occurs
     */
    public IndexedFileSet(IndexedFileSet indexedFileSet) throws IOException {

        fullBaseDir = indexedFileSet.fullBaseDir;
        baseDataName = indexedFileSet.baseDataName;

        indexFileName = indexedFileSet.indexFileName;

        setStreamHeader(indexedFileSet.streamHeader);

        // The counter array is shared with the source set, not copied. Writes through either
        // object update both.
        currentFileDataRecordCount = indexedFileSet.currentFileDataRecordCount;
        currentIndexRecord = null;

        // No data files are created or opened here, so outFiles stays as the superclass
        // initialises it.
        setStreamFileIndex(indexedFileSet.getStreamFileIndex());
    }

    /**
     * Constructor for creating an IndexedFileSet with an existing StreamFileIndex on disk.
     *
     * @param fullBaseDir  the full directory path
     * @param indexName    the name of the index file
     * @param streamHeader the StreamHeaderBase object
     * @throws IOException if an I/O error occurs
     */
    public IndexedFileSet(String fullBaseDir, String indexName,
                          StreamHeaderBase streamHeader) throws IOException {

        // A separator is appended here because callers pass a directory without a trailing one.
        // The other constructors take fullBaseDir as given.
        this.fullBaseDir = fullBaseDir + fileSeparator;
        indexFileName = indexName;
        baseDataName = "data"; //arbitrary as no data files will be created
        setStreamHeader(streamHeader);

        setStreamFileIndex(new StreamFileIndex(indexName, this.fullBaseDir));

        //number of elements for each item in the output buffer list

        int numElements = getStreamFileIndex().getNumDataElements(0);
        currentIndexRecord = null;

        currentFileDataRecordCount = new int[numElements];

        for (int i = 0; i < numElements; ++i) {
            currentFileDataRecordCount[i] = 0;
            fileBaseDir.add(this.fullBaseDir + indexName + fileSeparator);
        }
    }

    /**
     * Copies the data within the saved range to the selected directory.
     *
     * @param saveDataStruct      the SaveDataStruct containing save data information
     * @param saveAdditionalFiles whether to save additional files
     * @return true if successful, false otherwise
     */
    public boolean constrainedCopy(SaveDataStruct saveDataStruct, boolean saveAdditionalFiles) {

        SaveDataStruct localSaveDataStruct = saveDataStruct;
        boolean retVal;
        String path = localSaveDataStruct.selectedDirectory.getPath();

        if (!path.endsWith(fileSeparator))
            path += fileSeparator;

        localSaveDataStruct.dstBaseDir = path;
        localSaveDataStruct.dstDataPath = path + indexFileName;
        File dest = new File(localSaveDataStruct.dstDataPath);
        // The mkdir result seeds retVal. If the destination folder already exists, mkdir returns
        // false and no data is copied at all.
        retVal = dest.mkdir();

        localSaveDataStruct.dstDataPath += fileSeparator;
        localSaveDataStruct.srcBaseDir = getStreamFileIndex().directoryPath;
        localSaveDataStruct.srcDataPath = getStreamFileIndex().directoryPath + indexFileName + fileSeparator;

        if (saveDataStruct.rangeList.size() > 0) {

            // firstSkip is the offset in records of the earliest requested record within the first
            // file set. For example, earliest 1500 with a first file starting at record 1000 gives
            // 500.
            long firstSkip = localSaveDataStruct.rangeList.getFindEarliest() -
                    localSaveDataStruct.rangeList.get(0).fileIndexRecord.getFirstRecNo();
            // lastWriteLen is the offset of the latest requested record within the last file set,
            // counted from that set's first record.
            long lastWriteLen = localSaveDataStruct.rangeList.getFindLatest() -
                    localSaveDataStruct.rangeList.get(localSaveDataStruct.rangeList.size() - 1)
                            .fileIndexRecord.getFirstRecNo();

            int filesPerSet = localSaveDataStruct.rangeList.get(0).getFileNameStrs().length;
            int fileSets = localSaveDataStruct.rangeList.size();
            // Four extra files are counted for the progress total. The ancillary files actually
            // copied can differ, because each one is only copied if it exists.
            int extraFiles = 4;

            saveDataStruct.setNumberOfFiles(fileSets * filesPerSet + extraFiles);
            saveDataStruct.setFileCount(0);

            int groupId = streamFileIndex.getGroupId();

            if (localSaveDataStruct.rangeList.size() == 1) {
                localSaveDataStruct.fileSetIndex = 0;
                // With a single file set, both ends fall in the same files. The copy length is the
                // span between the earliest and latest offsets.
                retVal = retVal && copyDataFileSet(firstSkip, lastWriteLen - firstSkip, 0, groupId, localSaveDataStruct);
            } else {
                localSaveDataStruct.fileSetIndex = 0;
                // A length of -1 means copy to end of file. Only the first and last sets are
                // trimmed, and middle sets are copied whole.
                retVal = retVal && copyDataFileSet(firstSkip, -1, 0, groupId, localSaveDataStruct);

                // The loop stops at the first failure, so later middle sets are not attempted.
                for (int i = 1; i < localSaveDataStruct.rangeList.size() - 1 && retVal; ++i) {
                    localSaveDataStruct.fileSetIndex = i;
                    retVal = retVal && copyDataFileSet(localSaveDataStruct, 0, groupId);
                }

                localSaveDataStruct.fileSetIndex = localSaveDataStruct.rangeList.size() - 1;
                retVal = retVal && copyDataFileSet(0, lastWriteLen, localSaveDataStruct.rangeList.size() - 1, groupId, localSaveDataStruct);
            }
        } else {
            retVal = true;
        }

        // Ancillary files are written only when every data copy succeeded.
        if (retVal && saveAdditionalFiles) {

            if (saveDataStruct.annotations != null) {
                Annotations annoSave = new Annotations(saveDataStruct.annotations, saveDataStruct.getRangeStart(), saveDataStruct.getRangeEnd());
                annoSave.saveToFile(path + "annotations.xml");
            }

            ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
            VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();

            if (virtualDevice.isDeviceResponding()) {
                Globals.qpsMainController.getDevice().getInitialConfig().setRecordingPath(path);

                if (Globals.qpsMainController.getArchiveConfig().getRecordingConfiguration() != null) {
                    Globals.qpsMainController.getArchiveConfig().saveRecordingConfiguration();
                }
            }

            retVal = retVal && saveAncilFiles(saveDataStruct, path);
        }

        return retVal;
    }

    /**
     * Copies a range of a data set file group to another location.
     *
     * @param skip        the number of records to skip
     * @param writeLen    the number of records to write
     * @param fileSetIndex the file group index
     * @param groupId     the group ID
     * @param saveDataStruct the direct reference to the SaveDataStruct
     * @return true if successful, false otherwise
     */
    private boolean copyDataFileSet(long skip, long writeLen, int fileSetIndex,
                                    int groupId, SaveDataStruct saveDataStruct) {

        boolean retVal = true;
        // The record is selected by saveDataStruct.fileSetIndex, not by the fileSetIndex
        // parameter. Callers must set the struct field before calling.
        InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);

        String srcBaseDir = saveDataStruct.srcBaseDir;
        String dstBaseDir = saveDataStruct.dstBaseDir;

        String[] dataFileNameStrings = iir.getStreamDataFileNameStrs();
        int numberDataFiles = dataFileNameStrings.length;

        for (int i = 0; i < numberDataFiles; ++i) {

            int fileIndex = i;
            String s = dataFileNameStrings[i];
            // Null entries in the name array are skipped and do not advance the file count.
            if (s != null) {

                // Files in this overload live in a subfolder named by the text before the first
                // underscore of the file name.
                String subDir = getDefaultSubDir(s);
                saveDataStruct.setCurrentDestFileName(subDir + "/" + s);
                saveDataStruct.incrementFileCount();

                String srcPath = srcBaseDir + subDir + "/";
                String dstPath = dstBaseDir + subDir + "/";

                retVal = retVal &&
                        copyDataFile(skip, writeLen, fileIndex, groupId, srcPath + s, dstPath + s, saveDataStruct.fileCopyPercent);
            }
        }
        return retVal;
    }

    /**
     * Copies a full data set file group to another location.
     *
     * @param saveDataStruct the SaveDataStruct containing save data information
     * @param fileSetIndex   the file group index
     * @param groupId        the group ID
     * @return true if successful, false otherwise
     */
    private boolean copyDataFileSet(SaveDataStruct saveDataStruct, int fileSetIndex, int groupId) {

        boolean retVal = true;
        InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);

        // This overload copies from the index folder directly, without the per-file subfolder used
        // by the trimmed overload.
        String srcPath = saveDataStruct.srcDataPath;
        String dstPath = saveDataStruct.dstDataPath;

        String[] dataFileNameStrings = iir.getStreamDataFileNameStrs();
        int numberDataFiles = dataFileNameStrings.length;

        for (int i = 0; i < numberDataFiles; ++i) {

            int fileIndex = i;
            String s = dataFileNameStrings[i];

            saveDataStruct.setCurrentDestFileName(s);
            saveDataStruct.incrementFileCount();
            retVal = retVal && copyDataFile(0, -1, fileIndex, groupId, srcPath + s, dstPath + s,
                    saveDataStruct.fileCopyPercent);
        }
        return retVal;
    }

    /**
     * return the de facto generated dir name depending on the file name
     *
     * @param s source data file
     * @return path name
     */
    private String getDefaultSubDir(String s) {

        int pos = s.indexOf("_");
        // If the name has no underscore, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        return s.substring(0, pos);
    }

    /**
     * Copies a single data file to a specified location.
     *
     * @param skip           the number of records to skip
     * @param writeLen       the number of records to write
     * @param fileIndex      the file index
     * @param groupId        the group ID
     * @param srcFullPath    the source file full path
     * @param dstFullPath    the destination file full path
     * @param fileCopyPercent property on which to update percent completed
     * @return true if successful, false otherwise
     */
    private boolean copyDataFile(long skip, long writeLen, int fileIndex, int groupId,
                                 String srcFullPath, String dstFullPath, IntegerProperty fileCopyPercent) {

        boolean retVal = false;

        try {
            fileCopyPercent.set(0);
            RandomAccessFile raSrc = new RandomAccessFile(srcFullPath, "r");
            FileChannel fcSrc = raSrc.getChannel();

            long fileSize = raSrc.length();

            RandomAccessFile raDst = new RandomAccessFile(dstFullPath, "rw");
            FileChannel fcDst = raDst.getChannel();

            ChannelInfoRecord cir = channelInfoRecord(fileIndex, groupId);
            int dataSize = cir.getChannelDataType().dataSizeBytes();

            // -1 is a sentinel for "rest of file". Otherwise the record count is converted to
            // bytes with the channel's element size.
            if (writeLen == -1)
                writeLen = Long.MAX_VALUE;
            else
                writeLen *= dataSize;

            // The copy proceeds in chunks of about 1% of the file, with a 4096-byte minimum. For
            // example, a 10 MB file copies in 100 KB steps.
            long segment = fileSize / 100;

            if (segment < 4096)
                segment = 4096;

            // skip is in records, so it is scaled to a byte offset, for example 500 records × 8
            // bytes = 4000.
            long start = skip * dataSize;
            long remainingBytes = writeLen;

            if (remainingBytes < segment)
                segment = remainingBytes;

            long n;
            // transferTo returns 0 once start reaches the end of the source or segment reaches 0.
            // Either ends the loop.
            while ((n = fcSrc.transferTo(start, segment, fcDst)) > 0) {

                start += n;
                remainingBytes -= n;

                // In rest-of-file mode writeLen is Long.MAX_VALUE, so the reported percentage
                // stays near 0.
                double completePercentage = ((double) (writeLen - remainingBytes) / writeLen) * 100.0;
                fileCopyPercent.set((int) completePercentage);

                if (remainingBytes < segment)
                    segment = remainingBytes;
            }

            // The channels are closed only on success. An IOException thrown midway leaves them
            // open.
            fcSrc.close();
            raSrc.close();
            fcDst.close();
            raDst.close();

            retVal = true;
        } catch (IOException e) {
            LOGGER.error("Error copying data file from {} to {}", srcFullPath, dstFullPath, e);
        }

        return retVal;
    }

    /**
     * Saves ancillary files to the specified destination path.
     *
     * @param saveDataStruct the SaveDataStruct containing save data information
     * @param path           the destination path
     * @return true if successful, false otherwise
     */
    private boolean saveAncilFiles(SaveDataStruct saveDataStruct, String path) {

        SaveDataStruct localSaveDataStruct = saveDataStruct;
        boolean retVal = true;

        File notes = new File(localSaveDataStruct.srcBaseDir + "notes.txt");
        File triggers = new File(localSaveDataStruct.srcBaseDir + "triggers.txt");
        File conf = new File(localSaveDataStruct.srcBaseDir + "conf.xml");
        File annotations = new File(localSaveDataStruct.srcBaseDir + "annotations.xml");
        File windowProperties = new File(localSaveDataStruct.srcBaseDir, "window.properties");
        File colorProperties = new File(localSaveDataStruct.srcBaseDir, "trace-colors.properties");

        if (notes.exists()) {
            saveDataStruct.setCurrentDestFileName("notes.txt");
            saveDataStruct.incrementFileCount();
            File dest = new File(path + "notes.txt");
            retVal = retVal && copyFile(notes, dest);
        }

        if (triggers.exists()) {
            saveDataStruct.setCurrentDestFileName("triggers.txt");
            saveDataStruct.incrementFileCount();
            File dest = new File(path + "triggers.txt");
            retVal = retVal && copyFile(triggers, dest);
        }

        if (conf.exists()) {
            saveDataStruct.setCurrentDestFileName("conf.xml");
            saveDataStruct.incrementFileCount();
            File dest = new File(path + "conf.xml");
            retVal = retVal && copyFile(conf, dest);
        }

        if (windowProperties.exists()) {

            saveDataStruct.setCurrentDestFileName("window.properties");
            saveDataStruct.incrementFileCount();
            File dest = new File(path, "window.properties");
            retVal = retVal && copyFile(windowProperties, dest);
        }

        if (colorProperties.exists()) {

            saveDataStruct.setCurrentDestFileName("trace-colors.properties");
            saveDataStruct.incrementFileCount();
            File dest = new File(path, "trace-colors.properties");
            retVal = retVal && copyFile(colorProperties, dest);
        }

        // If no archive exists, an empty file with the recording name is still created, so the
        // destination always has one.
        String archiveName = QPSFile.archiveName(localSaveDataStruct.srcBaseDir);

        if (archiveName != null) {
            File recording = new File(localSaveDataStruct.srcBaseDir + archiveName);

            saveDataStruct.setCurrentDestFileName(localSaveDataStruct.recordingName);
            saveDataStruct.incrementFileCount();

            File dest = new File(path + localSaveDataStruct.recordingName);
            retVal = retVal && copyFile(recording, dest);
        } else {
            saveDataStruct.setCurrentDestFileName(localSaveDataStruct.recordingName);
            saveDataStruct.incrementFileCount();
            File dest = new File(path + localSaveDataStruct.recordingName);
            try {
                dest.createNewFile();
            } catch (IOException e) {
                LOGGER.error("Error saving ancillary file {}", dest.getAbsolutePath(), e);
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Creates data files for read/write operations.
     *
     * @param defaultIndexName the default index name
     */
    private void createDataFilesRW(String defaultIndexName) throws FileNotFoundException {
        String[] fileNames = new String[fileBaseDir.size()];

        // The sample period is passed as an int and narrowed from nanoseconds. Values beyond
        // Integer.MAX_VALUE wrap.
        long dt_nS = streamFileIndex.header.getSamplePeriod_nS();
        int groupId = streamFileIndex.getGroupId();

        DataFormatVersion dataFormatVersion = DataStorage.getInstance().getDataFormatVersion();

        double dataStorageVersion = dataFormatVersion.getDataStorageVersion();

        for (int i = 0; i < fileBaseDir.size(); ++i) {

            // The header channel list for this group must have at least as many entries as
            // fileBaseDir. Index i ties channel i to file i.
            ChannelInfoRecord cir = streamFileIndex.header.getDetailsList(groupId).get(i);

            try {
                // Loop recording takes precedence over every storage version.
                if (LoopRecordingManager.getInstance().isEnabled())
                    outFiles.add(new LoopStreamOutFile(cir, fileBaseDir.get(i), defaultIndexName, i, 0, (int) dt_nS));
                else if (dataStorageVersion == 2.1)
                    outFiles.add(new SparseStreamOutFile(cir, fileBaseDir.get(i), defaultIndexName, i, 0));

                else if (dataStorageVersion == 2.2) {
                    boolean isSparseDigitalStorage = ConfigManager.getInstance().getUserConfigManager().getIsSparseDigitalStorage();
                    if (cir.isDigital() && isSparseDigitalStorage)
                        outFiles.add(new SparseStreamOutFile(cir, fileBaseDir.get(i), defaultIndexName, i, 0));
                    else if (cir.isSparseChannel()) {
                        // Sparse channels are rewritten to double/sparse-source in place on the
                        // shared header record before the file is made.
                        cir.setChannelDataType(ChannelDataType.makeDouble());
                        cir.setChannelSourceType(ChannelSourceType.SPARSEDATA);
                        outFiles.add(new SparseStreamOutFile(cir, fileBaseDir.get(i), defaultIndexName, i, 0));
                    } else
                        outFiles.add(new StreamOutFile(fileBaseDir.get(i), defaultIndexName, i, 0));
                } else if (cir.isSparseChannel())
                    // a custom channel added to a recording of an earlier version is still sparse
                    outFiles.add(new SparseStreamOutFile(cir, fileBaseDir.get(i), defaultIndexName, i, 0));
                else
                    outFiles.add(new StreamOutFile(fileBaseDir.get(i), defaultIndexName, i, 0));

                outFiles.get(i).open();
                fileNames[i] = outFiles.get(i).fileName();
                if (fileCreatedIncrementConsumer != null) {
                    fileCreatedIncrementConsumer.accept(1);
                }
            } catch (FileNotFoundException e) {
                // On failure the error is logged and creation of the set stops.
                LOGGER.error("Error creating data file for writing: {}", fileBaseDir.get(i) + defaultIndexName, e);
                throw e;
            }
        }

        // The first index record starts at record 0 and lists one file name per element.
        currentIndexRecord = getStreamFileIndex().getNewIndexRecord(fileNames, 0);
    }

    /**
     * Closes the output file at the specified index.
     *
     * @param fileIdx the index of the file to close
     */
    private void closeOutFile(int fileIdx) {
        outFiles.get(fileIdx).closeRW();
    }

    /**
     * Opens the next output file at the specified index.
     *
     * @param fileIdx the index of the file to open
     */
    private void openNextOutFile(int fileIdx) {
        try {
            closeOutFile(fileIdx);
            outFiles.get(fileIdx).incFileNumber();
            outFiles.get(fileIdx).open();
            // This method dereferences the consumer without a null check, unlike the call in
            // createDataFilesRW.
            fileCreatedIncrementConsumer.accept(1);
        } catch (FileNotFoundException e) {
            LOGGER.error("Error opening next output data file for writing", e);
        }
    }

    /**
     * Writes data to the file at the specified index.
     *
     * @param fileIdx     the index of the file
     * @param startIdx    the starting index
     * @param numElements the number of elements to write
     * @param dataBuffer  the data buffer to write
     * @return the number of bytes written
     */
    private long writeToFile(int fileIdx, int startIdx, int numElements, SourceDataBuffer dataBuffer) {

        int groupId = streamFileIndex.getGroupId();
        ChannelInfoRecord cir = streamFileIndex.header.getDetailsList(groupId).get(fileIdx);
        ChannelDataType channelDataType = cir.getChannelDataType();
        int dataByteLength = channelDataType.dataSizeBytes();
        // The buffer size is element count × element size, for example 1000 shorts gives 2000
        // bytes.
        int lenBytes = numElements * dataByteLength;

        try {
            // ByteBuffer is big-endian by default, so the typed views write big-endian values.
            // readFromFile reads with the same order.
            ByteBuffer fileWriteByteBuffer = ByteBuffer.allocate(lenBytes);

            if (channelDataType.isByte())
                fileWriteByteBuffer.put(dataBuffer.getDataByte(), startIdx, numElements);
            else if (channelDataType.isShort())
                fileWriteByteBuffer.asShortBuffer().put(dataBuffer.getDataShort(), startIdx, numElements);
            else if (channelDataType.isInt())
                fileWriteByteBuffer.asIntBuffer().put(dataBuffer.getDataInt(), startIdx, numElements);
            else if (channelDataType.isLong())
                fileWriteByteBuffer.asLongBuffer().put(dataBuffer.getDataLong(), startIdx, numElements);
            else if (channelDataType.isFloat())
                fileWriteByteBuffer.asFloatBuffer().put(dataBuffer.getDataFloat(), startIdx, numElements);
            else if (channelDataType.isDouble())
                fileWriteByteBuffer.asDoubleBuffer().put(dataBuffer.getDataDouble(), startIdx, numElements);

            // The typed view writes leave the byte buffer's own position at 0. The rewind keeps
            // the full length readable for the write.
            fileWriteByteBuffer.rewind();
            outFiles.get(fileIdx).write(fileWriteByteBuffer);
        } catch (IOException | NullPointerException e) {
            LOGGER.error("Error writing data to file index {}", fileIdx, e);
            lenBytes = 0;
        }

        // The computed byte length is returned, or 0 when the write failed.
        return lenBytes;
    }

    /**
     * Writes a list of data buffers to the file.
     *
     * @param dataList the list of SourceDataBuffer objects
     * @return the number of bytes written
     */
    public long writeDataList(SourceDataBufferList dataList) {

        long retVal = 0;
        SourceDataBuffer firstSDB = dataList.getSourceDataBuffer(0);

        //split file if data will exceed single file size record total
        if (currentFileDataRecordCount[0] + firstSDB.getValidDataElementLen() >= Long.MAX_VALUE)
            retVal = dataBufferListToFileSpan(dataList, retVal, firstSDB);
        else
            retVal = dataBufferListToFile(dataList, retVal, firstSDB);

        return retVal;
    }

    /**
     * Handles the case where data needs to be split across multiple files due to size constraints.
     *
     * @param dataList   the list of SourceDataBuffer objects
     * @param retVal     the current return value
     * @param firstSDB   the first SourceDataBuffer in the list
     * @return the updated return value
     */
    public long dataBufferListToFileSpan(SourceDataBufferList dataList, long retVal, SourceDataBuffer firstSDB) {

        SourceDataBuffer sdb;
        // Casting Long.MAX_VALUE minus an int count to int keeps only the low 32 bits. The result
        // depends on that truncation, not on a real remaining capacity.
        int splitFirstRecordCount = (int) (Long.MAX_VALUE - currentFileDataRecordCount[0]);
        int secondRecordCount = firstSDB.getValidDataElementLen() - splitFirstRecordCount;

        for (int i = 0; i < dataList.size(); ++i) {
            sdb = dataList.getSourceDataBuffer(i);
            retVal += writeToFile(i, 0, splitFirstRecordCount, sdb);
        }

        // Only the index record, not each element file, tracks the total record range. Element 0's
        // count stands in for the whole group.
        currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + splitFirstRecordCount);
        currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + splitFirstRecordCount);

        long endingRecordNo = currentIndexRecord.fileIndexRecord.getLastRecNo();

        // The current record is closed and nulled before any files roll over, so a new record
        // never overlaps the old one.
        getStreamFileIndex().closeIndexRecord(currentIndexRecord);
        currentIndexRecord = null;

        String[] fileNames = new String[dataList.size()];

        for (int i = 0; i < dataList.size(); ++i) {
            openNextOutFile(i);
            fileNames[i] = outFiles.get(i).fileName();
            currentFileDataRecordCount[i] = 0;
        }

        // The new record continues numbering directly after the last record of the closed one.
        currentIndexRecord = getStreamFileIndex().getNewIndexRecord(fileNames, endingRecordNo + 1);

        for (int i = 0; i < dataList.size(); ++i) {

            sdb = dataList.getSourceDataBuffer(i);
            long written = writeToFile(i, splitFirstRecordCount, secondRecordCount, sdb);
            retVal += written;

            if (written > 0)
                currentFileDataRecordCount[i] += secondRecordCount;
        }

        currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + secondRecordCount);
        currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + secondRecordCount);

        return retVal;
    }

    /**
     * Converts a list of data buffers to a file.
     *
     * @param dataList   the list of SourceDataBuffer objects
     * @param retVal     the current return value
     * @param firstSDB   the first SourceDataBuffer in the list
     * @return the updated return value
     */
    public long dataBufferListToFile(SourceDataBufferList dataList, long retVal, SourceDataBuffer firstSDB) {

        SourceDataBuffer sdb;

        for (int i = 0; i < dataList.size(); ++i) {
            sdb = dataList.getSourceDataBuffer(i);

            int numElements = sdb.getValidDataElementLen();

            long written = writeToFile(i, 0, numElements, sdb);
            retVal += written;
            if (written > 0)
                currentFileDataRecordCount[i] += sdb.getValidDataElementLen();
        }

        // All buffers in the list are assumed to hold the same element count as the first one.
        // Record numbers advance by that count.
        currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + firstSDB.getValidDataElementLen());
        currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + firstSDB.getValidDataElementLen());

        return retVal;
    }

    /**
     * Closes the current index record.
     */
    public void closeIndexRecord() {
        // This closes the record, but currentIndexRecord still refers to it afterwards.
        getStreamFileIndex().closeIndexRecord(currentIndexRecord);
    }

    /**
     * Reads data from the specified file index into the data buffer.
     *
     * @param fileIdx    the file index
     * @param startRecNo the starting record number
     * @param numElements the number of elements to read
     * @param dataBuffer the data buffer to read into
     */
    private void readFromFile(int fileIdx, long startRecNo, int numElements, SourceDataBuffer dataBuffer) {

        int groupId = streamFileIndex.getGroupId();
        ChannelInfoRecord cir = streamFileIndex.header.getDetailsList(groupId).get(fileIdx);
        ChannelDataType channelDataType = cir.getChannelDataType();
        int dataByteLength = channelDataType.dataSizeBytes();

        try {
            // Negative start record numbers are clamped to 0 before being converted to a byte
            // offset.
            startRecNo = Utilities.clampToZero(startRecNo);
            inFiles.get(fileIdx).position(startRecNo * dataByteLength);
            int limit = numElements * dataByteLength;

            ByteBuffer bBuffer = ByteBuffer.allocate(limit);
            int bytesRead = inFiles.get(fileIdx).read(bBuffer);
            bBuffer.rewind();

            // bytesRead may be less than requested near end of file, or -1 at end of file. The
            // copy below still takes getValidDataElementLen elements, which can underflow the
            // buffer.
            dataBuffer.setDiskReadByteCount(bytesRead);

            if (channelDataType.isByte()) {
                // The target array is sized to the buffer's full capacity, but only the valid
                // prefix is filled.
                byte[] bArray = new byte[dataBuffer.getNumberElements()];
                bBuffer.get(bArray, 0, dataBuffer.getValidDataElementLen());
                dataBuffer.setData(bArray, 0, dataBuffer.getValidDataElementLen());
            } else if (channelDataType.isShort()) {
                short[] sArray = new short[dataBuffer.getNumberElements()];
                bBuffer.asShortBuffer().get(sArray, 0, dataBuffer.getValidDataElementLen());
                dataBuffer.setData(sArray, 0, dataBuffer.getValidDataElementLen());
            } else if (channelDataType.isInt()) {
                int[] iArray = new int[dataBuffer.getNumberElements()];
                bBuffer.asIntBuffer().get(iArray, 0, dataBuffer.getValidDataElementLen());
                dataBuffer.setData(iArray, 0, dataBuffer.getValidDataElementLen());
            } else if (channelDataType.isLong()) {
                long[] lArray = new long[dataBuffer.getNumberElements()];
                bBuffer.asLongBuffer().get(lArray, 0, dataBuffer.getValidDataElementLen());
                dataBuffer.setData(lArray, 0, dataBuffer.getValidDataElementLen());
            } else if (channelDataType.isFloat()) {
                float[] fArray = new float[dataBuffer.getNumberElements()];
                bBuffer.asFloatBuffer().get(fArray, 0, dataBuffer.getValidDataElementLen());
                dataBuffer.setData(fArray, 0, dataBuffer.getValidDataElementLen());
            } else if (channelDataType.isDouble()) {
                double[] dArray = new double[dataBuffer.getNumberElements()];
                bBuffer.asDoubleBuffer().get(dArray, 0, dataBuffer.getValidDataElementLen());
                dataBuffer.setData(dArray, 0, dataBuffer.getValidDataElementLen());
            }
        } catch (IOException e) {
            LOGGER.error("Error reading data from file index {}", fileIdx, e);
        }
    }

    /**
     * Reads data from the specified file index into the data buffer.
     *
     * @param fileIdx    the file index
     * @param dataBuffer the data buffer to read into
     */
    private void readData(int fileIdx, SourceDataBuffer dataBuffer) {
        readFromFile(fileIdx, dataBuffer.getStartRecNumber(),
                dataBuffer.getValidDataElementLen(), dataBuffer);
    }

    /**
     * Reads a list of data buffers from the file.
     *
     * @param dataList the list of SourceDataBuffer objects
     */
    public void readDataList(SourceDataBufferList dataList) {

        SourceDataBuffer sdb;
        for (int i = 0; i < dataList.size(); ++i) {
            sdb = dataList.getSourceDataBuffer(i);
            // Buffers without data are skipped, so their position in the list is left unread.
            if (sdb.hasData())
                readData(i, sdb);
        }
    }

    /**
     * Gets the stream header.
     *
     * @return the StreamHeaderBase object
     */
    public StreamHeaderBase getStreamHeader() {
        return streamHeader;
    }

    /**
     * Sets the stream header.
     *
     * @param streamHeader the StreamHeaderBase object to set
     */
    public void setStreamHeader(StreamHeaderBase streamHeader) {
        this.streamHeader = streamHeader;
    }

    /**
     * Returns the index file name.
     *
     * @return the index file name
     */
    public String getIndexFileName() {
        return indexFileName;
    }

    /**
     * Returns the file names from the current index record.
     *
     * @return an array of file names
     */
    public String[] fileNames() {
        return currentIndexRecord.fileIndexRecord.getFileNameStrs();
    }

    /**
     * Checks if this is a sparse data set.
     *
     * @return true if this is a sparse data set, false otherwise
     */
    public boolean isSparseDataSet() {
        // The check is on the index name alone. A name ending in 001 matches, which is header
        // entry 0 with set number 1, given the +100 offset for other entries.
        return indexFileName.equalsIgnoreCase("data001");
    }
}
