package application;

import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;
import ElraVio.PanDirection;
import ElraVio.ZoomDirection;

import quataLio.QuataLio;
import quataLio.StatsGridController;
import annotations.Annotations;
import application.chartWindow.tabPanes.controls.autoanno.AutoAnnotationManager;

import valdeTor.ValdeTor;
import gartaLin.MainChartTimelineContextMenu;
import gartaLin.TimelineHighlightRegion;
import com.elsano.qc.utils.Utilities;

import csvUtils.CSVOptions;
import dataSource.DeviceChannels;
import dataSource.SaveDataStruct;
import dataSource.SourceDetails;
import dataSource.StreamSource;
import lanmeLia.EcnDragNavigation3;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import location.VerticalBounds;
import location.WindowLocation;
import location.WindowLocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import properties.StatsGridProperties;

import scale.ScaleManager;
import scale.ScaleMode;

public class ChartWindowController implements ChartWindowInterface, TimelineMenuInterface,
        SaveAsInterface, ExportToCSVInterface, StreamingInterface, StreamingPreferences, StreamSource.OnDataAvailableEventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindowController.class);

    private FXChart2d mainChart2dCanvas;          // The main 2D display
    private FXChart2d timeline2dCanvas;           // The 2D display of the full timeline for selection
    private final AtomicBoolean mainChartLocationUpdateRequired = new AtomicBoolean(false);
    private final AtomicBoolean timelineLocationUpdateRequired = new AtomicBoolean(false);
    private final DoubleProperty updateMinDelayPeriodSeconds = new SimpleDoubleProperty(0.2);

    private Node snapshotChannelComponent;

    private final WindowLocationManager mainChartWindowLocationManager = new WindowLocationManager(null);
    private final ScaleManager scaleManager = new ScaleManager(10);
    private final AutoAnnotationManager autoAnnotationManager = new AutoAnnotationManager();

    @FXML private AnchorPane chartWin;

    // Main chart canvas options
    public final FXChart2dOptions mainfxChart2dOptions = new FXChart2dOptions();

    // Timeline chart canvas options
    private final FXChart2dOptions timelinefxChart2dOptions = new FXChart2dOptions();

    private TimelineHighlightRegion timelineHighlightRegion;

    private MainChartTimelineContextMenu mainChart2dContextMenu; // The context menu assigned to the main chart
    private MainChartTimelineContextMenu timelineContextMenu;    // The context menu assigned to the timeline

    // Annotations shared by the charts
    private final ObjectProperty<Annotations> annotationsProperty = new SimpleObjectProperty<>(null);

    // Stats grid properties kept from the first initialisation of the stats grid window
    private StatsGridProperties savedStatsGridPropertiesRef;

    private SaveAsProgressDialog showSaveStatusDialog;

    protected LongProperty datasetPrevEndRecNo = new SimpleLongProperty();
    protected LongProperty datasetStartRecNo = new SimpleLongProperty();

    private final BooleanProperty isStreamRunningProperty = new SimpleBooleanProperty(false);

    private void linkAnnotations() {
        // Both chart option sets, the global reference and the auto-annotation manager are given
        // the same Annotations object, so all of them see the same edits.
        mainfxChart2dOptions.setAnnotations(getAnnotations());
        timelinefxChart2dOptions.setAnnotations(getAnnotations());
        Globals.annotations = getAnnotations();
        autoAnnotationManager.setAnnotations(annotationsProperty.get());
        // The stats grid is only re-initialised when it exists, is visible and reports that it
        // needs initialising.
        if (getStatsGridWindow() != null) {
            if (getStatsGridWindow().isVisible()) {
                if (getStatsGridWindow().getNeedInitialise()) {
                    mainfxChart2dOptions.statsGridController.init(
                            getStreamSource(),
                            getStatsGridProperties(),
                            getStatsGridWindow(),
                            false,
                            getDeviceChannelsRef(),
                            getAnnotations(),
                            datasetStartRecNo, datasetPrevEndRecNo);
                }
            }
        }
    }

    private void saveAnnotations() {
        // With no annotations loaded there is nothing to save.
        if (getAnnotations() == null) {
            return;
        }
        getAnnotations().saveToFile();
    }

    private void showStatsGridWindow() {
        if (getStatsGridWindow() == null) {
            mainfxChart2dOptions.statsGridController = createStatsGridWindow();
            try {
                // Blocks the calling thread for 3 ms after creating the window.
                Thread.sleep(3);
            } catch (InterruptedException e) {
                LOGGER.error("Interrupt in showStatsGridWindow", e);
            }
        }
        if (getStatsGridWindow().getNeedInitialise()) {
            // The properties from the first initialisation are kept and reused on later
            // initialisations, so later settings replace the defaults only once.
            if (savedStatsGridPropertiesRef == null) {
                mainfxChart2dOptions.statsGridController.init(getStreamSource(), getStatsGridProperties(), getStatsGridWindow(), false, getDeviceChannelsRef(), getAnnotations(),
                        datasetStartRecNo, datasetPrevEndRecNo);
                savedStatsGridPropertiesRef = mainfxChart2dOptions.statsGridController.getProperties();
            } else {
                mainfxChart2dOptions.statsGridController.init(getStreamSource(), savedStatsGridPropertiesRef, getStatsGridWindow(), false, getDeviceChannelsRef(), getAnnotations(),
                        datasetStartRecNo, datasetPrevEndRecNo);
            }
        }
        // A new listener is added on every call of this method.
        mainfxChart2dOptions.statsGridController.userSelectedRecordNumber.addListener((observable, oldValue, newValue) ->
                _lambda$showStatsGridWindow$0(observable, (Number) oldValue, (Number) newValue));
        mainfxChart2dOptions.statsGridController.show();
        mainfxChart2dOptions.statsGridController.toFront();
    }

    private void hiddenStatsGridWindow() {
        if (getStatsGridWindow() == null) {
            mainfxChart2dOptions.statsGridController = createStatsGridWindow();
        }
        // When a new grid needs initialising it is initialised and then hidden, so export can use
        // it without showing a window.
        if (getStatsGridWindow().getNeedInitialise()) {
            mainfxChart2dOptions.statsGridController.init(getStreamSource(), getStatsGridProperties(), getStatsGridWindow(), false, getDeviceChannelsRef(), getAnnotations(),
                    datasetStartRecNo, datasetPrevEndRecNo);
            mainfxChart2dOptions.statsGridController.hide();
        }
        try {
            // Blocks the calling thread for 100 ms on every call.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            LOGGER.error("Interrupt in hiddenStatsGridWindow", e);
        }
        mainfxChart2dOptions.statsGridController.userSelectedRecordNumber.addListener((observable, oldValue, newValue) ->
                _lambda$hiddenStatsGridWindow$0(observable, (Number) oldValue, (Number) newValue));
    }

    // Pans the main chart to the time of the given record number
    public void gotoRecNumber(long recordNumber) {
        DeviceChannels channels = getDeviceChannelsRef();
        // Times are based on the fastest sample group, so record numbers are read in that group's
        // sample units.
        int fastestSampleTimeGIndex = channels.getFastestSampleTimeGroupIndex();
        long sampleTime_nS = channels.get(fastestSampleTimeGIndex).getSampleTime_nS();
        // No overflow check: e.g. record 1,000 at 4,000 nS per sample gives 4,000,000 nS (4 ms); a
        // large record number times the sample time can overflow long.
        long toTime = recordNumber * sampleTime_nS;
        mainChartWindowLocationManager.panToTime(Duration.ofNanos(toTime));
    }

    private StatsGridController createStatsGridWindow() {
        // The new grid window is owned by the primary stage; the controller returned replaces the
        // one held in the main chart options.
        setStatsGridWindow(new QuataLio(Globals.primaryStage));
        return getStatsGridWindow().getController();
    }

    public void setSnapshotChannelComponent(Node node) {
        snapshotChannelComponent = node;
    }

    public Node getSnapshotChannelComponent() {
        return snapshotChannelComponent;
    }

    private void initHandlers() {
        initKeyHandlers();
        initTimelineHandlers();
    }

    private void initKeyHandlers() {
        EventHandler<InputEvent> keyFilter = new EventHandler<InputEvent>() {
            // Determine if a control that should take priority over pan/zoom is focused
            private boolean isPriorityControl(Node focusedNode) {
                boolean isTextFieldNode = focusedNode instanceof TextField;
                boolean isSpinnerNode = focusedNode instanceof Spinner;
                boolean isComboBoxNode = focusedNode instanceof ComboBox;
                boolean isChoiceBoxNode = focusedNode instanceof ChoiceBox;
                boolean isCheckBoxNode = focusedNode instanceof CheckBox;
                return isTextFieldNode || isSpinnerNode || isComboBoxNode || isChoiceBoxNode || isCheckBoxNode;
            }

            // Use a "filter" Keyboard Event Handler to avoid child component focus taking precedence
            @Override
            public void handle(InputEvent event) {
                Scene scene = Globals.primaryStage.getScene();
                // The focus owner can be null; instanceof is then false for every type, so keys go
                // to pan and zoom.
                Node focusedNode = (Node) scene.focusOwnerProperty().get();
                boolean priorityControl = isPriorityControl(focusedNode);
                // The filter is registered for both KEY_PRESSED and KEY_RELEASED, but only presses
                // act; releases always pass through unconsumed.
                boolean keyPressed = event.getEventType().getName().equals("KEY_PRESSED");
                // While a text field, spinner, combo, choice or check box has focus, keys are left
                // to that control and nothing is consumed.
                if (keyPressed && (!priorityControl)) {
                    KeyCode keyCode = ((KeyEvent)event).getCode();
                    switch (keyCode) {
                        case UP:                                   // Intentional fall through
                        case DOWN:                                 // Intentional fall through
                        case LEFT:                                 // Intentional fall through
                        case RIGHT:                                // Intentional fall through
                        case W:                                    // Intentional fall through
                        case S:                                    // Intentional fall through
                        case A:                                    // Intentional fall through
                        case D:
                            // Arrow keys or WASD to navigate
                            if ((keyCode == KeyCode.UP || keyCode == KeyCode.W) && scaleManager.getScaleMode() == ScaleMode.FIT_TO_ALL_TIME_LIMITS) {
                                // Pan up only available in "fit to all time limits" scale mode
                                mainChartWindowLocationManager.panByFraction(0.05, PanDirection.UP);
                            }
                            if ((keyCode == KeyCode.DOWN || keyCode == KeyCode.S) && scaleManager.getScaleMode() == ScaleMode.FIT_TO_ALL_TIME_LIMITS) {
                                // Pan down only available in "fit to all time limits" scale mode
                                mainChartWindowLocationManager.panByFraction(0.05, PanDirection.DOWN);
                            }
                            if (keyCode == KeyCode.LEFT || keyCode == KeyCode.A) {
                                mainChartWindowLocationManager.panByFraction(0.05, PanDirection.LEFT);
                            }
                            if (keyCode == KeyCode.RIGHT || keyCode == KeyCode.D) {
                                mainChartWindowLocationManager.panByFraction(0.05, PanDirection.RIGHT);
                            }
                            // Navigation keys are consumed even when UP/DOWN did nothing because
                            // of the scale mode, so focused children never see them.
                            event.consume();
                            break;
                        case PLUS:                                 // Intentional fall through
                        case EQUALS:                               // Intentional fall through
                        case MINUS:                                // Intentional fall through
                        case ADD:                                  // Intentional fall through
                        case SUBTRACT:
                            handleZoomEvent(event, keyCode);
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        chartWin.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
        chartWin.addEventFilter(KeyEvent.KEY_RELEASED, keyFilter);
    }

    public void handleZoomEvent(Event event, KeyCode keyCode) {
        // The cast to KeyEvent means callers must pass a key event; any other Event type throws
        // ClassCastException.
        final boolean zoomIn = (keyCode == KeyCode.PLUS
                || keyCode == KeyCode.ADD
                || keyCode == KeyCode.EQUALS);   // "=" has same the key "+" (with shift held)
        ZoomDirection direction = zoomIn ? ZoomDirection.IN : ZoomDirection.OUT;
        if (((KeyEvent)event).isShiftDown()) {
            // Zoom out/in vertically when Shift+/- pressed
            if (scaleManager.getScaleMode() != ScaleMode.FIT_TO_LOCAL_LIMITS) {
                // 0.052631... is 1/19, so 0.95 × (1 + 1/19) = 1: if zooming in shrinks the span by
                // 5% and zooming out grows it by 1/19, one press of each returns to the original
                // height.
                final double zoomFraction = zoomIn ? 0.05 : 0.052631578947368425;
                mainChartWindowLocationManager.zoomByWindowFractionY(zoomFraction, direction);
            }
        } else {
            // Zoom out/in horizontally when Shift not held
            final double zoomFraction = zoomIn ? 0.1 : 0.11111111111111112;
            mainChartWindowLocationManager.zoomByWindowFractionTime(zoomFraction, direction);
        }
        event.consume();
    }

    private void initTimelineHandlers() {
        // React to the timeline canvas being resized
        timeline2dCanvas.hasResizedProperty.addListener((observable, oldValue, newValue) ->
                _lambda$initTimelineHandlers$0(observable, (Boolean) oldValue, (Boolean) newValue));
    }

    private void setMainChartLastLocation(WindowLocation location) {
        if (mainChart2dCanvas != null) {
            if (hasMainChartLocationChanged(location)) {
                mainChart2dCanvas.setLastLocation(location);
            }
        }
    }

    private void setTimelineChartLastLocation(WindowLocation location) {
        if (timeline2dCanvas != null) {
            if (hasTimelineChartLocationChanged(location)) {
                timeline2dCanvas.setLastLocation(location);
            }
        }
    }

    private boolean hasMainChartLocationChanged(WindowLocation location) {
        boolean changed = false;
        if (mainChart2dCanvas != null) {
            WindowLocation lastLocation = mainChart2dCanvas.getLastLocation();
            // A null last location always counts as a change, so the first location is always
            // applied.
            if (lastLocation == null || !lastLocation.equals(location)) {
                changed = true;
                // Side effect: the update flag is only ever set here, never cleared, so a later
                // consumer must reset it.
                mainChartLocationUpdateRequired.set(true);
            }
        }
        return changed;
    }

    private boolean hasTimelineChartLocationChanged(WindowLocation location) {
        boolean changed = false;
        if (timeline2dCanvas != null) {
            WindowLocation lastLocation = timeline2dCanvas.getLastLocation();
            if (lastLocation == null || !lastLocation.equals(location)) {
                changed = true;
                // Same rule as the main chart: a change raises the timeline update flag, which is
                // not cleared here.
                timelineLocationUpdateRequired.set(true);
            }
        }
        return changed;
    }

    private void repositionTimelineHighlight() {
        WindowLocation location = mainChartWindowLocationManager.getCurrentWindowLocation();

        if (timeline2dCanvas != null) {
            if (timeline2dCanvas.mainView != null) {
                // The highlight is only repositioned while the timeline's view status reports
                // free.
                if (timeline2dCanvas.mainView.status.isFree()) {
                    EcnDragNavigation3 dragNavigationHighlight = timeline2dCanvas.getDragNavigationHighlight();
                    // The highlight is not moved while the user drags it, so the drag position is
                    // not overwritten by the main chart's location.
                    if (!timelineHighlightRegion.isDragging()) {
                        double startX = timeline2dCanvas.timeToX(location.getStartTime());
                        double endX = timeline2dCanvas.timeToX(location.getEndTime());
                        // In FIT_TO_LOCAL_LIMITS mode the window's own vertical bounds are not
                        // used; the highlight spans the main chart's total vertical bounds.
                        VerticalBounds bounds = (scaleManager.getScaleMode() == ScaleMode.FIT_TO_LOCAL_LIMITS)
                                ? mainChart2dCanvas.getTotalVerticalBounds()
                                : location.getVerticalBounds();
                        double[] coords = timeline2dCanvas.getYCoordsFromVerticalBounds(bounds);
                        // coords holds the minimum Y at index 0 and the maximum Y at index 1.
                        double yMin = coords[0];
                        double yMax = coords[1];
                        dragNavigationHighlight.setDimensions(new Point2D(startX, yMin), new Point2D(endX, yMax));
                    }
                }
            }
        }
    }

    private void initCanvasContextMenus() {
        mainChart2dContextMenu = new MainChartTimelineContextMenu(this);
        timelineContextMenu = new MainChartTimelineContextMenu(this);
    }

    public void preSaveTidyUp() {
        saveColors(true);
        saveAnnotations();
        saveWindowProperties();
    }

    // Listen for changes of the update period and of the stream running state
    private void initCanvasRefreshRate() {
        updateMinDelayPeriodSeconds.addListener((ChangeListener) (observable, oldValue, newValue) ->
                _lambda$initCanvasRefreshRate$0(observable, (Number) oldValue, (Number) newValue));
        isStreamRunningProperty.addListener((observable, oldValue, newValue) ->
                _lambda$initCanvasRefreshRate$1(observable, (Boolean) oldValue, (Boolean) newValue));
    }

    @Override
    public void saveTimelineRangeAction() {
        // Colours, annotations and window properties are saved before the range is read, so the
        // saved recording includes them.
        preSaveTidyUp();
        SourceDetails[] sourceDetails = getSourceDetailsForEnclosedRange();
        // Only the first entry's range is checked; an empty array throws here.
        if (sourceDetails[0].isRangeValid()) {
            saveRange(timeline2dCanvas.mainView, sourceDetails);
        }
    }

    @Override
    public void exportTimelineRangeAction() {
        preSaveTidyUp();
        SourceDetails[] sourceDetails = getSourceDetailsForEnclosedRange();
        // Same rule as the save action: nothing is exported unless the first entry's range is
        // valid.
        if (sourceDetails[0].isRangeValid()) {
            exportRangeAsCSV(sourceDetails);
        }
    }

    private SourceDetails[] getSourceDetailsForEnclosedRange() {
        // Calculate time values on timeline
        WindowLocation location = mainChartWindowLocationManager.getCurrentWindowLocation();
        long startNanos = location.getStartTime().toNanos();
        long endNanos = location.getEndTime().toNanos();
        SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
        for (SourceDetails sd: sourceDetails) {
            // A negative lastRecordTimeStamp marks a channel with no data; its record range is set
            // to -1..-1.
            if (sd.lastRecordTimeStamp >= 0) {
                // Integer division truncates: start 1,250,999 nS with a 1,000 nS period gives
                // record 1,250. Each channel uses its own period, so the same time span maps to
                // different record numbers per channel. A zero period throws ArithmeticException.
                sd.firstRecordNumber = startNanos / sd.samplePeriod_nS;
                sd.lastRecordNumber = endNanos / sd.samplePeriod_nS;
            } else { // Indicates empty channel
                sd.firstRecordNumber = -1;
                sd.lastRecordNumber = -1;
            }
        }
        return sourceDetails;
    }

    @Override
    public String saveAllData() {
        preSaveTidyUp();
        SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
        return saveRange(timeline2dCanvas.mainView, sourceDetails);
    }

    /**
     *
     * @return path of saved recording
     */
    @Override
    public String saveAndOpen() {
        preSaveTidyUp();
        SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
        String savedFilePath  = saveRange(timeline2dCanvas.mainView, sourceDetails);
        // A null path means the save produced no file; nothing is opened and null is passed on.
        if (savedFilePath == null)
            return null;
        // The recording is opened from the saved path with its extension removed.
        String recDir = Utilities.filenameNoExtension(savedFilePath);
        ValdeTor.openRecording( recDir,null);
        return savedFilePath;
    }

    @Override
    public void exportAllToCSV() {
        preSaveTidyUp();
        SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
        if (sourceDetails[0].isRangeValid()) {
            exportRangeAsCSV(sourceDetails);
        }
    }

    @Override
    public String exportToCSV(CSVOptions csvOptions, boolean runAsSync) {
        preSaveTidyUp();
        SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
        return exportRangeAsCSV(csvOptions, sourceDetails, runAsSync);
    }

    @Override
    public void exportStatsGridToCSV() {

    }

    @Override
    public void exportStatsGridToCSV(String fileName) {
        // Ensures the stats grid exists and is initialised before exporting from its controller.
        hiddenStatsGridWindow();
        mainfxChart2dOptions.statsGridController.exportStatsGridToCSV(fileName);
    }

    private void showSaveStatus(SaveDataStruct saveDataStruct, SaveAsProgressDialog.ExportType exportType) {
        showSaveStatusDialog = new SaveAsProgressDialog(Globals.primaryStage, saveDataStruct, exportType);
        showSaveStatusDialog.show();
    }

}
