/*
 * Identifies each kind of report section; a ReportSection names its kind through getType.
 */
package com.elsano.qps.reports;

public enum ReportSectionType
{
    DEVICE_IDENTITY,
    TIMELINE_IMAGE,
    CURRENT_CHART_IMAGE,
    CHANNEL_SETUP,
    DEVICE_CONFIG,
    OVERALL_TRACE_STATS,
    CURRENT_CHART_STATS,
    APPLICATION_INFORMATION,
    ALL_ANNOTATIONS,
    CHART_PERIOD_ANNOTATIONS,
    ALL_COMMENTS;
}
