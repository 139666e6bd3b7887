package application;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import ElraVio.FXChart2d;
import application.chartWindow.tabPanes.OutputTabPane;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.performance.UIWriteStats;
import application.sampleTime.SampleTimeController;
import application.stream.StreamHardwareErrorDialog;
import application.stream.StreamHardwareErrorDialog.StreamErrorDialogResponse;
import application.userMessages.UserMessageDialog;

import gartaLin.GartaLinControls;

import color.ColorManager;
import color.MutableColorPropertyProvider;
import com.elsano.qc.jfxutils.JavaFXUtilities;
import dataSource.DeviceChannels;
import dataSource.StreamRecordModes;
import dataSource.StreamSource;

import deviceUI.DeviceConfiguration;

import norroRen.DeviceInfoBase;
import fixtures.FixtureChannelProperty;
import fixtures.FixtureGroup;
import fixtures.FixtureGroups;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qis.QISManager;
import zenteRix.virtualDevice.BreakerMeasureDevice;
import zenteRix.virtualDevice.DeviceStream;
import zenteRix.virtualDevice.DeviceStream.StreamAvailability;
import zenteRix.virtualDevice.VirtualDevice;

import utils.DebugUtil;
import utils.pairs.StringPair;
import utils.stats.CacheStats;

/**
 * Controller for the main chart window.
 *
 * <p>This class handles user interaction with the chart window,
 * including live streaming and archive loading functionality.
 */
public class ChartWindowController implements ChartWindowInterface, TimelineMenuInterface, SaveAsInterface, ExportToCSVInterface, StreamingInterface, StreamingPreferences, StreamSource.OnDataAvailableEventListener {

    /*** logging*/
    private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindowController.class);

    /*********************************
     * Fields
     */

    private FXChart2d mainChart2dCanvas;
    private FXChart2d timeline2dCanvas;

    /**
     * Properties for when stream is linked
     **/
    private final BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);

    //device stream and cache stats UI update
    private final UIWriteStats writeStats = new UIWriteStats(DebugUtil.isShowPerformanceControls(), statSampleCount);

    private MutableColorPropertyProvider colorPropertyProvider; //Holds all the traces colors

    private TabManager tabManager;
    @FXML
    private Button btnSaveAs;

    @FXML
    private HBox hboxStreamingControls;

    private SampleTimeController sampleTimeController; //May be null

    /**
     * List of channels that will be populated if device is archive
     **/
    private final DeviceChannels preLoadedDeviceChannels = new DeviceChannels();
    /**
     * Toolbar controller for handling chart navigation UI and user events
     **/
    private GartaLinControls gartaLinControls;

    /**
     * Hold streaming control properties
     **/
    private StreamControlProperties streamControlProperties;

    /**
     * Set once the data source has been linked
     **/
    private final AtomicBoolean sourceLinked = new AtomicBoolean(false);

    private boolean userRecording = false;    //Used to tell if we are recording to disk

    private volatile boolean pollDoStartStream = false;
    private final BooleanProperty isStreamRunningProperty = new SimpleBooleanProperty(false); //Current state of stream
    private String streamStateStr = "Stopped";

    private TreeFileEntry treeFileEntry;
    private TreeDeviceEntry treeDeviceEntry;

    /**
     * Database that holds information about the current device.
     */
    private DeviceInfoBase deviceInfo;
    private VirtualDevice virtualDevice = null;

    /**
     * Executes code that associate data source object to the current chart window instance.
     *
     * @param tfe                    TreeFileEntry to link.
     * @param tde                    TreeDeviceEntry to link.
     * @param chartWindowPersistentData Holds chart windows persistent configuration
     */
    public void linkSource(TreeFileEntry tfe, TreeDeviceEntry tde, ChartWindowPersistentData chartWindowPersistentData) {
        treeFileEntry = tfe;
        treeDeviceEntry = tde;

        //Configure stats controller
        setStatsGridProperties(chartWindowPersistentData.getStatsGridProperties());

        //Get stream source associated with device
        if (treeDeviceEntry != null) {
            deviceInfo = treeDeviceEntry.getDeviceInfo();
            Platform.runLater(() -> {
                isLiveConnection.set(true);
                // The alert below does not stop linking. An invalid source is still installed and
                // set up.
                StreamSource liveSource = new StreamSource(deviceInfo, getDeviceChannelsRef(), QISManager.getInstance().getQISIOServerBlocking(), treeDeviceEntry.device, StreamRecordModes.PERSISTENTSTREAM);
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
                // The fixture value is used for the window title. An empty value leaves just the
                // base title.
                if (fixtureString.isEmpty()) {
                    Globals.primaryStage.setTitle(Globals.windowTitleBase);
                } else {
                    Globals.primaryStage.setTitle(Globals.windowTitleBase + " (" + fixtureString + ")");
                }
                btnSaveAs.setDisable(true);
                gartaLinControls.setLiveSource(true);

                configureOutputControls(true);
                // The data poll is created before prepopulateDeviceChannels fills in the channel
                // list.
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
            // Unlike the live path, this flag is set on the calling thread, before the posted
            // block runs.
            isLiveConnection.set(false);
            Platform.runLater(() -> {
                try {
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

                        // The return skips the sourceLinked update below, so a failed archive open
                        // never marks the source as linked.
                        return;
                    }

                    initColorProperties(true); //Generate colors for device and synthesized traces

                    toggleControlEnabled(hboxStreamingControls, false);
                    toggleControlEnabled(btnSaveAs, false);

                    gartaLinControls.setLiveSource(false);

                    configureOutputControls(false);

                    // The reference is cleared first and then set to the archive's own channels,
                    // replacing the preloaded list.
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

                // This is reached even after the invalid-archive alert, so the source counts as
                // linked even though setup did not finish.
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
        // Synthetic channels are added after device channels. If a group name appears in both, its
        // device channel set is replaced by the synthetic one.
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
     * Colors are created once. Later calls do nothing while a provider exists. The device name
     * falls back from the fixture to the user device name and then to "unknown", and a bare
     * "Device:" label counts as no name.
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
     * Each failed check puts the control state back to STOPPED, so the UI never stays in STARTING.
     * The stream does not actually begin here. Setting pollDoStartStream hands the start over to
     * the data poll.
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

            // validateStream runs after the availability check, so a device that is busy is
            // reported before any stream validation takes place.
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

            // The live caches are cleared so that statistics from an earlier run are not mixed
            // into the new one.
            CacheStats.getInstance().getStatsCacheLive().clear();
            CacheStats.getInstance().getTimelineCacheLive().clear();
            CacheStats.getInstance().getStatsTimelineCacheLive().clear();
            LOGGER.info("Start streaming initiated");

        }
    }

    /**
     * Asks the device stream whether streaming can start, running the query off the calling thread
     * and waiting at most 5 seconds for it. The loop repeats only when a dialog-driven takeover in
     * handleRecoverableStreamAvailabilityError returns true. Every other outcome, including a
     * timeout or an exception, ends the loop with false unless the answer was AVAILABLE. When
     * userInteractionExpected is false, no dialog is shown, the result is only logged, and no
     * retry happens.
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
                LOGGER.warn("Exception thrown while waiting for stream error dialog response", e);
            }
        } while (repeatAvailabilityCheck);

        return availabilityCheckSuccess;
    }

    /**
     * Returns true only when the user chooses ATTEMPT_TAKEOVER and the takeover then reports
     * success within 5 seconds. A closed dialog counts as CANCEL.
     */
    private boolean handleRecoverableStreamAvailabilityError(String errorMessage) {
        // Recoverable error that needs to be acknowledged, may run on different threads
        StreamErrorDialogResponse dialogResponse;
        // The dialog must be shown on the FX thread. If this is already the FX thread, it is shown
        // directly. Blocking on a FutureTask posted with runLater from the FX thread would
        // deadlock.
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
                // A caller off the FX thread waits at most one minute for the user's answer. If
                // the wait runs out, it is treated as a cancel.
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
     * Nothing is done unless the stream is running and the stop command is accepted. userRecording
     * is cleared in every case, even when no stop was sent.
     */
    public void stopStream() {
        if (isStreamRunningProperty.get()) {
            if (getStreamSource().cmdStopStream()) {
                streamControlProperties.setStreamControlState(StreamControlState.STOPPING);
                streamStateStr = "Stop Requested";
                // Setting this flag tells the stream state machine thread to finish.
                getStreamSource().terminate_StreamStateMachineTask = true; //terminate the thread
                if (!(virtualDevice instanceof BreakerMeasureDevice)) {
                    // sampleTimeController is noted as possibly null. For devices other than
                    // breaker measure devices, this call assumes that it was set.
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

    /**
     * Runs on the FX thread because it may be called from a stream thread.
     */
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
        // Flags a group whose hardware averaging window is longer than its software resampling
        // interval. Example: 32 averaged samples at a 4000 Hz base rate take 32 / 4000 = 8 ms, so
        // a 5 ms resample interval fails the check and a 10 ms one passes. Groups with no
        // resampling interval (zero or less) or with no base rate are skipped. The first
        // conflicting group shows an error dialog and stops the check, so later groups are not
        // examined.
        FixtureGroups fixtureGroups = virtualDevice.getFixture().getFixtureGroups();
        int numGroups = fixtureGroups.numberGroups();

        List<Integer> hardwareAveragingRates = getHardwareAveragingRates(numGroups);
        List<Integer> softwareResamplingRatesMicroseconds =  getStreamResamplingRates(numGroups, fixtureGroups);

        for (int i = 0; i < numGroups; i++) {
            FixtureGroup group = fixtureGroups.getFixtureGroup(i);
            // Resampling rates are held in microseconds. Dividing by 1,000,000 gives seconds, for
            // example 5000 becomes 0.005 s, so both sides of the comparison use the same unit.
            double softwareDeadlineSec = (double) softwareResamplingRatesMicroseconds.get(i) / 1_000_000.0;
            if (softwareDeadlineSec <= 0) continue;

            int hardwareAvgSamples = hardwareAveragingRates.get(i);
            int baseRateHz = group.baseRate();

            // A base rate of zero or less would make 1.0 / baseRateHz infinite or negative, so
            // such groups are left out rather than compared.
            if (baseRateHz <= 0) continue;

            // Time = Samples * (1 / Rate)
            double hardwareTimeNeededSec = hardwareAvgSamples * (1.0 / baseRateHz);

            // The comparison is strict, so a hardware window exactly equal to the resampling
            // interval is accepted.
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
}
