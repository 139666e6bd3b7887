/*
 * Builds a non-modal JavaFX window that shows device performance statistics fetched through the
 * virtual device's CommonController. It can also log those statistics as sparse channels in the
 * running stream's trace. The constructor lays out one GridPane of caption and value rows, keeps
 * the value labels in two maps keyed by JSON field names, and subscribes to controller state so
 * the stats-enabled checkbox follows the device. Manual and timed refreshes run on a single-thread
 * scheduled executor: onRefreshStats asks the controller for a JSON snapshot, writes trace samples
 * from the callback, then hops to the FX thread to update the labels. Closing the stage does not
 * stop the executor; onShutdown must be called for that.
 */
package application.chartWindow.tabPanes.controls.performance;

import Channels.ChannelInfoRecord;

import appBase.AboutDialog;

import application.ChartWindowController;
import application.Globals;
import application.qpsMain;

import timeline.DurationStringFormat;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.ScalableUnits;

import dataSource.StreamSource;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

import device.controller.CommonController;
import device.model.CommonDeviceState;

/**
 * Owns one Stage and one executor for its whole lifetime; show can reopen a closed stage, while
 * onShutdown ends both.
 */
public class DevicePerformanceControlsWindow {

    private final Stage stage;

    /**
     * Mirrors the device's stats-enabled flag in both directions: a user click sends the new value
     * to the controller, and onStateUpdate writes the device's value back.
     */
    private final CheckBox statsEnabledCheckBox;

    /**
     * One worker thread from a virtual-thread factory, so refresh tasks and auto-refresh ticks run
     * one at a time, in the order they are queued.
     */
    private final ScheduledExecutorService executorService;

    private final CommonController commonController;

    private final ChartWindowController chartWindowController;

    private final Label lastUpdatedLabel;

    /**
     * Keys into the byteRateStats JSON object. The list order sets both the order of grid sections
     * and the order in which samples are logged.
     */
    private final List<String> byteStatItems;
    /**
     * Each caption is used as a grid title and as the trace channel name, so changing a caption
     * also changes the name of the logged channel.
     */
    private final Map<String, String> byteStatItemDisplayNames;

    /**
     * Keys into the packetCountStats JSON object. Removing "Packets" from a key gives its channel
     * name, so absolutePackets becomes absolute.
     */
    private final List<String> packetCountStatItems;

    /**
     * Rate units are used for the three speed labels and count units for the byte totals and block
     * sizes, both through formatScalableValue.
     */
    private final ScalableUnits byteRateUnits;
    private final ScalableUnits byteCountUnits;

    private final DurationStringFormat durationFormatter;

    private final NumberFormat numberFormatter;

    /**
     * Filled once in the constructor and only read afterwards, from inside the FX-thread update in
     * onRefreshStats.
     */
    private final Map<String, ByteStatResultLabels> resultLabelsMap = new HashMap<>();

    private final Map<String, Label> packetCountLabelsMap = new HashMap<>();

    /**
     * Handle to the current one-second refresh schedule; it stays null until auto refresh is first
     * switched on.
     */
    private ScheduledFuture<?> autoRefreshFuture;

    /**
     * Written on the FX thread by the Add to Trace box and read by the stats callback to decide
     * whether samples go into the trace.
     */
    private boolean addToTrace = false;

    /**
     * Builds the grid from top to bottom with a running row index, so every addRow must be
     * followed by row++ or the next row would land on the same grid row.
     */
    public DevicePerformanceControlsWindow(ChartWindowController chartWindowController) {
        commonController = chartWindowController.getVirtualDevice().getCommonController();
        this.chartWindowController = chartWindowController;

        executorService = Executors.newScheduledThreadPool(1, Thread.ofVirtual().factory());

        GridPane pane = new GridPane(10.0, 10.0);
        pane.setPadding(new Insets(10));

        // Sets up two columns: captions on the left and values right-aligned on the right.
        for (int i = 0; i < 2; i++) {
            ColumnConstraints columnConstraints = new ColumnConstraints();
            columnConstraints.setHalignment(i == 1 ? HPos.RIGHT : HPos.LEFT);
            pane.getColumnConstraints().add(columnConstraints);
        }

        int row = 0;

        statsEnabledCheckBox = new CheckBox();
        statsEnabledCheckBox.setOnAction(event ->
                commonController.setDevicePerformanceStatsEnabled(statsEnabledCheckBox.isSelected()));
        // Stats recording can only be switched while no stream is running. The initial setDisable
        // covers a window opened mid-stream, and the listener tracks later changes.
        statsEnabledCheckBox.setDisable(chartWindowController.getIsStreamRunningProperty().get());
        chartWindowController.getIsStreamRunningProperty()
                .addListener(((observable, oldValue, running) -> statsEnabledCheckBox.setDisable(running)));
        pane.addRow(row, new Label("Enable Stats Recording:"), statsEnabledCheckBox);
        row++;

        CheckBox autoRefreshCheckbox = new CheckBox();
        // Each selection schedules a new fixed-rate task with a one-second first delay and a
        // one-second period. cancel(false) lets a tick that is already running finish.
        autoRefreshCheckbox.setOnAction(event -> {
            if (autoRefreshCheckbox.isSelected()) {
                autoRefreshFuture = executorService
                        .scheduleAtFixedRate(this::onRefreshStats, 1, 1, TimeUnit.SECONDS);
            } else if (autoRefreshFuture != null) {
                autoRefreshFuture.cancel(false);
            }
        });
        pane.addRow(row, new Label("Auto Refresh"), autoRefreshCheckbox);
        row++;

        CheckBox addToTraceCheckbox = new CheckBox();
        addToTraceCheckbox.setOnAction(event -> addToTrace = addToTraceCheckbox.isSelected());
        // Add to Trace can only be changed while auto refresh is on. It starts disabled because
        // the auto-refresh box starts unchecked.
        autoRefreshCheckbox.selectedProperty()
                .addListener(((observable, oldValue, autoRefreshSelected) -> {
                    addToTraceCheckbox.setDisable(!autoRefreshSelected);
                }));
        addToTraceCheckbox.setDisable(true);
        pane.addRow(row, new Label("Add to Trace"), addToTraceCheckbox);
        row++;

        Button refreshButton = new Button("Refresh");
        refreshButton.setOnAction(event -> onRefreshStats());
        pane.addRow(row, refreshButton);
        row++;

        // An addRow call with no nodes leaves a spacer row between sections.
        pane.addRow(row);
        row++;

        lastUpdatedLabel = new Label("N/A");
        pane.addRow(row, new Label("Last Updated:"), lastUpdatedLabel);
        row++;

        pane.addRow(row);
        row++;

        byteStatItems = List.of("actualDeviceBytes",
                "dataValueBytes",
                "uncompressedPacketBytes",
                "uncompressedDataValueBytes");
        byteStatItemDisplayNames = Map.of("actualDeviceBytes", "All Packet Bytes",
                "dataValueBytes", "Data Bytes Only",
                "uncompressedPacketBytes", "Packet Bytes Unzipped",
                "uncompressedDataValueBytes", "Data Unzipped");

        // Only the first key's time labels are placed in the grid, under one shared Time section.
        // Time labels for the other keys are still created and stored, so they are updated but
        // never shown.
        boolean timeLabelsAdded = false;
        for (String item : byteStatItems) {
            String displayName = byteStatItemDisplayNames.get(item);

            Label timeLabel = new Label("N/A");
            timeLabel.setWrapText(true);
            Label maxTimeLabel = new Label("N/A");
            maxTimeLabel.setWrapText(true);
            Label minTimeLabel = new Label("N/A");
            minTimeLabel.setWrapText(true);
            Label averageBlockTimeLabel = new Label("N/A");
            averageBlockTimeLabel.setWrapText(true);
            Label blockCountLabel = new Label("N/A");
            blockCountLabel.setWrapText(true);
            Label totalBytes = new Label("N/A");
            totalBytes.setWrapText(true);
            Label maxBlockLabel = new Label("N/A");
            maxBlockLabel.setWrapText(true);
            Label minBlockLabel = new Label("N/A");
            minBlockLabel.setWrapText(true);
            Label averageSpeedLabel = new Label("N/A");
            averageSpeedLabel.setWrapText(true);
            Label maxLabel = new Label("N/A");
            maxLabel.setWrapText(true);
            Label minLabel = new Label("N/A");
            minLabel.setWrapText(true);

            if (!timeLabelsAdded) {
                pane.addRow(row, createTitleLabel("Time"));
                row++;
                pane.addRow(row, new Label("Total:"), timeLabel);
                row++;
                pane.addRow(row, new Label("Max Block Time:"), maxTimeLabel);
                row++;
                pane.addRow(row, new Label("Min Block Time:"), minTimeLabel);
                row++;
                pane.addRow(row, new Label("Avg Block Time:"), averageBlockTimeLabel);
                row++;
                pane.addRow(row, new Label("Block Count:"), blockCountLabel);
                row++;

                pane.addRow(row);
                row++;

                timeLabelsAdded = true;
            }

            pane.addRow(row, createTitleLabel(displayName));
            row++;

            pane.addRow(row, new Label("Total Bytes:"), totalBytes);
            row++;
            pane.addRow(row, new Label("Max Bytes Per Block:"), maxBlockLabel);
            row++;
            pane.addRow(row, new Label("Min Bytes Per Block:"), minBlockLabel);
            row++;
            pane.addRow(row, new Label("Average Speed:"), averageSpeedLabel);
            row++;
            pane.addRow(row, new Label("Max Speed:"), maxLabel);
            row++;
            pane.addRow(row, new Label("Min Speed:"), minLabel);
            row++;

            // The record is positional. Average block time and block count come last here even
            // though they appear earlier in the grid, so the argument order must match the record
            // declaration.
            resultLabelsMap.put(item, new ByteStatResultLabels(timeLabel,
                    maxTimeLabel,
                    minTimeLabel,
                    totalBytes,
                    maxBlockLabel,
                    minBlockLabel,
                    averageSpeedLabel,
                    maxLabel,
                    minLabel,
                    averageBlockTimeLabel,
                    blockCountLabel));

            pane.addRow(row);
            row++;
        }

        packetCountStatItems = List.of("absolutePackets",
                "deltaPackets",
                "repeatPackets",
                "blankPackets",
                "triggerPackets");

        pane.addRow(row, createTitleLabel("Packet Counts"));
        row++;

        for (String item : packetCountStatItems) {
            // For example, triggerPackets loses its suffix and becomes trigger, which capitalize
            // turns into the row title Trigger.
            String title = StringUtils.capitalize(item.replace("Packets", ""));
            Label countLabel = new Label("N/A");
            countLabel.setWrapText(true);

            pane.addRow(row, new Label(title), countLabel);
            row++;

            packetCountLabelsMap.put(item, countLabel);
        }

        pane.addRow(row);
        row++;

        ScrollPane scrollPane = new ScrollPane(pane);
        scrollPane.setFitToWidth(true);

        Scene scene = new Scene(scrollPane);
        // Stylesheets are resolved relative to the AboutDialog and qpsMain classes, so they have
        // to sit beside those classes on the classpath.
        scene.getStylesheets().add(AboutDialog.class.getResource("AppStyleSheet.css").toExternalForm());
        scene.getStylesheets().add(qpsMain.class.getResource("application.css").toExternalForm());
        scene.getStylesheets().add(qpsMain.class.getResource("ChartWindow.css").toExternalForm());

        stage = new Stage();
        stage.getIcons().addAll(Globals.applicationIcons);
        stage.setTitle("Device Byte Rates");
        stage.setScene(scene);
        stage.initOwner(Globals.primaryStage);
        stage.initModality(Modality.NONE);
        stage.setResizable(true);
        stage.setWidth(500);
        stage.setHeight(750);
        // Closing the window only hides the stage; the executor and any active auto refresh keep
        // running until onShutdown.
        stage.setOnCloseRequest(event -> stage.close());

        // Registers for later state changes, then applies the current state once so the checkbox
        // starts out matching the device.
        commonController.addStateListener(this::onStateUpdate);
        onStateUpdate(commonController.getCommonDeviceState());

        byteRateUnits = new ScalableUnits("B/s");
        byteCountUnits = new ScalableUnits("B");
        durationFormatter = new DurationStringFormat(6);
        // Uses the default-locale number format with at most three fraction digits. For example,
        // 1234.5678 shows as 1,234.568 in an English locale.
        numberFormatter = DecimalFormat.getNumberInstance();
        numberFormatter.setMaximumFractionDigits(3);
    }

    public void show() {
        stage.show();
    }

    /**
     * Stops the executor and closes the window. Under the default ScheduledThreadPoolExecutor
     * policy, the periodic auto-refresh task does not run again after shutdown.
     */
    public void onShutdown() {
        executorService.shutdown();
        stage.close();
    }

    /**
     * Runs once from the constructor and then on whatever thread the controller uses, so the
     * checkbox update is moved to the FX thread. setSelected does not fire the checkbox's action
     * handler, so the value is not sent back to the controller.
     */
    private void onStateUpdate(CommonDeviceState state) {
        JavaFXUtilities.runOnFxThread(() -> {
            boolean enabled = state.isDevicePerformanceStatsEnabled();
            statsEnabledCheckBox.setSelected(enabled);
        });
    }

    /**
     * Fetches one statistics snapshot. The Refresh button calls this on the FX thread and the
     * auto-refresh task calls it on the executor thread; either way the controller request is
     * resubmitted to the executor, so it never runs on the FX thread.
     */
    private void onRefreshStats() {
        executorService.submit(() -> {
            commonController.getDevicePerformanceStats(jsonContainerElement -> {
                // The snapshot is read as an object holding a byteRateStats object, a
                // packetCountStats object and a timestampNanos value.
                JsonObject container = jsonContainerElement.getAsJsonObject();

                JsonObject byteRateStatsJsonObject = container.getAsJsonObject("byteRateStats");
                JsonObject packetCountsJsonObject = container.getAsJsonObject("packetCountStats");

                long timestampNanos = container.get("timestampNanos").getAsLong();

                // Samples are logged only when Add to Trace is set and a stream is running,
                // because the channels are created in the current stream source.
                if (addToTrace && chartWindowController.getIsStreamRunningProperty().get()) {
                    StreamSource streamSource = chartWindowController.getStreamSource();

                    for (String item : byteStatItems) {
                        String displayName = byteStatItemDisplayNames.get(item);
                        JsonObject itemElement = byteRateStatsJsonObject.getAsJsonObject(item);
                        if (itemElement != null) {
                            // Byte-stat samples are placed at the container timestamp, the same
                            // time that the packet counts below use.
                            long nanos = timestampNanos;
                            String group = "I/O Data";
                            String channel = displayName;
                            long totalBytes = itemElement.get("totalBytes").getAsLong();
                            // Each channel is created the first time it is needed and then looked
                            // up by group and name. The same check, create, look up and log
                            // sequence repeats for every value below.
                            boolean isAlreadySparseChannel = streamSource.getRwFileSource()
                                    .isSparseChannel(group, channel);
                            if (!isAlreadySparseChannel) {
                                streamSource.createSparseChannel(channel,
                                        group,
                                        "B",
                                        "yes");
                            }
                            ChannelInfoRecord cir = streamSource.channelInfoRecord(group, channel);
                            streamSource.logValueAt_nS(cir, nanos, totalBytes);

                            // Speeds go to a second group with one channel per statistic, named by
                            // suffix. For dataValueBytes, these are Data Bytes Only avg, Data
                            // Bytes Only max and Data Bytes Only min.
                            group = "I/O Speed";
                            channel = displayName + " avg";
                            double averageSpeed = itemElement.get("averageSpeedBps").getAsDouble();
                            isAlreadySparseChannel = streamSource.getRwFileSource()
                                    .isSparseChannel(group, channel);
                            if (!isAlreadySparseChannel) {
                                streamSource.createSparseChannel(channel,
                                        group,
                                        "B/s",
                                        "yes");
                            }
                            cir = streamSource.channelInfoRecord(group, channel);
                            streamSource.logValueAt_nS(cir, nanos, averageSpeed);

                            // Keeps the I/O Speed group from the step above and changes only the
                            // channel name.
                            channel = displayName + " max";
                            double maxSpeed = itemElement.get("maxSpeedBps").getAsDouble();
                            isAlreadySparseChannel = streamSource.getRwFileSource()
                                    .isSparseChannel(group, channel);
                            if (!isAlreadySparseChannel) {
                                streamSource.createSparseChannel(channel,
                                        group,
                                        "B/s",
                                        "yes");
                            }
                            cir = streamSource.channelInfoRecord(group, channel);
                            streamSource.logValueAt_nS(cir, nanos, maxSpeed);

                            channel = displayName + " min";
                            double minSpeed = itemElement.get("minSpeedBps").getAsDouble();
                            isAlreadySparseChannel = streamSource.getRwFileSource()
                                    .isSparseChannel(group, channel);
                            if (!isAlreadySparseChannel) {
                                streamSource.createSparseChannel(channel,
                                        group,
                                        "B/s",
                                        "yes");
                            }
                            cir = streamSource.channelInfoRecord(group, channel);
                            streamSource.logValueAt_nS(cir, nanos, minSpeed);
                        }
                    }

                    for (String item : packetCountStatItems) {
                        // Each count present in the snapshot becomes a sample in the Packet Counts
                        // group, at the same timestamp as the byte statistics.
                        JsonPrimitive itemElement = packetCountsJsonObject.getAsJsonPrimitive(item);
                        if (itemElement != null) {
                            int count = itemElement.getAsInt();
                            String group = "Packet Counts";
                            String channel = item.replace("Packets", "");
                            boolean isAlreadySparseChannel = streamSource.getRwFileSource()
                                    .isSparseChannel(group, channel);
                            if (!isAlreadySparseChannel) {
                                streamSource.createSparseChannel(channel,
                                        group,
                                        "pkts",
                                        "yes");
                            }
                            ChannelInfoRecord cir = streamSource.channelInfoRecord(group, channel);
                            streamSource.logValueAt_nS(cir, timestampNanos, count);
                        }
                    }
                }

                // Captured on the callback thread before the hop, so the label shows when the
                // snapshot was handled rather than when the FX thread ran the update.
                Date lastUpdateTime = new Date();

                // All label writes happen here on the FX thread. The JSON objects captured from
                // the callback are only read.
                JavaFXUtilities.runOnFxThread(() -> {
                    lastUpdatedLabel.setText(lastUpdateTime.toString());

                    for (String item : byteStatItems) {
                        ByteStatResultLabels byteStatResultLabels = resultLabelsMap.get(item);
                        JsonObject itemElement = byteRateStatsJsonObject.getAsJsonObject(item);
                        // If a key is missing from the snapshot, its labels are reset to N/A so
                        // they do not keep showing values from an earlier refresh.
                        if (itemElement != null) {
                            long timeNanos = itemElement.get("totalTimeNanos").getAsLong();
                            Duration timeDuration = Duration.ofNanos(timeNanos);
                            long maxTimeNanos = itemElement.get("maxTimeNanos").getAsLong();
                            Duration maxTimeDuration = Duration.ofNanos(maxTimeNanos);
                            long minTimeNanos = itemElement.get("minTimeNanos").getAsLong();
                            Duration minTimeDuration = Duration.ofNanos(minTimeNanos);
                            // Average block time arrives as a double and is rounded to whole
                            // nanoseconds, so 1500.5 becomes 1501 ns.
                            long averageBlockTimeNanos = Math.round(itemElement.get("averageBlockTimeNanos").getAsDouble());
                            Duration averageBlockTimeDuration = Duration.ofNanos(averageBlockTimeNanos);
                            long blockCount = itemElement.get("blockCount").getAsLong();
                            String blockCountFormatted = numberFormatter.format(blockCount);
                            // Read as a double for display, while the trace path above reads the
                            // same field as a long.
                            double totalBytes = itemElement.get("totalBytes").getAsDouble();
                            String totalBytesFormatted = formatScalableValue(totalBytes,
                                    byteCountUnits,
                                    numberFormatter);
                            int maxBlockBytes = itemElement.get("maxBlockBytes").getAsInt();
                            String maxBlockBytesFormatted = formatScalableValue(maxBlockBytes,
                                    byteCountUnits,
                                    numberFormatter);
                            int minBlockBytes = itemElement.get("minBlockBytes").getAsInt();
                            String minBlockBytesFormatted = formatScalableValue(minBlockBytes,
                                    byteCountUnits,
                                    numberFormatter);

                            double averageSpeed = itemElement.get("averageSpeedBps").getAsDouble();
                            String averageSpeedFormatted = formatScalableValue(averageSpeed,
                                    byteRateUnits,
                                    numberFormatter);
                            double maxSpeed = itemElement.get("maxSpeedBps").getAsDouble();
                            String maxSpeedFormatted = formatScalableValue(maxSpeed,
                                    byteRateUnits,
                                    numberFormatter);
                            double minSpeed = itemElement.get("minSpeedBps").getAsDouble();
                            String minSpeedFormatted = formatScalableValue(minSpeed,
                                    byteRateUnits,
                                    numberFormatter);

                            // All four durations use the same formatter with the hms argument, so
                            // they stay consistent with one another.
                            byteStatResultLabels.timeLabel.setText(durationFormatter.prettyStringFromDuration(timeDuration,
                                    "hms"));
                            byteStatResultLabels.maxTimeLabel.setText(durationFormatter.prettyStringFromDuration(maxTimeDuration,
                                    "hms"));
                            byteStatResultLabels.minTimeLabel.setText(durationFormatter.prettyStringFromDuration(minTimeDuration,
                                    "hms"));
                            byteStatResultLabels.averageBlockTimeLabel.setText(durationFormatter.prettyStringFromDuration(averageBlockTimeDuration,
                                    "hms"));
                            byteStatResultLabels.blockCountLabel.setText(blockCountFormatted);
                            byteStatResultLabels.totalBytes.setText(totalBytesFormatted);
                            byteStatResultLabels.maxBlockLabel.setText(maxBlockBytesFormatted);
                            byteStatResultLabels.minBlockLabel.setText(minBlockBytesFormatted);
                            byteStatResultLabels.averageSpeedLabel.setText(averageSpeedFormatted);
                            byteStatResultLabels.maxLabel.setText(maxSpeedFormatted);
                            byteStatResultLabels.minLabel.setText(minSpeedFormatted);
                        } else {
                            byteStatResultLabels.timeLabel.setText("N/A");
                            byteStatResultLabels.maxTimeLabel.setText("N/A");
                            byteStatResultLabels.minTimeLabel.setText("N/A");
                            byteStatResultLabels.totalBytes.setText("N/A");
                            byteStatResultLabels.maxBlockLabel.setText("N/A");
                            byteStatResultLabels.minBlockLabel.setText("N/A");
                            byteStatResultLabels.averageSpeedLabel.setText("N/A");
                            byteStatResultLabels.maxLabel.setText("N/A");
                            byteStatResultLabels.minLabel.setText("N/A");
                            byteStatResultLabels.averageBlockTimeLabel.setText("N/A");
                            byteStatResultLabels.blockCountLabel.setText("N/A");
                        }
                    }

                    // Packet counts follow the same rule as the byte statistics: a present value
                    // is formatted with grouping, and a missing one shows N/A.
                    for (String item : packetCountStatItems) {
                        Label countLabel = packetCountLabelsMap.get(item);
                        JsonPrimitive itemElement = packetCountsJsonObject.getAsJsonPrimitive(item);
                        if (itemElement != null) {
                            int count = itemElement.getAsInt();
                            countLabel.setText(numberFormatter.format(count));
                        } else {
                            countLabel.setText("N/A");
                        }
                    }
                });
            });
        });
    }

    /**
     * Divides the value by 1000 raised to the modifier that ScalableUnits picks, then appends the
     * unit text for that modifier. For example, if the modifier for 2,500,000 is 2, the value
     * becomes 2.5 and prints as 2.5 followed by the unit string that scalableUnits returns for 2.
     * Both byte counts and byte rates pass through here.
     */
    private String formatScalableValue(double byteCount, ScalableUnits scalableUnits, NumberFormat formatter) {
        int modifier = ScalableUnits.getUnitModifier(byteCount);

        byteCount /= Math.pow(1000, modifier);

        String unitString = scalableUnits.getUnitsStringFor(modifier);

        return formatter.format(byteCount) + " " + unitString;
    }

    /**
     * Creates the bold, wrapping section heading used for the Time, byte-statistic and Packet
     * Counts sections.
     */
    private Label createTitleLabel(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-weight : bold;");
        label.setWrapText(true);
        return label;
    }

    /**
     * Groups the eleven value labels of one byte-statistic key so that a refresh can fill them or
     * reset them to N/A together.
     */
    private record ByteStatResultLabels(Label timeLabel,
                                        Label maxTimeLabel, Label minTimeLabel,
                                        Label totalBytes, Label maxBlockLabel, Label minBlockLabel,
                                        Label averageSpeedLabel, Label maxLabel, Label minLabel,
                                        Label averageBlockTimeLabel, Label blockCountLabel) {
    }
}
