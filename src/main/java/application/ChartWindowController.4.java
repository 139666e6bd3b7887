package application;

import Channels.ChannelInfoRecord;

import ElraVio.FXChart2d;
import annotations.Annotations;
import application.chartWindow.tabPanes.StatsTabPane;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.performance.UIChartStats;
import valdeTor.ArchiveLoadingProgressDialog;
import valdeTor.DSViewArchiveLoadingProgressDialog;
import valdeTor.TLCacheArchiveLoadingProgressDialog;
import com.elsano.qc.utils.pairs.LongLongPair;

import dataSource.BufferDataStats;
import dataSource.DataStreamView;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadGroupData;
import dataSource.ReadRequestBlock;
import dataSource.StreamSource;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

import location.TimeLocationMode;
import location.WindowLocation;
import location.WindowLocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.DebugUtil;
import utils.stats.CacheStats;

public class ChartWindowController implements ChartWindowInterface, TimelineMenuInterface, SaveAsInterface, ExportToCSVInterface, StreamingInterface, StreamingPreferences, StreamSource.OnDataAvailableEventListener
{

    private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindowController.class);

    private FXChart2d mainChart2dCanvas;
    private FXChart2d timeline2dCanvas;

    private final BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);

    private final AtomicBoolean mainChartLocationUpdateRequired = new AtomicBoolean(false);
    private final AtomicBoolean mainChartMaxExtentUpdateRequired = new AtomicBoolean(false);
    private final AtomicBoolean timelineLocationUpdateRequired = new AtomicBoolean(false);
    private final AtomicBoolean timelineMaxExtentUpdateRequired = new AtomicBoolean(false);

    private final IntegerProperty mainChartReadMinDelayMs = new SimpleIntegerProperty(0);

    private final IntegerProperty timelineReadMinDelayMs = new SimpleIntegerProperty(0);

    /**
     * This is a fair lock shared by both views, so their reads queue in arrival order.
     */
    private final Lock readLock = new ReentrantLock(true);
    private final BooleanProperty allowSimultaneousReads = new SimpleBooleanProperty(true);

    private final UIChartStats mainChartUIStats = new UIChartStats(DebugUtil.isShowPerformanceControls(), statSampleCount, 0.75);

    private final UIChartStats timelineChartUIStats = new UIChartStats(DebugUtil.isShowPerformanceControls(), statSampleCount, 0.75);

    private TabManager tabManager;

    private final WindowLocationManager mainChartWindowLocationManager = new WindowLocationManager(null);
    private final WindowLocationManager timelineWindowLocationManager = new WindowLocationManager(null, TimeLocationMode.MAXIMIZED);

    /**
     * Countdown of refreshes between attempts to create the live timeline view.
     */
    private int timelineSkipFrameCount = 10;
    private final AtomicBoolean awaitingFirstData = new AtomicBoolean(false);

    private final ChartUpdateHelper mainViewHelper = new ChartUpdateHelper();

    private final ChartUpdateHelper timelineViewHelper = new ChartUpdateHelper();

    private boolean mainViewInitialised = false;

    private boolean initialMainChartRead = true;

    private boolean initialTimelineRead = true;

    private ArchiveLoadingProgressDialog archiveLoadingProgressDialog;

    private final AtomicBoolean forceMainChartReread = new AtomicBoolean(false);

    private final AtomicBoolean forceTimelineReread = new AtomicBoolean(false);

    final ReadRequestBlock mainDataRRB = new ReadRequestBlock();

    private BufferDataStats[] mainBufferDataStats = null;

    private Long lastMainChartReadTriggerTime = null;

    final ReadRequestBlock timelineRRB = new ReadRequestBlock();

    private BufferDataStats[] timelineBufferDataStats = null;

    private Long lastTimelineReadTriggerTime = null;

    private final ObjectProperty<Annotations> annotations_2 = new SimpleObjectProperty<>(null);

    private final LinkedBlockingQueue<GroupedSourceDataBufferLists> mainChartDataQ = new LinkedBlockingQueue<>();

    private final LinkedBlockingQueue<GroupedSourceDataBufferLists> timelineDataQ = new LinkedBlockingQueue<>();

    private final BooleanProperty isChartDataAvailableProperty = new SimpleBooleanProperty(false);
    /**
     * Volatile, because it is read at the start of every data refresh to stop reads while views
     * close.
     */
    private volatile boolean closeViewsInProgress = false;

    boolean headerIsValid = false;

    private void refreshMainView()
    {
        if (this.mainChart2dCanvas.mainView != null)
        {
            if (this.mainChart2dCanvas.mainView.status.isFree())
            {
                try
                {
                    if (!awaitingFirstData.get())
                    {
                        this.mainChart2dCanvas.progressIndicator.disarmProgressIndicator();
                    }
                    if (this.mainChart2dCanvas.mainView.getDataBufferList() != null)
                    {
                        LongLongPair pair = masterGroupTimeFinalRecNumber(this.mainChart2dCanvas.mainView.getDataBufferList());
                        long timePerCountNS = pair.getP();   //store timePerCount_nS, remember it for later
                        long datasetFinalRecNo = pair.getQ();
                        // A value of -1 means masterGroupTimeFinalRecNumber found no enabled,
                        // non-sparse channel with a positive period. The timeline view's sample
                        // period is used instead.
                        if (timePerCountNS == -1)
                        {
                            timePerCountNS = this.timeline2dCanvas.mainView.getSamplePeriod_nS();
                        }
                        if (datasetFinalRecNo >= 1)
                        {
                            // Maximum extent is the final record number times the fastest sample
                            // period. Example: 1,000,000 records at 250 ns gives 250 ms. It is
                            // only set when at least one record exists.
                            final Duration duration = Duration.ofNanos(datasetFinalRecNo * timePerCountNS);
                            this.mainChartWindowLocationManager.setMaximumTimeExtent(duration);
                            // Clearing this flag ends the archive-loading progress dialog on the
                            // next progress update.
                            initialMainChartRead = false;
                        }
                        // This reads the flag from the previous refresh, so the menus are enabled
                        // only from the second refresh that finds data.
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
                // These helpers are reset even when the refresh threw, so a failed refresh cannot
                // block later reads.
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
                        this.mainChart2dCanvas.mainView = streamSource.createView(0);
                        this.mainChart2dCanvas.mainView.setViewOwner("MainChart");
                        this.mainChart2dCanvas.mainView.setReadLock(this.readLock);
                        this.mainChart2dCanvas.mainView.setAllowSimultaneousReads(this.allowSimultaneousReads.get());
                        // Deferred to the FX thread, unlike the live path below, which clears the
                        // flag at once.
                        Platform.runLater(() -> mainViewInitialised = true);
                        configureMainChartReadMonitors();
                    }
                }
                else
                {
                    mainViewInitialised = false;
                    // A live view is only created once the source has written at least one record
                    // and the header has been validated.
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
                    // In live mode, view creation is tried only every 10th refresh. The counter is
                    // reset to 10 only when a view is actually created, so after the first
                    // countdown it tries on every refresh until it succeeds.
                    if (--timelineSkipFrameCount <= 0)
                    {
                        if (streamSource.isValid() && headerIsValid)
                        {
                            this.timeline2dCanvas.mainView = streamSource.createView(0);
                            this.timeline2dCanvas.mainView.setViewOwner("Timeline");
                            this.timeline2dCanvas.mainView.setReadLock(this.readLock);
                            this.timeline2dCanvas.mainView.setAllowSimultaneousReads(this.allowSimultaneousReads.get());
                            timelineSkipFrameCount = 10;
                            configureTimelineReadMonitors();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the pair (fastest sample period in ns, final record number of the list holding that
     * channel). Both are -1 if no enabled, non-sparse channel has a period above 0.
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
                        // The <= test means that on a tie, the later list wins and its final
                        // record number is reported.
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
     * Shows a loading dialog while the first timeline read of an archive is pending, and hides it
     * once a read has set the maximum extent. Live connections never show it.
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
                        // Whether the cache dialog or the data-stream dialog is used depends on
                        // whether the timeline cache is doing its initial load for this record
                        // count.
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
                    // The main chart is hidden while the dialog is up, and shown again when the
                    // dialog is dismissed below.
                    mainChart2dCanvas.setHideCanvas(true);
                }
            }
        }
        else
        {
            if (archiveLoadingProgressDialog != null)
            {
                // The dialog is cleared only if it is still showing. A dialog closed some other
                // way keeps its reference.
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

        // A read goes ahead if this view is in archive mode, or when both views are free. In live
        // mode this keeps main and timeline reads from overlapping.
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
                // Throttle: a read started less than mainChartReadMinDelayMs ago blocks a new one.
                // With the default of 0, nothing is throttled.
                if ((currentTimeMillis - this.lastMainChartReadTriggerTime) < this.mainChartReadMinDelayMs.get())
                {
                    return;
                }
            }

            // Pending-update flags are cleared before the read is issued. A change arriving during
            // the read can then set them again and trigger another read.
            this.mainChartLocationUpdateRequired.set(false);
            this.mainChartMaxExtentUpdateRequired.set(false);
            this.forceMainChartReread.set(false);

            //and set the required record number
            long samplePeriodNS;
            StreamSource streamSource = this.getStreamSource();
            if (streamSource.isValid())
            {
                samplePeriodNS = streamSource.getSamplePeriod_nS();
            }
            else
            {
                samplePeriodNS = this.mainChart2dCanvas.yAxisList.getTimePerCount_nS();
            }

            final WindowLocation windowLocation = this.mainChartWindowLocationManager.getCurrentWindowLocation();

            final long startTimeNanos = Math.max(0, windowLocation.getStartTime().toNanos());
            // Record index is the start time divided by the sample period, rounded down, so the
            // first partly visible sample is included. Example: 2,500 ns start with a 1,000 ns
            // period gives record 2.
            final long startRecNo = Math.round(Math.floor((double) startTimeNanos / samplePeriodNS));
            final long endTimeNanos = Math.max(0, windowLocation.getEndTime().toNanos());
            // The end index rounds up, so the last partly visible sample is fetched too. Example:
            // 7,200 ns with a 1,000 ns period gives record 8, making an eight-record span from
            // record 0.
            final long endRecNo = Math.round(Math.ceil((double) endTimeNanos / samplePeriodNS));
            this.mainChartUIStats.nextWindowDuration(windowLocation.getDuration().toNanos());

            double windowZoomFactor = 1;

            //if view extent is not zero, try to optimise data request
            if (!this.mainChartWindowLocationManager.getMaximumExtent().equals(Duration.ZERO))
            {
                long recordCount = endRecNo - startRecNo;
                // This is plain records per pixel, with no rounding. Example: 4,000 records over
                // 800 pixels gives 5.0. It stays 1 until the maximum extent is non-zero.
                windowZoomFactor = recordCount / dataAreaWidth;
            }
            // A zero or negative width means the canvas has no layout yet, so no read is sent. The
            // update flags cleared above stay cleared anyway.
            if (dataAreaWidth > 0)
            {
                this.mainChart2dCanvas.mainView.status.setFilling();
                this.mainChart2dCanvas.progressIndicator.armProgressIndicator(true);

                // The stats array is rebuilt only when the channel count changes. Otherwise the
                // same array is reused and cleared before each request.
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
                // The throttle timestamp is taken after readData returns, so the delay counts from
                // when the request was handed off.
                this.lastMainChartReadTriggerTime = System.currentTimeMillis();
                this.mainChartUIStats.incrementReadRequestCount();
            }
        }
    }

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
            // This stays at -1 when the maximum extent is still zero, so the request carries no
            // decimation hint until the recording length is known.
            double timelineZoomFactor = -1;

            //if view extent is not zero then try to optimise data request
            if (!this.timelineWindowLocationManager.getMaximumExtent().equals(Duration.ZERO))
            {
                long recordCount = endRecNo - startRecNo;
                // Zoom is the records per pixel, plus one, rounded up to the next power of two.
                // Example: 5,000 records over 1,000 pixels gives log2(6), which rounds up to 3, so
                // the zoom is 8. A zero-length window still gives 1, never 0.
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

                // Only while streaming with the timeline maximised is the end left open. The
                // request uses end record -1 and zoom -1 instead of a fixed window.
                final boolean fuzzyBehavior = (streamInProgress && this.timelineWindowLocationManager.getLocationMode() == TimeLocationMode.MAXIMIZED);
                if (fuzzyBehavior)
                {
                    this.timelineRRB.initialise(this.timelineDataQ, (int) pointsInChart, -1.0, getDeviceChannelsRef(), startRecNo, -1L, this.timelineBufferDataStats, startTimeNanos, endTimeNanos, this.timeline2dCanvas.progressIndicator.getProgressPercentage_x100());
                }
                else
                {
                    this.timelineRRB.initialise(this.timelineDataQ, (int) pointsInChart, timelineZoomFactor, getDeviceChannelsRef(), startRecNo, endRecNo, this.timelineBufferDataStats, startTimeNanos, endTimeNanos, this.timeline2dCanvas.progressIndicator.getProgressPercentage_x100());
                }
                // Timeline requests may stretch data to fill the width. Main chart requests set
                // this to false.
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

    private void loadAnnotations()
    {
        // Markers are refreshed before the new annotations are set, so old markers are cleared
        // first.
        refreshAnnotationMarkers();
        Annotations annotationsFromFile = new Annotations(this.getStreamSource().getArchiveFileBasePath(), this.getStreamSource().getSamplePeriod_nS());
        annotationsFromFile.loadFromFile();
        this.setAnnotations(annotationsFromFile);
        linkAnnotations();
    }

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
        // Cleared before being detached, so nothing still holding the old object keeps its
        // entries.
        this.getAnnotations().clear();
        this.setAnnotations(null);
        if (clearMarkers)
        {
            refreshAnnotationMarkers();
        }
    }

    private void createAnnotations()
    {
        // Markers are kept here because a new set is attached right away and linked again.
        clearAnnotations(false);
        // Live annotations use the live file path, while loaded ones use the archive path.
        this.setAnnotations(new Annotations(this.getStreamSource().getLiveFileBasePath(), this.getStreamSource().getSamplePeriod_nS()));
        linkAnnotations();
    }
}
