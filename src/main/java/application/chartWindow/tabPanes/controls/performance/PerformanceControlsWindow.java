/*
 * Builds and runs a non-modal, always-on-top window that both tunes how the main chart and
 * timeline read data and shows live performance figures. The constructor loads an FXML layout and
 * then fills each tab: read controls with CSV output, the overall update loop, per-chart read and
 * draw stats, JVM memory, and stream write stats. Controls are bound both ways to properties the
 * caller owns, so edits reach whoever reads those properties. Stat labels are listeners that
 * reformat a value each time its property changes and show "---" until the first change. The write
 * stats tab is inserted or removed as the live-connection flag changes, and its content is built
 * only once. show and close only show and hide the stage, while shutdown also stops the JVM
 * sampler.
 */
package application.chartWindow.tabPanes.controls.performance;

import appBase.AboutDialog;

import application.Globals;
import application.qpsMain;
import application.chartWindow.tabPanes.controls.performance.UIChartStats.SignificantRateChange;

import timeline.DurationStringFormat;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.Duration;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Owns one Stage and the FXML controller behind it. Every tab is built once from the constructor
 * and afterwards changes only through property listeners, so no method in this class polls for
 * values itself.
 */
public class PerformanceControlsWindow {
    
    private static final Logger LOGGER = Logger.getLogger(PerformanceControlsWindow.class.getName());
    
    /**
     * Outer margin applied to each tab's grid through VBox.setMargin, so it only takes effect
     * while that grid sits inside a VBox.
     */
    public static final Insets TAB_INSETS = new Insets(10d, 10d, 10d, 10d);
    
    /**
     * A looked-up colour, which resolves only if one of the stylesheets added to the scene defines
     * it.
     */
    public static final String BACKGROUND_STYLE = "-fx-background-color : -fx-elsano-color-002;";
    /**
     * Sets the -fx-background variable rather than -fx-background-color, so it recolours the areas
     * that the default scroll pane styling paints from that variable, such as the viewport behind
     * the content.
     */
    public static final String SCROLL_PANE_BACKGROUND = "-fx-background : -fx-elsano-color-002;";
    
    /**
     * The asObject() views are kept in fields because a bidirectional binding holds its properties
     * only weakly. If they were held only as locals, the adapters could be garbage collected and
     * the spinners would stop syncing with the caller's properties.
     */
    private ObjectProperty<Double> screenRefreshPeriodObject;
    private ObjectProperty<Integer> mainChartReadMinDelayMsObject;
    private ObjectProperty<Integer> timelineReadMinDelayMsObject;
    private ObjectProperty<Integer> statSampleCountObject;
    
    /**
     * Caller-owned properties. The controls bind to them both ways, so a spinner or checkbox edit
     * changes the caller's value directly, and an outside change shows up in the controls.
     */
    private final DoubleProperty updateMinDelayPeriodSeconds;
    private final BooleanProperty pauseAllReads;
    private final BooleanProperty pauseMainChartReads;
    private final IntegerProperty mainChartReadMinDelayMs;
    private final BooleanProperty pauseTimelineReads;
    private final IntegerProperty timelineReadMinDelayMs;
    private final BooleanProperty allowSimultaneousReads;
    private final IntegerProperty statSampleCount;
    /**
     * Kept in a field for addOverallStatsTab, which reads it here instead of taking it as a
     * parameter.
     */
    private final UILongStat overallUpdateLoop;
    
    /**
     * Only observed here. isLiveConnection decides whether the write stats tab is present, and
     * both flags together decide whether the live read rate labels update.
     */
    private final ReadOnlyBooleanProperty isLiveConnection;
    private final ReadOnlyBooleanProperty isStreamRunning;
    
    /**
     * FXML controller that exposes the tab pane, the tabs and the panes each add method fills. It
     * is null until the FXML has loaded.
     */
    private PerformanceControlsWindowLayout layout;
    
    /**
     * Memory sampler created in addJVMStats. Only shutdown stops it; close leaves it running.
     */
    private JVMStats jvmStats;
    private Stage stage;
    
    /**
     * Set at the end of addWriteStatsTab so the write stats grid is built at most once, however
     * often the tab is hidden and shown again.
     */
    private boolean writeStatsInitialised = false;
    
    /**
     * Creates a Stage, so it must run on the JavaFX application thread. The steps go in this
     * order: load the layout, style the scroll panes, fill the tabs, then attach the
     * live-connection listener and the JVM sampler.
     */
    public PerformanceControlsWindow(DoubleProperty updateMinDelayPeriodSeconds,
            BooleanProperty pauseAllReads,
            BooleanProperty pauseMainChartReads,
            IntegerProperty mainChartReadMinDelayMs,
            BooleanProperty pauseTimelineReads,
            IntegerProperty timelineReadMinDelayMs,
            BooleanProperty allowSimultaneousReads,
            IntegerProperty statSampleCount,
            UIChartStats mainChartStats,
            UIChartStats timelineStats,
            UILongStat overallUpdateLoop,
            UIWriteStats writeStats,
            ReadOnlyBooleanProperty isLiveConnection,
            ReadOnlyBooleanProperty isStreamRunning) {
        
        this.updateMinDelayPeriodSeconds = updateMinDelayPeriodSeconds;
        this.pauseAllReads = pauseAllReads;
        this.pauseMainChartReads = pauseMainChartReads;
        this.mainChartReadMinDelayMs = mainChartReadMinDelayMs;
        this.pauseTimelineReads = pauseTimelineReads;
        this.timelineReadMinDelayMs = timelineReadMinDelayMs;
        this.allowSimultaneousReads = allowSimultaneousReads;
        this.statSampleCount = statSampleCount;
        this.overallUpdateLoop = overallUpdateLoop;
        
        this.isLiveConnection = isLiveConnection;
        this.isStreamRunning = isStreamRunning;
        
        
        //region loader and stage setup
        URL url = PerformanceControlsWindowLayout.class.getResource("/application/chartWindow/tabPanes/controls/performance/PerformanceControlsWindowLayout.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();
        // A class loader is installed only when FXMLLoader has none, so one set elsewhere in the
        // program is kept. FXML needs a loader to create the controller class named in the file.
        if (FXMLLoader.getDefaultClassLoader() == null) {FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());}
        // The location is set even though load reads from a stream, so that relative references
        // inside the FXML resolve against the file's folder.
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {
            // The FXML root must be an AnchorPane, or this cast throws ClassCastException.
            AnchorPane page = (AnchorPane) fxmlLoader.load(url.openStream());

            Scene scene = new Scene(page);
            // Three sheets from different packages are layered on the scene. Where rules of equal
            // specificity clash, the sheet added later wins.
            scene.getStylesheets().add(AboutDialog.class.getResource("AppStyleSheet.css").toExternalForm());
            scene.getStylesheets().add(qpsMain.class.getResource("application.css").toExternalForm());
            scene.getStylesheets().add(qpsMain.class.getResource("ChartWindow.css").toExternalForm());

            stage = new Stage();
            stage.getIcons().addAll(Globals.applicationIcons);
            stage.setTitle("Performance Controls");
            stage.setScene(scene);
            // initOwner must be called before the stage is first shown. Modality NONE leaves the
            // owner window usable while this one stays on top.
            stage.initOwner(Globals.primaryStage);
            stage.initModality(Modality.NONE);
            stage.setResizable(true);
            stage.setAlwaysOnTop(true);

            // The controller is read only after load, because FXMLLoader creates it during
            // loading.
            layout = fxmlLoader.getController();
        } catch (IOException ex) {
            // A load failure is only logged, and construction carries on after the catch.
            LOGGER.severe("Failed to get layout for PerformanceControls");
        }
        // A window close by the user goes through close(), which hides the stage but leaves the
        // JVM sampler running. Only shutdown stops the sampler.
        stage.setOnCloseRequest(e -> {
            close();
        });
        // The same tab stylesheet and scroll background are applied to each of the six scroll
        // panes, one per tab.
        String stylesheet = this.getClass().getResource("/application/chartWindow/tabPanes/tabstyles.css").toExternalForm();
        
        layout.adjustPaneScroll.getStylesheets().add(stylesheet);
        layout.overallStatsPaneScroll.getStylesheets().add(stylesheet);
        layout.mainChartStatsPaneScroll.getStylesheets().add(stylesheet);
        layout.timelineStatsPaneScroll.getStylesheets().add(stylesheet);
        layout.jvmStatsPaneScroll.getStylesheets().add(stylesheet);
        layout.streamWriteStatsPaneScroll.getStylesheets().add(stylesheet);
        
        layout.adjustPaneScroll.setStyle(SCROLL_PANE_BACKGROUND);
        layout.overallStatsPaneScroll.setStyle(SCROLL_PANE_BACKGROUND);
        layout.mainChartStatsPaneScroll.setStyle(SCROLL_PANE_BACKGROUND);
        layout.timelineStatsPaneScroll.setStyle(SCROLL_PANE_BACKGROUND);
        layout.jvmStatsPaneScroll.setStyle(SCROLL_PANE_BACKGROUND);
        layout.streamWriteStatsPaneScroll.setStyle(SCROLL_PANE_BACKGROUND);
        //endregion
        
        addControlsTab(mainChartStats, timelineStats, overallUpdateLoop, writeStats);
        
        addOverallStatsTab();
        
        // Only the main chart gets the "Last Window Duration" row; the timeline call passes false.
        addChartStatsTab(mainChartStats, layout.mainChartStatsPane, true);
        addChartStatsTab(timelineStats, layout.timelineStatsPane, false);
        
        // The listener handles later changes only, so the call that follows applies the flag's
        // current value once.
        isLiveConnection.addListener((prop, oldValue, newValue) -> {
            toggleWriteStatsTab(writeStats, newValue);
        });
        toggleWriteStatsTab(writeStats, isLiveConnection.get());
        
        // The JVM tab is built last, and building it starts a sampler with a one-second interval.
        addJVMStats();
    }

    /**
     * When shown, the tab is inserted only if absent, so a flag set to true repeatedly never adds
     * it twice. Removing it keeps the Tab object and its grid, so showing it again reuses the
     * existing content.
     */
    private void toggleWriteStatsTab(UIWriteStats writeStats, boolean showWriteStatsTab){
        ObservableList<Tab> tabs = layout.perfTabPane.getTabs();
        if(showWriteStatsTab){
            if(! tabs.contains(layout.streamWriteStatsTab)){
                // Inserting at the JVM tab's index pushes that tab one place right, so the write
                // stats tab always lands directly before it.
                int index = tabs.indexOf(layout.jvmStatsTab);
                tabs.add(index, layout.streamWriteStatsTab);
            }
            
            // Content is built on the first show only; later shows just reinsert the tab.
            if(writeStatsInitialised == false){
                addWriteStatsTab(writeStats);
            }
        } else {
            tabs.remove(layout.streamWriteStatsTab);
        }
    }

    /**
     * Builds one grid in which each row holds a label and its control, and section headers span
     * two columns. The row counter grows as rows are added and is handed on to addCSVControls,
     * which appends below the stats rows.
     */
    private void addControlsTab(UIChartStats mainChartStats, UIChartStats timelineStats, 
            UILongStat overallUpdateLoop, UIWriteStats writeStats) {
        // Shared preferred width, so every spinner in this tab lines up.
        double spinnerWidth = 90d;

        GridPane gridPane = new GridPane();
        gridPane.setHgap(10d);
        gridPane.setVgap(5d);
        VBox.setMargin(gridPane, TAB_INSETS);

        layout.adjustPane.getChildren().add(gridPane);
        layout.adjustPane.setStyle(BACKGROUND_STYLE);

        int row = 0;
        //region First column labels/fields
        Label overallLabel = new Label("Overall");
        overallLabel.setStyle("-fx-font-weight : bold;");
        // Spans columns 0–1 of the current row. row++ uses the current row and then moves to the
        // next one.
        gridPane.add(overallLabel, 0, row++, 2, 1);
        
        CheckBox pauseScreenUpdatesCheckbox = new CheckBox();
        // Bound from the checkbox side, so the checkbox takes pauseAllReads' current value at bind
        // time.
        pauseScreenUpdatesCheckbox.selectedProperty().bindBidirectional(pauseAllReads);
        pauseScreenUpdatesCheckbox.setTooltip(new Tooltip("Prevent all data reads on the main chart and timeline. This will pause all navigation as well. This does not affect the recording of data, only display."));
        gridPane.addRow(row++, new Label("Pause all reads"), pauseScreenUpdatesCheckbox);
        
        CheckBox allowSimultaneousReadsControl = new CheckBox();
        allowSimultaneousReadsControl.selectedProperty().bindBidirectional(allowSimultaneousReads);
        allowSimultaneousReadsControl.setTooltip(new Tooltip("Allow main chart and timeline to read new data at the same time"));
        gridPane.addRow(row++, new Label("Simultaneous reads"), allowSimultaneousReadsControl);
        
        // The range runs from 0.000001 s to 3600 s with arrow steps of 0.001 s, starting from the
        // property's current value. For example, pressing up from 0.5 gives 0.501.
        Spinner<Double> screenRefreshPeriodSpinner = new Spinner<>(0.000001d, 3600d, updateMinDelayPeriodSeconds.get(), 0.001);
        // Shows up to six fraction digits with no trailing zeros. For example, 2.0 displays as "2"
        // and 0.1234567 rounds to "0.123457".
        DecimalFormat decimalFormat = new DecimalFormat("#.######");
        screenRefreshPeriodSpinner.getValueFactory().setConverter(new StringConverter<Double>() {
            @Override
            public String toString(Double object) {
                // A null value is shown as an empty editor.
                if (object == null){
                    return "";
                }
                return decimalFormat.format(object);
            }

            @Override
            public Double fromString(String string) {
                // Blank or unparsable text returns null instead of throwing. DecimalFormat.parse
                // stops at the first character it cannot read, so "1.5s" parses as 1.5.
                if (string == null) {
                    return null;
                }
                string = string.trim();
                if (string.isEmpty()) {
                    return null;
                }

                try {
                    return decimalFormat.parse(string).doubleValue();

                } catch (ParseException ex) {
                    return null;
                }
            }
        });
        screenRefreshPeriodSpinner.setEditable(true);
        screenRefreshPeriodSpinner.setPrefWidth(spinnerWidth);
        screenRefreshPeriodObject = updateMinDelayPeriodSeconds.asObject();
        screenRefreshPeriodSpinner.getValueFactory().valueProperty().bindBidirectional(screenRefreshPeriodObject);
        screenRefreshPeriodSpinner.setTooltip(new Tooltip("Set the delay between screen refreshes in seconds. This affects the period between screen redraws as well as data reads."));
        
        //hack to force a property update on focus change
        TextField screenRefreshPeriodSpinnerEditor = screenRefreshPeriodSpinner.getEditor();
        // The editor text is parsed first, so the spinner is pushed only when the text is a
        // number. increment(0) commits the typed text as the value without stepping it, so the
        // value takes effect when focus moves away as well as on Enter. The listener fires on both
        // focus gain and focus loss.
        screenRefreshPeriodSpinnerEditor.focusedProperty().addListener((observable, oldValue, newValue) -> {
            try {
                double number = Double.parseDouble(screenRefreshPeriodSpinnerEditor.getText());
                screenRefreshPeriodSpinner.increment(0);
            } catch (NumberFormatException e) {
            }
        });
        
        gridPane.addRow(row++, new Label("Refresh delay (s)"), screenRefreshPeriodSpinner);

        Label mainChartLabel = new Label("Main Chart");
        mainChartLabel.setStyle("-fx-font-weight : bold;");
        // A 10-pixel top margin separates this section header from the rows above it.
        GridPane.setMargin(mainChartLabel, new Insets(10d, 0d, 0d, 0d));
        gridPane.add(mainChartLabel, 0, row++, 2, 1);
        
        CheckBox pauseMainChartCheckBox = new CheckBox();
        pauseMainChartReads.bindBidirectional(pauseMainChartCheckBox.selectedProperty());
        // Copies pauseAllReads only once, at build time. Later changes arrive through the listener
        // on the pause-all checkbox further down.
        pauseMainChartCheckBox.setDisable(pauseAllReads.get());
        pauseMainChartCheckBox.setTooltip(new Tooltip("Prevent data reads for the main chart. This will prevent  the chart from changing as a result of navigation. This does not affect the recording of data, only display."));
        gridPane.addRow(row++, new Label("Pause reads"), pauseMainChartCheckBox);
        
        // The range is 0 to 3,600,000 ms (one hour) in 1 ms steps.
        Spinner<Integer> mainChartReadMinDelayMsSpinner = new Spinner<>(0, 3600000, mainChartReadMinDelayMs.get(), 1);
        mainChartReadMinDelayMsSpinner.setEditable(true);
        mainChartReadMinDelayMsObject = mainChartReadMinDelayMs.asObject();
        mainChartReadMinDelayMsSpinner.getValueFactory().valueProperty().bindBidirectional(mainChartReadMinDelayMsObject);
        mainChartReadMinDelayMsSpinner.setDisable(pauseAllReads.get());
        mainChartReadMinDelayMsSpinner.setPrefWidth(spinnerWidth);
        mainChartReadMinDelayMsSpinner.setTooltip(new Tooltip("Set a minimum period in milliseconds that must pass between data reads for the main chart."));
        
        //hack to force a property update on focus change
        TextField mainChartReadMinDelayMsSpinnerEditor = mainChartReadMinDelayMsSpinner.getEditor();
        mainChartReadMinDelayMsSpinnerEditor.focusedProperty().addListener((observable, oldValue, newValue) -> {
            try {
                double number = Double.parseDouble(mainChartReadMinDelayMsSpinnerEditor.getText());
                mainChartReadMinDelayMsSpinner.increment(0);
            } catch (NumberFormatException e) {
            }
        });
        
        gridPane.addRow(row++, new Label("Read delay (ms)"), mainChartReadMinDelayMsSpinner);
        
        Label timelineLabel = new Label("Timeline");
        timelineLabel.setStyle("-fx-font-weight : bold;");
        GridPane.setMargin(timelineLabel, new Insets(10d, 0d, 0d, 0d));
        gridPane.add(timelineLabel, 0, row++, 2, 1);
        
        CheckBox pauseTimelineCheckbox = new CheckBox();
        pauseTimelineReads.bindBidirectional(pauseTimelineCheckbox.selectedProperty());
        pauseTimelineCheckbox.setDisable(pauseAllReads.get());
        pauseTimelineCheckbox.setTooltip(new Tooltip("Prevent data reads for the timeline. This will prevent  the chart from changing as a result of navigation. This does not affect the recording of data, only display."));
        gridPane.addRow(row++, new Label("Pause reads"), pauseTimelineCheckbox);
        
        Spinner<Integer> timelineReadMinDelayMsSpinner = new Spinner<>(0, 3600000, timelineReadMinDelayMs.get(), 1);
        timelineReadMinDelayMsSpinner.setEditable(true);
        timelineReadMinDelayMsObject = timelineReadMinDelayMs.asObject();
        timelineReadMinDelayMsSpinner.getValueFactory().valueProperty().bindBidirectional(timelineReadMinDelayMsObject);
        timelineReadMinDelayMsSpinner.setDisable(pauseAllReads.get());
        timelineReadMinDelayMsSpinner.setPrefWidth(spinnerWidth);
        timelineReadMinDelayMsSpinner.setTooltip(new Tooltip("Set a minimum period in milliseconds that must pass between data reads for the timeline."));
        
        //hack to force a property update on focus change
        TextField timelineReadMinDelayMsSpinnerEditor = timelineReadMinDelayMsSpinner.getEditor();
        timelineReadMinDelayMsSpinnerEditor.focusedProperty().addListener((observable, oldValue, newValue) -> {
            try {
                double number = Double.parseDouble(timelineReadMinDelayMsSpinnerEditor.getText());
                timelineReadMinDelayMsSpinner.increment(0);
            } catch (NumberFormatException e) {
            }
        });
        
        gridPane.addRow(row++, new Label("Read delay (ms)"), timelineReadMinDelayMsSpinner);
        
        // While all reads are paused, both chart sections' pause checkboxes and delay spinners are
        // greyed out. The stats sample count spinner is not part of this listener.
        pauseScreenUpdatesCheckbox.selectedProperty().addListener((prop, oldValue, newValue) -> {
            pauseMainChartCheckBox.setDisable(newValue);
            mainChartReadMinDelayMsSpinner.setDisable(newValue);

            pauseTimelineCheckbox.setDisable(newValue);
            timelineReadMinDelayMsSpinner.setDisable(newValue);
        });

        Label performanceLabel = new Label("Performance Stats");
        performanceLabel.setStyle("-fx-font-weight : bold;");
        GridPane.setMargin(performanceLabel, new Insets(10d, 0d, 0d, 0d));
        gridPane.add(performanceLabel, 0, row++, 2, 1);
        
        // Keeps between 2 and 10,000 samples for the rolling recent min, max and average.
        Spinner<Integer> statCountSpinner = new Spinner<>(2, 10000, statSampleCount.get(), 1);
        statCountSpinner.setEditable(true);
        statSampleCountObject = statSampleCount.asObject();
        statCountSpinner.getValueFactory().valueProperty().bindBidirectional(statSampleCountObject);
        // Disabled only according to pauseAllReads at build time; the pause-all listener above
        // does not change it.
        statCountSpinner.setDisable(pauseAllReads.get());
        statCountSpinner.setPrefWidth(spinnerWidth);
        statCountSpinner.setTooltip(new Tooltip("Set the number of samples to keep to provided the rolling recent min/max/average."));
        
        //hack to force a property update on focus change
        TextField statCountSpinnerEditor = statCountSpinner.getEditor();
        statCountSpinnerEditor.focusedProperty().addListener((observable, oldValue, newValue) -> {
            try {
                int number = Integer.parseInt(statCountSpinnerEditor.getText());
                statCountSpinner.increment(0);
            } catch (NumberFormatException e) {
            }
        });
        
        gridPane.addRow(row++, new Label("Recent Samples"), statCountSpinner);
        
        
        // The CSV rows continue in the same grid, starting at the row after "Recent Samples".
        row = addCSVControls(mainChartStats, timelineStats, overallUpdateLoop, writeStats, gridPane, row, spinnerWidth);
        //endregion
    }

    /**
     * Appends the CSV rows to the given grid starting at row, and returns the next free row. Each
     * call creates its own CSVStatOutput, which then lives only in the Start and Stop handlers.
     */
    private int addCSVControls(UIChartStats mainChartStats, UIChartStats timelineStats, UILongStat overallUpdateLoop, UIWriteStats writeStats, GridPane gridPane, int row, double spinnerWidth) {
        Label csvTitle = new Label("CSV Output");
        csvTitle.setStyle("-fx-font-weight : bold;");
        GridPane.setMargin(csvTitle, new Insets(10d, 0d, 0d, 0d));
        gridPane.add(csvTitle, 0, row++, 2, 1);
        
        CSVStatOutput csvStatOutput = new CSVStatOutput(mainChartStats, timelineStats, overallUpdateLoop, writeStats);
        
        //default output directory is C:\Temp if it exists
        File initialDirPath = new File("C:\\Temp\\");
        if(! initialDirPath.exists()){
            //fall back to the home dir
            initialDirPath = new File(System.getProperty("user.home"));
        }
        
        // The field stays editable, and whatever text it holds when Start is pressed is passed on
        // as it stands.
        TextField csvPath = new TextField(initialDirPath.getAbsolutePath());
        
        DirectoryChooser outputDirChooser = new DirectoryChooser();
        outputDirChooser.setTitle("Select output directory");
        Button chooserButton = new Button("Select");
        // The lambda needs an effectively final copy because initialDirPath may be reassigned
        // above.
        final File finalInitialDirPath = initialDirPath;
        chooserButton.setOnAction((event) -> {
            // The chooser always opens at the initial directory, not at the path currently in the
            // field. A cancelled dialog returns null and leaves the field unchanged.
            outputDirChooser.setInitialDirectory(finalInitialDirPath);
            File updatedOutputFile = outputDirChooser.showDialog(stage);
            if(updatedOutputFile != null){
                csvPath.setText(updatedOutputFile.getAbsolutePath());
            }
        });
        
        //hack to force a property update on focus change
        Spinner<Integer> csvSamplePeriodSpinner = new Spinner<>(1, 3600, 1, 1);
        csvSamplePeriodSpinner.setEditable(true);
        csvSamplePeriodSpinner.setPrefWidth(spinnerWidth);
        csvSamplePeriodSpinner.setTooltip(new Tooltip("Set the number of seconds between each CSV sample"));
        TextField csvSamplePeriodSpinnerEditor = csvSamplePeriodSpinner.getEditor();
        // Same focus-change commit as the spinners in the controls tab, so a period typed without
        // pressing Enter is still used by Start.
        csvSamplePeriodSpinnerEditor.focusedProperty().addListener((observable, oldValue, newValue) -> {
            try {
                int number = Integer.parseInt(csvSamplePeriodSpinnerEditor.getText());
                csvSamplePeriodSpinner.increment(0);
            } catch (NumberFormatException e) {
            }
        });

        Button startCSV = new Button("Start");
        Button stopCSV = new Button("Stop");
        // Stop starts disabled. The two buttons and the inputs then flip together as recording
        // starts and stops.
        stopCSV.setDisable(true);
        Label csvErrorLabel = new Label();
        csvErrorLabel.setWrapText(true);
        startCSV.setOnAction(event -> {
            // start receives the directory text, a callback that writes error text into the label,
            // and the period in seconds. It reports through its return value whether recording
            // began, and inputs are locked only when it did.
            boolean started = csvStatOutput.start(csvPath.getText(), csvErrorLabel::setText, csvSamplePeriodSpinner.getValue());
            if(started){
                startCSV.setDisable(true);
                csvPath.setDisable(true);
                stopCSV.setDisable(false);
                csvSamplePeriodSpinner.setDisable(true);
                chooserButton.setDisable(true);
            }
        });
        stopCSV.setOnAction(event -> {
            // Inputs are re-enabled whatever stop reports through the error callback.
            csvStatOutput.stop(csvErrorLabel::setText);
            
            startCSV.setDisable(false);
            csvPath.setDisable(false);
            stopCSV.setDisable(true);
            csvSamplePeriodSpinner.setDisable(false);
            chooserButton.setDisable(false);
        });
        HBox csvButtonContainer = new HBox(5d, startCSV, stopCSV);
        gridPane.addRow(row++, new Label("Record"), csvButtonContainer);
        gridPane.addRow(row++, new Label("Output directory"), csvPath, chooserButton);
        gridPane.addRow(row++, new Label("Sample every x seconds"), csvSamplePeriodSpinner);
        // Spans four columns so wrapped error text can use the width under the path field and the
        // Select button.
        gridPane.add(csvErrorLabel, 0, row++, 4, 1);
        return row;
    }
    
    /**
     * Holds a single time group for the trigger loop, in milliseconds. It has no top margin
     * because it is the first row.
     */
    private void addOverallStatsTab(){
        int row = 0;
        
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10d);
        gridPane.setVgap(5d);
        VBox.setMargin(gridPane, TAB_INSETS);

        layout.overallStatsPane.getChildren().add(gridPane);
        layout.overallStatsPane.setStyle(BACKGROUND_STYLE);
        
        row = addTimeStatGroup("Trigger Loop", overallUpdateLoop, row, gridPane, false, "ms");
    }

    /**
     * Fills one chart's tab and is called once for the main chart and once for the timeline.
     * showWindowDuration decides whether the window duration row is added.
     */
    private void addChartStatsTab(UIChartStats stats, VBox container, boolean showWindowDuration) {
        int row = 0;

        GridPane gridPane = new GridPane();
        gridPane.setHgap(10d);
        gridPane.setVgap(5d);
        VBox.setMargin(gridPane, TAB_INSETS);

        container.getChildren().add(gridPane);
        container.setStyle(BACKGROUND_STYLE);

        Label readCountLabel = new Label("Read Counts");
        readCountLabel.setStyle("-fx-font-weight : bold;");
        gridPane.add(readCountLabel, 0, row++, 2, 1);

        // Each label gets its own formatter captured by its own lambda. The integer instance
        // groups digits, so 12345 shows as "12,345" in an English locale.
        NumberFormat readRequestFormatter = NumberFormat.getIntegerInstance();
        Label readRequestLabel = new Label("---");
        stats.readRequestCountProperty().addListener((prop, oldValue, newValue) -> {
            readRequestLabel.setText(readRequestFormatter.format(newValue));
        });
        Label readRequestsTitle = new Label("Requests");
        readRequestsTitle.setWrapText(true);
        gridPane.addRow(row++, readRequestsTitle, readRequestLabel);

        NumberFormat readCompleteFormatter = NumberFormat.getIntegerInstance();
        Label readCompleteLabel = new Label("---");
        stats.completedReadsProperty().addListener((prop, oldValue, newValue) -> {
            readCompleteLabel.setText(readCompleteFormatter.format(newValue));
        });
        Label readCompleteTitle = new Label("Completed");
        readCompleteTitle.setWrapText(true);
        readCompleteTitle.setTooltip(new Tooltip("This value indicates that the read request processing has completed whether or not the read successfully retrieved the data."));
        gridPane.addRow(row++, readCompleteTitle, readCompleteLabel);

        NumberFormat partialReadFormatter = NumberFormat.getIntegerInstance();
        Label partialReadLabel = new Label("---");
        stats.partialReadCountProperty().addListener((prop, oldValue, newValue) -> {
            partialReadLabel.setText(partialReadFormatter.format(newValue));
        });
        Label partialReadTitle = new Label("Partial Reads");
        partialReadTitle.setWrapText(true);
        partialReadTitle.setTooltip(new Tooltip("This indicates the number of reads where it was possible to use already known data for a portion of the returned values."));
        gridPane.addRow(row++, partialReadTitle, partialReadLabel);
        
        NumberFormat completedReadRateFormatter = NumberFormat.getInstance();
        completedReadRateFormatter.setMaximumFractionDigits(3);
        Label completedReadRateLabel = new Label("---");
        stats.completedReadRateProperty().addListener((prop, oldValue, newValue) -> {
            // Updates are ignored unless the connection is live and a stream is running, so the
            // label keeps its last text once the stream stops.
            if(isLiveConnection.get() && isStreamRunning.get()){
                completedReadRateLabel.setText(completedReadRateFormatter.format(newValue.doubleValue()) + " processed/s");
            }
        });
        Label completedReadRateTitle = new Label("Recent Live Rate");
        completedReadRateTitle.setWrapText(true);
        completedReadRateTitle.setTooltip(new Tooltip("This indicates the rate of reads completed per second using the elapsed time between completion of the first and list of the stored samples. This only updates while a stream is in progress."));
        gridPane.addRow(row++, completedReadRateTitle, completedReadRateLabel);
        
        if(showWindowDuration){
            // Pads to two digits, for example 5 becomes "05". Hours stay within 0–23 because whole
            // days are removed first.
            DecimalFormat twoDigitFormat = new DecimalFormat("00");
            // Pads nanoseconds to nine digits so the fraction keeps its leading zeros. For
            // example, 5,000,000 ns becomes "005000000", which is trimmed to "005", meaning .005
            // s.
            DecimalFormat nanosFormat = new DecimalFormat("000000000");
            Label windowDurationLabel = new Label("---");
            stats.windowDurationNanosProperty().addListener((prop, oldValue, newValue) -> {
                // Formatted as [Dd ]HH:MM:SS[.fraction]; e.g. 90061500000000 ns gives "1d
                // 01:01:01.500", since the fraction "500000000" loses its two trailing "000"
                // groups and then stops at "500".
                Duration duration = Duration.ofNanos(newValue.longValue());
                String text = "";
                
                // The day prefix appears only when at least one whole day has passed. Under a day
                // the text starts at the hours.
                long days = duration.toDays();
                if(days > 0){
                    text += days + "d ";
                    duration = duration.minusDays(days);
                }
                long hours = duration.toHours();
                text += twoDigitFormat.format(hours) + ":";
                duration = duration.minusHours(hours);
                long minutes = duration.toMinutes();
                text += twoDigitFormat.format(minutes) + ":";
                duration = duration.minusMinutes(minutes);
                long seconds = duration.getSeconds();
                text += twoDigitFormat.format(seconds);
                duration = duration.minusSeconds(seconds);
                int nanos = duration.getNano();
                // A whole number of seconds gets no fraction at all, for example "00:00:07".
                if(nanos > 0){
                    //drop trailing zero groups from the fractional part
                    String fraction = nanosFormat.format(nanos);
                    while(fraction.endsWith("000")){
                        fraction = fraction.substring(0, fraction.length() - 3);
                    }
                    text += "." + fraction;
                }
                
                windowDurationLabel.setText(text);
            });
            gridPane.addRow(row++, new Label("Last Window Duration"), windowDurationLabel);
        }

        DurationStringFormat durationFormatter = new DurationStringFormat(3 );
        NumberFormat significantRateChangeFormatter = NumberFormat.getInstance();
        significantRateChangeFormatter.setMaximumFractionDigits(3);
        Label significantRateChangeLabel = new Label();
        significantRateChangeLabel.setWrapText(true);
        // Any change to the list rebuilds the whole text from every entry, one line each, joined
        // by newlines. An empty list gives an empty label.
        stats.significantRateChanges().addListener((ListChangeListener<SignificantRateChange>) c -> {
            String output = c.getList().stream().map(significantRateChange -> {
                String rateChangeRow = "At ";
                rateChangeRow += durationFormatter.prettyStringFromDuration(Duration.ofMillis(significantRateChange.getTimeMillis()), "hms");
                rateChangeRow += " rate ";
                // A ratio of 0.8 gives "decreased by 20", 1.25 gives "increased by 25", and
                // exactly 1 gives "increased by 0". A full line then reads like "At <time> rate
                // decreased by 20% (5 -> 4)".
                double ratio = significantRateChange.getRatio();
                if(ratio < 1){
                    double percentage = (1 - ratio) * 100;
                    rateChangeRow += "decreased by ";
                    rateChangeRow += significantRateChangeFormatter.format(percentage);
                } else {
                    double percentage = (ratio - 1) * 100;
                    rateChangeRow += "increased by ";
                    rateChangeRow += significantRateChangeFormatter.format(percentage);
                }
                rateChangeRow += "% (";
                rateChangeRow += significantRateChangeFormatter.format(significantRateChange.getRateBefore());
                rateChangeRow += " -> ";
                rateChangeRow += significantRateChangeFormatter.format(significantRateChange.getRateAfter());
                rateChangeRow += ")";
                return rateChangeRow;
            }).collect(Collectors.joining("\n"));
            significantRateChangeLabel.setText(output);
        });
        // Spans both columns so long multi-line text is not squeezed into the value column.
        gridPane.add(significantRateChangeLabel, 0, row++, 2, 1);
        
        // Groups follow in a fixed order: read time, draw time, bytes read, read rate. Each takes
        // the row returned by the previous one.
        row = addTimeStatGroup("Read", stats.getReadStat(), row, gridPane, true, "ms");
        
        row = addTimeStatGroup("Draw", stats.getDrawStat(), row, gridPane, true, "ms");
        
        row = addByteReadCountGroup("Bytes Read", stats.getBytesReadStat(), row, gridPane, true);
        
        row = addReadRateGroup("Read Rate", stats.getReadRateStat(), row, gridPane, true);
    }
    
    /**
     * Adds a bold title row followed by seven value rows, and returns the row after the last one.
     * For example, starting at 5 puts the title on 5 and the values on 6–12, and returns 13.
     */
    private int addTimeStatGroup(String name, UILongStat stat, int row, GridPane gridPane, boolean addTopMargin, String timeUnit){
        Label titleLabel = new Label(name);
        titleLabel.setStyle("-fx-font-weight : bold;");
        if(addTopMargin){
            GridPane.setMargin(titleLabel, new Insets(10d, 0d, 0d, 0d));
        }
        gridPane.add(titleLabel, 0, row++, 2, 1);

        // row++ passes the current row and then moves on, so each stat lands on its own row.
        addTimeStatLong("Last", stat.lastProperty(), row++, gridPane, timeUnit);
        addTimeStatLong("Shortest", stat.smallestProperty(), row++, gridPane, timeUnit);
        addTimeStatLong("Longest", stat.largestProperty(), row++, gridPane, timeUnit);
        addTimeStatLong("Recent min", stat.recentMinProperty(), row++, gridPane, timeUnit);
        addTimeStatLong("Recent max", stat.recentMaxProperty(), row++, gridPane, timeUnit);
        addTimeStatDouble("Recent average", stat.averageProperty(), row++, gridPane, timeUnit);
        // Total goes through addBigTimeStatLong, so a large sum is shown as a duration rather than
        // a raw count.
        addBigTimeStatLong("Total", stat.totalProperty(), row++, gridPane, timeUnit);
        return row;
    }
    
    /**
     * A null value leaves the label showing its previous text.
     */
    private void addTimeStatLong(String name, LongProperty property, int row, GridPane gridPane, String timeUnit){
        Label valueLabel = new Label("---");
        NumberFormat formatter = NumberFormat.getIntegerInstance();
        property.addListener((prop, oldValue, newValue) -> {
            if(newValue != null){
                valueLabel.setText(formatter.format(newValue) + " " + timeUnit);
            }
        });

        Label titleLabel = new Label(name);
        titleLabel.setWrapText(true);
        gridPane.addRow(row, titleLabel, valueLabel);
    }
    
    private void addTimeStatDouble(String name, DoubleProperty property, int row, GridPane gridPane, String timeUnit){
        Label valueLabel = new Label("---");
        // Formats with up to three decimals, for example 12.34567 becomes "12.346".
        NumberFormat formatter = DecimalFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(3);
        property.addListener((prop, oldValue, newValue) -> {
            if(newValue != null){
                valueLabel.setText(formatter.format(newValue) + " " + timeUnit);
            }
        });

        Label titleLabel = new Label(name);
        titleLabel.setWrapText(true);
        gridPane.addRow(row, titleLabel, valueLabel);
    }
    
    /**
     * Converts the total into a Duration using timeUnit and then formats it in hours, minutes and
     * seconds.
     */
    private void addBigTimeStatLong(String name, LongProperty property, int row, GridPane gridPane, String timeUnit){
        Label valueLabel = new Label("---");
        DurationStringFormat formatter = new DurationStringFormat(3);
        property.addListener((prop, oldValue, newValue) -> {
            if(newValue != null){
                Duration duration;
                // "ms" and "ns" map to their own units. "s" and any other string are treated as
                // seconds. The callers in this class pass "ms" for the loop, read and draw stats,
                // and "ns" for write time.
                switch(timeUnit){
                    case "ms":
                        duration = Duration.ofMillis(newValue.longValue());
                        break;
                    case "ns":
                        duration = Duration.ofNanos(newValue.longValue());
                        break;
                    case "s":
                    default:
                        duration = Duration.ofSeconds(newValue.longValue());
                        break;
                }
                
                valueLabel.setText(formatter.prettyStringFromDuration(duration, "hms"));
            }
        });

        Label titleLabel = new Label(name);
        titleLabel.setWrapText(true);
        gridPane.addRow(row, titleLabel, valueLabel);
    }
    
    /**
     * Uses the same layout as the time group, but every row, Total included, is formatted as a
     * byte size.
     */
    private int addByteReadCountGroup(String name, UILongStat stat, int row, GridPane gridPane, boolean addTopMargin){
        Label bytesReadGroupLabel = new Label(name);
        bytesReadGroupLabel.setStyle("-fx-font-weight : bold;");
        if(addTopMargin){
            GridPane.setMargin(bytesReadGroupLabel, new Insets(10d, 0d, 0d, 0d));
        }
        gridPane.add(bytesReadGroupLabel, 0, row++, 2, 1);

        addByteCountStatLong("Last", stat.lastProperty(), row++, gridPane);
        addByteCountStatLong("Smallest", stat.smallestProperty(), row++, gridPane);
        addByteCountStatLong("Largest", stat.largestProperty(), row++, gridPane);
        addByteCountStatLong("Recent min", stat.recentMinProperty(), row++, gridPane);
        addByteCountStatLong("Recent max", stat.recentMaxProperty(), row++, gridPane);
        addByteCountStatDouble("Recent average", stat.averageProperty(), row++, gridPane);
        addByteCountStatLong("Total", stat.totalProperty(), row++, gridPane);
        return row;
    }

    /**
     * Picks the largest binary unit the value reaches, in steps of 1024, and shows up to three
     * decimals. For example, 1,572,864 gives "1.5 MB", exactly 1024 gives "1 KB", and 1,023 gives
     * "1,023 B".
     */
    private void addByteCountStatLong(String name, LongProperty property, int row, GridPane gridPane) {
        Label valueLabel = new Label("---");
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(3);
        property.addListener((prop, oldValue, newValue) -> {
            if(newValue != null){
                long testValue = newValue.longValue();
                double printDouble;
                String printValue;
                //select the correct units before formatting
                if(testValue >= 1099511627776L){ //tib
                    printDouble = testValue / 1099511627776D;
                    printValue = formatter.format(printDouble) + " TB";
                } else if(testValue >= 1073741824L){ //gib
                    printDouble = testValue / 1073741824D;
                    printValue = formatter.format(printDouble) + " GB";
                } else if(testValue >= 1048576L){ //mib
                    printDouble = testValue / 1048576D;
                    printValue = formatter.format(printDouble) + " MB";
                } else if(testValue >= 1024L){ //kib
                    printDouble = testValue / 1024D;
                    printValue = formatter.format(printDouble) + " KB";
                } else {
                    //bytes without formatting
                    printValue = formatter.format(testValue) + " B";
                }
                valueLabel.setText(printValue);
            }
        });

        Label titleLabel = new Label(name);
        titleLabel.setWrapText(true);
        gridPane.addRow(row, titleLabel, valueLabel);
    }
    
    /**
     * Unlike the long version there is no TB step, so values past 1024 GB stay in GB. For example,
     * 2 TiB shows as "2,048 GB".
     */
    private void addByteCountStatDouble(String name, DoubleProperty property, int row, GridPane gridPane) {
        Label valueLabel = new Label("---");
        NumberFormat formatter = DecimalFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(3);
        property.addListener((prop, oldValue, newValue) -> {
            if(newValue != null){
                double testValue = newValue.doubleValue();
                double printDouble;
                String printValue;
                //select the correct units before formatting
                if(testValue >= 1073741824){ //gib
                    printDouble = testValue / 1073741824;
                    printValue = formatter.format(printDouble) + " GB";
                } else if(testValue >= 1048576){ //mib
                    printDouble = testValue / 1048576;
                    printValue = formatter.format(printDouble) + " MB";
                } else if(testValue >= 1024){ //kib
                    printDouble = testValue / 1024;
                    printValue = formatter.format(printDouble) + " KB";
                } else {
                    //bytes without formatting
                    printValue = formatter.format(testValue) + " B";
                }
                valueLabel.setText(printValue);
            }
        });

        Label titleLabel = new Label(name);
        titleLabel.setWrapText(true);
        gridPane.addRow(row, titleLabel, valueLabel);
    }
    
    /**
     * Adds six rate rows and no Total row, then returns the next free row. The same group serves
     * both read rates and write rates.
     */
    private int addReadRateGroup(String name, UIDoubleStat stat, int row, GridPane gridPane, boolean addTopMargin){
        Label readRateGroupLabel = new Label(name);
        readRateGroupLabel.setStyle("-fx-font-weight : bold;");
        if(addTopMargin){
            GridPane.setMargin(readRateGroupLabel, new Insets(10d, 0d, 0d, 0d));
        }
        gridPane.add(readRateGroupLabel, 0, row++, 2, 1);

        // the read rate is stored in bytes per second
        addReadRateStatDouble("Last", stat.lastProperty(), row++, gridPane);
        addReadRateStatDouble("Lowest", stat.smallestProperty(), row++, gridPane);
        addReadRateStatDouble("Highest", stat.largestProperty(), row++, gridPane);
        addReadRateStatDouble("Recent min", stat.recentMinProperty(), row++, gridPane);
        addReadRateStatDouble("Recent max", stat.recentMaxProperty(), row++, gridPane);
        addReadRateStatDouble("Recent average", stat.averageProperty(), row++, gridPane);
        
        return row;
    }

    /**
     * Uses the same 1024-step units as the byte count formatter, with "/s" appended. For example,
     * 3,145,728 gives "3 MB/s".
     */
    private void addReadRateStatDouble(String name, DoubleProperty property, int row, GridPane gridPane) {
        Label valueLabel = new Label("---");
        NumberFormat formatter = DecimalFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(3);
        property.addListener((prop, oldValue, newValue) -> {
            if(newValue != null){
                double testValue = newValue.doubleValue();
                // NaN fails every >= comparison and would fall into the bytes branch, so it is
                // caught first and shown as plain "NaN".
                if(Double.isNaN(testValue) == false){ //handle the NaN case
                    double printDouble;
                    String printValue;
                    //select the correct units before formatting
                    if(testValue >= 1073741824){ //gib
                        printDouble = testValue / 1073741824;
                        printValue = formatter.format(printDouble) + " GB/s";
                    } else if(testValue >= 1048576){ //mib
                        printDouble = testValue / 1048576;
                        printValue = formatter.format(printDouble) + " MB/s";
                    } else if(testValue >= 1024){ //kib
                        printDouble = testValue / 1024;
                        printValue = formatter.format(printDouble) + " KB/s";
                    } else {
                        //bytes without formatting
                        printValue = formatter.format(testValue) + " B/s";
                    }
                    valueLabel.setText(printValue);
                } else {
                    valueLabel.setText("NaN");
                }
            }
        });

        Label titleLabel = new Label(name);
        titleLabel.setWrapText(true);
        gridPane.addRow(row, titleLabel, valueLabel);
    }
    
    /**
     * Creates the sampler that shutdown later stops. Rows hold a label, a value and a unit, which
     * is why the section headers span three columns.
     */
    private void addJVMStats() {
        double updateIntervalSeconds = 1.0d;
        jvmStats = new JVMStats(updateIntervalSeconds);
        
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10d);
        gridPane.setVgap(5d);
        VBox.setMargin(gridPane, TAB_INSETS);

        layout.jvmStatsPane.getChildren().add(gridPane);
        layout.jvmStatsPane.setStyle(BACKGROUND_STYLE);
        
        int row = 0;
        Label heap = new Label("Heap");
        heap.setStyle("-fx-font-weight : bold;");
        gridPane.add(heap, 0, row++, 3, 1);
        
        gridPane.addRow(row++, new Label("Used"), createMemoryValueLabel(jvmStats.heapUsedProperty()), new Label("MB"));
        gridPane.addRow(row++, new Label("Committed"), createMemoryValueLabel(jvmStats.heapCommittedProperty()), new Label("MB"));
        gridPane.addRow(row++, new Label("Max"), createMemoryValueLabel(jvmStats.heapMaxProperty()), new Label("MB"));
        
        // An integer instance is forced to exactly one decimal, so 42.857 shows as "42.9" and 50
        // as "50.0".
        NumberFormat formatter = NumberFormat.getIntegerInstance();
        formatter.setMaximumFractionDigits(1);
        formatter.setMinimumFractionDigits(1);
        Label percentageLabel = new Label("---");
        jvmStats.heapUsedOfMaxPercentageProperty().addListener((prop, oldValue, newValue) -> {
            percentageLabel.setText(formatter.format(newValue));
        });
        // Right-aligned so the percentage lines up with the memory values above it.
        GridPane.setHalignment(percentageLabel, HPos.RIGHT);
        gridPane.addRow(row++, new Label("Used/Max"), percentageLabel, new Label("%"));
        
        Label nonHeap = new Label("Non Heap");
        nonHeap.setStyle("-fx-font-weight : bold;");
        GridPane.setMargin(nonHeap, new Insets(10d, 0d, 0d, 0d));
        gridPane.add(nonHeap, 0, row++, 3, 1);
        
        gridPane.addRow(row++, new Label("Used"), createMemoryValueLabel(jvmStats.nonHeapUsedProperty()), new Label("MB"));
        gridPane.addRow(row++, new Label("Committed"), createMemoryValueLabel(jvmStats.nonHeapCommittedProperty()), new Label("MB"));
    }

    /**
     * Converts bytes to MiB with exactly one decimal. For example, 268,435,456 gives "256.0" and
     * 1,572,864 gives "1.5". The value is right-aligned in its cell.
     */
    private static Label createMemoryValueLabel(LongProperty longProperty) {
        NumberFormat formatter = NumberFormat.getIntegerInstance();
        formatter.setMaximumFractionDigits(1);
        formatter.setMinimumFractionDigits(1);
        Label label = new Label("---");
        longProperty.addListener((prop, oldValue, newValue) -> {
            //-1 marks an unavailable value
            if(newValue.longValue() != -1){
                double doubleValue = newValue.doubleValue();
                doubleValue = doubleValue / 1048576D;
                label.setText(formatter.format(doubleValue));
            }
        });
        GridPane.setHalignment(label, HPos.RIGHT);
        return label;
    }

    /**
     * Reached only through toggleWriteStatsTab, whose flag check means this grid is added to the
     * pane a single time.
     */
    private void addWriteStatsTab(UIWriteStats stats) {
        int row = 0;

        GridPane gridPane = new GridPane();
        gridPane.setHgap(10d);
        gridPane.setVgap(5d);
        VBox.setMargin(gridPane, TAB_INSETS);

        layout.streamWriteStatsPane.getChildren().add(gridPane);
        layout.streamWriteStatsPane.setStyle(BACKGROUND_STYLE);

        Label writeCountLabel = new Label("Writes");
        writeCountLabel.setStyle("-fx-font-weight : bold;");
        gridPane.add(writeCountLabel, 0, row++, 2, 1);

        NumberFormat writeCountFormatter = NumberFormat.getIntegerInstance();
        Label writeCount = new Label("---");
        stats.completedWritesProperty().addListener((prop, oldValue, newValue) -> {
            writeCount.setText(writeCountFormatter.format(newValue));
        });
        Label writeCountTitle = new Label("Completed:");
        writeCountTitle.setWrapText(true);
        gridPane.addRow(row++, writeCountTitle, writeCount);
        
        NumberFormat completedWriteRateFormatter = NumberFormat.getInstance();
        completedWriteRateFormatter.setMaximumFractionDigits(3);
        Label completedWriteRate = new Label("---");
        stats.completedWriteRateProperty().addListener((prop, oldValue, newValue) -> {
            completedWriteRate.setText(completedWriteRateFormatter.format(newValue.doubleValue()) + " processed/s");
        });
        Label completedWriteRateTitle = new Label("Recent Rate");
        completedWriteRateTitle.setWrapText(true);
        completedWriteRateTitle.setTooltip(new Tooltip("This indicates the rate of writes completed per second using the elapsed time between completion of the first and list of the stored samples"));
        gridPane.addRow(row++, completedWriteRateTitle, completedWriteRate);

        NumberFormat fileCountFormatter = NumberFormat.getIntegerInstance();
        // Starts at "0" rather than "---", unlike the other labels.
        Label fileCount = new Label("0");
        stats.filesCreatedProperty().addListener((prop, oldValue, newValue) -> {
            fileCount.setText(fileCountFormatter.format(newValue));
        });
        gridPane.addRow(row++, new Label("Files Created"), fileCount);
        
        // Uses "ns", so the value rows show nanoseconds and Total is converted with
        // Duration.ofNanos.
        row = addTimeStatGroup("Time", stats.getWriteNanoTimeStat(), row, gridPane, true, "ns");
        
        row = addByteReadCountGroup("Bytes Written", stats.getBytesWrittenStat(), row, gridPane, true);
        
        // Reuses the read rate formatting, so write rates are also shown in B/s, KB/s, MB/s or
        // GB/s.
        row = addReadRateGroup("Write Rate", stats.getWriteRateStat(), row, gridPane, true);
        // Set only after every row is in place, which blocks any later rebuild.
        writeStatsInitialised = true;
    }
    
    /**
     * Since close only hides the stage, the same window can be shown again with its bindings and
     * listeners still attached.
     */
    public void show(){
        stage.show();
    }
    
    /**
     * Hides the stage only. The JVM sampler and every listener stay active, so figures keep
     * updating while the window is hidden.
     */
    public void close() {
        stage.close();
    }

    /**
     * Stops the JVM sampler before hiding the stage. After this the JVM tab no longer receives
     * updates, even if the window is shown again.
     */
    public void shutdown() {
        jvmStats.shutdown();
        stage.close();
    }
    
}
