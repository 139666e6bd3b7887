/*
 * Manages a recording's on-disk file set: it builds the recording directory and its side files for
 * a live recording, opens an existing exported recording, or copies another set, and keeps one
 * IndexedFileSet per data group, each with its own stream file index. Writes fan out per group
 * through writeDataList, skipping sparse groups, and flush closes each group's open index record
 * and copies the first group's record range into the sparse group's metadata. The constructors
 * install the first group's index as the inherited stream file index, which the deprecated
 * single-index read and write paths, constrainedCopy and shutdown use. constrainedCopy exports a
 * record range by copying byte slices of the data files plus side files into a chosen directory,
 * and shutdown closes output files, read-only files and the indexes of both the groups and the
 * inherited fields.
 */
package FileIO;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import FileIndex.InternalIndexRecord;
import FileIndex.RecordingMetaData;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import annotations.Annotations;

import application.Globals;
import application.QPSFile;
import application.configuration.Configuration;

import com.elsano.qc.utils.Utilities;

import dataSource.DataStorage;
import dataSource.SaveDataStruct;
import dataSource.SourceDataGroupList;
import dataSource.StreamDataGroup_V2;
import dataSource.StreamHeaderBase;
import dataSource.StreamHeader_V2;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import deviceControl.DeviceInfoBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javafx.beans.property.IntegerProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.DebugUtil;
import utils.stats.CacheStats;

/**
 * 
 * StreamFileSet
 * 
 * Set of stream data files, organised as one indexed file set per data group.
 */
public class StreamFileSet extends FileSet {


    /**
     * Logger instance
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamFileSet.class);

	/**
	 * Base data name handed to every IndexedFileSet created for a new recording.
	 */
	private static final String defaultBaseDataName = "data";
	/**
	 * Evaluates to "data" plus a zero padded to three digits ("data000"); the export constructor
	 * opens the base index under this name and checks it is valid.
	 */
	private static final String defaultIndexName = "data" + String.format("%03d", 0);
	/**
	 * Same text as defaultIndexName; constrainedCopy uses it as the data subdirectory name at both
	 * the source and the destination.
	 */
	private static final String defaultDataDirName = "data" + String.format("%03d", 0);
	private static final String fileNameSeparator = "_";

	/**
	 * Set from the constructor argument for a new recording; in the copy constructor it comes from
	 * the source set, which readFileSetIdInfo may first fill from the .qps file.
	 */
	private String  deviceName = null;
	/**
	 * Index record the deprecated writeDataList extends; the single-index initialise sets it to
	 * null, and shutdown closes it through the inherited index when it is set.
	 */
	private InternalIndexRecord currentIndexRecord;
	public InternalIndexRecord fileSetIndexRecord = null;
	/**
	 * Per-file element counts for the deprecated write path; allocated, one zeroed slot per file
	 * name, only by the single-index initialise.
	 */
	private int[] currentFileDataCount;

	/**
	 * Recording directory; initialise builds it with a trailing separator, while the export
	 * constructor stores the given path unchanged.
	 */
	public String fullBaseDir = null;
	
	// One per data group
	public List<IndexedFileSet> indexedFileSets = new ArrayList<>();
	
	/**
	 * Read from the third line of the .qps file by readFileSetIdInfo, or set to "" when that line
	 * is absent.
	 */
	private String fixtureNameString;
	/**
	 * Must be set before createFileStructure runs, because that method writes the ID info through
	 * this object.
	 */
	private DeviceInfoBase deviceDetails;

	/**
	 * True if this instance was created for a live recording, false otherwise
	 */
	private boolean isLive;

	/**
	 * Creates a FileSet in a directory named after the device and the current date and time.
	 */
	public StreamFileSet(
		  boolean isLive, String directoryPath, String deviceName, DeviceInfoBase deviceInfoBase,
		  StreamHeader_V2 streamHeader, int useHeaderEntry, StreamFileIndexType startingIndexType,
		  Consumer<Integer> fileCreatedIncrementConsumer) {
		// The timestamp pattern runs from year down to seconds, so two recordings of the same
		// device started within the same second get the same directory name.
		this.isLive = isLive;
		try {
		    DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		    String dateTime = df.format(new Date(System.currentTimeMillis()));
		    // An IOException is only logged, so the object is still built and indexedFileSets may
		    // be empty or only partly filled.
		    initialise(directoryPath, "", dateTime, deviceName, deviceInfoBase,
			    streamHeader, useHeaderEntry, startingIndexType, fileCreatedIncrementConsumer);
		}
		catch (IOException exception) {
		    LOGGER.error("Failed to create stream file structure" ,exception);
		}
	}

	
	/**
	 * 
	 * @param directoryPath		Parent directory of the recording directory
	 * @param recordingName		User may enter a name for the recording (corresponds with qps file name)
	 * @param deviceName		Name of the device used for the recording
	 * @param deviceInfoBase	Device used for the recording
	 * @param streamHeader		V2 stream header object: defines channels, etc 
	 * @param useHeaderEntry	Which header entry within stream header object to use (e.g. high speed)
	 * @param startingIndexType The type of this index when we start recording to file (e.g. mix when we don't know
	 *                          if there will be any internal code writes)
	 */
	public StreamFileSet(boolean isLive, String directoryPath, String recordingName, String deviceName, DeviceInfoBase deviceInfoBase,
					     StreamHeader_V2 streamHeader, int useHeaderEntry, StreamFileIndexType startingIndexType,
						 Consumer<Integer> fileCreatedIncrementConsumer) {
		// Unlike the other live constructor, no timestamp is made here; initialise uses
		// recordingName as the directory name when it is non-empty.
		this.isLive = isLive;
		try {
            // With an empty recordingName this empty timestamp is used as is, giving a directory
            // named deviceName plus "_" and a qps file named ".qps".
            String dateTime = "";
			initialise(directoryPath, recordingName, dateTime, deviceName, deviceInfoBase, streamHeader,
					useHeaderEntry, startingIndexType, fileCreatedIncrementConsumer);
		}
		catch (IOException exception) {
			LOGGER.error("Failed to create stream file structure", exception);
		}
	}


    /**
     * Order matters: deviceDetails is set before createFileStructure, which writes ID info through
     * it, and the directory must exist before the live cache stats and the IndexedFileSets use it.
     * When the header has no channel groups, the getFirst call at the end throws
     * NoSuchElementException.
     */
    public void initialise(String directoryPath, String recordingName, String dateTime, String deviceName,
						   DeviceInfoBase deviceInfoBase,
						   StreamHeader_V2 streamHeader, int useHeaderEntry, StreamFileIndexType startingIndexType,
						   Consumer<Integer> fileCreatedIncrementConsumer) throws IOException {
        deviceDetails = deviceInfoBase;
        // Example: directoryPath "/rec", deviceName "dev" and timestamp T give "/rec" + sep +
        // "dev_T" + sep, and recordingName becomes T so the ID file is T.qps; a recordingName
        // "run1" instead gives "/rec" + sep + "run1" + sep and run1.qps.
        if (recordingName.isEmpty()) {
            fullBaseDir = directoryPath + fileSeparator + deviceName + "_" + dateTime + fileSeparator;
            recordingName = dateTime;
        }
        else {
            fullBaseDir = directoryPath + fileSeparator + recordingName + fileSeparator;
        }
        
        setDeviceName(deviceName);

        // The boolean result is not used here; a failure shows only in the log.
        createFileStructure(fullBaseDir, recordingName);

        // Records the new directory in the device's initial configuration.
        Globals.qpsMainController.getDevice().getInitialConfig().setRecordingPath(fullBaseDir);

        // The live timeline cache stats are set up only when enabled, initialised with the
        // directory before being started.
        if (CacheStats.getInstance().getStatsTimelineCacheLive().isEnabled()) {
            CacheStats.getInstance().getStatsTimelineCacheLive().initialise(fullBaseDir);
            CacheStats.getInstance().getStatsTimelineCacheLive().start();
        }
        
        // The recording configuration is saved only when one is present.
        if(Globals.qpsMainController.getArchiveConfig().getRecordingConfiguration() != null)
        	Globals.qpsMainController.getArchiveConfig().saveRecordingConfiguration();

        // Create parallel indexedFileSets, one for each data group
        for (int i = 0; i < streamHeader.getChannelGroupCount(); i++) {
            // Each group gets its own index and data files under the same directory and base name,
            // told apart by the group index i.
            this.indexedFileSets.add(new IndexedFileSet(this.fullBaseDir, this.defaultBaseDataName, streamHeader, i,
                    startingIndexType, fileCreatedIncrementConsumer));
        }

        // Configure legacy streamFileIndex
        this.setStreamFileIndex(this.getIndexedFileSets().getFirst().getStreamFileIndex());

    }

    /**
     * Opens an exported data file in the specified directory (path)
     * @param directoryPath
     */
	public StreamFileSet(String directoryPath) throws IOException {
		// Opens an exported recording: reads the V2 header from the directory, checks the base
		// index, then creates one IndexedFileSet per index file name listed in the header; isLive
		// keeps its default of false.
		fullBaseDir = directoryPath;
		StreamHeaderBase streamHeader = new StreamHeader_V2(directoryPath);
		// Only the base index's validity is checked; an invalid one makes the constructor throw an
		// IOException with no message.
		StreamFileIndex baseFileIndex = new StreamFileIndex(defaultIndexName, directoryPath);
		if (baseFileIndex.isValid() == false) {
            throw new IOException();
        } else {
            for (int i = 0; i < streamHeader.indexFileNames.size(); i++) {
                String indexFileName = streamHeader.indexFileNames.get(i);
                // The group's base name is the index file name without its extension, e.g.
                // "grp.idx" becomes "grp".
                String indexFileNameNoExt = Utilities.filenameNoExtension(indexFileName);
                this.indexedFileSets.add(new IndexedFileSet(this.fullBaseDir, indexFileNameNoExt, streamHeader));
            }

            // Configure streamFileIndex (the first group) for legacy compatibility
            this.setStreamFileIndex(this.getIndexedFileSets().getFirst().getStreamFileIndex());
        }
	}

	/**
	 * Single-index form used by the deprecated read path; the read-only data files are opened at
	 * once.
	 */
	public StreamFileSet(boolean isLive, StreamFileIndex baseFileIndex, String[] fileNames) {
		this.isLive = isLive;
		initialise(baseFileIndex, fileNames);
	}

	/**
	 * Copies another set: fills the source's device and fixture names from its .qps file if they
	 * are missing, then copies names, directory and each group.
	 */
	public StreamFileSet(boolean isLive, StreamFileSet fileSet) {
		this.isLive = isLive;
		// Writes the names into the source set, not into this one, so the two setter calls that
		// follow pick them up.
		readFileSetIdInfo(fileSet);

		this.fullBaseDir = fileSet.fullBaseDir;

		this.setDeviceName(fileSet.getDeviceName());
		this.setFixtureName(fileSet.getFixtureName());

		int nGroups = fileSet.getIndexedFileSets().size();
		for(int i=0; i<nGroups; i++) {
			try {
				// A group whose copy throws is logged and left out, so later groups move down one
				// position and the list may end up empty.
				this.indexedFileSets.add(new IndexedFileSet(fileSet.getIndexedFileSets().get(i)));
			} catch (IOException e) {
                LOGGER.error("Failed to create StreamFileSet", e);
			}
		}

		// Throws NoSuchElementException when no group could be copied.
		this.setStreamFileIndex(this.getIndexedFileSets().getFirst().getStreamFileIndex());
	}

	/**
	 * Installs the given index as the inherited one, zeroes one count per file, and for each file
	 * name adds a directory made from the index's directory path plus the first seven characters
	 * of that name. Names shorter than seven characters throw StringIndexOutOfBoundsException.
	 * fileBaseDir is appended to, not cleared, so openDataFilesRO pairs file i with directory i
	 * only when the list was empty before.
	 */
	private void initialise(StreamFileIndex baseFileIndex, String[] fileNames) {
		this.streamFileIndex = baseFileIndex;
		int numFiles = fileNames.length;
		currentFileDataCount = new int[numFiles];
		currentIndexRecord = null;
		// This local shadows the field; the field fullBaseDir is left unchanged.
		String fullBaseDir = this.streamFileIndex.directoryPath;
		for (int i = 0; i < numFiles; i++) {
			currentFileDataCount[i] = 0;
			String xFileBaseDir = fileNames[i].substring(0, 7);
			fileBaseDir.add(fullBaseDir + xFileBaseDir + fileSeparator);
		}
		openDataFilesRO(fileNames);
	}

	public boolean isLive() {
		return isLive;
	}

	/**
	 *
	 * @param noExtension will be the filename, including underscores, without any extension
	 */
	private boolean createFileStructure(String fullBaseDir, String noExtension) {
    	// mkdirs returns false when the directory already exists, so the result can be false even
    	// when every file below is created.
    	File dir = new File(fullBaseDir);
    	boolean fileIOSuccess = dir.mkdirs();
    	File notes = new File(fullBaseDir + "notes.txt");
    	File triggers = new File(fullBaseDir + "triggers.txt");
    	
    	// The ID file is named after noExtension with a .qps extension.
    	File fileSetId = new File(fullBaseDir + noExtension + ".qps");
    	
    	File windowProperties = new File(fullBaseDir, "window.properties");
        File traceColors = new File(fullBaseDir, "trace-colors.properties");

    	try {
            // createNewFile leaves a file that already exists untouched and reports false, which
            // is not checked.
            fileSetId.createNewFile();
    		notes.createNewFile();
    		triggers.createNewFile();
    		windowProperties.createNewFile();
    		traceColors.createNewFile();
    		// The configuration file is created in the directory before it is loaded.
    		Configuration.getInstance().createNewFile(fullBaseDir);
    		Configuration.getInstance().loadConfig();
    		
    		// Writes the device ID info into the .qps file; needs deviceDetails to be non-null.
    		deviceDetails.writeFileSetIdInfo(fileSetId);
    		
		} 
    	catch (IOException e) {
			fileIOSuccess = false;
            LOGGER.error("Failed to create stream file structure", e);
		}
    	return fileIOSuccess;
	}
	
	/**
	 * Does nothing when the source already has a device name. Otherwise it locates the archive
	 * file named by QPSFile.archiveName in the source directory, adding a separator when the path
	 * lacks one, and reads three lines: an ID line that is skipped, the device line and the
	 * fixture line. A read failure is only logged and leaves the names as they were.
	 */
	private void readFileSetIdInfo(StreamFileSet fileSet) {
    	
    	if(fileSet.getDeviceName() == null) {
    		String archiveName = QPSFile.archiveName(fileSet.fullBaseDir);
    		String fullFilePath = fileSet.fullBaseDir;
    		if(!fullFilePath.endsWith(fileSeparator))
    			fullFilePath += fileSeparator;
    		fullFilePath += archiveName;
    		File fileSetIdFile = new File(fullFilePath);
    		
    		BufferedReader reader;
			try {
				reader = new BufferedReader(new FileReader(fileSetIdFile));
				// First line is the ID string, which is skipped
				reader.readLine();
				// Missing lines come back as null, which the checks below handle.
				String deviceNameString = reader.readLine();
				String fixtureNameString = reader.readLine();
				reader.close();
				if(deviceNameString != null) {
					// The device name is the text after the first underscore, e.g. "ab_cd" gives
					// "cd"; with no underscore indexOf returns -1, pos is 0 and the whole line is
					// kept.
					int pos = deviceNameString.indexOf("_") + 1;
					fileSet.setDeviceName(deviceNameString.substring(pos));
				}
				else
					fileSet.setDeviceName(deviceNameString);
				// A missing fixture line becomes an empty name rather than null.
				if(fixtureNameString != null)
					fileSet.setFixtureName(fixtureNameString);
				else
					fileSet.setFixtureName("");
			} 
			catch (IOException e) {
                LOGGER.error("Failed to read file set ID info", e);
			}
    		
    	}
	}
	
	/**
	 * Clears the inherited inFiles and reopens them read-only, one per existing file name; the
	 * index header's sample period is narrowed to int for each file. Missing files are skipped
	 * without a log, so after a gap the position of a file in inFiles no longer matches its
	 * position in fileNames.
	 */
	public void openDataFilesRO(String[] fileNames) {
		inFiles.clear();
		long dt_nS = streamFileIndex.header.getSamplePeriod_nS();
        for (int i = 0; i < fileNames.length; i++) {
            String fileName = fileNames[i];
            try {
                // Directory i of fileBaseDir is paired with name i, so fileBaseDir must hold at
                // least as many entries as fileNames.
                File dataFile = new File(Paths.get(fileBaseDir.get(i), fileName).toString());
                if (dataFile.exists()) {
                    DataInFileBase dataInFile = DataInFileFactory.newDataInFile(this, i, fileBaseDir.get(i),
                            fileName, (int)dt_nS);
                    dataInFile.open();
                    this.inFiles.add(dataInFile);
                }
            } catch (FileNotFoundException e) {
                LOGGER.error("Failed to open data file read-only: " + fileName, e);
            }
        }
	}
	
	/**
	 * Closes the open read-only files of every group first, then those in the inherited list; the
	 * lists themselves keep their entries.
	 */
	public void closeDataFilesRO() {
		for(IndexedFileSet iFileSet : indexedFileSets) {
			for(DataInFileBase iFile : iFileSet.inFiles) {
				if(iFile.isOpen)
					iFile.closeRO();
			}
		}
		for(DataInFileBase inFile : inFiles) {
			if(inFile.isOpen)
				inFile.closeRO();
		}
	}
	
	/**
	 * Deprecated: copies numElements values from startIdx of the buffer's typed array into a new
	 * byte buffer and writes it to output file fileIdx. Returns the byte count asked for, even
	 * when the write fails and is only logged.
	 */
	@Deprecated
	private long writeToFile(int fileIdx, int startIdx, int numElements, SourceDataBuffer dataBuffer) {
		ChannelInfoRecord cir = dataBuffer.getChanelDefinition(); 
		ChannelDataType channelDataType = cir.getChannelDataType();
		int dataByteLength = channelDataType.dataSizeBytes(); 
		// Example: 100 short values at 2 bytes each give 200 bytes.
		int byteLength = numElements * dataByteLength;  
		try {
			// A new ByteBuffer is big-endian, so every typed view below writes values in
			// big-endian order.
			ByteBuffer fileWriteByteBuffer = ByteBuffer.allocate(byteLength);
			if(channelDataType.isByte()) {
				fileWriteByteBuffer.put(dataBuffer.getDataByte(), startIdx, numElements);
			}
			else if(channelDataType.isShort()) {
				fileWriteByteBuffer.asShortBuffer().put(dataBuffer.getDataShort(), startIdx, numElements);
			}
			else if(channelDataType.isInt()) {
				fileWriteByteBuffer.asIntBuffer().put(dataBuffer.getDataInt(), startIdx, numElements);
			}
			else if(channelDataType.isLong()) {
				fileWriteByteBuffer.asLongBuffer().put(dataBuffer.getDataLong(), startIdx, numElements);
			}
			else if(channelDataType.isFloat()) {
				fileWriteByteBuffer.asFloatBuffer().put(dataBuffer.getDataFloat(), startIdx, numElements);
			}
			else if(channelDataType.isDouble()) {
				fileWriteByteBuffer.asDoubleBuffer().put(dataBuffer.getDataDouble(), startIdx, numElements);
			}
			// The typed views write without moving the byte buffer's position; rewinding sets
			// position 0 and the write sends all byteLength bytes, zeros if no type matched.
			fileWriteByteBuffer.rewind();
			outFiles.get(fileIdx).write(fileWriteByteBuffer);
		} 
		catch (IOException|NullPointerException e) {
            LOGGER.error("Failed to write to file index {}", fileIdx, e);

		}
		return byteLength;
	}



	/**
	 * Write a list of data buffers to the output files and update the current index record.
	 *
	 * @param dataList list of #SourceDataBuffer for write to disk
	 */
	@Deprecated
	public long writeDataList(SourceDataBufferList dataList) {
		// Deprecated single-index write: buffer i goes to output file i, and the current index
		// record grows by the first buffer's valid length, so every buffer in the list is expected
		// to hold that many elements. currentIndexRecord and currentFileDataCount must be set
		// before this is called.
		long retVal = 0;
		SourceDataBuffer firstSDB = dataList.getSourceDataBuffer(0); 
		if((currentFileDataCount[0] + firstSDB.getValidDataElementLen()) >= Long.MAX_VALUE) {
			int splitFirst = (int) (Long.MAX_VALUE - currentFileDataCount[0]);
			int secondLen = firstSDB.getValidDataElementLen() - splitFirst; 
			for(int i = 0; i < dataList.size(); i++) {
				SourceDataBuffer sdb = dataList.getSourceDataBuffer(i);
				retVal += writeToFile(i, 0, splitFirst, sdb);
			}
			currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + splitFirst);
			currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + splitFirst);
			long endingRecordNo = currentIndexRecord.fileIndexRecord.getLastRecNo();
            getStreamFileIndex().closeIndexRecord(currentIndexRecord);
			currentIndexRecord = null;
			String[] fileNames = new String[dataList.size()];
			for(int i = 0; i < dataList.size(); i++) {
				openNextOutFile(i);
				fileNames[i] = outFiles.get(i).fileName();
				currentFileDataCount[i] = 0;
			}
			currentIndexRecord = getStreamFileIndex().getNewIndexRecord(fileNames, endingRecordNo + 1);
			for(int i = 0; i < dataList.size(); i++) {
				SourceDataBuffer sdb = dataList.getSourceDataBuffer(i);
				retVal += writeToFile(i, splitFirst, secondLen, sdb);
				currentFileDataCount[i] += secondLen;
			}			
			currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + secondLen);
			currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + secondLen);
		}
		else {
			// Normal case: each whole buffer is written from index 0 and its file count advances
			// by its valid length.
			for(int i = 0; i < dataList.size(); i++) {
				SourceDataBuffer sdb = dataList.getSourceDataBuffer(i);
				retVal += writeToFile(i, 0, sdb.getValidDataElementLen(), sdb);
				currentFileDataCount[i] += sdb.getValidDataElementLen();
			}
			// The record's last record number and record count both move by the same amount, e.g.
			// a record with last number 999 and 1000 records becomes 1499 and 1500 after 500
			// elements.
			currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + firstSDB.getValidDataElementLen());
			currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + firstSDB.getValidDataElementLen());
		}
		return retVal;
	}


	/**
	 * Writes each group's buffer list through that group's IndexedFileSet, matching group i with
	 * outer buffer list i, and returns the sum of the bytes they report. Sparse groups and lists
	 * without data are skipped.
	 */
	public long writeDataList(SourceDataGroupList dataBufferGroupList) {

        long retVal = 0;

        // Write data to the disk per data stream type (e.g. highSpeed vs lowSpeed)
        for (int i = 0; i < this.indexedFileSets.size(); i++) {
            IndexedFileSet indexedFileSet = this.indexedFileSets.get(i);
            // Sparse data sets are skipped here
            boolean isSparseDataSet = indexedFileSet.isSparseDataSet();
            if (!isSparseDataSet) {
                try {
                    // If there are fewer buffer lists than groups, the exception is logged and the
                    // loop goes on, so the remaining groups are each logged and skipped the same
                    // way.
                    SourceDataBufferList sdbList = dataBufferGroupList.getOuterGroupBufferList()[i];
                    if(sdbList.hasData())
                        retVal += indexedFileSet.writeDataList(sdbList);
                } catch (ArrayIndexOutOfBoundsException exception) {
                    LOGGER.error("Array index exception when writing data list", exception);
                }
            }
        }

		return retVal;
	}
	
	@Deprecated
	private void closeOutFile(int fileIdx) {
		outFiles.get(fileIdx).closeRW();
	}

	/**
	 * Rolls output file fileIdx over to its next file: close it, step its file number, reopen it;
	 * if reopening fails it is logged and the file stays closed.
	 */
	@Deprecated
	private void openNextOutFile(int fileIdx) {
		try {
			closeOutFile(fileIdx);
			outFiles.get(fileIdx).incFileNumber();
			outFiles.get(fileIdx).open();
		} catch (FileNotFoundException e) {
            LOGGER.error("Failed to open next output file for index " + fileIdx, e);
		}
	}

	@Deprecated
	private void _closeOutFile(int fileIdx) {
		closeOutFile(fileIdx);
	}
	
	/**
	 * Closes in order: inherited output files, open group output files, all read-only files, then
	 * for each group its open index record and its index, and last the inherited record and index.
	 * A failure in one group's index close is logged and the next group is still handled.
	 */
	public void shutdown() {
		int i;
		for(i = 0; i < this.outFiles.size(); i++)
			_closeOutFile(i);
		for (IndexedFileSet ifs : this.indexedFileSets) {
		    for (DataInFileBase outFile : ifs.outFiles) {
                if(outFile.isOpen)
                    outFile.closeRW();
            }
        }
		closeDataFilesRO();
		for (IndexedFileSet ifs : this.indexedFileSets) {
            // Group records are closed through the group's own index.
            if (ifs.currentIndexRecord != null)
                ifs.getStreamFileIndex().closeIndexRecord(ifs.currentIndexRecord);
            ifs.currentIndexRecord = null;
            try {
                if (ifs.getStreamFileIndex() != null) {
                    if (ifs.getStreamFileIndex().isOpen())
                        ifs.getStreamFileIndex().close();
                    // Clearing the reference is skipped if close throws.
                    ifs.setStreamFileIndex(null);
                }
            }
            catch (Exception e) {
                LOGGER.error("Error during stream file set shutdown", e);
            }
        }
		// In every constructor but the single-index one the inherited index is the first group's
		// index object, so whether it is closed a second time rests on the isOpen check below.
		if (currentIndexRecord != null)
			getStreamFileIndex().closeIndexRecord(currentIndexRecord);
		currentIndexRecord = null;
		if (getStreamFileIndex() != null) {
			try {
				if (getStreamFileIndex().isOpen()) {
					getStreamFileIndex().close();
				}
				setStreamFileIndex(null);
			} catch (IOException e) {
                LOGGER.error("Error during stream file set shutdown", e);
			}
		}
	}

	/**
	 * Deprecated: reads numElements values for one channel from read-only file fileIdx, starting
	 * at record startRecNo, into dataBuffer. Any exception, including one from the buffer, is
	 * logged and leaves the buffer partly updated.
	 */
	@Deprecated
	private void readFromFile(int fileIdx, long startRecNo, int numElements, SourceDataBuffer dataBuffer) {
		ChannelInfoRecord cir = dataBuffer.getChanelDefinition(); 
		ChannelDataType channelDataType = cir.getChannelDataType();
		int dataByteLength = channelDataType.dataSizeBytes();
		// A size of -1 means the channel type is not set; the type is then taken from the data
		// format version for the channel's group and stored back into the channel record.
		if(dataByteLength == -1) {
			ChannelDataType dataType = DataStorage.getInstance().getDataFormatVersion().dataTypeFromGroup(cir.getGroup());  
			dataByteLength = dataType.dataSizeBytes();
			cir.setChannelDataType(dataType);
			channelDataType = dataType;
		}
		try {
            startRecNo = Utilities.clampToZero(startRecNo);
			// Byte offset is record number times element size, e.g. record 1000 of 4-byte ints
			// starts at byte 4000; negative starts are clamped to zero first.
			long startRecordByteNo = startRecNo * dataByteLength;
			// An index beyond the opened files leaves the buffer unchanged.
			if(fileIdx >= inFiles.size()) {
            	LOGGER.debug("readFromFile() - invalid file index: {}", fileIdx);
				return;
			}
			inFiles.get(fileIdx).position(startRecordByteNo);
			int limit = numElements * dataByteLength;
			ByteBuffer bBuffer = ByteBuffer.allocate(limit);
			// A single read call may return fewer bytes than asked, and -1 at end of file.
			int bytesRead = inFiles.get(fileIdx).read(bBuffer);			
			bBuffer.rewind();
			if(bytesRead <= 0) {
            	LOGGER.debug("readFromFile() - the number of bytes read <= 0");
			}
			// Integer division drops a trailing partial element, e.g. 11 bytes of shorts give 5
			// elements.
			int numElementsRead = bytesRead / dataByteLength;
			dataBuffer.setDiskReadByteCount(bytesRead);
			dataBuffer.setValidDataElementLen(numElementsRead);
			if(channelDataType.isByte()) {
				// The arrays are sized to the buffer's full element count, so entries beyond
				// numElementsRead stay zero.
				byte[] bArray = new byte[dataBuffer.getNumberElements()];
				bBuffer.get(bArray, 0, numElementsRead);
				dataBuffer.setData(bArray, 0, numElementsRead);
			}
			else if(channelDataType.isShort()) {
				short[] sArray = new short[dataBuffer.getNumberElements()];				
				bBuffer.asShortBuffer().get(sArray, 0, numElementsRead);
				dataBuffer.setData(sArray, 0, numElementsRead);
			}
			else if(channelDataType.isInt()) {
				int[] iArray = new int[dataBuffer.getNumberElements()];
				bBuffer.asIntBuffer().get(iArray, 0, numElementsRead);
				dataBuffer.setData(iArray, 0, numElementsRead);
			}
			else if(channelDataType.isLong()) {
				long[] lArray = new long[dataBuffer.getNumberElements()];				
				bBuffer.asLongBuffer().get(lArray, 0, numElementsRead);
				dataBuffer.setData(lArray, 0, numElementsRead);
			}
			else if(channelDataType.isFloat()) {
				float[] fArray = new float[dataBuffer.getNumberElements()];				
				bBuffer.asFloatBuffer().get(fArray, 0, numElementsRead);
				dataBuffer.setData(fArray, 0, numElementsRead);
			}
			else if(channelDataType.isDouble()) {
				double[] dArray = new double[dataBuffer.getNumberElements()];
				bBuffer.asDoubleBuffer().get(dArray, 0, numElementsRead);
				dataBuffer.setData(dArray, 0, numElementsRead);
			}
		} catch (Exception e) {
            LOGGER.error("Failed to read from file index {}", fileIdx, e);
		}
	}

	@Deprecated
	private void readData(int fileIdx, SourceDataBuffer dataBuffer) {
		readFromFile(fileIdx, dataBuffer.getStartRecNumber(), dataBuffer.getValidDataElementLen(), dataBuffer);
	}

	@Deprecated
	public void readDataList(SourceDataBufferList dataList) {
		// Reads buffer i from read-only file i, one after another when simple file IO is enabled,
		// otherwise as one task per non-null buffer on the common pool. All tasks are awaited
		// before returning, and a failed or interrupted wait is logged while the remaining futures
		// are still awaited.
		List<CompletableFuture<Void>> readFutures = new ArrayList<>();
		if (DebugUtil.isEnableSimpleFileIO()) {
			for (int i = 0; i < dataList.size(); i++) {
				SourceDataBuffer sdb = dataList.getSourceDataBuffer(i);
				if (sdb != null)
					readData(i, sdb);
			}
		} else {
			for (int i = 0; i < dataList.size(); i++) {
				SourceDataBuffer sdb = dataList.getSourceDataBuffer(i);
				if (sdb != null) {
					// The lambda needs an effectively final copy of the loop index.
					int localIdx = i;
					CompletableFuture<Void> future = CompletableFuture.runAsync(() -> readData(localIdx, sdb));
					readFutures.add(future);
				}
			}
			for (CompletableFuture<Void> future : readFutures) {
				try {
					future.get();
				} catch (InterruptedException | ExecutionException e) {
                    LOGGER.error("Error during asynchronous data read", e);
				}
			}
		}		
	}

	/**
	 * Builds a buffer list for the channels and range, assigns channel record i to buffer i, and
	 * reads it in place; read failures are only logged, so the list is returned either way.
	 */
	public SourceDataBufferList readData(ArrayList<ChannelInfoRecord> requestedChannels, long start, int len) {
		SourceDataBufferList dataList = new SourceDataBufferList(requestedChannels, start, len);
		for (int i = 0; i < dataList.bufferList.size(); i++) {
			SourceDataBuffer sdb = dataList.bufferList.get(i);
			ChannelInfoRecord cir = requestedChannels.get(i);
			sdb.setChanelDefinition(cir);
		}
		readDataList(dataList);
		return dataList;
	}
	
	/**
	 * Exports the record range in saveDataStruct.rangeList from the inherited index's directory
	 * into the selected directory. The range's first file set is copied from firstSkip records on,
	 * middle sets whole, and the last set up to lastWriteLen records; a single set is copied from
	 * firstSkip for lastWriteLen minus firstSkip records. Side files follow only when every copy
	 * succeeded.
	 */
	public boolean constrainedCopy(SaveDataStruct saveDataStruct, boolean saveAdditionalFiles) {
		
		SaveDataStruct localSaveDataStruct = saveDataStruct;
		boolean retVal = true;
		
		String path = localSaveDataStruct.selectedDirectory.getPath();
		if(!path.endsWith(fileSeparator))
			path += fileSeparator;
		localSaveDataStruct.dstBaseDir = path;

		localSaveDataStruct.dstDataPath = path + defaultDataDirName;
		File dst = new File(localSaveDataStruct.dstDataPath);
		// mkdir returns false when the data subdirectory already exists, which makes retVal false
		// so every copy below is skipped and the export reports failure.
		retVal = dst.mkdir();
		localSaveDataStruct.dstDataPath += fileSeparator;

		localSaveDataStruct.srcBaseDir = getStreamFileIndex().directoryPath;
		localSaveDataStruct.srcDataPath = getStreamFileIndex().directoryPath + defaultDataDirName + fileSeparator;
		// Records to skip in the first file set, e.g. a set starting at record 1000 with the
		// earliest wanted record at 1200 gives 200.
		long firstSkip = localSaveDataStruct.rangeList.getFindEarliest()
						 - localSaveDataStruct.rangeList.get(0).fileIndexRecord.getFirstRecNo();
		// Records wanted from the last file set, e.g. a set starting at 5000 with the latest
		// wanted record at 5600 gives 600; for one set starting at 1000 with range 1200 to 1600,
		// skip 200 and copy 400.
		long lastWriteLen = localSaveDataStruct.rangeList.getFindLatest()
						 - localSaveDataStruct.rangeList.get(localSaveDataStruct.rangeList.size() - 1).fileIndexRecord.getFirstRecNo();
		int filesPerSet = localSaveDataStruct.rangeList.get(0).getFileNameStrs().length;
		int fileSets = localSaveDataStruct.rangeList.size();
		int extraFiles = 4;
		// Progress total is files per set times the number of sets, plus four.
		saveDataStruct.setNumberOfFiles((fileSets * filesPerSet) + extraFiles); 
		saveDataStruct.setFileCount(0);			
		int groupId = streamFileIndex.getGroupId();
		if(localSaveDataStruct.rangeList.size() == 1) {
			localSaveDataStruct.fileSetIndex = 0;
			retVal = retVal && copyDataFileSet(firstSkip, lastWriteLen - firstSkip, 0, groupId, localSaveDataStruct); 
		}	
		else {
			localSaveDataStruct.fileSetIndex = 0;
			// A write length of -1 copies the first set from the skip offset to the end of each
			// file.
			retVal = retVal && copyDataFileSet(firstSkip, -1, 0, groupId, localSaveDataStruct);
			int i = 1;
			// Middle sets are copied whole; the loop stops at the first failure.
			while(i < localSaveDataStruct.rangeList.size() - 1) {
				if(retVal) {
					localSaveDataStruct.fileSetIndex = i;
					retVal = retVal && copyDataFileSet(localSaveDataStruct, 0, groupId);
					i++;
				}
				else
					break;
			}
			localSaveDataStruct.fileSetIndex = localSaveDataStruct.rangeList.size() - 1;
			retVal = retVal && copyDataFileSet(0, lastWriteLen, localSaveDataStruct.rangeList.size() - 1, groupId, localSaveDataStruct); 		
		}
		// Annotations limited to the saved range are written when present; their result does not
		// change the return value.
		if(retVal && saveAdditionalFiles) {
			if (saveDataStruct.annotations != null) {
				Annotations annoSave = new Annotations(saveDataStruct.annotations,
						saveDataStruct.getRangeStart(), saveDataStruct.getRangeEnd());
				annoSave.saveToFile(path + "annotations.xml");
			}
			retVal = retVal && saveAncilFiles(saveDataStruct, path);
		}
		return retVal;
	}	
	
	/**
	 * Copies notes, triggers, conf.xml and the two property files when each exists, counting each
	 * one, then copies the source's archive file under the recording name, or creates an empty
	 * file of that name when archiveName returns null. Once a copy fails, the later copies are
	 * skipped but still counted.
	 */
	private boolean saveAncilFiles(SaveDataStruct saveDataStruct, String path) {
		SaveDataStruct localSaveDataStruct = saveDataStruct; 
		boolean retVal = true;
		File notes = new File(localSaveDataStruct.srcBaseDir + "notes.txt");
		File triggers = new File(localSaveDataStruct.srcBaseDir + "triggers.txt");
		File conf = new File(localSaveDataStruct.srcBaseDir + "conf.xml");
		File windowProperties = new File(localSaveDataStruct.srcBaseDir, "window.properties");
		File colorProperties = new File(localSaveDataStruct.srcBaseDir, "trace-colors.properties");
		File annotationsFile = new File(localSaveDataStruct.srcBaseDir + "annotations.xml");
		if(notes.exists()) {
			saveDataStruct.setCurrentDestFileName("notes.txt");
			saveDataStruct.incrementFileCount();
			File dest = new File(path + "notes.txt");
			retVal = retVal && copyFile(notes, dest);
		}
		if(triggers.exists()) {
			saveDataStruct.setCurrentDestFileName("triggers.txt");
			saveDataStruct.incrementFileCount();
			File dest = new File(path + "triggers.txt");
			retVal = retVal && copyFile(triggers, dest);
		}
		if(conf.exists()) {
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
        String archiveName = QPSFile.archiveName(localSaveDataStruct.srcBaseDir);
		if(archiveName != null) {
			File recording = new File(localSaveDataStruct.srcBaseDir + archiveName);
			saveDataStruct.setCurrentDestFileName(localSaveDataStruct.recordingName);
			saveDataStruct.incrementFileCount();
			File dest = new File(path + localSaveDataStruct.recordingName);
			retVal = retVal && copyFile(recording, dest);
		}
		else {
			saveDataStruct.setCurrentDestFileName(localSaveDataStruct.recordingName);
			saveDataStruct.incrementFileCount();
			File dest = new File(path + localSaveDataStruct.recordingName);
			try {
				dest.createNewFile();
			} catch (IOException e) {
                LOGGER.error("Failed to create ancillary file: " + dest.getAbsolutePath(), e);
				retVal = false;
			}
		}
		return retVal;
	}
	
	/**
	 * Copies part of one data file: from record skip for writeLen records, or to the end when
	 * writeLen is -1, converting records to bytes with the element size of the channel picked by
	 * fileIndex and groupId. Progress is reset to 0 first, and any IOException is logged and gives
	 * false.
	 */
	private boolean copyDataFile(long skip, long writeLen, int fileIndex, int groupId, 
			String srcFullPath, String dstFullPath, IntegerProperty fileCopyPercent) {
		boolean retVal = false;
		try {
			fileCopyPercent.set(0);
			RandomAccessFile raSrc = new RandomAccessFile(srcFullPath, "r");
			FileChannel fcSrc = raSrc.getChannel();
			long fileSize = raSrc.length();
			// Opening with "rw" does not truncate an existing destination; writing starts at its
			// first byte.
			RandomAccessFile raDst = new RandomAccessFile(dstFullPath, "rw");
			FileChannel fcDst = raDst.getChannel();
			ChannelInfoRecord cir = channelInfoRecord(fileIndex, groupId);
			int dataSize = cir.getChannelDataType().dataSizeBytes();
			if(writeLen == -1)
				writeLen = Long.MAX_VALUE;
			else
				writeLen *= dataSize;
			long n;
			// Copy in segments of about 1% of the file (at least 4096 bytes) to report progress
			long segment = fileSize / 100;
			if(segment < 4096)
				segment = 4096;
			long start = skip * dataSize;
			// The loop copies from the skip offset up to writeLen bytes or to the end of the source
			// file; progress is the offset reached as a percent of the file size.
			long remaining = writeLen;
			// transferTo returning 0 at the end of the source ends the loop; progress counts from
			// byte 0 of the source, so with a skip it starts above 0, e.g. at 50 when the skip
			// reaches half the file.
			while(remaining > 0 && (n = fcSrc.transferTo(start, Math.min(segment, remaining), fcDst)) > 0) {
				start += n;
				remaining -= n;
				fileCopyPercent.set((int)((double)(start * 100) / (double)fileSize));
			}
			fcSrc.close();
			raSrc.close();
			fcDst.close();
			raDst.close();
			retVal = true;
		} catch (IOException e) {
            LOGGER.error("Failed to copy data file from {} to {}", srcFullPath, dstFullPath, e);
		}
		return retVal;
	}
	
	/**
	 * Returns the text before the first underscore, e.g. "grp_7" gives "grp"; a name without an
	 * underscore makes substring throw StringIndexOutOfBoundsException.
	 */
	private String getDefaultSubDir(String s) {
		int pos = s.indexOf("_");
		return s.substring(0, pos);				
	}
	
	/**
	 * Copies every data file of one set with the same skip and length into its own subdirectory
	 * under the destination. The set is picked by saveDataStruct.fileSetIndex, which
	 * constrainedCopy sets to the same value as fileSetIndex, and null names are skipped without
	 * being counted.
	 */
	private boolean copyDataFileSet(long skip, long writeLen, int fileSetIndex, int groupId, SaveDataStruct saveDataStruct) {
		//Multiple source dirs
		boolean retVal = true;
		InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);
		String srcBaseDir = saveDataStruct.srcBaseDir;
		String dstBaseDir = saveDataStruct.dstBaseDir;
		String dataFileNameStrings[] = iir.getStreamDataFileNameStrs();
		int numberDataFiles = dataFileNameStrings.length;
		for (int i = 0; i < numberDataFiles; i++) {
			int fileIndex = i;
			String s = dataFileNameStrings[i];
			if(s != null) {
				String subDir = getDefaultSubDir(s);
				saveDataStruct.setCurrentDestFileName(subDir + "/" + s);
				saveDataStruct.incrementFileCount();
				// The destination subdirectory is created here if it does not exist.
				String srcPath = srcBaseDir + subDir + "/";
				String dstPath = dstBaseDir + subDir + "/";
				new File(dstPath).mkdirs();
				retVal = retVal && copyDataFile(skip, writeLen, fileIndex, groupId, srcPath + s, dstPath + s, saveDataStruct.fileCopyPercent);
			}
		}
		return retVal;		
	}
	
	/**
	 * Copies every data file of the selected set whole (skip 0, write length -1); each name,
	 * including null, is counted, and a null name gets no subdirectory.
	 */
	private boolean copyDataFileSet(SaveDataStruct saveDataStruct, int fileSetIndex, int groupId) {
		//Single source dir
		boolean retVal = true;
		InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);
		long skip = 0;
		long writeLen = -1;
		// These are base paths; like the other overload, each file's own subdirectory is added.
		String srcPath = saveDataStruct.srcBaseDir;
		String dstPath = saveDataStruct.dstBaseDir;

		String dataFileNameStrings[] = iir.getStreamDataFileNameStrs();
		int numberDataFiles = dataFileNameStrings.length;
		for (int i = 0; i < numberDataFiles; i++) {
			int fileIndex = i;
			String s = dataFileNameStrings[i];
			saveDataStruct.setCurrentDestFileName(s);
			saveDataStruct.incrementFileCount();
			String subDir = (s != null) ? getDefaultSubDir(s) + "/" : "";
			new File(dstPath + subDir).mkdirs();
			retVal = retVal && copyDataFile(skip, writeLen, fileIndex, groupId, srcPath + subDir + s, dstPath + subDir + s, saveDataStruct.fileCopyPercent);
		}
		return retVal;		
	}
	
	public void addToInFiles(DataInFileBase diFB) {
		inFiles.add(diFB);
	}

	/**
	 * Counts opened read-only files in the inherited list only, so files skipped for not existing
	 * are not counted.
	 */
	public int getChannelCount() {
		return inFiles.size();
	}

	/**
	 * Closes the open index record of every group, then, if any group is sparse (the last one when
	 * several are), overwrites that group's metadata record count, first and last record numbers
	 * with those of the first group and writes the metadata.
	 */
	public void flush() {

	    IndexedFileSet sparseIndexedFileSet = null;

	    for (IndexedFileSet indexedFileSet : indexedFileSets) {

	        if (indexedFileSet.currentIndexRecord != null) {
	            indexedFileSet.closeIndexRecord();
            }

	        if (indexedFileSet.isSparseDataSet()) {
	            sparseIndexedFileSet = indexedFileSet;
            }

        }

        // If there is a sparse data set, copy the record range of the first group into its metadata file
        if (sparseIndexedFileSet != null) {

            // Point at the first file
            IndexedFileSet indexedFileSet0 = this.indexedFileSets.getFirst();
            StreamFileIndex streamFileIndex0 = indexedFileSet0.getStreamFileIndex();
            RecordingMetaData recordingMetaData0 = streamFileIndex0.getRecordingMetaData();

            // Now dig out the values we need
            long numberRecords = recordingMetaData0.numberRecords;
            long firstRecordNumber = recordingMetaData0.firstRecordNumber;
            long lastRecordNumber = recordingMetaData0.lastRecordNumber;

            // Now write them into the sparse data set metadata file (doing nothing else)
            StreamFileIndex sparseStreamFileIndex = sparseIndexedFileSet.getStreamFileIndex();
            RecordingMetaData sparseRecordingMetaData = sparseStreamFileIndex.getRecordingMetaData();

            sparseRecordingMetaData.numberRecords = numberRecords;
            sparseRecordingMetaData.firstRecordNumber = firstRecordNumber;
            sparseRecordingMetaData.lastRecordNumber = lastRecordNumber;

            // Only these three values are changed before writing; the sparse group's other
            // metadata fields are written as they are.
            sparseRecordingMetaData.write();

        }
	}

    public List<IndexedFileSet> getIndexedFileSets() {
        return indexedFileSets;
    }

    /**
     * Replaces the group list only; the inherited stream file index still refers to whatever it
     * was set to before.
     */
    public void setIndexedFileSets(List<IndexedFileSet> indexedFileSets) {
        this.indexedFileSets = indexedFileSets;
    }

    /**
     * Throws IndexOutOfBoundsException for a group index outside the list.
     */
    public StreamFileIndex getStreamFileIndexForGroup(int groupIdx) {
        return this.indexedFileSets.get(groupIdx).getStreamFileIndex();
    }

    public String getDeviceName() {
		return deviceName;
	}

	private void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public DeviceInfoBase getDeviceDetails() {
		return deviceDetails;
	}


	private void setFixtureName(String fixtureNameString) {
		this.fixtureNameString = fixtureNameString;
	}

	public String getFixtureName() {
		return fixtureNameString;
	}

	/**
	 * Collects the channels of all data groups by their sample period.
	 * 
	 * @return map from sample period (nS) to the channels sampled at that period
	 */
	public Map<Long, List<ChannelInfoRecord>> sampleTimeChannels() {
		// TreeMap keeps periods in ascending order, e.g. channels at 1000 nS and 250 nS give keys
		// 250 then 1000; each group's header is scanned over all its data groups.
		Map<Long, List<ChannelInfoRecord>> sampleTimeChannels = new TreeMap<>();
		for (IndexedFileSet indexedFileSet : indexedFileSets) {
            StreamHeaderBase streamHeader = indexedFileSet.getStreamHeader();
            ArrayList<StreamDataGroup_V2> dataGroups = streamHeader.getDataGroups();
            for (StreamDataGroup_V2 dataGroup : dataGroups) {
                List<ChannelInfoRecord> groupCIRs = dataGroup.getDetailsList();
                for (ChannelInfoRecord cir : groupCIRs) {
                    long dt_nS = cir.getSampleTime_nS();
                    List<ChannelInfoRecord> dtCIRs = sampleTimeChannels.get(dt_nS);
                    if (dtCIRs == null) {
                        dtCIRs = new ArrayList<>();
                        dtCIRs.add(cir);
                        sampleTimeChannels.put(dt_nS, dtCIRs);
                    } else {
                        // A channel already in its period's list, as judged by equals, is not
                        // added again, so channels found through more than one header appear once.
                        if (!dtCIRs.contains(cir))
                            dtCIRs.add(cir);
                    }
                }
            }
		}
		return sampleTimeChannels;
	}

}
