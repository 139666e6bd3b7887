package utils.stats;

import Channels.ChannelInfoRecord;

import com.elsano.qc.utils.Interval;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.pairs.DoubleDoublePair;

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

public class CacheTimelineValues extends CacheValues{

    //----------------------------------------------------------------------------------------

    private int screenWidth = Integer.MAX_VALUE;
    /**
     * Cache of the last generated result, keyed by cirKey. It is only valid for the width held in
     * screenWidth and is replaced whole when a different width is requested.
     */
    private Map<String, DoubleDoublePair[]> screenTimelineValues;
    private Range screenRecNoRange;

    //----------------------------------------------------------------------------------------

    public Map<String, DoubleDoublePair[]> screenTimelineValues(int screenWidth){

        // Uses the full record range found in the index files, so this overload always covers the
        // whole dataset.
        Range startEndRecNos = CacheStats.getInstance().startEndRecNumbersFromIdxFiles("");

        return screenTimelineValues(screenWidth, startEndRecNos);
    }

    public Map<String, DoubleDoublePair[]> screenTimelineValues(int screenWidth, Range recNoRange){

        // Values are cached per screen width and record range
        if(screenWidth != this.screenWidth || screenRecNoRange == null
                || screenRecNoRange.getStart() != recNoRange.getStart()
                || screenRecNoRange.getEnd() != recNoRange.getEnd()){
            // The cache key is the width together with the start and end of recNoRange.
            screenTimelineValues = generateScreenTimelineValues(screenWidth, recNoRange);
            this.screenWidth = screenWidth;
            screenRecNoRange = recNoRange;
        }

        return screenTimelineValues;
    }

    public DoubleDoublePair[] screenTimelineValues(int screenWidth, ChannelInfoRecord cir, Range recNoRange){
        Map<String, DoubleDoublePair[]> tlValues = screenTimelineValues(screenWidth, recNoRange);
        String cirKey = CacheStats.getInstance().timelineCIRKey(cir);

        // Returns null when the channel has no timeline entry, for example when its key type is
        // not "tl".
        return tlValues.get(cirKey);
    }

    //----------------------------------------------------------------------------------------

    /**
     * Generate screen values for timeline. Identify timeline channel records and calculate
     * for each channel, for each screen X value, the min and max value.
     */
    private Map<String, DoubleDoublePair[]> generateScreenTimelineValues(int screenWidth, Range recNoRange) {

        Map<String, DoubleDoublePair[]> screenValues = new HashMap<>();

        Map<String, ChannelRecord> channelRecords = CacheStats.getInstance().getChannelStats();

        Set<Map.Entry<String, ChannelRecord>> channelRecordsSet = channelRecords.entrySet();
        Iterator<Map.Entry<String, ChannelRecord>> it = channelRecordsSet.iterator();
        while(it.hasNext()) {
            Map.Entry<String, ChannelRecord> entry = it.next();

            String cirKey = entry.getKey();
            String type = CacheStats.typeFromKey(cirKey);
            if(!type.equals("tl"))
                continue;

            ChannelRecord chRecord = entry.getValue();

            if (chRecord instanceof TimelineDevChannelsStats) {

                TimelineDevChannelsStats chTimeline = (TimelineDevChannelsStats) chRecord;

                generateScreenTimelineValues_dev(screenWidth, recNoRange, cirKey, chTimeline, screenValues);
                continue;
            }

            if( chRecord instanceof TimelineSparseChannelsStats){

                TimelineSparseChannelsStats chSparseTimeline = (TimelineSparseChannelsStats)chRecord;

                generateScreenTimelineValues_sparse(screenWidth, recNoRange, cirKey, chSparseTimeline, screenValues);
                continue;
            }

        }
        return screenValues;
    }

    private void generateScreenTimelineValues_dev(int screenWidth, Range recNoRange,
                                                  String cirKey,
                                                  TimelineDevChannelsStats chTimeline,
                                                  Map<String, DoubleDoublePair[]> screenValues){

        // Timeline y values for single channel
        List<DoubleDoublePair> chStatsBinsValues = new ArrayList<>();

        StatsBins chStatsBins = chTimeline.getBins();

        Iterator<StatsBin> it2 = chStatsBins.iterator();
        while(it2.hasNext()) {
            StatsBin chStatsBin = it2.next();

            // Bins outside the record range are skipped, so the list handed to reduce_dev_pairs
            // may be shorter than the full bin count.
            if(!chStatsBin.isInRange(recNoRange))
                continue;

            double min = chStatsBin.min();
            double max = chStatsBin.max();
            DoubleDoublePair minmax = new DoubleDoublePair(min, max);
            chStatsBinsValues.add(minmax);
        }
        DoubleDoublePair[] compressedValues = reduce_dev_pairs(chStatsBinsValues, screenWidth);

        screenValues.put(cirKey, compressedValues);
    }

    /**
     * Create a dataset with one DoubleDoublePair per time bin, this record contains the min / max values over the
     * time spanned by this bin.
     */
    private void generateScreenTimelineValues_sparse(int screenWidth, Range recNoRange,
                                                  String cirKey,
                                                  TimelineSparseChannelsStats chTimeline,
                                                  Map<String, DoubleDoublePair[]> screenValues){

        int numberTimelineBins = CacheStats.getInstance().getTimelineNumberBins();

        // Bin y values for single channel
        DoubleDoublePair[] chStatsBinsValues = new DoubleDoublePair[numberTimelineBins];

        // For each interval in a bin of sparse values, map the start and end record number
        // to a timeline bin index in range [0, numberTimelineBins-1]
        long datasetStartRecNo = recNoRange.getStart();
        long datasetEndRecNo = recNoRange.getEnd();
        Interval datasetRecNoInterval = new Interval(datasetStartRecNo, datasetEndRecNo);
        // Record numbers are mapped linearly onto bin indices 0..numberTimelineBins-1. For
        // example, with range 0..999 and 100 bins, record 500 maps to about 49.5, which the cast
        // truncates to 49.
        Interval timelineBinsInterval = new Interval(0.0, numberTimelineBins-1);

        StatsBins chStatsBins = chTimeline.getBins();

        Set<StatsBin> chStatsBinsInRange = chStatsBins.getBins(recNoRange.getStart(), recNoRange.getEnd());
        Iterator<StatsBin> it2 = chStatsBinsInRange.iterator();
        while(it2.hasNext()) {
            SparseStatsBin chStatsBin = (SparseStatsBin) it2.next();

            SortedSet<SparseBinInterval> intervals = chStatsBin.getIntervals();
            Iterator<SparseBinInterval> intervalIt = intervals.iterator();
            while (intervalIt.hasNext()) {
                SparseBinInterval sparseBinInterval = intervalIt.next();

                // Map start and end of dataset interval to bins interval
                long intervalMinRecNo = sparseBinInterval.getMinRecNo();
                long intervalMaxRecNo = sparseBinInterval.getMaxRecNo();
                double intervalMin = sparseBinInterval.getMinValue();
                double intervalMax = sparseBinInterval.getMaxValue();
                // The int cast truncates toward zero. An interval that starts before the dataset
                // range would map below 0, and one that ends after it would map above the last
                // bin, so the mapped indices are clamped to the bin range.
                int timelineBinsIntervalMin = Math.max(0, (int)datasetRecNoInterval.mappedPoint(intervalMinRecNo, timelineBinsInterval));
                int timelineBinsIntervalMax = Math.min(numberTimelineBins-1, (int)datasetRecNoInterval.mappedPoint(intervalMaxRecNo, timelineBinsInterval));

                // Update min, max for each bin caught by this interval
                for(int i=timelineBinsIntervalMin; i<=timelineBinsIntervalMax; i++){
                    DoubleDoublePair chStatsBinsPair = chStatsBinsValues[i];
                    if(chStatsBinsPair == null) {
                        chStatsBinsValues[i] = new DoubleDoublePair(intervalMin, intervalMax);
                    } else {
                        // Record min/max
                        chStatsBinsPair.setP(Math.min(intervalMin, chStatsBinsPair.getP()));
                        chStatsBinsPair.setQ(Math.max(intervalMax, chStatsBinsPair.getQ()));
                    }
                }
            }
        }
        DoubleDoublePair[] compressedValues = reduce_sparse_pairs(chStatsBinsValues, screenWidth);

        screenValues.put(cirKey, compressedValues);
    }

    /**
     * Read block of data for the specified channels.
     */
    public void readData(FileSource.ChannelGroupData channelGroupData,
                         long start, long end, int len, SourceDataBufferList sourceDataBufferList) {

        // Set the channel definition in the buffer from the channel info
        ArrayList<ChannelInfoRecord> requestedChannels = channelGroupData.channels;
        // Buffers and requested channels are paired by index, so requestedChannels must have at
        // least as many entries as bufferList.
        for(int i = 0; i< sourceDataBufferList.bufferList.size(); i++){
            SourceDataBuffer sdb = sourceDataBufferList.bufferList.get(i);
            ChannelInfoRecord cir = requestedChannels.get(i);
            sdb.setChanelDefinition(cir);
        }

        Range recNoRange = new Range(start, end);
        // Buffers must be filled before stats are computed, because calcStats reads each buffer's
        // data.
        readDataList_double(sourceDataBufferList, recNoRange);

        ArrayList<BufferDataStats> channelStats = channelGroupData.stats;

        for (int i = 0; i < channelStats.size(); i++) {

            BufferDataStats chBDS = channelStats.get(i);

            // Calculate channel stats using the time between samples (nS)
            SourceDataBuffer sdb = sourceDataBufferList.getSourceDataBuffer(i);
            double[] data = sdb.getDataDouble();
            long dt_nS = requestedChannels.get(i).getSampleTime_nS();

            // Stats entry i is paired by index with buffer i and channel i.
            chBDS.calcStats(true, data, dt_nS);

        }
    }

    private void readDataList_double(SourceDataBufferList dataList, Range recNoRange) {

        for (int i = 0; i < dataList.size(); i++) {
            SourceDataBuffer sdb = dataList.getSourceDataBuffer(i);
            if(sdb != null){
                readData_ppr(sdb, recNoRange);
            }
        }
        return;
    }

    /**
     * Read data for a single channel
     */
    private void readData_ppr(SourceDataBuffer dataBuffer, Range recNoRange){

        ChannelInfoRecord cir = dataBuffer.getChanelDefinition();

        String cirKey = CacheStats.getInstance().timelineCIRKey(cir);

        // Each screen point takes four values: average, min, max, marker
        int numRecords = dataBuffer.getValidDataElementLen();
        // Each screen point takes four buffer slots, so the width is the buffer length divided by
        // 4. For example, 4000 valid elements give 1000 points; any remainder after division is
        // dropped.
        int screenWidth = numRecords/4;

        double[] values = new double[numRecords];

        // Screen values are generated for the width derived from this buffer. A different buffer
        // length forces regeneration of the cached values for every channel.
        Map<String, DoubleDoublePair[]> tlValues = screenTimelineValues(screenWidth, recNoRange);

        DoubleDoublePair[] cirtlValues = tlValues.get(cirKey);
        if(cirtlValues == null) {
            // Channel data not available
            return;
        }

        for (int i=0; i<cirtlValues.length; i++) {

            DoubleDoublePair pair = cirtlValues[i];

            double minValue = pair.getP();
            double maxValue = pair.getQ();
            double average = (minValue + maxValue) / 2.;

            // If either bound is missing, the midpoint is not used and the average is marked
            // NoValueAvailable instead.
            if(minValue == ChannelInfoRecord.NoValueAvailable
                    || maxValue == ChannelInfoRecord.NoValueAvailable)
                average = ChannelInfoRecord.NoValueAvailable;

            values[4 * i + 0] = average;
            values[4 * i + 1] = minValue;
            values[4 * i + 2] = maxValue;
            // The marker slot is always -1.0.
            values[4 * i + 3] = -1.0;

        }
        dataBuffer.setData(values);
    }


}
