/*
 * Shows one collapsible group per measurement type, each pairing measurement names with value
 * labels, plus a last-updated time, a manual refresh button and a pop-over holding the refresh
 * period, auto range and auto update settings. refreshValues walks the label map filled while the
 * groups are built, takes each value from the live worker's stream when it carries that
 * measurement or otherwise from the controller, formats it and posts the text through the FX
 * thread. The inner cycler repeats refreshValues on its own thread while auto update is on, and
 * the constructor switches auto update on as its last step.
 */
package breaker.view.measurement;

import breaker.controller.BreakerController;
import breaker.controller.LiveMeasurementWorker;
import breaker.model.support.Measurement;
import breaker.view.SimpleToggleSwitch;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.ScalableUnits;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import org.controlsfx.control.PopOver;

import properties.ConfigManager;

import utils.javafx.DurationTextField;

/**
 * Main UI class for the measurement panel.
 * Contains bulk measurement properties (on the pop over) and per-Measurement groupings showing measurement values.
 */
public class MeasurementPanel {

    /**
     * Starting period for both the refresh period field and the cycler's repeatDelay, so the two
     * agree until the user edits the field.
     */
    private static final int DEFAULT_REFRESH_SECONDS = 10;

    private final Font font;
    private final Color color;

    private final VBox outerContainer = new VBox();
    /**
     * Filled as a side effect of each MeasurementTypePanel constructor; refreshValues iterates it,
     * so a measurement without an entry here is never refreshed.
     */
    private final Map<Measurement, Label> measurementLabelMap = new HashMap<>();

    private final BreakerController breakerController;
    private final LiveMeasurementWorker measurementWorker;
    private final MeasurementCycler measurementCycler;

    // display settings/state
    private final Button refreshNowButton;
    /**
     * Fraction digits are fixed in the constructor from the user's display precision.
     */
    private final NumberFormat numberFormat = DecimalFormat.getInstance();
    private final DateFormat dateFormat = DateFormat.getTimeInstance();
    private final Label lastUpdateLabel;
    /**
     * Not final because the pop-over constructor assigns it; doStartCycle and doStopCycle use it,
     * so it must exist before auto update is first toggled.
     */
    private DurationTextField refreshPeriodTextField;
    private final CheckBox autoRangeCheckBox = new CheckBox();
    private final SimpleToggleSwitch autoUpdateToggle = new SimpleToggleSwitch();
    private final MeasurementPanelPopOver measurementPanelPopOver;

    // boolean state
    private boolean ready = false, visible = false;


    /**
     * Inner class so it can assign and configure the outer panel's controls; disable greys out the
     * period and auto update settings when the breaker offers no measurements.
     */
    public class MeasurementPanelPopOver {

        private final PopOver popOver;

        public MeasurementPanelPopOver(boolean disable) {

            // build out pane of refresh settings
            final GridPane popOverPane = new GridPane();
            popOverPane.setHgap(10.0);
            popOverPane.setVgap(10.0);
            final VBox vbox = new VBox(new Node[]{popOverPane});
            vbox.setSpacing(5.0);
            vbox.setPadding(new Insets(5, 10, 5, 10));
            int row = 0;


            final Label refreshPeriodLabel = new Label("Refresh Period");
            refreshPeriodLabel.setDisable(disable);
            // Each duration entered is handed to setFrequency, but the cycler reads the delay only
            // when it starts, so a new period applies from the next start.
            MeasurementPanel.this.refreshPeriodTextField = new DurationTextField(measurementCycler::setFrequency, false, false);
            MeasurementPanel.this.refreshPeriodTextField.setDuration(Duration.ofSeconds(DEFAULT_REFRESH_SECONDS));
            MeasurementPanel.this.refreshPeriodTextField.setDisable(disable);
            MeasurementPanel.this.refreshPeriodTextField.setTooltip("Sets the period of time to wait between retrieving values when Auto Update is enabled");
            popOverPane.addRow(row++, refreshPeriodLabel, MeasurementPanel.this.refreshPeriodTextField.getNode());


            final Label autoRangeLabel = new Label("Auto Range");
            // Auto range starts on and, unlike the other two settings, is never disabled.
            MeasurementPanel.this.autoRangeCheckBox.setSelected(true);
            MeasurementPanel.this.autoRangeCheckBox.setTooltip(new Tooltip("Sets whether to convert display values to a unit that best fits the retrieved value, or to display the raw result in the unit indicated by the device"));
            popOverPane.addRow(row++, autoRangeLabel, autoRangeCheckBox);


            final Label autoRefreshLabel = new Label("Auto Update");
            autoRefreshLabel.setDisable(disable);
            MeasurementPanel.this.autoUpdateToggle.setDisable(disable);
            final Node autoUpdateToggleNode = autoUpdateToggle.getNode();
            Tooltip.install(autoUpdateToggleNode, new Tooltip("Toggle automatic update of measure values at the indicated period"));
            popOverPane.addRow(row++, autoRefreshLabel, autoUpdateToggleNode);

            this.popOver = new PopOver(vbox);
            this.popOver.setTitle("");
            this.popOver.setHeaderAlwaysVisible(true);
            this.popOver.setAnimated(false);
            this.popOver.setHideOnEscape(true);
            this.popOver.setDetachable(true);
            this.popOver.setArrowLocation(PopOver.ArrowLocation.TOP_CENTER);
            this.popOver.setAutoHide(true);
        }

        /**
         * Opens the settings pop-over anchored to owner; it hides on Escape or a click outside.
         */
        public void show(final Node owner) {
            this.popOver.show(owner);
        }
    }


    /*
     * initialization of the statistics panel. the instance holds references to both the root node for this control, as well as
     * the individual components that make up the control status grid.
     */
    public MeasurementPanel(final BreakerController breakerController, final LiveMeasurementWorker measurementWorker) {
        this.breakerController = breakerController;
        this.measurementWorker = measurementWorker;
        this.measurementCycler = new MeasurementCycler();
        this.font = ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Statistics Grid");
        this.color = Color.color(1.0, 1.0, 1.0);

        // An empty list disables the refresh button and pop-over settings and adds a notice label
        // below.
        final List<Measurement> measurements = breakerController.getBreakerSupport().getMeasurementsAsList();
        final boolean disable = measurements.isEmpty();

        this.outerContainer.setSpacing(3.0);
        final GridPane controlsPane = new GridPane();
        controlsPane.setHgap(10.0);
        controlsPane.setVgap(10.0);
        controlsPane.setPadding(new Insets(0, 0, 10, 0));

        final ObservableList<ColumnConstraints> columnConstraints = controlsPane.getColumnConstraints();
        // Three columns: title label, last-update time (the only one that grows) and refresh
        // button.
        for (int i = 0; i < 3; i++) {
            final ColumnConstraints column = new ColumnConstraints();
            column.setHgrow(i == 1 ? Priority.ALWAYS : Priority.NEVER);
            column.setHalignment(HPos.LEFT);
            columnConstraints.add(column);
        }

        int row = 0;

        // manual refresh button (regardless of auto refresh setting)
        this.refreshNowButton = new Button();
        final Image refreshImage = new Image(getClass().getResource("/application/icons/refresh.png").toExternalForm());
        final ImageView refreshImageView = new ImageView(refreshImage);
        refreshImageView.setFitWidth(20.0);
        refreshImageView.setFitHeight(20.0);
        this.refreshNowButton.setGraphic(refreshImageView);
        this.refreshNowButton.setDisable(disable);
        // runAsync runs the refresh off the FX thread; since refreshValues is synchronized, a
        // manual refresh waits for any cycler refresh in progress instead of overlapping it.
        this.refreshNowButton.setOnAction(event -> CompletableFuture.runAsync(this::refreshValues));
        this.refreshNowButton.setTooltip(new Tooltip("Update all values now regardless of auto update setting"));

        // indicates the last time we did a refresh
        this.lastUpdateLabel = new Label("--");
        this.lastUpdateLabel.setTextFill(this.color);
        this.lastUpdateLabel.setFont(this.font);
        this.lastUpdateLabel.setWrapText(true);
        this.lastUpdateLabel.setTooltip(new Tooltip("Indicates the time at which the displayed values were retrieved"));

        final Label lastUpdatedTitleLabel = new Label("Last Updated");
        lastUpdatedTitleLabel.setTextFill(this.color);
        lastUpdatedTitleLabel.setFont(this.font);
        lastUpdatedTitleLabel.setWrapText(true);

        controlsPane.addRow(row++, lastUpdatedTitleLabel, this.lastUpdateLabel, this.refreshNowButton);
        this.outerContainer.getChildren().add(controlsPane);

        // create the TitledPanes for each measurement type
        final Map<String, List<Measurement>> measurementsByType = new TreeMap<>((String::compareTo));
        measurements.forEach(measurement -> {
            final List<Measurement> typeMeasurements = measurementsByType.computeIfAbsent(measurement.getType(), s -> new ArrayList<>());
            typeMeasurements.add(measurement);
            typeMeasurements.sort(Comparator.comparing(Measurement::getName));
        });
        // Building each MeasurementTypePanel also registers its value labels in
        // measurementLabelMap.
        measurementsByType.entrySet().stream()
                .map(entry -> new MeasurementTypePanel(entry.getKey(), entry.getValue()))
                .forEach(measurementTypePanel -> this.outerContainer.getChildren().add(measurementTypePanel.titledPane));

        if (disable) {
            final Label noMeasuresLabel = new Label("This breaker does not support any measurements.");
            noMeasuresLabel.setFont(this.font);
            noMeasuresLabel.setTextFill(this.color);
            noMeasuresLabel.setWrapText(true);
            this.outerContainer.getChildren().add(noMeasuresLabel);
        }

        // Built before the toggle listener can fire, because that listener reaches
        // refreshPeriodTextField.
        this.measurementPanelPopOver = new MeasurementPanelPopOver(disable);

        this.autoUpdateToggle.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                // turning auto update on
                doStartCycle();
            } else {
                // turning auto update off
                doStopCycle();
            }
        });

        // Minimum and maximum digits are equal, so every value shows exactly that many decimals:
        // with precision 2, 3 becomes "3.00" and 1.23456 becomes "1.23".
        final int precision = ConfigManager.getInstance().getUserConfigManager().getDisplayValuePrecision();
        numberFormat.setMaximumFractionDigits(precision);
        numberFormat.setMinimumFractionDigits(precision);

        // ready is set before auto update is switched on below, whose listener starts the cycler;
        // the loop refreshes only while ready and visible are both true.
        this.ready = true;

        // start the measurement refresh
        this.autoUpdateToggle.setSelected(true);
    }

    public Node getNode() {
        return this.outerContainer;
    }

    /**
     * Only the cycler loop checks this flag; the cycler's first refresh and the manual button
     * refresh even while hidden.
     */
    public void onChangeVisible(final boolean visible) {
        this.visible = visible;
    }

    public MeasurementPanelPopOver getMeasurementPanelPopOver() {
        return this.measurementPanelPopOver;
    }

    /**
     * The period field is locked while cycling, since the running loop keeps the sleep time read
     * at start.
     */
    private void doStartCycle() {
        this.measurementCycler.start();
        refreshPeriodTextField.setDisable(true);
    }

    public void doStopCycle() {
        this.measurementCycler.stop();
        refreshPeriodTextField.setDisable(false);
    }

    /**
     * Stops any loop, then shuts down the executor; a later start would submit to a shut-down
     * executor, which throws RejectedExecutionException.
     */
    public void shutdown() {
        this.measurementCycler.shutdown();
    }

    /**
     * Called from the cycler thread and from the common pool via the refresh button; synchronized
     * so only one pass runs at a time.
     */
    private synchronized void refreshValues() {

        // Read once per pass, so toggling auto range affects the next pass, not this one.
        final boolean autoRange = autoRangeCheckBox.isSelected();

        this.measurementLabelMap.forEach((measurement, label) -> {

            final BiConsumer<Double, String> valueConsumer = (resultValue, resultUnit) -> {
                final String outputValue;
                if (autoRange) {
                    final ScalableUnits scalableUnits = new ScalableUnits(resultUnit);
                    // The modifier comes from the magnitude, so the sign carries through the
                    // division; for example, with a modifier of -1, 0.0042 becomes 0.0042 /
                    // 1000^-1 = 4.2 and gets the unit string for -1.
                    final int modifier = ScalableUnits.getUnitModifier(Math.abs(resultValue));
                    final double displayValue = resultValue / Math.pow(1000, modifier);
                    final String displayUnit = scalableUnits.getUnitsStringFor(modifier);
                    outputValue = numberFormat.format(displayValue) + displayUnit;
                } else {
                    outputValue = numberFormat.format(resultValue) + resultUnit;
                }

                // Labels are changed on the FX thread because the consumer runs on whatever thread
                // delivers the value.
                JavaFXUtilities.runOnFxThread(() -> label.setText(outputValue));
            };

            boolean success = false;
            // The worker's stream is used only when a worker exists, is running and has this
            // measurement enabled; otherwise the controller fetches the value and the device's
            // unit is used.
            if (measurementWorker != null && measurementWorker.isRunning() && measurementWorker.getEnabledMeasurements().contains(measurement)) {
                // prefer measurement from the stream since it has already been retrieved
                final String unit = measurementWorker.getUnitMap().get(measurement);
                success = measurementWorker.getLiveMeasurements().offerMeasurementToConsumer(measurement, unit, valueConsumer);
            } else {
                // fetch the value and use the unit as returned from the device
                success = breakerController.getMeasurement(measurement, valueConsumer);
            }

            // A failed fetch shows "---"; the timestamp below is updated inside the loop for every
            // measurement, failed ones included.
            if (!success) {
                JavaFXUtilities.runOnFxThread(() -> label.setText("---"));
            }
            // update the timestamp
            JavaFXUtilities.runOnFxThread(() -> this.lastUpdateLabel.setText(dateFormat.format(new Date())));
        });
    }

    /**
     * Builds the titled group for one type: a two-column grid, names left and values
     * right-aligned, one row per measurement in list order.
     */
    private class MeasurementTypePanel {

        private final TitledPane titledPane;

        public MeasurementTypePanel(final String type, final List<Measurement> measurements) {
            final GridPane gridPane = new GridPane();
            gridPane.setHgap(5.0);
            gridPane.setVgap(2.0);
            gridPane.setPadding(new Insets(2, 2, 12, 0));
            gridPane.setStyle("-fx-background-color: -fx-elsano-color-002;");
            final ObservableList<ColumnConstraints> columnConstraints = gridPane.getColumnConstraints();
            final ColumnConstraints column1 = new ColumnConstraints();
            column1.setPercentWidth(50.0);
            columnConstraints.add(column1);
            final ColumnConstraints column2 = new ColumnConstraints();
            column2.setPercentWidth(50.0);
            column2.setHalignment(HPos.RIGHT);
            columnConstraints.add(column2);

            final ObservableList<RowConstraints> rowConstraints = gridPane.getRowConstraints();

            int row = 0;
            // Each row is pinned to 22 pixels by equal min, pref and max heights.
            final int rowH = 22;
            for (final Measurement measurement : measurements) {
                final Label nameLabel = new Label(measurement.getName());
                nameLabel.setTextFill(MeasurementPanel.this.color);
                nameLabel.setFont(MeasurementPanel.this.font);

                // Shows "---" until the first refresh replaces it.
                final Label measurementLabel = new Label("---");
                measurementLabel.setTextFill(MeasurementPanel.this.color);
                measurementLabel.setFont(MeasurementPanel.this.font);

                gridPane.addRow(row, nameLabel, measurementLabel);
                measurementLabelMap.put(measurement, measurementLabel);

                final RowConstraints nextRowConstraint = new RowConstraints();
                nextRowConstraint.setPrefHeight(rowH);
                nextRowConstraint.setMinHeight(rowH);
                nextRowConstraint.setMaxHeight(rowH);
                rowConstraints.add(nextRowConstraint);

                row++;
            }

            final VBox titledPaneVBox = new VBox(gridPane);
            titledPaneVBox.setPadding(new Insets(5.0, 5.0, 0.0, 5.0));
            titledPaneVBox.setStyle("-fx-background-color: -fx-elsano-color-002;");
            this.titledPane = new TitledPane(type, titledPaneVBox);
            this.titledPane.setAnimated(false);
            this.titledPane.setCollapsible(true);
            this.titledPane.setExpanded(true);
        }

    }


    /**
     * Runs the repeating refresh on a single-thread executor, so at most one loop task executes at
     * a time; running gates both start and the loop.
     */
    private class MeasurementCycler {

        private final ExecutorService executorService;
        private Duration repeatDelay = Duration.ofSeconds(DEFAULT_REFRESH_SECONDS);
        /**
         * Volatile because the FX thread writes it through the toggle listener while the executor
         * thread reads it in the loop.
         */
        private volatile boolean running = false;
        private Future<?> future;

        public MeasurementCycler() {
            this.executorService = Executors.newSingleThreadExecutor();
        }

        public void setFrequency(final Duration repeatDelay) {
            this.repeatDelay = repeatDelay;
        }

        public void start() {
            if (!isRunning()) {
                // The delay is captured here, so setFrequency calls after this point do not change
                // the running loop.
                final long sleepMillis = repeatDelay.toMillis();
                // running is set before the task is submitted, so a stop issued during the first
                // refresh ends the loop.
                setRunning(true);
                this.future = this.executorService.submit(() -> {
                    // The first refresh ignores ready and visible; the loop's first pass follows
                    // it with no sleep between, so with a 10 s period and a visible panel two
                    // refreshes run at once, then one about every 10 s plus refresh time.
                    refreshValues(); // first one
                    while (isRunning()) {
                        if (ready && visible) {
                            refreshValues();
                        }
                        try {
                            // cancel(true) in stop interrupts this sleep, which ends the loop
                            // through the catch below.
                            Thread.sleep(sleepMillis);
                        } catch (final InterruptedException e) {
                            break;
                        }
                    }
                });
            }
        }

        /**
         * Clears running first, so the loop also ends at its next check if the interrupt arrives
         * outside the sleep; future is cleared only when it was still pending or running.
         */
        public void stop() {
            if (isRunning()) {
                setRunning(false);
                if (this.future != null) {
                    if (!future.isCancelled() && !future.isDone()) {
                        future.cancel(true);
                        this.future = null;
                    }
                }
            }

        }

        private boolean isRunning() {
            return running;
        }

        private void setRunning(final boolean running) {
            this.running = running;
        }

        /**
         * stop runs first so the loop task is cancelled before the executor is shut down.
         */
        private void shutdown() {
            stop();
            this.executorService.shutdown();
        }

    }

}
