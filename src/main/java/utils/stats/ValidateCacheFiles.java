/*
 * Checks whether cached stats and timeline files still match the current recording. The stats
 * check always passes. The timeline file passes only when it exists and its set of distinct
 * non-status channel keys equals the set built from the recording directory's index files plus the
 * sparse data files.
 */
package utils.stats;

import FileIndex.RecordingMetaData;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import utils.pairs.StringPair;

public class ValidateCacheFiles {
	
	public boolean isValidStatAndTimelinesCacheFiles(File statsFile, File tlFile) throws IOException {
		boolean isValid;
		
		// The timeline check runs only after the stats check passes, which it always does.
		isValid = isValidStatsCacheFile(statsFile);
		if (!isValid) {
			return false;
		}
		
		isValid = isValidTimelineCacheFile(tlFile);
		if (!isValid) {
			return false;
		}
		
		return true;
	}
	
	public boolean isValidStatsCacheFile(File statsFile) throws IOException {
		// stats files are not checked, so all files are assumed OK
		return true;
	}
	
	public boolean isValidTimelineCacheFile(File tlFile) throws IOException {		
		if (tlFile == null || !tlFile.exists()) {
			return false;
		}
		
		// first collect the list of CIRKeys (group:channel:tl) for the timeline cache in the 
		// specified recording directory 
		Set<String> tlCIRKeys = recordingTimelineCIRKeys();
				
		Set<String> tlFileCIRKeys = new HashSet<String>();		
		boolean isTextFile = CacheStats.getInstance().isTimelineFileText();
		LinePropertiesReader reader = null;
		reader = new LinePropertiesReader(tlFile, isTextFile);
		while (reader.hasNext()) {
			LineProperties lineProperties = reader.next();
			String lineCIRKey = lineProperties.cirKey;
			// Repeated keys and any key containing "status" anywhere are skipped, so each channel
			// counts once.
			if (tlFileCIRKeys.contains(lineCIRKey) || lineCIRKey.contains("status")) {
				continue;
			}
			else {
				tlFileCIRKeys.add(lineCIRKey);
	
			}
		}
		reader.closeFile();
		
		// With equal sizes, removing every file key leaves the recording set empty only when both
		// sets match; e.g. recording {a:x:tl, a:y:tl} against file {a:x:tl, a:z:tl} leaves a:y:tl,
		// so false.
		if (tlCIRKeys.size() != tlFileCIRKeys.size()) {
			return false;
		}
		
		Iterator<String> it = tlFileCIRKeys.iterator();
		while (it.hasNext()) {
			String tlFileCIRKey = it.next();
			if (tlCIRKeys.contains(tlFileCIRKey)) {
				tlCIRKeys.remove(tlFileCIRKey);
			}
		}
		
		if (!tlCIRKeys.isEmpty()) {
			return false;
		}
	
		return true;
	}
	
	private Set<String> recordingTimelineCIRKeys() {
		Set<String> tlCIRKeys = new HashSet<String>();
		File[] idxFiles = CacheStats.getInstance().recordingDirIdxFiles();
		for (File idxFile : idxFiles) {
			RecordingMetaData rmd = new RecordingMetaData(idxFile.getAbsolutePath());
			boolean readOK = rmd.read();
			if (!readOK) {
				// A failed index read stops the scan and returns only the keys gathered so far,
				// without the sparse keys.
				return tlCIRKeys;
			}
			StringPair[] groupChannels = rmd.groupChannels();
			for (StringPair groupChannel : groupChannels) {
				String group = groupChannel.getKey();
				String channel = groupChannel.getValue();
				if (!group.equalsIgnoreCase("status")) {
					// For example, group Power and channel Volts give power:volts:tl.
					String tlCIRKey = group.toLowerCase() + ":" + channel.toLowerCase() + ":tl";
					tlCIRKeys.add(tlCIRKey);
				}
			}
		}
		// add the keys for the sparse channels
		List<StatsSparseFile> sparseFiles = CacheStats.getInstance().sparseFiles();
		for (StatsSparseFile sparseFile : sparseFiles) {
			// Lower-cased like the keys of the timeline file.
			String tlCIRKey = sparseFile.channelGroup.toLowerCase() + ":" + sparseFile.channelName.toLowerCase() + ":tl";
			tlCIRKeys.add(tlCIRKey);
		}
		
		return tlCIRKeys;
	}

}
