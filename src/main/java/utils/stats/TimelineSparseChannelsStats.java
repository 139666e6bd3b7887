/*
 * Extends SparseChannelStats with one extra integer, the number of timeline bins for a sparse
 * channel, set through the constructor and readable or replaceable afterwards, while all other
 * state goes to the parent constructor.
 */
package utils.stats;

import Channels.ChannelInfoRecord;

import java.io.File;

/***
 * TimelineSparseChannelsStats extends SparseChannelStats with the number of timeline bins
 * for the sparse data channel.
 *
 */

public class TimelineSparseChannelsStats extends SparseChannelStats {
	/**
	 * Only stored here; no code in this class uses it to change bins.
	 */
	private int timelineNumberBins;
	
	public TimelineSparseChannelsStats(ChannelInfoRecord cir, String cirKey, File cirDataFile,
			 					StatsSparseFile sparseFile, int binSize, int timelineNumberBins) {
		super(cir, cirKey, cirDataFile, sparseFile, binSize);
		this.timelineNumberBins = timelineNumberBins;
	}

	public int getTimelineNumberBins() {
		return timelineNumberBins;
	}

	public void setTimelineNumberBins(int timelineNumberBins) {
		this.timelineNumberBins = timelineNumberBins;
	}
}
