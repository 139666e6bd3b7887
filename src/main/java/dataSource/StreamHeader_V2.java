/*
 * Builds a stream header from one of several sources: legacy text header lines, XML header lines
 * unmarshalled into StreamHeaderBaseData, an older StreamHeader, a recording's metadata, or the
 * index files of a recording directory. Each constructor fills or derives the channel record list
 * and sample period, then registers StreamDataGroup_V2 objects through addDataGroup. The XML path
 * hands group sorting and per-channel period setup to the data object's postXMLInit, then copies
 * its period here. A static counter hands out channel indices across all headers.
 */
package dataSource;

import Channels.ChanelDetails;
import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;
import FileIndex.StreamFileIndex;

import application.QPSIndexFiles;

import com.elsano.qc.utils.StorageType;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.DebugUtil;

/**
 * STREAM HEADER
 * 
 * StreamHeader holds the static information for StreamFile object.   Note that
 * this includes more general than just the file header information, and in fact,
 * is based on the information held in the QPS File Index folder, as
 * well as information from the file headers themselves.  
 * 
 * To construct, we identify all possible streams in the Index folder, and build
 * a StreamDataGroup structure for each (if it's valid)
 * 
 * This is then used to construct a StreamHeader class object
 *
 */

public class StreamHeader_V2 extends StreamHeaderBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(StreamHeader_V2.class);
	
	/**
	 * Static, so the index keeps growing across every header built in the process rather than
	 * restarting per header.
	 */
	private static int uniqueIdx = 0;
	/**
	 * Backs the getSamplePeriod_nS override; the XML constructor copies it from the data object
	 * after its postXMLInit.
	 */
	private long samplePeriod_nS = 0;
		

	// constructor for legacy format
	public  StreamHeader_V2(List<String> header) {
		origHeader = header;
		
		DebugUtil.debugMsgln(""); DebugUtil.debugMsgln("Source Header:");
		for(String s : header)
			DebugUtil.debugMsgln(s);
		
		try {
    		// Fixed-length prefixes are cut off before parsing: 9 characters here, 8 and 9 on the
    		// next two lines; a non-numeric remainder raises NumberFormatException, caught below,
    		// which marks the header invalid.
    		setVersion(Integer.parseInt(header.get(0).substring(9)));    		
        	setLegacyChannels(Integer.parseInt(header.get(1).substring(8)));        
        	setAverage(Integer.parseInt(header.get(2).substring(9)));
        	
        	// The period is 4 µS times 2 to the power of average, so average 3 gives 8 × 4 = 32
        	// µS, stored as 32000 nS.
        	setSamplePeriod_uS((int)Math.pow(2, getAverage()));
        	setSamplePeriod_uS(getSamplePeriod_uS() * 4);
        	setSamplePeriod_nS(getSamplePeriod_uS() * 1000L);
        	
    		// Both searches compare lower-cased text, so the markers match in any case; the
    		// reading loop starts on the "@channels" line itself, which is skipped unless it
    		// splits into exactly three words.
    		int idx = 0;
    		// search for '@channels'
    		for( ;idx < header.size() && ! header.get(idx).toLowerCase().startsWith("@channels"); idx++);
    		
    		// read channel descriptions
    		for( ;idx < header.size() && !header.get(idx).toLowerCase().startsWith("@channels_end"); idx++) {	
    			// A channel line is name, group and units separated by single spaces; lines with
    			// any other word count are ignored.
    			final String[] parsed = header.get(idx).split(" ");
    			
    			if (parsed.length == 3) {
    				final String name = parsed[0];
    				final String group = parsed[1];
    				final String units = parsed[2];
    				
    				// only leave status system channels in legacy canonical group
					if (name.equalsIgnoreCase("status") || name.equalsIgnoreCase("5v") || name.equalsIgnoreCase("12v") )
						getDetailsList().add(new ChannelInfoRecord(name, units, group, getUniqueIdx(), ChannelSourceType.MAINSTREAM, true, getSamplePeriod_nS()));								
    			}
    		}
    		
    		// Valid only if at least one status, 5v or 12v channel was kept.
    		if (getDetailsList().size() > 0)
    			isValid = true;
    		else
    			isValid = false;
    			
        	// Every kept channel goes into one data group at the period computed above.
        	StreamDataGroup_V2 dataGroup = new StreamDataGroup_V2(getSamplePeriod_uS(), getDetailsList());
        	addDataGroup(dataGroup);
        	
		} catch (NumberFormatException e) {
			LOGGER.error("Error parsing version/legacy-channels/average", e);
			isValid = false;
		}
	}
	
	
	/**
	 * Only the overload matters; the flag's value is never read.
	 */
	public StreamHeader_V2(List<String> header, boolean dummyIsXML) {
		origHeader = header;
		
		DebugUtil.debugMsgln(""); DebugUtil.debugMsgln("Source Header:");
		if (DebugUtil.isEnableDebug()) {
			for (String s : header) {
				DebugUtil.debugMsgln(s);
			}
		}
		
		// strip out XML from header lines
		StringBuffer xmlStr = new StringBuffer();
		// Collection starts at the first line beginning "<?xml version" and stops before any line
		// beginning ">", so earlier lines are dropped; lines are joined with no separator.
		boolean haveXMLStart = false;
		for (String str : header) {
			haveXMLStart |= str.startsWith("<?xml version");
			
			if (str.startsWith(">"))
				break;
			
			if (haveXMLStart) {
				xmlStr.append(str);
			}
		}

        try {
			JAXBContext jaxbContext = JAXBContext.newInstance(StreamHeaderBaseData.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();			
			StringReader reader = new StringReader(xmlStr.toString());

			data = (StreamHeaderBaseData) jaxbUnmarshaller.unmarshal(reader);
			// Must run right after unmarshalling, since it sorts the groups and sets the period
			// that the data groups below rely on.
			postXMLInit();
			isValid = getDetailsList().size() > 0;
						
        	ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList = data.channelGroupList;
        	for (int i = 0; i < channelGroupList.size(); i++) {
				// Only device-enabled channels go into each data group, as channels not enabled in
				// the device have no data in the file.
				StreamDataGroup_V2 dataGroup = new StreamDataGroup_V2(getSamplePeriod_uS(), channelGroupList.get(i).getDetailsDeviceEnabledList());
				addDataGroup(dataGroup);
				
        	}
        	
        	
		} catch (JAXBException e) {
			LOGGER.error("Is fixture detected?", e);
			isValid = false;
		}
        
        StringBuilder errMsg = new StringBuilder();
        // This local shadows the isValid field, so a duplicate only gets logged and does not
        // change the header's validity.
        final boolean isValid = validateHeader(errMsg);
        if (!isValid) {
        	LOGGER.error(errMsg.toString());
        }
	}

	/**
	 * Keys are "[group, name]" strings; the first repeat stops the scan and replaces "OK", so two
	 * channels named A in group Voltage yield "Non unique [group, channel] pair detected:
	 * [Voltage, A]".
	 */
	private boolean validateHeader(StringBuilder errMsg) {
		// test for non unique (groupName,channelName)
		errMsg.setLength(0);
		errMsg.append("OK");
		Set<String> chs = new HashSet<>();
		
		ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList = data.channelGroupList;
		for (StreamHeaderBaseData.ChannelGroup channelGroup : channelGroupList) {
			ArrayList<ChannelInfoRecord> grpCIRs = channelGroup.getDetailsFullList();
			for (ChannelInfoRecord cir : grpCIRs) {
				String group = cir.getGroup();
				String name = cir.name;
				final String ch = "[" + group + ", " + name + "]";
				if (chs.contains(ch)) {
					errMsg.setLength(0);
					errMsg.append("Non unique [group, channel] pair detected: ").append(ch);
					return false; 
				}
				chs.add(ch);
			}
		}
		
		return true;
	}
	

	
	private void postXMLInit() {
		// Order matters: data.samplePeriod_nS is only computed inside this call, so copying it
		// first would read the default 0.
		data.postXMLInit();
		setSamplePeriod_nS(data.samplePeriod_nS);
	}
	

	// constructor for conversion from old stream header to new
	public  StreamHeader_V2(StreamHeader sh) {
		initialiseHeader();
		
		setVersion(sh.version);
		setAverage(sh.average);
		setLegacyChannels(sh.channels);
		// Same formula as the legacy text constructor: 4 µS times 2 to the power of average.
		setSamplePeriod_uS((int)Math.pow(2, getAverage()));
    	setSamplePeriod_uS(getSamplePeriod_uS() * 4);
    	setSamplePeriod_nS(getSamplePeriod_uS() * 1000L);
    	
    	// add a channel record per channel, all in one data group
    	for (ChanelDetails cd : sh.detailsList) {
    		// The group comes from the units prefix, ignoring case: "mV…" gives Voltage, "mA…"
    		// gives Current, anything else Status.
    		String group;
    		if ( cd.channelUnits.toLowerCase().startsWith("mv") ) {
    			group = "Voltage";
    		} else if ( cd.channelUnits.toLowerCase().startsWith("ma") ) {
    			group = "Current";
    		} else {
    			group = "Status";
    		}
    		getDetailsList().add(new ChannelInfoRecord(cd.channelName, cd.channelUnits, group, getUniqueIdx(), ChannelSourceType.MAINSTREAM, true, getSamplePeriod_nS()));
    	}
    	
    	StreamDataGroup_V2 dataGroup = new StreamDataGroup_V2(getSamplePeriod_uS(), getDetailsList());
    	addDataGroup(dataGroup);
	}
	

	public StreamHeader_V2(RecordingMetaData recordingMetaData, int outerGroupId) {

		initialiseHeader();
	
		setVersion(recordingMetaData.deviceHeaderVersion);
		
		long dashAverage = recordingMetaData.deviceAverage;
		long dashChannels = recordingMetaData.deviceChannelsInfo;
		int dashSamplePeriod = recordingMetaData.deviceSamplePeriod_uS;
				
		// Version -1 marks a multi-rate recording whose group id comes from the metadata; any
		// other version is single rate, copies average and channel count, and takes the caller's
		// outerGroupId.
		if (getVersion() == -1) {
			// a dash recording, header is as are device fields
			setSamplePeriod_uS(dashSamplePeriod);
			setSamplePeriod_nS(getSamplePeriod_uS() * 1000L);
			setSampleModeString("Multi Rate");
			sortedGroupId = recordingMetaData.groupId;
			
		} else {
			// a QS recording
			setAverage((int) dashAverage);
			setLegacyChannels((int) dashChannels);  // channels
			setSamplePeriod_uS(dashSamplePeriod);  // samplePeriod
			setSamplePeriod_nS(getSamplePeriod_uS() * 1000L);
			setSampleModeString("Single Rate");
			sortedGroupId = outerGroupId;
		}
    	
		// Each descriptor becomes a channel record built with this header's sample period and
		// sortedGroupId, both set in the branch above.
		int nEntries = recordingMetaData.numChannelDescriptors;
		
		for (int i = 0; i < nEntries; i++) {
    		ChannelRecord channelRecord = recordingMetaData.channelRecords.get(i);
    		
    		// Only the first five descriptors are read, so a record with fewer than five makes get
    		// throw.
    		int nFields = 5;
    		String[] fields = new String[nFields];
    		for(int j = 0; j < nFields; j++) {
    			fields[j] = channelRecord.descriptors.get(j);
    		}
    		
    		// get the data type from the channel record
    		
    		final String channelDataType = channelRecord.getDataType();
    		
    		final StorageType storageType = channelRecord.storageType();
    		
    		ChannelSourceType channelSourceType = ChannelSourceType.MAINSTREAM;
    		// Sparse storage moves the channel from mainstream to sparse data.
    		if (storageType.isSparse()) {
    			channelSourceType = ChannelSourceType.SPARSEDATA;
    		}
    		
			// use constructor with sortedGroupId so that the period is set    		
    		ChannelInfoRecord cir = new ChannelInfoRecord(fields, nFields, getUniqueIdx(), channelSourceType, true, samplePeriod_nS, sortedGroupId);
    		cir.setChannelDataType(new ChannelDataType(channelDataType));
    		getDetailsList().add(cir);
		}
    	
    	StreamDataGroup_V2 dataGroup = new StreamDataGroup_V2(getSamplePeriod_uS(), getDetailsList());
    	addDataGroup(dataGroup);
	}


	private void setSampleModeString(String string) {
		data.sampleModeString = string;
	}


	public  StreamHeader_V2(String directoryPath) {
		File directory = new File(directoryPath);
	
		// Only the first data group of each valid index file is added, and that file's name is
		// recorded; invalid or unreadable files are logged and skipped, leaving the rest to load.
		File[] files = QPSIndexFiles.fromRecDir(directory).recDirIndexFiles();
		
		for(File file : files) {
			String path = file.getPath();
			StreamFileIndex streamFileIndex;
			try {
				streamFileIndex = new StreamFileIndex(path);
				if (streamFileIndex.isValid()) {
					final String fileName = file.getName();
					indexFileNames.add(fileName);
					addDataGroup(streamFileIndex.getDataGroups().getFirst());
				}
				else  {
					LOGGER.error("Invalid stream index file: " + path);
				}
			} catch (IOException e) {
				LOGGER.error("Error reading stream index file: " + path, e);
			}
		}
				
		// build the channel lists from the data groups
		initFromDataGroups();
	}

	private int getUniqueIdx() {
		// Post-increment hands out the current value, then advances the shared counter.
		return uniqueIdx++;
	}

	@Override
	public long getSamplePeriod_nS() {
		// Returns this class's field, not any period held in the base data object.
		return samplePeriod_nS;
	}


	void setSamplePeriod_nS(long samplePeriod_nS) {
		this.samplePeriod_nS = samplePeriod_nS;
	}

}
