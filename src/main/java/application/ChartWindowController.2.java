package application;

import FileIO.StoredCursorProperties;
import FileIO.StreamFileSet;

import ElraVio.FXChart2d;
import ElraVio.XYCursors;

import BrireBex.XWidget;
import BrireBex.YWidget;

import application.chartWindow.tabPanes.AnnotationsTabPane;
import application.chartWindow.tabPanes.BreakerMeasureTabPane;
import application.chartWindow.tabPanes.ChannelsTabPane;
import application.chartWindow.tabPanes.CursorsTabPane;
import application.chartWindow.tabPanes.StatsTabPane;
import application.chartWindow.tabPanes.SummaryTabPane;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.PowerControl;
import application.chartWindow.tabPanes.controls.performance.UIChartStats;
import application.chartWindow.tabPanes.controls.performance.UILongStat;
import application.sampleTime.SampleTimeController;
import telvaLio.ChYAxis;
import gartaLin.ChartWindowHighlightRegion;
import gartaLin.TimelineHighlightRegion;
import dataSource.FileSource;
import dataSource.StreamSource;

import lanmeLia.ChartCustomDraw;

import fixtures.Fixture;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.control.Separator;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import location.TimeLocationMode;
import location.VerticalBounds;
import location.WindowLocation;
import location.WindowLocationManager;

import zenteRix.controller.CommonController;
import zenteRix.virtualDevice.BreakerMeasureDevice;
import zenteRix.virtualDevice.DeviceProperties;
import zenteRix.virtualDevice.VirtualDevice;

import scale.ScaleManager;
import scale.ScaleMode;

import utils.DebugUtil;
import utils.javafx.QAnimationTimer;
import utils.listeners.QChangeListener;

/**
 * The work-horse of the QPS program...
 */

@SuppressWarnings("PMD.AssignmentToNonFinalStatic")
public class ChartWindowController implements ChartWindowInterface,
                                              TimelineMenuInterface,
                                              SaveAsInterface,
                                              ExportToCSVInterface,
                                              StreamingInterface,
                                              StreamingPreferences,
                                              StreamSource.OnDataAvailableEventListener {

    public HBox liveStreamControlContainer;

    public HBox voltageControlContainer;
    
    // main chart's FXChart2d canvas
    private FXChart2d mainChart2dCanvas;
    private FXChart2d timeline2dCanvas;

    // the following booleans can be queried and modified and controlled through attached listeners

    private final BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);

    private final AtomicBoolean mainChartMaxExtentUpdateRequired = new AtomicBoolean(false);
    private final AtomicBoolean timelineLocationUpdateRequired   = new AtomicBoolean(false);
    private final AtomicBoolean timelineMaxExtentUpdateRequired = new AtomicBoolean(false);

    private final DoubleProperty updateMinDelayPeriodSeconds = new SimpleDoubleProperty(0.2);

    private final UIChartStats mainChartUIStats = new UIChartStats(
            DebugUtil.isShowPerformanceControls(),
            statSampleCount,
            0.75);

    private final UIChartStats timelineChartUIStats = new UIChartStats(
            DebugUtil.isShowPerformanceControls(),
            statSampleCount,
            0.75 );

    private final UILongStat overallUpdateLoop = new UILongStat(
            DebugUtil.isShowPerformanceControls(),
            statSampleCount);

    private TabManager tabManager;

    private ChartSplitManager chartSplitManager;

    private StoredCursorProperties storedCursorProperties = null;

    private final Map<String, List<String>> quickZoomAxisSeriesMap = Collections.synchronizedMap(new HashMap<>());

    private final WindowLocationManager mainChartWindowLocationManager = new WindowLocationManager(null);

    private final WindowLocationManager timelineWindowLocationManager = new WindowLocationManager(
            null,
            TimeLocationMode.MAXIMIZED);

    private final ScaleManager scaleManager = new ScaleManager(10);

    @FXML
    private HBox mainSplitContainer;

    @FXML
    private TabPane leftTabPane;

    @FXML
    private Pane dividerLeft;

    @FXML
    private VBox chartAndTimelineSplitPane;

    @FXML
    private Pane innerChartWinChartPane;

    @FXML
    private Pane dividerChart;

    @FXML
    private Pane innerChartWinTimelinePane;

    @FXML
    private Pane dividerRight;

    @FXML
    private TabPane rightTabPane;

    // Sample Time Controls
    @FXML
    private HBox hboxSampleTime;

    private SampleTimeController sampleTimeController;

    private QAnimationTimer displayUpdateTimer;

    private ChartWindowHighlightRegion chartWindowHighlightRegion;
    private TimelineHighlightRegion timelineHighlightRegion;

    public IntegerProperty notifyAnnotationMarkersClear = new SimpleIntegerProperty(0);

    private final ChartUpdateHelper mainViewHelper = new ChartUpdateHelper();

    private final ChartUpdateHelper timelineViewHelper = new ChartUpdateHelper();

    protected String recordingName = "";

    private StreamControlProperties streamControlProperties;

    private final AtomicBoolean forceMainChartReread = new AtomicBoolean(false);
    private final AtomicBoolean forceTimelineReread = new AtomicBoolean(false);
    private final AtomicBoolean forceMainChartRereadAfterNextUpdate = new AtomicBoolean(false);
    private final AtomicBoolean forceTimelineRereadAfterNextUpdate = new AtomicBoolean(false);

    // passed to the charts' main draw to hold back drawing of data
    @SuppressWarnings("PMD.SingularField")
    private final AtomicBoolean blockMainChartDataDrawUntilReread = new AtomicBoolean(false);
    private final AtomicBoolean blockTimelineDataDrawUntilReread = new AtomicBoolean(false);

    private static boolean wantComandLineSnapshot = false;
    private static String[] wantComandLineSnapshot_params = null;

    private boolean wantSnapshot = false;

    private Thread mainChartDataReadTask = null;
    private Thread timelineDataReadTask = null;

    protected LongProperty datasetEndRecNo = new SimpleLongProperty();

    protected LongProperty datasetStartRecNo = new SimpleLongProperty();

    private final BooleanProperty isStreamRunningProperty = new SimpleBooleanProperty(false);

    private String streamStateStr = "Stopped";

    private String streamStateLabel = "";

    private VirtualDevice virtualDevice = null;

    private static class DevicePropertiesHandler implements QChangeListener<DeviceProperties> {

        protected boolean isValidConnection;

        @SuppressWarnings("PMD.AccessorMethodGeneration")
        @Override
        public void changedSimple(final DeviceProperties devProps) {
            // Only the validity flag is tracked; other property changes are ignored.
            if (devProps.getIsValidConnection() != isValidConnection) {
                this.isValidConnection = devProps.getIsValidConnection();
            }
        }
    }

    //FXML loading method
    @FXML
    @SuppressWarnings("PMD.CognitiveComplexity")
    protected void initialize() {
        this.streamControlProperties = Globals.STREAM_CONTROL_PROPERTIES;

        setGuiInitialiseComplete(false);

        this.tabManager = new TabManager(
                mainSplitContainer,
                leftTabPane,
                dividerLeft,
                chartAndTimelineSplitPane,
                dividerRight,
                rightTabPane);
        this.chartSplitManager = new ChartSplitManager(
                chartAndTimelineSplitPane,
                innerChartWinChartPane,
                dividerChart,
                innerChartWinTimelinePane);
        
        // fill out the globals

        Globals.chartWindowClass = this;
        Globals.saveClass = this;
        Globals.exportToCSVClass = this;
        Globals.timelineMenuClass = this;
        Globals.streamingInterfaceClass = this;

        recordingName = "";  //default to start
        setStreamSource(null);

        initControls();

        //Global Menu Link
        Globals.mnuStatsGridWin.setOnAction(e -> _lambda$initialize$0((ActionEvent) e));

        Globals.mnuDisplayChart.setDisable(true);
        Globals.mnuDisplayTimeline.setDisable(true);

        // remember these location managers are what actually force some sort of update or not

        this.mainChartWindowLocationManager.addWindowLocationListener(this::hasMainChartLocationChanged);
        // Location managers drive all redraws: their listeners only set flags here, and the
        // display update loop acts on those flags.
        this.mainChartWindowLocationManager.addMaximumExtentListener(maximumTimeExtent -> this.mainChartMaxExtentUpdateRequired.set(true));
        this.mainChartWindowLocationManager.addWindowLocationListener(this::setMainChartLastLocation);

        this.timelineWindowLocationManager.setMaximized();
        this.timelineWindowLocationManager.addWindowLocationListener(this::hasTimelineChartLocationChanged);
        this.timelineWindowLocationManager.addMaximumExtentListener(maximumTimeExtent -> this.timelineMaxExtentUpdateRequired.set(true));
        this.timelineWindowLocationManager.addLocationModeListener(mode -> this.timelineLocationUpdateRequired.set(true));

        // A change in the timeline's maximum extent also re-records the main chart's last
        // location, as both views depend on the overall extent.
        this.timelineWindowLocationManager.addMaximumExtentListener(maximumTimeExtent -> {
            final WindowLocation mainChartLocation = this.mainChartWindowLocationManager.getCurrentWindowLocation();
            final WindowLocation timelineChartLocation = this.timelineWindowLocationManager.getCurrentWindowLocation();

            this.setMainChartLastLocation(mainChartLocation);
            this.setTimelineChartLastLocation(timelineChartLocation);
        });

        this.timelineWindowLocationManager.addWindowLocationListener(this::setTimelineChartLastLocation);
        this.timelineWindowLocationManager.addLocationModeListener(mode -> {
            final WindowLocation timelineChartLocation = this.timelineWindowLocationManager.getCurrentWindowLocation();
            this.setTimelineChartLastLocation(timelineChartLocation);
        });

        // Fitting to local limits resets the main chart's vertical bounds to maximized so the fit
        // is computed over the full vertical range.
        this.scaleManager.addScaleModeChangeListener(mode -> {
            if (mode == ScaleMode.FIT_TO_LOCAL_LIMITS)
                this.mainChartWindowLocationManager.setWindowVerticalBounds(VerticalBounds.MAXIMIZED_BOUNDS);

            // force reread... In all zoom cases, want to read new data in the new record range
            this.forceMainChartReread.set(true);
            this.forceTimelineReread.set(true);

            // Park the horizontal cursors when fitting to local limits
            if (mode == ScaleMode.FIT_TO_LOCAL_LIMITS && this.mainChart2dCanvas != null) {
                this.mainChart2dCanvas.getXYCursors()
                        .getYCursors()
                        .forEach(YWidget::parkCursor);
            }
        });

        // The timer is constructed with the minimum update period read once here; later changes to
        // the property do not reach this timer.
        this.displayUpdateTimer = new QAnimationTimer(this.updateMinDelayPeriodSeconds.get()) {
            @Override
            public void handleUpdate(long nowNS) {
                final long loopStartMillis = System.currentTimeMillis();

                // initGUI is retried on every timer tick until it succeeds; the frame is skipped
                // while it has not, because everything below dereferences the chart canvases.
                if (isGuiNotInitialized()) {
                    initGUI();

                    if ( isGuiNotInitialized())
                        return;
                }

                // The label is only reassigned when the state text differs, which keeps the
                // per-frame cost down; a null state string leaves the last label in place.
                if ( streamStateStr != null && streamStateLabel.equals(streamStateStr) == false) {
                    // only update GUI label if it has changed
                    streamStateLabel = streamStateStr;
                }

                mainChart2dCanvas.progressIndicator.tickleProgressIndicator();
                timeline2dCanvas.progressIndicator.tickleProgressIndicator();

                //init chart helper structures
                mainViewHelper.isFree = false;
                mainViewHelper.isArchiveReady = false;

                timelineViewHelper.isFree = false;
                timelineViewHelper.isArchiveReady = false;

                updateCharts();

                mainChart2dCanvas.reviseAndApplyScales();

                // the timeline always fits to all time limits
                timeline2dCanvas.reviseAndApplyScales( ScaleMode.FIT_TO_ALL_TIME_LIMITS );

                final long mainDrawStartSystemTime = System.currentTimeMillis();

                // The flag is read once per frame; while it is set the chart draws without its
                // data, so stale samples are not shown before a pending reread completes.
                mainChart2dCanvas.mainDraw( blockMainChartDataDrawUntilReread.get() );
                final long mainChartDrawTime = (System.currentTimeMillis() - mainDrawStartSystemTime);
                mainChartUIStats.getDrawStat().next(mainChartDrawTime);

                if(wantSnapshot)
                {
                    // With no data loaded in the timeline there is no archive path, so the
                    // snapshot goes to the user's home directory instead.
                    if (timeline2dCanvas.mainView == null) {
                        final String archPath = System.getProperty("user.home");
                        takeSnapshot(archPath, true);
                    }
                    else {
                        // defaultUserDataDirPath returns null when there is no recording file
                        // source or the directory cannot be created; the archive path of the
                        // timeline's file source is used in that case.
                        final String archPath = defaultUserDataDirPath();

                        // fullArchivePath needs to be where screen capture will be saved,
                        takeSnapshot(
                                (archPath == null) ? timeline2dCanvas.mainView.getRoFileSource().fullArchivePath : archPath,
                                true);
                    }
                    wantSnapshot = false;
                }

                // A command-line snapshot is only taken if data is loaded, but the request and its
                // parameters are cleared either way, so it is attempted at most once.
                if(wantComandLineSnapshot) {
                    if (timeline2dCanvas.mainView != null)
                        takeSnapshot(
                                timeline2dCanvas.mainView.getRoFileSource().fullArchivePath,
                                false);

                    wantComandLineSnapshot = false;
                    wantComandLineSnapshot_params = null;
                }

                final long timelineDrawStartSystemTime = System.currentTimeMillis();
                timeline2dCanvas.mainDraw(blockTimelineDataDrawUntilReread.get());
                final long timelineChartDrawTime = (System.currentTimeMillis() - timelineDrawStartSystemTime);
                timelineChartUIStats.getDrawStat().next(timelineChartDrawTime);

                repositionTimelineHighlight();

                // only enable regions once the first data has been drawn

                if(timeline2dCanvas.firstDataDrawn && mainChart2dCanvas.firstDataDrawn) {

                    timeline2dCanvas.setUserInteractionEnabled(true);
                    mainChart2dCanvas.setUserInteractionEnabled(true);
                    chartWindowHighlightRegion.setDisabled(false);
                    timelineHighlightRegion.toggleUserInteractionEnabled(true);
                }
                else {
                    timeline2dCanvas.setUserInteractionEnabled(false);
                    mainChart2dCanvas.setUserInteractionEnabled(false);
                    chartWindowHighlightRegion.setDisabled(true);
                    timelineHighlightRegion.toggleUserInteractionEnabled(false);
                }

                chartWindowHighlightRegion.drawHighlightRegion();

                // Have we been passed any cursors to create?
                setInitialCursorsIfRequired();

                //Create set of visible series plotted on main chart

                quickZoomAxisSeriesMap.clear();
                quickZoomAxisSeriesMap.putAll( mainChart2dCanvas.getEnabledAnalogAxisSeriesMap());

                // Deferred reread requests are promoted here, after this frame's draw, so the
                // reread they ask for is picked up on the next pass through the update loop rather
                // than the current one. getAndSet clears the request in the same step, so each
                // request triggers exactly one reread.
                if (forceMainChartRereadAfterNextUpdate.getAndSet(false)) {
                    forceMainChartReread.set(true);
                }

                if (forceTimelineRereadAfterNextUpdate.getAndSet(false)) {
                    forceTimelineReread.set(true);
                }

                // The whole loop time, including snapshots and drawing, is fed into the overall
                // update statistic in milliseconds.
                final long loopEndMillis = System.currentTimeMillis();
                final long loopMillis = loopEndMillis - loopStartMillis;
                overallUpdateLoop.next(loopMillis);
            }
        };

        displayUpdateTimer.start();

        // Read tasks are only created once; a repeat initialize call keeps any existing threads.
        if (mainChartDataReadTask == null)
            createMainChartDataReadTask();

        if (timelineDataReadTask == null)
            createTimelineDataReadTask();

        notifyAnnotationMarkersClear.addListener((observable, oldValue, newValue) ->
                _lambda$initialize$11(observable, (Number) oldValue, (Number) newValue));
    }

    public String recordingPath() {
        final StreamSource ss = getStreamSource();

        // Null when the stream has no writable file source; in that case there is no recording
        // path.
        final FileSource fs = ss.getRwFileSource();

        if( fs == null)
            return null;

        final StreamFileSet fileSet = fs.fileSet;
        return fileSet.fullBaseDir;
    }


    /**
     * Returns the absolute path of "user_data" under the recording directory, creating it when
     * absent, or null if there is no recording or creation fails.
     */
    private String defaultUserDataDirPath()
    {
        final String defaultDir = "user_data";

        final String qpsDir = recordingPath();
        if(qpsDir == null)
            return null;

        // firstly, see if we have a "user_data directory already
        // if not, create

        final File exportDir = new File(qpsDir + File.separator + defaultDir);

        if(! exportDir.exists())
        {
            //Create the export directory
            final boolean ok = exportDir.mkdirs();

            // mkdirs failing is reported only as null; callers fall back to another directory.
            if(! ok)
            {
                // currently ignoring errors here
                return null;
            }
        }

        return exportDir.getAbsolutePath();

    }

    private class FixtureChangeHandler implements QChangeListener<Fixture> {
        @SuppressWarnings("PMD.AccessorMethodGeneration")
        @Override
        public void changedSimple(final Fixture fixChange) {
            fixtureChange(fixChange);
        }
    }

    @SuppressWarnings("PMD.AccessorMethodGeneration")
    public void initRHSTabs()
    {
        // Create the common right-hand side tabs

        tabManager.createTab(TabManager.TabLocation.RIGHT, new AnnotationsTabPane(this));

        tabManager.createTab(TabManager.TabLocation.RIGHT, new SummaryTabPane(this));

        // This listener is attached on every call, so repeated calls add duplicate listeners.
        isStreamRunningProperty.addListener((observable, oldValue, newValue) ->
                _lambda$initRHSTabs$0(observable, oldValue, newValue));

        tabManager.createTab(TabManager.TabLocation.RIGHT, new ChannelsTabPane(this));

        tabManager.createTab(TabManager.TabLocation.RIGHT, new StatsTabPane(this));

        tabManager.createTab(TabManager.TabLocation.RIGHT, new CursorsTabPane(this));

        // The breaker tab is added last and only for devices that support the breaker.
        if(virtualDevice != null && virtualDevice.supportsBreaker())
        {
            tabManager.createTab(TabManager.TabLocation.RIGHT, new BreakerMeasureTabPane(virtualDevice));
        }
    }

    /**
     * Applies cursor positions stored with a recording once the main chart has a location to map
     * record numbers onto, then discards them so this only happens once.
     */
    private void setInitialCursorsIfRequired() {

        if ( storedCursorProperties == null || mainChart2dCanvas.getLastLocation() == null )
            return;

        final XYCursors mainChartCursors = mainChart2dCanvas.getXYCursors();

        final List<XWidget> chartXCursors = mainChartCursors.getXCursors();
        final List<YWidget> chartYCursors = mainChartCursors.getYCursors();

        storedCursorProperties.getVerticalCursorARecord().ifPresent(value -> {

            // Cursor A is index 0 and cursor B index 1 in both the X and Y cursor lists.
            XWidget cursor = chartXCursors.get(0);

            // Record numbers are converted to screen x using the current main chart location,
            // which is why a null last location returns early.
            final double position = mainChart2dCanvas.xFromRecNumber(value);

            cursor.doDrag(position);
            cursor.setCalculatedRecNumber(value);
            cursor.setParked(false);
        });

        storedCursorProperties.getVerticalCursorBRecord().ifPresent(value -> {

            XWidget cursor = chartXCursors.get(1);

            final double position = mainChart2dCanvas.xFromRecNumber(value);

            cursor.doDrag(position);
            cursor.setCalculatedRecNumber(value);
            cursor.setParked(false);
        });

        storedCursorProperties.getAxisIdentifier().ifPresent(axisIdentifier -> {

            // Horizontal cursors share one Y axis; the stored values are raw values on the axis
            // group whose name matches, ignoring case. If no axis matches, the cursor is left
            // where it is.
            mainChartCursors.setCommonYAxisIdentifier(axisIdentifier);

            storedCursorProperties.getHorizontalCursorAValue().ifPresent(value -> {

                YWidget cursor = chartYCursors.get(0);

                mainChart2dCanvas.yAxisList.getyAxisList().stream().
                        filter(chAxis -> chAxis.getGroupName().equalsIgnoreCase(axisIdentifier)).
                        map(chAxis -> ((ChYAxis) chAxis).getYFromRawValue(value)).
                        findFirst().
                        ifPresent(position -> {
                            cursor.doDrag(position);
                            mainChartCursors.updateCursorAxisValues(cursor, position);
                        });

            });

            storedCursorProperties.getHorizontalCursorBValue().ifPresent(value -> {

                YWidget cursor = chartYCursors.get(1);

                mainChart2dCanvas.yAxisList.getyAxisList().stream().
                        filter(chAxis -> chAxis.getGroupName().equalsIgnoreCase(axisIdentifier)).
                        map(chAxis -> ((ChYAxis) chAxis).getYFromRawValue(value)).
                        findFirst().
                        ifPresent(position -> {
                            cursor.doDrag(position);
                            mainChartCursors.updateCursorAxisValues(cursor, position);
                        });

            });
        });

        // A full redraw is requested because the cursors were moved outside normal user
        // interaction.
        mainChart2dCanvas.fullRedrawNeeded();

        // wipe for now
        storedCursorProperties = null;
    }

    @SuppressWarnings("unchecked")
    public ChartCustomDraw getChartMainChartCustomDraw() {

        return mainChart2dCanvas.getChartCustomDraw();
    }

    public void setChartMainChartCustomDraw(final ChartCustomDraw chartCustomDraw, final boolean disableChartData) {

        mainChart2dCanvas.setChartCustomDraw(chartCustomDraw, disableChartData);
    }

    private void initialiseVirtualDeviceState() {

        final Fixture fixture = virtualDevice.getFixture();
        if (fixture != null) {
            final FixtureChangeHandler fixtureChangeHandler = new FixtureChangeHandler();
            fixture.addListener(fixtureChangeHandler);
        }

        // track the validity of the device connection

        final DevicePropertiesHandler devicePropertiesHandler = new DevicePropertiesHandler();
        virtualDevice.getDeviceStatePoller().addDevicePropertiesListener(devicePropertiesHandler);
    }

    private void initialiseDeviceStatusGUI() {
        new DeviceStatusGUI(this, getStreamSource(), isLiveConnection());
    }

    @SuppressWarnings("PMD.NcssCount")
    private void initializePowerControl() {

        final CommonController commonController = virtualDevice.getCommonController();

        // Without a controller that needs power control, the voltage container is hidden and
        // removed from the toolbar instead of left empty.
        if  (commonController != null && commonController.isPowerControlRequired()) {

            final PowerControl powerControl = new PowerControl(commonController,
                    () -> virtualDevice.getVSupply().getLinkedChannels());

            voltageControlContainer.getChildren().add(powerControl.getNode());

            voltageControlContainer.getChildren().add(new Separator(Orientation.VERTICAL));
        }
        else {
            voltageControlContainer.setVisible(false);
            liveStreamControlContainer.getChildren().remove(voltageControlContainer);
        }
    }

    private void initialiseToolbarSampleTimeControl() {
        // Breaker-measure devices get no sample-time toolbar control.
        if (virtualDevice instanceof BreakerMeasureDevice)
            return;

        // Existing children are cleared first so a repeated call does not duplicate the controls.
        hboxSampleTime.getChildren().clear();

        this.sampleTimeController = new SampleTimeController(virtualDevice, getStreamSource());
        this.sampleTimeController.initializeGuiControls(hboxSampleTime);
        this.sampleTimeController.initializeControlListeners();
    }

    @Override
    public LongProperty getDatasetStartRecNo() {
        return datasetStartRecNo;
    }

    @Override
    public LongProperty getDatasetEndRecNo() {
        return datasetEndRecNo;
    }
}
