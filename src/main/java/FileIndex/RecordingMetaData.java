package FileIndex;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import application.QPSIndexFiles;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.elsano.qc.utils.Magnitude;
import com.elsano.qc.utils.Range;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import utils.pairs.StringPair;

public class RecordingMetaData 
	{
	public String		idxFile;			// name of associated index file
	public String 		fileName;			// file name - used as folder name for data files (except 001 which is always a single file)
	public int 			indexVersion;		// index file version
	public int 			groupId;			// group ID (serial number)
	public int 			deviceHeaderVersion;// device header version
	public int 			deviceAverage;		// device average factor
	public int 			deviceChannelsInfo;	// device channels info, bottom 3 bits are active channels
	public int 			deviceSamplePeriod_uS;// device sample period including average factor, in units of uS
	public int 			numChannelDescriptors;//number of channel descriptor blocks
	public List<ChannelRecord> channelRecords;	// array of channel records
	public long 		timeStamp_mS;		// time stamp ms since 1.1.1970
	public Timestamp	timeStamp;			// time stamp java format
	public boolean 		complete;			// true if recording is complete 
	public byte		    recordType;			// record is Block (0x00), List (0x01), Manual (0x0f)
	public long	        numberRecords;		// number of records collected
	public long	        firstRecordNumber;	// first record number recorded
	public long	        lastRecordNumber;	// last record number recorded
	/**
	 * This list runs parallel to channelRecords. The file at position i belongs to the channel
	 * record at position i, and the lookup methods below rely on that.
	 */
	public List<String> fileNames;			// overall filenames indexed by channel ordinal in header
	/**
	 * Gson skips transient fields, so this message is never written to or read from the index
	 * file.
	 */
	public transient String		errorMsg = "";
	
	public RecordingMetaData ()
		{
		}
	
	public RecordingMetaData (String idxFile)
		{
		this.idxFile = idxFile;
		fileName = fileName();
		}
	
	public RecordingMetaData (File idxFile)
		{
		this(idxFile.getAbsolutePath());
		}
	
	public RecordingMetaData (RecordingMetaData object)
		{
		idxFile = object.idxFile;			// name of associated index file
		fileName = object.fileName;			// file name - used as folder name for data files (except 001 which is always a single file)
		indexVersion = object.indexVersion;		// index file version
		groupId = object.groupId;			// group ID (serial number)
		deviceHeaderVersion = object.deviceHeaderVersion;// device header version
		deviceAverage = object.deviceAverage;		// device average factor
		deviceChannelsInfo = object.deviceChannelsInfo;	// device channels info, bottom 3 bits are active channels
		deviceSamplePeriod_uS = object.deviceSamplePeriod_uS;// device sample period including average factor, in units of uS
		numChannelDescriptors = object.numChannelDescriptors;// number of channel descriptor blocks

		// Channel records are deep-copied so edits to the copy do not reach the source.
		channelRecords = new ArrayList<>();
		for(ChannelRecord channelRecord : object.channelRecords)
			channelRecords.add(new ChannelRecord(channelRecord));
		timeStamp_mS = object.timeStamp_mS;		// time stamp ms since 1.1.1970
		timeStamp = object.timeStamp;			// time stamp java format
		complete = object.complete;			// true if recording is complete 
		recordType = object.recordType;			// record is Block (0x00), List (0x01), Manual (0x0f)
		numberRecords = object.numberRecords;	        // number of records collected
		firstRecordNumber = object.firstRecordNumber;	// first record number recorded
		lastRecordNumber = object.lastRecordNumber;	// last record number recorded

		// file names
		fileNames = new ArrayList<>();
		// This is a new list holding the same name strings, so adding or removing names does not
		// affect the source.
		fileNames.addAll(object.fileNames);
		errorMsg = object.errorMsg;
		}

	public void setIdxFile(String idxFile) 
		{
		this.idxFile = idxFile;
		fileName = fileName();
		}

	//#####################################################################
	//# Recording File Name
	//#####################################################################

	private String fileName()
		{
		// This uses the first ".dat" in the whole path. It needs both ".dat" and a separator:
		// "/rec/data002.dat" gives "data002", and a bare name with no separator gives null.
		int idxIndex = idxFile.indexOf(".dat");
		int lastSepIndex = idxFile.lastIndexOf(File.separator);
		
		if(idxIndex != -1 && lastSepIndex != -1)
			return idxFile.substring(lastSepIndex + 1, idxIndex);
			
		return null;
		}
		
	//#####################################################################
	//# Recording Directory
	//#####################################################################

	public File recordingDir()
		{
		// The recording directory is the folder that holds the index file.
		File idxF = new File (idxFile);
		return new File(idxF.getParent());
		}

	//#####################################################################
	//# Read/Write JSON
	//#####################################################################

	public boolean read ()
		{
		errorMsg = "";
		String jsonString;
		
		try
			{
			jsonString = FileUtils.readFileToString(new File(idxFile), StandardCharsets.UTF_8);
			}
		catch (IOException exception)
			{
			errorMsg = exception.getMessage();
			return false;
			}
		
		// A null string is rejected without setting errorMsg.
		if(jsonString == null)
			return false;
		
		try
			{
			Gson gson = new Gson();
			RecordingMetaData obj = gson.fromJson(jsonString, RecordingMetaData.class);
			
			// The index file path stays the path that was opened; the value stored inside the
			// JSON is not used for it.
			fileName = obj.fileName;			// file name - used as folder name for data files (except 001 which is always a single file)
			indexVersion = obj.indexVersion;		// index file version
			groupId = obj.groupId;			// group ID (serial number)
			deviceHeaderVersion = obj.deviceHeaderVersion;// device header version
			deviceAverage = obj.deviceAverage;		// device average factor
			deviceChannelsInfo = obj.deviceChannelsInfo;	// device channels info, bottom 3 bits are active channels
			deviceSamplePeriod_uS = obj.deviceSamplePeriod_uS;// device sample period including average factor, in units of uS
			numChannelDescriptors = obj.numChannelDescriptors;// number of channel descriptor blocks
	
			// These lists are taken from the parsed object, not copied, so this instance and the
			// parsed one share them.
			channelRecords = obj.channelRecords;
			timeStamp_mS = obj.timeStamp_mS;		// time stamp ms since 1.1.1970
			timeStamp = obj.timeStamp;			// time stamp java format
			complete = obj.complete;			// true if recording is complete 
			recordType = obj.recordType;	  		// record is Block (0x00), List (0x01), Manual (0x0f)
			numberRecords = obj.numberRecords;	        // number of records collected
			firstRecordNumber = obj.firstRecordNumber;	// first record number recorded
			lastRecordNumber = obj.lastRecordNumber;	// last record number recorded
	
			// file names
			fileNames = obj.fileNames;

			// work out sample period
			if((deviceSamplePeriod_uS == 0 || deviceSamplePeriod_uS == 1) && deviceAverage >= 1000)
				{
				// A stored period of 0 or 1 is treated as unset and rebuilt from the average
				// field where that holds the period in nS, as a multi-rate index does, so 2500
				// gives 2. A smaller value is an average factor and leaves the stored period as is.
				deviceSamplePeriod_uS = deviceAverage / 1000;
				}

			return true;
			}
		catch (JsonSyntaxException exception)
			{
			errorMsg = exception.getMessage();
			return false;
			}
		}
	
	public boolean write ()
		{
		Gson gson = new Gson();
		
		// Every non-transient field is written, including idxFile and fileName.
		String jsonString = gson.toJson(this);
		
		try
			{
			FileUtils.writeStringToFile(new File(idxFile), jsonString, StandardCharsets.UTF_8);
			return true;
			}
		catch (IOException exception)
			{
			errorMsg = exception.getMessage();
			return false;
			}
		}
	
	//#####################################################################
	//# Data File -- Channel Record
	//#####################################################################

	public ChannelRecord dataFileNameToChannelRecord(String dataFileName)
		{
		// Prefixes are compared, not full names, so any split part such as "x_002.raw" maps to the
		// same channel as "x_001.raw".
		String dataFileNamePrefix = dataFilePrefix(dataFileName);
		
		for(int i = 0; i < fileNames.size(); i++)
			{
			String fileName = fileNames.get(i);
			String fileNamePrefix = dataFilePrefix(fileName);
			
			// If a stored file name has no underscore, its prefix is null and this call throws.
			if(fileNamePrefix.equals(dataFileNamePrefix))
				return channelRecords.get(i);
			}
		return null;
		}

	//#####################################################################
	//# Data File -- Channel Data Type
	//#####################################################################

	public ChannelDataType dataFileNameToChannelDataType(String dataFileName)
		{
		ChannelRecord chRecord = dataFileNameToChannelRecord(dataFileName);
		// A name with no matching channel gives a null record here.
		return new ChannelDataType(chRecord.getDataType());
		}

	//#####################################################################
	//# Data File -- Group/Channel
	//#####################################################################
	
	//return values are group/channel pair (e.g. group1/accel)
	//
	public StringPair dataFileNameToGroupChannel(String dataFileName)
		{
		for(int i = 0; i < fileNames.size(); i++)
			{
			String fileName = fileNames.get(i);
			
			// Unlike the prefix lookup above, this needs an exact full-name match, so a later
			// split part will not be found.
			if(fileName.equals(dataFileName))
				{
				ChannelRecord channelRecord = channelRecords.get(i);
				String group =  channelRecord.getGroup();
				String channel =  channelRecord.getChannel();
				return new StringPair(group, channel);
				}
			}
		
		return null;
		}

	//#####################################################################
	//# Group/Channel -- Data File
	//#####################################################################

	// return the data filename for the group/channel passed (e.g. group1/accel)
	public String groupChannelToDataFileName(String group, String channel)
		{
		int dataFileIndex = -1;
		
		for(int i = 0; i < channelRecords.size(); i++)
			{
			ChannelRecord channelRecord = channelRecords.get(i);
			
			// The first matching record wins, and its index selects the parallel entry in
			// fileNames.
			if(channelRecord.isSameGroupChannel(group, channel))
				{
				dataFileIndex = i;
				break;
				}
			}
		
		if(dataFileIndex == -1)
			return null;
		
		return fileNames.get(dataFileIndex);
		}

	//#####################################################################
	//# Group/Channel Extraction
	//#####################################################################

	public StringPair[] groupChannels()
		{
		int numRecords = channelRecords.size();
		StringPair[] groupChannels = new StringPair[numRecords];
		
		for(int i = 0; i < numRecords; i++)
			{
			ChannelRecord channelRecord = channelRecords.get(i);
			String group = channelRecord.getGroup();
			String channel = channelRecord.getChannel();
			groupChannels[i] = new StringPair(group, channel);
			}
		
		return groupChannels;
		}

	//#####################################################################
	//# ChannelRecord from Group/Channel
	//#####################################################################

	public ChannelRecord groupChannelChannelRecord(String group, String channel)
		{
		for(ChannelRecord channelRecord: channelRecords)
			{
			if(channelRecord.isSameGroupChannel(group, channel))
				return channelRecord;
			}
		
		return null;
		}
	
	//#####################################################################
	//# Channel Record from Channel Info Record
	//#####################################################################

	public ChannelRecord groupChannelChannelRecord(ChannelInfoRecord cir)
		{
		return groupChannelChannelRecord(cir.getGroup(), cir.getChannel());
		}


	//#####################################################################
	//# Channel Records in Group
	//#####################################################################
	
	public List<ChannelRecord> groupChannelRecords(String group)
		{
		List<ChannelRecord> groupChannelRecords = new ArrayList<>();
		
		for(ChannelRecord channelRecord: channelRecords)
			{
			// Group names match case-insensitively here, which is why groupMagnitudes keys its map
			// in lower case.
			if(channelRecord.getGroup().equalsIgnoreCase(group))
				groupChannelRecords.add(channelRecord);
			}
		
		return groupChannelRecords;
		}
	
	//#####################################################################
	//# Groups Magnitudes
	//#####################################################################

	public Map<String, Magnitude> groupMagnitudes()
		{
		Map<String, Magnitude> groupMagnitudes = new HashMap<String, Magnitude>();
		
		StringPair[] groupChannels = groupChannels();
		
		// Each group is visited once per channel it holds. Repeat visits find the same magnitudes
		// and change nothing.
		for(StringPair groupChannel : groupChannels)
			{
			String group = groupChannel.getKey();
			List<ChannelRecord> groupChannelRecords = groupChannelRecords(group);
			
			for(ChannelRecord groupChannelRecord : groupChannelRecords)
				{
				String units = groupChannelRecord.getUnits();
				Magnitude groupMagnitude = Magnitude.getMagnitudeFromChannelUnitString(units);
				
				// Units with no known magnitude are ignored and do not block a group's entry.
				if(groupMagnitude == null)
					continue;
				
				Magnitude mapMagnitude = groupMagnitudes.get(group.toLowerCase());
				
				if(mapMagnitude == null)
					{
					groupMagnitudes.put(group.toLowerCase(), groupMagnitude);
					}
				else if(groupMagnitude.getPower() != mapMagnitude.getPower())
					{
					// Any power mismatch inside one group makes the whole result null, not just
					// that group.
					return null;		// have different magnitudes for same channel group so fail
					}
				}
			}
		
		return groupMagnitudes;
		}
	
	//#####################################################################
	//# Data File Name Prefix & Suffix
	//#####################################################################

	//return the data file prefix by trimming off the _XXX.raw suffix from a data file name
	public String dataFilePrefix(String dataFileName)
		{
		// The last underscore is used, so "a_b_003.raw" gives "a_b"; no underscore gives null.
		int underScoreLastIndex = dataFileName.lastIndexOf("_");
		if(underScoreLastIndex == -1)
			return null;
		return dataFileName.substring(0, underScoreLastIndex);
		}

	//#####################################################################
	//# Split Files
	//#####################################################################
	
	public List<List<File>> splitDataFiles(File recDir)
		{
		List<List<File>> splitFiles = new ArrayList<>();
		
		// loop through the filenames, breaking into file prefixes, splitting into consecutive files
		for(String fName : fileNames)
			{
			List<File> files = new ArrayList<>();
			
			// get the split file prefix (removing _XXX.raw suffix)
			String dataFilePrefix = dataFilePrefix(fName);
			
			// dir list for files in the recording's data folder
			File dataDir = new File(recDir.getAbsolutePath() + File.separator + fileName);
			File[] dataFiles = dataDir.listFiles();
			
			// If the folder cannot be listed, the lists built so far are returned, possibly none.
			if(dataFiles == null)
				return splitFiles;
			
			for(File file : dataFiles)
				{
				// This is a plain prefix test, so one prefix that starts another channel's prefix
				// would also pick up that channel's files.
				if(file.getName().startsWith(dataFilePrefix))
					files.add(file);
				}
			
			// sort list - string sort will put in alphabetical order.
			Collections.sort(files);
			
			splitFiles.add(files);
			}
		
		return splitFiles;
		}
	
	public boolean isSingleDataFile(File recDir)
		{
		List<List<File>> splitFiles = splitDataFiles(recDir);
		// Only the first channel's files decide this; an empty result list makes getFirst throw.
		List<File> splitFiles0 = splitFiles.getFirst();
		
		return splitFiles0.size() == 1;
		}
	
	public boolean isMultipleDataFiles(File recDir)
		{
		return !isSingleDataFile(recDir);
		}
	
	public List<Range> splitFileStartEndRecordNumbers(File recDir)
		{
		List<Range> startEndRecordNumbers = new ArrayList<>();
		
		List<List<File>> splitFiles = splitDataFiles(recDir);
		// Record ranges come only from the first channel's split files, on the assumption that
		// every channel splits at the same records.
		List<File> splitFiles0 = splitFiles.getFirst();
		
		long startRecNum = firstRecordNumber;
		ChannelDataType chDataType = ChannelDataType.makeDouble();
		
		// loop around each split file
		for(int i = 0; i < splitFiles0.size(); i++)
			{
			File splitFile = splitFiles0.get(i);
			
			if(i == 0)
				chDataType = dataFileNameToChannelDataType(splitFile.getName());
			
			// find the number of records in the file
			long fileSizeBytes = splitFile.length();
			int dataSizeBytes = chDataType.dataSizeBytes();
			// For example, 800 bytes at 8 bytes per record gives 100 records. Any trailing partial
			// record is dropped.
			long numberRecords = fileSizeBytes / dataSizeBytes;
			
			// Ranges are inclusive and follow on from each other. Starting at firstRecordNumber 1,
			// 100 records give 1..100 and the next file starts at 101.
			long endRecNum = numberRecords + startRecNum - 1;
			Range range = new Range(startRecNum, endRecNum);
			startEndRecordNumbers.add(range);
			
			startRecNum = endRecNum + 1;
			}
		
		return startEndRecordNumbers;
		}
	
	//#####################################################################
	//# User or Device Data
	//#####################################################################
	
	public boolean isUserData()
		{
		// The recording named "data001", in any case, counts as user data. Every other name counts
		// as device data.
		return fileName.equalsIgnoreCase("data001");
		}
	
	public boolean isDeviceData()
		{
		return !isUserData();
		}
	
	//#####################################################################
	//# Programmatic Static Generate RecordingMetaData / ChannelRecord
	//#####################################################################
	
	public static RecordingMetaData channelRMD(File recDir, ChannelInfoRecord cir)
		{
		String group = cir.getGroup();
		String channel = cir.getChannel();
		
		QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir(recDir);
		File[] datFiles = qpsIndexFiles.recDirIndexFiles();
		
		// The first index file that fails to read ends the search with null, even if a later file
		// holds the channel.
		for(File datFile : datFiles)
			{
			RecordingMetaData rmd = new RecordingMetaData(datFile);
			boolean readOK = rmd.read();
			
			if(!readOK)
				return null;
			
			ChannelRecord channelRecord = rmd.groupChannelChannelRecord(group, channel);
			
			// The first recording that contains the group/channel is returned.
			if(channelRecord != null)
				return rmd;
			}
		
		return null;
		}
	
	public static ChannelRecord channelRecord(File recDir, ChannelInfoRecord cir)
		{
		RecordingMetaData rmd = channelRMD(recDir, cir);
		
		if(rmd == null)
			return null;
		
		String group = cir.getGroup();
		String channel = cir.getChannel();
		
		return rmd.groupChannelChannelRecord(group, channel);
		}

	}
