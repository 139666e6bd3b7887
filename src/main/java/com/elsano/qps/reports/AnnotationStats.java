/*
 * Computes minimum, maximum, mean and RMS per channel for the record span that follows each
 * annotation, for use in reports. getStats walks the annotation list and takes each span from that
 * annotation's start record up to the record before the next one starts, or to the chosen end
 * record for the last one. It reads per-channel buffer statistics for the span through a
 * StatsDataView and stores them, with start and end durations, in an AnnotationStatsRecord. Each
 * record later re-sorts its stats into the chart's visible group and channel order through
 * groupedCIRStats.
 */
package com.elsano.qps.reports;

import Channels.ChannelInfoRecord;

import statsGrid.StatsDataView;

import annotations.Annotation;
import annotations.Annotations;

import application.ChartWindowController;

import timeline.DurationStringFormat;

import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.pairs.GrpCh;
import com.elsano.qc.utils.quads.DMinMaxMeanRMS;

import dataSource.BufferDataStatsFull;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.StreamSource;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import utils.DurationUtils;

public class AnnotationStats {

    private final ChartWindowController chartWindowController;
    /**
     * When true, spans run to the dataset end and getStats never reads recordRange; when false,
     * the range end caps the last span and both ends of every span must fall in the range.
     */
    private final boolean allRecords;
    private final Range recordRange;

    public AnnotationStats(ChartWindowController chartWindowController, boolean allRecords, Range recordRange)
    {
        this.chartWindowController = chartWindowController;
        this.allRecords = allRecords;
        this.recordRange = recordRange;
    }

    public List<AnnotationStatsRecord> getStats()
    {
        // The key order of the visible group map becomes the group sort order, and every record
        // built below shares this same list and map.
        Map<String, List<ChannelInfoRecord>> order = chartWindowController.getChannelManager().getOrderedVisibleGroupChannelMap();
        List<String> lowerCaseGroupOrder = order.keySet().stream().toList();

        List<AnnotationStatsRecord> annoStats = new ArrayList<>();
        long endRecordNumber;

        if (allRecords)
            endRecordNumber = chartWindowController.getDatasetEndRecNo().get();
        else
            endRecordNumber = recordRange.getEnd();

        Annotations annotations = chartWindowController.getAnnotations();
        // Each span is built from neighbouring entries, so the result depends on this list's
        // order; with ascending start records, each span ends just before the next annotation
        // begins.
        List<Annotation> annotationsList = annotations.getSortedAnnotationList(false);
        int numberAnnotations = annotationsList.size();

        if (numberAnnotations == 0)
            return annoStats;

        for (int i = 0; i < numberAnnotations; i++)
        {
            Annotation annotation = annotationsList.get(i);

            long reqStartRecNumber = annotation.getStartRecordNumber();
            long recLength;
            long reqEndRecordNumber;

            if (i < numberAnnotations - 1)
            {
                // Example: annotations starting at records 100 and 250 give this one the span 100
                // to 249, with recLength 149.
                reqEndRecordNumber = annotationsList.get( i + 1).getStartRecordNumber() - 1;
                recLength = reqEndRecordNumber - reqStartRecNumber;
            }
            else
            {
                reqEndRecordNumber = endRecordNumber;
                recLength = reqEndRecordNumber - reqStartRecNumber;
            }

            // Without allRecords, a span is kept only when both of its ends lie in the range, so a
            // span that crosses either boundary is dropped whole rather than clipped.
            if ( !(allRecords || (recordRange.isInRange(reqStartRecNumber) && recordRange.isInRange(reqEndRecordNumber))))
                continue;


            // recLength is end minus start, so a one-record span (0) is skipped, and so are two
            // annotations at the same record (-1).
            if (recLength <= 0)
                continue;

            AnnotationStatsRecord annotationStatsRecord = new AnnotationStatsRecord(lowerCaseGroupOrder, order);
            annotationStatsRecord.annotation = annotation;

            StreamSource streamSource = chartWindowController.getStreamSource();
            StatsDataView statsDataView = new StatsDataView(streamSource);

            GroupedSourceDataBufferLists groupedSourceDataBufferLists = statsDataView.groupedSourceDataBufferLists(reqStartRecNumber, reqEndRecordNumber);
            SourceDataBufferListErrorCode errorCode = groupedSourceDataBufferLists.errorCode;

            // A failed buffer fetch for any annotation abandons the whole result, including
            // records already collected, and returns a new empty list.
            if (errorCode != SourceDataBufferListErrorCode.Ok)
                return new ArrayList<>();

            Duration startDuration = chartWindowController.getMainChartWindowLocationManager().toDuration(reqStartRecNumber);
            Duration endDuration = chartWindowController.getMainChartWindowLocationManager().toDuration(reqEndRecordNumber);

            annotationStatsRecord.startDuration = startDuration;
            annotationStatsRecord.endDuration = endDuration;

            for (SourceDataBufferList dataBufferList: groupedSourceDataBufferLists.getGroupedList())
            {
                for (int j = 0; j < dataBufferList.size(); j++)
                {
                    SourceDataBuffer sdb = dataBufferList.bufferList.get(j);
                    ChannelInfoRecord cir = sdb.getChanelDefinition();
                    String group =  cir.getGroup();
                    String channel = cir.getChannel();

                    // The channel named status in the group named status, matched
                    // case-insensitively, is left out of the statistics.
                    if (channel.equalsIgnoreCase("status") && group.equalsIgnoreCase("status"))
                        continue;

                    // The cast requires full statistics on every buffer; any other stats type
                    // throws ClassCastException here.
                    BufferDataStatsFull statsProp = (BufferDataStatsFull)sdb.bufferDataStats;

                    double spMin = statsProp.min;
                    double spMax = statsProp.getMeasuredDataMax();

                    // Infinite extremes, and a min still equal to Double.MAX_VALUE, are stored as
                    // NaN so they are not reported as real numbers.
                    if (Double.isInfinite(spMin))
                        spMin = Double.NaN;
                    if (Double.isInfinite(spMax))
                        spMax = Double.NaN;

                    if (spMin == Double.MAX_VALUE)
                        spMin = Double.NaN;

                    double spMean = statsProp.getMean();
                    double spRMS = statsProp.getRMS();

                    DMinMaxMeanRMS cirStats = new DMinMaxMeanRMS(spMin, spMax, spMean, spRMS);
                    annotationStatsRecord.addCIRStats(cir, cirStats);
                }
            }

            annoStats.add(annotationStatsRecord);
        }

        return annoStats;
    }

    /**
     * Holds the result for one annotation: its time span plus per-channel statistics and units,
     * keyed by group and channel. getStats fills its fields after construction, and the report
     * section reads them.
     */
    public static class AnnotationStatsRecord
    {

        private final List<String> lowerCaseGroupOrder;
        private final Map<String, List<ChannelInfoRecord>> order;
        private Annotation annotation;
        private Duration startDuration;
        private Duration endDuration;
        /**
         * Keyed by GrpCh, so a second buffer for the same group and channel replaces the earlier
         * stats and units.
         */
        private final Map<GrpCh, DMinMaxMeanRMS> cirStats;
        private final Map<GrpCh, String> units;

        public AnnotationStatsRecord(List<String> lowerCaseGroupOrder, Map<String, List<ChannelInfoRecord>> order)
        {
            this.lowerCaseGroupOrder = lowerCaseGroupOrder;
            this.order =order;
            this.cirStats = new HashMap<>();
            this.units = new HashMap<>();
        }

        public void addCIRStats(ChannelInfoRecord cir, DMinMaxMeanRMS stats)
        {
            cirStats.put(cir.grpCh(), stats);
            // Digital channels get an empty unit string.
            String channelUnits = cir.isDigital() ? "" : cir.getUnits();
            units.put(cir.grpCh(), channelUnits);
        }

        public Map<String, Map<GrpCh, DMinMaxMeanRMS>> groupedCIRStats()
        {
            // Groups sort by the position of their lowercased name in the visible order; the
            // filter below keeps only groups found there, so no index is -1.
            Map<String, Map<GrpCh, DMinMaxMeanRMS>> groupedCIRStats = new TreeMap<>(Comparator.comparing((String s) -> lowerCaseGroupOrder.indexOf(s.toLowerCase())));

            // Only entries whose channel is still listed under its group in the visible map
            // survive, so stats for channels not in that map are dropped.
            cirStats.entrySet().stream()
                    .filter(entry -> order.getOrDefault(entry.getKey().getGroup().toLowerCase(), List.of())
                            .stream()
                            .anyMatch(cir -> cir.grpCh().equals(entry.getKey())))
                            .forEach(cirStat -> {
                        GrpCh grpCh = cirStat.getKey();
                        DMinMaxMeanRMS grpChStats = cirStat.getValue();

                        String uniqueGroup = grpCh.getGroup();
                        Map<GrpCh, DMinMaxMeanRMS> groupCIRStats = groupedCIRStats
                                .computeIfAbsent(uniqueGroup, s -> {

                                    // Channels within a group sort by their position in that
                                    // group's visible list. Example: a list [rpm, temp] with stats
                                    // for temp, rpm and oil yields rpm then temp, because oil was
                                    // filtered out.
                                    List<GrpCh> localOrder = order.getOrDefault(uniqueGroup.toLowerCase(), List.of())
                                            .stream()
                                            .map(ChannelInfoRecord::grpCh)
                                            .toList();

                                    Comparator<GrpCh> comparator = Comparator.comparing(localOrder::indexOf);
                                    return new TreeMap<>(comparator);
                                });

                        groupCIRStats.put(grpCh, grpChStats);
                    });

            return groupedCIRStats;
        }

        public String startTime()      { return DurationUtils.toText(startDuration); }

        /**
         * Formats the start in the given units, so the caller can show start and end in the end
         * time's unit.
         */
        public String startTime(String units)      { return DurationUtils.toText(startDuration, units); }

        public String endTime()      { return DurationUtils.toText(endDuration); }

        public String getHmsStartTime() { return new DurationStringFormat(0).prettyStringFromDuration(startDuration, "hms"); }
        public String getHmsEndTime() { return new DurationStringFormat(0).prettyStringFromDuration(endDuration, "hms"); }

        public Annotation getAnnotation() { return annotation; }
        public Map<GrpCh, String> getUnits() { return units; }

    }
}
