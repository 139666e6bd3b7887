/*
 * Renders every comment annotation of the chart window as an HTML fragment for the report. The
 * Annotations object is fetched from the controller at construction, but its comment list is read
 * only when getContent runs. For each comment the section emits a title, an optional marker, an
 * optional description and the comment's time. All user-supplied text is HTML-escaped.
 */
package com.elsano.qps.reports;

import annotations.Annotation;
import annotations.Annotations;

import application.ChartWindowController;

import timeline.DurationStringFormat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.collections.ObservableList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import utils.DurationUtils;

// Represents a comment section in the report
public class CommentSection implements ReportSection {

    private final Annotations annotations;
    private final ChartWindowController chartWindowController;

    public CommentSection(ChartWindowController chartWindowController) {
        this.annotations = chartWindowController.getAnnotations();
        this.chartWindowController = chartWindowController;
    }

    @Override
    public ReportSectionType getType() {
        return ReportSectionType.ALL_COMMENTS;
    }

    @Override
    public String getTitle() {
        return "Comments";
    }

    @Override
    public Optional<String> getContent(Consumer<String> errorConsumer,
                                       Consumer<String> statusConsumer) {
        final StringBuilder builder = new StringBuilder();
        final ObservableList<Annotation> commentList = annotations.getCommentList();

        // An empty list yields a single paragraph saying the trace has no comments; in either case
        // the returned Optional always holds content.
        if (!commentList.isEmpty()) {
            for (Annotation annotation : commentList) {
                // build html for comment
                final long startRecordNumber = annotation.getStartRecordNumber();
                // The comment's start record number is converted to a time through the main chart
                // manager. That Duration feeds both the default title and the Time line.
                final Duration timeLocation = chartWindowController
                        .getMainChartWindowLocationManager()
                        .toDuration(startRecordNumber);
                final DurationStringFormat durationStringFormat = new DurationStringFormat(0);
                final String hms = durationStringFormat
                        .prettyStringFromDuration(timeLocation, "hms");

                // annotation text
                final List<String> rawAnnotationText =
                        new ArrayList<>(annotation.getText().stream()
                                .map(StringEscapeUtils::escapeHtml4)
                                .toList());
                // The escaped lines were copied into an ArrayList because Stream.toList returns an
                // unmodifiable list and a default title may need to be added. If the lines are
                // empty or only whitespace, "Comment at <hms>" is appended after them. Whitespace
                // lines are kept, so [" "] becomes " <br/>Comment at ...".
                if (rawAnnotationText.isEmpty() ||
                        String.join("", rawAnnotationText).trim().isEmpty()) {
                    // use default comment title
                    final String title = "Comment at " + hms;
                    rawAnnotationText.add(StringEscapeUtils.escapeHtml4(title));
                }
                // Lines are escaped before they are joined with <br/>, so the inserted tags remain
                // markup.
                final String annotationText = String.join("<br/>", rawAnnotationText);
                builder.append("<h3 class=\"annotation-title\">")
                        .append(annotationText)
                        .append("</h3>\n");

                // user type
                String userType = annotation.getUserType();
                // The marker paragraph appears only for a non-null, non-blank user type.
                if (userType != null && !userType.isBlank()) {
                    userType = StringEscapeUtils.escapeHtml4(userType);
                    builder.append("<p>")
                            .append("<span class=\"field-title-span\">Marker: </span>")
                            .append(userType)
                            .append("</p>\n");
                }

                // extended text
                final List<String> extendedTextList = annotation.getAdditionText();
                // Skipped when there are no description lines or when they join to whitespace
                // only.
                if (!extendedTextList.isEmpty() &&
                        !String.join("", extendedTextList).trim().isEmpty()) {
                    final List<String> escaped = extendedTextList
                            .stream()
                            .map(StringEscapeUtils::escapeHtml4)
                            .toList();

                    String extendedText = StringUtils.join(escaped, "<br/>");
                    // escapeHtml4 leaves newline characters untouched, so line breaks inside a
                    // single description entry are also turned into <br/> here.
                    extendedText = extendedText.replace("\n", "<br/>");

                    builder.append("<p>")
                            .append("<span class=\"field-title-span\">Description: </span>")
                            .append(extendedText)
                            .append("</p>\n");
                }

                // start time
                final String startFormatted = DurationUtils.toText(timeLocation);
                // The time shows the DurationUtils text followed by the hms form in parentheses,
                // and the combined string is escaped before it is appended.
                String startEndText = startFormatted + " (" + hms + ")";
                startEndText = StringEscapeUtils.escapeHtml4(startEndText);
                builder.append("<p>")
                        .append("<span class=\"field-title-span\">Time: </span>")
                        .append(startEndText)
                        .append("</p>\n");


                // A horizontal rule closes every comment, including the last one.
                builder.append("<hr/>\n");
            }
        } else {
            builder.append("<p>There are no comments in this trace.</p>");
        }

        return Optional.of(builder.toString());
    }
}
