package application;

import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;
import annotations.AnnotationData;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.RecordEnableControl;
import application.chartWindow.tabPanes.controls.autoanno.AutoAnnotationManager;
import application.chartWindow.tabPanes.triggering.TriggeringTabPane;
import application.sampleTime.SampleTimeController;
import application.sampleTime.SampleTimeState;
import gartaLin.ChartWindowHighlightRegion;
import gartaLin.MainChartTimelineContextMenu;
import color.MutableColorPropertyProvider;

import com.elsano.channels.ChannelManager;
import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.TimeUnit;
import dataSource.DeviceChannels;
import dataSource.SourceDataGroupList;
import dataSource.StreamSource;
import dataSource.StreamStates;
import deviceUI.RecordingProperties;

import fixtures.Fixture;
import fixtures.FixtureGroups;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import properties.ConfigManager;
import zenteRix.virtualDevice.BreakerMeasureDevice;
import zenteRix.virtualDevice.DeviceProperties;
import zenteRix.virtualDevice.VirtualDevice;

import scale.ScaleManager;
import utils.javafx.QAnimationTimer;
import utils.listeners.QChangeListener;

/**
 * Controller for the chart window. It wires stream state, fixture changes and UI events to the
 * main chart, the timeline and the tab panes. Handlers that touch JavaFX nodes are marshalled onto
 * the FX thread.
 */
public class ChartWindowController implements ChartWindowInterface, TimelineMenuInterface, SaveAsInterface,
        ExportToCSVInterface, StreamingInterface, StreamingPreferences, StreamSource.OnDataAvailableEventListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindowController.class);
    private FXChart2d mainChart2dCanvas;
    private FXChart2d timeline2dCanvas;
    public final FXChart2dOptions mainfxChart2dOptions = new FXChart2dOptions();
    /**
     * Minimum time between display updates, in seconds. It switches between 0.200 and 1/30 with
     * the high refresh setting.
     */
    private final DoubleProperty updateMinDelayPeriodSeconds = new SimpleDoubleProperty(0.200);
    private final Snapshot snapshot = new Snapshot(this);
    private MutableColorPropertyProvider colorPropertyProvider;
    private TabManager tabManager;
    private ChartSplitManager chartSplitManager;



    /**
     * When Hover Highlight is on, highlight when hovering on a group or channel.
     */
    private final BooleanProperty hoverHighlight = new SimpleBooleanProperty(true);
    /**
     * Map of Axis (group id) to Series (ChannelKeys)
     */
    private final Map<String, List<String>> quickZoomAxisSeriesMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Built with a fixed argument of 10.
     */
    private final ScaleManager scaleManager = new ScaleManager(10);
    private final ChannelManager channelManager = new ChannelManager();

    private final AutoAnnotationManager autoAnnotationManager = new AutoAnnotationManager();
    @FXML
    private Pane innerChartWinTimelinePane;
    @FXML
    private Button btnSnapshot;
    private SampleTimeController sampleTimeController;
    private QAnimationTimer displayUpdateTimer;
    private final FXChart2dOptions timelinefxChart2dOptions = new FXChart2dOptions();
    private ChartWindowHighlightRegion chartWindowHighlightRegion;
    private MainChartTimelineContextMenu mainChart2dContextMenu;
    private MainChartTimelineContextMenu timelineContextMenu;
    private File windowPropertiesFileLocation = null;
    private File colorPropertiesFileLocation = null;
    private StreamControlProperties streamControlProperties;
    /**
     * Tasks are added here and kept in registration order.
     */
    private final List<Runnable> shutdownTasks = new ArrayList<>();
    /**
     * These flags are read and written from different threads, which is why they are atomic.
     */
    private final AtomicBoolean forceMainChartReread = new AtomicBoolean(false);
    private final AtomicBoolean forceTimelineReread = new AtomicBoolean(false);
    private final AtomicBoolean forceMainChartRereadAfterNextUpdate = new AtomicBoolean(false);
    private final AtomicBoolean forceTimelineRereadAfterNextUpdate = new AtomicBoolean(false);
    /**
     * While set, data drawing for that chart waits until a reread has happened.
     */
    private final AtomicBoolean blockMainChartDataDrawUntilReread = new AtomicBoolean(false);
    private final AtomicBoolean blockTimelineDataDrawUntilReread = new AtomicBoolean(false);
    private SaveAsProgressDialog showSaveStatusDialog;
    private QAnimationTimer saveAsAnimationTimer;
    /**
     * Set to true to signal that the CSV save is finished. The change handler then tears down the
     * progress UI and resets it.
     */
    public final AtomicBoolean csvSaveInProgress2 = new AtomicBoolean(false);
    private boolean wantSnapshot = false;
    private final BooleanProperty isStreamRunningProperty = new SimpleBooleanProperty(false);
    boolean headerIsValid = false;
    /**
     * Holds the last stream state text reported by the stream source.
     */
    private String streamStateStr = "Stopped";
    private VirtualDevice virtualDevice = null;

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
        // All four updates run together on the FX thread in this order. The title and sample time
        // are handled before the recording tab controls.
        JavaFXUtilities.runOnFxThread(() -> {
            fixtureChange_title(fixChange);
            fixtureChange_sampleTime(fixChange);
            fixtureChangeSyntheticChannelControls(fixChange);
            fixtureChangeShuntControls(fixChange);
        });
    }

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
                // The title becomes the base title followed by the part number and fixture name in
                // parentheses.
                Globals.primaryStage.setTitle(Globals.windowTitleBase + " (" + fixtureString + ")");
            }
        } else {
            //use the base window title
            Globals.primaryStage.setTitle(Globals.windowTitleBase);
        }
    }

    private void fixtureChange_sampleTime(Fixture fixChange) {
        if (fixChange.getFixtureProperties().isValidConnection()) {                    //if it is a real fixture should have these properties

            //get the groups from the fixture
            FixtureGroups fixtureGroups = virtualDevice.getFixture().getFixtureGroups();
            // The group count decides below whether the selected sample time goes to every group
            // or only to group 0.
            int numGroups = fixtureGroups.numberGroups();
            //set the sample rate combo either all the same or per group or none
            initialiseToolbarSampleTimeControl();

            //get the sample time selected by the user
            String sampleTimeStr = sampleTimeController.getSampleTimeControl().getComboBox(0).getSelectionModel().getSelectedItem();

            // With several groups, the time is applied through the per-group tagged combo boxes. A
            // single group sends it directly as group 0.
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

    public void onHighlightChannel(String groupId, String channelId) {
        //if chart has not yet been initialised, do nothing
        if (mainChart2dCanvas == null) { return; }
        if (!hoverHighlightProperty().get()) { return; }
        // With a single enabled channel there is nothing to contrast against, so no highlight is
        // applied.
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
        // The same rules apply to groups: hover highlight must be on, more than one channel must
        // be enabled, and the group must be enabled.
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
        // Each view may not exist yet, so only views that are present get the new setting.
        if (mainChart2dCanvas.mainView != null) {
            mainChart2dCanvas.mainView.setAllowSimultaneousReads(newValue);
        }
        if (timeline2dCanvas.mainView != null) {
            timeline2dCanvas.mainView.setAllowSimultaneousReads(newValue);
        }
    }

    private void onStreamStateChanged(ObservableValue arg0, StreamStates oldValue, StreamStates newValue) {
        switch (newValue) {
            case HEADERREAD:
                createViews();
                /*
                 * Clear the reference and then set it again, so that
                 * listeners are notified of the new device channels.
                 */
                setDeviceChannelsRef(null);
                // Passing through null first guarantees a change notification even if the same
                // channels object is set again.
                setDeviceChannelsRef(getStreamSource().getDeviceChannels());
                // Queued after the channel reference is set again, so the location manager starts
                // rolling only once listeners have seen the new channels.
                Platform.runLater( () -> {
                    getDeviceChannelsRef();
                    initLocationManagerAsRolling();
                });
                // Set last, after the views and channel reference exist for this header.
                headerIsValid = true;
                break;
            case RUNNING:
                streamControlProperties.setStreamControlState(StreamControlState.RECORDING);
                JavaFXUtilities.runOnFxThread(() -> {
                    isStreamRunningProperty.set(true);
                });
                // Annotations are created on the FX thread. This is queued before the file
                // locations below are set, so it runs first.
                Platform.runLater(this::createAnnotations);
                Platform.runLater(() -> {
                    // Both property files live in the stream's live file base directory. They are
                    // used by the save calls in the STOPPED branch.
                    windowPropertiesFileLocation = new File(getStreamSource().getLiveFileBasePath(), "window.properties");
                    colorPropertiesFileLocation = new File(getStreamSource().getLiveFileBasePath(), "trace-colors.properties");
                });
                break;
            case STOPPED:
                JavaFXUtilities.runOnFxThread(() -> {
                    isStreamRunningProperty.set(false);
                });
                streamControlProperties.setStreamControlState(StreamControlState.STOPPED);
                setStreamControlsToStoppedState();
                // For a BreakerMeasureDevice the sample time control stays disabled after
                // stopping.
                if (!(virtualDevice instanceof BreakerMeasureDevice)) {
                    sampleTimeController.getSampleTimeControl().setDisable(false);
                }
                // Annotations and window properties are saved before polling resumes and the
                // stream UI is reset.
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

    private void onCsvSaveInProgressChanged(ObservableValue arg0, Boolean arg1, Boolean arg2) {
        // A true value is handled as a one-shot signal. The dialog and timer are closed and
        // released, and the flag is reset to false, so the next save can raise it again.
        if (arg2) {
            Platform.runLater(() -> {
                showSaveStatusDialog.close();
                showSaveStatusDialog = null;
                saveAsAnimationTimer.stop();
                saveAsAnimationTimer = null;
                csvSaveInProgress2.set(false);
            });
        }
    }

    private void onLastFileNameChanged(ObservableValue arg0, String arg1, String arg2) {
        // The dialog may already be gone by the time this runs, so the null check happens inside
        // the FX task.
        Platform.runLater(() -> {
            if (showSaveStatusDialog != null) {
                showSaveStatusDialog.updateLastFileName(arg2);
            }
        });
        // Blocks the calling thread for 200 ms after each file name change. This spaces out the
        // dialog updates it queues.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            LOGGER.error("Interrupt in initUIFeedback", e);
        }
    }

    private void onHighRefreshChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            // 1/30 s is about 0.033 s, roughly 30 updates a second. Otherwise the delay returns to
            // the 0.200 s default the field starts with.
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
     * @param arg0     ObservableValue
     * @param arg1     Boolean old
     * @param newValue Boolean new
     */
    private void onTimelineEnabledChanged(ObservableValue arg0, Boolean arg1, Boolean newValue) {
        // Only re-enabling forces a reread. Both charts may have missed data while the timeline
        // was hidden.
        if (newValue) {
            forceMainChartReread.set(true);
            forceTimelineReread.set(true);
            repositionChartCenterLabel(); //recreate this label and fill
        }
    }

    /**
     * The hidden and visible stats grids both jump the chart to the clicked record.
     */
    private void onHiddenStatsRecordSelected(ObservableValue arg0, Number arg1, Number arg2) {
        long clickRecNo = arg2.longValue();
        gotoRecNumber(clickRecNo);
    }

    private void onStatsRecordSelected(ObservableValue arg0, Number arg1, Number arg2) {
        long clickRecNo = arg2.longValue();
        gotoRecNumber(clickRecNo);
    }

    /**
     * Clearing the block releases both charts at once, so the main chart and the timeline never
     * stay out of step.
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
     * A non-negative record number sets all four flags together. Both charts then redraw from a
     * fresh read after their next update and draw no stale data in between. Negative values leave
     * the flags untouched.
     */
    private void onRecordNumberChanged(ObservableValue observable, Number oldValue, Number newValue) {
        if (newValue.intValue() >= 0) {
            forceMainChartRereadAfterNextUpdate.set(true);
            blockMainChartDataDrawUntilReread.set(true);
            forceTimelineRereadAfterNextUpdate.set(true);
            blockTimelineDataDrawUntilReread.set(true);
        }
    }

    private void onDeviceChannelsChanged(ObservableValue value, DeviceChannels channels, DeviceChannels newValue) {
        // The channel manager is updated first, so the record enable control and stats cache see
        // the new channels.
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

    private void onRunningTabSelect(ObservableValue value, Boolean aBoolean, Boolean running) {
        if (running) {
            // The configured text must match one of these labels, ignoring case. Any other value
            // leaves the current tab selected.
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

    private static void onAnnotationTypesChanged(ObservableValue arg0, Number arg1, Number arg2) {
        // Any change in the number of annotation types discards the cached user type objects.
        AnnotationData.getInstance().userTypes.getUserTypeObjects().clear();
    }

    private void onInitStatsButton(ActionEvent event) {
        showStatsGridWindow();
    }


    static class ChartUpdateHelper {
        boolean isFree = false;
        boolean isArchiveReady = false;
    }

    /**
     * Forwards fixture change notifications to the controller, which moves the handling onto the
     * FX thread.
     */
    private class FixtureChangeHandler implements QChangeListener<Fixture> {
        @Override
        public void changedSimple(final Fixture fixChange) {
            ChartWindowController.this.fixtureChange(fixChange);
        }
    }

    private static class DevicePropertiesHandler implements QChangeListener<DeviceProperties> {
        protected boolean isValidConnection;

        @Override
        public void changedSimple(final DeviceProperties devProps) {
            // Only a change in connection validity updates the stored flag; repeated notifications
            // with the same value are ignored.
            if (devProps.getIsValidConnection() != isValidConnection) {
                isValidConnection = devProps.getIsValidConnection();
            }
        }
    }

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
         * Any call marks the value as valid and not in error, whether or not it was remapped.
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
                // mapValues and validValues are parallel arrays, and a matched position selects
                // the stored value. With runPowerState, "PLUGGED" (index 0) is stored as "ON" and
                // "PULLED" (index 1) is stored as "OFF".
                value = (T) validValues[idx];
            }
            this.value = value;
            isError = false;
            isValid = true;
        }

        public boolean isStringValid(String s) {
            boolean retVal = false;

            // The comparison trims the input and ignores case, so " on " matches "ON". A
            // DeviceValue with no validValues accepts every string.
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

    static class InitialDataValues {
        DeviceValue<String> enableTriggerMode = new DeviceValue<>(new String[]{"MANUAL", "EXTERNAL"});
        /**
         * Only the first two valid values have a mapped counterpart. "PLUGGED" and "PULLED" are
         * stored as "ON" and "OFF" rather than as themselves.
         */
        DeviceValue<String> runPowerState = new DeviceValue<>
                (new String[]{"ON", "OFF", "PLUGGED", "PULLED"},
                        new String[]{"PLUGGED", "PULLED"});
    }


}
