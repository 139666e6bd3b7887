/*
 * Assembles a report about the trace shown in the chart window by collecting its metadata and time
 * bounds, then queueing a fixed series of sections on the ReportBuilder base. build drives
 * everything. setupBasicData first pushes the recording path, capture date, format and program
 * versions, and the trace and chart time bounds into the base class. The later setup methods read
 * those stored times back to size their sections. Each setup method builds one section from the
 * ChartWindowController and appends it with addSection, so sections follow the order in which
 * build calls them.
 */
package com.elsano.qps.reports;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;

import com.elsano.qc.utils.Range;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import location.WindowLocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.pairs.StringPair;

public class ChartWindowReportBuilder extends ReportBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindowReportBuilder.class);

    private final ChartWindowController chartWindowController;

    public ChartWindowReportBuilder(File reportDirectory, boolean openPdf, String description) {
        super(reportDirectory, openPdf, description);
        // Globals.chartWindowClass is cast when the builder is constructed, so the builder is
        // bound to whatever that global holds at that moment; any other type there throws
        // ClassCastException.
        chartWindowController = (ChartWindowController) Globals.chartWindowClass;
    }

    /**
     * Reads metadata from the recording's QPS file and time bounds from the two window location
     * managers, handing each value to a base-class setter, and returns this. The timeline manager
     * describes the whole trace through its minimum extent, window duration and maximum extent,
     * while the main chart manager describes the visible window. The chart end is taken from the
     * current window location's end time rather than computed as start plus duration.
     */
    private ChartWindowReportBuilder setupBasicData(Consumer<String> errorConsumer,
                                                    Consumer<String> statusConsumer) {
        statusConsumer.accept("Gathering data...");

        // original trace path
        final String recordingPath = recordingPath();
        super.setOriginalTracePath(new File(recordingPath));

        // trace capture date
        final Date started = started();
        super.setCaptureDateTime(started);

        // trace file format version
        final String fileFormatVersion = fileFormatVersion();
        super.setTraceFileFormatVersion(fileFormatVersion);

        // QPS version
        final String captureQPSVersion = captureVersion();
        super.setCaptureQPSProgramVersion(captureQPSVersion);

        // trace start time
        final Duration traceStartTime = chartWindowController.getTimelineWindowLocationManager()
                .getMinimumExtent();
        super.setTraceStartTime(traceStartTime);

        // trace duration
        final Duration traceDuration = chartWindowController.getTimelineWindowLocationManager()
                .getWindowDuration();
        super.setTraceDuration(traceDuration);

        // trace end time
        final Duration traceEndTime = chartWindowController.getTimelineWindowLocationManager()
                .getMaximumExtent();
        super.setTraceEndTime(traceEndTime);

        // chart window start time
        final Duration chartWindowStartTime =
                chartWindowController.getMainChartWindowLocationManager()
                        .getWindowStartTime();
        super.setChartStartTime(chartWindowStartTime);

        // chart window duration
        final Duration chartWindowDuration =
                chartWindowController.getMainChartWindowLocationManager()
                        .getWindowDuration();
        super.setChartDuration(chartWindowDuration);

        // chart window end time
        final Duration chartWindowEndTime =
                chartWindowController.getMainChartWindowLocationManager()
                        .getCurrentWindowLocation()
                        .getEndTime();
        super.setChartEndTime(chartWindowEndTime);

        return this;
    }

    /**
     * The capture date comes from the QPS file's saved line when that line is present and parses.
     * If the line is missing, or startedSavedTime returns null for it, the file's creation date is
     * used instead. Timestamp.valueOf reads the LocalDateTime in the JVM default time zone, and
     * because Timestamp extends Date it is returned directly.
     */
    private Date started() {
        final String recPath = recordingPath();
        final File qpsFile = QPSFile.qpsFile(recPath);

        final String started_Line = QPSFile.qpsFileSavedLine(qpsFile);

        if (started_Line == null) {
            // no saved line - fall back to the file creation date
            return QPSFile.fileCreationDate(qpsFile);
        }

        final LocalDateTime startedLocalDateTime = QPSFile.startedSavedTime(started_Line);
        if (startedLocalDateTime == null) {
            return QPSFile.fileCreationDate(qpsFile);
        }

        return Timestamp.valueOf(startedLocalDateTime);
    }

    /**
     * Finds the data-format version line in the QPS file and extracts the version from it; like
     * the other metadata helpers, it resolves the QPS file again from recordingPath().
     */
    private String fileFormatVersion() {
        final String recPath = recordingPath();
        final File qpsFile = QPSFile.qpsFile(recPath);

        final String dsVersionLine = QPSFile.qpsFileDSVersionLine(qpsFile);

        return QPSFile.dsVersion(dsVersionLine);
    }

    /**
     * Same pattern as fileFormatVersion, applied to the line that names the program version which
     * captured the trace.
     */
    private String captureVersion() {
        final String recPath = recordingPath();
        final File qpsFile = QPSFile.qpsFile(recPath);

        final String appVersionLine = QPSFile.qpsCaptureAppVersionLine(qpsFile);

        return QPSFile.qpsCaptureAppVersion(appVersionLine);
    }

    /**
     * The three suppliers are only stored here. DeviceIdentityReportSection calls them when it
     * produces its content, so the state-information files are read at that point, not during
     * build. Read failures go to the errorConsumer captured here, not to the one later passed to
     * getContent.
     */
    private ChartWindowReportBuilder setupDeviceIdentityReportSection(
            Consumer<String> errorConsumer,
            Consumer<String> statusConsumer) {

        final String recPath = recordingPath();

        // Both IDN files sit in the state-information folder of the recording directory.
        final Path idnFilePath = Path.of(recPath, "state-information", "idn_info");
        final Path fixtureIdnFilePath = Path.of(recPath, "state-information", "fix_idn_info");

        final DeviceIdentityReportSection section = new DeviceIdentityReportSection(
                () -> {
                    // device IDN
                    if (Files.exists(idnFilePath)) {
                        try {
                            // Each non-blank line that contains a colon becomes a pair split at
                            // the first colon only, so "Serial:AB:12" gives key "Serial" and value
                            // "AB:12". Nothing is trimmed, so "Model: X" keeps the value " X". A
                            // file in which no line has a colon yields an empty list, which leaves
                            // the device table with no rows.
                            return Files
                                    .readAllLines(idnFilePath, StandardCharsets.UTF_8)
                                    .stream()
                                    .filter(line -> !line.isBlank() && line.contains(":"))
                                    .map(line -> line.split(":", 2))
                                    .map(parts -> new StringPair(parts[0], parts[1]))
                                    .toList();
                        } catch (IOException e) {
                            // After logging, control falls through to the fallback below, so a
                            // read error still produces the device-name rows.
                            LOGGER.error("Error reading IDN file: " + idnFilePath, e);
                            errorConsumer.accept("Error reading IDN file");
                        }
                    }

                    // IDN not recorded
                    //-> at least return the device name
                    final File qpsFile = QPSFile.qpsFile(recPath);

                    // Reached when the IDN file is absent or unreadable. It returns a Device row
                    // taken from the QPS file, plus a row with an empty key stating that the full
                    // IDN was not recorded.
                    return List.of(
                            new StringPair("Device",
                                    QPSFile.device(QPSFile.qpsFileDeviceLine(qpsFile))),
                            new StringPair("", "Full IDN not recorded")
                    );
                },
                () -> {
                    // fixture IDN
                    if (Files.exists(fixtureIdnFilePath)) {
                        try {
                            // Parsed the same way as the device IDN file; an empty result here
                            // makes DeviceIdentityReportSection leave out the fixture table
                            // entirely.
                            return Files
                                    .readAllLines(fixtureIdnFilePath, StandardCharsets.UTF_8)
                                    .stream()
                                    .filter(line -> !line.isBlank() && line.contains(":"))
                                    .map(line -> line.split(":", 2))
                                    .map(parts -> new StringPair(parts[0], parts[1]))
                                    .toList();
                        } catch (IOException e) {
                            LOGGER.error("Error reading fixture IDN file: " + fixtureIdnFilePath,
                                    e);
                            errorConsumer.accept("Error reading fixture IDN file");
                        }
                    }
                    // fixture not recorded
                    //-> at least return the fixture name
                    final File qpsFile = QPSFile.qpsFile(recPath);
                    final String fixture =
                            QPSFile.fixture(QPSFile.qpsFileFixtureLine(qpsFile));
                    // A null or empty fixture name gets the placeholder, so this fallback path
                    // always returns one row and the fixture table is shown.
                    if (fixture != null && !fixture.isEmpty()) {
                        return List.of(new StringPair("Fixture", fixture));
                    }
                    return List.of(new StringPair("Fixture", "Not recorded"));
                },
                () -> {
                    // connection type
                    final File qpsFile = QPSFile.qpsFile(recPath);
                    final String connection =
                            QPSFile.connection(QPSFile.qpsFileConnectionLine(qpsFile));
                    // Only null is replaced by the placeholder; an empty connection string appears
                    // as an empty cell.
                    if (connection != null) {
                        return List.of(new StringPair("Connection Type", connection));
                    }
                    return List.of(new StringPair("Connection Type", "Not recorded"));
                }
        );

        super.addSection(section);

        return this;
    }

    /**
     * Whole-trace statistics. The section receives the trace start and end times that
     * setupBasicData stored, so this method must run after it.
     */
    private ChartWindowReportBuilder setupOverallTraceStatsSection() {
        final String recPath = recordingPath();
        final File recDir = new File(recPath);
        final OverallTraceStatsSection section = new OverallTraceStatsSection(
                recDir,
                chartWindowController.getChannelManager(),
                super.traceStartTime,
                super.traceEndTime
        );

        super.addSection(section);

        return this;
    }

    /**
     * Converts the stored chart start and end times to record numbers through the timeline
     * manager. It passes that Range together with the times, so the statistics cover only the span
     * visible in the chart.
     */
    private ChartWindowReportBuilder setupRangeTraceStatsSection() {
        final String recPath = recordingPath();
        final File recDir = new File(recPath);
        final WindowLocationManager windowLocationManager =
                chartWindowController.getTimelineWindowLocationManager();
        final long startRecordNumber =
                windowLocationManager.toRecordNumber(super.chartStartTime);
        final long endRecordNumber =
                windowLocationManager.toRecordNumber(super.chartEndTime);
        final Range recordRange = new Range(startRecordNumber, endRecordNumber);

        final RangeTraceStatsSection section = new RangeTraceStatsSection(
                recDir,
                recordRange,
                chartWindowController.getChannelManager(),
                super.chartStartTime,
                super.chartEndTime
        );

        super.addSection(section);
        return this;
    }

    private ChartWindowReportBuilder setupOverallAnnotationStatsSection() {
        final OverallAnnotationStatsSection section = new OverallAnnotationStatsSection(
                chartWindowController
        );

        super.addSection(section);
        return this;
    }

    /**
     * Builds the record range the same way as setupRangeTraceStatsSection and passes it with
     * allRecords set to true.
     */
    private ChartWindowReportBuilder setupRangeAnnotationStatsSection() {
        final WindowLocationManager windowLocationManager =
                chartWindowController.getTimelineWindowLocationManager();
        final long startRecordNumber =
                windowLocationManager.toRecordNumber(super.chartStartTime);
        final long endRecordNumber =
                windowLocationManager.toRecordNumber(super.chartEndTime);
        final Range recordRange = new Range(startRecordNumber, endRecordNumber);
        final RangeAnnotationStatsSection section = new RangeAnnotationStatsSection(
                chartWindowController,
                true,
                recordRange
        );

        super.addSection(section);
        return this;
    }

    /**
     * The timeline image file gets the fixed name overall_timeline.png inside the report
     * directory, so every build into the same directory targets the same path; the section
     * receives the full trace start and end.
     */
    private ChartWindowReportBuilder setupTimelineImageSection() {
        final String reportDir = super.reportDirectory.getAbsolutePath();
        final String imageName = "overall_timeline.png";
        final File imageFile =  new File(reportDir + File.separator + imageName);
        final TimelineImageSection section = new TimelineImageSection(
                chartWindowController,
                imageFile,
                traceStartTime,
                traceEndTime
        );

        super.addSection(section);

        return this;
    }

    /**
     * Counterpart of the timeline image for the visible chart span, using chart.png and the chart
     * start and end times.
     */
    private ChartWindowReportBuilder setupChartImageSection() {
        final String reportDir = super.reportDirectory.getAbsolutePath();

        final String imageName = "chart.png";
        final File imageFile = new File(reportDir + File.separator + imageName);

        final ChartImageSection section = new ChartImageSection(
                chartWindowController,
                imageFile,
                chartStartTime,
                chartEndTime
        );

        super.addSection(section);

        return this;
    }

    /**
     * The comment section takes the controller's Annotations object now but reads the comment list
     * only when its content is generated.
     */
    private ChartWindowReportBuilder setupCommentSection() {
        final CommentSection section = new CommentSection(
                chartWindowController
        );

        super.addSection(section);

        return this;
    }

    /**
     * setupBasicData must run first, because the stats and image sections read the trace and chart
     * times it stores. Sections are appended in call order, which fixes their sequence in the
     * report. The boolean result is whatever the base build returns.
     */
    @Override
    public boolean build(Consumer<String> errorConsumer, Consumer<String> statusConsumer) {
        setupBasicData(errorConsumer, statusConsumer);

        setupDeviceIdentityReportSection(errorConsumer, statusConsumer);

        setupOverallTraceStatsSection();

        setupRangeTraceStatsSection();

        setupOverallAnnotationStatsSection();

        setupTimelineImageSection();

        setupChartImageSection();

        setupCommentSection();

        return super.build(errorConsumer, statusConsumer);
    }

}
