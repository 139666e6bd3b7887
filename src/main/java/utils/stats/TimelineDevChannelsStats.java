package utils.stats;

import Channels.ChannelInfoRecord;

import java.io.File;

/***
 * TimelineDevChannelsStats extends ChannelStats with the number of timeline bins
 * for the sample data channel.
 *
 */

public class TimelineDevChannelsStats extends ChannelStats {
	/**
	 * This is the number of timeline bins for the channel. It is held separately from binSize,
	 * which goes to ChannelStats.
	 */
	private int timelineNumberBins;
	
	public TimelineDevChannelsStats(ChannelInfoRecord cir, String cirKey, File cirDataFile,
									int binSize, int timelineNumberBins) {
		super(cir, cirKey, cirDataFile, binSize);
		this.timelineNumberBins = timelineNumberBins;
	}

	public int getTimelineNumberBins() {
		return timelineNumberBins;
	}

	public void setTimelineNumberBins(int timelineNumberBins) {
		this.timelineNumberBins = timelineNumberBins;
	}

}
