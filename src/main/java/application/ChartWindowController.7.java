package application;

import FileIO.StoredCursorProperties;
import FileIO.WindowProperties;

import ElraVio.FXChart2d;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.RecordEnableControl;
import application.chartWindow.tabPanes.controls.performance.UIChartStats;
import com.elsano.qc.jfxutils.JavaFXUtilities;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.StreamRecordModes;
import dataSource.StreamSource;

import devices.PowerRecordChannelOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.DateTimeException;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;

import location.TimeLocationMode;
import location.VerticalBounds;
import location.VerticalLocationMode;
import location.WindowLocation;
import location.WindowLocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import properties.ConfigManager;
import zenteRix.virtualDevice.VirtualDevice;

import scale.ScaleManager;
import scale.ScaleMode;

import utils.DebugUtil;
import utils.javafx.QAnimationTimer;

public class ChartWindowController implements ChartWindowInterface, TimelineMenuInterface,
        SaveAsInterface, ExportToCSVInterface, StreamingInterface, StreamingPreferences, StreamSource.OnDataAvailableEventListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindowController.class);

    private static final Duration DEFAULT_WINDOW_DURATION = Duration.ofMillis(200); //200ms

    private FXChart2d mainChart2dCanvas;
    private FXChart2d timeline2dCanvas;

    private final BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);

    private final Lock readLock = new ReentrantLock(true);
    private final BooleanProperty allowSimultaneousReads = new SimpleBooleanProperty(true);

    private final UIChartStats mainChartUIStats =
            new UIChartStats(DebugUtil.isShowPerformanceControls(), statSampleCount, 0.75);

    private final UIChartStats timelineChartUIStats =
            new UIChartStats(DebugUtil.isShowPerformanceControls(), statSampleCount, 0.75);

    /**
     * The object which manages the tab panes
     */
    private TabManager tabManager;

    private Duration lastWindowDuration = null;
    private StoredCursorProperties storedCursorProperties = null;
    private final WindowLocationManager mainChartWindowLocationManager = new WindowLocationManager(null);
    private final WindowLocationManager timelineWindowLocationManager = new WindowLocationManager(null, TimeLocationMode.MAXIMIZED);
    private final ScaleManager scaleManager = new ScaleManager(10);

    private QAnimationTimer displayUpdateTimer;

    protected String recordingName = "";

    //can be null if we are in live mode.
    private File windowPropertiesFileLocation = null;

    private final AtomicBoolean blockMainChartDataDrawUntilReread = new AtomicBoolean(false);
    private final AtomicBoolean blockTimelineDataDrawUntilReread = new AtomicBoolean(false);

    private boolean userRecording = false;


    private void createMainChartDataReadTask() {
        mainChartDataReadTask = new Thread(() -> {
            boolean terminateThread = false;

            while (!terminateThread) {
                try {
                    // take() blocks until an item arrives; a list with no data and an error code
                    // other than NoDataForRange or DummyData ends this loop, so queuing such a
                    // list is the way to stop the thread.
                    GroupedSourceDataBufferLists groupedDataBufferList = mainChartDataQ.take();

                    // Only the first group in the list is checked; a list whose first group is
                    // null or empty takes the error-code path even if later groups hold data.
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
                    // while waiting for a re-read is released even when the read produced no data.
                    blockMainChartDataDrawUntilReread.set(false);

                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop goes on and takes the next item, so
                    // interrupting this thread does not stop it.
                    LOGGER.error("Interrupt in mainChartDataReadTask", e);
                }
            }

        }, "CDataRead-" + (threadNumber++));

        mainChartDataReadTask.start();
    }

    private void createTimelineDataReadTask() {
        timelineDataReadTask = new Thread(() -> {

            boolean terminateThread = false;

            while (!terminateThread) {
                try {
                    GroupedSourceDataBufferLists groupedDataBufferList = timelineDataQ.take();

                    // Only the first group decides whether there is data; the dataset record
                    // numbers below are also read from that first group alone.
                    if (groupedDataBufferList.get(0) != null && !groupedDataBufferList.get(0).bufferList.isEmpty()) {
                        //we have data, all good
                        //set the position of the data set properties

                        datasetStartRecNo.set(groupedDataBufferList.get(0).datasetStartRecNo);

                        datasetEndRecNo.set(groupedDataBufferList.get(0).datasetFinalRecNo);

                        // Always one less than the final record number, so the previous end trails
                        // the current end by exactly one record; for a final record of 1000 this
                        // is 999.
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
                    // no data or the thread is about to stop.
                    blockTimelineDataDrawUntilReread.set(false);

                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop keeps running until a list with no
                    // data and an unknown error code arrives.
                    LOGGER.error("Interrupt in timelineDataReadTask", e);
                }

            }
        }, "TDataRead-" + (threadNumber++));

        timelineDataReadTask.start();
    }

    private final LinkedBlockingQueue<GroupedSourceDataBufferLists> mainChartDataQ = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<GroupedSourceDataBufferLists> timelineDataQ = new LinkedBlockingQueue<>();

    private Thread mainChartDataReadTask = null;
    private Thread timelineDataReadTask = null;
    protected LongProperty datasetEndRecNo = new SimpleLongProperty();
    protected LongProperty datasetPrevEndRecNo = new SimpleLongProperty();
    protected LongProperty datasetStartRecNo = new SimpleLongProperty();

    volatile boolean terminatePoll = false;
    volatile boolean pollRunning = false;
    Thread dataPollThread = null;

    private volatile boolean pollDoStartStream = false;

    private void createDataPoll() {
        dataPollThread = new Thread(() -> {
            pollRunning = true;

            while (!terminatePoll) {
                try {
                    // Polls roughly every 15 ms; pollDoStartStream is volatile so a request set on
                    // another thread is seen here, and it is cleared before setup so one request
                    // starts the stream once.
                    Thread.sleep(15);
                    StreamSource streamSource = getStreamSource();
                    if (streamSource != null) {
                        if (pollDoStartStream) {
                            pollDoStartStream = false;

                            //disable polling while we get set up
                            setPollEnabled(false);

                            // Order matters: stream data is cleared and the old views closed, with
                            // annotations and window properties saved, before the new stream is
                            // initiated.
                            streamSource.clearStreamData();

                            closeViews();

                            //which type of streaming - preview or persistent
                            StreamRecordModes streamMode = userRecording ? StreamRecordModes.PERSISTENTSTREAM : StreamRecordModes.PREVIEWSTREAM;

                            RecordingTabPane recordingTabPane = tabManager.recordingTabPane();
                            RecordEnableControl recordEnableControl = recordingTabPane.getRecordEnableControl();
                            PowerRecordChannelOptions powerRecordChannelOptions = recordEnableControl.getPowerRecordChannelOptions();

                            // The overriding delegate is handed to the stream source before the
                            // device is told the stream is starting and before initiateStream
                            // runs.
                            if (virtualDevice.hasOverridingStreamDelegate()) {
                                streamSource.setOverridingStreamDelegate(virtualDevice.getOverridingStreamDelegate());
                            }

                            virtualDevice.onStreamStart(getDeviceChannelsRef());

                            boolean initiated = streamSource.initiateStream(ConfigManager.getInstance().getUserConfigManager().getNextRecordingRootPath(), recordingName, getDeviceChannelsRef(), streamMode, powerRecordChannelOptions);

                            // If the stream fails to start, the UI is reset; polling was switched
                            // off above and this branch does not switch it back on.
                            if (!initiated) {
                                resetStreamUI();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the poll keeps going until terminatePoll is
                    // set.
                    LOGGER.error("Interrupt in data poll", e);
                }
            }
            pollRunning = false;

        }, "ChartPoll-" + (threadNumber++));

        dataPollThread.start();
    }

    private static int threadNumber = 0;
    private volatile boolean closeViewsInProgress = false;
    private VirtualDevice virtualDevice = null;

    public void closeViews() {
        //save any annotations and window properties
        saveColors(false);
        saveAnnotations();
        saveWindowProperties();
        //clear does not itself clear persistent annotations
        clearAnnotations(false);

        // Set only around the view shutdown and canvas clear, not during the saves above; the
        // finally block clears it even if shutdown throws.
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

    public void closeThreads() {
        // The flag is volatile, so the poll thread sees it on its next pass; join then waits up to
        // one sleep period plus any stream setup already running.
        terminatePoll = true;

        //close the display update timer
        if (displayUpdateTimer != null) {
            displayUpdateTimer.stop();
        }

        if (dataPollThread != null) {
            try {
                // Only the poll thread is joined; the two data read threads are stopped only by
                // the terminating item on their queues.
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

    public void addStreamStateListener(StreamSource liveSource) {
        liveSource.getStreamStateStrProperty().addListener((observable, oldValue, newValue) ->
                onStreamStateStrChanged(observable, oldValue, newValue));

        liveSource.getStreamStateProperty().addListener((observable, oldValue, newValue) ->
                onStreamStateChanged(observable, oldValue, newValue));

    }

    private void createViews() {
        if (mainChart2dCanvas.mainView != null) {
            mainChart2dCanvas.mainView.shutdown();
        }

        if (timeline2dCanvas.mainView != null) {
            timeline2dCanvas.mainView.shutdown();
        }

        // Both canvases get new views from the same source and share one fair ReentrantLock, so
        // reads from the main chart and the timeline are ordered against each other.
        mainChart2dCanvas.mainView = getStreamSource().createView(0);
        mainChart2dCanvas.mainView.setReadLock(readLock);
        mainChart2dCanvas.mainView.setAllowSimultaneousReads(allowSimultaneousReads.get());

        //create the timeline canvas view, sharing the main chart's read lock

        timeline2dCanvas.mainView = getStreamSource().createView(0);
        mainChart2dCanvas.mainView.setViewOwner("MainChart");
        timeline2dCanvas.mainView.setViewOwner("Timeline");
        timeline2dCanvas.mainView.setReadLock(readLock);
        timeline2dCanvas.mainView.setAllowSimultaneousReads(allowSimultaneousReads.get());
        // A new listener is added on every call, so each call to createViews adds one more
        // listener to this property.
        allowSimultaneousReads.addListener((observable, oldValue, newValue) ->
                onAllowSimultaneousReadsChanged(observable, oldValue, newValue));

        configureMainChartReadMonitors();
        configureTimelineReadMonitors();
    }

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

            // Only true values count as a partial read; false is ignored. Each update is sent to
            // the FX thread because the consumer is called from the reading side.
            mainChart2dCanvas.mainView.setPartialReadsConsumer(aBoolean -> {
                if (aBoolean) {
                    JavaFXUtilities.runOnFxThread(mainChartUIStats::incrementPartialReadCount);
                }
            });
        }
    }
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

            timeline2dCanvas.mainView.setPartialReadsConsumer(aBoolean -> {
                if (aBoolean) {
                    JavaFXUtilities.runOnFxThread(timelineChartUIStats::incrementPartialReadCount);
                }
            });
        }
    }

    private Duration calculateDefaultWindowDuration() {
        return DEFAULT_WINDOW_DURATION;
    }

    /**
     * The minimum window is three sample periods. For example, a 1000 ns fastest sample time gives
     * 3000 ns. With no device channels a fixed 3000 ns is used.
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
            // In live mode the fastest sample group sets the minimum, so the shortest window still
            // spans three samples of the fastest channel.
            long samplePeriodNS = deviceChannelsRef.get(fastestSampleTimeGroupIndex).getSampleTime_nS();
            return Duration.ofNanos(samplePeriodNS * 3L);
        } else {
            //For static source, use the dataview sample period to set the minimum windows size
            StreamSource streamSource = getStreamSource();
            long samplePeriodNS = streamSource.getSamplePeriod_nS();
            return Duration.ofNanos(samplePeriodNS * 3L);
        }
    }

    private void initLocationManagerAsRolling() {
        //reset the location manager first
        mainChartWindowLocationManager.reset();
        Duration minimumWindowDuration = calculateMinimumWindowDuration();
        mainChartWindowLocationManager.setMinimumWindowDuration(minimumWindowDuration);
        timelineWindowLocationManager.setMinimumWindowDuration(minimumWindowDuration);

        // A window duration kept from an earlier session is reused, so a restarted rolling view
        // keeps the user's last zoom; only the first time falls back to the 200 ms default.
        if (lastWindowDuration == null) {
            lastWindowDuration = calculateDefaultWindowDuration();
        }
        //set the initial mode as rolling
        mainChartWindowLocationManager.setRollingMode(lastWindowDuration, Duration.ZERO);
        timelineWindowLocationManager.setMaximized();

        //clear any existing Y-Axis scaling
        scaleManager.clearAll();
    }

    private void initLocationManagerAsFixed() {

        //reset the location manager first
        mainChartWindowLocationManager.reset();

        StreamSource streamSource = getStreamSource();
        long samplePeriodNS = streamSource.getSamplePeriod_nS();

        //set the extent of the current recording (from timeline)
        long firstRecordNumber = streamSource.getFirstRecordNumber();
        // Record numbers times the sample period give time extents. For example, records 100 to
        // 1100 at 1000 ns are 100000 ns to 1100000 ns.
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
                // The stored file takes microseconds here, so the nanosecond values are divided by
                // 1000 and the sample period is cast down to int.
                winProperties.updateWindowPropertiesToMatchTimeline(
                        startNanos / 1000,
                        endNanos / 1000,
                        (int) (samplePeriodNS / 1000));
            }

            //if the file exists load the start and end times from it
            Properties windowProperties = new Properties();

            try (FileInputStream fileInputStream = new FileInputStream(windowPropertiesFileLocation)) {
                //load the properties
                windowProperties.load(fileInputStream);

                String windowStartRaw = windowProperties.getProperty("window.start");
                // Duration.parse throws DateTimeException on bad text and NullPointerException
                // when the key is missing. Both are caught below, so the defaults remain, though a
                // start value already read may have been kept.
                windowStartFromFile = Duration.parse(windowStartRaw);
                String windowEndRaw = windowProperties.getProperty("window.end");
                windowEndFromFile = Duration.parse(windowEndRaw);

                String scaleModeRaw = windowProperties.getProperty("scale.mode");
                scaleMode = ScaleMode.fromString(scaleModeRaw).orElse(ScaleMode.FIT_TO_ALL_TIME_LIMITS);

                verticalBounds = VerticalBounds.fromWindowProperties(windowProperties).orElse(VerticalBounds.MAXIMIZED_BOUNDS);

                //local vertical scaling does not keep fractional vertical bounds
                if (scaleMode == ScaleMode.FIT_TO_LOCAL_LIMITS) {
                    // Fit-to-local scaling does not keep fractional vertical bounds; such bounds
                    // are replaced with the maximised bounds.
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

        // Both stored times must have been read to restore the saved window; otherwise a 200 ms
        // window is centred on the data. For example, data from 0 to 10 s gives a window from 4.9
        // s to 5.1 s.
        if (windowStartFromFile != null && windowEndFromFile != null) {
            defaultWindowDuration = windowEndFromFile.minus(windowStartFromFile);
            mainChartWindowLocationManager.setFixedLocation(windowStartFromFile, windowEndFromFile, verticalBounds);
        } else {
            //default window duration, centred on the data
            long centreNS = startNanos + (lengthNanos / 2L);
            defaultWindowDuration = calculateDefaultWindowDuration();
            // Half the default duration rounded to whole nanoseconds: 200 ms gives 100000000 ns on
            // each side of the centre.
            long deltaNS = Math.round(defaultWindowDuration.toNanos() / 2d);

            Duration windowTimeLimit1 = Duration.ofNanos(centreNS - deltaNS);
            Duration windowTimeLimit2 = Duration.ofNanos(centreNS + deltaNS);
            mainChartWindowLocationManager.setFixedLocation(windowTimeLimit1, windowTimeLimit2, VerticalBounds.MAXIMIZED_BOUNDS);
        }

        // The first value set here is kept, so reopening keeps the last duration rather than the
        // one stored in the file.
        if (lastWindowDuration == null) {
            lastWindowDuration = defaultWindowDuration;
        }

        scaleManager.setScaleMode(scaleMode);

        //clear vertical scaling
        scaleManager.clearAll();

    }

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

        // The path is set only when a fixed recording is opened; in live mode it can be null and
        // nothing is written, though the properties are still built.
        if (windowPropertiesFileLocation != null) {
            //save the properties
            try (FileOutputStream outputStream = new FileOutputStream(windowPropertiesFileLocation)) {
                // Durations are written with Duration.toString in ISO-8601 form, which matches the
                // Duration.parse used when loading.
                properties.store(outputStream, "Times are ISO-8601 duration format PnDTnHnMn.nS");
            } catch (IOException e) {
                LOGGER.error("Failed to save window properties file", e);
            }
        }
    }

}
