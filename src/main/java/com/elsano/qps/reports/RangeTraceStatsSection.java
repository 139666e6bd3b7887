/*
 * Trace statistics section limited to a range of records; as ChartWindowReportBuilder builds it,
 * that range is the chart's visible span.
 */
package com.elsano.qps.reports;

import com.elsano.channels.ChannelManager;
import com.elsano.qc.files.DataFileProperties;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.pairs.GrpCh;

import java.io.File;
import java.time.Duration;
import java.util.Map;

public class RangeTraceStatsSection extends TraceStatsSection {

    public RangeTraceStatsSection(File recDir,
                                  Range recordRange,
                                  ChannelManager channelManager,
                                  Duration startTime,
                                  Duration endTime) {
        super(recDir, channelManager, startTime, endTime);
        // The range is stored after the base constructor runs. determineStats passes false
        // together with that range to analyseStatistics.analyse, which restricts the statistics to
        // those records.
        super.recordRange = recordRange;
        super.sectionTitle = "Chart Trace Statistics";
    }

    @Override
    public Map<GrpCh, DataFileProperties> determineStats() {
        return analyseStatistics.analyse(false, recordRange);
    }

    @Override
    public ReportSectionType getType() {
        return ReportSectionType.CURRENT_CHART_STATS;
    }

    @Override
    public String getTitle() {
        return "Chart Trace Statistics";
    }
}
