/*
 * Renders the per-annotation statistics from AnnotationStats as an HTML fragment for a report.
 * getContent asks for the records and writes one container for each record. A container holds an
 * escaped title, optional marker and description paragraphs, a time line, and one table per
 * visible group that lists min, max, mean and RMS for each channel. When there are no records, it
 * writes a single message paragraph instead.
 */
package com.elsano.qps.reports;

import annotations.Annotation;

import application.ChartWindowController;

import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.pairs.GrpCh;
import com.elsano.qc.utils.quads.DMinMaxMeanRMS;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public abstract class AnnotationStatsSection implements ReportSection {

    protected ChartWindowController chartWindowController;
    protected boolean allRecords;
    protected Range recordRange;
    protected final AnnotationStats annotationStats;
    protected String sectionTitle;

    public AnnotationStatsSection(ChartWindowController chartWindowController, boolean allRecords, Range recordRange)
    {
        this.chartWindowController = chartWindowController;
        this.allRecords = allRecords;
        this.recordRange = recordRange;
        // The stats helper is built once with the same settings, but getStats recomputes
        // everything on each getContent call.
        annotationStats = new AnnotationStats(chartWindowController, allRecords, recordRange);
    }

    @Override
    public Optional<String> getContent(Consumer<String> errorConsumer, Consumer<String> statusConsumer)
    {
        StringBuilder builder = new StringBuilder();

        List<AnnotationStats.AnnotationStatsRecord> annotationStatsRecords = annotationStats.getStats();

        if (!annotationStatsRecords.isEmpty())
        {
            for (AnnotationStats.AnnotationStatsRecord annotationStatsRecord: annotationStatsRecords)
            {
                Annotation annotation = annotationStatsRecord.getAnnotation();
                builder.append("<div class=\"annotation-container\">\n");

                // Now add the annotation text.
                List<String> rawAnnotationText = new ArrayList<>(annotation.getText().stream().map(StringEscapeUtils::escapeHtml4).toList());

                // If the text is absent or only whitespace across all lines, for example [" ",
                // ""], it is replaced by a title built from the hms end time.
                if (rawAnnotationText.isEmpty() || String.join("",rawAnnotationText).trim().isEmpty())
                {
                    String title = "Annotation at " + annotationStatsRecord.getHmsEndTime();
                    rawAnnotationText.add(StringEscapeUtils.escapeHtml4(title));
                }

                // Lines are escaped before joining, so the <br/> separators stay markup while the
                // annotation text itself cannot add tags.
                String annotationText = String.join("<br/>", rawAnnotationText);
                builder.append("<h3 class=\"annotation-title\">").append(annotationText).append("</h3>\n");

                String userType = annotation.getUserType();
                if (userType != null && !userType.isBlank())
                {
                    userType = StringEscapeUtils.escapeHtml4(userType);
                    builder.append("<p>")
                            .append("<span class=\"field-title-span\">")
                            .append("Marker: ")
                            .append("</span>")
                            .append(userType)
                            .append("</p>\n");
                }

                List<String> extendedTextList = annotation.getAdditionText();
                // The description is written only when its joined lines contain text other than
                // whitespace.
                if (!extendedTextList.isEmpty() && !String.join("",extendedTextList).trim().isEmpty())
                {
                    List<String> escaped = extendedTextList.stream().map(StringEscapeUtils::escapeHtml4).toList();
                    String extendedText = StringUtils.join(escaped, "<br/>");
                    // This runs after escaping, which leaves newlines unchanged, so line breaks
                    // inside a single entry also become <br/>.
                    extendedText = extendedText.replace("\n", "<br/>");
                    builder.append("<p>")
                            .append("<span class=\"field-title-span\">")
                            .append("Description: ")
                            .append("</span>")
                            .append(extendedText)
                            .append("</p>\n");
                }

                // The end time is formatted first, and whatever UnitConverter.removeNumber leaves
                // of it is passed as the unit for the start, so both ends read in one unit.
                String endFormatted = annotationStatsRecord.endTime();
                String endUnits = UnitConverter.removeNumber(endFormatted);
                String startFormatted = annotationStatsRecord.startTime(endUnits);
                String startEndText = startFormatted + " to " + endFormatted
                        + " (" + annotationStatsRecord.getHmsStartTime()
                        + " to " + annotationStatsRecord.getHmsEndTime() + ")";
                // The whole time line is escaped at once because it carries no intended markup.
                startEndText = StringEscapeUtils.escapeHtml4(startEndText);
                builder.append("<p>")
                        .append("<span class=\"field-title-span\">")
                        .append("Time: ")
                        .append("</span>")
                        .append(startEndText)
                        .append("</p>\n");

                // These stats are already limited to visible channels and ordered by the chart's
                // group and channel order, so the tables follow that order.
                Map<String, Map<GrpCh, DMinMaxMeanRMS>> groupedCIRStats = annotationStatsRecord.groupedCIRStats();

                for (var grouped: groupedCIRStats.entrySet())
                {
                    // There is one table per group; its header row holds the capitalised group
                    // name followed by the four statistic columns.
                    builder.append("<table class=\"result-table result-table-full\">\n");
                    builder.append("<tbody>\n");

                    String group = grouped.getKey();
                    group = Utilities.capitaliseFirstLetter(group);
                    group = StringEscapeUtils.escapeHtml4(group);

                    Map<GrpCh, DMinMaxMeanRMS> groupStats = grouped.getValue();

                    builder.append("<tr>");
                    builder.append("<th>").append(group).append("</th>");
                    builder.append("<th>").append("Min").append("</th>");
                    builder.append("<th>").append("Max").append("</th>");
                    builder.append("<th>").append("Mean").append("</th>");
                    builder.append("<th>").append("RMS").append("</th>");
                    builder.append("</tr>\n");

                    for (var entrySet: groupStats.entrySet())
                    {
                        GrpCh grpCh = entrySet.getKey();
                        String ch = grpCh.getChannel();
                        DMinMaxMeanRMS stats = entrySet.getValue();
                        // A missing unit defaults to empty and the leading space is added either
                        // way, so cells for a digital channel end with a trailing space.
                        String units = annotationStatsRecord.getUnits().getOrDefault(grpCh, "");
                        units = " " + units;
                        // NaN values stored for infinite or unset extremes reach
                        // ReportUtils.formattedValue unchanged.
                        String minStr = ReportUtils.formattedValue(stats.getMin()) + units;
                        String maxStr = ReportUtils.formattedValue(stats.getMax()) + units;
                        String meanStr = ReportUtils.formattedValue(stats.getMean()) + units;
                        String rmsStr = ReportUtils.formattedValue(stats.getRMS()) + units;

                        builder.append("<tr>");
                        // Channel names and formatted values are escaped cell by cell, since they
                        // come from channel definitions and units.
                        builder.append("<td>").append(StringEscapeUtils.escapeHtml4(ch)).append("</td>");
                        builder.append("<td>").append(StringEscapeUtils.escapeHtml4(minStr)).append("</td>");
                        builder.append("<td>").append(StringEscapeUtils.escapeHtml4(maxStr)).append("</td>");
                        builder.append("<td>").append(StringEscapeUtils.escapeHtml4(meanStr)).append("</td>");
                        builder.append("<td>").append(StringEscapeUtils.escapeHtml4(rmsStr)).append("</td>");
                        builder.append("</tr>\n");
                    }

                    builder.append("</tbody>\n");
                    builder.append("</table>\n");
                    builder.append("<br/>\n");
                }

                builder.append("</div>\n");
                // Each annotation block is closed and followed by a rule, including the last
                // block.
                builder.append("<hr/>\n");

            }
        }
        else
        {
            builder.append("<p>There are no annotations in this time period.</p>");
        }

        // The Optional is always present, even when only the no-annotations message was written.
        return Optional.of(builder.toString());
    }
}
