/*
 * Report section that saves a snapshot of the chart window's timeline to an image file and returns
 * HTML showing that image together with the time span it covers. The snapshot is requested on the
 * FX thread, and the markup refers to the image only by its file name.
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

public class TimelineImageSection implements ReportSection
{
    private final ChartWindowController chartWindowController;
    private final File imageFile;
    private final Duration startTime;
    private final Duration endTime;

    public TimelineImageSection(ChartWindowController chartWindowController,
                                File imageFile,
                                Duration startTime,
                                Duration endTime)
    {
        this.chartWindowController = chartWindowController;
        this.imageFile = imageFile;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * The absolute path is read before handing the snapshot call to the FX thread.
     */
    private void takeSnapshot()
    {
        final String filePath = this.imageFile.getAbsolutePath();
        final Snapshot snapshot = new Snapshot(this.chartWindowController);
        JavaFXUtilities.runOnFxThread(() -> snapshot.takeSnapshot_Timeline(filePath, false));
    }

    @Override
    public ReportSectionType getType()
    {
        return ReportSectionType.TIMELINE_IMAGE;
    }

    @Override
    public String getTitle()
    {
        return "Timeline Image";
    }

    @Override
    public Optional<String> getContent(Consumer<String> errorConsumer,
                                       Consumer<String> statusConsumer)
    {
        StringBuilder builder = new StringBuilder();

        takeSnapshot();

        // Only the bare file name goes into src, so the image resolves only when it sits beside
        // the HTML file that includes this section.
        String imageFileName = this.imageFile.getName();

        builder.append("<div class=\"wide-image-container\">");
        builder.append("<img src=\"")
               .append(imageFileName)
               .append("\" alt=\"Timeline image\" width=\"100%\">");
        builder.append("</div>");

        // The start is rendered in the unit taken from the formatted end time, keeping both ends
        // in one unit, and their hms forms follow in parentheses.
        String endFormatted = DurationUtils.toText(this.endTime);
        String endUnits = UnitConverter.removeNumber(endFormatted);

        String startFormatted = DurationUtils.toText(this.startTime, endUnits);

        DurationStringFormat hmsFormat = new DurationStringFormat(0);
        String startHms = hmsFormat.prettyStringFromDuration(this.startTime, "hms");
        String endHms = hmsFormat.prettyStringFromDuration(this.endTime, "hms");

        String startEndText = startFormatted + " to " + endFormatted + " (" + startHms + " to " + endHms + ")";
        // Escaped because the duration text is inserted into HTML.
        startEndText = StringEscapeUtils.escapeHtml4(startEndText);

        builder.append("<p>")
               .append("<span class=\"field-title-span\">Time: </span>")
               .append(startEndText)
               .append("</p>\n");

        // Always returns present content.
        return Optional.of(builder.toString());
    }


}
