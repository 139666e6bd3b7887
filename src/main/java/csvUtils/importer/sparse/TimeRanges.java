/*
 * Holds three nanosecond time windows for importing into custom channels: the recording span found
 * from the indexed file sets, a custom-channel span set by the caller, and the requested input
 * span. setRecordingStartEndTimes and setCustomChannelsStartEndTimes should run before the input
 * setters, because those setters clamp each requested time into both windows. Until then every
 * bound is zero, so every input clamps to 0. Each getter returns the held TimeUnit object itself,
 * so changes made through it alter the stored range.
 */
package csvUtils.importer.sparse;

import FileIO.IndexedFileSet;
import FileIO.StreamFileSet;

import FileIndex.StreamFileIndex;

import application.ChartWindowController;
import application.Globals;

import com.elsano.qc.utils.TimeUnit;
import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.Utilities;

import dataSource.FileSource;
import dataSource.StreamHeader_V2;
import dataSource.StreamSource;

import java.io.File;
import java.util.List;

//
// as the name suggests, this class handles various time ranges: file, custom channels (sparse channels) and  the imported file
//

public class TimeRanges {

	/**
	 * The cast runs each time an instance is built, so Globals.chartWindowClass must already hold
	 * a ChartWindowController or construction throws ClassCastException.
	 */
	private final ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;

	protected TimeUnit recordingStartTime = new TimeUnit(0.0,"nS");
	protected TimeUnit recordingEndTime = new TimeUnit(0.0,"nS");

	public TimeRanges() {
	}

	protected TimeUnit customChannelsStartTime = new TimeUnit(0.0,"nS");
	protected TimeUnit customChannelsEndTime = new TimeUnit(0.0,"nS");

	protected TimeUnit inputStartTime = new TimeUnit(0.0,"nS");
	protected TimeUnit inputEndTime = new TimeUnit(0.0,"nS");

	public TimeUnit getRecordingStartTime() {
		return recordingStartTime;
	}

	public TimeUnit getRecordingEndTime() {
		return recordingEndTime;
	}

	public TimeUnit getCustomChannelsStartTime() {
		return customChannelsStartTime;
	}

	public TimeUnit getCustomChannelsEndTime() {
		return customChannelsEndTime;
	}

	public TimeUnit getInputStartTime() {
		return inputStartTime;
	}

	public TimeUnit getInputEndTime() {
		return inputEndTime;
	}	

	public void setInputStartTime(long time, String units) {		
		
		UnitConverter uc = new UnitConverter("nS");
		double time_nS = uc.convertToBaseUnits_ValueOnly(time, units);
	
		// Recording limits are applied first and custom-channel limits last, so where the two
		// windows differ the custom window decides. With recording 0 to 10000 nS and custom 2000
		// to 8000 nS, an input of 12000 nS becomes 10000 and then 8000.
		if (time_nS < recordingStartTime.getTime()) time_nS = recordingStartTime.getTime();
		if (time_nS > recordingEndTime.getTime()) time_nS = recordingEndTime.getTime();
		if (time_nS < customChannelsStartTime.getTime()) time_nS = customChannelsStartTime.getTime();
		if (time_nS > customChannelsEndTime.getTime()) time_nS = customChannelsEndTime.getTime();
		
		inputStartTime.setTime(time_nS);
	}

	public void setInputEndTime(long time, String units) {		
		
		UnitConverter uc = new UnitConverter("nS");
		double time_nS = uc.convertToBaseUnits_ValueOnly(time, units);
		
		// Uses the same clamping order as the start time; the start and end are not compared with
		// each other.
		if (time_nS < recordingStartTime.getTime()) time_nS = recordingStartTime.getTime();
		if (time_nS > recordingEndTime.getTime()) time_nS = recordingEndTime.getTime();
		if (time_nS < customChannelsStartTime.getTime()) time_nS = customChannelsStartTime.getTime();
		if (time_nS > customChannelsEndTime.getTime()) time_nS = customChannelsEndTime.getTime();
				
		inputEndTime.setTime(time_nS);
	}

	public void setRecordingStartEndTimes() {

		// Starting from opposite extremes lets the first file set with files set both bounds. If
		// no file set qualifies, the start stays at Double.MAX_VALUE and the end at
		// -Double.MAX_VALUE.
		double minTime_nS = Double.MAX_VALUE;
		double maxTime_nS = -Double.MAX_VALUE;

		StreamSource streamSource = chartWindowController.getStreamSource();
		FileSource fileSource = streamSource.getRwFileSource();
		StreamFileSet fileSet = fileSource.fileSet;
		List<IndexedFileSet> indexedFileSets = fileSet.getIndexedFileSets();
		for (int i = 0; i < indexedFileSets.size(); i++) {
			IndexedFileSet indexedFileSet = indexedFileSets.get(i);
			String indexFileName = indexedFileSet.getIndexFileName();
			StreamFileIndex streamFileIndex = indexedFileSet.getStreamFileIndex();
			String dirPath = streamFileIndex.directoryPath;
			File file = new File(dirPath + File.separator + indexFileName);
			long groupId = streamFileIndex.getGroupId();
			// listFiles returns null when the path is not a directory; such a file set is
			// skipped.
			File[] dataFiles = file.listFiles();
			if (dataFiles == null) {
				continue;
			}
			int numChannels = dataFiles.length;
			if (numChannels == 0) {
				continue;
			}
			long dataDirSizeBytes = Utilities.dirSizeBytes(file);
			String dirFileSizeGB = Utilities.readableFileSize(dataDirSizeBytes, 3);
			long noRecords = streamFileIndex.getNoRecords();
			long firstRecNo = streamFileIndex.getFirstRecordNumber();
			long lastRecNo = streamFileIndex.getLastRecordNumber();
			StreamHeader_V2 header = streamFileIndex.getHeader();
			double dt_nS = header.getSamplePeriod_nS();
			// Times come from record numbers multiplied by the sample period: with dt 1000 nS and
			// records 5 to 100, the set spans 5000 to 100000 nS.
			double min_dt_nS = dt_nS * firstRecNo;
			double max_dt_nS = dt_nS * lastRecNo;
			if (min_dt_nS < minTime_nS) {
				minTime_nS = min_dt_nS;
			}
			if (max_dt_nS > maxTime_nS) {
				maxTime_nS = max_dt_nS;
			}
		}

		recordingStartTime.setTime(minTime_nS);
		recordingEndTime.setTime(maxTime_nS);
	}
	
	/**
	 * Converts both bounds to nS and stores them without checking their order or comparing them
	 * with the recording span.
	 */
	public void setCustomChannelsStartEndTimes(long startTime, long endTime, String units) {
		
		UnitConverter uc = new UnitConverter("nS");
		double startTime_nS = uc.convertToBaseUnits_ValueOnly(startTime, units);
		double endTime_nS = uc.convertToBaseUnits_ValueOnly(endTime, units);
		customChannelsStartTime.setTime(startTime_nS);
		customChannelsEndTime.setTime(endTime_nS);
		
	}

}
