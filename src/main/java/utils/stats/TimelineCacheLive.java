package utils.stats;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import dataSource.SourceDataGroupList;
import dataSource.StreamHeaderBaseData;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/***
 * TimelineCacheLive maintains a copy of the timeline cache by updating the cache
 * with values for each group of channels as they are read in.
 *
 */

@SuppressWarnings("serial")
public class TimelineCacheLive extends CacheLive {
	private int maxNumBins;
	private int[] binSizeThresholds;
	private boolean limitMaxNumberBins = false;
	
	private boolean prepareBeforeSaving = false;
	
	/**
	 * Once any channel passes 100000 bins, caching stops for every channel, and saveToFile refuses
	 * to save from then on.
	 */
	private final boolean stopCachingAfterMaxNumberBinsExceeded = true;
	private final int stopCachingMaxNumberBinsExceeded = 100000;
	private boolean maxNumberBinsExceeded = false;
	
	public TimelineCacheLive() {
		initialise();
	}
	
	private void initialise() {
		CacheConfig cacheConfig = new CacheConfig();
		maxNumBins = cacheConfig.getMaxNumBins();
		binSizeThresholds = cacheConfig.getBinSizeThresholds();
	}

	public int getMaxNumBins() {
		return maxNumBins;
	}

	public void setMaxNumBins(int maxNumBins) {
		this.maxNumBins = maxNumBins;
	}

	public int[] getBinSizeThresholds() {
		return binSizeThresholds;
	}

	public void setBinSizeThresholds(int[] binSizeThresholds) {
		this.binSizeThresholds = binSizeThresholds;
	}

	public boolean isLimitMaxNumberBins() {
		return limitMaxNumberBins;
	}

	public void setLimitMaxNumberBins(boolean limitMaxNumberBins) {
		this.limitMaxNumberBins = limitMaxNumberBins;
	}

	/***
	 * cacheTimeline is the main processing method for adding values to the cache.  The
	 * recently read values in each SourceDataBufferList are added to the cache for the
	 * enabled channels of the matching channel group.
	 * @param sourceDataGroupList -- the group of channel values read
	 */
	public void cacheTimeline(SourceDataGroupList sourceDataGroupList) {
		// The flag is never cleared, so after the bin limit is passed no further groups are
		// cached.
		if (maxNumberBinsExceeded) {
			return;
		}

		SourceDataBufferList[] sdbListArray = sourceDataGroupList.getOuterGroupBufferList();
		ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList = sourceDataGroupList.getChannelGroupList();
		// Buffer lists and channel groups are matched by index, so both lists must have the same
		// order and length.
		for (int i = 0; i < sdbListArray.length; i++) {
			SourceDataBufferList sdbList = sdbListArray[i];
			StreamHeaderBaseData.ChannelGroup channelGroup = channelGroupList.get(i);
			// use ChannelInfoRecords in DetailsDeviceEnabledChannelList
			ArrayList<ChannelInfoRecord> cirs = channelGroup.getDetailsDeviceEnabledList();
			addValues(sdbList, cirs);
		}
	}
	
	/***
	 * addValues adds values to the cache for a group of channels.
	 * @param sdbList -- a list of SourceDataBuffers containing the channel values read
	 * @param cirs -- a list of ChannelInfoRecords describing the channels whose values have
	 * 		been read
	 */
	private void addValues(SourceDataBufferList sdbList, ArrayList<ChannelInfoRecord> cirs) {
		// Buffers and ChannelInfoRecords are also paired by index; cirs needs at least as many
		// entries as sdbList has buffers.
		for (int i = 0; i < sdbList.size(); i++) {
			SourceDataBuffer sdBuffer = sdbList.getSourceDataBuffer(i);
			ChannelInfoRecord cir = cirs.get(i);
			if (cir.getGroup().equalsIgnoreCase("status")) {
				continue;           // status values are not cached in the timeline
			}
			else {
				int numValues = sdBuffer.getValidDataElementLen();
				double[] values = sdBuffer.getDataDouble();
				String cirKey = CacheStats.getInstance().timelineCIRKey(cir);
				ChannelRecord chRecord = channelStats.get(cirKey);
				// A new channel is registered before its values are added, because the keyed
				// addValues reads the record without a null check.
				if (chRecord == null) {
					addChannel(cir);
				}
				addValues(cirKey, values, numValues);
			}
		}
	}
	
	/***
	 * addValues updates the statistics for the given channel when multiple values are added 
	 * in a single call.
	 * @param cirKey -- the key identifying the ChannelInfoRecord associated with the given 
	 * 		values
	 * @param values -- a list of new channel values
	 * @param numValues -- the number of valid values in the values list
	 * @return true if the given values are successfully added
	 */
	public boolean addValues(String cirKey, double[] values, int numValues) {
		ChannelRecord channelRecord = channelStats.get(cirKey);
		StatsBins statsBins = channelRecord.getBins();
		int numBins = statsBins.numberBins();
		// The limit check uses the bin count before the values are added, so a channel can finish
		// one call above 100000 bins. The call returns true even though nothing was added.
		if (stopCachingAfterMaxNumberBinsExceeded && numBins > stopCachingMaxNumberBinsExceeded) {
			maxNumberBinsExceeded = true;
			return true;
		}

		boolean addOK = channelRecord.addValues(values, numValues);
		
		// limitMaxNumberBins is initially set to false; when set, the bins are 
		// reduced to maxNumBins once they exceed twice that number
		numBins = statsBins.numberBins();
		// Example: with maxNumBins 500, reduction happens only once there are more than 1000 bins,
		// and the bins go back to 500. This keeps reductions from running on every call.
		if (limitMaxNumberBins && numBins > 2*maxNumBins) {
			StatsBins reudcedStatsBins = statsBins.reduceToNBins(maxNumBins);
			// The reduced bins replace the record's bins instead of changing them in place, so
			// they must be stored with setBins.
			channelRecord.setBins(reudcedStatsBins);
		}
		
		return addOK;
	}
	
	/***
	 * addValue adds a single value for the given record number to the specified
	 * channel record, creating the channel record if needed.
	 * @param cir -- the ChannelInfoRecord associated with the given value
	 * @param recNo -- the record number associated with the given value
	 * @param value -- the value to be recorded
	 * @param endMarker -- boolean indicating whether this value should terminate the
	 * 		processing for the given record number
	 * @return true if the given value is successfully added
	 */
	public boolean addValue(ChannelInfoRecord cir, long recNo, double value, boolean endMarker) {
		String cirKey = CacheStats.getInstance().timelineCIRKey(cir);
		ChannelRecord channelRecord = channelStats.get(cirKey);
		if (channelRecord == null) {
			addChannel(cir);
			// The record is read again after addChannel so the new entry is used. It can still be
			// null for channel source types other than MAINSTREAM or SPARSEDATA.
			channelRecord = channelStats.get(cirKey);
		}
		
		StatsBins statsBins = channelRecord.getBins();
		int numBins = statsBins.numberBins();
		if (stopCachingAfterMaxNumberBinsExceeded && numBins > stopCachingMaxNumberBinsExceeded) {
			maxNumberBinsExceeded = true;
			return true;
		}

		boolean addOK = channelRecord.addValue(recNo, value, endMarker);
		
		// limitMaxNumberBins is initially set to false; when set, the bins are 
		// reduced to maxNumBins once they exceed twice that number
		numBins = statsBins.numberBins();
		if (limitMaxNumberBins && numBins > 2*maxNumBins) {
			StatsBins reudcedStatsBins = statsBins.reduceToNBins(maxNumBins);
			channelRecord.setBins(reudcedStatsBins);
		}
		
		return addOK;
	}
	
	/***
	 * prepareBeforeSaving adjusts the number of bins for each channel
	 * according to the current size of the bins and the thresholds registered in binSizeThresholds.
	 */
	private void prepareBeforeSaving() {
		Iterator<Map.Entry<String, ChannelRecord>> it = channelStats.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ChannelRecord> entry = it.next();
			ChannelRecord channelRecord = entry.getValue();
			StatsBins statsBins = channelRecord.getBins();
			int numBins = statsBins.numberBins();
			
			// adjust the number of bins as appropriate
			// there are four bin number ranges we recognise
			// 1. 0 <= numBins < binSizeThresholds[0]
			// 2. binSizeThresholds[0] < numBins < binSizeThresholds[1]
			// 3. binSizeThresholds[1] < numBins < binSizeThresholds[2]
			// 4. numBins > binSizeThresholds[2]
			if (numBins < binSizeThresholds[0]) {
				StatsBins expandedStatsBins = statsBins.expandToNBins(binSizeThresholds[0]);	               
				channelRecord.setBins(expandedStatsBins);
			}
			else if (numBins > binSizeThresholds[0] && numBins < binSizeThresholds[1]) {
				StatsBins reducedStatsBins = statsBins.reduceToNBins(binSizeThresholds[0]);	               
				channelRecord.setBins(reducedStatsBins);
			}
			else if (numBins > binSizeThresholds[1] && numBins < binSizeThresholds[2]) {
				StatsBins reducedStatsBins = statsBins.reduceToNBins(binSizeThresholds[1]);	               
				channelRecord.setBins(reducedStatsBins);
			}
			else if (numBins > binSizeThresholds[2]) {
					StatsBins reducedStatsBins = statsBins.reduceToNBins(binSizeThresholds[2]);	               
					channelRecord.setBins(reducedStatsBins);
			}
		}
	}
	
	/***
	 * saveToFile saves the current live timeline cache to file, first adjusting
	 * the number of bins when prepareBeforeSaving is set.
	 * @return true if the live timeline cache is successfully saved
	 */
	public boolean saveToFile() {
		// Once the bin limit has been passed, the cache is never saved, because it only holds part
		// of the values.
		if (maxNumberBinsExceeded) {
			return false;
		}
		
		// Bins are only adjusted before saving when prepareBeforeSaving is set. It starts false
		// and no setter changes it.
		if (prepareBeforeSaving) {
			prepareBeforeSaving();
		}

		return CacheStats.getInstance().saveTimelineCacheLiveToFile();
	}
	
	/*************************************
	 * 
	 * Methods needed for CacheLive abstract methods
	 *
	 *************************************/
	
	/***
	 * addChannel creates a new ChannelRecord for the given channel and 
	 * adds it to the stats cache.
	 * @param cir -- the ChannelInfoRecord for the channel
	 */
	@Override
	public void addChannel(ChannelInfoRecord cir) {
		String cirKey = CacheStats.getInstance().timelineCIRKey(cir);
		ChannelSourceType channelSourceType = cir.getChannelSourceType();
		ChannelRecord chRecord;
		// Both record types are created without a data file, and only these two source types get a
		// record.
		if (channelSourceType == ChannelSourceType.MAINSTREAM) {
			chRecord = new ChannelStats(cir, cirKey, null, binSize);
		}
		else if (channelSourceType == ChannelSourceType.SPARSEDATA) {
			chRecord = new SparseChannelStats(cir, cirKey, null, null, binSize);
		}
		else {
			// For any other source type a null record is stored under the key, so later lookups of
			// that key return null.
			chRecord = null;
		}
		channelStats.put(cirKey, chRecord);
	}

}
