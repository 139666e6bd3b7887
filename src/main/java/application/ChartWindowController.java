package application;

import FileIO.StoredCursorProperties;

import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;

import quataLio.QuataLio;
import annotations.Annotations;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.StreamToggleButton;
import application.chartWindow.tabPanes.controls.autoanno.AutoAnnotationManager;
import application.chartWindow.tabPanes.controls.performance.UIChartStats;
import application.chartWindow.tabPanes.controls.performance.UILongStat;
import application.chartWindow.tabPanes.controls.performance.UIWriteStats;
import application.chartWindow.tabPanes.controls.zoom.ZoomControl;
import application.sampleTime.SampleTimeController;
import valdeTor.ArchiveLoadingProgressDialog;

import gartaLin.GartaLinControls;
import gartaLin.ChartWindowHighlightRegion;
import gartaLin.MainChartTimelineContextMenu;
import gartaLin.TimelineHighlightRegion;
import color.MutableColorPropertyProvider;

import com.elsano.channels.ChannelManager;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.StreamSource;

import norroRen.DeviceInfoBase;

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
import zenteRix.virtualDevice.VirtualDevice;

import scale.ScaleManager;

import utils.DebugUtil;
import utils.TimeFormatRecordGroup;
import utils.javafx.QAnimationTimer;

/**
 * Controller class for the Chart Window
 */
public class ChartWindowController implements ChartWindowInterface, TimelineMenuInterface, SaveAsInterface, ExportToCSVInterface, StreamingInterface, StreamingPreferences, StreamSource.OnDataAvailableEventListener {


	/**
	 * A single logger shared by all controller instances.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindowController.class);

	private AvailableDiskSpace availableDiskSpace;

	public HBox toolbarFreeDiskSpaceIndicatorContainer;
	public HBox toolbarMessageIndicatorContainer;
	public HBox toolbarRemoteConnectionIndicatorContainer;
	public HBox toolbarRecordingDirContainer;
	public HBox zoomControlContainer;
	public HBox liveStreamControlContainer;
	public HBox scaleControlContainer;
	public HBox connectionTypeIdentifierContainer;
	public ToggleButton hoverHighlightButton;
	public HBox voltageControlContainer;

	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;

	/// live connection flag
	private final BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);

	// Main chart and timeline locations and axis extent, updates required flag
	private final AtomicBoolean mainChartLocationUpdateRequired = new AtomicBoolean(false);
	/**
	 * These flags are atomic because they are set and cleared from different threads; a plain
	 * boolean could leave a request unseen by the drawing side.
	 */
	private final AtomicBoolean mainChartMaxExtentUpdateRequired = new AtomicBoolean(false);
	/**
	 * The timeline keeps its own pair of flags, so a location change on one view does not force an
	 * update on the other.
	 */
	private final AtomicBoolean timelineLocationUpdateRequired = new AtomicBoolean(false);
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
		return pauseAllReads;
	}

	/// Pause Main Chart Reads BooleanProperty
	private final BooleanProperty pauseMainChartReads = new SimpleBooleanProperty(false);
	/**
	 * Access Pause Main Chart Reads BooleanProperty
	 * @return BooleanProperty pauseMainChartReads
	 */
	public BooleanProperty pauseMainChartReadsProperty() {
		return pauseMainChartReads;
	}

	/// Main Chart Read Min Delay Ms IntegerProperty
	private final IntegerProperty mainChartReadMinDelayMs = new SimpleIntegerProperty(0);
	/**
	 *  Access Main Chart Read Min Delay Ms IntegerProperty
	 * @return IntegerProperty mainChartReadMinDelayMs
	 */
	public IntegerProperty mainChartReadMinDelayMsProperty() {
		return mainChartReadMinDelayMs;
	}

	/// Pause Timeline Reads BooleanProperty
	private final BooleanProperty pauseTimelineReads = new SimpleBooleanProperty(false);
	/**
	 * Access Pause Timeline Reads BooleanProperty
	 * @return BooleanProperty pauseTimelineReads
	 */
	public BooleanProperty pauseTimelineReadsProperty() {
		return pauseTimelineReads;
	}

	/// Timeline Read Min Delay Ms IntegerProperty
	private final IntegerProperty timelineReadMinDelayMs = new SimpleIntegerProperty(0);
	/**
	 * Access Timeline Read Min Delay Ms IntegerProperty
	 * @return IntegerProperty timelineReadMinDelayMs
	 */
	public IntegerProperty timelineReadMinDelayMsProperty() {
		return timelineReadMinDelayMs;
	}

	/// Min Update Delay Manual Period DoubleProperty
	private final DoubleProperty updateMinDelayPeriodSeconds = new SimpleDoubleProperty(0.2);
	/**
	 * Access Update Min Delay Manual Period DoubleProperty
	 * @return DoubleProperty updateMinDelayPeriodSeconds
	 */
	public DoubleProperty  updateMinDelayPeriodSecondsProperty() {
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
	private final IntegerProperty statSampleCount = new SimpleIntegerProperty(50);
	
	/// Access Stat Sample Count Integer property
	/**
	 * Access Stat Sample Count Integer property
	 * @return IntegerProperty statSampleCount
	 */
	public IntegerProperty statSampleCountProperty() {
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
	 * Both chart stats objects share statSampleCount, so changing that property resizes main chart
	 * and timeline statistics together. The 0.75 is passed to each the same way.
	 */
	final private UIChartStats mainChartUIStats = new UIChartStats(DebugUtil.isShowPerformanceControls(), statSampleCount, 0.75);
	/**
	 * Uses the same sample count and factor as the main chart stats, so the two sets of figures
	 * stay comparable.
	 */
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

	private MutableColorPropertyProvider colorPropertyProvider;

	private Node snapshotChannelComponent;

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

	@FXML
	public ToolBar mainToolbar;

	@FXML
	private Button btnSnapshot;

	@FXML
	public Button btnConnectionType;

	/// handle to streaming control toggle buttons
	private StreamToggleButton streamToggleButton;

	@FXML
	private Button btnSaveAs;

	@FXML
	private Button btnStatsWindow;

	@FXML
	private HBox hboxStreamingControls;

	@FXML
	private HBox hboxSampleTime;

	private TabManager tabManager;

	private ChartSplitManager chartSplitManager;

	private ConnectionMonitorLabel connectionMonitorLabel;

	/// hover highlight enabled flag
	private final BooleanProperty hoverHighlight = new SimpleBooleanProperty(true);

	/**
	 * Null until a window duration has been recorded; readers must handle the null case.
	 */
	private Duration lastWindowDuration = null;

	private ZoomControl zoomControl;

	/**
	 * Null until cursor properties have been stored.
	 */
	private StoredCursorProperties storedCursorProperties = null;

	/// quick zoom series lists keyed by axis
	private final Map<String, List<String>> quickZoomAxisSeriesMap = Collections.synchronizedMap(new HashMap<>());

	/// location managers for the main chart and the timeline
	private final WindowLocationManager mainChartWindowLocationManager = new WindowLocationManager(null);
	/**
	 * The timeline starts in MAXIMIZED mode while the main chart uses the default, so the two
	 * managers begin with different time spans.
	 */
	private final WindowLocationManager timelineWindowLocationManager = new WindowLocationManager(null, TimeLocationMode.MAXIMIZED);

	/**
	 * The scale manager is built with 10 as its only argument.
	 */
	private final ScaleManager scaleManager = new ScaleManager(10);
	private final ChannelManager channelManager = new ChannelManager();
	private final AutoAnnotationManager autoAnnotationManager = new AutoAnnotationManager();

	@Override
	public WindowLocationManager getMainChartWindowLocationManager() {
		return mainChartWindowLocationManager;
	}

	@Override
	public WindowLocationManager getTimelineWindowLocationManager() {
		return timelineWindowLocationManager;
	}

	public void refreshAnnotationMarkers() {
        // The counter's value carries no meaning; bumping it by one changes the property so every
        // listener fires and clears its markers. Listeners must react to any change, not to a
        // given number.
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
	private GartaLinControls gartaLinControls;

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
	
	private final TimeFormatRecordGroup timeFormatRecordGroup = new TimeFormatRecordGroup();

	// the chart centre marker line
	private final Label chartCenterLabel = new Label();

	/**
	 * Tasks gathered in order for running at shutdown; it is a plain ArrayList, so adding to it is
	 * not guarded against concurrent use.
	 */
	private final List<Runnable> shutdownTasks = new ArrayList<>();
	// set once a data source has been linked
	private final AtomicBoolean sourceLinked = new AtomicBoolean(false);

	// true once the main view has been initialised
	private boolean mainViewInitialised = false;

	/**
	 * Both start true so the first read of each view is treated as initial; each view has its own
	 * flag and clearing one leaves the other unchanged.
	 */
	private boolean initialMainChartRead = true;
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
	private volatile QuataLio statsGridWindow;

	private StatsGridProperties savedStatsGridPropertiesRef;
	
	/// display of save as progress
	private SaveAsProgressDialog showSaveStatusDialog;
	/// display of save as progress
	private QAnimationTimer saveAsAnimationTimer;
	// the flag used to indicate the save as is in progress

	public final AtomicBoolean csvSaveInProgress = new AtomicBoolean(false);
	/**
	 * A second, separate in-progress flag; it is atomic like the first so it can be tested and set
	 * across threads.
	 */
	public final AtomicBoolean csvSaveInProgress2 = new AtomicBoolean(false);

	/**
	 * Command-line snapshot settings are static, so they belong to the class and are seen by every
	 * controller instance.
	 */
	private static boolean wantComandLineSnapshot = false;
	private static String [] wantComandLineSnapshot_params = null;
    private static String wantComandLineSnapshot_filePath = null;
	private boolean wantSnapshot = false;

	// user recording in progress
	private boolean userRecording = false;
	// data stored here for recording in progress data gets
	private final LinkedBlockingQueue<GroupedSourceDataBufferLists> mainChartDataQ = new LinkedBlockingQueue<>();
	/**
	 * Unbounded queue: offers never block, so the queue grows if the timeline consumer falls
	 * behind.
	 */
	private final LinkedBlockingQueue<GroupedSourceDataBufferLists> timelineDataQ = new LinkedBlockingQueue<>();
	// background data read threads for the main chart and the timeline
	private Thread mainChartDataReadTask = null;
	/**
	 * Null until a read thread is started; code that uses it must handle the null case.
	 */
	private Thread timelineDataReadTask = null;
	/**
	 * End record number of the dataset; datasetPrevEndRecNo keeps the earlier value so the two can
	 * be compared to tell how far the data has grown.
	 */
	protected LongProperty datasetEndRecNo = new SimpleLongProperty();
	protected LongProperty datasetPrevEndRecNo = new SimpleLongProperty();
	protected LongProperty datasetStartRecNo = new SimpleLongProperty();
	/// data poll thread control flags
	volatile boolean terminatePoll = false;
	/**
	 * Volatile so the poll thread and the controlling thread see each other's changes without
	 * taking a lock.
	 */
	volatile boolean pollRunning = false;
	Thread dataPollThread = null;
	/**
	 * Volatile, as it is written on one thread and read by the poll thread.
	 */
	private volatile boolean pollDoStartStream = false;
	private final BooleanProperty isStreamRunningProperty = new SimpleBooleanProperty(false);
	private final BooleanProperty isChartDataAvailableProperty = new SimpleBooleanProperty(false);
	/**
	 * Static counter shared by all instances; it is not synchronised.
	 */
	private static int threadNumber = 0;
	/**
	 * Volatile so other threads see promptly that the views are being closed.
	 */
	private volatile boolean closeViewsInProgress = false;
	boolean headerIsValid = false;
	private String streamStateStr = "Stopped";
	private String streamStateLabel = "";
	private TreeFileEntry treeFileEntry;
	private TreeDeviceEntry treeDeviceEntry;
	private DeviceInfoBase deviceInfo;
	private StatsGridProperties statsGridProperties;

	Label txtOverlay = new Label();
	private final InitialDataValues initialDataValues = new InitialDataValues();
	/**
	 * Starts true, meaning no clear is pending when the window opens; volatile so changes cross
	 * threads.
	 */
	volatile boolean clearStatsGridWindowDone = true;
	private VirtualDevice virtualDevice = null;


	/**
	 * Inner class used to help run where more than one view is being updated, in this case a
	 * data location notification requires both views to be redrawn.
	 */
	static class ChartUpdateHelper {
		/**
		 * Per-view state that is only set and read through its owner; instances are built here and
		 * not shared between views.
		 */
		boolean isFree = false;
		/**
		 * Set separately from isFree, so a view may be free without its archive being ready.
		 */
		boolean isArchiveReady = false;
	}

	static class InitialDataValues {

		ChartWindowController.DeviceValue<String> enableTriggerMode;
		ChartWindowController.DeviceValue<String> runPowerState;
		/**
		 * constructor for initial data values object
		 */

		InitialDataValues() {

			// Trigger mode is built from only its allowed names; unlike runPowerState it passes no
			// second array.
			enableTriggerMode = new ChartWindowController.DeviceValue<>(new String[]{"MANUAL", "EXTERNAL"});

			// Run power state accepts four names; the second array holds the subset PLUGGED and
			// PULLED, kept apart from ON and OFF.
			runPowerState = new ChartWindowController.DeviceValue<>(new String[]{"ON", "OFF", "PLUGGED", "PULLED"}, new String[]{"PLUGGED", "PULLED"});
		}
	}
}
