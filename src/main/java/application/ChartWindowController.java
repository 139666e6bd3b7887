/*
 * Runs one chart window: a main chart and a timeline that show either a recording at rest or a
 * live device stream, plus saving and CSV export. A display timer on the FX thread builds the GUI
 * once linkSource has set a source, then each frame creates views, sends read requests and draws
 * both charts. Read results come back on two queue-driven threads that mark each view ready or
 * free. Location-manager listeners set atomic flags that the frame loop consumes to decide when to
 * read again. Stream starts pass from startStream through a flag to a poll thread, and stream
 * state changes drive the rest.
 */
package application;

import FileIO.StoredCursorProperties;

import chart2d.FXChart2d;
import chart2d.FXChart2dOptions;

import statsGrid.StatsGrid;
import annotations.Annotations;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.StreamToggleButton;
import application.chartWindow.tabPanes.controls.autoanno.AutoAnnotationManager;
import application.chartWindow.tabPanes.controls.performance.PerformanceStatConstants;
import application.chartWindow.tabPanes.controls.performance.UIChartStats;
import application.chartWindow.tabPanes.controls.performance.UILongStat;
import application.chartWindow.tabPanes.controls.performance.UIWriteStats;
import application.chartWindow.tabPanes.controls.zoom.ZoomControl;
import application.sampleTime.SampleTimeController;
import archive.ArchiveLoadingProgressDialog;

import timeline.TimelineControls;
import timeline.ChartWindowHighlightRegion;
import timeline.MainChartTimelineContextMenu;
import timeline.TimelineHighlightRegion;
import color.MutableColorPropertyProvider;

import com.elsano.channels.ChannelManager;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.StreamSource;

import deviceControl.DeviceInfoBase;

import externalInterface.ConnectionMonitorLabel;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import location.TimeLocationMode;
import location.WindowLocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import properties.StatsGridProperties;
import device.virtualDevice.VirtualDevice;

import scale.ScaleConstants;
import scale.ScaleManager;

import utils.DebugUtil;
import utils.TimeFormatRecordGroup;
import utils.javafx.QAnimationTimer;
import FileIO.StreamFileSet;
import chart2d.XYCursors;
import channelValues.XWidget;
import channelValues.YWidget;
import application.chartWindow.tabPanes.AnnotationsTabPane;
import application.chartWindow.tabPanes.BreakerMeasureTabPane;
import application.chartWindow.tabPanes.ChannelsTabPane;
import application.chartWindow.tabPanes.CursorsTabPane;
import application.chartWindow.tabPanes.StatsTabPane;
import application.chartWindow.tabPanes.SummaryTabPane;
import application.chartWindow.tabPanes.controls.PowerControl;
import chartAxis.ChYAxis;
import dataSource.FileSource;
import eventCanvas.ChartCustomDraw;
import fixtures.Fixture;
import javafx.event.ActionEvent;
import javafx.geometry.Orientation;
import javafx.scene.control.Separator;
import location.VerticalBounds;
import location.WindowLocation;
import location.ZoomAndPanConstants;
import device.controller.CommonController;
import device.virtualDevice.BreakerMeasureDevice;
import device.virtualDevice.DeviceProperties;
import scale.ScaleMode;
import utils.listeners.QChangeListener;
import annotations.Annotation;
import application.chartWindow.tabPanes.controls.RecordingStreamSampling;
import application.sampleTime.SampleTimeControl;
import application.sampleTime.SampleTimeState;
import color.ColoredElement;
import com.elsano.qc.utils.TimeUnit;
import com.elsano.qc.utils.UnitConverter;
import java.io.IOException;
import java.util.function.Consumer;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import properties.AppState;
import properties.ConfigManager;
import utils.stats.CacheStats;
import utils.stats.StatsCacheLive;
import utils.stats.StatsTimelineCacheLive;
import utils.stats.TimelineCacheLive;
import Channels.ChannelInfoRecord;
import archive.DSViewArchiveLoadingProgressDialog;
import archive.TLCacheArchiveLoadingProgressDialog;
import com.elsano.qc.utils.pairs.LongLongPair;
import dataSource.DataStreamView;
import dataSource.ReadGroupData;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;
import chart2d.PanDirection;
import chart2d.ZoomDirection;
import statsGrid.StatsGridController;
import archive.Archive;
import com.elsano.qc.utils.Utilities;
import csvUtils.CSVOptions;
import dataSource.SaveDataStruct;
import dataSource.SourceDetails;
import eventCanvas.EcnDragNavigation;
import javafx.beans.value.ChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import application.userMessages.UserMessageDialog;
import application.userMessages.UserMessageIndicatorButton;
import csvUtils.CSVSave;
import dataSource.SaveDataStructList;
import dataSource.StreamSourceView;
import deviceUI.DeviceConfiguration;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;
import properties.AppConfigManager;
import properties.UserConfigManager;
import utils.javafx.QTooltip;
import FileIO.WindowProperties;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.controls.RecordEnableControl;
import com.elsano.qc.jfxutils.JavaFXUtilities;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.StreamRecordModes;
import devices.PowerRecordChannelOptions;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.DateTimeException;
import java.util.Properties;
import location.VerticalLocationMode;
import Channels.ChannelSourceType;
import application.chartWindow.tabPanes.OutputTabPane;
import application.stream.StreamHardwareErrorDialog;
import application.stream.StreamHardwareErrorDialog.StreamErrorDialogResponse;
import color.ColorManager;
import fixtures.FixtureChannelProperty;
import fixtures.FixtureGroup;
import fixtures.FixtureGroups;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;
import qis.QISManager;
import device.virtualDevice.DeviceStream;
import device.virtualDevice.DeviceStream.StreamAvailability;
import utils.pairs.StringPair;
import commands.CmdStruct;
import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.controls.StreamModeResampleParser;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.concurrent.Task;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import properties.EndRecordingAction;
import annotations.AnnotationData;
import application.chartWindow.tabPanes.triggering.TriggeringTabPane;
import dataSource.SourceDataGroupList;
import dataSource.StreamStates;
import deviceUI.RecordingProperties;
import javafx.beans.value.ObservableValue;

/**
 * Controller class for the Chart Window
 */
public class ChartWindowController implements ChartWindowInterface, TimelineMenuInterface, SaveAsInterface, ExportToCSVInterface, StreamingInterface, StreamingPreferences, StreamSource.OnDataAvailableEventListener {


	private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindowController.class);

	/**
	 * Created in initControls with the stream-running flag and the free-disk-space container;
	 * displayFreeDiskSpace asks it to update on every tick of the two-second poll set up in
	 * initDiskSpaceDisplay.
	 */
	private AvailableDiskSpace availableDiskSpace;

	/**
	 * Toolbar containers filled in code rather than in the layout: initControls adds the disk
	 * space indicator, message button, connection monitor, recording directory control, zoom
	 * control and timeline scale controls to them, and initializePowerControl fills or hides the
	 * voltage container.
	 */
	public HBox toolbarFreeDiskSpaceIndicatorContainer;
	public HBox toolbarMessageIndicatorContainer;
	public HBox toolbarRemoteConnectionIndicatorContainer;
	public HBox toolbarRecordingDirContainer;
	public HBox zoomControlContainer;
	/**
	 * Holds the live streaming controls. setVirtualDevice removes it from the main toolbar when
	 * the device does not respond, and initializePowerControl removes the voltage container from
	 * it when no power control is needed.
	 */
	public HBox liveStreamControlContainer;
	public HBox scaleControlContainer;
	public HBox connectionTypeIdentifierContainer;
	/**
	 * Its selected state is bound both ways to hoverHighlight, which onHighlightChannel and
	 * onHighlightGroup check before they highlight any chart line.
	 */
	public ToggleButton hoverHighlightButton;
	public HBox voltageControlContainer;

	/**
	 * Both canvases are built in initGUI, so they are null until a source is linked and a frame
	 * finds it ready; most methods that touch them only run after that point.
	 */
	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;

	/// live connection flag
	private final BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);

	// Main chart and timeline locations and axis extent, updates required flag
	private final AtomicBoolean mainChartLocationUpdateRequired = new AtomicBoolean(false);
	/**
	 * Set by the maximum-extent listener registered in initialize and cleared by refreshMainData
	 * when it sends a read; outside streaming it makes the main chart read again after its extent
	 * grew.
	 */
	private final AtomicBoolean mainChartMaxExtentUpdateRequired = new AtomicBoolean(false);
	/**
	 * Set when the timeline location or location mode changes, and cleared by refreshTimelineData
	 * at the moment it sends its read.
	 */
	private final AtomicBoolean timelineLocationUpdateRequired = new AtomicBoolean(false);
	/**
	 * Set by the timeline maximum-extent listener; while a stream runs updateCharts does not
	 * consult it, because the timeline asks for a read every frame then.
	 */
	private final AtomicBoolean timelineMaxExtentUpdateRequired = new AtomicBoolean(false);

	/// Repositioning BooleanProperty
	private final BooleanProperty liveRepositioning = new SimpleBooleanProperty(false);

	/// Pause All Reads BooleanProperty
	private final BooleanProperty pauseAllReads = new SimpleBooleanProperty(false);
	/**
	 * Access Pause All Reads BooleanProperty
	 * @return BooleanProperty pauseAllReads
	 */
	public BooleanProperty pauseAllReadsProperty() {
		// When true, updateCharts sends no reads for either chart; both charts keep drawing the
		// data their views already hold.
		return pauseAllReads;
	}

	/// Pause Main Chart Reads BooleanProperty
	private final BooleanProperty pauseMainChartReads = new SimpleBooleanProperty(false);
	/**
	 * Access Pause Main Chart Reads BooleanProperty
	 * @return BooleanProperty pauseMainChartReads
	 */
	public BooleanProperty pauseMainChartReadsProperty() {
		// Checked by updateCharts only while pauseAllReads is false; when true the main chart
		// keeps drawing its last data and refreshMainData is not called.
		return pauseMainChartReads;
	}

	/// Main Chart Read Min Delay Ms IntegerProperty
	private final IntegerProperty mainChartReadMinDelayMs = new SimpleIntegerProperty(0);
	/**
	 *  Access Main Chart Read Min Delay Ms IntegerProperty
	 * @return IntegerProperty mainChartReadMinDelayMs
	 */
	public IntegerProperty mainChartReadMinDelayMsProperty() {
		// Minimum gap in milliseconds between two main chart read requests: refreshMainData
		// returns without reading while less than this has passed since
		// lastMainChartReadTriggerTime. Zero sets no limit.
		return mainChartReadMinDelayMs;
	}

	/// Pause Timeline Reads BooleanProperty
	private final BooleanProperty pauseTimelineReads = new SimpleBooleanProperty(false);
	/**
	 * Access Pause Timeline Reads BooleanProperty
	 * @return BooleanProperty pauseTimelineReads
	 */
	public BooleanProperty pauseTimelineReadsProperty() {
		// Stops timeline reads in updateCharts in the same way pauseMainChartReads stops main
		// chart reads.
		return pauseTimelineReads;
	}

	/// Timeline Read Min Delay Ms IntegerProperty
	private final IntegerProperty timelineReadMinDelayMs = new SimpleIntegerProperty(0);
	/**
	 * Access Timeline Read Min Delay Ms IntegerProperty
	 * @return IntegerProperty timelineReadMinDelayMs
	 */
	public IntegerProperty timelineReadMinDelayMsProperty() {
		// Same throttle as mainChartReadMinDelayMs, applied by refreshTimelineData against
		// lastTimelineReadTriggerTime.
		return timelineReadMinDelayMs;
	}

	/// Min Update Delay Manual Period DoubleProperty
	private final DoubleProperty updateMinDelayPeriodSeconds = new SimpleDoubleProperty(0.2);
	/**
	 * Access Update Min Delay Manual Period DoubleProperty
	 * @return DoubleProperty updateMinDelayPeriodSeconds
	 */
	public DoubleProperty  updateMinDelayPeriodSecondsProperty() {
		// Starts at 0.2 s; onHighRefreshChanged sets it to 1/30 s while a stream runs and back to
		// 0.2 s when it stops, and onTimeIntervalChanged hands each new value to the display
		// timer.
		return updateMinDelayPeriodSeconds;
	};

	/// Read Lock ReentrantLock
	private final Lock readLock = new ReentrantLock(true);

	/// Allow Simultaneous Reads BooleanProperty
	private final BooleanProperty allowSimultaneousReads = new SimpleBooleanProperty(true);
	/**
	 * Access Allow Simultaneous Reads BooleanProperty
	 * @return BooleanProperty allowSimultaneousReads
	 */
	public BooleanProperty allowSimultaneousReadsProperty() {
		// Pushed to each view when the view is created and, through onSimultaneousReadsChanged, to
		// the existing views whenever it changes.
		return allowSimultaneousReads;
	}

	/// Access Repositioning BooleanProperty
	/**
	 * Access Repositioning BooleanProperty
	 * @return BooleanProperty liveRepositioning
	 */
	public BooleanProperty liveRepositioningProperty() {
		return liveRepositioning;
	}

	/// Stat Sample Count Integer property
	private final IntegerProperty statSampleCount = new SimpleIntegerProperty(PerformanceStatConstants.DEFAULT_MAX_SAMPLE_COUNT);
	
	/// Access Stat Sample Count Integer property
	/**
	 * Access Stat Sample Count Integer property
	 * @return IntegerProperty statSampleCount
	 */
	public IntegerProperty statSampleCountProperty() {
		// The one sample-count property passed to every UIChartStats, UILongStat and UIWriteStats
		// built below, so all of them are constructed on the same property.
		return statSampleCount;
	}
	/// getter for OverallUpdateLoop ms stat
	public UILongStat getOverallUpdateLoop() {
		return overallUpdateLoop;
	}

	/// getter for main chart stats
	public UIChartStats getMainChartUIStats() {
		return mainChartUIStats;
	}

	/// getter for timeline chart stats
	public UIChartStats getTimelineChartUIStats() {
		return timelineChartUIStats;
	}

	/**
	 * Collect draw times, read times, bytes read, read rates and request counts for each chart.
	 * Read figures only arrive once configureMainChartReadMonitors or
	 * configureTimelineReadMonitors has hooked them up, which those methods do only with
	 * performance controls shown.
	 */
	final private UIChartStats mainChartUIStats = new UIChartStats(DebugUtil.isShowPerformanceControls(), statSampleCount, 0.75);
	final private UIChartStats timelineChartUIStats = new UIChartStats(DebugUtil.isShowPerformanceControls(), statSampleCount, 0.75);
	/// Overall Update Loop ms stat
	private final UILongStat overallUpdateLoop = new UILongStat(DebugUtil.isShowPerformanceControls(), statSampleCount);

	/// Write to Recording Stats
	private final UIWriteStats writeStats = new UIWriteStats(DebugUtil.isShowPerformanceControls(), statSampleCount);
	/// Get the UIWriteStats object
	/**
	 * Access the UIWriteStats object
	 * @return UIWriteStats object
	 */
	public UIWriteStats getWriteStats() { return writeStats; }

	/// a copy of the current (saved) displayed data
	private final Snapshot snapshot = new Snapshot(this);

	/**
	 * Obtained once in initColorProperties, per device or per archive, and passed to both chart
	 * builders in initGUI, so it has to exist before the GUI is built; saveColors commits its
	 * changes.
	 */
	private MutableColorPropertyProvider colorPropertyProvider;

	/**
	 * Only stored and returned through setSnapshotChannelComponent and
	 * getSnapshotChannelComponent.
	 */
	private Node snapshotChannelComponent;

	/**
	 * Layout nodes injected from the FXML. initialize hands the split containers and tab panes to
	 * TabManager and ChartSplitManager, and initGUI adds the chart canvases to the inner chart and
	 * timeline panes.
	 */
	@FXML
	private AnchorPane chartWin;

	@FXML
	private HBox mainSplitContainer;

	@FXML
	private TabPane leftTabPane;

	@FXML
	private Pane dividerLeft;

	@FXML
	private VBox chartAndTimelineSplitPane;

	/**
	 * initGUI adds the main chart canvas and the chart center label to this pane, and
	 * repositionChartCenterLabel centres the label on this pane's size.
	 */
	@FXML
	private Pane innerChartWinChartPane;

	@FXML
	private Pane dividerChart;

	/**
	 * Receives the timeline canvas in initGUI.
	 */
	@FXML
	private Pane innerChartWinTimelinePane;

	@FXML
	private Pane dividerRight;

	@FXML
	private TabPane rightTabPane;

	/**
	 * setVirtualDevice removes liveStreamControlContainer from this toolbar when the device does
	 * not respond.
	 */
	@FXML
	public ToolBar mainToolbar;

	@FXML
	private Button btnSnapshot;

	/**
	 * updateConnectionInfoButton sets its icon, tooltip and action: device properties for a live
	 * connection, recording properties for a recording at rest.
	 */
	@FXML
	public Button btnConnectionType;

	/// handle to streaming control toggle buttons
	private StreamToggleButton streamToggleButton;

	/**
	 * Disabled while a live source is linked and while a stream runs, enabled again when it stops;
	 * canSave and canExportToCSV both hand out its disabled state.
	 */
	@FXML
	private Button btnSaveAs;

	@FXML
	private Button btnStatsWindow;

	/**
	 * Receives the stream toggle button in initControls and is hidden and taken out of layout for
	 * a recording at rest in linkSource.
	 */
	@FXML
	private HBox hboxStreamingControls;

	/**
	 * Cleared and refilled by initialiseToolbarSampleTimeControl each time the sample time
	 * controls are rebuilt, for example after a fixture change.
	 */
	@FXML
	private HBox hboxSampleTime;

	/**
	 * Created in initialize; owns the left and right tab panes and gives typed access to tabs such
	 * as recordingTabPane, statsTabPane and annotationsTabPane.
	 */
	private TabManager tabManager;

	/**
	 * Manages the split between the chart and timeline panes; resetTabPositions resets it together
	 * with the tab manager.
	 */
	private ChartSplitManager chartSplitManager;

	private ConnectionMonitorLabel connectionMonitorLabel;

	/// hover highlight enabled flag
	private final BooleanProperty hoverHighlight = new SimpleBooleanProperty(true);

	/**
	 * Last window duration chosen through the zoom control, or the default. The Full button and
	 * initLocationManagerAsRolling restore it; it stays null until the zoom control,
	 * initLocationManagerAsRolling or initLocationManagerAsFixed sets it.
	 */
	private Duration lastWindowDuration = null;

	private ZoomControl zoomControl;

	/**
	 * Cursor positions read from an archive's window.properties in initLocationManagerAsFixed; the
	 * frame loop applies them through setInitialCursorsIfRequired and then sets this back to null,
	 * so they are applied once.
	 */
	private StoredCursorProperties storedCursorProperties = null;

	/// quick zoom series lists keyed by axis
	private final Map<String, List<String>> quickZoomAxisSeriesMap = Collections.synchronizedMap(new HashMap<>());

	/// location managers for the main chart and the timeline
	private final WindowLocationManager mainChartWindowLocationManager = new WindowLocationManager(null);
	/**
	 * The timeline manager starts maximized so it shows the whole extent; the main chart manager's
	 * mode is set later by initLocationManagerAsRolling for a stream or initLocationManagerAsFixed
	 * for a recording at rest.
	 */
	private final WindowLocationManager timelineWindowLocationManager = new WindowLocationManager(null, TimeLocationMode.MAXIMIZED);

	/**
	 * Shared with both chart builders, so a scale mode change reaches both canvases; the mode
	 * listener registered in initialize forces rereads of both charts.
	 */
	private final ScaleManager scaleManager = new ScaleManager(ScaleConstants.DEFAULT_MAX_TICKS);
	/**
	 * Given the current device channels in initGUI and on each change of obvDeviceChannelsRef; its
	 * enable-change listener in initGUI forces a reread and an immediate frame.
	 */
	private final ChannelManager channelManager = new ChannelManager();
	/**
	 * Given the current annotations each time linkAnnotations runs.
	 */
	private final AutoAnnotationManager autoAnnotationManager = new AutoAnnotationManager();

	/**
	 * Listeners added to this manager in initialize turn location and extent changes into the read
	 * flags that updateCharts consumes.
	 */
	@Override
	public WindowLocationManager getMainChartWindowLocationManager() {
		return mainChartWindowLocationManager;
	}

	@Override
	public WindowLocationManager getTimelineWindowLocationManager() {
		return timelineWindowLocationManager;
	}

	/** Reads both charts' data again: data added to a recording at rest (custom channels imported) is drawn. */
	public void forceReread() {
		// The flags are only consumed by the next frame's updateCharts; no read is issued by this
		// call itself.
		forceMainChartReread.set(true);
		forceTimelineReread.set(true);
	}

	public void refreshAnnotationMarkers() {
        // The counter is only a change signal: the listener registered in initialize clears the
        // user annotation type objects on each increment, whatever the value.
        this.notifyAnnotationMarkersClear.set(this.notifyAnnotationMarkersClear.get() + 1);
    }

	/// the controller for sample time controls and display
	private SampleTimeController sampleTimeController;

	/// QAnimationTimer called at frame rate of the screen
	private QAnimationTimer displayUpdateTimer;

	/// "Observable Value holding device channel list reference *** SHARED REF
	private final SimpleObjectProperty<DeviceChannels> obvDeviceChannelsRef = new SimpleObjectProperty<>(new DeviceChannels());
	/// pre-loaded device channels
	private final DeviceChannels preLoadedDeviceChannels = new DeviceChannels();

	/// reset value for the timeline frame skip count
	private static final int timelineSkipFrameResetValue = 10;

	/// frame count for starting new timeline
	private int timelineSkipFrameCount = 10;

	/// chart navigation processor
	private TimelineControls timelineControls;

	/// chart drawing options for the main chart and the timeline
	public final FXChart2dOptions mainfxChart2dOptions = new FXChart2dOptions();
	private final FXChart2dOptions timelinefxChart2dOptions = new FXChart2dOptions();

	private ChartWindowHighlightRegion chartWindowHighlightRegion;
	private TimelineHighlightRegion timelineHighlightRegion;

	/// context menus for the main chart and the timeline
	private MainChartTimelineContextMenu mainChart2dContextMenu;
	private MainChartTimelineContextMenu timelineContextMenu;

	public IntegerProperty notifyAnnotationMarkersClear = new SimpleIntegerProperty(0);

	/// flag used for signalling first data is displayed for triggered and streamed operation
	private final AtomicBoolean awaitingFirstData = new AtomicBoolean(false);

	// instance of inner class for Main chart window update
	private final ChartUpdateHelper mainViewHelper = new ChartUpdateHelper();
	// instance of inner class for Timeline chart window update
	private final ChartUpdateHelper timelineViewHelper = new ChartUpdateHelper();

	/// Recording name used for file save operations
	protected String recordingName = "";

	/// properties file name
	private File windowPropertiesFileLocation = null;
	/// properties file name
	private File colorPropertiesFileLocation = null;

	/// streaming operation properties
	private StreamControlProperties streamControlProperties;
	
	/**
	 * Makes the time formatters for both charts; initGUI binds its x-axis mode and HH:MM:SS flags
	 * to the app and user configuration.
	 */
	private final TimeFormatRecordGroup timeFormatRecordGroup = new TimeFormatRecordGroup();

	// the chart centre marker line
	private final Label chartCenterLabel = new Label();

	/**
	 * Runnables added through registerOnShutdownTask; shutdown runs them after the stream source
	 * and stats grid are closed and before the data read threads are stopped.
	 */
	private final List<Runnable> shutdownTasks = new ArrayList<>();
	// set once a data source has been linked
	private final AtomicBoolean sourceLinked = new AtomicBoolean(false);

	// true once the main view has been initialised
	private boolean mainViewInitialised = false;

	/**
	 * True until a main view refresh finds a dataset with at least one record; while true,
	 * updateCharts asks for a main chart read every frame.
	 */
	private boolean initialMainChartRead = true;
	/**
	 * Timeline counterpart; while true, updateCharts asks for a timeline read every frame and
	 * loadingLargeRecordingProgressUpdate keeps the loading dialog shown for a recording at rest.
	 */
	private boolean initialTimelineRead = true;
	// progress dialog shown while loading an archive
	private ArchiveLoadingProgressDialog archiveLoadingProgressDialog;

	// -------------------------------------------------------------------------
	// Alert function to prevent chart data view draw if force reread is needed
	/// set TRUE to force reload of data prior to redraw main chart view
	private final AtomicBoolean forceMainChartReread = new AtomicBoolean(false);


	/// set TRUE to force reload of data prior to redraw timeline view
	private final AtomicBoolean forceTimelineReread = new AtomicBoolean(false);

	/// set TRUE to force reload of data after next update of data for main view
	private final AtomicBoolean forceMainChartRereadAfterNextUpdate = new AtomicBoolean(false);

	/// set TRUE to force reload of data after next update of data for timeline view
	private final AtomicBoolean forceTimelineRereadAfterNextUpdate = new AtomicBoolean(false);

	/// set TRUE to block draw of data points until reread completed - for use only after setting forceMainChartReread
	private final AtomicBoolean blockMainChartDataDrawUntilReread = new AtomicBoolean(false);

	/// set TRUE to block draw of data points until reread completed - for use only after setting forceTimelineReread
	private final AtomicBoolean blockTimelineDataDrawUntilReread = new AtomicBoolean(false);


	/// view read request block object for Main view
	final ReadRequestBlock mainDataRRB = new ReadRequestBlock();
	/// - buffer statistics for read pad objects for Main view
	private BufferDataStats[] mainBufferDataStats = null;

	// Time of the last main chart data read trigger. null = no read issued yet.
	private Long lastMainChartReadTriggerTime = null;

	/// view read request block object for Timeline view
	final ReadRequestBlock timelineRRB = new ReadRequestBlock();
	/// - buffer statistics for read pad objects for Timeline view
	private BufferDataStats[] timelineBufferDataStats = null;

	// Time of the last timeline data read trigger. null = no read issued yet.
	private Long lastTimelineReadTriggerTime = null;

	// data object for all annotation data
	private final ObjectProperty<Annotations> annotations = new SimpleObjectProperty<>();

	/// annotation statistics grid data
	private volatile StatsGrid statsGridWindow;

	/**
	 * Properties taken from the stats grid controller after its first initialisation in
	 * showStatsGridWindow, and used for every later initialisation instead of statsGridProperties.
	 */
	private StatsGridProperties savedStatsGridPropertiesRef;
	
	/// display of save as progress
	private SaveAsProgressDialog showSaveStatusDialog;
	/// display of save as progress
	private QAnimationTimer saveAsAnimationTimer;
	// the flag used to indicate the save as is in progress

	public final AtomicBoolean csvSaveInProgress = new AtomicBoolean(false);
	/**
	 * csvSaveInProgress guards saveToCSV so only one save runs at a time; csvSaveInProgress2 is
	 * set on each progress timer tick while a dialog is shown and cleared when the save reports
	 * completion.
	 */
	public final AtomicBoolean csvSaveInProgress2 = new AtomicBoolean(false);

	/**
	 * Static request flags set by commandTakeSnapshot and read by the display timer's next frame,
	 * which clears the flag and parameters after the snapshot; the file path is not cleared there
	 * and is overwritten by the next request.
	 */
	private static boolean wantComandLineSnapshot = false;
	private static String [] wantComandLineSnapshot_params = null;
    private static String wantComandLineSnapshot_filePath = null;
	/**
	 * Set through setWantSnapshot; the next frame takes a snapshot of the user's selection and
	 * clears it.
	 */
	private boolean wantSnapshot = false;

	// user recording in progress
	private boolean userRecording = false;
	// data stored here for recording in progress data gets
	private final LinkedBlockingQueue<GroupedSourceDataBufferLists> mainChartDataQ = new LinkedBlockingQueue<>();
	/**
	 * Each read request block carries its chart's queue: the read result is put on it and taken by
	 * that chart's read thread. shutdown puts a shutdown group on each queue to end the thread.
	 */
	private final LinkedBlockingQueue<GroupedSourceDataBufferLists> timelineDataQ = new LinkedBlockingQueue<>();
	// background data read threads for the main chart and the timeline
	private Thread mainChartDataReadTask = null;
	/**
	 * Both read threads are started once in initialize and are stopped only by shutdown.
	 */
	private Thread timelineDataReadTask = null;
	/**
	 * Set from the first list of each timeline read result on the timeline read thread and handed
	 * to the stats grid controller; datasetPrevEndRecNo is one less than the final record number,
	 * e.g. 4999 for a final record 5000.
	 */
	protected LongProperty datasetEndRecNo = new SimpleLongProperty();
	protected LongProperty datasetPrevEndRecNo = new SimpleLongProperty();
	protected LongProperty datasetStartRecNo = new SimpleLongProperty();
	/// data poll thread control flags
	volatile boolean terminatePoll = false;
	/**
	 * pollRunning is true while the poll thread's loop runs. terminatePoll ends that loop and also
	 * stops updateDisplayNow from running a frame.
	 */
	volatile boolean pollRunning = false;
	Thread dataPollThread = null;
	/**
	 * Raised by startStream and consumed by the poll thread, which then does the stream start work
	 * away from the FX thread.
	 */
	private volatile boolean pollDoStartStream = false;
	/**
	 * Set on the FX thread when the stream state becomes RUNNING or STOPPED; its listeners switch
	 * the refresh rate, the opening tab and the disk space display.
	 */
	private final BooleanProperty isStreamRunningProperty = new SimpleBooleanProperty(false);
	/**
	 * Set once the main view first holds a data buffer list; from the next free frame
	 * refreshMainView enables the chart and timeline display menu items.
	 */
	private final BooleanProperty isChartDataAvailableProperty = new SimpleBooleanProperty(false);
	/**
	 * Shared counter that numbers the names of the read and poll threads across every controller
	 * instance.
	 */
	private static int threadNumber = 0;
	/**
	 * True while closeViews shuts the views down; refreshMainData and refreshTimelineData return
	 * at once while it is set, so no request goes to a closing view.
	 */
	private volatile boolean closeViewsInProgress = false;
	/**
	 * Set when the stream reaches HEADERREAD; live views are only created by the refresh methods
	 * after that.
	 */
	boolean headerIsValid = false;
	/**
	 * Latest stream state text, written by the state listener on whichever thread fires it; the
	 * frame loop copies it to streamStateLabel when they differ.
	 */
	private String streamStateStr = "Stopped";
	private String streamStateLabel = "";
	private TreeFileEntry treeFileEntry;
	private TreeDeviceEntry treeDeviceEntry;
	/**
	 * Taken from the linked tree entry in linkSource; used for the fixture title and for choosing
	 * the color set.
	 */
	private DeviceInfoBase deviceInfo;
	/**
	 * Set from the persistent window data in linkSource and used when the stats grid is
	 * initialised for the first time.
	 */
	private StatsGridProperties statsGridProperties;

	/**
	 * Shared overlay label that treeViewIcon puts on its progress indicator.
	 */
	Label txtOverlay = new Label();
	/**
	 * Trigger mode and power state read from the device by configureOutputControls on a background
	 * task.
	 */
	private final InitialDataValues initialDataValues = new InitialDataValues();
	/**
	 * Handshake flag between clearStatsGridWindow and the FX task it posts; the task sets it back
	 * to true when the grid is cleared.
	 */
	volatile boolean clearStatsGridWindowDone = true;
	/**
	 * Set by setVirtualDevice; many stream and fixture methods dereference it, so it has to be set
	 * before streaming starts or fixture callbacks arrive.
	 */
	private VirtualDevice virtualDevice = null;


	/**
	 * Inner class used to help run where more than one view is being updated, in this case a
	 * data location notification requires both views to be redrawn.
	 */
	static class ChartUpdateHelper {
		/**
		 * Both flags are reset at the start of every frame and set by refreshMainView or
		 * refreshTimelineView when their view is free. isArchiveReady lets a view at rest read on
		 * its own, while a live view reads only when both views are free.
		 */
		boolean isFree = false;
		boolean isArchiveReady = false;
	}

	/**
	 * Holds the last valid trigger mode and run power values reported by the device.
	 */
	static class InitialDataValues {

		ChartWindowController.DeviceValue<String> enableTriggerMode;
		ChartWindowController.DeviceValue<String> runPowerState;
		/**
		 * constructor for initial data values object
		 */

		InitialDataValues() {

			// Accepts MANUAL or EXTERNAL, compared without regard to case by isStringValid.
			enableTriggerMode = new ChartWindowController.DeviceValue<>(new String[]{"MANUAL", "EXTERNAL"});

			// Accepts four strings; because of the second array, setValue stores PLUGGED as ON and
			// PULLED as OFF.
			runPowerState = new ChartWindowController.DeviceValue<>(new String[]{"ON", "OFF", "PLUGGED", "PULLED"}, new String[]{"PLUGGED", "PULLED"});
		}
	}

	/**
	 * Tracks whether the device properties report a valid connection; registered with the device
	 * state poller in initialiseVirtualDeviceState.
	 */
	private static class DevicePropertiesHandler implements QChangeListener<DeviceProperties> {

		protected boolean isValidConnection;

		@SuppressWarnings("PMD.AccessorMethodGeneration")
		@Override
		public void changedSimple(final DeviceProperties devProps) {
			// The stored flag takes the reported value whenever the two differ, so it follows the
			// latest report.
			if (devProps.getIsValidConnection() != isValidConnection) {
				this.isValidConnection = devProps.getIsValidConnection();
			}
		}
	}

	//FXML loading method

	@FXML
	@SuppressWarnings("PMD.CognitiveComplexity")
	protected void initialize() {
		// The shared global stream properties; getStreamSource and setStreamSource go through
		// them, so setStreamSource(null) below clears any source left in them before this window
		// is linked.
		this.streamControlProperties = Globals.STREAM_CONTROL_PROPERTIES;

		// Marks the GUI as not built, so the frame loop keeps calling initGUI until initGUI marks
		// it complete.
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
		// Registers this controller as the global chart window, save, export, timeline menu and
		// streaming handler, replacing any earlier registration.
		Globals.saveClass = this;
		Globals.exportToCSVClass = this;
		Globals.timelineMenuClass = this;
		Globals.streamingInterfaceClass = this;

		recordingName = "";  //default to start
		setStreamSource(null);

		// initControls needs the FXML fields and streamControlProperties set above; among other
		// things it registers onToggleStreaming with the stream properties.
		initControls();

		//Global Menu Link
		Globals.mnuStatsGridWin.setOnAction(e -> onInitStatsButton(e));

		// The display menu items stay disabled until refreshMainView sees chart data.
		Globals.mnuDisplayChart.setDisable(true);
		Globals.mnuDisplayTimeline.setDisable(true);

		// remember these location managers are what actually force some sort of update or not

		this.mainChartWindowLocationManager.addWindowLocationListener(this::hasMainChartLocationChanged);
		// A main chart location change raises mainChartLocationUpdateRequired through
		// hasMainChartLocationChanged and is then stored as the canvas's last location by
		// setMainChartLastLocation; a new maximum extent raises mainChartMaxExtentUpdateRequired.
		this.mainChartWindowLocationManager.addMaximumExtentListener(maximumTimeExtent -> this.mainChartMaxExtentUpdateRequired.set(true));
		this.mainChartWindowLocationManager.addWindowLocationListener(this::setMainChartLastLocation);

		// The timeline starts maximized; its location, mode and extent changes raise the timeline
		// read flags that updateCharts consumes.
		this.timelineWindowLocationManager.setMaximized();
		this.timelineWindowLocationManager.addWindowLocationListener(this::hasTimelineChartLocationChanged);
		this.timelineWindowLocationManager.addMaximumExtentListener(maximumTimeExtent -> this.timelineMaxExtentUpdateRequired.set(true));
		this.timelineWindowLocationManager.addLocationModeListener(mode -> this.timelineLocationUpdateRequired.set(true));

		// When the timeline's extent changes, the current locations of both charts are recorded as
		// their canvases' last locations, which also raises their read flags for any location that
		// moved.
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

		// A scale mode change forces both charts to read again; fitting to local limits also
		// resets the main chart's vertical bounds to maximized and parks the horizontal cursors,
		// when the canvas exists.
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

		// The frame loop: runs on the FX thread at the interval from updateMinDelayPeriodSeconds,
		// later changed through onTimeIntervalChanged, and does all read requests and drawing for
		// this window.
		this.displayUpdateTimer = new QAnimationTimer(this.updateMinDelayPeriodSeconds.get()) {
			@Override
			public void handleUpdate(long nowNS) {
				final long loopStartMillis = System.currentTimeMillis();

				// Nothing below runs until initGUI finds a linked source and completes; before
				// that the canvases do not exist.
				if (isGuiNotInitialized()) {
					initGUI();

					if ( isGuiNotInitialized())
						return;
				}

				// streamStateLabel is a cached copy of the text that the stream thread writes into
				// streamStateStr; it is replaced only when the two differ.
				if ( streamStateStr != null && streamStateLabel.equals(streamStateStr) == false) {
					// only update GUI label if it has changed
					streamStateLabel = streamStateStr;
				}

				mainChart2dCanvas.progressIndicator.tickleProgressIndicator();
				timeline2dCanvas.progressIndicator.tickleProgressIndicator();

				//init chart helper structures
				mainViewHelper.isFree = false;
				// Cleared every frame so that refreshMainView and refreshTimelineView decide
				// afresh whether each view may read in this frame.
				mainViewHelper.isArchiveReady = false;

				timelineViewHelper.isFree = false;
				timelineViewHelper.isArchiveReady = false;

				// Creates views, updates extents and sends read requests; the data arrives later
				// on the read threads, so the draws below show whatever data the views already
				// hold.
				updateCharts();

				mainChart2dCanvas.reviseAndApplyScales();

				// the timeline always fits to all time limits
				timeline2dCanvas.reviseAndApplyScales( ScaleMode.FIT_TO_ALL_TIME_LIMITS );

				final long mainDrawStartSystemTime = System.currentTimeMillis();

				// With blockMainChartDataDrawUntilReread set the canvas is drawn with its data
				// points held back until a read thread clears the flag; only the draw itself is
				// timed for the draw statistic.
				mainChart2dCanvas.mainDraw( blockMainChartDataDrawUntilReread.get() );
				final long mainChartDrawTime = (System.currentTimeMillis() - mainDrawStartSystemTime);
				mainChartUIStats.getDrawStat().next(mainChartDrawTime);

				// A user-requested snapshot goes to the home directory when no timeline view
				// exists yet; otherwise to the recording's user_data directory, or to the archive
				// path when defaultUserDataDirPath returns null.
				if(wantSnapshot)
				{
					if (timeline2dCanvas.mainView == null) {
						final String archPath = System.getProperty("user.home");
						takeSnapshot(archPath, true);
					}
					else {
						final String archPath = defaultUserDataDirPath();

						// fullArchivePath needs to be where screen capture will be saved,
						takeSnapshot(
								(archPath == null) ? timeline2dCanvas.mainView.getRoFileSource().fullArchivePath : archPath,
								true);
					}
					wantSnapshot = false;
				}

				// A command-line snapshot is taken only when a timeline view exists, but the
				// request is dropped either way.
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

				// Runs after both draws so the timeline's highlight box matches the main chart's
				// current window.
				repositionTimelineHighlight();

				// only enable regions once the first data has been drawn

				if(timeline2dCanvas.firstDataDrawn && mainChart2dCanvas.firstDataDrawn) {

					// User interaction and both highlight regions are enabled only after both
					// canvases have drawn data, and disabled again in any frame where either has
					// not.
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
				// Rebuilt every frame from the enabled analog axes of the main chart and read
				// through getQuickZoomAxisSeriesMap.
				quickZoomAxisSeriesMap.putAll( mainChart2dCanvas.getEnabledAnalogAxisSeriesMap());

				// Deferred rereads: onRecordNumberChanged sets the after-next-update flags, and
				// here at the end of the frame they become real rereads, so the read happens in
				// the next frame's updateCharts.
				if (forceMainChartRereadAfterNextUpdate.getAndSet(false)) {
					forceMainChartReread.set(true);
				}

				if (forceTimelineRereadAfterNextUpdate.getAndSet(false)) {
					forceTimelineReread.set(true);
				}

				final long loopEndMillis = System.currentTimeMillis();
				final long loopMillis = loopEndMillis - loopStartMillis;
				overallUpdateLoop.next(loopMillis);
			}
		};

		// The timer and both read threads start here, before any source is linked; the threads
		// block on their queues until the first read result arrives.
		displayUpdateTimer.start();

		if (mainChartDataReadTask == null)
			createMainChartDataReadTask();

		if (timelineDataReadTask == null)
			createTimelineDataReadTask();

		notifyAnnotationMarkersClear.addListener((observable, oldValue, newValue) ->
				onAnnotationTypesChanged(observable, oldValue, newValue));
	}

	/**
	 * Returns the base directory of the stream source's read-write file set, or null when the
	 * source has no read-write file source.
	 */
	public String recordingPath() {
		final StreamSource ss = getStreamSource();

		final FileSource fs = ss.getRwFileSource();

		if( fs == null)
			return null;

		final StreamFileSet fileSet = fs.fileSet;
		return fileSet.fullBaseDir;
	}


	private String defaultUserDataDirPath()
	{
		// Builds <recording base dir>/user_data and creates it if missing; returns null when there
		// is no recording path or the directories cannot be made, and the snapshot caller falls
		// back to the archive path then.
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

			if(! ok)
			{
				// currently ignoring errors here
				return null;
			}
		}

		return exportDir.getAbsolutePath();

	}

	/**
	 * Routes changes of the device fixture to fixtureChange, which moves the work onto the FX
	 * thread.
	 */
	private class FixtureChangeHandler implements QChangeListener<Fixture> {
		@SuppressWarnings("PMD.AccessorMethodGeneration")
		@Override
		public void changedSimple(final Fixture fixChange) {
			fixtureChange(fixChange);
		}
	}

	/**
	 * Adds the right-hand tabs in a fixed order: annotations, summary, channels, statistics,
	 * cursors, and breaker measure only when the virtual device supports it. The stream-running
	 * listener added here shows the configured tab when a stream starts.
	 */
	@SuppressWarnings("PMD.AccessorMethodGeneration")
	public void initRHSTabs()
	{
		// Create the common right-hand side tabs

		tabManager.createTab(TabManager.TabLocation.RIGHT, new AnnotationsTabPane(this));

		tabManager.createTab(TabManager.TabLocation.RIGHT, new SummaryTabPane(this));

		isStreamRunningProperty.addListener((observable, oldValue, newValue) ->
				onRunningTabSelect(observable, oldValue, newValue));

		tabManager.createTab(TabManager.TabLocation.RIGHT, new ChannelsTabPane(this));

		tabManager.createTab(TabManager.TabLocation.RIGHT, new StatsTabPane(this));

		tabManager.createTab(TabManager.TabLocation.RIGHT, new CursorsTabPane(this));

		if(virtualDevice != null && virtualDevice.supportsBreaker())
		{
			tabManager.createTab(TabManager.TabLocation.RIGHT, new BreakerMeasureTabPane(virtualDevice));
		}
	}


	/**
	 * Called every frame; does nothing until cursor properties are stored and the main chart has a
	 * last location, because xFromRecNumber and the axis conversions need a placed chart. It then
	 * places the stored cursors, redraws and clears the stored properties, so it acts once.
	 */
	private void setInitialCursorsIfRequired() {

		if ( storedCursorProperties == null || mainChart2dCanvas.getLastLocation() == null )
			return;

		final XYCursors mainChartCursors = mainChart2dCanvas.getXYCursors();

		final List<XWidget> chartXCursors = mainChartCursors.getXCursors();
		final List<YWidget> chartYCursors = mainChartCursors.getYCursors();

		storedCursorProperties.getVerticalCursorARecord().ifPresent(value -> {

			// Vertical cursor A is index 0 and B index 1; each is dragged to the pixel of its
			// record number, given that record number directly and unparked.
			XWidget cursor = chartXCursors.get(0);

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

		// Horizontal cursors are set only when an axis identifier was stored. Each value is
		// converted to a y pixel on the first y axis whose group name matches the identifier
		// without regard to case; a value with no matching axis is skipped.
		storedCursorProperties.getAxisIdentifier().ifPresent(axisIdentifier -> {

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

		// Forces a full redraw so the moved cursors show on the next draw.
		mainChart2dCanvas.fullRedrawNeeded();

		// wipe for now
		storedCursorProperties = null;
	}

	/**
	 * Delegates to the main canvas, so it needs initGUI to have built it.
	 */
	@SuppressWarnings("unchecked")
	public ChartCustomDraw getChartMainChartCustomDraw() {

		return mainChart2dCanvas.getChartCustomDraw();
	}

	/**
	 * disableChartData is passed to the canvas together with the custom draw.
	 */
	public void setChartMainChartCustomDraw(final ChartCustomDraw chartCustomDraw, final boolean disableChartData) {

		mainChart2dCanvas.setChartCustomDraw(chartCustomDraw, disableChartData);
	}

	/**
	 * Hooks fixture changes to fixtureChange and connection-validity reports to a
	 * DevicePropertiesHandler; called from setVirtualDevice only for a device that responds.
	 */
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

	/**
	 * The new DeviceStatusGUI is not stored; it is given this controller, the stream source and
	 * the live connection flag.
	 */
	private void initialiseDeviceStatusGUI() {
		new DeviceStatusGUI(this, getStreamSource(), isLiveConnection());
	}

	/**
	 * Adds a power control and a separator to the voltage container when the common controller
	 * asks for power control; otherwise hides the container and removes it from the live stream
	 * controls. The control's linked-channel supplier reads the virtual device's supply each time
	 * it is asked.
	 */
	@SuppressWarnings("PMD.NcssCount")
	private void initializePowerControl() {

		final CommonController commonController = virtualDevice.getCommonController();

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

	/**
	 * Rebuilds the toolbar sample time controls for the current device and stream source. Breaker
	 * measure devices get none, so sampleTimeController can stay null for them and callers test
	 * the device type first.
	 */
	private void initialiseToolbarSampleTimeControl() {
		if (virtualDevice instanceof BreakerMeasureDevice)
			return;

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

		// Tokens are split on runs of whitespace after trimming; e.g. "stream mode resample group
		// 1 10ms" gives group 1 and the value token "10ms".
		String[] parts = fullCommand.trim().split("\\s+");
		int groupNumber = 0;
		String numberSamples = null;
		boolean foundGroup = false;

		// Parse group number and sample count
		for (int i = 0; i < parts.length; i++) {
			// The first "group" keyword followed by a number and one more token wins; a keyword
			// whose next token is not a number is skipped and the search goes on.
			if (parts[i].equalsIgnoreCase("group") && i + 2 < parts.length) {
				try {
					groupNumber = Integer.parseInt(parts[i + 1]);
					numberSamples = parts[i + 2];
					foundGroup = true;
					break;
				} catch (NumberFormatException ignored) {}
			}
		}

		// Without a group, group 0 is used and the last token is the value; a blank command still
		// splits into one empty token, so numberSamples is an empty string there rather than null.
		if (!foundGroup) {
			if (parts.length > 0) {
				numberSamples = parts[parts.length - 1];
			}
		}

		if (numberSamples == null) return;

		// Retrieve stream sampling controls
		SampleTimeState state = sampleTimeController.getSampleTimeState();
		// A group number with no sampling control returns without any change.
		RecordingStreamSampling control = state.getControls().get(groupNumber);
		if (control == null) return;

		// Convert number of samples to formatted time units ("10" "ms")
		String[] tuArray = control.numberSamplesToTimeUnits(fullCommand);
		if (tuArray == null) return;

		final String tu = tuArray[0] + tuArray[1]; // "10mS"

		// Capture final values for lambda
		final int finalGroup = groupNumber;
		final String finalValue = tu;

		// The combo box is changed on the FX thread with the state's listeners switched off, so
		// setting the value does not send a new sample time back; the finally block switches them
		// on even if setValue throws. In single-rate mode combo 0 is used for every group.
		Platform.runLater(() -> {
			state.setIgnoreListeners(true);
			try {
				SampleTimeControl ui = sampleTimeController.getSampleTimeControl();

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

		// initGUI is called by every frame until it completes; these returns keep it waiting for
		// linkSource and, for a live connection, for a channel list.
		if (!sourceLinked.get()) {
			return;
		}

		if (getDeviceChannelsRef() == null && isLiveConnection().get()) {
			return;
		}

		//---------------------------------LOAD GUI IMAGES-----------------------------------------

		Image annotationIcon = new Image(ChartWindowController.class.getResourceAsStream("/application/icons/place_24dp_FFFFFF.png"), 18, 18, true, true);
		Image commentIcon = new Image(ChartWindowController.class.getResourceAsStream("/application/icons/ic_speaker_notes_white_18pt.png"), 18, 18, true, true);

		//-------------------------------CONFIGURE CHART---------------------------------

		mainfxChart2dOptions.labels = true;
		// The main chart gets full labels, statistics and drag gestures; the timeline settings
		// below turn these off and use drag navigation instead.
		mainfxChart2dOptions.xAxisBottom = true;
		mainfxChart2dOptions.midXAxisLabel = false;
		mainfxChart2dOptions.fullXAxisLabels = true;
		mainfxChart2dOptions.calcStatistics = true;
		mainfxChart2dOptions.dragGesture = true;
		mainfxChart2dOptions.dragNavigation = false;
		mainfxChart2dOptions.annotationIcon = annotationIcon;
		mainfxChart2dOptions.commentIcon = commentIcon;

		// Each chart gets its own time formatters from the shared group, so both follow the same
		// x-axis mode and HH:MM:SS settings bound below.
		mainfxChart2dOptions.timeFormatRecord = timeFormatRecordGroup.createTimeFormatRecord();
		mainfxChart2dOptions.timeFormatDuration = timeFormatRecordGroup.createTimeFormatDuration();


		// initialise models
		Consumer<Annotation> onGoToAnnotation = annotation -> {
			// Going to an annotation from either chart shows the Annotations tab and moves it to
			// that annotation.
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

		// Paints the whole new canvas with the graphics context's current fill before anything
		// else is drawn on it.
		mainChart2dCanvas.getGraphicsContext2D().fillRect(0, 0, mainChart2dCanvas.getWidth(), mainChart2dCanvas.getHeight());

		//set reference for WindowLocationManager
		mainChartWindowLocationManager.setWindow(mainChart2dCanvas);

		innerChartWinChartPane.getChildren().add(mainChart2dCanvas);

		// These bindings keep the time format group in step with the app x-axis mode and the user
		// HH:MM:SS choice.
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
				onTimeUnitsChanged(observable, oldValue, newValue));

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

		// The timeline shows horizontal cursors only in fit-to-all-time-limits scale mode; the
		// supplier is asked each time, so a mode change takes effect without rebinding.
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

		// Starts the two-second free disk space poll.
		initDiskSpaceDisplay();
		initCanvasContextMenus();

		// Ties the frame interval to updateMinDelayPeriodSeconds and to the stream running state.
		initCanvasRefreshRate();

		// disable internal controls for now
		mainChart2dCanvas.setTbNavigation(null);
		timeline2dCanvas.setTbNavigation(null);


		//------------------Listen for changes of the device channels reference---------
		obvDeviceChannelsRef.addListener((observable, oldValue, newValue) ->
				onDeviceChannelsChanged(observable, oldValue, newValue));

		// The channel manager gets the current list now; later lists reach it through
		// onDeviceChannelsChanged.
		channelManager.setDeviceChannels(obvDeviceChannelsRef.get());
		// if channels were preloaded create new channels ref and raise event so that all lists are aware of channels
		// that are already loaded
		if (!preLoadedDeviceChannels.isEmpty()) {
			setDeviceChannelsRef(null); // first set to null to ensure that all listeners are notified
			DeviceChannels deviceChannels = new DeviceChannels();
			setDeviceChannelsRef(deviceChannels); // set to new ref to notify all listeners of update
			// Channels loaded before the GUI existed, which an archive source fills through
			// preLoadedDeviceChannels, are copied into the new list after the listeners were told
			// of it, and the preload list is emptied so this block runs once.
			deviceChannels.addAll(preLoadedDeviceChannels);
			preLoadedDeviceChannels.clear();
		}


		// Both highlight regions take this controller and are built after both canvases exist.
		chartWindowHighlightRegion = new ChartWindowHighlightRegion(this);
		timelineHighlightRegion = new TimelineHighlightRegion(this);


		//----------------------initialise chart center label------------------------------------
		initChartCenterLabel();

		// A change of the visible axis count blocks data drawing and schedules rereads through
		// onRecordNumberChanged; a change of whether any axis is visible forces rereads when axes
		// reappear.
		mainChart2dCanvas.visibleAxisCountProperty().addListener((observable, oldValue, newValue) ->
				onRecordNumberChanged(observable, oldValue, newValue));

		mainChart2dCanvas.anyVisibleAxesProperty().addListener((observable, oldValue, newValue) ->
				onTimelineEnabledChanged(observable, oldValue, newValue));

		// At rest a recording's view updates only every few seconds and reads only when asked
		// (streaming reads and draws many times a second), so a channel shown or hidden asks for
		// the read and the update that draw it.
		channelManager.addChannelEnabledChangeListener(channels -> {
			forceReread();
			updateDisplayNow();
		});


		// Only a recording at rest has its tabs laid out here.
		if (isLiveConnection.get() == false) {
			Globals.qpsMainController.layoutTabs();
		}

		if (AppState.getInstance().isArchiveView()) {
			// For an archive view, trace loading is marked complete once both caches have loaded,
			// and the completion is logged once, guarded by the phase's logging counter.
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
			mainChart2dCanvas.setStreamStarted(true);
			timeline2dCanvas.setStreamStarted(true);
		}

		// Marking completion stops the frame loop from calling initGUI again.
		setGuiInitialiseComplete(true);
	}

	/**
	 * Initialize the chart center label.
	 */

	private void initChartCenterLabel() {
		// initialise chart center label
		chartCenterLabel.setVisible(false);
		chartCenterLabel.setPadding(new Insets(5));
		// Text and background colors are read once here from the color provider and are not bound,
		// so a later color change does not restyle the label.
		chartCenterLabel.setTextFill(colorPropertyProvider.getElementColorAsProperty(ColoredElement.AXIS).get());
		BackgroundFill backgroundFill = new BackgroundFill(colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND).get(), CornerRadii.EMPTY, Insets.EMPTY);
		chartCenterLabel.setBackground(new Background(backgroundFill));
		chartCenterLabel.setFont(Font.font("SansSerif", FontWeight.BOLD, FontPosture.REGULAR, 32));
		innerChartWinChartPane.getChildren().add(chartCenterLabel);

		// while awaiting first data, center label should disappear at first non-empty timeline extent
		timelineWindowLocationManager.addMaximumExtentListener(maximumTimeExtent -> {
			// While the window waits for first data, the label hides at the first positive
			// timeline extent and awaitingFirstData is cleared, so later extent changes leave the
			// label alone.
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

		// Both charts' cursor sets share one common y-axis identifier.
		timelineCursors.commonYAxisIdentifierProperty()
				.bindBidirectional(mainChartCursors.commonYAxisIdentifierProperty());

		List<XWidget> chartXCursors = mainChartCursors.getXCursors();
		List<YWidget> chartYCursors = mainChartCursors.getYCursors();

		List<XWidget> timelineXCursors = timelineCursors.getXCursors();
		List<YWidget> timelineYCursors = timelineCursors.getYCursors();


		// Share calculated record numbers between both views
		timelineXCursors.get(0).getCalculatedRecNumberProperty().bindBidirectional(chartXCursors.get(0).getCalculatedRecNumberProperty());
		// Vertical cursors A and B share record number, parked state and dragging state across the
		// two charts, so moving one on either chart moves it on both.
		timelineXCursors.get(1).getCalculatedRecNumberProperty().bindBidirectional(chartXCursors.get(1).getCalculatedRecNumberProperty());

		timelineXCursors.get(0).getIsParkedProperty().bindBidirectional(chartXCursors.get(0).getIsParkedProperty());
		timelineXCursors.get(1).getIsParkedProperty().bindBidirectional(chartXCursors.get(1).getIsParkedProperty());

		// Ensure cursor dragging mirrors the main chart consistently
		timelineXCursors.get(0).draggingProperty().bindBidirectional(chartXCursors.get(0).draggingProperty());
		timelineXCursors.get(1).draggingProperty().bindBidirectional(chartXCursors.get(1).draggingProperty());

		// Each horizontal cursor pair shares parked state and one synchronized map of values per
		// axis; the loop runs over the timeline's cursors and takes the main chart cursor at the
		// same index.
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

	/**
	 * Sets the bin size of the live statistics caches from the sample period: breaker devices give
	 * it in ms (2 ms becomes 2000 µs), others take the toolbar's selected sample time converted to
	 * µs. Each enabled cache then gets the bin size and is cleared; a null channel list does
	 * nothing.
	 */
	private void initialiseStatsCache(DeviceChannels deviceChannels) {

		if (deviceChannels == null) return;

		long dt_uS;

		if (virtualDevice instanceof BreakerMeasureDevice breakerMeasureDevice) {

			dt_uS = breakerMeasureDevice.getSamplePeriodMs() * 1000L; // uS

		} else {
			String sampleTU = sampleTimeController.getSampleTimeControl().getSelectedTime();

			UnitConverter uc = new UnitConverter("uS");
			dt_uS = (long) uc.convertToBaseUnits_ValueOnly(sampleTU);
		}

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

		// For this cache the order is clear, set bin size, write headers; a failure writing the
		// headers is printed and the cache is left as it stands.
		if (statsTimelineCacheLive.isEnabled()) {

			try {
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
		// The main view is refreshed first; the timeline view is refreshed for live sources, or at
		// rest only after the main view exists, which refreshMainView signals a frame later
		// through Platform.runLater.
		refreshMainView();
		if (mainViewInitialised || isLiveConnection.get()) refreshTimelineView();

		boolean streamInProgress = isLiveConnection.get() && isStreamRunningProperty.get();

		boolean mainChartMaxExtentUpdate_b;
		// While streaming, the main chart reads every frame unless its location is fixed, and the
		// timeline reads every frame; at rest only the extent flags count.
		if (streamInProgress) {
			mainChartMaxExtentUpdate_b = mainChartWindowLocationManager.getLocationMode() != TimeLocationMode.FIXED_LOCATION;
		} else {
			mainChartMaxExtentUpdate_b = mainChartMaxExtentUpdateRequired.get();
		}

		boolean timelineMaxExtentUpdate_b;
		if (streamInProgress) {
			timelineMaxExtentUpdate_b = true; // timeline always moves during live update even in fixed window mode
		} else {
			timelineMaxExtentUpdate_b = timelineMaxExtentUpdateRequired.get();
		}

		// A chart asks for a read when forced, before its first dataset, after a location change
		// or after an extent change; refreshMainData and refreshTimelineData then apply their own
		// gates.
		if (!pauseAllReads.get()) {

			if (!pauseMainChartReads.get()) {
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

		loadingLargeRecordingProgressUpdate();
	}

	/**
	 * Annotations exposed through getAnnotations and getAnnotationsObjectProperty; null until
	 * annotations are loaded or created, and set back to null by clearAnnotations.
	 */
	private final ObjectProperty<Annotations> annotations_2 = new SimpleObjectProperty<>(null);

	/**
	 * Runs every frame. With a free view it derives the main chart's maximum time extent from the
	 * data held and marks the helper free; without a view it creates one from the stream source
	 * once that source is ready.
	 */
	private void refreshMainView()
	{
		if (this.mainChart2dCanvas.mainView != null)
		{
			if (this.mainChart2dCanvas.mainView.status.isFree())
			{
				try
				{
					// The progress indicator stays armed while the window waits for first data
					// after a stream start.
					if (!awaitingFirstData.get())
					{
						this.mainChart2dCanvas.progressIndicator.disarmProgressIndicator();
					}
					if (this.mainChart2dCanvas.mainView.getDataBufferList() != null)
					{
						// The extent is final record number × sample period of the fastest
						// channel, e.g. 20000 records at 50,000 ns give 1 s; without a usable
						// channel the period falls back to the timeline view's sample period.
						LongLongPair pair = masterGroupTimeFinalRecNumber(this.mainChart2dCanvas.mainView.getDataBufferList());
						long timePerCountNS = pair.getP();   //store timePerCount_nS, remember it for later
						long datasetFinalRecNo = pair.getQ();
						if (timePerCountNS == -1)
						{
							timePerCountNS = this.timeline2dCanvas.mainView.getSamplePeriod_nS();
						}
						// Only a dataset with at least one record sets the extent and ends the
						// initial read phase.
						if (datasetFinalRecNo >= 1)
						{
							final Duration duration = Duration.ofNanos(datasetFinalRecNo * timePerCountNS);
							this.mainChartWindowLocationManager.setMaximumTimeExtent(duration);
							initialMainChartRead = false;
						}
						// The menu items are enabled from the second free frame with data on,
						// because the availability flag is only set after this check.
						if (isChartDataAvailableProperty.get())
						{
							Globals.mnuDisplayChart.setDisable(false);
							Globals.mnuDisplayTimeline.setDisable(false);
						}
						StatsTabPane statsTabPane = tabManager.statsTabPane();
						if (statsTabPane != null)
						{
							statsTabPane.setStats(this.mainChart2dCanvas.mainView.getDataBufferList());
						}
						isChartDataAvailableProperty.set(true);
					}
				} catch (NullPointerException exception)
				{
					LOGGER.error("Null pointer during mainViewRefresh", exception);
				}
				// The helper is marked free even when the refresh threw; a view at rest is also
				// marked archive-ready so it may read without waiting for the timeline.
				this.mainViewHelper.isFree = true;
				this.mainViewHelper.isArchiveReady = !isLiveConnection.get();
			}
		}
		else
		{
			StreamSource streamSource = this.getStreamSource();
			if ((streamSource) != null)
			{
				if (!isLiveConnection.get())
				{
					if (streamSource.isValid())
					{
						// At rest a view starts at record 0; mainViewInitialised is set on a later
						// FX pass, which lets updateCharts create the timeline view after the main
						// one.
						this.mainChart2dCanvas.mainView = streamSource.createView(0);
						this.mainChart2dCanvas.mainView.setViewOwner("MainChart");
						this.mainChart2dCanvas.mainView.setReadLock(this.readLock);
						this.mainChart2dCanvas.mainView.setAllowSimultaneousReads(this.allowSimultaneousReads.get());
						Platform.runLater(() -> mainViewInitialised = true);
						configureMainChartReadMonitors();
					}
				}
				else
				{
					// Live: a view is created only when the source is valid, has written at least
					// one record and the header has been read.
					mainViewInitialised = false;
					if (streamSource.isValid() && streamSource.lastWriteRecordSize.get() > 0)
					{
						if (headerIsValid)
						{
							this.mainChart2dCanvas.mainView = streamSource.createView();
							this.mainChart2dCanvas.mainView.setViewOwner("MainChart");
							this.mainChart2dCanvas.mainView.setReadLock(this.readLock);
							this.mainChart2dCanvas.mainView.setAllowSimultaneousReads(this.allowSimultaneousReads.get());
							configureMainChartReadMonitors();
						}
					}
				}
			}
		}
	}

	/**
	 * Same as refreshMainView for the timeline, without the menus and stats; for a live source,
	 * while no view exists, one is attempted only once the frame counter below runs out.
	 */
	private void refreshTimelineView()
	{
		if (this.timeline2dCanvas.mainView != null)
		{
			if ((this.timeline2dCanvas.mainView.status).isFree())
			{
				try
				{
					this.timeline2dCanvas.progressIndicator.disarmProgressIndicator();

					if (this.timeline2dCanvas.mainView.getDataBufferList() != null)
					{
						LongLongPair pair = masterGroupTimeFinalRecNumber(this.timeline2dCanvas.mainView.getDataBufferList());
						long timePerCountNS = pair.getP();   //store timePerCount_nS, remember it for later
						long datasetFinalRecNo = pair.getQ();   //store recording final record No
						if (datasetFinalRecNo >= 1)
						{
							if (timePerCountNS == -1)
							{
								timePerCountNS = this.timeline2dCanvas.mainView.getSamplePeriod_nS();  // approximation
							}
							final Duration duration = Duration.ofNanos(datasetFinalRecNo * timePerCountNS);
							this.timelineWindowLocationManager.setMaximumTimeExtent(duration);
							initialTimelineRead = false;
						}
					}
				} catch (NullPointerException exception)
				{
					LOGGER.error("Null pointer during timelineViewRefresh", exception);
				}
				this.timelineViewHelper.isFree = true;
				this.timelineViewHelper.isArchiveReady = !isLiveConnection.get();
			}
		}
		else
		{
			StreamSource streamSource = this.getStreamSource();
			if (streamSource != null)
			{
				if (!isLiveConnection.get())
				{
					if (streamSource.isValid())
					{
						this.timeline2dCanvas.mainView = streamSource.createView(0);
						this.timeline2dCanvas.mainView.setViewOwner("Timeline");
						this.timeline2dCanvas.mainView.setReadLock(this.readLock);
						this.timeline2dCanvas.mainView.setAllowSimultaneousReads(this.allowSimultaneousReads.get());
						configureTimelineReadMonitors();
					}
				}
				else
				{
					// The counter starts at 10 and drops by one each frame with no view, so the
					// first live attempt comes after ten frames; after a failed check it stays at
					// or below zero and tries every frame until a view is made and the counter
					// resets.
					if (--timelineSkipFrameCount <= 0)
					{
						if (streamSource.isValid() && headerIsValid)
						{
							this.timeline2dCanvas.mainView = streamSource.createView(0);
							this.timeline2dCanvas.mainView.setViewOwner("Timeline");
							this.timeline2dCanvas.mainView.setReadLock(this.readLock);
							this.timeline2dCanvas.mainView.setAllowSimultaneousReads(this.allowSimultaneousReads.get());
							timelineSkipFrameCount = timelineSkipFrameResetValue;
							configureTimelineReadMonitors();
						}
					}
				}
			}
		}
	}


	/**
	 * Finds the sample period of the fastest enabled, non-sparse channel with a positive sample
	 * time and pairs it with the final record number of the list holding that channel; ties go to
	 * the later channel. Returns (-1, -1) when no channel qualifies. E.g. channels at 1000 ns and
	 * 250 ns give 250 and the final record of the 250 ns channel's list.
	 */
	private LongLongPair masterGroupTimeFinalRecNumber(GroupedSourceDataBufferLists dataBufferLists)
	{
		LongLongPair pair = new LongLongPair(-1L, -1L);
		long fastestSampleTime_nS = Long.MAX_VALUE;
		for (SourceDataBufferList sourceDataBufferList : dataBufferLists.getGroupedList())
		{
			final long datasetFinalRecNo =  sourceDataBufferList.datasetFinalRecNo;
			if (sourceDataBufferList.bufferList != null)
			{
				for (SourceDataBuffer sdb : sourceDataBufferList.bufferList)
				{
					ChannelInfoRecord cir = sdb.getChanelDefinition();
					if (cir.isEnabled())
					{
						if (cir.getSampleTime_nS() <= fastestSampleTime_nS)
						{
							long sampleTime = cir.getSampleTime_nS();
							if (!cir.isSparseChannel())
							{
								if (sampleTime > 0)
								{
									fastestSampleTime_nS = sampleTime;
									pair.setP(fastestSampleTime_nS);
									pair.setQ(datasetFinalRecNo);
								}
							}
						}
					}
				}
			}
		}
		return pair;
	}


	/**
	 * Recordings at rest only. While the first timeline read is pending, one loading dialog is
	 * chosen: the timeline-cache dialog when the cache reports an initial load for the recording's
	 * record count, else a data-stream-view dialog when the file source has one. It is shown and
	 * the main canvas hidden; once a dataset extent is set, the dialog is hidden and dropped and
	 * the canvas and center label restored.
	 */
	private void loadingLargeRecordingProgressUpdate()
	{
		if (isLiveConnection.get())
		{
			return;
		}

		if (initialTimelineRead)
		{
			if (archiveLoadingProgressDialog == null)
			{
				if (timeline2dCanvas.mainView != null)
				{
					boolean isTimelineRead = false;
					if (CacheStats.getInstance().getRecordingDir() != null)
					{
						long totalNumRecordsToRead = utils.stats.CacheStats.getInstance().numberRecords();
						isTimelineRead = ReadGroupData.isTimelineCacheInitialLoad(totalNumRecordsToRead);
					}
					if (isTimelineRead)
					{
						if (archiveLoadingProgressDialog == null)
						{
							archiveLoadingProgressDialog = new TLCacheArchiveLoadingProgressDialog();
						}
					}
					else
					{
						DataStreamView dataStreamView = timeline2dCanvas.mainView.getRoFileSource().getClDataStreamView();
						if(dataStreamView != null)
						{
							if (archiveLoadingProgressDialog == null)
							{
								archiveLoadingProgressDialog = new DSViewArchiveLoadingProgressDialog(dataStreamView);
							}
						}
					}
				}
			}

			if (archiveLoadingProgressDialog != null)
			{
				if (!archiveLoadingProgressDialog.isShowing())
				{
					archiveLoadingProgressDialog.show();
					mainChart2dCanvas.setHideCanvas(true);
				}
			}
		}
		else
		{
			if (archiveLoadingProgressDialog != null)
			{
				if (archiveLoadingProgressDialog.isShowing())
				{
					archiveLoadingProgressDialog.hide();
					archiveLoadingProgressDialog = null;
					mainChart2dCanvas.setHideCanvas(false);
					toggleChartCenterLabel(false, "");
				}
			}
		}
	}

	/**
	 * Sends one main chart read when allowed: not during closeViews, with a channel list, when the
	 * main view may read, has data, a read is required and the minimum delay has passed. The
	 * required flags are cleared before the request is sent, so changes made while it is in flight
	 * ask for the next read.
	 */
	private void refreshMainData(boolean dataReadRequired)
	{
		if (closeViewsInProgress)
		{
			return;
		}

		if (getDeviceChannelsRef() == null)
		{
			return;//exit if no data available
		}

		if (this.mainViewHelper.isArchiveReady || (this.mainViewHelper.isFree && this.timelineViewHelper.isFree))
		{
			final double dataAreaWidth = this.mainChart2dCanvas.getDataAreaWidth();
			if(!this.mainChart2dCanvas.mainView.isHasData())
			{
				return;
			}

			if (!dataReadRequired)
			{
				return;
			}
			long currentTimeMillis = System.currentTimeMillis();

			if (this.lastMainChartReadTriggerTime != null)
			{
				if ((currentTimeMillis - this.lastMainChartReadTriggerTime) < this.mainChartReadMinDelayMs.get())
				{
					return;
				}
			}

			this.mainChartLocationUpdateRequired.set(false);
			this.mainChartMaxExtentUpdateRequired.set(false);
			this.forceMainChartReread.set(false);

			//and set the required record number
			long samplePeriodNS;
			StreamSource streamSource = this.getStreamSource();
			// The sample period comes from a valid stream source, else from the main chart's axis
			// list.
			if (streamSource.isValid())
			{
				samplePeriodNS = streamSource.getSamplePeriod_nS();
			}
			else
			{
				samplePeriodNS = this.mainChart2dCanvas.yAxisList.getTimePerCount_nS();
			}

			final WindowLocation windowLocation = this.mainChartWindowLocationManager.getCurrentWindowLocation();

			// Window times are clamped at zero and turned into record numbers, rounding the start
			// down and the end up so the request covers the whole window: with a 100,000 ns
			// period, 1,250,000 to 2,030,000 ns gives records 12 to 21.
			final long startTimeNanos = Math.max(0, windowLocation.getStartTime().toNanos());
			final long startRecNo = Math.round(Math.floor((double) startTimeNanos / samplePeriodNS));
			final long endTimeNanos = Math.max(0, windowLocation.getEndTime().toNanos());
			final long endRecNo = Math.round(Math.ceil((double) endTimeNanos / samplePeriodNS));
			this.mainChartUIStats.nextWindowDuration(windowLocation.getDuration().toNanos());

			// The zoom factor is records per pixel, e.g. 900 records over 900 pixels gives 1; it
			// stays 1 when the maximum extent is zero.
			double windowZoomFactor = 1;

			//if view extent is not zero, try to optimise data request
			if (!this.mainChartWindowLocationManager.getMaximumExtent().equals(Duration.ZERO))
			{
				long recordCount = endRecNo - startRecNo;
				windowZoomFactor = recordCount / dataAreaWidth;
			}
			if (dataAreaWidth > 0)
			{
				// The view is marked filling and the progress indicator armed; the read thread
				// sets the view ready or free when the result arrives.
				this.mainChart2dCanvas.mainView.status.setFilling();
				this.mainChart2dCanvas.progressIndicator.armProgressIndicator(true);

				// Full statistics buffers, one per channel, are reallocated only when the channel
				// count changes and are cleared before every request.
				if (this.mainBufferDataStats == null || this.mainBufferDataStats.length != getDeviceChannelsRef().size())
				{
					this.mainBufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull(getDeviceChannelsRef().size());
				}
				BufferDataStats.clearAll(this.mainBufferDataStats);   //clear before req
				//initialise request block with all the required values

				this.mainDataRRB.initialise(this.mainChartDataQ, (int) dataAreaWidth, windowZoomFactor, getDeviceChannelsRef(), startRecNo, endRecNo, this.mainBufferDataStats, startTimeNanos, endTimeNanos, this.mainChart2dCanvas.progressIndicator.getProgressPercentage_x100());
				DebugUtil.devDebugMsgln("(int)dataAreaWidth " + ((int) dataAreaWidth) + " windowZoomFactor = " + windowZoomFactor + " startRecNo= " + startRecNo);
				this.mainDataRRB.allowStretchToFill = false;            //no stretching for the main chart
				//and send it off
				this.mainChart2dCanvas.mainView.readData(this.mainDataRRB);
				// Records when this request was sent, for the minimum delay check in later frames.
				this.lastMainChartReadTriggerTime = System.currentTimeMillis();
				this.mainChartUIStats.incrementReadRequestCount();
			}
		}
	}

	/**
	 * Timeline counterpart of refreshMainData with the same gates, using min/max statistics
	 * buffers, a power-of-two zoom factor and stretch-to-fill.
	 */
	private void refreshTimelineData(boolean dataReadRequired, boolean streamInProgress)
	{
		if (closeViewsInProgress)
		{
			return;
		}

		if (getDeviceChannelsRef() == null)
		{
			return;
		}

		if (this.timelineViewHelper.isArchiveReady || (this.mainViewHelper.isFree && this.timelineViewHelper.isFree))
		{
			if(!this.timeline2dCanvas.mainView.isHasData())  //exit if no data available
			{
				return;
			}

			if (!dataReadRequired)
			{
				return;
			}

			long currentTimeMillis = System.currentTimeMillis();

			if (this.lastTimelineReadTriggerTime != null)
			{
				if ((currentTimeMillis - this.lastTimelineReadTriggerTime) < this.timelineReadMinDelayMs.get())
				{
					return;
				}
			}

			this.timelineLocationUpdateRequired.set(false);
			this.timelineMaxExtentUpdateRequired.set(false);
			this.forceTimelineReread.set(false);

			final WindowLocation windowLocation = this.timelineWindowLocationManager.getCurrentWindowLocation();

			long samplePeriodNS;
			StreamSource streamSource = getStreamSource();
			if (streamSource.isValid())
			{
				samplePeriodNS = streamSource.getSamplePeriod_nS();
			}
			else
			{
				samplePeriodNS = mainChart2dCanvas.yAxisList.getTimePerCount_nS();
			}

			final long startTimeNanos = Math.max(0, windowLocation.getStartTime().toNanos());
			final long startRecNo = Math.round(Math.floor((double) startTimeNanos / samplePeriodNS));
			final long endTimeNanos = Math.max(0, windowLocation.getEndTime().toNanos());
			final long endRecNo = Math.round(Math.ceil((double) endTimeNanos / samplePeriodNS));

			final double pointsInChart = this.timeline2dCanvas.getDataAreaWidth();
			double timelineZoomFactor = -1;

			//if view extent is not zero then try to optimise data request
			if (!this.timelineWindowLocationManager.getMaximumExtent().equals(Duration.ZERO))
			{
				long recordCount = endRecNo - startRecNo;
				// Records per pixel plus one, rounded up to a power of two: 10,000 records over
				// 800 pixels gives 12.5 + 1 = 13.5, log2 about 3.75, rounded up to 4, so 16. It
				// stays −1 when the maximum extent is zero.
				timelineZoomFactor = Math.pow(2D, Math.ceil(Math.log((recordCount / pointsInChart) + 1) / Math.log(2D)));
			}

			if (pointsInChart > 0)
			{
				this.timeline2dCanvas.mainView.status.setFilling();
				this.timeline2dCanvas.progressIndicator.armProgressIndicator(true);//set the progress indicator armed status

				//create source min max data only if it's required, then clear it
				if (this.timelineBufferDataStats == null || this.timelineBufferDataStats.length != getDeviceChannelsRef().size())
				{
					this.timelineBufferDataStats = BufferDataStats.makeArrayBufferDataStatsMinMax(getDeviceChannelsRef().size());
				}
				BufferDataStats.clearAll(this.timelineBufferDataStats);

				// While streaming with the timeline maximized, the request passes −1 for the zoom
				// factor and end record instead of the computed values; otherwise the computed
				// range is sent.
				final boolean fuzzyBehavior = (streamInProgress && this.timelineWindowLocationManager.getLocationMode() == TimeLocationMode.MAXIMIZED);
				if (fuzzyBehavior)
				{
					this.timelineRRB.initialise(this.timelineDataQ, (int) pointsInChart, -1.0, getDeviceChannelsRef(), startRecNo, -1L, this.timelineBufferDataStats, startTimeNanos, endTimeNanos, this.timeline2dCanvas.progressIndicator.getProgressPercentage_x100());
				}
				else
				{
					this.timelineRRB.initialise(this.timelineDataQ, (int) pointsInChart, timelineZoomFactor, getDeviceChannelsRef(), startRecNo, endRecNo, this.timelineBufferDataStats, startTimeNanos, endTimeNanos, this.timeline2dCanvas.progressIndicator.getProgressPercentage_x100());
				}
				this.timelineRRB.allowStretchToFill = true;//we want stretching here, timeline chart!
				//and send it off
				this.timeline2dCanvas.mainView.readData(this.timelineRRB);
				this.lastTimelineReadTriggerTime = System.currentTimeMillis();
				this.timelineChartUIStats.incrementReadRequestCount();
			}
		}
	}

	public ObjectProperty<Annotations> getAnnotationsObjectProperty()
	{
		return this.annotations_2;
	}

	public Annotations getAnnotations()
	{
		return this.annotations_2.get();
	}

	void setAnnotations(Annotations value)
	{
		this.annotations_2.set(value);
	}

	/**
	 * Clears the annotation markers first, then loads the archive's annotations from its base path
	 * with the source's sample period and links them to both charts, the globals and the auto
	 * annotator.
	 */
	private void loadAnnotations()
	{
		refreshAnnotationMarkers();
		Annotations annotationsFromFile = new Annotations(this.getStreamSource().getArchiveFileBasePath(), this.getStreamSource().getSamplePeriod_nS());
		annotationsFromFile.loadFromFile();
		this.setAnnotations(annotationsFromFile);
		linkAnnotations();
	}

	/**
	 * Does nothing without annotations; clearing here empties the in-memory set and leaves saved
	 * files alone, and a marker refresh is asked for only when clearMarkers is true.
	 */
	private void clearAnnotations(boolean clearMarkers)
	{
		if (this.getAnnotations() == null)
		{
			return;
		}
		if (mainChart2dCanvas != null)
		{
			mainChart2dCanvas.clearAnnotations();
		}
		if (timeline2dCanvas != null)
		{
			timeline2dCanvas.clearAnnotations();
		}
		this.getAnnotations().clear();
		this.setAnnotations(null);
		if (clearMarkers)
		{
			refreshAnnotationMarkers();
		}
	}

	/**
	 * Replaces any annotations with an empty set at the live recording's base path; runs on the FX
	 * thread when a stream reaches RUNNING.
	 */
	private void createAnnotations()
	{
		clearAnnotations(false);
		this.setAnnotations(new Annotations(this.getStreamSource().getLiveFileBasePath(), this.getStreamSource().getSamplePeriod_nS()));
		linkAnnotations();
	}

	/**
	 * Every holder of annotations gets the same object; a visible stats grid that still needs
	 * initialising is initialised with it now.
	 */
	private void linkAnnotations() {
		mainfxChart2dOptions.setAnnotations(getAnnotations());
		timelinefxChart2dOptions.setAnnotations(getAnnotations());
		Globals.annotations = getAnnotations();
		autoAnnotationManager.setAnnotations(getAnnotations());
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

	/**
	 * Writes the annotations to their file; nothing happens when none are loaded.
	 */
	private void saveAnnotations() {
		if (getAnnotations() == null) {
			return;
		}
		getAnnotations().saveToFile();
	}

	/**
	 * Creates the stats grid on first use, initialises it when it asks, using the properties from
	 * its first initialisation on later ones, and brings it to the front; selecting a record in
	 * the grid pans the main chart there.
	 */
	private void showStatsGridWindow() {
		if (getStatsGridWindow() == null) {
			mainfxChart2dOptions.statsGridController = createStatsGridWindow();
			try {
				Thread.sleep(3);
			} catch (InterruptedException e) {
				LOGGER.error("Interrupt in showStatsGridWindow", e);
			}
		}
		if (getStatsGridWindow().getNeedInitialise()) {
			if (savedStatsGridPropertiesRef == null) {
				mainfxChart2dOptions.statsGridController.init(getStreamSource(), getStatsGridProperties(), getStatsGridWindow(), false, getDeviceChannelsRef(), getAnnotations(),
						datasetStartRecNo, datasetPrevEndRecNo);
				savedStatsGridPropertiesRef = mainfxChart2dOptions.statsGridController.getProperties();
			} else {
				mainfxChart2dOptions.statsGridController.init(getStreamSource(), savedStatsGridPropertiesRef, getStatsGridWindow(), false, getDeviceChannelsRef(), getAnnotations(),
						datasetStartRecNo, datasetPrevEndRecNo);
			}
		}
		mainfxChart2dOptions.statsGridController.userSelectedRecordNumber.addListener((observable, oldValue, newValue) ->
				onStatsRecordSelected(observable, oldValue, newValue));
		mainfxChart2dOptions.statsGridController.show();
		mainfxChart2dOptions.statsGridController.toFront();
	}

	/**
	 * Prepares the stats grid without showing it, for exports: a newly initialised grid is hidden
	 * again, and record selections from it also pan the main chart.
	 */
	private void hiddenStatsGridWindow() {
		if (getStatsGridWindow() == null) {
			mainfxChart2dOptions.statsGridController = createStatsGridWindow();
		}
		if (getStatsGridWindow().getNeedInitialise()) {
			mainfxChart2dOptions.statsGridController.init(getStreamSource(), getStatsGridProperties(), getStatsGridWindow(), false, getDeviceChannelsRef(), getAnnotations(),
					datasetStartRecNo, datasetPrevEndRecNo);
			mainfxChart2dOptions.statsGridController.hide();
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			LOGGER.error("Interrupt in hiddenStatsGridWindow", e);
		}
		mainfxChart2dOptions.statsGridController.userSelectedRecordNumber.addListener((observable, oldValue, newValue) ->
				onHiddenStatsRecordSelected(observable, oldValue, newValue));
	}

	// Pans the main chart to the time of the given record number

	public void gotoRecNumber(long recordNumber) {
		// Pans to record number × the fastest group's sample period, e.g. record 5000 at 20,000 ns
		// goes to 100 ms.
		DeviceChannels channels = getDeviceChannelsRef();
		int fastestSampleTimeGIndex = channels.getFastestSampleTimeGroupIndex();
		long sampleTime_nS = channels.get(fastestSampleTimeGIndex).getSampleTime_nS();
		long toTime = recordNumber * sampleTime_nS;
		mainChartWindowLocationManager.panToTime(Duration.ofNanos(toTime));
	}

	private StatsGridController createStatsGridWindow() {
		setStatsGridWindow(new StatsGrid(Globals.primaryStage));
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

	/**
	 * Installs one event filter on the chart window for both key pressed and key released, so
	 * arrow, WASD and zoom keys reach it before any child control; only presses act.
	 */
	private void initKeyHandlers() {
		EventHandler<InputEvent> keyFilter = new EventHandler<InputEvent>() {
			// Determine if a control that should take priority over pan/zoom is focused
			private boolean isPriorityControl(Node focusedNode) {
				// Keys go to these controls instead of panning or zooming when one of them has
				// focus.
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
				Node focusedNode = scene.focusOwnerProperty().get();
				boolean priorityControl = isPriorityControl(focusedNode);
				// The event type name is compared so that the released events the filter also
				// receives are ignored.
				boolean keyPressed = event.getEventType().getName().equals("KEY_PRESSED");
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
								mainChartWindowLocationManager.panByFraction(ZoomAndPanConstants.PAN_FRACTION, PanDirection.UP);
							}
							if ((keyCode == KeyCode.DOWN || keyCode == KeyCode.S) && scaleManager.getScaleMode() == ScaleMode.FIT_TO_ALL_TIME_LIMITS) {
								// Pan down only available in "fit to all time limits" scale mode
								mainChartWindowLocationManager.panByFraction(ZoomAndPanConstants.PAN_FRACTION, PanDirection.DOWN);
							}
							if (keyCode == KeyCode.LEFT || keyCode == KeyCode.A) {
								mainChartWindowLocationManager.panByFraction(ZoomAndPanConstants.PAN_FRACTION, PanDirection.LEFT);
							}
							if (keyCode == KeyCode.RIGHT || keyCode == KeyCode.D) {
								mainChartWindowLocationManager.panByFraction(ZoomAndPanConstants.PAN_FRACTION, PanDirection.RIGHT);
							}
							// All navigation keys are consumed, including up and down in scale
							// modes where they do nothing.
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

	/**
	 * Plus, add and equals zoom in; minus and subtract zoom out. With Shift held the zoom is
	 * vertical, except in fit-to-local-limits mode where nothing changes; without Shift it is in
	 * time. The event is consumed in each case.
	 */
	public void handleZoomEvent(Event event, KeyCode keyCode) {
		final boolean zoomIn = (keyCode == KeyCode.PLUS
				|| keyCode == KeyCode.ADD
				|| keyCode == KeyCode.EQUALS);   // "=" has same the key "+" (with shift held)
		ZoomDirection direction = zoomIn ? ZoomDirection.IN : ZoomDirection.OUT;
		if (((KeyEvent)event).isShiftDown()) {
			// Zoom out/in vertically when Shift+/- pressed
			if (scaleManager.getScaleMode() != ScaleMode.FIT_TO_LOCAL_LIMITS) {
				final double zoomFraction = zoomIn ? ZoomAndPanConstants.MAIN_CHART_Y_INWARD_ZOOM_FRACTION : ZoomAndPanConstants.MAIN_CHART_Y_OUTWARD_ZOOM_FRACTION;
				mainChartWindowLocationManager.zoomByWindowFractionY(zoomFraction, direction);
			}
		} else {
			// Zoom out/in horizontally when Shift not held
			final double zoomFraction = zoomIn ? ZoomAndPanConstants.MAIN_CHART_TIME_INWARD_ZOOM_FRACTION : ZoomAndPanConstants.MAIN_CHART_TIME_OUTWARD_ZOOM_FRACTION;
			mainChartWindowLocationManager.zoomByWindowFractionTime(zoomFraction, direction);
		}
		event.consume();
	}

	/**
	 * When the timeline's resized flag goes false, onRereadBlockCleared lifts the reread blocks on
	 * both charts.
	 */
	private void initTimelineHandlers() {
		// React to the timeline canvas being resized
		timeline2dCanvas.hasResizedProperty.addListener((observable, oldValue, newValue) ->
				onRereadBlockCleared(observable, oldValue, newValue));
	}

	/**
	 * Stores a location as the canvas's last one only when it differs; hasMainChartLocationChanged
	 * also raises the read flag for it.
	 */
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

	/**
	 * A null last location counts as changed, so the first location seen asks for a read.
	 */
	private boolean hasMainChartLocationChanged(WindowLocation location) {
		boolean changed = false;
		if (mainChart2dCanvas != null) {
			WindowLocation lastLocation = mainChart2dCanvas.getLastLocation();
			if (lastLocation == null || !lastLocation.equals(location)) {
				changed = true;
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
				timelineLocationUpdateRequired.set(true);
			}
		}
		return changed;
	}

	/**
	 * Moves the timeline's drag navigation box over the main chart's window: x from its start and
	 * end times, y from its vertical bounds, or from the main chart's total bounds in
	 * fit-to-local-limits mode. Nothing moves while the user drags the highlight or while the
	 * timeline view is busy.
	 */
	private void repositionTimelineHighlight() {
		WindowLocation location = mainChartWindowLocationManager.getCurrentWindowLocation();

		if (timeline2dCanvas != null) {
			if (timeline2dCanvas.mainView != null) {
				if (timeline2dCanvas.mainView.status.isFree()) {
					EcnDragNavigation dragNavigationHighlight = timeline2dCanvas.getDragNavigationHighlight();
					if (!timelineHighlightRegion.isDragging()) {
						double startX = timeline2dCanvas.timeToX(location.getStartTime());
						double endX = timeline2dCanvas.timeToX(location.getEndTime());
						VerticalBounds bounds = (scaleManager.getScaleMode() == ScaleMode.FIT_TO_LOCAL_LIMITS)
								? mainChart2dCanvas.getTotalVerticalBounds()
								: location.getVerticalBounds();
						double[] coords = timeline2dCanvas.getYCoordsFromVerticalBounds(bounds);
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

	/**
	 * Saves colors to the trace color file, annotations and window properties, so a copy or export
	 * sees the current state; the save and export entry points below call it first.
	 */
	public void preSaveTidyUp() {
		saveColors(true);
		saveAnnotations();
		saveWindowProperties();
	}

	// Listen for changes of the update period and of the stream running state

	private void initCanvasRefreshRate() {
		// Changes of updateMinDelayPeriodSeconds reach the timer through onTimeIntervalChanged,
		// and stream start and stop switch the period through onHighRefreshChanged.
		updateMinDelayPeriodSeconds.addListener((ChangeListener) (observable, oldValue, newValue) ->
				onTimeIntervalChanged(observable, (Number) oldValue, (Number) newValue));
		isStreamRunningProperty.addListener((observable, oldValue, newValue) ->
				onHighRefreshChanged(observable, oldValue, newValue));
	}

	/**
	 * Saves the records under the main chart window; nothing is saved when the first source
	 * detail's range is not valid.
	 */
	@Override
	public void saveTimelineRangeAction() {
		preSaveTidyUp();
		SourceDetails[] sourceDetails = getSourceDetailsForEnclosedRange();
		if (sourceDetails[0].isRangeValid()) {
			saveRange(timeline2dCanvas.mainView, sourceDetails);
		}
	}

	@Override
	public void exportTimelineRangeAction() {
		preSaveTidyUp();
		SourceDetails[] sourceDetails = getSourceDetailsForEnclosedRange();
		if (sourceDetails[0].isRangeValid()) {
			exportRangeAsCSV(sourceDetails);
		}
	}

	/**
	 * Turns the main chart window into record numbers per source by dividing by each source's
	 * period, e.g. 1,005,000 ns at 10,000 ns gives record 100; sources with a negative last
	 * timestamp are empty and get −1 for both ends.
	 */
	private SourceDetails[] getSourceDetailsForEnclosedRange() {
		// Calculate time values on timeline
		WindowLocation location = mainChartWindowLocationManager.getCurrentWindowLocation();
		long startNanos = location.getStartTime().toNanos();
		long endNanos = location.getEndTime().toNanos();
		SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
		for (SourceDetails sd: sourceDetails) {
			if (sd.lastRecordTimeStamp >= 0) {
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
		// Opens the saved copy from its path with the extension removed; returns null when the
		// user cancelled or the save was refused.
		preSaveTidyUp();
		SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();
		String savedFilePath  = saveRange(timeline2dCanvas.mainView, sourceDetails);
		if (savedFilePath == null)
			return null;
		String recDir = Utilities.filenameNoExtension(savedFilePath);
		Archive.openRecording( recDir,null);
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

	/**
	 * Exports the full extent with the given options; runAsSync makes the call wait until the save
	 * progress display has finished.
	 */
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
		hiddenStatsGridWindow();
		mainfxChart2dOptions.statsGridController.exportStatsGridToCSV(fileName);
	}

	private void showSaveStatus(SaveDataStruct saveDataStruct, SaveAsProgressDialog.ExportType exportType) {
		showSaveStatusDialog = new SaveAsProgressDialog(Globals.primaryStage, saveDataStruct, exportType);
		showSaveStatusDialog.show();
	}

	/**
	 * Asks for a file, then copies each indexed file set into a new directory named after the file
	 * without its extension, e.g. /data/run.qps gives /data/run. An existing directory or one that
	 * cannot be made gives an error alert and null; a cancelled dialog also gives null.
	 */
	@Override
	public String saveRange(StreamSourceView sourceView, SourceDetails[] sourceDetails) {
		LOGGER.debug("saveRange initiated.");
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("QPS Recording",
				"*qps");
		fileChooser.getExtensionFilters().add(extFilter);
		UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();
		// The chooser starts in the last used directory when it still exists, or in its parent
		// when that directory holds recordings itself.
		if ((userProperties.getPreviousUserDirectory() != null)
				&& (!userProperties.getPreviousUserDirectory().isEmpty())) {
			LOGGER.debug("Setting initial directory from: {}", userProperties.getPreviousUserDirectory());
			// Validate our restored value.
			File prevUserDir = new File(userProperties.getPreviousUserDirectory());
			if (prevUserDir.exists()) {
				File[] childIdFiles = prevUserDir
						.listFiles((dir, name) -> name.toLowerCase().endsWith("qps"));
				if ((childIdFiles != null) && (childIdFiles.length > 0)) {
					// The directory holds recordings, so start the chooser at its parent.
					prevUserDir = prevUserDir.getParentFile();
				}
				fileChooser.initialDirectoryProperty().set(prevUserDir);
			}
		}
		LOGGER.debug("Opening Save Dialog...");
		File selectedFileName = fileChooser.showSaveDialog(Globals.primaryStage);
		if (selectedFileName == null) {
			LOGGER.debug("Save Dialog returned null (User cancelled).");
			return null;
		}
		LOGGER.debug("File selected: {}", selectedFileName.getAbsolutePath());

	    FileChooser.ExtensionFilter selectedFilter = fileChooser.getSelectedExtensionFilter();
	    LOGGER.debug("Selected Extension Filter: {}", (selectedFilter != null ? selectedFilter.getDescription() : "NULL"));
	    
		// The extension is added only when the recording filter was the selected one.
		String selectedExt = selectedFilter != null ? selectedFilter.getDescription() : "";
		if ((selectedExt.equals(extFilter.getDescription())) && !selectedFileName.getName().endsWith(".qps")) {
		    // If not ending with the correct extension then add it.
			LOGGER.debug("Detected missing extension, appending .{}", "qps");
			selectedFileName = new File(selectedFileName.getParent(), selectedFileName.getName() + ".qps");
			LOGGER.debug("Updated selectedFileName: {}", selectedFileName.getAbsolutePath());
		}
		String dstRecordingName = selectedFileName.getName();
		LOGGER.debug("dstRecordingName: {}", dstRecordingName);
		String parentPath = selectedFileName.getParent();
		LOGGER.debug("Parent folder path: {}", parentPath);
		File targetDir = new File(parentPath + AppConfigManager.fileSeparator + dstRecordingName.substring(0, dstRecordingName.length() - "qps".length() - 1));
		LOGGER.debug("Calculated targetDir: {}", targetDir.getAbsolutePath());

		if (!targetDir.exists()) {
			LOGGER.debug("Target directory does not exist, attempting to create.");
			if (targetDir.mkdirs()) {
				LOGGER.debug("Directory created successfully.");
				// One save structure per indexed file set, each with the source detail at the same
				// index; saveRangeAs does the copying and the chosen path is remembered
				// afterwards.
				int nFileSets = 1;
				SaveDataStructList saveDataStructList = new SaveDataStructList();

				// Ensure sourceView object exists and is configured appropriately.
				if ((sourceView != null) && (sourceView.getRoFileSource() != null)) {
					nFileSets = sourceView.getRoFileSource().fileSet.indexedFileSets.size();
					LOGGER.debug("Number of file sets to save: {}", nFileSets);
					
					for (int i = 0; i < nFileSets; i++) {
						SaveDataStruct sds;
						sds = new SaveDataStruct(sourceDetails[i], targetDir, dstRecordingName, getAnnotations());
						saveDataStructList.addSaveDataStruct(sds);
					}

					LOGGER.debug("Calling sourceView.saveRangeAs...");
					sourceView.saveRangeAs(saveDataStructList);
					LOGGER.debug("Updating previous user directory property.");
					userProperties.setPreviousUserDirectory(selectedFileName.getAbsolutePath());
				} else {
					LOGGER.error("Save failed: sourceView or roFileSource is null.");
				}
			} else {
				LOGGER.error("Failed to create directory: {}", targetDir.getAbsolutePath());
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("Save Error");
				alert.setHeaderText("");
				alert.setContentText("Unable to create the save directory.");
				alert.showAndWait();
				return null;
			}
		} else {
			LOGGER.warn("Target directory already exists: {}", targetDir.getAbsolutePath());
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Save Error");
			alert.setHeaderText("");
			alert.setContentText("An archive by that name already exists.");
			alert.showAndWait();
			return null;
		}

		if (selectedFileName == null) {
			LOGGER.error("CRITICAL: selectedFileName is NULL at final return statement.");
		} else {
			LOGGER.debug("saveRange finishing. Returning path: {}", selectedFileName.getAbsolutePath());
		}
		return selectedFileName.getAbsolutePath();
	}

	/**
	 * Longest range in lines, last − first + 1: records 100 to 199 give 100. An empty channel's −1
	 * to −1 counts as 1, and an empty array gives Long.MIN_VALUE.
	 */
	private long getMaxCSVLineCount(SourceDetails[] sourceDetails) {
		long retVal = Long.MIN_VALUE;
		for (SourceDetails sd : sourceDetails) {
			long lineCount = sd.lastRecordNumber - sd.firstRecordNumber + 1;
			if (retVal < lineCount) {
				retVal = lineCount;
			}
		}
		return retVal;
	}

	/**
	 * Shows the CSV options dialog with the line count filled in and exports unless the user
	 * cancelled; the export does not wait for the save display to finish.
	 */
	@Override
	public void exportRangeAsCSV(SourceDetails[] sourceDetails) {
		CSVOptions csvOptions = new CSVOptions();
		csvOptions.dataSetLines = getMaxCSVLineCount(sourceDetails);
		CSVSave csvs = new CSVSave(Globals.primaryStage, csvOptions, CSVSave.ExportType.TRACE, true, false);
		// Launch the dialog.
		csvs.show();
		// Return if we were canceled.
		if (csvOptions.canceled) {
			return;
		}
		exportRangeAsCSV(csvOptions, sourceDetails, false);
	}

	/**
	 * Exports the (previously selected) range to the CSV file using the supplied options.
	 * @param csvOptions
	 * @param sourceDetails
	 * @param runAsSync
	 * @return A non-null String indicating a problem otherwise "OK"
	 */

	private String exportRangeAsCSV(CSVOptions csvOptions, SourceDetails[] sourceDetails, boolean runAsSync) {
		csvOptions.dataSetLines = getMaxCSVLineCount(sourceDetails);
		return saveToCSV(csvOptions, sourceDetails, runAsSync);
	}

	/**
	 * Only one CSV save runs at a time; a second call returns a message instead. Exports into a
	 * directory named after the file, all channels or the selection as the options say, then
	 * starts the progress timer; with runAsSync it waits in 50 ms steps until the completion
	 * listener has dropped that timer. Any exception gives the error string, and the in-progress
	 * flag is cleared either way.
	 */
	private String saveToCSV(CSVOptions csvOptions, SourceDetails[] sourceDetails, boolean runAsSync) {
		File selectedFile = csvOptions.csvFile;
		boolean saveError = false;
		if (!csvSaveInProgress.compareAndSet(false, true)) {
			return "Cannot save while another save is in progress";
		}
		try {
			if (selectedFile != null) {
				String dstRecordingName = selectedFile.getName();
				String directoryName = "";
				// Create the sub folder where we shall put the csv files
				// Don't show the extension name for directories.
				int extPos = dstRecordingName.lastIndexOf(".");
				// extPos > 0 keeps a name that starts with a dot whole: ".csv" stays ".csv" while
				// "trace.csv" gives "trace".
				if (extPos > 0) {
					directoryName = dstRecordingName.substring(0, extPos);
				} else {
					directoryName = dstRecordingName;
				}
				File targetDir = new File(selectedFile.getParent() + AppConfigManager.fileSeparator + directoryName);
				SaveDataStruct saveDataStruct = new SaveDataStruct(sourceDetails, targetDir, dstRecordingName, getDeviceChannelsRef(), getAnnotations());
				saveDataStruct.linesPerFile = csvOptions.linesPerFile; // Max lines per file
				saveDataStruct.useOneFile = csvOptions.forceOneFile;
				initUIFeedback(saveDataStruct);
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						showSaveStatus(saveDataStruct, SaveAsProgressDialog.ExportType.CSV_FILE);
					}
				});
				// The export reads through a new view of its own from record 0 rather than through
				// the charts' views.
				StreamSourceView dataView = getStreamSource().createView(0);
				DataCSVExporter exporter;
				if (csvOptions.isExportingAllChannels()) {
					exporter = new DataCSVAllExporter(dataView, saveDataStruct, csvOptions);
				} else {
					exporter = new DataCSVSelectionExporter(dataView, saveDataStruct, csvOptions);
				}
				exporter.export();
				// Let all on-screen feedback get completed before returning.
				if (saveAsAnimationTimer != null) {
					saveAsAnimationTimer.start();
					if (runAsSync) {
						while (saveAsAnimationTimer != null) {
							Thread.sleep(50);
						}
					}
				}
			}
		} catch (Exception e) {
			saveError = true;
		}
		csvSaveInProgress.set(false);
		if (saveError) {
			return "Error During Save";
		}
		return "OK";
	}

	private void initUIFeedback(SaveDataStructList saveDataStructList) {
		StringProperty currentDestFileNameProperty = saveDataStructList.getCurrentDestFileNameProperty();
		BooleanProperty completeProperty = saveDataStructList.getCompleteProperty();
		initUIFeedback(currentDestFileNameProperty, completeProperty, saveDataStructList.fileCopyPercent, saveDataStructList.fileCount, saveDataStructList.numberOfFiles);
	}

	@Deprecated
	private void initUIFeedback(SaveDataStruct saveDataStruct) {
		StringProperty currentDestFileNameProperty = saveDataStruct.currentDestFileName;
		BooleanProperty completeProperty = saveDataStruct.complete;
		// linkAtomics runs before the linked counters are handed to the progress timer.
		saveDataStruct.linkAtomics();
		initUIFeedback(currentDestFileNameProperty, completeProperty, saveDataStruct.linkedFileCopyPercent, saveDataStruct.linkedFileCount, saveDataStruct.linkedNumberOfFiles);
	}

	/**
	 * Listens for the current file name and for completion, and builds a timer that every half
	 * second copies the copy percentage and file counts into the progress dialog; saveToCSV starts
	 * it and onCsvSaveInProgressChanged stops and drops it.
	 */
	private void initUIFeedback(StringProperty currentDestFileNameProperty, BooleanProperty completeProperty, AtomicInteger fileCopyPercent, AtomicInteger fileCount, AtomicInteger numberOfFilesValue) {
		currentDestFileNameProperty.addListener((observable, oldValue, newValue) -> onLastFileNameChanged(observable, oldValue, newValue));
		completeProperty.addListener((observable, oldValue, newValue) -> onCsvSaveInProgressChanged(observable, oldValue, newValue));
		saveAsAnimationTimer = new QAnimationTimer(0.5) {
			@Override
			public void handleUpdate(long nowNS) {
				// Periodically push the current progress counters to the status dialog.
				if (showSaveStatusDialog != null) {
					showSaveStatusDialog.setCurrentFilePercentage(fileCopyPercent.get());
					csvSaveInProgress2.set(true);
					showSaveStatusDialog.setFileProgress(fileCount.get(), numberOfFilesValue.get());
				}
			}
		};
	}

	/**
	 * Initializes the timeline that periodically polls the free disk space.
	 */

	private void initDiskSpaceDisplay() {
		// Ticks every 2000 ms for as long as the timeline plays; each tick calls
		// onDiskSpaceButton, which updates the disk space display.
		Timeline diskSpacePoll = new Timeline();
		diskSpacePoll.setCycleCount(Timeline.INDEFINITE);
		diskSpacePoll.setAutoReverse(false);
		KeyFrame kFrame = new KeyFrame(
			javafx.util.Duration.millis(2000),
			event -> onDiskSpaceButton(event),
			new KeyValue[0]
		);
		diskSpacePoll.getKeyFrames().add(kFrame);
		diskSpacePoll.play();
	}

	/**
	 * Causes the available disk space to be polled by AvailableDiskSpace and displayed to the user also.
	 */

	private void displayFreeDiskSpace() {
		availableDiskSpace.update();
	}

	/**
	 * A command-line request uses its own file path, or the given path when it has none, with the
	 * stored parameters; otherwise the snapshot covers the user's selection.
	 */
	private void takeSnapshot(String fullArchivePath, boolean userFileName) {
		if (wantComandLineSnapshot) { // If automated snapshot
			if (wantComandLineSnapshot_filePath == null) {
				snapshot.takeSnapshot(fullArchivePath, userFileName, wantComandLineSnapshot_params);
			} else {
				snapshot.takeSnapshot(wantComandLineSnapshot_filePath, userFileName, wantComandLineSnapshot_params);
			}
		} else {
			snapshot.takeSnapshotFromSelection(fullArchivePath, userFileName);
		}
	}

	/**
	 * Initialize controls parts of user interface
	 */

	private void initControls() {
		// Builds the toolbar in order: connection button, hover highlight, snapshot, zoom, disk
		// space, messages, connection monitor, recording directory, timeline scale controls,
		// stream toggle, save and stats grid buttons.
		boolean connectionStatus = Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice() != null;
		updateConnectionInfoButton(connectionStatus);

		Image highlightImage = new Image(this.getClass().getResource("/application/icons/highlight_24dp_000000.png").toExternalForm(), 28, 20, true, true);
		ImageView highlightImageView = new ImageView(highlightImage);
		hoverHighlightButton.setGraphic(highlightImageView);
		hoverHighlightButton.setTooltip(new QTooltip("Toggle whether hovering the mouse over a channel or group name in a tab should cause the corresponding chart lines to be highlighted"));
		hoverHighlightButton.selectedProperty().bindBidirectional(hoverHighlight);

		btnSnapshot.setOnAction((ActionEvent event) -> onSnapshotButton(event));
		btnSnapshot.setTooltip(new QTooltip("Save Snapshot"));
		// The zoom control reads the window duration through the supplier and sets it through the
		// consumer, which also remembers it for the Full button.
		zoomControl = new ZoomControl(
				() -> mainChartWindowLocationManager.getCurrentWindowLocation().getDuration(),
				duration -> {
					mainChartWindowLocationManager.changeWindowDuration(duration, true, true);
					lastWindowDuration = duration;
				}
		);
		mainChartWindowLocationManager.addWindowLocationListener(location ->
			zoomControl.refreshCurrentValue(location));
		zoomControlContainer.getChildren().add(zoomControl.getPane());
		availableDiskSpace = new AvailableDiskSpace(this, isStreamRunningProperty, toolbarFreeDiskSpaceIndicatorContainer);
		UserMessageIndicatorButton userMessageIndicatorButton = UserMessageIndicatorButton.createInstance();
		toolbarMessageIndicatorContainer.getChildren().add(userMessageIndicatorButton.getNode());
		toolbarRemoteConnectionIndicatorContainer.setAlignment(Pos.CENTER_LEFT);
		connectionMonitorLabel = new ConnectionMonitorLabel(true, null);
		toolbarRemoteConnectionIndicatorContainer.getChildren().add(connectionMonitorLabel.getNode());
		RecordingDirControl.getInstance().initialise(toolbarRecordingDirContainer);
		timelineControls = new TimelineControls();
		scaleControlContainer.getChildren().add(timelineControls.getContent());
		// Full restores maximized vertical bounds, the last chosen duration (200 ms by default)
		// and a maximized timeline.
		timelineControls.setOnFullButtonClicked(() -> {
			mainChartWindowLocationManager.setWindowVerticalBounds(VerticalBounds.MAXIMIZED_BOUNDS);
			Duration intendedDuration = lastWindowDuration != null ? lastWindowDuration : calculateDefaultWindowDuration();
			mainChartWindowLocationManager.changeWindowDuration(intendedDuration, true, true);
			timelineWindowLocationManager.setMaximized();
		});
		// Turning auto scroll off fixes the main chart where it is; turning it on rolls to the
		// latest data with maximized bounds and a maximized timeline. The toggle follows the
		// location mode and shows as on only in rolling-latest mode.
		timelineControls.setOnAutoScrollToggle(param -> {
			boolean paused = !param;
			if (paused) {
				mainChartWindowLocationManager.setFixedLocation();
			} else {
				mainChartWindowLocationManager.setRollingMode();
				mainChartWindowLocationManager.setWindowVerticalBounds(VerticalBounds.MAXIMIZED_BOUNDS);
				timelineWindowLocationManager.setMaximized();
			}
		});
		timelineControls.setAutoScrollEnabled(mainChartWindowLocationManager.getLocationMode() == TimeLocationMode.ROLLING_LATEST);
		mainChartWindowLocationManager.addLocationModeListener(mode -> timelineControls.setAutoScrollEnabled(mode == TimeLocationMode.ROLLING_LATEST));

		// Stream toggle requests made through the shared stream properties come through
		// onToggleStreaming.
		Globals.STREAM_CONTROL_PROPERTIES.setOnToggleStream(this :: onToggleStreaming);
		streamToggleButton = new StreamToggleButton(streamControlProperties);
		hboxStreamingControls.getChildren().add(streamToggleButton.getNode());
		btnSaveAs.setOnAction((ActionEvent event) -> onSaveAllDataButton(event));
		btnSaveAs.setTooltip(new QTooltip("Save Copy..."));
		btnStatsWindow.setOnAction((ActionEvent event) -> onStatsGridButton(event));
		btnStatsWindow.setTooltip(new QTooltip("Show Stats Grid"));
		// The stats button is disabled exactly when the stats grid menu item is.
		BooleanProperty statsGridDisableProperty = Globals.mnuStatsGridWin.disableProperty();
		btnStatsWindow.setDisable(statsGridDisableProperty.get());
		btnStatsWindow.disableProperty().bind(statsGridDisableProperty);
	}

	public void onToggleStreaming(boolean userInteractionExpected, boolean start) {
		// On start the recording name comes from a pending scripted path, or is empty.
		if (start) {
			if (streamControlProperties.hasNextScriptRecordingPath()) {
				recordingName = streamControlProperties.getScriptRecordingName();
			} else {
				recordingName = "";
			}
			startStream(userInteractionExpected);
		} else {
			if (streamControlProperties.hasNextScriptRecordingPath()) {
				// Clear the scripted path so it is not reused on the next start
				streamControlProperties.clearScriptedRecordingPath();
			}
			stopStream();
		}
	}

	/**
	 * Validates that the stream can be started
	 *
	 * @return true, if successful
	 */

	private boolean validateStream() {
		// Refuses to start when the device configuration has no enabled channels, and tells the
		// user why.
		DeviceConfiguration deviceConfiguration = Globals.qpsMainController.getDevice().getDeviceConfiguration();
		int enabledDeviceChannelCount = deviceConfiguration.getEnabledDeviceChannelCount(false);
		if (enabledDeviceChannelCount == 0) {
			UserMessageDialog.showError("Start Stream Error", "No channels are enabled for recording. Please enable at least one channel in the \"Channel Record Enable\" tab before starting the stream.");
			return false;
		}
		return true;
	}

	/**
	 * Live: the connection type is the text before the first colon of the connected device string,
	 * e.g. "ABC:1234" gives "ABC"; "USB" gets the USB icon and anything else the network icon.
	 * With no connected device the button is hidden. At rest the button opens the recording
	 * properties.
	 */
	private void updateConnectionInfoButton(boolean live) {
		if (live) {
			String conType;
			Image infoButtonImage;
			String connectedDevice = Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice();
			if (connectedDevice != null) {
				conType = connectedDevice.substring(0,connectedDevice.indexOf(":"));
				if(conType.equals("USB")) {
					infoButtonImage = new Image(this.getClass().getResource("/application/icons/usb-icon.png").toExternalForm(), 28, 20, true, true);
				}else {
					infoButtonImage = new Image(this.getClass().getResource("/application/icons/lan-icon.png").toExternalForm(), 28, 20, true, true);
				}
				btnConnectionType.setOnAction((ActionEvent event) -> showDeviceProperties(event));
				btnConnectionType.setTooltip(new QTooltip("Device Connected Over: " + conType));
				ImageView view = new ImageView(infoButtonImage);
				btnConnectionType.setGraphic(view);
				btnConnectionType.setVisible(true);
			} else {
				btnConnectionType.setVisible(false);
			}
		}else {
			Image infoButtonImage = new Image(this.getClass().getResource("/application/icons/quick_reference_24dp_000000_FILL0_wght400_GRAD0_opsz24.png").toExternalForm(), 28, 20, true, true);
			btnConnectionType.setOnAction( (ActionEvent event) -> showRecordingProperties(event));
			btnConnectionType.setTooltip(new QTooltip("Recording Properties"));
			ImageView view = new ImageView(infoButtonImage);
			btnConnectionType.setGraphic(view);
			btnConnectionType.setVisible(true);
		}

	}

	/**
	 * Default main chart window width, used when no duration was chosen and for centring a
	 * recording at rest without stored window times.
	 */
	private static final Duration DEFAULT_WINDOW_DURATION = Duration.ofMillis(200); //200ms

	/** Runs the display update now, as the timer does, unless the window's threads are closed. */
	private void updateDisplayNow() {
		// Posts one frame to the FX thread at once instead of waiting for the timer; skipped once
		// closeThreads has set terminatePoll.
		Platform.runLater(() -> {
			if (!terminatePoll) {
				displayUpdateTimer.handleUpdate(System.nanoTime());
			}
		});
	}

	/**
	 * Consumer of main chart read results: takes each from mainChartDataQ, installs it in the main
	 * view, maps it and marks the view ready. A result without data sets the view free (no data
	 * for range) or ready (dummy data); any other empty result ends the thread, which shutdown
	 * relies on.
	 */
	private void createMainChartDataReadTask() {
		mainChartDataReadTask = new Thread(() -> {
			boolean terminateThread = false;

			while (!terminateThread) {
				try {
					GroupedSourceDataBufferLists groupedDataBufferList = mainChartDataQ.take();

					if (groupedDataBufferList.get(0) != null && !groupedDataBufferList.get(0).bufferList.isEmpty()) {
						mainChart2dCanvas.mainView.setDataBufferList(groupedDataBufferList);
						mainChart2dCanvas.createMappedData();
						mainChart2dCanvas.mainView.status.setReady();
					} else {
						if (groupedDataBufferList.errorCode == SourceDataBufferListErrorCode.NoDataForRange) {
							//reset the canvas status to free, we are "ready for data"
							mainChart2dCanvas.mainView.status.setFree();
						} else if (groupedDataBufferList.errorCode == SourceDataBufferListErrorCode.DummyData) {
							//reset the canvas status to READY, we are "ready to be removed"
							mainChart2dCanvas.mainView.status.setReady();
						} else {
							//no data and no known error code: time to shutdown
							terminateThread = true;
						}
					}
					// Cleared after every dequeued item, whichever branch ran, so a draw blocked
					// while waiting for a re-read is released even when the read produced no data,
					// and drawn at once (a recording at rest updates only every few seconds).
					if (blockMainChartDataDrawUntilReread.getAndSet(false)) {
						updateDisplayNow();
					}

				} catch (InterruptedException e) {
					LOGGER.error("Interrupt in mainChartDataReadTask", e);
				}
			}

		}, "CDataRead-" + (threadNumber++));

		mainChartDataReadTask.start();
	}

	/**
	 * Timeline counterpart; a result with data also sets the dataset start, end and previous-end
	 * record numbers from its first list before it is installed.
	 */
	private void createTimelineDataReadTask() {
		timelineDataReadTask = new Thread(() -> {

			boolean terminateThread = false;

			while (!terminateThread) {
				try {
					GroupedSourceDataBufferLists groupedDataBufferList = timelineDataQ.take();

					if (groupedDataBufferList.get(0) != null && !groupedDataBufferList.get(0).bufferList.isEmpty()) {
						//we have data, all good
						//set the position of the data set properties

						datasetStartRecNo.set(groupedDataBufferList.get(0).datasetStartRecNo);

						datasetEndRecNo.set(groupedDataBufferList.get(0).datasetFinalRecNo);

						datasetPrevEndRecNo.set(groupedDataBufferList.get(0).datasetFinalRecNo - 1);

						timeline2dCanvas.mainView.setDataBufferList(groupedDataBufferList);
						timeline2dCanvas.createMappedData();
						timeline2dCanvas.mainView.status.setReady();
					} else {

						if (groupedDataBufferList.errorCode == SourceDataBufferListErrorCode.NoDataForRange) {
							//reset the canvas status to free, we are "ready for data"
							timeline2dCanvas.mainView.status.setFree();
						} else if (groupedDataBufferList.errorCode == SourceDataBufferListErrorCode.DummyData) {
							//reset the canvas status to READY, we are "ready to be removed"
							timeline2dCanvas.mainView.status.setReady();
						} else {
							//no data and no known error code: time to shutdown
							terminateThread = true;
						}
					}
					// Cleared after every dequeued item, whichever branch ran, so a timeline draw
					// blocked while waiting for a re-read is released even when the read produced
					// no data or the thread is about to stop, and drawn at once.
					if (blockTimelineDataDrawUntilReread.getAndSet(false)) {
						updateDisplayNow();
					}

				} catch (InterruptedException e) {
					LOGGER.error("Interrupt in timelineDataReadTask", e);
				}

			}
		}, "TDataRead-" + (threadNumber++));

		timelineDataReadTask.start();
	}

	/**
	 * Every 15 ms checks pollDoStartStream and, when set, does the stream start off the FX thread:
	 * device polling off, stream data cleared, views closed, then the stream initiated with the
	 * next recording root, name, channels, record mode and power channel options. Polling comes
	 * back on at STOPPED; a failed initiation resets the save button.
	 */
	private void createDataPoll() {
		dataPollThread = new Thread(() -> {
			pollRunning = true;

			while (!terminatePoll) {
				try {
					Thread.sleep(15);
					StreamSource streamSource = getStreamSource();
					if (streamSource != null) {
						if (pollDoStartStream) {
							pollDoStartStream = false;

							//disable polling while we get set up
							setPollEnabled(false);

							streamSource.clearStreamData();

							closeViews();

							//which type of streaming - preview or persistent
							StreamRecordModes streamMode = userRecording ? StreamRecordModes.PERSISTENTSTREAM : StreamRecordModes.PREVIEWSTREAM;

							RecordingTabPane recordingTabPane = tabManager.recordingTabPane();
							RecordEnableControl recordEnableControl = recordingTabPane.getRecordEnableControl();
							PowerRecordChannelOptions powerRecordChannelOptions = recordEnableControl.getPowerRecordChannelOptions();

							// An overriding stream delegate from the device is installed on the
							// source before the device is told the stream starts.
							if (virtualDevice.hasOverridingStreamDelegate()) {
								streamSource.setOverridingStreamDelegate(virtualDevice.getOverridingStreamDelegate());
							}

							virtualDevice.onStreamStart(getDeviceChannelsRef());

							boolean initiated = streamSource.initiateStream(ConfigManager.getInstance().getUserConfigManager().getNextRecordingRootPath(), recordingName, getDeviceChannelsRef(), streamMode, powerRecordChannelOptions);

							if (!initiated) {
								resetStreamUI();
							}
						}
					}
				} catch (InterruptedException e) {
					LOGGER.error("Interrupt in data poll", e);
				}
			}
			pollRunning = false;

		}, "ChartPoll-" + (threadNumber++));

		dataPollThread.start();
	}

	/**
	 * Saves colors (without the trace color file), annotations and window properties before the
	 * views close, since those saves read the current window and cursors; the flag blocks new
	 * reads while the views close and is cleared even on failure.
	 */
	public void closeViews() {
		//save any annotations and window properties
		saveColors(false);
		saveAnnotations();
		saveWindowProperties();
		//clear does not itself clear persistent annotations
		clearAnnotations(false);

		closeViewsInProgress = true;
		try {
			getStreamSource().shutdownAllViews();

			if (mainChart2dCanvas != null) {
				mainChart2dCanvas.clear();
			}
			if (timeline2dCanvas != null) {
				timeline2dCanvas.clear();
			}
		} finally {
			closeViewsInProgress = false;
		}
	}

	/**
	 * Sets terminatePoll, stops the display timer and waits for the poll thread to leave its loop;
	 * the read threads are stopped separately in shutdown.
	 */
	public void closeThreads() {
		terminatePoll = true;

		//close the display update timer
		if (displayUpdateTimer != null) {
			displayUpdateTimer.stop();
		}

		if (dataPollThread != null) {
			try {
				dataPollThread.join();
			} catch (InterruptedException e) {
				LOGGER.error("Interrupt in closeThreads", e);
			}
		}
	}

	private void attachStreamSourceEvents(StreamSource liveSource) {
		//attach a listener to stream state changes
		addStreamStateListener(liveSource);

		//attach thread start to any data availables
		addDataAvailableListener(liveSource, this);
	}

	private void addDataAvailableListener(StreamSource liveSource, StreamSource.OnDataAvailableEventListener listener) {
		liveSource.setDataAvailableEvent(listener);
	}

	/**
	 * State text changes go to streamStateStr and state changes to onStreamStateChanged, on
	 * whichever thread the source changes them.
	 */
	public void addStreamStateListener(StreamSource liveSource) {
		liveSource.getStreamStateStrProperty().addListener((observable, oldValue, newValue) ->
				onStreamStateStrChanged(observable, oldValue, newValue));

		liveSource.getStreamStateProperty().addListener((observable, oldValue, newValue) ->
				onStreamStateChanged(observable, oldValue, newValue));

	}

	/**
	 * Replaces both chart views with new views from record 0 sharing the fair read lock, shutting
	 * the old ones down first; called at HEADERREAD.
	 */
	private void createViews() {
		if (mainChart2dCanvas.mainView != null) {
			mainChart2dCanvas.mainView.shutdown();
		}

		if (timeline2dCanvas.mainView != null) {
			timeline2dCanvas.mainView.shutdown();
		}

		mainChart2dCanvas.mainView = getStreamSource().createView(0);
		mainChart2dCanvas.mainView.setReadLock(readLock);
		mainChart2dCanvas.mainView.setAllowSimultaneousReads(allowSimultaneousReads.get());

		//create the timeline canvas view, sharing the main chart's read lock

		timeline2dCanvas.mainView = getStreamSource().createView(0);
		mainChart2dCanvas.mainView.setViewOwner("MainChart");
		timeline2dCanvas.mainView.setViewOwner("Timeline");
		timeline2dCanvas.mainView.setReadLock(readLock);
		timeline2dCanvas.mainView.setAllowSimultaneousReads(allowSimultaneousReads.get());
		allowSimultaneousReads.addListener((observable, oldValue, newValue) ->
				onSimultaneousReadsChanged(observable, oldValue, newValue));

		configureMainChartReadMonitors();
		configureTimelineReadMonitors();
	}

	/**
	 * With performance controls shown, read times, bytes, rates and partial reads reported by the
	 * main view are moved to the FX thread and recorded in mainChartUIStats; without them nothing
	 * is hooked up.
	 */
	private void configureMainChartReadMonitors() {
		if (DebugUtil.isShowPerformanceControls()) {
			//hook up the read time consumers for main chart
			mainChart2dCanvas.mainView.setReadTimeConsumer(nextTime ->
					JavaFXUtilities.runOnFxThread(() -> {
						mainChartUIStats.getReadStat().next(nextTime);
						//increment performance counters
						mainChartUIStats.incrementCompletedReads();
					})
			);

			mainChart2dCanvas.mainView.setDiskBytesReadConsumer(nextReadCount ->
					JavaFXUtilities.runOnFxThread(() -> mainChartUIStats.getBytesReadStat().next(nextReadCount)));

			mainChart2dCanvas.mainView.setRateConsumer(nextRate ->
					JavaFXUtilities.runOnFxThread(() -> mainChartUIStats.getReadRateStat().next(nextRate)));

			mainChart2dCanvas.mainView.setPartialReadsConsumer(partialRead -> {
				if (partialRead) {
					JavaFXUtilities.runOnFxThread(mainChartUIStats::incrementPartialReadCount);
				}
			});
		}
	}

	/**
	 * Same hook-up for the timeline view into timelineChartUIStats.
	 */
	private void configureTimelineReadMonitors() {
		if (DebugUtil.isShowPerformanceControls()) {
			//hook up the read time consumers for timeline
			timeline2dCanvas.mainView.setReadTimeConsumer(nextTime ->
					JavaFXUtilities.runOnFxThread(() -> {
						timelineChartUIStats.getReadStat().next(nextTime);
						//increment performance counters
						timelineChartUIStats.incrementCompletedReads();
					})
			);

			timeline2dCanvas.mainView.setDiskBytesReadConsumer(nextReadCount ->
					JavaFXUtilities.runOnFxThread(() -> timelineChartUIStats.getBytesReadStat().next(nextReadCount)));

			timeline2dCanvas.mainView.setRateConsumer(nextRate ->
					JavaFXUtilities.runOnFxThread(() -> timelineChartUIStats.getReadRateStat().next(nextRate)));

			timeline2dCanvas.mainView.setPartialReadsConsumer(partialRead -> {
				if (partialRead) {
					JavaFXUtilities.runOnFxThread(timelineChartUIStats::incrementPartialReadCount);
				}
			});
		}
	}

	private Duration calculateDefaultWindowDuration() {
		return DEFAULT_WINDOW_DURATION;
	}


	/**
	 * Three sample periods of the fastest group when live (3 × 10,000 ns = 30 µs), 3000 ns when
	 * the live channel list is empty, and three of the source's period at rest.
	 */
	private Duration calculateMinimumWindowDuration() {
		if (isLiveConnection().get()) {
			//no device channels: fall back to a fixed minimum
			DeviceChannels deviceChannelsRef = getDeviceChannelsRef();
			if (deviceChannelsRef.isEmpty()) {
				return Duration.ofNanos(3L * 1000L);
			}
			//For live source, use the available channels to detect the fastest group sample rate
			//and set the minimum window accordingly
			int fastestSampleTimeGroupIndex = deviceChannelsRef.getFastestSampleTimeGroupIndex();
			long samplePeriodNS = deviceChannelsRef.get(fastestSampleTimeGroupIndex).getSampleTime_nS();
			return Duration.ofNanos(samplePeriodNS * 3L);
		} else {
			//For static source, use the dataview sample period to set the minimum windows size
			StreamSource streamSource = getStreamSource();
			long samplePeriodNS = streamSource.getSamplePeriod_nS();
			return Duration.ofNanos(samplePeriodNS * 3L);
		}
	}

	/**
	 * Resets the main manager, sets both minimum durations, puts the main chart in rolling mode
	 * over the last chosen duration with Duration.ZERO as its second argument, maximizes the
	 * timeline and clears y scaling.
	 */
	private void initLocationManagerAsRolling() {
		//reset the location manager first
		mainChartWindowLocationManager.reset();
		Duration minimumWindowDuration = calculateMinimumWindowDuration();
		mainChartWindowLocationManager.setMinimumWindowDuration(minimumWindowDuration);
		timelineWindowLocationManager.setMinimumWindowDuration(minimumWindowDuration);

		if (lastWindowDuration == null) {
			lastWindowDuration = calculateDefaultWindowDuration();
		}
		//set the initial mode as rolling
		mainChartWindowLocationManager.setRollingMode(lastWindowDuration, Duration.ZERO);
		timelineWindowLocationManager.setMaximized();

		//clear any existing Y-Axis scaling
		scaleManager.clearAll();
	}

	/**
	 * Sets up a recording at rest: both managers get the record extent as time (first and last
	 * record × period), a minimum window of three periods and a maximized timeline. The main
	 * window comes from window.properties when it holds both times, else a 200 ms window centred
	 * on the data; scale mode and cursors also come from that file when present.
	 */
	private void initLocationManagerAsFixed() {

		//reset the location manager first
		mainChartWindowLocationManager.reset();

		StreamSource streamSource = getStreamSource();
		long samplePeriodNS = streamSource.getSamplePeriod_nS();

		//set the extent of the current recording (from timeline)
		long firstRecordNumber = streamSource.getFirstRecordNumber();
		long startNanos = firstRecordNumber * samplePeriodNS;
		Duration minimumExtent = Duration.ofNanos(startNanos);

		long lastRecordNumber = streamSource.getLastRecordNumber();
		long endNanos = lastRecordNumber * samplePeriodNS;
		Duration maximumExtent = Duration.ofNanos(endNanos);

		long lengthNanos = endNanos - startNanos;

		//set the minimum window size from the sample period
		Duration minimumWindowDuration = calculateMinimumWindowDuration();
		mainChartWindowLocationManager.setMinimumWindowDuration(minimumWindowDuration);
		timelineWindowLocationManager.setMinimumWindowDuration(minimumWindowDuration);

		Duration windowStartFromFile = null;
		Duration windowEndFromFile = null;
		ScaleMode scaleMode = ScaleMode.FIT_TO_ALL_TIME_LIMITS;
		VerticalBounds verticalBounds = VerticalBounds.MAXIMIZED_BOUNDS;

		StoredCursorProperties storedCursorProperties = null;

		String windowPropertiesPath = streamSource.getArchiveFileBasePath() + "window.properties";
		windowPropertiesFileLocation = new File(windowPropertiesPath);

		if (windowPropertiesFileLocation.exists()) {

			//ensure the stored times lie within the timeline range
			WindowProperties winProperties = new WindowProperties(streamSource.getArchiveFileBasePath());
			if (!winProperties.isStartEndTimesInTimelineRange()) {
				winProperties.updateWindowPropertiesToMatchTimeline(
						startNanos / 1000,
						endNanos / 1000,
						(int) (samplePeriodNS / 1000));
			}

			//if the file exists load the start and end times from it
			Properties windowProperties = new Properties();

			// A missing or malformed value ends the load at that point and is logged; values read
			// before it are kept and the rest stay at their defaults, and a window is used only
			// when both times were read.
			try (FileInputStream fileInputStream = new FileInputStream(windowPropertiesFileLocation)) {
				//load the properties
				windowProperties.load(fileInputStream);

				String windowStartRaw = windowProperties.getProperty("window.start");
				windowStartFromFile = Duration.parse(windowStartRaw);
				String windowEndRaw = windowProperties.getProperty("window.end");
				windowEndFromFile = Duration.parse(windowEndRaw);

				String scaleModeRaw = windowProperties.getProperty("scale.mode");
				scaleMode = ScaleMode.fromString(scaleModeRaw).orElse(ScaleMode.FIT_TO_ALL_TIME_LIMITS);

				verticalBounds = VerticalBounds.fromWindowProperties(windowProperties).orElse(VerticalBounds.MAXIMIZED_BOUNDS);

				//local vertical scaling does not keep fractional vertical bounds
				if (scaleMode == ScaleMode.FIT_TO_LOCAL_LIMITS) {
					if (verticalBounds.getVerticalLocationMode() == VerticalLocationMode.FRACTION) {
						verticalBounds = VerticalBounds.MAXIMIZED_BOUNDS;
					}
				}

				storedCursorProperties = StoredCursorProperties.fromWindowProperties(windowProperties).orElse(null);
			} catch (NullPointerException | IOException | DateTimeException e) {
				LOGGER.error("Failed to load window properties file from archive", e);
			}
		}

		//set the timeline window to full extent
		timelineWindowLocationManager.setMinimumExtent(minimumExtent);
		//make sure that the maximum horizontal extent of timeline is limited to the actual limit of the data set
		timelineWindowLocationManager.setMaximumTimeExtent(maximumExtent);
		timelineWindowLocationManager.setMaximized();

		//limit the minimum view and zoom to the real start and end
		mainChartWindowLocationManager.setMinimumExtent(minimumExtent);
		mainChartWindowLocationManager.setMaximumTimeExtent(maximumExtent);
		this.storedCursorProperties = storedCursorProperties;

		Duration defaultWindowDuration;

		if (windowStartFromFile != null && windowEndFromFile != null) {
			defaultWindowDuration = windowEndFromFile.minus(windowStartFromFile);
			mainChartWindowLocationManager.setFixedLocation(windowStartFromFile, windowEndFromFile, verticalBounds);
		} else {
			//default window duration, centred on the data
			long centreNS = startNanos + (lengthNanos / 2L);
			defaultWindowDuration = calculateDefaultWindowDuration();
			long deltaNS = Math.round(defaultWindowDuration.toNanos() / 2d);

			Duration windowTimeLimit1 = Duration.ofNanos(centreNS - deltaNS);
			Duration windowTimeLimit2 = Duration.ofNanos(centreNS + deltaNS);
			mainChartWindowLocationManager.setFixedLocation(windowTimeLimit1, windowTimeLimit2, VerticalBounds.MAXIMIZED_BOUNDS);
		}

		if (lastWindowDuration == null) {
			lastWindowDuration = defaultWindowDuration;
		}

		// The scale mode is set before y scaling is cleared.
		scaleManager.setScaleMode(scaleMode);

		//clear vertical scaling
		scaleManager.clearAll();

	}

	/**
	 * Writes the main window start and end as ISO-8601 durations such as PT1.5S, the vertical
	 * bounds, the scale mode and the cursors, which initLocationManagerAsFixed reads back; nothing
	 * is written until an archive link or a running stream has set the file location.
	 */
	private void saveWindowProperties() {
		Properties properties = new Properties();

		WindowLocation currentWindowLocation = mainChartWindowLocationManager.getCurrentWindowLocation();
		properties.setProperty("window.start", currentWindowLocation.getStartTime().toString());
		properties.setProperty("window.end", currentWindowLocation.getEndTime().toString());

		VerticalBounds verticalBounds = currentWindowLocation.getVerticalBounds();
		verticalBounds.populateWindowProperties(properties);

		ScaleMode scaleMode = scaleManager.getScaleMode();
		properties.setProperty("scale.mode", scaleMode.toString());

		//get the current cursors
		if (mainChart2dCanvas != null) {
			StoredCursorProperties.populateCursorProperties(mainChart2dCanvas.getXYCursors(), properties);
		}

		if (windowPropertiesFileLocation != null) {
			//save the properties
			try (FileOutputStream outputStream = new FileOutputStream(windowPropertiesFileLocation)) {
				properties.store(outputStream, "Times are ISO-8601 duration format PnDTnHnMn.nS");
			} catch (IOException e) {
				LOGGER.error("Failed to save window properties file", e);
			}
		}
	}

	/**
	 * Executes code that associate data source object to the current chart window instance.
	 *
	 * @param tfe                    TreeFileEntry to link.
	 * @param tde                    TreeDeviceEntry to link.
	 * @param chartWindowPersistentData Holds chart windows persistent configuration
	 */

	public void linkSource(TreeFileEntry tfe, TreeDeviceEntry tde, ChartWindowPersistentData chartWindowPersistentData) {
		// A live device, on the FX thread: stream source, colors, performance consumers, state
		// listeners, title, poll thread and a prefilled channel list. An archive, on the FX
		// thread: source, hidden stream controls, its channels, annotations and a fixed location.
		// Each path sets sourceLinked at its end, which lets the frame loop build the GUI.
		treeFileEntry = tfe;
		treeDeviceEntry = tde;

		//Configure stats controller
		setStatsGridProperties(chartWindowPersistentData.getStatsGridProperties());

		//Get stream source associated with device
		if (treeDeviceEntry != null) {
			deviceInfo = treeDeviceEntry.getDeviceInfo();
			Platform.runLater(() -> {
				isLiveConnection.set(true);
				StreamSource liveSource = new StreamSource(deviceInfo, getDeviceChannelsRef(), QISManager.getInstance().getQISIOServerBlocking(), treeDeviceEntry.device, StreamRecordModes.PERSISTENTSTREAM);
				// An invalid source is still installed after the alert, so the window opens
				// without a working connection.
				if (!liveSource.isValid()) {
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.setTitle("");
					alert.setHeaderText("Error: Could Not Connect to " + treeDeviceEntry.device);
					alert.setContentText("");
					alert.showAndWait();
				}

				setStreamSource(liveSource);
				initColorProperties(false); //Generate colors for all device and synthesized traces

				if (DebugUtil.isShowPerformanceControls()) {

					liveSource.setDiskBytesWrittenConsumer(bytesWritten -> JavaFXUtilities.runOnFxThread(() -> writeStats.getBytesWrittenStat().next(bytesWritten)));

					liveSource.setWriteNanoTimeConsumer(nanos -> JavaFXUtilities.runOnFxThread(() -> {
						writeStats.incrementCompletedWrites();
						writeStats.getWriteNanoTimeStat().next(nanos);
					}));

					liveSource.setRateConsumer(rate -> JavaFXUtilities.runOnFxThread(() -> writeStats.getWriteRateStat().next(rate)));

					liveSource.setFileCreatedIncrementConsumer(count -> JavaFXUtilities.runOnFxThread(() -> writeStats.addCreatedFiles(count)));
				}

				attachStreamSourceEvents(getStreamSource());

				String fixtureString = deviceInfo.getIDNValue("Fixture");
				if (fixtureString.isEmpty()) {
					Globals.primaryStage.setTitle(Globals.windowTitleBase);
				} else {
					Globals.primaryStage.setTitle(Globals.windowTitleBase + " (" + fixtureString + ")");
				}
				btnSaveAs.setDisable(true);
				timelineControls.setLiveSource(true);

				configureOutputControls(true);
				createDataPoll();

				initialiseDeviceStatusGUI();

				updateConnectionInfoButton(true);

				// ---------------------------------------------------
				// Pre-populate DeviceChannels from the device configuration
				prepopulateDeviceChannels();
				// ---------------------------------------------------


				sourceLinked.set(true);
			});
		}
		//Archive file might have been loaded here
		if (treeFileEntry != null) {
			deviceInfo = treeFileEntry.getDeviceInfo();
			isLiveConnection.set(false);
			Platform.runLater(() -> {
				try {
					// A source that cannot be opened at all ends the app through the restart
					// dialog and sourceLinked stays false; later failures show an invalid archive
					// alert and the window is still marked linked.
					try {
						if (treeFileEntry.archiveListEntry != null)
							//noinspection ConstantConditions
							setStreamSource(new StreamSource(preLoadedDeviceChannels, treeFileEntry.getDevice(), treeFileEntry.getFile()));
						else
							setStreamSource(new StreamSource(preLoadedDeviceChannels, treeFileEntry.getArchiveName()));
					} catch (Exception exception) {
						LOGGER.error("Failed to open archive - irrecoverable", exception);
						RestartQPS restartQPS = new RestartQPS();
						restartQPS.showExitDialog(Alert.AlertType.ERROR, "Application Failure", null, "QPS has entered an irrecoverable state and will now terminate.");

						return;
					}

					initColorProperties(true); //Generate colors for device and synthesized traces

					toggleControlEnabled(hboxStreamingControls, false);
					toggleControlEnabled(btnSaveAs, false);

					timelineControls.setLiveSource(false);

					configureOutputControls(false);

					// Setting null first makes sure listeners see a change even if the same list
					// object is set again.
					setDeviceChannelsRef(null);
					setDeviceChannelsRef(getStreamSource().getDeviceChannels());

					loadAnnotations();

					initialiseDeviceStatusGUI();

					initialiseToolbarSampleTimeControl();

					initLocationManagerAsFixed();

					updateConnectionInfoButton(false);

				} catch (Exception e) {
					LOGGER.error("Failed to open archive", e);
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.setTitle("Error Opening Recording");
					alert.setHeaderText("Invalid or Corrupted Archive");
					if (treeFileEntry.archiveListEntry != null) {
						alert.setContentText("The Archive \"" + treeFileEntry.getDevice() + " " + treeFileEntry.getFile() + "\" appears to be invalid.");
					} else {
						alert.setContentText("The Archive \"" + treeFileEntry.getArchiveName() + "\" appears to be invalid.");
					}
					alert.showAndWait();
				}

				sourceLinked.set(true);
			});
		}
	}

	/**
	 * Pre-populates the channel list for the QIS poller based on device configuration.
	 * <p>
	 * This method takes the device and synthetic channels of every group, marks them enabled
	 * according to their ON state (overridden by the VISIBLE settings where present)
	 * and adds them to the preStreamDeviceChannels collection.
	 * For the 3V3 / 5V channels of a PPM only the channel of the current output mode is added.
	 */

	private void prepopulateDeviceChannels() {
		// Builds the channel list from the device configuration before streaming: device and
		// synthetic channels per group, synthetic replacing a device group of the same name; V, A
		// and W groups renamed Voltage, Current and Power; each channel enabled when ON unless the
		// group's VISIBLE setting says otherwise. On a PPM only the output channel of the current
		// mode is kept; duplicates are skipped.
		DeviceChannels preStreamDeviceChannels = new DeviceChannels();

		// ---------------------------------------------------
		// Display names for V/A/W standard measurement groups
		// ---------------------------------------------------
		Map<String, String> vawGroups = new HashMap<>();
		vawGroups.put("V", "Voltage");
		vawGroups.put("A", "Current");
		vawGroups.put("W", "Power");

		// ---------------------------------------------------
		// Current device configuration (Fixture settings)
		// ---------------------------------------------------
		DeviceConfiguration deviceConfiguration = Globals.qpsMainController.getDevice().getDeviceConfiguration();

		// All channels known by the device (ON / OFF states)
		Map<String, TreeSet<StringPair>> groupDeviceChannels = deviceConfiguration.getGroupChannels();
		Map<String, TreeSet<StringPair>> groupSyntheticChannels = deviceConfiguration.getGroupSyntheticChannels();
		Map<String, TreeSet<StringPair>> groupChannels = new ConcurrentHashMap<>();
		groupChannels.putAll(groupDeviceChannels);
		groupChannels.putAll(groupSyntheticChannels);

		// Visibility settings coming from Fixture groups (VISIBLE)
		// For BreakerMeasureDevice there is no group visibility map
		Map<String, TreeSet<StringPair>> groupChannelsVisibility = !deviceConfiguration.isBreakerMeasureDevice() ? deviceConfiguration.getGroupChannels(FixtureChannelProperty.VISIBLE) : Collections.emptyMap();

		// ---------------------------------------------------
		// Iterate over all device groups and channels
		// ---------------------------------------------------
		for (Map.Entry<String, TreeSet<StringPair>> entry : groupChannels.entrySet()) {
			String grp = entry.getKey();

			// If group is V / A / W standard (UPPERCASE),
			// use its matching VAW display name
			boolean isVAWGroup = vawGroups.containsKey(grp.toUpperCase());

			if (isVAWGroup) {
				grp = vawGroups.get(grp.toUpperCase());
			}

			TreeSet<StringPair> groupList = entry.getValue();

			for (StringPair channelState : groupList) {
				String channel = channelState.getKey();
				String state = channelState.getValue();
				String shortName = "";
				String units = "";

				// Channel state from device configuration: ON / OFF states
				boolean enabled = state.equals("ON");

				// ---------------------------------------------------
				// Determine visibility.
				// Default visibility derives from the ON/OFF state,
				// but can be overridden by group VISIBLE settings.
				// ---------------------------------------------------
				TreeSet<StringPair> channelsVisibility = groupChannelsVisibility.get(entry.getKey());

				// Visibility is looked up by the configuration's own group name, not the display
				// name; the first entry for the channel decides.
				if (channelsVisibility != null) {
					for (StringPair channelVisibility : channelsVisibility) {

						if (channelVisibility.getKey().equals(channel)) {
							// VISIBLE overrides default ON/OFF
							enabled = channelVisibility.getValue().equals("ON");
							break;
						}
					}
				}

				// ---------------------------------------------------
				// Create ChannelInfoRecord to be added into the poller.
				// add_cir flag stays 'true' except in the special
				// case below for PPM 3V3/5V

				ChannelSourceType channelSourceType = ChannelSourceType.MAINSTREAM;
				boolean usePrefixStr = true;
				long sampleTimeNS = -1;
				// Records start with empty short name and units, prefix use on and a sample time
				// of −1.
				ChannelInfoRecord cir = new ChannelInfoRecord(channel, shortName, units, grp, enabled, channelSourceType, usePrefixStr, sampleTimeNS);
				boolean add_cir = true;

				// =======================================================
				// VOUT SPECIAL CASE
				// Only applies when virtual device is a PPM
				// ---------------------------------------------------
				// Rules:
				// - Only the channel of the selected mode is added
				// - If no mode is selected yet (null), only 5V is added
				// ===================================

				if (virtualDevice.getIdentity().isPPM() && (channel.equalsIgnoreCase("3v3") || channel.equalsIgnoreCase("5v"))) {
					OutputTabPane outputTab = this.tabManager.outputTabPane();

					// OutputTabPane gives us the currently selected mode: 3V3 or 5V or null.
					String outputMode = outputTab.getOutputMode();

					if (outputMode == null) {
						// No mode selected: add 5V only
						add_cir = channel.equalsIgnoreCase("5v");
					} else {
						// Only add that channel which matches the current output mode (3V3 or 5V).
						if (!channel.equalsIgnoreCase(outputMode))
							add_cir = false;
					}
				}

				// ---------------------------------------------------
				// Add channel to the poller list only if:
				// - flag 'add_cir' not set to false, AND
				// - it has not already been added for this group
				// ---------------------------------------------------

				if (add_cir && (!preStreamDeviceChannels.isChannelInfoRecord(grp, channel)))
					preStreamDeviceChannels.add(cir);
			}
		}
		// Assign the prepared list of channels to the main device channel list
		setDeviceChannelsRef(preStreamDeviceChannels);
	}


	/**
	 * Picks the color set once per window: by fixture name, else user device name, else "unknown",
	 * also used for the bare "Device:" name. A recording at rest reads its own
	 * trace-colors.properties; a live device uses the per-device colors.
	 */
	public void initColorProperties(boolean useArchiveColors) {
		if(colorPropertyProvider == null) {
			String colorDevice = deviceInfo.getIDNValue("Fixture");
			if (colorDevice == null || colorDevice.isEmpty())
				colorDevice = deviceInfo.getUserDeviceName();
			if (colorDevice == null || colorDevice.isEmpty() || colorDevice.trim().equalsIgnoreCase("Device:"))
				colorDevice = "unknown";
			if (useArchiveColors) {
				//Color properties for trace colors
				File colorFile = new File(getStreamSource().getArchiveFileBasePath(), "trace-colors.properties");
				colorPropertyProvider = ColorManager.getInstance().getMutableColorsForArchiveDevice(colorFile, colorDevice);
			} else {
				//Color properties for trace colors
				colorPropertyProvider = ColorManager.getInstance().getMutableColorsForDevice(colorDevice);
			}
		}
	}


	/**
	 * Acts only when no stream runs. Sets STARTING, then runs the sample rate check (not for
	 * breaker devices), the availability check and channel validation, each going back to STOPPED
	 * on failure. Then marks a user recording, clears the stats grid, marks both charts started,
	 * raises pollDoStartStream for the poll thread, locks the sample time controls and clears the
	 * live caches.
	 */
	public void startStream(boolean userInteractionExpected) {
		if(!isStreamRunningProperty.get()) {    //Can't start if already running!
			streamControlProperties.setStreamControlState(StreamControlState.STARTING);

			// Check Hardware and Software Sample Time Conflicts
			if (!(virtualDevice instanceof BreakerMeasureDevice)) {
				boolean isSampleTimeValid = checkSampleRate();
				if (!isSampleTimeValid) {
					streamControlProperties.setStreamControlState(StreamControlState.STOPPED);
					return;
				}
			}

			boolean availabilityCheckSuccess = doAvailabilityCheck(userInteractionExpected);
			if (!availabilityCheckSuccess) {
				streamControlProperties.setStreamControlState(StreamControlState.STOPPED);
				return;
			}

			if (!validateStream()) {
				streamControlProperties.setStreamControlState(StreamControlState.STOPPED);
				return;
			}

			userRecording = true;
			clearStatsGridWindow();

			mainChart2dCanvas.setStreamStarted(true);
			timeline2dCanvas.setStreamStarted(true);
			pollDoStartStream = true;
			btnSaveAs.setDisable(false);

			if (sampleTimeController != null) {
				sampleTimeController.getSampleTimeControl().setDisable(true);
			}

			virtualDevice.getVirtualDeviceState().setDeviceStateProperty(this, "record run", "OK");

			CacheStats.getInstance().getStatsCacheLive().clear();
			CacheStats.getInstance().getTimelineCacheLive().clear();
			CacheStats.getInstance().getStatsTimelineCacheLive().clear();
			LOGGER.info("Start streaming initiated");

		}
	}


	/**
	 * Queries availability on a background task and waits up to 5 s. AVAILABLE succeeds; an
	 * already-streaming report with user interaction asks the user and repeats the query only
	 * after a successful takeover; every other case, a timeout or an error ends with false, shown
	 * to the user or logged.
	 */
	private boolean doAvailabilityCheck(boolean userInteractionExpected) {
		boolean availabilityCheckSuccess = false;
		boolean repeatAvailabilityCheck = false;
		// Do not retry if user interaction not expected
		do {
			DeviceStream streamQuery = virtualDevice.getDeviceStream();
			FutureTask<StreamAvailability> availabilityTask = new FutureTask<>(streamQuery::queryAvailability);
			CompletableFuture.runAsync(availabilityTask);
			try {
				StreamAvailability availability = availabilityTask.get(5, java.util.concurrent.TimeUnit.SECONDS);
				switch (availability) {
					case AVAILABLE:
						repeatAvailabilityCheck = false;
						availabilityCheckSuccess = true;
						break;
					case QIS_ALREADY_STREAMING:
						if (userInteractionExpected) {
							repeatAvailabilityCheck = handleRecoverableStreamAvailabilityError("QIS reports that it is already streaming");
						} else {
							LOGGER.warn("Device was already streaming");
						}
						break;
					case DEVICE_INVALID:
						repeatAvailabilityCheck = false;
						if (userInteractionExpected) {
							DeviceStatusGUI.showCommonDeviceInvalidMessage();
						} else {
							LOGGER.warn("Device reported invalid");
						}
						break;
					case DEVICE_ALREADY_STREAMING:
						if (userInteractionExpected) {
							repeatAvailabilityCheck = handleRecoverableStreamAvailabilityError("Device reports that it is already streaming");
						} else {
							LOGGER.warn("Device was already streaming");
						}
						break;
					case QIS_NO_RESPONSE:
						repeatAvailabilityCheck = false;
						if (userInteractionExpected) {
							UserMessageDialog.showError("QIS failed to respond", "There was a problem determining whether the device was available for streaming.");
						} else {
							LOGGER.warn("Unable to determine device stream status");
						}
						break;
					case DEVICE_NO_RESPONSE:
						repeatAvailabilityCheck = false;
						if (userInteractionExpected) {
							UserMessageDialog.showError("Error communicating with device", "There was a problem determining whether the device was available for streaming.");
						} else {
							LOGGER.warn("Unable to determine device stream status");
						}
						break;
					default:
						repeatAvailabilityCheck = false;
						if (userInteractionExpected) {
							UserMessageDialog.showError("Error determining device status", "There was a problem determining whether the device was available for streaming.");
						} else {
							LOGGER.warn("Unable to determine device stream status");
						}
						break;
				}
			} catch (InterruptedException | TimeoutException | ExecutionException e) {
				repeatAvailabilityCheck = false;
				LOGGER.warn("Exception thrown while waiting for stream error dialog response", e);
			}
		} while (repeatAvailabilityCheck);

		return availabilityCheckSuccess;
	}


	/**
	 * Shows the takeover dialog on the FX thread, directly when already there or through
	 * Platform.runLater with up to one minute for an answer. Only ATTEMPT_TAKEOVER tries the
	 * takeover, given 5 s, and its result decides whether doAvailabilityCheck queries again;
	 * cancel, no answer or any error gives false.
	 */
	private boolean handleRecoverableStreamAvailabilityError(String errorMessage) {
		// Recoverable error that needs to be acknowledged, may run on different threads
		StreamErrorDialogResponse dialogResponse;
		if (Platform.isFxApplicationThread()) {
			StreamHardwareErrorDialog errorDialog = new StreamHardwareErrorDialog(errorMessage);
			dialogResponse = errorDialog.showAndWait().orElse(StreamErrorDialogResponse.CANCEL);
		} else {
			Callable<StreamErrorDialogResponse> callable = () -> {
				StreamHardwareErrorDialog dialog = new StreamHardwareErrorDialog(errorMessage);
				return dialog.showAndWait().orElse(StreamErrorDialogResponse.CANCEL);
			};

			FutureTask<StreamErrorDialogResponse> future = new FutureTask<>(callable);
			Platform.runLater(future);

			try {
				dialogResponse = future.get(1, java.util.concurrent.TimeUnit.MINUTES);
			} catch (InterruptedException | ExecutionException | TimeoutException e) {
				LOGGER.warn("Exception thrown while waiting for stream error dialog response", e);
				return false;
			}
		}

		if (dialogResponse == StreamErrorDialogResponse.ATTEMPT_TAKEOVER) {
			DeviceStream streamQuery = virtualDevice.getDeviceStream();
			FutureTask<Boolean> terminateTask = new FutureTask<>(streamQuery::attemptTakeover);
			CompletableFuture.runAsync(terminateTask);
			try {
				return terminateTask.get(5, java.util.concurrent.TimeUnit.SECONDS);
			} catch (InterruptedException | TimeoutException | ExecutionException e) {
				LOGGER.warn("Exception thrown while attempting stream takeover", e);
				return false;
			}
		} else {
			// Cancelled
			return false;
		}
	}


	/**
	 * Only a running stream whose stop command the source accepts enters STOPPING: state text,
	 * state machine termination flag, sample time controls, device state and live stats cache are
	 * updated. userRecording is cleared in every case.
	 */
	public void stopStream() {
		if (isStreamRunningProperty.get()) {
			if (getStreamSource().cmdStopStream()) {
				streamControlProperties.setStreamControlState(StreamControlState.STOPPING);
				streamStateStr = "Stop Requested";
				getStreamSource().terminate_StreamStateMachineTask = true; //terminate the thread
				if (!(virtualDevice instanceof BreakerMeasureDevice)) {
					sampleTimeController.getSampleTimeControl().setDisable(false);
				}
				virtualDevice.onStreamStop();
				virtualDevice.getVirtualDeviceState().setDeviceStateProperty(this, "record stop", "OK");

				if (CacheStats.getInstance().getStatsTimelineCacheLive().isEnabled()) {
					CacheStats.getInstance().getStatsTimelineCacheLive().stop();
					LOGGER.info("Stop caching streaming data requested");
				}
				LOGGER.info("Stop streaming requested");
			}
		}
		userRecording = false;

	}


	protected void resetStreamUI() {
		JavaFXUtilities.runOnFxThread(() -> {
			btnSaveAs.setDisable(false);
			btnSaveAs.setStyle(null);
		});
	}

	/**
	 * Checks for hardware averaging vs software resampling conflicts.
	 *
	 * @return boolean indicating whether chart may stream or not.
	 */

	public boolean checkSampleRate() {
		// Per group, hardware averaging needs samples ÷ base rate, which must not exceed the
		// software resample interval: 64 samples at 10,000 Hz need 6.4 ms, so a 5 ms resample is
		// refused with an error. Groups without resampling (0) or without a base rate are skipped;
		// the first conflict returns false.
		FixtureGroups fixtureGroups = virtualDevice.getFixture().getFixtureGroups();
		int numGroups = fixtureGroups.numberGroups();

		List<Integer> hardwareAveragingRates = getHardwareAveragingRates(numGroups);
		List<Integer> softwareResamplingRatesMicroseconds =  getStreamResamplingRates(numGroups, fixtureGroups);

		for (int i = 0; i < numGroups; i++) {
			FixtureGroup group = fixtureGroups.getFixtureGroup(i);
			double softwareDeadlineSec = (double) softwareResamplingRatesMicroseconds.get(i) / 1_000_000.0;
			if (softwareDeadlineSec <= 0) continue;

			int hardwareAvgSamples = hardwareAveragingRates.get(i);
			int baseRateHz = group.baseRate();

			if (baseRateHz <= 0) continue;

			// Time = Samples * (1 / Rate)
			double hardwareTimeNeededSec = hardwareAvgSamples * (1.0 / baseRateHz);

			if (hardwareTimeNeededSec > softwareDeadlineSec) {
				LOGGER.warn("Group {} Conflict: HW {}ms > SW {}ms", group.getNumber(), hardwareTimeNeededSec * 1000.0, softwareDeadlineSec * 1000.0);
				UserMessageDialog.showError("Timing Configuration Error", String.format("Group %d: Hardware averaging (%d samples) takes %.2f ms, " +
								"which is slower than the software resampling interval of %.2f ms.\n\n" +
								"Ensure \u2018stream mode resample\u2019 is used to select the sample rate when using script based control.",
						group.getNumber(),
						hardwareAvgSamples,
						hardwareTimeNeededSec * 1000.0,
						softwareDeadlineSec * 1000.0));
				return false;
			}
		}
		LOGGER.info("Sample rate check passed.");
		return true;
	}

	/**
	 * Asks the device for the resample setting once per group; "off", an empty answer or a
	 * negative value gives 0, and otherwise the last space-separated token is split into number
	 * and units, converted to microseconds and truncated to an int. A parse failure is logged and
	 * gives 0.
	 */
	public List<Integer> getStreamResamplingRates(int numberOfGroups, FixtureGroups fixtureGroups) {
		List<Integer> resamplingRatesUs = new ArrayList<>();
		ExecuteCommand executeCommand = new ExecuteCommand(virtualDevice);
		UnitConverter microsecondConverter = new UnitConverter(UnitConverter.Unit.uS);

		for (int i = 0; i < numberOfGroups; ++i) {
			// The same query text is sent for every group; the parser is given the group index to
			// pick that group's value from the answer.
			String specificCommand = "stream mode resample?";
			CmdStruct commandResult = executeCommand.executePollWithCmdStruct(specificCommand);
			StreamModeResampleParser parser = new StreamModeResampleParser(virtualDevice,
					i,
					fixtureGroups.getFixtureGroup(i).baseRate());

			String rawValue = (commandResult.response != null && !commandResult.response.isEmpty())
					? parser.parse(commandResult.response, i)
					: "off";

			if (rawValue.trim().isEmpty() || "off".equalsIgnoreCase(rawValue)) {
				resamplingRatesUs.add(0);
			} else {
				try {

					String[] parts = rawValue.split(" ");
					String valueWithUnit = parts[parts.length - 1];

					double value = Double.parseDouble(UnitConverter.removeUnits(valueWithUnit));

					if (value < 0) {
						resamplingRatesUs.add(0);
						continue;
					}

					String units = UnitConverter.removeNumber(valueWithUnit);
					double valueInUs = microsecondConverter.convertToBaseUnits_ValueOnly(value, units);
					resamplingRatesUs.add((int) valueInUs);
				} catch (Exception e) {
					LOGGER.error("Failed to parse resampling rate for group {}: '{}'", i, rawValue);
					resamplingRatesUs.add(0);
				}
			}
		}
		return resamplingRatesUs;
	}

	/**
	 * Sends one averaging query per group and keeps the first response line of each, or "" when
	 * there is none, then parses them together.
	 */
	public List<Integer> getHardwareAveragingRates(int numberOfGroups) {

		List<String> rawResponses = new ArrayList<>();
		ExecuteCommand executeCommand = new ExecuteCommand(virtualDevice);

		for (int i = 0; i < numberOfGroups; ++i) {
			String specificCommand = "record:averaging:group " + i + "?";
			CmdStruct commandResult = executeCommand.executePollWithCmdStruct(specificCommand);

			if (commandResult.response != null && !commandResult.response.isEmpty()) {
				rawResponses.add(commandResult.response.getFirst());
			} else {
				rawResponses.add("");
			}
		}
		return parseHardwareAveragingRates(rawResponses, numberOfGroups);
	}


	/**
	 * Averaging samples per group: "No averaging", null or empty gives 1; otherwise the number
	 * after a colon, e.g. "Averaging: 16" gives 16, or failing that the last token, e.g. "avg 8"
	 * gives 8. Results below 1 become 1, and parse errors or missing responses give 1.
	 */
	private static List<Integer> parseHardwareAveragingRates(List<String> rawResponses, int numberOfGroups) {
		final String AVERAGING_OFF = "No averaging";
		final Pattern RATE_PATTERN = Pattern.compile(":\\s*(\\d+)");
		List<Integer> rates = new ArrayList<>();
		for (int i = 0; i < numberOfGroups; ++i) {
			String response = (i < rawResponses.size()) ? rawResponses.get(i) : "";

			if (response == null || response.contains(AVERAGING_OFF) || response.isEmpty()) {
				rates.add(1);
				continue;
			}

			try {
				Matcher matcher = RATE_PATTERN.matcher(response);
				if (matcher.find()) {
					int rate = Integer.parseInt(matcher.group(1));
					rates.add(Math.max(1, rate));
				} else {
					String[] parts = response.trim().split("\\s+");
					int rate = Integer.parseInt(parts[parts.length - 1]);
					rates.add(Math.max(1, rate));
				}
			} catch (Exception e) {
				LOGGER.error("Failed to parse hardware averaging for group {}: '{}'", i, response);
				rates.add(1);
			}
		}
		return rates;
	}

	/**
	 * Builds a small progress indicator with the shared txtOverlay label showing "P" at its top
	 * left.
	 */
	private Node treeViewIcon() {
		ProgressIndicator pi = new ProgressIndicator();
		pi.setLayoutX(0);
		pi.setLayoutY(0);
		pi.setMinHeight(5);
		pi.setMinWidth(5);
		pi.setPrefHeight(20);
		pi.setPrefWidth(20);

		pi.setStyle("-fx-progress-color: darkblue;");

		StackPane stack = new StackPane();
		stack.getChildren().add(pi);

		txtOverlay.setText("P");

		txtOverlay.setCenterShape(true);
		txtOverlay.setAlignment(Pos.CENTER);
		txtOverlay.setPadding(new Insets(1, 5, 5, 5));
		stack.getChildren().add(txtOverlay);

		StackPane.setAlignment(txtOverlay, Pos.TOP_LEFT);
		txtOverlay.toFront();

		return stack;
	}

	/**
	 * Posted to the FX thread at WAITHEADER: resets cursors and statistics, disables saving, and
	 * shows "Awaiting data..." for a manual trigger or "Awaiting trigger..." otherwise until the
	 * first timeline extent hides it.
	 */
	private void setStreamControlsToRunningState() {
		Platform.runLater(() -> {
			resetCursors();
			timelineControls.setLiveSource(true);

			btnSaveAs.setDisable(true);

			mainChartUIStats.reset();
			timelineChartUIStats.reset();
			writeStats.reset();

			awaitingFirstData.set(true);

			boolean manualTrigger = tabManager.recordingTabPane().isManualTrigger();
			String chartCenterLabelText = manualTrigger ? "Awaiting data..." : "Awaiting trigger...";
			toggleChartCenterLabel(true, chartCenterLabelText);
			mainChart2dCanvas.progressIndicator.armProgressIndicator(false);
		});
	}

	/**
	 * The text is set before repositioning because centring uses the label's current size.
	 */
	public void toggleChartCenterLabel(boolean visible, String text) {
		chartCenterLabel.setText(text);
		chartCenterLabel.setVisible(visible);
		repositionChartCenterLabel();
		if (visible) {
			chartCenterLabel.toFront();
		}
	}

	private void repositionChartCenterLabel() {
		// Centres the label in the chart pane: (pane width − label width) ÷ 2, e.g. 800 and 200
		// give x = 300.
		double extraInfoLabelX = innerChartWinChartPane.getWidth() / 2.0 - chartCenterLabel.getWidth() / 2.0;
		double extraInfoLabelY = innerChartWinChartPane.getHeight() / 2.0 - chartCenterLabel.getHeight() / 2.0;
		chartCenterLabel.relocate(extraInfoLabelX, extraInfoLabelY);
	}

	/**
	 * Clears the shared axis identifier and puts every timeline cursor at 0, x cursors with record
	 * 0 and y cursors with no axis values; main chart x cursors also move to 0, and their record
	 * numbers follow the timeline's through the bindings.
	 */
	public void resetCursors() {
		XYCursors xyCursors = timeline2dCanvas.getXYCursors();
		xyCursors.setCommonYAxisIdentifier("");
		List<XWidget> xCursors = xyCursors.getXCursors();
		xCursors.forEach(xWidget -> {
			xWidget.setCalculatedRecNumber(0);
			xWidget.setPosition(0d);
		});

		List<YWidget> yCursors = xyCursors.getYCursors();
		yCursors.forEach(yWidget -> {
			yWidget.setPosition(0d);
			yWidget.clearAllAxisValues();
		});

		mainChart2dCanvas.getXYCursors().getXCursors().forEach(xWidget -> {
			xWidget.setPosition(0d);
		});
	}

	/**
	 * Posted to the FX thread at STOPPED. An externally started stream is kept. Otherwise the
	 * end-recording setting decides: PROMPT passes the dialog data with deleteOnClose preset to
	 * true and reads it back, DELETE makes a preview, PRESERVE a persistent recording. The archive
	 * ID file is marked TEMP or PERSIST, and the source deletes on close only for a preview.
	 */
	private void setStreamControlsToStoppedState() {
		Platform.runLater(() -> {
			timelineControls.setLiveSource(false);

			btnSaveAs.setDisable(false);
			toggleChartCenterLabel(false, "");

			mainChart2dCanvas.progressIndicator.disarmProgressIndicator();

			StreamSource streamSource = getStreamSource();

			if (streamControlProperties.isExternalStreamStart()) {
				streamSource.setDeleteOnClose(false);
				streamControlProperties.setExternalStreamStart(false);
			} else {
				if (ConfigManager.getInstance().getAppConfigManager().getEndRecordingAction() == EndRecordingAction.PROMPT) {
					StreamStopDialogData streamStopDialogData = new StreamStopDialogData();

					streamStopDialogData.streamState = streamSource.getStreamStateStrProperty();
					streamStopDialogData.recordingLocation = streamSource.getRwFileSource().fullArchivePath;
					streamStopDialogData.deleteOnClose = true;
					new StreamStopDialog(Globals.primaryStage, streamStopDialogData);

					if (streamStopDialogData.deleteOnClose) {
						streamSource.setStreamRecordMode(StreamRecordModes.PREVIEWSTREAM);
					} else {
						streamSource.setStreamRecordMode(StreamRecordModes.PERSISTENTSTREAM);
					}
				} else {
					if (ConfigManager.getInstance().getAppConfigManager().getEndRecordingAction() == EndRecordingAction.DELETE) {
						streamSource.setStreamRecordMode(StreamRecordModes.PREVIEWSTREAM);
					}
					if (ConfigManager.getInstance().getAppConfigManager().getEndRecordingAction() == EndRecordingAction.PRESERVE) {
						streamSource.setStreamRecordMode(StreamRecordModes.PERSISTENTSTREAM);
					}
				}
				try {
					DeviceInfoBase deviceInfoBase = new DeviceInfoBase();
					FileSource fileSource = streamSource.getRwFileSource();

					if (fileSource != null) {
						String fullArchivePath = fileSource.fullArchivePath;

						File file = deviceInfoBase.getIdFileFromPath(fullArchivePath);
						String state = (streamSource.getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM) ? "TEMP" : "PERSIST";
						deviceInfoBase.updateFileSetIdState(file, state);
					} else {
						LOGGER.warn("Unable to update ID file for archive because the file source is null");
					}
				} catch (Exception e) {
					LOGGER.warn("Unable to update ID file for archive: " + streamSource.getRwFileSource().fullArchivePath);
				}

				streamSource.setDeleteOnClose(streamSource.getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM);
			}
		});
	}

	public DeviceInfoBase getDeviceInfo() {
		return deviceInfo;
	}

	/**
	 * For a live device, reads trigger mode and power state on a background task and keeps the
	 * values the device value objects accept; nothing is done for a recording at rest.
	 */
	private void configureOutputControls(boolean forLiveConnectionToDevice) {
		if (forLiveConnectionToDevice) {
			Task<Void> getInitialValues = new Task<>() {
				@Override
				protected Void call() throws Exception {

					String response = getStreamSource().cmdGetConfRunTrigMode().trim();
					if (initialDataValues.enableTriggerMode.isStringValid(response)) {
						initialDataValues.enableTriggerMode.setValue(response);
					}

					response = getStreamSource().cmdGetRunPower().trim();
					if (initialDataValues.runPowerState.isStringValid(response)) {
						initialDataValues.runPowerState.setValue(response);
					}

					return null;
				}
			};

			new Thread(getInitialValues).start();
		}
	}


	/**
	 * Hides a node and takes it out of layout and input, or restores all three.
	 */
	private void toggleControlEnabled(Node node, boolean enable) {
		node.setVisible(enable);
		node.setManaged(enable);
		node.setDisable(!enable);
	}

	/**
	 * Order: stop the poll thread and timer, save colors, annotations and window properties, shut
	 * the source, close the stats grid, run registered tasks, stop each read thread by queuing a
	 * shutdown group and joining it, then clear annotations and shut down the tabs and canvases.
	 */
	public void shutdown() {
		closeThreads();

		saveColors(false);
		saveAnnotations();
		saveWindowProperties();
		Globals.annotations = null;

		if (getStreamSource() != null) 		{
			getStreamSource().shutdown();
		}

		shutdownStatsGridWindow();
		shutdownTasks.forEach(Runnable::run);

		if (mainChartDataReadTask != null) {
			try {
				mainChartDataQ.put(GroupedSourceDataBufferLists.createShutdownGroup());
				mainChartDataReadTask.join();
			} catch (InterruptedException e) {
				LOGGER.error("Interrupt in shutdown");
			}
		}

		if (timelineDataReadTask != null) {
			try {
				timelineDataQ.put(GroupedSourceDataBufferLists.createShutdownGroup());
				timelineDataReadTask.join();
			} catch (InterruptedException e) {
				LOGGER.error("Interrupt in shutdown");
			}
		}

		clearAnnotations(true);
		tabManager.shutdownAllTabs();
		if (timeline2dCanvas != null) 		{
			timeline2dCanvas.shutdown();
		}
		if (mainChart2dCanvas != null) 		{
			mainChart2dCanvas.shutdown();
		}
	}

	/**
	 * Uncommitted color changes are committed; with saveTraceColorFile and a file location, set
	 * when a stream runs, they are also written to that file.
	 */
	private void saveColors(boolean saveTraceColorFile) {
		if (colorPropertyProvider != null) {
			if (colorPropertyProvider.hasUncommittedChanges()) {
				colorPropertyProvider.commit();
			}
			if (saveTraceColorFile) {
				if (colorPropertiesFileLocation != null) {
					colorPropertyProvider.commit(colorPropertiesFileLocation, true);
				}
			}
		}
	}

	/**
	 * Posts a clear of the stats grid to the FX thread and waits at most 19 steps of 10 ms for it
	 * to report done.
	 */
	private void clearStatsGridWindow() {
		if (getStatsGridWindow() != null) {
			clearStatsGridWindowDone = false;
			Platform.runLater(() -> {
				getStatsGridWindow().clear();
				clearStatsGridWindowDone = true;
			});

			int timeout = 20;
			while (!clearStatsGridWindowDone && --timeout > 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					LOGGER.error("Interrupt in clearStatsGridWindow", e);
				}
			}
		}
	}

	/**
	 * Posts the grid shutdown to the FX thread and waits at most 19 steps of 10 ms for the
	 * reference to become null.
	 */
	private void shutdownStatsGridWindow() {
		if (getStatsGridWindow() != null) {
			Platform.runLater(() -> {
				getStatsGridWindow().shutDown();
				setStatsGridWindow(null);
			});

			int timeout = 20;
			while (getStatsGridWindow() != null && --timeout > 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					LOGGER.error("Interrupt in shutdownStatsGridWindow", e);
				}
			}
		}
	}

	/**
	 * Returns the Save As button's disabled property, so a true value means the button is
	 * disabled.
	 */
	@Override
	public ReadOnlyBooleanProperty canSave() {
		return btnSaveAs.disabledProperty();
	}

	@Override
	public ReadOnlyBooleanProperty canExportToCSV() {
		return btnSaveAs.disabledProperty();
	}

	@Override
	public ReadOnlyBooleanProperty isLiveConnection() {
		return isLiveConnection;
	}

	@Override
	public ReadOnlyBooleanProperty getIsStreamRunningProperty() {
		return isStreamRunningProperty;
	}

	@Override
	public ReadOnlyBooleanProperty getIsChartDataAvailableProperty() {
		return isChartDataAvailableProperty;
	}

	@Override
	public void iStartStream() {
		startStream(true);
	}

	@Override
	public void iStopStream(boolean saveData) {
		stopStream();
	}

	/**
	 * The source lives in the shared stream control properties, not in this controller.
	 */
	public StreamSource getStreamSource() {
		return streamControlProperties.getStreamSource();
	}

	void setStreamSource(StreamSource streamSource) {
		streamControlProperties.setStreamSource(streamSource);
	}

	StatsGrid getStatsGridWindow() {
		return statsGridWindow;
	}

	void setStatsGridWindow(StatsGrid sgw) {
		this.statsGridWindow = sgw;
	}

	/**
	 * For a responding device, wires fixture and connection listeners, builds the sample time and
	 * power controls and disables the stream button while the fixture reports no valid connection
	 * (checked at once only for non-PPM devices). A device that does not respond loses the live
	 * stream controls.
	 */
	public void setVirtualDevice(VirtualDevice virtualDevice) {
		this.virtualDevice = virtualDevice;

		if (virtualDevice.isDeviceResponding()) {

			initialiseVirtualDeviceState();
			initialiseToolbarSampleTimeControl();
			initializePowerControl();

			Fixture currentFixture = virtualDevice.getFixture();

			if (currentFixture != null) {
				currentFixture.addListener(fixture -> {
					boolean disable = !fixture.getFixtureProperties().isValidConnection();
					JavaFXUtilities.runOnFxThread(() -> streamToggleButton.setDisable(disable));
				});
				if (!virtualDevice.getIdentity().isPPM()) {
					boolean disable = !currentFixture.getFixtureProperties().isValidConnection();
					streamToggleButton.setDisable(disable);
				}
			}

		} else {
			mainToolbar.getItems().remove(liveStreamControlContainer);
		}
	}

	public DeviceChannels getDeviceChannelsRef() {
		return obvDeviceChannelsRef.get();
	}

	private void setDeviceChannelsRef(DeviceChannels deviceChannelsRef) {
		obvDeviceChannelsRef.set(deviceChannelsRef);
	}


	/**
	 * Static, so a command handler can ask without a controller; the display timer takes the
	 * snapshot on its next frame, and "OK" only means the request was stored.
	 */
	public static String commandTakeSnapshot(String[] params, String filePath) {
		wantComandLineSnapshot = true;
		wantComandLineSnapshot_params = params;
		wantComandLineSnapshot_filePath = filePath;
		return "OK";
	}

	private boolean isGuiNotInitialized() {
		return !streamControlProperties.isGuiInitialiseComplete();
	}

	private void setGuiInitialiseComplete(boolean isGuiInitialiseComplete) {
		if (isGuiInitialiseComplete) {
			streamControlProperties.setGuiInitialiseComplete();
		} else {
			streamControlProperties.resetGuiInitialiseComplete();
		}
	}

	/**
	 * With no device there is nothing to enable or disable.
	 */
	private void setPollEnabled(boolean enable) {
		if (virtualDevice != null) {
			virtualDevice.setPollEnable(enable);
		}
	}

	public StatsGridProperties getStatsGridProperties() {
		return statsGridProperties;
	}

	public void setStatsGridProperties(StatsGridProperties statsGridProperties) {
		this.statsGridProperties = statsGridProperties;
	}

	public StreamControlProperties getStreamControlProperties() {
		return streamControlProperties;
	}

	@Override
	public FXChart2d getMainChart2dCanvas() {
		return mainChart2dCanvas;
	}

	@Override
	public FXChart2d getTimelineCanvas() {
		return timeline2dCanvas;
	}

	public SampleTimeController getSampleTimeController() {
		return sampleTimeController;
	}

	public VBox getChartAndTimelineSplitPane() {
		return chartAndTimelineSplitPane;
	}

	public Pane getInnerChartWinChartPane() {
		return innerChartWinChartPane;
	}

	public Pane getInnerChartWinTimelinePane() {
		return innerChartWinTimelinePane;
	}

	public MainChartTimelineContextMenu getMainChartContextMenu() {
		return mainChart2dContextMenu;
	}

	public MainChartTimelineContextMenu getTimelineContextMenu() {
		return timelineContextMenu;
	}

	public VirtualDevice getVirtualDevice() {return virtualDevice;}

	public ChartWindowHighlightRegion getChartWindowHighlightRegion() {return chartWindowHighlightRegion;}

	public void setWantSnapshot(boolean wantSnapshot) {
		this.wantSnapshot = wantSnapshot;
	}

	public Snapshot getSnapshot() {
		return snapshot;
	}

	/**
	 * Passes each block of new live data to the recording tab and then to the triggering tab.
	 */
	@Override
	public void onDataAvailableEventListener(SourceDataGroupList dataGroupList) {
		RecordingTabPane recordingTabPane = tabManager.recordingTabPane();
		 recordingTabPane.dataAvailableCallback(dataGroupList);
		TriggeringTabPane triggeringTabPane = tabManager.triggeringTabPane();
		triggeringTabPane.dataAvailableCallback(dataGroupList);
	}

	/**
	 * Handles a fixture change on the FX thread.
	 *
	 * @param fixChange The fixture object that has just changed within the device
	 */

	private void fixtureChange(final Fixture fixChange) {
		// Fixture changes arrive from the device side; title, sample time, synthetic channel and
		// shunt updates run on the FX thread in this order.
		JavaFXUtilities.runOnFxThread(() -> {
			fixtureChange_title(fixChange);
			fixtureChange_sampleTime(fixChange);
			fixtureChangeSyntheticChannelControls(fixChange);
			fixtureChangeShuntControls(fixChange);
		});
	}

	/**
	 * The title shows part number and fixture name for a valid fixture with a name, else the base
	 * title.
	 */
	private void fixtureChange_title(final Fixture fixChange) {
		//Take actions in response to changes in the fixture object
		if (fixChange.getFixtureProperties().isValidConnection()) {                    //if it is a real fixture should have these properties
			//get the fixture Part Number to show extended info in the title
			String fixPartNo = fixChange.getFixtureProperties().fixturePropertyValue("Part#");
			String fixName = fixChange.getFixtureChannels().getFixtureName();
			if (fixName == null) {
				//no fixture name, so use the base window title
				Globals.primaryStage.setTitle(Globals.windowTitleBase);
			} else {
				//put the fixture name in the window title
				String fixtureString = fixPartNo + " " + fixName;
				Globals.primaryStage.setTitle(Globals.windowTitleBase + " (" + fixtureString + ")");
			}
		} else {
			//use the base window title
			Globals.primaryStage.setTitle(Globals.windowTitleBase);
		}
	}

	/**
	 * For a valid fixture, rebuilds the sample time controls, reads the first combo box's
	 * selection and sends it to every group when there are several, else to group 0.
	 */
	private void fixtureChange_sampleTime(Fixture fixChange) {
		if (fixChange.getFixtureProperties().isValidConnection()) {                    //if it is a real fixture should have these properties

			//get the groups from the fixture
			FixtureGroups fixtureGroups = virtualDevice.getFixture().getFixtureGroups();
			int numGroups = fixtureGroups.numberGroups();
			//set the sample rate combo either all the same or per group or none
			initialiseToolbarSampleTimeControl();

			//get the sample time selected by the user
			String sampleTimeStr = sampleTimeController.getSampleTimeControl().getComboBox(0).getSelectionModel().getSelectedItem();

			if (numGroups > 1) {
				List<ComboBox<String>> comboBoxes = sampleTimeController.getSampleTimeControl().comboBoxes();
				Map<Integer, SampleTimeState.TaggedComboBox> taggedComboBoxMap = sampleTimeController.getIntegerTaggedComboBoxMap(comboBoxes);
				sampleTimeController.getSampleTimeState().updateSampleTimeForAllGroups(sampleTimeStr, taggedComboBoxMap);
			} else {
				sampleTimeController.getSampleTimeState().sendSampleTimeUpdateToDevice(0, sampleTimeStr);
			}
		}
	}

	private void fixtureChangeSyntheticChannelControls(Fixture fixture) {
		RecordingTabPane recordingTabPane = tabManager.recordingTabPane();
		recordingTabPane.fixtureChangeSyntheticChannelControls(fixture);
	}

	private void fixtureChangeShuntControls(Fixture fixture) {
		RecordingTabPane recordingTabPane = tabManager.recordingTabPane();
		recordingTabPane.fixtureChangeShuntControls(fixture);
	}

	public ScaleManager getScaleManager() {
		return scaleManager;
	}

	public Map<String, List<String>> getQuickZoomAxisSeriesMap() {
		return quickZoomAxisSeriesMap;
	}

	public BooleanProperty hoverHighlightProperty() {
		return hoverHighlight;
	}

	public void registerOnShutdownTask(Runnable runnable) {
		shutdownTasks.add(runnable);
	}

	public MutableColorPropertyProvider getColorPropertyProvider() {
		return colorPropertyProvider;
	}

	public ChannelManager getChannelManager() {
		return channelManager;
	}

	/**
	 * Highlights a channel's line only when the chart exists, hover highlighting is on, more than
	 * one channel is enabled and this channel is enabled.
	 */
	public void onHighlightChannel(String groupId, String channelId) {
		//if chart has not yet been initialised, do nothing
		if (mainChart2dCanvas == null) { return; }
		if (!hoverHighlightProperty().get()) { return; }
		if (channelManager.enabledChannelCount() == 1) { return; }
		if (!channelManager.isChannelEnabled(groupId, channelId)) { return; }
		mainChart2dCanvas.yAxisList.highlightOn(groupId, channelId);
	}

	public void onStopHighlightChannel() {
		if (mainChart2dCanvas == null) { return; }
		mainChart2dCanvas.yAxisList.highlightOff();
	}

	public void onHighlightGroup(String groupId) {
		if (mainChart2dCanvas == null) { return; }
		if (!hoverHighlightProperty().get()) { return; }
		if (channelManager.enabledChannelCount() == 1) { return; }
		if (!channelManager.isGroupEnabled(groupId)) { return; }
		mainChart2dCanvas.yAxisList.highlightOn(groupId);
	}

	@Override
	public TabManager getTabManager() {
		return tabManager;
	}

	@Override
	public ChartSplitManager getChartSplitManager() {
		return chartSplitManager;
	}

	public void resetTabPositions() {
		tabManager.resetPositions();
		chartSplitManager.resetPositions();
	}

	public AutoAnnotationManager getAutoAnnotationManager() {return autoAnnotationManager;}

	private void onSimultaneousReadsChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
		if (mainChart2dCanvas.mainView != null) {
			mainChart2dCanvas.mainView.setAllowSimultaneousReads(newValue);
		}
		if (timeline2dCanvas.mainView != null) {
			timeline2dCanvas.mainView.setAllowSimultaneousReads(newValue);
		}
	}

	/**
	 * HEADERREAD: new views, the stream's channel list, rolling location on the FX thread, header
	 * valid. RUNNING: recording state, running flag, new annotations and file locations, then the
	 * stream thread waits up to 5 s for those FX tasks. STOPPED: running flag off, stopped
	 * controls, sample time unlocked, saves, polling back on. WAITHEADER: running-state controls.
	 */
	private void onStreamStateChanged(ObservableValue observable, StreamStates oldValue, StreamStates newValue) {
		switch (newValue) {
			case HEADERREAD:
				createViews();
				/*
				 * Clear the reference and then set it again, so that
				 * listeners are notified of the new device channels.
				 */
				setDeviceChannelsRef(null);
				setDeviceChannelsRef(getStreamSource().getDeviceChannels());
				Platform.runLater( () -> {
					getDeviceChannelsRef();
					initLocationManagerAsRolling();
				});
				headerIsValid = true;
				break;
			case RUNNING:
				streamControlProperties.setStreamControlState(StreamControlState.RECORDING);
				JavaFXUtilities.runOnFxThread(() -> {
					isStreamRunningProperty.set(true);
				});
				Platform.runLater(this::createAnnotations);
				Platform.runLater(() -> {
					windowPropertiesFileLocation = new File(getStreamSource().getLiveFileBasePath(), "window.properties");
					colorPropertiesFileLocation = new File(getStreamSource().getLiveFileBasePath(), "trace-colors.properties");
				});
				// The stream thread reads the first data only once the above has run, so the
				// auto-annotation rules see the stream from its first record.
				FutureTask<Void> ready = new FutureTask<>(() -> null);
				// Platform.runLater runs tasks in the order posted, so once this empty task has
				// run the three tasks posted above have run too.
				Platform.runLater(ready);
				try {
					if (!Platform.isFxApplicationThread()) {
						ready.get(5, java.util.concurrent.TimeUnit.SECONDS);
					}
				} catch (InterruptedException | ExecutionException | TimeoutException e) {
					LOGGER.warn("Stream started before its annotations were ready", e);
				}
				break;
			case STOPPED:
				JavaFXUtilities.runOnFxThread(() -> {
					isStreamRunningProperty.set(false);
				});
				streamControlProperties.setStreamControlState(StreamControlState.STOPPED);
				setStreamControlsToStoppedState();
				if (!(virtualDevice instanceof BreakerMeasureDevice)) {
					sampleTimeController.getSampleTimeControl().setDisable(false);
				}
				saveAnnotations();
				saveWindowProperties();
				setPollEnabled(true);
				resetStreamUI();
				break;
			case WAITHEADER:
				setStreamControlsToRunningState();
				break;
		}
	}

	private void onStreamStateStrChanged(ObservableValue observable, String oldValue, String newValue) {
		streamStateStr = newValue;
	}

	private void showRecordingProperties(ActionEvent e) {
		RecordingProperties recordingProperties = new RecordingProperties(this);
		recordingProperties.show();
	}

	private static void showDeviceProperties(ActionEvent e) {
		Globals.qpsMainController.getDevice().deviceProperties();
	}

	private void onStatsGridButton(ActionEvent event) {
		showStatsGridWindow();
	}

	private void onSaveAllDataButton(ActionEvent e) {
		saveAllData();
	}

	private void onSnapshotButton(ActionEvent e) {
		SnapshotPopup snapshotPopup = new SnapshotPopup(snapshot);
		snapshotPopup.show(btnSnapshot);
	}

	private void onDiskSpaceButton(ActionEvent event) {
		displayFreeDiskSpace();
	}

	/**
	 * When a save reports complete, the dialog is closed and the progress timer stopped and
	 * dropped on the FX thread; dropping the timer is what releases a synchronous saveToCSV.
	 */
	private void onCsvSaveInProgressChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
		if (newValue) {
			Platform.runLater(() -> {
				showSaveStatusDialog.close();
				showSaveStatusDialog = null;
				saveAsAnimationTimer.stop();
				saveAsAnimationTimer = null;
				csvSaveInProgress2.set(false);
			});
		}
	}

	private void onLastFileNameChanged(ObservableValue observable, String oldValue, String newValue) {
		Platform.runLater(() -> {
			if (showSaveStatusDialog != null) {
				showSaveStatusDialog.updateLastFileName(newValue);
			}
		});
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			LOGGER.error("Interrupt in initUIFeedback", e);
		}
	}

	/**
	 * Thirty frames a second while streaming, five a second otherwise.
	 */
	private void onHighRefreshChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
		if (newValue) {
			updateMinDelayPeriodSeconds.set(1.0 / 30.0);
		} else {
			updateMinDelayPeriodSeconds.set(0.200);
		}
	}

	private void onTimeIntervalChanged(ObservableValue observable, Number oldValue, Number newValue) {
		displayUpdateTimer.setTimeInterval(newValue.doubleValue());
	}

	/**
	 * Used to refresh the labels relative to chart data when it becomes visible again. Also refresh the static timeline
	 * contents.
	 *
	 * @param observable ObservableValue
	 * @param oldValue Boolean old
	 * @param newValue Boolean new
	 */

	private void onTimelineEnabledChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
		if (newValue) {
			forceMainChartReread.set(true);
			forceTimelineReread.set(true);
			repositionChartCenterLabel(); //recreate this label and fill
		}
	}


	private void onHiddenStatsRecordSelected(ObservableValue observable, Number oldValue, Number newValue) {
		long clickRecNo = newValue.longValue();
		gotoRecNumber(clickRecNo);
	}

	private void onStatsRecordSelected(ObservableValue observable, Number oldValue, Number newValue) {
		long clickRecNo = newValue.longValue();
		gotoRecNumber(clickRecNo);
	}


	/**
	 * Resize done: cancels pending rereads and unblocks data drawing for both charts.
	 */
	private void onRereadBlockCleared(ObservableValue observable, Boolean oldValue, Boolean newValue) {
		if (!newValue) {
			forceMainChartRereadAfterNextUpdate.set(false);
			blockMainChartDataDrawUntilReread.set(false);
			forceTimelineRereadAfterNextUpdate.set(false);
			blockTimelineDataDrawUntilReread.set(false);
		}
	}


	/**
	 * Any count of 0 or more blocks data drawing on both charts until their next reads, and the
	 * rereads are scheduled from the end of the current frame.
	 */
	private void onRecordNumberChanged(ObservableValue observable, Number oldValue, Number newValue) {
		if (newValue.intValue() >= 0) {
			forceMainChartRereadAfterNextUpdate.set(true);
			blockMainChartDataDrawUntilReread.set(true);
			forceTimelineRereadAfterNextUpdate.set(true);
			blockTimelineDataDrawUntilReread.set(true);
		}
	}

	/**
	 * The brief null set to force notification also reaches the channel manager and the record
	 * enable control; the stats cache step skips it.
	 */
	private void onDeviceChannelsChanged(ObservableValue value, DeviceChannels channels, DeviceChannels newValue) {
		channelManager.setDeviceChannels(newValue);

		RecordingTabPane recordingTabPane = tabManager.recordingTabPane();
		RecordEnableControl recordEnableControl = recordingTabPane.getRecordEnableControl();
		recordEnableControl.linkDeviceChannels();

		initialiseStatsCache(newValue);
	}

	private void onTimeUnitsChanged(ObservableValue observable, TimeUnit.TimeUnits oldValue, TimeUnit.TimeUnits newValue) {
		mainfxChart2dOptions.timeFormatDuration.setTimeUnits(newValue);
		timelinefxChart2dOptions.timeFormatDuration.setTimeUnits(newValue);
	}

	/**
	 * Shows the tab named by the app setting when a stream starts; any other setting leaves the
	 * tabs as they are.
	 */
	private void onRunningTabSelect(ObservableValue value, Boolean wasRunning, Boolean running) {
		if (running) {
			String selectedTab = ConfigManager.getInstance().getAppConfigManager().getRecordingStartTabBehaviour();
			if (selectedTab.equalsIgnoreCase("Show Annotations Control")) {
				tabManager.showTab("Annotations");
			} else if (selectedTab.equalsIgnoreCase("Show Summary Control")) {
				tabManager.showTab("Summary");
			} else if (selectedTab.equalsIgnoreCase("Show Channels Control")) {
				tabManager.showTab("Channels");
			} else if (selectedTab.equalsIgnoreCase("Show Statistics Control")) {
				tabManager.showTab("Statistics");
			} else if (selectedTab.equalsIgnoreCase("Show Cursors Control")) {
				tabManager.showTab("Cursors");
			}
		}
	}

	/**
	 * Any increment of the marker counter clears the stored user annotation type objects.
	 */
	private static void onAnnotationTypesChanged(ObservableValue observable, Number oldValue, Number newValue) {
		AnnotationData.getInstance().userTypes.getUserTypeObjects().clear();
	}

	private void onInitStatsButton(ActionEvent event) {
		showStatsGridWindow();
	}

	/**
	 * A device value with an allowed list and an optional map; isError and isValid flip once any
	 * value is stored.
	 */
	static class DeviceValue<T> {
		public T value;
		public boolean isError = true;
		public boolean isValid = false;

		private final String[] validValues;
		private String[] mapValues = null;

		public DeviceValue(String[] validValues, String[] mapValues) {
			this.validValues = validValues;
			this.mapValues = mapValues;
		}

		public DeviceValue(String[] validValues) {
			this.validValues = validValues;
		}

		/**
		 * Entries of mapValues are replaced by the validValues entry at the same index, compared
		 * exactly: for run power PLUGGED becomes ON and PULLED becomes OFF, while ON stays ON
		 * because idx runs past the end of the map.
		 */
		public void setValue(T value) {
			if (mapValues != null) {
				int idx = 0;
				for (String strValid : mapValues) {
					if (strValid.equals(value)) {
						break;
					}
					idx++;
				}
				if (idx < mapValues.length) {
					value = (T) validValues[idx];
				}
			}
			this.value = value;
			isError = false;
			isValid = true;
		}

		/**
		 * Without a list any string is valid; otherwise the trimmed string must equal an entry
		 * ignoring case, e.g. " manual " matches MANUAL.
		 */
		public boolean isStringValid(String s) {
			boolean retVal = false;

			if (validValues != null) {
				//compare to our list of valid values and set the valid flag if we have a match
				s = s.trim().toLowerCase();
				for (String strValid : validValues) {
					if (strValid.toLowerCase().equals(s)) {
						retVal = true;
						break;
					}
				}
			} else {
				retVal = true;
			}

			return retVal;
		}
	}
}
