/*
 * Annotation statistics for the whole trace: the section passes true and a null record range to
 * AnnotationStatsSection and sets its own section title.
 */
package com.elsano.qps.reports;

import application.ChartWindowController;

public class OverallAnnotationStatsSection extends AnnotationStatsSection {

    public OverallAnnotationStatsSection(ChartWindowController chartWindowController) {
        super(chartWindowController, true, null);
        sectionTitle = "Overall Annotation Statistics";
    }

    @Override
    public ReportSectionType getType() {
        return ReportSectionType.ALL_ANNOTATIONS;
    }

    @Override
    public String getTitle() {
        return "Overall Annotation Statistics";
    }
}
