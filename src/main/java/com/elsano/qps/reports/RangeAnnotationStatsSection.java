/*
 * Annotation statistics for a record range: the allRecords flag and the range are passed unchanged
 * to AnnotationStatsSection, under a chart-specific section title.
 */
package com.elsano.qps.reports;

import application.ChartWindowController;

import com.elsano.qc.utils.Range;

public class RangeAnnotationStatsSection extends AnnotationStatsSection {

    public RangeAnnotationStatsSection(ChartWindowController chartWindowController,
                                       boolean allRecords,
                                       Range recordRange) {
        super(chartWindowController, allRecords, recordRange);
        sectionTitle = "Chart Annotation Statistics";
    }

    @Override
    public ReportSectionType getType() {
        return ReportSectionType.CHART_PERIOD_ANNOTATIONS;
    }

    @Override
    public String getTitle() {
        return "Chart Annotation Statistics";
    }
}
