package application;

import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;
import ElraVio.XYCursors;

import BrireBex.XWidget;
import BrireBex.YWidget;

import annotations.Annotation;

import application.chartWindow.tabPanes.AnnotationsTabPane;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.RecordingStreamSampling;
import application.sampleTime.SampleTimeControl;
import application.sampleTime.SampleTimeController;
import application.sampleTime.SampleTimeState;
import valdeTor.ArchiveLoadingProgressDialog;
import gartaLin.ChartWindowHighlightRegion;
import gartaLin.TimelineHighlightRegion;
import color.ColoredElement;
import color.MutableColorPropertyProvider;

import com.elsano.channels.ChannelManager;
import com.elsano.qc.utils.TimeUnit;
import com.elsano.qc.utils.UnitConverter;
import dataSource.DeviceChannels;
import dataSource.StreamSource;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import location.TimeLocationMode;
import location.WindowLocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import properties.AppState;
import properties.ConfigManager;
import zenteRix.virtualDevice.BreakerMeasureDevice;
import zenteRix.virtualDevice.VirtualDevice;

import scale.ScaleManager;
import scale.ScaleMode;
import utils.TimeFormatRecordGroup;
import utils.stats.CacheStats;
import utils.stats.StatsCacheLive;
import utils.stats.StatsTimelineCacheLive;
import utils.stats.TimelineCacheLive;

/*!
 * <h1>Chart Window Controller</h1>
 *
 * Realises all window user interface components for main chart
 * window.
 *
 * @see "ChartWindowInterface"
 */
@SuppressWarnings("SameParameterValue")
public class ChartWindowController implements ChartWindowInterface, TimelineMenuInterface, SaveAsInterface, ExportToCSVInterface, StreamingInterface, StreamingPreferences, StreamSource.OnDataAvailableEventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindowController.class);
    private FXChart2d mainChart2dCanvas;
    private FXChart2d timeline2dCanvas;
    private final BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);
    @SuppressWarnings("FieldCanBeLocal")
    private final AtomicBoolean mainChartLocationUpdateRequired = new AtomicBoolean(false);
    @SuppressWarnings("FieldCanBeLocal")
    private final AtomicBoolean mainChartMaxExtentUpdateRequired = new AtomicBoolean(false);
    @SuppressWarnings("FieldCanBeLocal")
    private final AtomicBoolean timelineLocationUpdateRequired = new AtomicBoolean(false);
    @SuppressWarnings("FieldCanBeLocal")
    private final AtomicBoolean timelineMaxExtentUpdateRequired = new AtomicBoolean(false);
    private final BooleanProperty pauseAllReads = new SimpleBooleanProperty(false);
    private final BooleanProperty pauseMainChartReads = new SimpleBooleanProperty(false);
    private final BooleanProperty pauseTimelineReads = new SimpleBooleanProperty(false);
    private MutableColorPropertyProvider colorPropertyProvider;
    private TabManager tabManager;
    private final WindowLocationManager mainChartWindowLocationManager = new WindowLocationManager(null);
    private final WindowLocationManager timelineWindowLocationManager = new WindowLocationManager(null, TimeLocationMode.MAXIMIZED);
    private final ScaleManager scaleManager = new ScaleManager(10);
    private final ChannelManager channelManager = new ChannelManager();
    @FXML private Pane innerChartWinChartPane;
    @FXML private Pane innerChartWinTimelinePane;
    private SampleTimeController sampleTimeController;
    private final SimpleObjectProperty<DeviceChannels> obvDeviceChannelsRef = new SimpleObjectProperty<>(new DeviceChannels());
    private final DeviceChannels preLoadedDeviceChannels = new DeviceChannels();
    public final FXChart2dOptions mainfxChart2dOptions = new FXChart2dOptions();
    private final FXChart2dOptions timelinefxChart2dOptions = new FXChart2dOptions();
    @SuppressWarnings("unused")
    private ChartWindowHighlightRegion chartWindowHighlightRegion;
    @SuppressWarnings("unused")
    private TimelineHighlightRegion timelineHighlightRegion;
    @SuppressWarnings("unused")
    private final AtomicBoolean awaitingFirstData = new AtomicBoolean(false);
    private final TimeFormatRecordGroup timeFormatRecordGroup = new TimeFormatRecordGroup();
    private final Label chartCenterLabel = new Label();
    @SuppressWarnings("FieldCanBeLocal")
    private final AtomicBoolean sourceLinked = new AtomicBoolean(false);
    private boolean mainViewInitialised = false;
    private boolean initialMainChartRead = true;
    private boolean initialTimelineRead = true;
    private ArchiveLoadingProgressDialog archiveLoadingProgressDialog;
    private final AtomicBoolean forceMainChartReread = new AtomicBoolean(false);
    private final AtomicBoolean forceTimelineReread = new AtomicBoolean(false);
    @SuppressWarnings("FieldCanBeLocal")
    private final BooleanProperty isStreamRunningProperty = new SimpleBooleanProperty(false);
    private VirtualDevice virtualDevice = null;


    /**
     * Applies a new sample duration to the live-view sampling UI based on a
     * textual command and synchronizes the associated combo-box selection.
     *
     * <p>The expected input format is a whitespace-separated command that may
     * optionally specify a {@code group} identifier followed by a value and a
     * time unit (e.g. {@code "group 1 100 ms"}). If no valid group is specified,
     * the final token of the command is treated as the sample-time value.
     * The value is converted to standardized time units and applied to the
     * corresponding {@link RecordingStreamSampling} control for the specified group.</p>
     *
     * <p>The selected sample time is written to the appropriate combo box on the
     * JavaFX Application Thread, with a temporary listener guard to prevent
     * recursive updates or feedback loops.</p>
     *
     * @param fullCommand the full command string specifying the sampling group
     *                    (optional) and sample time value with units
     */
    @Override
    public void setSampleAveragingTime(String fullCommand) {

        // Splitting on runs of whitespace means extra spaces between tokens never produce empty
        // parts. An empty or all-blank command still yields one empty token, which becomes the
        // value when no group is found.
        String[] parts = fullCommand.trim().split("\\s+");
        int groupNumber = 0;
        String numberSamples = null;
        boolean foundGroup = false;

        // Parse group number and sample count
        for (int i = 0; i < parts.length; i++) {
            // A "group" keyword counts only when two more tokens follow it. The token after it
            // must parse as an int, otherwise the search moves on to any later "group". The first
            // valid match wins, so "group 2 50 group 3 10" selects group 2 with value "50".
            if (parts[i].equalsIgnoreCase("group") && i + 2 < parts.length) {
                try {
                    groupNumber = Integer.parseInt(parts[i + 1]);
                    numberSamples = parts[i + 2];
                    foundGroup = true;
                    break;
                } catch (NumberFormatException ignored) {}
            }
        }

        // Without a usable group clause, group 0 is used and the last token is taken as the value.
        // For "100 ms" that value is "ms".
        if (!foundGroup) {
            if (parts.length > 0) {
                numberSamples = parts[parts.length - 1];
            }
        }

        if (numberSamples == null) return;

        // Retrieve stream sampling controls
        SampleTimeState state = sampleTimeController.getSampleTimeState();
        // The group number comes straight from the command, so a group with no sampling control
        // ends the call quietly without changing the UI.
        RecordingStreamSampling control = state.getControls().get(groupNumber);
        if (control == null) return;

        // Convert number of samples to formatted time units ("10" "ms")
        String[] tuArray = control.numberSamplesToTimeUnits(fullCommand);
        if (tuArray == null) return;

        // The two parts are joined with no space, value first and unit second, to form the
        // combo-box entry text.
        final String tu = tuArray[0] + tuArray[1]; // "10mS"

        // Capture final values for lambda
        final int finalGroup = groupNumber;
        final String finalValue = tu;

        // Combo boxes must only be touched on the JavaFX Application Thread, so the update is
        // queued rather than applied directly.
        Platform.runLater(() -> {
            // Listeners are silenced while the value is set programmatically. This stops the
            // change from being treated as a user selection and fed back into sampling. The
            // finally block makes sure they are re-enabled even if the update throws.
            state.setIgnoreListeners(true);
            try {
                SampleTimeControl ui = sampleTimeController.getSampleTimeControl();

                // In single-rate mode there is only one shared combo box, so index 0 is used
                // whatever group was parsed.
                ComboBox<String> combo =
                        state.isMultiRate()
                                ? ui.getComboBox(finalGroup)
                                : ui.getComboBox(0);

                if (combo != null) {
                    combo.setValue(finalValue);
                }

            } finally {
                state.setIgnoreListeners(false);
            }
        });
    }


    /**
     * Performs full GUI initialisation once the window source and required
     * device data are available.
     *
     * <p>This method configures chart canvases, axes, cursors, timeline behavior,
     * color properties, interaction handlers, and auxiliary overlays. It also
     * synchronizes content with the current channel configuration and
     * initializes archive-specific state if required.</p>
     *
     * <p>Initialization is skipped if an active source has not yet been linked,
     * or if a live connection exists but no channel data is available.</p>
     */
    private void initGUI() {

        // Without a linked source there is nothing to build against, so initialisation is
        // deferred. The method may therefore be called again later.
        if (!sourceLinked.get()) {
            return;
        }

        // A live connection with no channel reference cannot be set up yet. An archive view is
        // still allowed through in that state.
        if (getDeviceChannelsRef() == null && isLiveConnection().get()) {
            return;
        }

        //---------------------------------LOAD GUI IMAGES-----------------------------------------

        Image annotationIcon = new Image(ChartWindowController.class.getResourceAsStream("/application/icons/place_24dp_FFFFFF.png"), 18, 18, true, true);
        Image commentIcon = new Image(ChartWindowController.class.getResourceAsStream("/application/icons/ic_speaker_notes_white_18pt.png"), 18, 18, true, true);

        //-------------------------------CONFIGURE CHART---------------------------------

        mainfxChart2dOptions.labels = true;
        mainfxChart2dOptions.xAxisBottom = true;
        mainfxChart2dOptions.midXAxisLabel = false;
        mainfxChart2dOptions.fullXAxisLabels = true;
        mainfxChart2dOptions.calcStatistics = true;
        mainfxChart2dOptions.dragGesture = true;
        mainfxChart2dOptions.dragNavigation = false;
        mainfxChart2dOptions.annotationIcon = annotationIcon;
        mainfxChart2dOptions.commentIcon = commentIcon;

        mainfxChart2dOptions.timeFormatRecord = timeFormatRecordGroup.createTimeFormatRecord();
        mainfxChart2dOptions.timeFormatDuration = timeFormatRecordGroup.createTimeFormatDuration();


        // initialise models
        Consumer<Annotation> onGoToAnnotation = annotation -> {
            tabManager.showTab("Annotations");
            AnnotationsTabPane tab = tabManager.annotationsTabPane();
            tab.showAtAnnotation(annotation);
        };

        // initialise main chart view
        mainChart2dCanvas = FXChart2d.builder()
                .withOwner("MainChart")
                .withPane(innerChartWinChartPane)
                .withFXChart2dOptions(mainfxChart2dOptions)
                .withScaleManager(scaleManager)
                .withColorPropertyProvider(colorPropertyProvider)
                .withWindowLocationManager(mainChartWindowLocationManager)
                .withOnGoToAnnotation(onGoToAnnotation)
                .withChannelManager(channelManager)
                .build();

        // The canvas is filled once with the current fill colour so it does not show blank before
        // the first render.
        mainChart2dCanvas.getGraphicsContext2D().fillRect(0, 0, mainChart2dCanvas.getWidth(), mainChart2dCanvas.getHeight());

        //set reference for WindowLocationManager
        mainChartWindowLocationManager.setWindow(mainChart2dCanvas);

        innerChartWinChartPane.getChildren().add(mainChart2dCanvas);

        // Both charts format time from records created by this group. Binding to the config
        // properties keeps the formats in step with the settings.
        timeFormatRecordGroup.getxAxisModeProperty().bind(ConfigManager.getInstance().getAppConfigManager().getXAxisModeProperty());
        timeFormatRecordGroup.getUseHHMMSSProperty().bind(ConfigManager.getInstance().getUserConfigManager().getXAxisDisplayAsHHMMSSProperty());

        //-------------------------CONFIGURE NAVIGATION CHART--------------------------------------

        timelinefxChart2dOptions.labels = false;
        timelinefxChart2dOptions.xAxisBottom = true;
        timelinefxChart2dOptions.midXAxisLabel = true;
        timelinefxChart2dOptions.fullXAxisLabels = false;
        timelinefxChart2dOptions.calcStatistics = false;
        timelinefxChart2dOptions.dragGesture = false;
        timelinefxChart2dOptions.dragNavigation = true;
        timelinefxChart2dOptions.annotationIcon = annotationIcon;
        timelinefxChart2dOptions.commentIcon = commentIcon;

        timelinefxChart2dOptions.timeFormatRecord = timeFormatRecordGroup.createTimeFormatRecord();
        timelinefxChart2dOptions.timeFormatDuration = timeFormatRecordGroup.createTimeFormatDuration();

        //intialise timeline views
        ConfigManager.getInstance().getUserConfigManager().getXAxisTimeUnitsProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initGUI$1(observable, (TimeUnit.TimeUnits) oldValue, (TimeUnit.TimeUnits) newValue));

        // initialise model
        timeline2dCanvas = FXChart2d.builder()
                .withOwner("Timeline")
                .withPane(innerChartWinTimelinePane)
                .withFXChart2dOptions(timelinefxChart2dOptions)
                .withScaleManager(scaleManager)
                .withColorPropertyProvider(colorPropertyProvider)
                .withWindowLocationManager(timelineWindowLocationManager)
                .withOnGoToAnnotation(onGoToAnnotation)
                .withChannelManager(channelManager)
                .build();

        // The timeline shows Y cursors only when the scale fits all time limits. This is a
        // supplier, so it is re-evaluated each time rather than fixed now.
        timeline2dCanvas.setShowYCursorSupplier(() ->
                (scaleManager.getScaleMode() == ScaleMode.FIT_TO_ALL_TIME_LIMITS)
        );

        timeline2dCanvas.getGraphicsContext2D().fillRect(0, 0, timeline2dCanvas.getWidth(), timeline2dCanvas.getHeight());
        //set reference for WindowLocationManager
        timelineWindowLocationManager.setWindow(timeline2dCanvas);

        innerChartWinTimelinePane.getChildren().add(timeline2dCanvas);

        // Initialize cursor bindings BEFORE initHandlers
        initialiseCursorBindings();

        initHandlers();

        initDiskSpaceDisplay();
        initCanvasContextMenus();

        initCanvasRefreshRate();

        // disable internal controls for now
        mainChart2dCanvas.setTbNavigation(null);
        timeline2dCanvas.setTbNavigation(null);


        //------------------Listen for changes of the device channels reference---------
        obvDeviceChannelsRef.addListener((observable, oldValue, newValue) ->
                _lambda$initGUI$3(observable, (DeviceChannels) oldValue, (DeviceChannels) newValue));

        // The channel manager starts on the current reference. The preloaded channels below reach
        // the listeners through the replacement reference.
        channelManager.setDeviceChannels(obvDeviceChannelsRef.get());
        // if channels were preloaded create new channels ref and raise event so that all lists are aware of channels
        // that are already loaded
        if (!preLoadedDeviceChannels.isEmpty()) {
            // Setting the reference to null first guarantees a change event even if the new
            // reference compared equal to the old one.
            setDeviceChannelsRef(null); // first set to null to ensure that all listeners are notified
            DeviceChannels deviceChannels = new DeviceChannels();
            setDeviceChannelsRef(deviceChannels); // set to new ref to notify all listeners of update
            // Channels are added after the new reference is published, so listeners on the
            // collection also see each addition. The preload buffer is then emptied so the same
            // channels are not added twice on a later call.
            deviceChannels.addAll(preLoadedDeviceChannels);
            preLoadedDeviceChannels.clear();
        }


        // The highlight regions are built only after both canvases exist, since they take this
        // controller to reach them.
        chartWindowHighlightRegion = new ChartWindowHighlightRegion(this);
        timelineHighlightRegion = new TimelineHighlightRegion(this);


        //----------------------initialise chart center label------------------------------------
        initChartCenterLabel();

        mainChart2dCanvas.visibleAxisCountProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initGUI$4(observable, (Number) oldValue, (Number) newValue));

        mainChart2dCanvas.anyVisibleAxesProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initGUI$5(observable, (Boolean) oldValue, (Boolean) newValue));


        // Tabs are laid out here only for non-live sources.
        if (isLiveConnection.get() == false) {
            Globals.qpsMainController.layoutTabs();
        }

        if (AppState.getInstance().isArchiveView()) {
            // Trace loading is marked complete only once both cache phases are complete. The
            // logging counter makes sure "Trace Loading Completed" is logged just once, even
            // across repeated calls.
            if (AppState.getInstance().isPhaseComplete(AppState.AppPhase.STATS_CACHE_LOADING_COMPLETE)
                    && AppState.getInstance().isPhaseComplete(AppState.AppPhase.TIMELINE_CACHE_LOADING_COMPLETE)) {
                AppState.getInstance().setToComplete(AppState.AppPhase.TRACE_LOADING_COMPLETE);
            }
            if (AppState.getInstance().isPhaseComplete(AppState.AppPhase.TRACE_LOADING_COMPLETE)
                    && AppState.getInstance().getLoggingCounter(AppState.AppPhase.TRACE_LOADING_COMPLETE) == 0) {
                AppState.getInstance().incrementLoggingCounter(AppState.AppPhase.TRACE_LOADING_COMPLETE);
                LOGGER.info("Trace Loading Completed");
            }
        }


        // archive recordings are complete, so mark both charts as started
        if (AppState.getInstance().isArchiveView()) {
            // Archive charts have no stream to wait for, so both are marked started right away.
            mainChart2dCanvas.setStreamStarted(true);
            timeline2dCanvas.setStreamStarted(true);
        }

        setGuiInitialiseComplete(true);
    }


    /**
     * Initialize the chart center label.
     */
    private void initChartCenterLabel() {
        // initialise chart center label
        chartCenterLabel.setVisible(false);
        // The label colours are read once from the provider's current values. They are not bound,
        // so later colour changes do not reach this label.
        chartCenterLabel.setPadding(new Insets(5));
        chartCenterLabel.setTextFill(colorPropertyProvider.getElementColorAsProperty(ColoredElement.AXIS).get());
        BackgroundFill backgroundFill = new BackgroundFill(colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND).get(), CornerRadii.EMPTY, Insets.EMPTY);
        chartCenterLabel.setBackground(new Background(backgroundFill));
        chartCenterLabel.setFont(Font.font("SansSerif", FontWeight.BOLD, FontPosture.REGULAR, 32));
        innerChartWinChartPane.getChildren().add(chartCenterLabel);

        // while awaiting first data, center label should disappear at first non-empty timeline extent
        timelineWindowLocationManager.addMaximumExtentListener(maximumTimeExtent -> {
            // The center label is hidden at the first strictly positive timeline extent while
            // awaiting first data. The flag is then cleared so later extents do nothing here.
            if (awaitingFirstData.get()) {
                if (!maximumTimeExtent.isNegative() && !maximumTimeExtent.isZero()) {
                    toggleChartCenterLabel(false, "");
                    awaitingFirstData.set(false);
                }
            }
        });
    }


    /**
     * Binds and synchronizes cursor behavior and state between the main chart
     * and the timeline view.
     *
     * <p>This method establishes bidirectional bindings and shared state for
     * both X and Y cursors across the two chart canvases, including parking
     * state, dragging state, calculated record numbers, and axis value mappings.
     * These bindings ensure that cursor interactions remain consistent
     * between the chart and timeline views.</p>
     */
    private void initialiseCursorBindings() {
        // Bind yAxisPointers

        XYCursors mainChartCursors = mainChart2dCanvas.getXYCursors();
        XYCursors timelineCursors = timeline2dCanvas.getXYCursors();

        // Both views share one common Y axis identifier, so moving the axis in either view is
        // reflected in the other.
        timelineCursors.commonYAxisIdentifierProperty()
                .bindBidirectional(mainChartCursors.commonYAxisIdentifierProperty());

        List<XWidget> chartXCursors = mainChartCursors.getXCursors();
        List<YWidget> chartYCursors = mainChartCursors.getYCursors();

        List<XWidget> timelineXCursors = timelineCursors.getXCursors();
        List<YWidget> timelineYCursors = timelineCursors.getYCursors();


        // Share calculated record numbers between both views
        timelineXCursors.get(0).getCalculatedRecNumberProperty().bindBidirectional(chartXCursors.get(0).getCalculatedRecNumberProperty());
        timelineXCursors.get(1).getCalculatedRecNumberProperty().bindBidirectional(chartXCursors.get(1).getCalculatedRecNumberProperty());

        timelineXCursors.get(0).getIsParkedProperty().bindBidirectional(chartXCursors.get(0).getIsParkedProperty());
        timelineXCursors.get(1).getIsParkedProperty().bindBidirectional(chartXCursors.get(1).getIsParkedProperty());

        // Ensure cursor dragging mirrors the main chart consistently
        timelineXCursors.get(0).draggingProperty().bindBidirectional(chartXCursors.get(0).draggingProperty());
        timelineXCursors.get(1).draggingProperty().bindBidirectional(chartXCursors.get(1).draggingProperty());

        // Y cursors are paired by index, so the main chart needs at least as many Y cursors as the
        // timeline.
        for (int i = 0; i < timelineYCursors.size(); i++) {
            YWidget timelineCursor = timelineYCursors.get(i);
            YWidget chartCursor = chartYCursors.get(i);

            timelineCursor.getIsParkedProperty().bindBidirectional(chartCursor.getIsParkedProperty());

            // ObservableMap to synchronize cursor values across both charts by axis
            ObservableMap<String, Double> commonAxisValueMap = FXCollections.synchronizedObservableMap(FXCollections.observableHashMap());

            timelineCursor.setAxisValueMap(commonAxisValueMap);
            chartCursor.setAxisValueMap(commonAxisValueMap);
        }
    }

    private void initialiseStatsCache(DeviceChannels deviceChannels) {

        // With no channels there is nothing to size, and the existing caches are left untouched.
        if (deviceChannels == null) return;

        long dt_uS;

        if (virtualDevice instanceof BreakerMeasureDevice breakerMeasureDevice) {

            // A millisecond period is scaled to microseconds, so 5 ms gives 5000 µs.
            dt_uS = breakerMeasureDevice.getSamplePeriodMs() * 1000L; // uS

        } else {
            String sampleTU = sampleTimeController.getSampleTimeControl().getSelectedTime();

            UnitConverter uc = new UnitConverter("uS");
            // The selected sample time, for example "10mS", is converted to µs as a double and
            // truncated to a long, giving 10000.
            dt_uS = (long) uc.convertToBaseUnits_ValueOnly(sampleTU);
        }

        // One bin size is derived from the sample period and applied to every enabled cache, so
        // all caches bin data the same way.
        int binSize = CacheStats.getInstance().binSizeFromSampleRate(dt_uS);
        CacheStats.getInstance().setBinSize(binSize);

        StatsCacheLive statsCacheLive = CacheStats.getInstance().getStatsCacheLive();

        if (statsCacheLive.isEnabled()) {
            statsCacheLive.setBinSize(binSize);
            statsCacheLive.clear();
        }

        TimelineCacheLive timelineCacheLive = CacheStats.getInstance().getTimelineCacheLive();

        if (timelineCacheLive.isEnabled()) {
            timelineCacheLive.setBinSize(binSize);
            timelineCacheLive.clear();
        }

        StatsTimelineCacheLive statsTimelineCacheLive = CacheStats.getInstance().getStatsTimelineCacheLive();

        if (statsTimelineCacheLive.isEnabled()) {

            try {
                // This cache is cleared before it is resized, unlike the two above, and is then
                // given fresh headers. An IOException here is printed and does not stop the other
                // caches.
                statsTimelineCacheLive.clear();
                statsTimelineCacheLive.setBinSize(binSize);
                statsTimelineCacheLive.writeHeaders();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    public boolean getInitialTimelineRead() {
        return initialTimelineRead;
    }

    public ArchiveLoadingProgressDialog getArchiveLoadingProgressDialog() {
        return archiveLoadingProgressDialog;
    }



    /**
     * Main chart display update. Refreshes both views and reads new data where required.
     */
    private void updateCharts() {
        // The main view refreshes first. The timeline is refreshed only after the main view is
        // initialised, or always during a live connection.
        refreshMainView();
        if (mainViewInitialised || isLiveConnection.get()) refreshTimelineView();

        boolean streamInProgress = isLiveConnection.get() && isStreamRunningProperty.get();

        boolean mainChartMaxExtentUpdate_b;
        if (streamInProgress) {
            // While streaming, the main chart follows the growing extent unless it is in
            // fixed-location mode.
            mainChartMaxExtentUpdate_b = mainChartWindowLocationManager.getLocationMode() != TimeLocationMode.FIXED_LOCATION;
        } else {
            // When not streaming, the flag set by extent changes decides whether the main chart
            // follows.
            mainChartMaxExtentUpdate_b = mainChartMaxExtentUpdateRequired.get();
        }

        boolean timelineMaxExtentUpdate_b;
        if (streamInProgress) {
            timelineMaxExtentUpdate_b = true; // timeline always moves during live update even in fixed window mode
        } else {
            timelineMaxExtentUpdate_b = timelineMaxExtentUpdateRequired.get();
        }

        // A global pause stops data reads for both views. Display refreshes above still run, and
        // so does the progress update below.
        if (!pauseAllReads.get()) {

            if (!pauseMainChartReads.get()) {
                // Any one of these conditions forces a read, including the very first read after
                // startup.
                boolean mainChartUpdateRequired = (
                        forceMainChartReread.get()
                                || initialMainChartRead
                                || mainChartLocationUpdateRequired.get()
                                || mainChartMaxExtentUpdate_b
                );

                // refresh main chart data, forced when a re-read or location update is required
                refreshMainData(mainChartUpdateRequired);
            }

            if (!pauseTimelineReads.get()) {
                boolean timelineUpdateRequired = (
                        forceTimelineReread.get()
                                || initialTimelineRead
                                || timelineLocationUpdateRequired.get()
                                || timelineMaxExtentUpdate_b
                );

                // refresh timeline data, forced when a re-read or location update is required
                refreshTimelineData(timelineUpdateRequired, streamInProgress);
            }

        }

        // This runs on every update, whether or not reads are paused.
        loadingLargeRecordingProgressUpdate();
    }
}
