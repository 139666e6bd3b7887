/*
 * Trace statistics section that covers the whole trace between the given start and end times.
 */
package com.elsano.qps.reports;

import com.elsano.channels.ChannelManager;
import com.elsano.qc.files.DataFileProperties;
import com.elsano.qc.utils.pairs.GrpCh;

import java.io.File;
import java.time.Duration;
import java.util.Map;

public class OverallTraceStatsSection extends TraceStatsSection {


    public OverallTraceStatsSection(File recDir,
                                    ChannelManager channelManager,
                                    Duration startTime,
                                    Duration endTime) {
        super(recDir, channelManager, startTime, endTime);
        // The record range is cleared after the base constructor runs, and determineStats asks
        // analyseStatistics for all records with no range, so the statistics span the entire
        // trace.
        super.recordRange = null;
        super.sectionTitle = "Overall Trace Statistics";
    }

    @Override
    public Map<GrpCh, DataFileProperties> determineStats() {
        return analyseStatistics.analyse(true, null);
    }

    @Override
    public ReportSectionType getType() {
        return ReportSectionType.OVERALL_TRACE_STATS;
    }

    @Override
    public String getTitle() {
        return "Overall Trace Statistics";
    }
}
