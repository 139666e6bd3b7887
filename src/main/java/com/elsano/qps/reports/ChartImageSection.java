/*
 * Produces a report section that saves a snapshot of the current chart to a file and embeds it in
 * HTML together with the time span shown. Each getContent call first hands the snapshot, aimed at
 * the image file's absolute path, to the JavaFX thread. It then writes an img tag that names only
 * the file, followed by a time line that shows the start in the end time's unit.
 */
package com.elsano.qps.reports;

import application.ChartWindowController;
import application.Snapshot;

import timeline.DurationStringFormat;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.UnitConverter;

import java.io.File;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.text.StringEscapeUtils;

import utils.DurationUtils;

public class ChartImageSection implements ReportSection {

    private final ChartWindowController chartWindowController;
    private final File imageFile;
    private final Duration startTime;
    private final Duration endTime;

    public ChartImageSection(ChartWindowController chartWindowController, File imageFile, Duration startTime, Duration endTime )
    {
        this.chartWindowController = chartWindowController;
        this.imageFile = imageFile;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    private void takeSnapshot()
    {
        String filePath = imageFile.getAbsolutePath();
        Snapshot snapshot = new Snapshot(chartWindowController);
        // The chart snapshot is run through the JavaFX application thread rather than on the
        // calling thread.
        JavaFXUtilities.runOnFxThread(() -> snapshot.takeSnapshot_Chart(filePath, false));
    }

    @Override
    public ReportSectionType getType() {
        return ReportSectionType.CURRENT_CHART_IMAGE;
    }

    @Override
    public String getTitle() {
        return "Chart Image";
    }

    @Override
    public Optional<String> getContent(Consumer<String> errorConsumer, Consumer<String> statusConsumer) {

        StringBuilder builder = new StringBuilder();
        takeSnapshot();

        String imageFileName = StringEscapeUtils.escapeHtml4(imageFile.getName());

        builder.append("<div class=\"wide-image-container\">");
        // The src holds the bare file name, so a browser resolves it relative to the directory of
        // the report file.
        builder.append("<img src=\"" + imageFileName + "\" alt=\"Chart image\" width=\"100%\">");
        builder.append("</div>");

        String endFormatted = DurationUtils.toText(endTime);
        String endUnits = UnitConverter.removeNumber(endFormatted);
        // The start is formatted in the end's unit so both ends of the span read in one unit.
        String startFormatted = DurationUtils.toText(startTime, endUnits);
        DurationStringFormat hmsFormat = new DurationStringFormat(0);
        String startHms = hmsFormat.prettyStringFromDuration(startTime, "hms");
        String endHms = hmsFormat.prettyStringFromDuration(endTime, "hms");
        String startEndText = startFormatted + " to " + endFormatted + " (" + startHms + " to " + endHms + ")";
        startEndText = StringEscapeUtils.escapeHtml4(startEndText);
        builder.append("<p>")
                .append("<span class=\"field-title-span\">")
                .append("Time: ")
                .append("</span>")
                .append(startEndText)
                .append("</p>\n");

        return Optional.of(builder.toString());
    }
}
