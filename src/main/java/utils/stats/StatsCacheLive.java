/*
 * Feeds live stream data into per-channel statistics records kept in the inherited channelStats
 * map, starting disabled. cacheStats pairs each outer buffer list with the channel group at the
 * same index, and each buffer in it with the enabled channel record at the same index, so these
 * lists must share order and length. Channels in the status group are skipped, and a channel seen
 * for the first time is registered before its values are added.
 */
package utils.stats;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import dataSource.SourceDataGroupList;
import dataSource.StreamHeaderBaseData;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.util.ArrayList;

public class StatsCacheLive extends CacheLive {

	
	public StatsCacheLive() {
		initialise();
	}

	private void initialise() {
		this.isEnabled = false;
	}

	public void cacheStats(SourceDataGroupList sourceDataGroupList) {
		SourceDataBufferList[] sdbListArray = sourceDataGroupList.getOuterGroupBufferList();
		ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList = sourceDataGroupList.getChannelGroupList();
		for (int i = 0; i < sdbListArray.length; i++) {
			SourceDataBufferList sdbList = sdbListArray[i];
			StreamHeaderBaseData.ChannelGroup channelGroup = channelGroupList.get(i);
			ArrayList<ChannelInfoRecord> cirs = channelGroup.getDetailsDeviceEnabledList();
			this.addValues(sdbList, cirs);
		}
	}

	/**
	 * Only each buffer's valid element count is passed on, so data past it is ignored.
	 */
	private void addValues(SourceDataBufferList sdbList, ArrayList<ChannelInfoRecord> cirs) {
		for (int i = 0 ; i < sdbList.size(); i++) {
			SourceDataBuffer sdBuffer = sdbList.getSourceDataBuffer(i);
			ChannelInfoRecord cir = cirs.get(i);
			if (cir.getGroup().equalsIgnoreCase("status")) continue;
			int numValues = sdBuffer.getValidDataElementLen();
			double[] values = sdBuffer.getDataDouble();
			String cirKey = ChannelRecord.cirKey(cir);
			
			//check it exists in the cache.. if not, add it!
			ChannelRecord chRecord = this.channelStats.get(cirKey);
			if (chRecord == null) this.addChannel(cir);
			this.addValues(cirKey, values, numValues);
		}
	}

	/**
	 * Expects cirKey to be registered already; the private addValues ensures that by calling
	 * addChannel first.
	 */
	public boolean addValues(String cirKey, double[] values, int numValues) {
		ChannelRecord channelRecord = this.channelStats.get(cirKey);
		return channelRecord.addValues(values, numValues);
	}

	public boolean saveToFile() {
		return CacheStats.getInstance().saveStatsCacheLiveToFile();
	}

	/**
	 * Mainstream channels get a ChannelStats, sparse-data channels a SparseChannelStats, both
	 * sized by the inherited binSize.
	 */
	@Override
	public void addChannel(ChannelInfoRecord cir) {
		String cirKey = ChannelRecord.cirKey(cir);
		ChannelSourceType channelSourceType = cir.getChannelSourceType();
		ChannelRecord chRecord = null;
		if (channelSourceType == ChannelSourceType.MAINSTREAM) {
			chRecord = new ChannelStats(cir, cirKey, null, binSize);
		} else if (channelSourceType == ChannelSourceType.SPARSEDATA) {
			chRecord = new SparseChannelStats(cir, cirKey, null, null, binSize);
		}
		this.channelStats.put(cirKey, chRecord);
	}

	
}
