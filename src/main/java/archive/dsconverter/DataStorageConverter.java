package archive.dsconverter;

import Channels.ChannelDataType;

import FileIndex.ChannelRecord;
import FileIndex.IdxFileReader;
import FileIndex.RecordingMetaData;

import application.QPSFile;

import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.pairs.DoubleMinMax;

import dataSource.DataStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.pairs.StringPair;

/**
 * This class takes a recording in the source directory and convert it
 * in a new recording in the destination directory.
 * The idea is that the new recording conforms with the latest data storage
 * format.
 */
public class DataStorageConverter {

	private final static Logger LOGGER = LoggerFactory.getLogger(DataStorageConverter.class);

	protected String srcRecDir;
	protected String dstRecDir;
	protected double srcDSVersionNumber;
	protected double dstDSVersionNumber;
	
	protected ProgressBarTask progressTask;

	/* The next two fields specify the extent of the conversion */
	protected boolean allRecords;
	protected Range recordRange;

	protected double sparsenessThresholdPercentage = 95.0;
	
	protected String errorMsg;
		
	
	/**
	 * Constructor.
	 * 
	 * @param srcRecDir              Source recording directory
	 * @param dstRecDir              Destination recording directory
	 * @param srcDSVersionNumber     Version number of the source data storage
	 * @param dstDSVersionNumber     Version number of the destination data storage
	 * @param progressTask           Convert progress bar task
	 */
	public DataStorageConverter(String srcRecDir,
			                    String dstRecDir,
			                    double srcDSVersionNumber,
			                    double dstDSVersionNumber,
			                    boolean allRecords,
			                    Range recordRange,
			                    ProgressBarTask progressTask) {
		this.srcRecDir = srcRecDir;
		this.dstRecDir = dstRecDir;
		this.srcDSVersionNumber = srcDSVersionNumber;
		this.dstDSVersionNumber = dstDSVersionNumber;
		this.progressTask = progressTask;
		this.allRecords = allRecords;
		this.recordRange = recordRange;
	}
	
	
	/**
	 * Return the error message, should function convert() return false.
	 * 
	 * @return error message
	 */
	public String getErrorMsg() {
		return errorMsg;
	}
	
	
	/**
	 * Convert the source recording to the destination directory.
	 * 
	 * @return true if no errors arise during the conversion.
	 */
	public boolean convert() {
		boolean ok;
		
		DataFilesProperties dataFilesProperties = dataFilesProperties();
		if (!"OK".equals(errorMsg)) {
			return false;
		}
	
		// The number of files to be processed is twice the number of data files
		// found in the source directory.
		int numberDataFiles = dataFilesProperties.numberDataFiles();
		// Each data file is counted twice, presumably once while its properties are determined and
		// once while it is converted. Only a SingleRecProgressBarTask is given this total; other
		// task types are left unchanged.
		int numberFilesToProcess = 2 * numberDataFiles;
		if (progressTask != null && progressTask instanceof SingleRecProgressBarTask) {
			progressTask.setNumberFilesToProcess(numberFilesToProcess);
		}

		/* Determine the properties (data type, min and max values) of each data file */
		ok = dataFilesProperties.determineProperties();
		if (!ok) {
			errorMsg = "Error determining the data file properties";
			return false;
		}

		List<DataFileProperties> dataFiles = dataFilesProperties.getDataFiles();
		for (DataFileProperties dataFileProperties : dataFiles) {
			
			ChannelDataType dstDataType;
			
			/* Determine the data type of the data file's destination */
			if (dataFileProperties.isDigital) {
				dstDataType = ChannelDataType.makeByte();
			} else if (dataFileProperties.srcStorageType.isSparse()) {
				dstDataType = ChannelDataType.makeDouble();
			} else {
				dstDataType = dataFileProperties.dataTypeFromMinMaxValues(); 
			}
			dataFileProperties.setDstDataType(dstDataType);

			/* Determine the storage type of the data file's destination */
			StorageType dstStorageType = StorageType.DENSE;
			if (dataFileProperties.srcStorageType.isDense()) {
				com.elsano.qc.files.DataFileProperties fileProperties = dataFileProperties.fileProperties;
				// The sparseness percentage comes from the properties filled in by
				// determineProperties(), so this loop must run after that call succeeds.
				if (fileProperties.getSparsenessPercentage() > sparsenessThresholdPercentage) {
					dstStorageType = StorageType.SPARSE;
				}
			} else {
				dstStorageType = StorageType.SPARSE;
			}
			dataFileProperties.setDstStorageType(dstStorageType);
		}

		/* Create the destination directory */
		File dstDir = new File(dstRecDir);
		// An existing destination directory is reused as it is. Files already in it are not
		// cleared.
		if (!dstDir.exists()) {
			ok = dstDir.mkdir();
			if (!ok) {
				errorMsg = "Error creating destination directory: " + dstDir.getAbsolutePath();
				return false;
			}
		}

		/* Create the destination data directories */
		for (DataFileProperties dataFileProperties : dataFiles) {
			String dataDirName = dataFileProperties.dataDirName();
			String dstPath = dstRecDir + File.separator + dataDirName;
			File dstDataDir = new File(dstPath);
			if (!dstDataDir.exists()) {
				ok = dstDataDir.mkdir();
				if (!ok) {
					errorMsg = "Error creating destination data directory: " + dstDataDir.getAbsolutePath();
					return false;
				}
			}			
		}

		/* Convert all the data files */
		ok = convertDataFiles(dataFilesProperties);
		if (!ok) {
			return false;
		}

		/* Copy the non data files */
		ok = copyNonDataFiles();
		if (!ok) {
			return false;
		}
		
		/* Convert the index files */
		ok = updateIdxFiles(dataFilesProperties);
		if (!ok) {
			return false;
		}
		
		/* Update the QPS file */
		ok = updateQPSFile();
		if (!ok) {
			return false;
		}

		return true;
	}


	/**
	 * Return the DataFileProperties for all the files that need to be converted.
	 * 
	 * @return DataFileProperties instance
	 */
	private DataFilesProperties dataFilesProperties() {
		DataFilesProperties dataFilesProperties;
		
		// This is an exact floating-point comparison. Only a version of exactly 1.0 takes the v1
		// path; every other value is treated as v2.
		if (srcDSVersionNumber == 1.0) {
			dataFilesProperties = dataFilesProperties_v1();
		} else {
			dataFilesProperties = dataFilesProperties_v2();
		}
		
		return dataFilesProperties;
	}
	
	
	/**
	 * Return the DataFileProperties instance for all the data files to be converted because
	 * the source recording was generated with version 1 of the data storage.  These are
	 * data000 and data101.
	 * 
	 * @return a DataFileProperties instance.  Return an empty DataFileProperties instance
	 * if an error occurs and sets the error message.
	 */
	private DataFilesProperties dataFilesProperties_v1() {
		boolean readOK;

		DataFilesProperties dataFilesProperties = new DataFilesProperties(this);
		// "OK" is the marker that the v2 path checks for. An empty result with "OK" means the
		// directory was simply absent.
		errorMsg = "OK";

		/* Determine if a data000 directory exists */
		String data000Dir = srcRecDir + File.separator + "data000";
		File f = new File(data000Dir);
		// A recording with no data000 directory gives an empty result without an error, so data101
		// is never looked at in that case.
		if (!f.exists()) {
			return dataFilesProperties;
		}

		/* Read the data000.idx file */
		String data000Idx = srcRecDir + File.separator + "data000.idx";
		IdxFileReader idxReader = new IdxFileReader(data000Idx);
		readOK = idxReader.read();
		if (!readOK) {
			errorMsg = "Error reading the index files";
			return dataFilesProperties;
		}
		StringPair[] grpChs = idxReader.groupChannels();
		boolean isDigital = false;
		// The whole directory is marked digital if any group name contains "digital", ignoring
		// case. The flag is then applied to every file in that directory.
		for (StringPair ch : grpChs) {
			if (ch.getKey().toLowerCase().contains("digital")) {
				isDigital = true;
				break;
			}
		}
		
		/* Find all of the data000 data files */
		Collection<File> data000DirFiles = FileUtils.listFiles(new File(data000Dir), null, false);

		/* Populate a DataFileProperties instance for each source data file in the
		   data000 directory */
		for (File data000DirFile : data000DirFiles) {
			DataFileProperties dataFileProperties = new DataFileProperties(this, allRecords, recordRange);
			dataFileProperties.setFile(data000DirFile);
			// Version 1 files are always treated as dense doubles. No per-file type information is
			// read.
			dataFileProperties.setSrcDataType(ChannelDataType.makeDouble());
			dataFileProperties.setSrcStorageType(StorageType.DENSE);
			dataFileProperties.setDigital(isDigital);
			dataFilesProperties.addDataFile(dataFileProperties);
		}

		/* Determine if a data101 directory exists */
		String data101Dir = srcRecDir + File.separator + "data101";
		f = new File(data101Dir);
		if (!f.exists()) {
			return dataFilesProperties;
		}
		
		/* Read the data101.idx file */
		String data101Idx = srcRecDir + File.separator + "data101.idx";
		idxReader = new IdxFileReader(data101Idx);
		readOK = idxReader.read();
		if (!readOK) {
			errorMsg = "Error reading the index files";
			return dataFilesProperties;
		}
		grpChs = idxReader.groupChannels();
		isDigital = false;
		for (StringPair grpCh : grpChs) {
			if (grpCh.getKey().toLowerCase().contains("digital")) {
				isDigital = true;
				break;
			}
		}

		/* Find all of the data101 data files */
		Collection<File> data101DirFiles = FileUtils.listFiles(new File(data101Dir), null, false);

		/* Populate a DataFileProperties instance for each source data file in the
		   data101 directory */
		for (File data101DirFile : data101DirFiles) {
			DataFileProperties dataFileProperties = new DataFileProperties(this, allRecords, recordRange);
			dataFileProperties.setFile(data101DirFile);
			dataFileProperties.setSrcDataType(ChannelDataType.makeDouble());
			dataFileProperties.setSrcStorageType(StorageType.DENSE);
			dataFileProperties.setDigital(isDigital);
			dataFilesProperties.addDataFile(dataFileProperties);
		}
		
		return dataFilesProperties;
	}

	
	/**
	 * Return the DataFileProperties instance for all the data files to be converted because
	 * the source recording was generated with version 2 of the data storage.  These are
	 * data000, data101, data001 and data10n.
	 * 
	 * @return a DataFileProperties instance.  Return an empty DataFileProperties instance
	 * if an error occurs and sets the error message.
	 */
	private DataFilesProperties dataFilesProperties_v2() {
		DataFilesProperties dataFilesProperties = new DataFilesProperties(this);
		errorMsg = "OK";

		// dataFilesPropertiesForDataDir() resets errorMsg to "OK" and sets it again only on a read
		// failure. That is why errorMsg is checked here after the call returns.
		DataFilesProperties data000DirProps = dataFilesPropertiesForDataDir("data000");
		// An empty list is acceptable when errorMsg is still "OK", because the directory may
		// simply not exist. The later directories are still scanned in that case.
		if (data000DirProps.getDataFiles().isEmpty()) {
			if (!errorMsg.equals("OK")) {
				errorMsg = data000DirProps.errorMsg;
				return dataFilesProperties;
			}
		} else {
			dataFilesProperties.addDataFile(data000DirProps);				
		}
		
		DataFilesProperties data101DirProps = dataFilesPropertiesForDataDir("data101");
		if (data101DirProps.getDataFiles().isEmpty()) {
			if (!errorMsg.equals("OK")) {
				errorMsg = data101DirProps.errorMsg;
				return dataFilesProperties;
			}
		} else {
			dataFilesProperties.addDataFile(data101DirProps);			
		}
		
		DataFilesProperties data001DirProps = dataFilesPropertiesForDataDir("data001");
		if (data001DirProps.getDataFiles().isEmpty()) {
			if (!errorMsg.equals("OK")) {
				errorMsg = data001DirProps.errorMsg;
				return dataFilesProperties;
			}
		} else {
			dataFilesProperties.addDataFile(data001DirProps);				
		}
		
		// The data10n files are added one by one rather than as a group. Any read error there is
		// left in errorMsg and does not stop the results gathered so far.
		DataFilesProperties dataFilesProperties10n = dataFilesProperties_v2_10n();
		for (DataFileProperties dataFileProperties : dataFilesProperties10n.dataFiles) {
			dataFilesProperties.addDataFile(dataFileProperties);
		}
		
		return dataFilesProperties;			
	}
	
	
	private DataFilesProperties dataFilesProperties_v2_10n() {
		DataFilesProperties dataFilesProperties = new DataFilesProperties(this);
		errorMsg = "OK";
		
		// The scan covers data102 up to data199 and stops at the first missing number. For
		// example, with data102 and data104 present but data103 absent, data104 is never
		// converted.
		for (int i = 2; i < 100; i++) {
			/* Determine if a data10n directory exists */
			String dataDir = "data1" + paddedNumber(i);
			String data10nDir = srcRecDir + File.separator + dataDir;
			File f = new File(data10nDir);
			if (!f.exists()) {
				return dataFilesProperties;
			}
			
			/* Read the data10n index file */
			String data10nIdx = srcRecDir + File.separator + dataDir + ".dat";
			RecordingMetaData rmd = new RecordingMetaData(data10nIdx);
			boolean readOK = rmd.read();
			if (!readOK) {
				errorMsg = "Error reading the index files";
				return dataFilesProperties;
			}
		
			/* Find all of the data10n data files */
			Collection<File> data10nDirFiles = FileUtils.listFiles(new File(data10nDir), null, false);
	
			/* Populate a DataFileProperties instance for each source data file in the
			   data10n directory */
			for (File data10nDirFile : data10nDirFiles) {
				String dataFileName = data10nDirFile.getName();
				// Every file in the directory is expected to have a matching channel record in the
				// .dat file. The record's fields are read directly, with no check for null.
				ChannelRecord chRecord = rmd.dataFileNameToChannelRecord(dataFileName);
				String srcDataType = chRecord.getDataType();
				boolean isDigital = chRecord.isDigital();
				DataFileProperties dataFileProperties = new DataFileProperties(this, allRecords, recordRange);
				dataFileProperties.setFile(data10nDirFile);
				// The source storage type is not set for data10n files, unlike the other v2
				// directories.
				dataFileProperties.setSrcDataType(new ChannelDataType(srcDataType));
				dataFileProperties.setDigital(isDigital);
				dataFilesProperties.addDataFile(dataFileProperties);
			}
		}
		
		return dataFilesProperties;
	}
	
	
	private DataFilesProperties dataFilesPropertiesForDataDir(String dataDirName) {
		DataFilesProperties dataFilesProperties = new DataFilesProperties(this);
		errorMsg = "OK";
		
		/* Determine if the data directory exists */
		String dataDir = srcRecDir + File.separator + dataDirName;
		File f = new File(dataDir);
		if (!f.exists()) {
			return dataFilesProperties;
		}
		
		/* Read the data directory's .dat index file */
		String dataIdx = srcRecDir + File.separator + dataDirName + ".dat";
		RecordingMetaData rmd = new RecordingMetaData(dataIdx);
		boolean readOK = rmd.read();
		if (!readOK) {
			errorMsg = "Error reading the index file: " + dataIdx;
			return dataFilesProperties;
		}
	
		/* Find all of the data files in the data directory */
		Collection<File> dataDirFiles = FileUtils.listFiles(new File(dataDir), null, false);

		/* Populate a DataFileProperties instance for each source data file in the
		   data directory */
		for (File dataDirFile : dataDirFiles) {
			String dataFileName = dataDirFile.getName();
			ChannelRecord chRecord = rmd.dataFileNameToChannelRecord(dataFileName);
			String srcDataType = chRecord.getDataType();
			StorageType srcStorageType = chRecord.storageType();
			boolean isDigital = chRecord.isDigital();
			DataFileProperties dataFileProperties = new DataFileProperties(this, allRecords, recordRange);
			dataFileProperties.setFile(dataDirFile);
			dataFileProperties.setSrcDataType(new ChannelDataType(srcDataType));
			dataFileProperties.setSrcStorageType(srcStorageType);
			dataFileProperties.setDigital(isDigital);
			dataFilesProperties.addDataFile(dataFileProperties);
		}
		
		return dataFilesProperties;
	}


	/**
	 * Return the zero padded string corresponding to a two digit number.
	 * 
	 * @param number a two digit number
	 * @return string of number, zero padded to two characters
	 */
	private String paddedNumber(int number) {
		// Only numbers below 10 are padded. For example, 7 gives "07" and 42 gives "42". Numbers
		// of 100 or more would give three digits, which the loops here never reach.
		return number < 10 ? "0" + number : String.valueOf(number);
	}
	
	
	/**
	 * Concurrently convert each data file in the source recording directory
	 * to the destination directory.  Return true if no errors occur, otherwise
	 * return false, and sets the error message.
	 * 
	 * @param dataFilesProperties The properties of each data file
	 * @return true if no errors occur, and false otherwise
	 */
	private boolean convertDataFiles(DataFilesProperties dataFilesProperties) {
		errorMsg = "OK";
		
		List<DataFileProperties> dataFiles = dataFilesProperties.getDataFiles();
		List<Callable<Boolean>> callables = new ArrayList<>();
		
		for (DataFileProperties dataFile : dataFiles) {

			ChannelDataType srcDataType = dataFile.getSrcDataType();
			ChannelDataType dstDataType = dataFile.getDstDataType();

			StorageType srcStorageType = dataFile.getSrcStorageType();
			StorageType dstStorageType = dataFile.getDstStorageType();
			
			// The converter objects are built on the calling thread, so each task captures its own
			// DataFileConverter and file.
			final DataFileConverter dataFileConverter = new DataFileConverter(this,
					                                                          dataFile,
                                                                              dstRecDir,
                                                                              srcDataType,
                                                                              dstDataType,
                                                                              srcStorageType,
                                                                              dstStorageType,
                                                                              allRecords,
                                                                              recordRange);
			
			// Each task reports failure through its Boolean result. It also writes errorMsg, which
			// can be written by several worker threads.
			callables.add((Callable<Boolean>) () -> {
				boolean ok = dataFileConverter.convert();
				if (!ok) {
					errorMsg = "Error converting data file " + dataFile.getFile().getAbsolutePath(); 
				}
				return ok;
			});
			
		}

		// Closing the executor in try-with-resources waits for all submitted tasks to finish. This
		// holds even when an early return below leaves the loop after the first failed future.
		try (ExecutorService executor = Executors.newWorkStealingPool()) {
			List<Future<Boolean>> futures = new ArrayList<>();
			for (Callable<Boolean> callable : callables) {
				futures.add(executor.submit(callable));
			}
			// Futures are checked in submission order. The first false result or exception ends
			// the method with false, even though later files may have converted successfully.
			for (Future<Boolean> future : futures) {
				try {
					Boolean result = future.get();
					if (!result) {
						return false;
					}
				} catch (InterruptedException exception) {
					errorMsg = "convertDataFiles() InterruptedException exception: " + exception.getMessage();
					return false;
				} catch (ExecutionException exception) {
					errorMsg = "convertDataFiles() ExecutionException exception: " + exception.getMessage();
					return false;					
				}
			}
		}
		
		// Reaching this point means every future returned true. A non-"OK" message is only logged,
		// not reported as a failure.
		if (!errorMsg.equals("OK")) {
			LOGGER.error("Error converting data files: " + errorMsg);
		}
		
		return true;
	}


	/**
	 * Copy all top level files from the source recording directory to the
	 * destination directory.  Also copy the state-information, stats, timeline
	 * and user_data sub-directories, where they exist, to the destination
	 * recording directory.
	 * 
	 * @return true if no errors are thrown, false otherwise
	 */
	private boolean copyNonDataFiles() {

		try {
			/* Copy the top level files */
			Collection<File> srcDirFiles = FileUtils.listFiles(new File(srcRecDir), null, false);
			for (File srcDirFile : srcDirFiles) {
				if (srcDirFile.isFile()) {
					String srcFileName = srcDirFile.getName();
					File dstDirFile = new File(dstRecDir + File.separator + srcFileName);
					// Existing destination files with the same name are overwritten by the copy.
					FileUtils.copyFile(srcDirFile, dstDirFile);
				}
			}
			
			File stateInfoSrcDir = new File(srcRecDir + File.separator + "state-information");
			File statsSrcDir = new File(srcRecDir + File.separator + "stats");
			File tlSrcDir = new File(srcRecDir + File.separator + "timeline");
			File userSrcDir = new File(srcRecDir + File.separator + "user_data");
			
			File stateInfoDstDir = new File(dstRecDir + File.separator + "state-information");
			File statsDstDir = new File(dstRecDir + File.separator + "stats");
			File tlDstDir = new File(dstRecDir + File.separator + "timeline");
			File userDstDir = new File(dstRecDir + File.separator + "user_data");
			
			if (stateInfoSrcDir.exists()) {
				FileUtils.copyDirectory(stateInfoSrcDir, stateInfoDstDir);
			}
			
			if (statsSrcDir.exists()) {
				FileUtils.copyDirectory(statsSrcDir, statsDstDir);
			}
			
			if (tlSrcDir.exists()) {
				FileUtils.copyDirectory(tlSrcDir, tlDstDir);
			}
			
			if (userSrcDir.exists()) {
				FileUtils.copyDirectory(userSrcDir, userDstDir);
			}
			
			return true;

		} catch (IOException exception) {
			// Any IOException stops the copy part-way through. Files that were already copied stay
			// in the destination.
			errorMsg = "Error copying data files and sub-directories to the destination recording directory";
			return false;
		}

	}
	

	/**
	 * Update the index files in the destination directory related to data000, data101, and
	 * data001\data10n, and delete data000.idx and data101.idx as they are no longer required.
	 *  
	 * @param dataFilesProperties a list of the DataFileProperties for all of the data files
	 * in the source directory which need to be converted and copied into the destination
	 * directory.
	 * 
	 * @return true if no errors are thrown, and false otherwise.
	 */
	private boolean updateIdxFiles(DataFilesProperties dataFilesProperties) {
		boolean updateOK;
		
		// The source version is read again from the source .qps file here, rather than taken from
		// srcDSVersionNumber. The same exact 1.0 comparison then chooses the path.
		File qpsFile = QPSFile.qpsFile(srcRecDir);
		String qpsDataStorageVersionLine = QPSFile.qpsFileDSVersionLine(qpsFile);
		double srcDSVersionNumber = QPSFile.dsVersionNumber(qpsDataStorageVersionLine);
		
		if (srcDSVersionNumber == 1.0) {
			updateOK = updateIdxFiles_v1(dataFilesProperties);
		} else {
			updateOK = updateIdxFiles_v2(dataFilesProperties);
		}
		
		return updateOK;
	}
	
	
	private boolean updateIdxFiles_v1(DataFilesProperties dataFilesProperties) {
		boolean ok;
		
		/* Update data000.idx */
		String data000Idx = dstRecDir + File.separator + "data000.idx";
		// The index file is looked up in the destination, where copyNonDataFiles() has already
		// placed it.
		File data000IdxFile = new File(data000Idx);
		if (data000IdxFile.exists()) {
			IdxFileReader data000IdxReader = new IdxFileReader(data000Idx);
			ok = data000IdxReader.read();
			if (!ok) {
				errorMsg = "Error reading data000.idx file";
				return false;
			}

			RecordingMetaData rmd = data000IdxReader.toRecordingMetaData();
			// A version 1 index is turned into a .dat file next to it. The old .idx file is
			// deleted at the end of this method.
			rmd.setIdxFile(dstRecDir + File.separator + "data000.dat");
			
			// When only a range of records was converted, the first, last and count are rewritten
			// to match that range.
			if (!allRecords) {
				rmd.firstRecordNumber = recordRange.getStart();
				rmd.lastRecordNumber = recordRange.getEnd();
				rmd.numberRecords = recordRange.numberElements();
			}

			// Every data file in the recording is checked against this index. Only files whose
			// names appear in it are updated, and the rest are skipped by the null check.
			for (DataFileProperties dataFileProperties : dataFilesProperties.getDataFiles()) {

				/* Determine data000 files */
				File dataFile = dataFileProperties.getFile();
				ChannelDataType channelDataType = dataFileProperties.getDstDataType();
				String dataType = channelDataType.dataTypeString();
				
				DoubleMinMax minMax = dataFileProperties.getMinMaxValues();
				// Only the maximum is stored in the index. The minimum is not written.
				String max = String.valueOf(minMax.getMax());
				
				String dataFileName = dataFile.getName();
				ChannelRecord dataFileChannelRecord = rmd.dataFileNameToChannelRecord(dataFileName);
				if (dataFileChannelRecord != null) {
					dataFileChannelRecord.setMaxValue(max);
					dataFileChannelRecord.setDataType(dataType);
					if (dataFileProperties.dstStorageType.isDense()) {
						dataFileChannelRecord.setToDenseStorageType();
					} else {
						dataFileChannelRecord.setToSparseStorageType();
					}
				}
			}
			

			// An index with no channel records is not written, so no data000.dat is created for
			// it.
			boolean empty = rmd.channelRecords.isEmpty();
			if (!empty) {
				ok = rmd.write();
				if (!ok) {
					errorMsg = "Error updating data000.dat";
					return false;
				}
			}
		}
		
		/* Update data101.idx */
		String data101Idx = dstRecDir + File.separator + "data101.idx";
		File data101IdxFile = new File(data101Idx);
		if (data101IdxFile.exists()) {
			IdxFileReader data101IdxReader = new IdxFileReader(data101Idx);
			ok = data101IdxReader.read();
			if (!ok) {
				errorMsg = "Error reading data101.idx file";
				return false;
			}

			RecordingMetaData rmd = data101IdxReader.toRecordingMetaData();
			rmd.setIdxFile(dstRecDir + File.separator + "data101.dat");

			if (!allRecords) {
				rmd.firstRecordNumber = recordRange.getStart();
				rmd.lastRecordNumber = recordRange.getEnd();
				rmd.numberRecords = recordRange.numberElements();
			}

			for (DataFileProperties dataFileProperties : dataFilesProperties.getDataFiles()) {

				/* Determine data101 files */
				File dataFile = dataFileProperties.getFile();
				ChannelDataType channelDataType = dataFileProperties.getDstDataType();
				String dataType = channelDataType.dataTypeString();
				
				DoubleMinMax minMax = dataFileProperties.getMinMaxValues();
				String max = String.valueOf(minMax.getMax());
				
				String dataFileName = dataFile.getName();
				ChannelRecord dataFileChannelRecord = rmd.dataFileNameToChannelRecord(dataFileName);
				if (dataFileChannelRecord != null) {
					dataFileChannelRecord.setMaxValue(max);
					dataFileChannelRecord.setDataType(dataType);
					if (dataFileProperties.dstStorageType.isDense()) {
						dataFileChannelRecord.setToDenseStorageType();
					} else {
						dataFileChannelRecord.setToSparseStorageType();
					}
				}
			}
			
			boolean empty = rmd.channelRecords.isEmpty();
			if (!empty) {
				ok = rmd.write();
				if (!ok) {
					errorMsg = "Error updating data101.dat";
					return false;
				}
			}
		}

		/* Delete data000.idx and data101.idx if they exist */
		if (data000IdxFile.exists()) {
			boolean deleteOK = data000IdxFile.delete();
			if (!deleteOK) {
				errorMsg = "Error deleting no longer required data000.idx file";
				return false;
			}
		}
		if (data101IdxFile.exists()) {
			boolean deleteOK = data101IdxFile.delete();
			if (!deleteOK) {
				errorMsg = "Error deleting no longer required data101.idx file";
				return false;
			}
		}

		return true;
	}
	
	
	private boolean updateIdxFiles_v2(DataFilesProperties dataFilesProperties) {
		boolean updateOK;
		
		// The index files are updated one at a time, and the first failure stops the rest.
		updateOK = updateIdxFile_v2(dataFilesProperties, "data000.dat");
		if (!updateOK) {
			return false;
		}
		
		updateOK = updateIdxFile_v2(dataFilesProperties, "data101.dat");
		if (!updateOK) {
			return false;
		}
		
		updateOK = updateIdxFile_v2(dataFilesProperties, "data001.dat");
		if (!updateOK) {
			return false;
		}
		
		boolean ok = updateIdxFiles_v2_10n(dataFilesProperties);
		if (!ok) {
			// This replaces any more specific message set by updateIdxFiles_v2_10n().
			errorMsg = "Error updating data10n.dat";
			return false;
		}
		
		return true;
	}
	
	
	private boolean updateIdxFile_v2(DataFilesProperties dataFilesProperties, String datFileNameExt) {
		boolean ok;
		
		/* Update data<datFileNameExt>.dat */
		String dataIdx = dstRecDir + File.separator + datFileNameExt;
		File dataIdxFile = new File(dataIdx);
		if (dataIdxFile.exists()) {
			RecordingMetaData rmd = new RecordingMetaData(dataIdx);
			ok = rmd.read();
			if (!ok) {
				errorMsg = "Error reading " + datFileNameExt + " file";
				return false;
			}

			// The target path is the same file that was just read. That file is deleted and
			// written again further down.
			rmd.setIdxFile(dstRecDir + File.separator + datFileNameExt);
			
			if (!allRecords) {
				rmd.firstRecordNumber = recordRange.getStart();
				rmd.lastRecordNumber = recordRange.getEnd();
				rmd.numberRecords = recordRange.numberElements();
			}

			for (DataFileProperties dataFileProperties : dataFilesProperties.getDataFiles()) {

				/* Determine data files */
				File dataFile = dataFileProperties.getFile();
				StorageType storageType = dataFileProperties.getDstStorageType();
				ChannelDataType channelDataType = dataFileProperties.getDstDataType();
				String dataType = channelDataType.dataTypeString();
				// In data001, a sparse destination file is always recorded as double, whatever
				// data type was chosen earlier.
				if (datFileNameExt.equalsIgnoreCase("data001.dat") && storageType.isSparse()) {
					dataType = ChannelDataType.makeDouble().dataTypeString();
				}
				
				DoubleMinMax minMax = dataFileProperties.getMinMaxValues();
				String max = String.valueOf(minMax.getMax());
				
				String dataFileName = dataFile.getName();
				ChannelRecord dataFileChannelRecord = rmd.dataFileNameToChannelRecord(dataFileName);
				if (dataFileChannelRecord != null) {
					dataFileChannelRecord.setMaxValue(max);
					dataFileChannelRecord.setDataType(dataType);
					if (dataFileProperties.dstStorageType.isDense()) {
						dataFileChannelRecord.setToDenseStorageType();
					} else {
						dataFileChannelRecord.setToSparseStorageType();
					}
				}
			}
			
			// The old file is deleted before the new content is written. If the record list is
			// empty or the write fails, the index file is left missing.
			ok = dataIdxFile.delete();
			if (!ok) {
				errorMsg = "Error replacing " + datFileNameExt;
				return false;
			}
			
			boolean empty = rmd.channelRecords.isEmpty();
			if (!empty) {
				ok = rmd.write();
				if (!ok) {
					errorMsg = "Error updating " + datFileNameExt;
					return false;
				}
			}
		}

		return true;
	}
	
	
	private boolean updateIdxFiles_v2_10n(DataFilesProperties dataFilesProperties) {
		boolean ok;
		
		// Unlike the source scan, this loop does not stop at a gap. It checks every number from
		// data102.dat to data199.dat.
		for (int i = 2; i < 100; i++) {
			/* Name of the data10n index file */
			String datFile = "data1" + paddedNumber(i) + ".dat";		
		
			/* Update data10n.dat */
			String data10nIdx = dstRecDir + File.separator + datFile;
			File data10nIdxFile = new File(data10nIdx);
			if (data10nIdxFile.exists()) {
				RecordingMetaData rmd = new RecordingMetaData(data10nIdxFile);
				ok = rmd.read();
				if (!ok) {
					errorMsg = "Error reading " + datFile;
					return false;
				}
	
				rmd.setIdxFile(data10nIdx);
				
				if (!allRecords) {
					rmd.firstRecordNumber = recordRange.getStart();
					rmd.lastRecordNumber = recordRange.getEnd();
					rmd.numberRecords = recordRange.numberElements();
				}
	
				for (DataFileProperties dataFileProperties : dataFilesProperties.getDataFiles()) {
	
					/* Determine data files */
					File dataFile = dataFileProperties.getFile();
					ChannelDataType channelDataType = dataFileProperties.getDstDataType();
					String dataType = channelDataType.dataTypeString();
					
					DoubleMinMax minMax = dataFileProperties.getMinMaxValues();
					String max = String.valueOf(minMax.getMax());
					
					String dataFileName = dataFile.getName();
					ChannelRecord dataFileChannelRecord = rmd.dataFileNameToChannelRecord(dataFileName);
					if (dataFileChannelRecord != null) {
						dataFileChannelRecord.setMaxValue(max);
						dataFileChannelRecord.setDataType(dataType);
						if (dataFileProperties.dstStorageType.isDense()) {
							dataFileChannelRecord.setToDenseStorageType();
						} else {
							dataFileChannelRecord.setToSparseStorageType();
						}
					}
				}
					
				ok = data10nIdxFile.delete();
				if (!ok) {
					errorMsg = "Error replacing " + datFile;
					return false;
				}
				
				boolean empty = rmd.channelRecords.isEmpty();
				if (!empty) {
					ok = rmd.write();
					if (!ok) {
						errorMsg = "Error updating " + datFile;
						return false;
					}
				}
			}
		}
		
		return true;
	}

	
	/**
	 * Update the .qps file in the destination directory to indicate
	 * the data storage version of the converted recording.  Also
	 * rename the file so it matches the directory name.
	 * 
	 * @return true if no errors occur, false otherwise
	 */
	private boolean updateQPSFile() {

		String dsVersionStr = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersionString();

		File qpsFile = QPSFile.qpsFile(dstRecDir);
		if (qpsFile == null) {
			errorMsg = "Error locating the .qps file in the destination directory";
			return false;
		}
		
		Map<String, String> values = QPSFile.read(qpsFile);
		// replace() only changes an existing key. A .qps file with no dsVersion entry is written
		// back without one.
		values.replace("dsVersion", dsVersionStr);
		// The .qps content is updated before the rename, so the moved file already carries the new
		// version.
		QPSFile.update(qpsFile, values);
		
		File dstRecDirFile = new File(dstRecDir);
		String dstRecDirName = dstRecDirFile.getName();
		File renamedQpsFile = new File(dstRecDir + File.separator + dstRecDirName + ".qps");
		
		try {
			// The file is renamed to match the destination directory name. For example, a
			// directory named run1 gets run1.qps. No move happens when the name already matches.
			if (!qpsFile.equals(renamedQpsFile)) {
				FileUtils.moveFile(qpsFile, renamedQpsFile);
			}
		} catch (IOException exception) {
			errorMsg = "Error updating the .qps file in the destination directory";
			return false;
		}
		
		return true;
	}	
}
