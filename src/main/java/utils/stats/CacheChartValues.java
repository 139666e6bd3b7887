package utils.stats;

import Channels.ChannelInfoRecord;

import com.elsano.qc.utils.Interval;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.quads.DMinMaxMeanRMS;

import dataSource.BufferDataStats;
import dataSource.FileSource;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Use the timeline stats file to generate the min, max, mean and RMS values
 * for display in a small graphical chart
 */
public class CacheChartValues extends CacheValues {
	private Map<String, DMinMaxMeanRMS[]> tlValues;

	public Map<String, DMinMaxMeanRMS[]> chartValues(long startRecNo, long endRecNo, int screenWidth)
	{
		Range recNoRange = new Range(startRecNo, endRecNo);
		return chartValues(recNoRange, screenWidth);
	}
	
	/**
	 * Generate the min, max, mean, RMS values suitable for display
	 * 
	 * @param recNoRange
	 * @return
	 */
	public Map<String, DMinMaxMeanRMS[]> chartValues(Range recNoRange, int screenWidth) {
		// generate the screen width values
		Map<String, DMinMaxMeanRMS[]> screenValues = new HashMap<String, DMinMaxMeanRMS[]>();
		// setup chart values
		Map<String, ChannelRecord> channelRecords = CacheStats.getInstance().getChannelStats();
		for (Map.Entry<String, ChannelRecord> entry : channelRecords.entrySet()) {
			String cirKey = entry.getKey();
			ChannelRecord chRecord = entry.getValue();
			ChannelInfoRecord cir = chRecord.getCir();

			String type = CacheStats.typeFromKey(cirKey);
			// Entries whose key type is "tl" are skipped so that each channel is handled once,
			// from its stats entry, with the result stored under the timeline key.
			if (type.equals("tl")) {
				continue;
			}

			cirKey = CacheStats.getInstance().timelineCIRKey(cir);
			
			// Records of any other type are silently left out of the result map.
			if (chRecord instanceof ChannelStats) {
				ChannelStats chTimeline = (ChannelStats) chRecord;
				// dev channel stats
				generateScreenTimelineValues_dev(recNoRange, screenWidth, cirKey, chTimeline, screenValues);
			} else if (chRecord instanceof SparseChannelStats) {
				SparseChannelStats chTimeline = (SparseChannelStats) chRecord;
				// sparse channel stats
				generateScreenTimelineValues_sparse(recNoRange, screenWidth, cirKey, chTimeline, screenValues);
			}
		}
		
		return screenValues;
	}

	// generate the timeline values for the screen display using the dev stats
	private void generateScreenTimelineValues_dev(Range recNoRange, int screenWidth, String cirKey,
			ChannelStats chTimeline, Map<String, DMinMaxMeanRMS[]> screenValues) {
		List<DMinMaxMeanRMS> chStatsBinsValues = new ArrayList<DMinMaxMeanRMS>();
		StatsBins chStatsBins = chTimeline.getBins();
		Iterator<StatsBin> it = chStatsBins.iterator();
		while (it.hasNext()) {
			StatsBin chStatsBin = it.next();
			// Only bins inside the requested record range are collected, and they are kept in
			// iteration order before being reduced to screen width.
			if (!chStatsBin.isInRange(recNoRange)) {
				continue;
			}
			
			double min = chStatsBin.min();
			double max = chStatsBin.max();
			double mean = chStatsBin.mean();
			double rms = chStatsBin.rms();
			DMinMaxMeanRMS minMaxMeanRMS = new DMinMaxMeanRMS(min, max, mean, rms);
			chStatsBinsValues.add(minMaxMeanRMS);
		}
		// compress the timeline values for the screen display
		DMinMaxMeanRMS[] compressedValues = reduce_dev_quads(chStatsBinsValues, screenWidth);
		screenValues.put(cirKey, compressedValues);
	}

	// generate the timeline values for the screen display using the sparse stats
	private void generateScreenTimelineValues_sparse(Range recNoRange, int screenWidth, String cirKey,
			SparseChannelStats chTimeline, Map<String, DMinMaxMeanRMS[]> screenValues) {
		StatsBins chStatsBins = chTimeline.getBins();
		Set<StatsBin> chStatsBinsInRange = chStatsBins.getBins(recNoRange.getStart(), recNoRange.getEnd());
		int numberTimelineBins = chStatsBinsInRange.size();
		// Fewer bins than pixels means each bin is spread over several pixels; otherwise intervals
		// are merged into bins and then reduced.
		if (numberTimelineBins < screenWidth) {
			generateScreenTimelineValues_sparse_less_than_screenWidth(recNoRange, screenWidth, cirKey, chTimeline, screenValues);
		} else {
			generateScreenTimelineValues_sparse_more_than_screenWidth(recNoRange, screenWidth, cirKey, chTimeline, screenValues);
		}	
	}
	
	// generate the timeline values for the screen based on the intervals < screen width
	private void generateScreenTimelineValues_sparse_less_than_screenWidth(Range recNoRange, int screenWidth, String cirKey,
			SparseChannelStats chTimeline, Map<String, DMinMaxMeanRMS[]> screenValues) {
		
		// Every pixel starts as NoValueAvailable so that gaps between sparse bins show as no data
		// rather than zero.
		DMinMaxMeanRMS[] screenWidthValues = new DMinMaxMeanRMS[screenWidth];
		for (int i = 0; i < screenWidth; i++) {
			screenWidthValues[i] = new DMinMaxMeanRMS(ChannelInfoRecord.NoValueAvailable, ChannelInfoRecord.NoValueAvailable,
					ChannelInfoRecord.NoValueAvailable, ChannelInfoRecord.NoValueAvailable);
		}
		
		// setup the tl intervals and their values
		StatsBins chStatsBins = chTimeline.getBins();
		Set<StatsBin> chStatsBinsInRange = chStatsBins.getBins(recNoRange.getStart(), recNoRange.getEnd());
		int numberTimelineBins = chStatsBinsInRange.size();
		DMinMaxMeanRMS[] binMinMaxMeanRMSs = new DMinMaxMeanRMS[numberTimelineBins];
		Interval[] binIntervals = new Interval[numberTimelineBins];
		
		int arrayIndex = 0;
		for (StatsBin statsBin : chStatsBinsInRange) { 
			SparseStatsBin chStatsBin = (SparseStatsBin)statsBin;
			SortedSet<SparseBinInterval> intervals = chStatsBin.getIntervals();
			Iterator<SparseBinInterval> jt = intervals.iterator();
			double binMin = Double.MAX_VALUE; 
			double binMax = -Double.MAX_VALUE; 
			double binMean = 0;
			double binRMS =0;
			int intervalCount = 0;
			long binIntervalMin = Long.MAX_VALUE;
			long binIntervalMax = -Long.MAX_VALUE;
			while (jt.hasNext()) {
				SparseBinInterval sparseBinInterval = jt.next();
				long intervalMinRecNo = sparseBinInterval.getMinRecNo();
				long intervalMaxRecNo = sparseBinInterval.getMaxRecNo();
				double intervalMin = sparseBinInterval.getMinValue();
				double intervalMax = sparseBinInterval.getMaxValue();
				binMin = Math.min(intervalMin, binMin);
				binMax = Math.max(intervalMax, binMax);
				binIntervalMin = Math.min(intervalMinRecNo, binIntervalMin);
				binIntervalMax = Math.max(intervalMaxRecNo, binIntervalMax);
				binMean = binMean + sparseBinInterval.getMeanValue();
				binRMS = binRMS + sparseBinInterval.getRMSValue();
				intervalCount++;
			}
			// A bin with no intervals keeps the sentinel extremes, so all four values become
			// NoValueAvailable.
			if ((binMin == Double.MAX_VALUE) || (binMax == -Double.MAX_VALUE)) {
				// no intervals 
				binMin = ChannelInfoRecord.NoValueAvailable;
				binMax = ChannelInfoRecord.NoValueAvailable;
				binMean = ChannelInfoRecord.NoValueAvailable;
				binRMS = ChannelInfoRecord.NoValueAvailable;
			}
			// setup the min, max, mean, rms quad
			if (binMean == 0) {
				binMean = ChannelInfoRecord.NoValueAvailable;
			} else {
				// The mean is the plain average of interval means and is not weighted by interval
				// length; for example, means of 2 and 4 give 3.
				binMean = binMean / intervalCount;
			}
			if (binRMS == 0) {
				binRMS = ChannelInfoRecord.NoValueAvailable;
			} else {
				binRMS = binRMS / intervalCount;
			}
			DMinMaxMeanRMS binMinMaxMean = new DMinMaxMeanRMS(binMin, binMax, binMean, binRMS);
			Interval binInterval = new Interval(binIntervalMin, binIntervalMax);
			binMinMaxMeanRMSs[arrayIndex] = binMinMaxMean;
			binIntervals[arrayIndex] = binInterval;
			arrayIndex++;
			
		}
		
		// calculate the tl stats from the dataset interval to the screen width interval
		long datasetStartRecNo = recNoRange.getStart();
		long datasetEndRecNo = recNoRange.getEnd();
		Interval datasetRecNoInterval = new Interval(datasetStartRecNo, datasetEndRecNo);
		Interval screenWidthInterval = new Interval(0, screenWidth - 1);
		for (int i = 0; i < numberTimelineBins; i++) {
			DMinMaxMeanRMS binMinMaxMeanRMS = binMinMaxMeanRMSs[i];
			Interval binInterval = binIntervals[i];
			double binMinValue = binMinMaxMeanRMS.getMin();
			double binMaxValue = binMinMaxMeanRMS.getMax();
			double binMeanValue = binMinMaxMeanRMS.getMean();
			double binRMSValue = binMinMaxMeanRMS.getRMS();
			long binIntervalMinRecNo = (long) binInterval.getMin();
			long binIntervalMaxRecNo = (long) binInterval.getMax();
			// Bins with no values are skipped, so their pixels keep the NoValueAvailable
			// placeholder.
			if ((binMinValue == ChannelInfoRecord.NoValueAvailable) && (binMaxValue == ChannelInfoRecord.NoValueAvailable)) {
				continue;
			}
			
			// The bin's record span is mapped linearly onto pixels 0..screenWidth-1; for example,
			// with range 0..999 and width 100, records 500..599 cover about pixels 50..59.
			int screenWidthIntervalMin = Math.max(0, (int) datasetRecNoInterval.mappedPoint(binIntervalMinRecNo, screenWidthInterval));
			int screenWidthIntervalMax = Math.min(screenWidth - 1, (int) datasetRecNoInterval.mappedPoint(binIntervalMaxRecNo, screenWidthInterval));
			// A later bin overwrites the pixels it shares with an earlier one.
			for (int j = screenWidthIntervalMin; j <= screenWidthIntervalMax; j++) {
				// setup the screen width values for the interval
				screenWidthValues[j] = new DMinMaxMeanRMS(binMinValue, binMaxValue, binMeanValue, binRMSValue);
			}
		}
		
		// save the screen width values
		screenValues.put(cirKey, screenWidthValues);
	}
	
	// generate the timeline values for the screen based on the intervals > screen width
	private void generateScreenTimelineValues_sparse_more_than_screenWidth(Range recNoRange, int screenWidth, String cirKey,
			SparseChannelStats chTimeline, Map<String, DMinMaxMeanRMS[]> screenValues) {
		// setup the tl intervals and their values
		StatsBins chStatsBins = chTimeline.getBins();
		Set<StatsBin> chStatsBinsInRange = chStatsBins.getBins(recNoRange.getStart(), recNoRange.getEnd());
		int numberTimelineBins = chStatsBinsInRange.size();
		DMinMaxMeanRMS[] chStatsBinsValues = new DMinMaxMeanRMS[numberTimelineBins];
		
		// calculate the tl stats from the dataset interval to the timeline bins interval
		long datasetStartRecNo = recNoRange.getStart();
		long datasetEndRecNo = recNoRange.getEnd();
		Interval datasetRecNoInterval = new Interval(datasetStartRecNo, datasetEndRecNo);
		// Here the target axis is the bin index range 0..numberTimelineBins-1, not the screen, so
		// intervals land in bins before the final reduction.
		Interval timelineBinsInterval = new Interval(0, numberTimelineBins - 1);
		for (StatsBin statsBin : chStatsBinsInRange) { 
			SparseStatsBin chStatsBin = (SparseStatsBin)statsBin;
			SortedSet<SparseBinInterval> intervals = chStatsBin.getIntervals();
			for (SparseBinInterval sparseBinInterval : intervals) {
				long intervalMinRecNo = sparseBinInterval.getMinRecNo();
				long intervalMaxRecNo = sparseBinInterval.getMaxRecNo();
				double intervalMin = sparseBinInterval.getMinValue();
				double intervalMax = sparseBinInterval.getMaxValue();
				double intervalMean = sparseBinInterval.getMeanValue();
				double intervalRMS = sparseBinInterval.getRMSValue();
				int timelineBinsIntervalMin = Math.max(0, (int) datasetRecNoInterval.mappedPoint(intervalMinRecNo, timelineBinsInterval));
				int timelineBinsIntervalMax = Math.min(numberTimelineBins - 1, (int) datasetRecNoInterval.mappedPoint(intervalMaxRecNo, timelineBinsInterval));
				for (int i = timelineBinsIntervalMin; i <= timelineBinsIntervalMax; i++) {
					DMinMaxMeanRMS chStatsBinsQuad = chStatsBinsValues[i];
					// The first interval mapped to a bin sets its quad; later ones widen min and
					// max.
					if (chStatsBinsQuad == null) {
						chStatsBinsValues[i] = new DMinMaxMeanRMS(intervalMin, intervalMax, intervalMean, intervalRMS);
					} else {
						// adjust the tl values for the interval
						chStatsBinsQuad.setMin(Math.min(intervalMin, chStatsBinsQuad.getMin()));
						chStatsBinsQuad.setMax(Math.max(intervalMax, chStatsBinsQuad.getMax()));
						// The running mean and RMS are halved pairwise, so later intervals weigh
						// more; for example, 2, 4, 6 gives ((2+4)/2+6)/2 = 4.5.
						chStatsBinsQuad.setMean((intervalMean + chStatsBinsQuad.getMean()) / 2.0);
						chStatsBinsQuad.setRMS((intervalRMS + chStatsBinsQuad.getRMS()) / 2.0);
					}
				}
			}
		}
		// compress the timeline values for the screen display
		DMinMaxMeanRMS[] compressedValues = reduce_sparse_quads(chStatsBinsValues, screenWidth);
		screenValues.put(cirKey, compressedValues);
	}

	/**
	 * Read the timeline cached values into the data buffers
	 * 
	 * @param channelGroupData
	 * @param start
	 * @param end
	 * @param len
	 * @param sourceDataBufferList
	 */
	public void readData(FileSource.ChannelGroupData channelGroupData, long start, long end, int len,
			SourceDataBufferList sourceDataBufferList) {
		// assign the cir to the buffer as this is not done further up the tree or for
		// cached data
		ArrayList<ChannelInfoRecord> requestedChannels = channelGroupData.channels;
		// Buffers and requested channels are paired by index, so the two lists must be the same
		// length and in the same order.
		for (int i = 0; i < sourceDataBufferList.bufferList.size(); i++) {
			SourceDataBuffer sdb = sourceDataBufferList.bufferList.get(i);
			// set the stats channel details in order to find the file to open, channel call
			// will not generate a channel
			ChannelInfoRecord cir = requestedChannels.get(i);
			sdb.setChanelDefinition(cir);
		}

		// generate the timeline cached values
		Range recNoRange = new Range(start, end);
		int numRecords = sourceDataBufferList.bufferList.getFirst().getValidDataElementLen();
		// Each screen point takes four doubles, so the buffer length divided by 4 gives the width;
		// for example, 4000 elements give 1000 points, and integer division drops any remainder.
		int screenWidth = numRecords / 4;
		// The result is kept in tlValues because readData_ppr reads it per buffer; readData must
		// run before that lookup.
		tlValues = chartValues(recNoRange, screenWidth);

		// copy the timeline values into the data buffers
		readDataList_double(recNoRange, sourceDataBufferList);

		// generate stats for each channel
		ArrayList<BufferDataStats> channelStats = channelGroupData.stats;
		// Stats are calculated over the interleaved quad data written into each buffer, and the
		// stats list is paired with the buffers by index.
		for (int i = 0; i < channelStats.size(); i++) {
			BufferDataStats chBDS = channelStats.get(i);
			SourceDataBuffer sdb = sourceDataBufferList.getSourceDataBuffer(i);
			double[] data = sdb.getDataDouble();
			long dt_nS = requestedChannels.get(i).getSampleTime_nS();
			chBDS.calcStats(true, data, dt_nS);
		}
	}

	private void readDataList_double(Range recNoRange, SourceDataBufferList dataList) {
		// now associate each tl data buffer with the corresponding cir key (ie stats key
		// for tl stats)
		for (int i = 0; i < dataList.size(); i++) {
			SourceDataBuffer sdb = dataList.getSourceDataBuffer(i);
			if (sdb != null)
				readData_ppr(recNoRange, sdb);
		}
	}

	// read the screen width samples for the tl-quads from each of the timeline
	// buffers
	private void readData_ppr(Range recNoRange, SourceDataBuffer dataBuffer) {
		ChannelInfoRecord cir = dataBuffer.getChanelDefinition();
		String cirKey = CacheStats.getInstance().timelineCIRKey(cir);
		int numRecords = dataBuffer.getValidDataElementLen();

		// setup the data buffer values
		double[] values = new double[numRecords];
		// assign back the required number of samples for the timeline of interest
		DMinMaxMeanRMS[] cirTLValues = tlValues.get(cirKey);
		// Channels with no cached timeline entry keep their existing buffer data unchanged.
		if (cirTLValues == null) {
			return;
		}
		for (int i = 0; i < cirTLValues.length; i++) {
			DMinMaxMeanRMS quad = cirTLValues[i];
			double minValue = quad.getMin();
			double maxValue = quad.getMax();
			double meanValue = quad.getMean();
			double rmsValue = quad.getRMS();
			// If either extreme is missing, mean and RMS are forced to NoValueAvailable so that no
			// partial quad is drawn.
			if ((minValue == ChannelInfoRecord.NoValueAvailable) || (maxValue == ChannelInfoRecord.NoValueAvailable)) {
				// no timeline values
				meanValue = ChannelInfoRecord.NoValueAvailable;
				rmsValue = ChannelInfoRecord.NoValueAvailable;
			}
			// sequence is mean, min, max, and rms for the data
			values[(4 * i) + 0] = meanValue;
			values[(4 * i) + 1] = minValue;
			values[(4 * i) + 2] = maxValue;
			values[(4 * i) + 3] = rmsValue;
		}
		// now assign the data buffer values
		dataBuffer.setData(values);
	}

}
