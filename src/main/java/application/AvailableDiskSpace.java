package application;

import Channels.ChannelInfoRecord;

import application.sampleTime.SampleTimeControl;
import application.sampleTime.SampleTimeController;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.DataSize;
import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.pairs.LongLongPair;
import com.elsano.qc.utils.pairs.ObjectObjectPair;

import dataSource.DeviceChannels;
import dataSource.LiveSource;
import dataSource.StreamSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Objects;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;

import properties.AppConfigManager;
import properties.ConfigManager;
import properties.UserConfigManager;

import utils.javafx.QTooltip;

/**
 * Class to manage available disk space which includes a dialog which can be launched by a button on the toolbar
 */
public class AvailableDiskSpace
{
    // From the ChartWindowController ...
    private final ChartWindowController chartWindowController;
    /**
     * Read on every update() to decide whether a low-space condition must stop the stream, and in
     * the popup to pick the data-rate estimate.
     */
    private final BooleanProperty isStreamRunningProperty;

    // From the ChartToolbarController ...
    private final HBox toolbarFreeDiskSpaceIndicatorContainer;

    // The button that is presented on the toolbar
    private Button freeSpaceButton;

    // Fade transition for the button on the toolbar
    private FadeTransition freeSpaceButtonFadeTransition;

    // The circle that is placed in the button
    private Circle buttonCircle;

    // Any error message
    private String errorMsg;

    /**
     * Constructor
     * <p>
     * @param chartWindowController             ChartWindowController
     * @param isStreamRunningProperty           BooleanProperty (true when a stream is running)
     * @param toolbarFreeDiskSpaceIndicatorContainer    HBox (The container used in the chart toolbar for the available disk space indicator)
     */
    public AvailableDiskSpace(ChartWindowController chartWindowController,
                              BooleanProperty isStreamRunningProperty,
                              HBox toolbarFreeDiskSpaceIndicatorContainer)
        {
        // The three fields must be assigned before initialise(), because update() there reads the
        // property and the toolbar container.
        this.chartWindowController = chartWindowController;
        this.isStreamRunningProperty = isStreamRunningProperty;
        this.toolbarFreeDiskSpaceIndicatorContainer = toolbarFreeDiskSpaceIndicatorContainer;
        // Builds the button and runs one full update, so the button is placed and coloured, and
        // low-space handling is applied as soon as the object exists.
        initialise();
        }

    /**
     * Initialise
     */
    private void initialise()
        {
        // Create the button that is displayed on the toolbar
        freeSpaceButton = freeSpaceButton();

        // Force the state of the button ..
        update();
        }

    /**
     * Create and return the button that is designed to be displayed in the toolbar
     * <p>
     * When this is pressed the popup that shows disk space details is displayed
     * <p>
     * @return Button
     */
    private Button freeSpaceButton()
        {
        // A button
        freeSpaceButton = new Button();

        // The radius of the circle that will be inside the button
        double circleRadius = 12.5;

        // The circle diameter
        double circleDiameter = 2 * circleRadius;

        // A circle
        buttonCircle = new Circle(circleRadius);

        // Set button size to match circle
        freeSpaceButton.setMinSize(circleDiameter, circleDiameter);
        // Min, max and pref are all pinned to the diameter (25 for a radius of 12.5), so the
        // toolbar cannot stretch or shrink the button.
        freeSpaceButton.setMaxSize(circleDiameter, circleDiameter);
        freeSpaceButton.setPrefSize(circleDiameter, circleDiameter);

        // Action ...
        freeSpaceButton.setOnAction(evt -> showPopup());

        // Add tooltip
        freeSpaceButton.setTooltip(new QTooltip("Show available disk space information"));

        // Fader for the icon on the button
        freeSpaceButtonFadeTransition = new FadeTransition(Duration.millis(1000), freeSpaceButton);
        // Fades between full and 20% opacity over one second, then reverses, and repeats until
        // stop() is called when the state returns to green.
        freeSpaceButtonFadeTransition.setFromValue(1.0);
        freeSpaceButtonFadeTransition.setToValue(0.2);
        freeSpaceButtonFadeTransition.setCycleCount(Timeline.INDEFINITE);
        freeSpaceButtonFadeTransition.setAutoReverse(true);

        // The field is already assigned above, so the caller's assignment stores the same
        // instance.
        return freeSpaceButton;
        }

    /**
     * Hide the available disk space button in the toolbar
     */
    public void hideButton()
        {
        // Removes every child of the container, not just this button, so the container must hold
        // nothing else.
        toolbarFreeDiskSpaceIndicatorContainer.getChildren().clear();
        }

    /**
     * Show the available disk space button in the toolbar
     */
    public void showButton()
        {
        // Adding only when empty keeps update(), which calls this each time, from inserting the
        // same button twice.
        if (this.toolbarFreeDiskSpaceIndicatorContainer.getChildren().isEmpty())
            {
            toolbarFreeDiskSpaceIndicatorContainer.getChildren().addAll(freeSpaceButton);
            }
        }

    /**
     * Show the available disk space popup
     */
    public void showPopup()
        {
        // Create the popup
        InfoPopup infoPopup = new InfoPopup(this);
        // Each press builds a new popup with its own one-second timeline. That timeline is stopped
        // only when the popup is hidden.
        infoPopup.show();
        }

    /**
     * Return true if a stream is currently running
     * <p>
     * @return boolean
     */
    public boolean isStreaming()
        {
        // Decides whether rates come from the live stream's channels or from the sample-time
        // control settings.
        return this.isStreamRunningProperty.get();
        }

    /**
     * Return the free and total disk space in bytes
     * <p>
     * If there is an error then -1,-1 is returned and the error is set in errorMsg
     * <p>
     * @return LongLongPair
     */
    public LongLongPair freeTotalDiskSpaceBytes()
        {
        // The pair to be filled and returned
        LongLongPair freeTotalSpace = new LongLongPair(-1L, -1L);

        // The properties containing the archive root directory
        UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();

        // Create a file using the archive root directory (so we can get the disk space)
        File f = new File(userProperties.getArchiveRoot());

        // The usable (i.e. free) space
        long freeBytes = -1L;

        // If the directory exists then we can get the free space used
        if(f.exists())
            {
            // Get the free space
            freeBytes = f.getUsableSpace();
            }
        else
            {
            // Iterate over the underlying file stores ...
            // N.B. only the first store is used
            Iterable<FileStore> fileStores = FileSystems.getDefault().getFileStores();
            // The first store of the default file system may not be the one that would hold the
            // archive root once it is created.
            Iterator it = fileStores.iterator();
            if(it.hasNext())
                {
                // The raw Iterator makes this cast necessary.
                FileStore store = (FileStore) it.next();
                try
                    {
                    // Usable (i.e. free) space in bytes
                    freeBytes = store.getUsableSpace();
                    }
                catch(IOException e)
                    {
                    // Something is wrong ...
                    errorMsg = "Directory [" + userProperties.getArchiveRoot() + "] is Not Accessible";
                    // Returns early with (-1, -1); errorMsg keeps its last value even after later
                    // calls succeed.
                    return freeTotalSpace;
                    }
                }
            }

        // Didn't find usable size?
        if(freeBytes == -1L)
            {
            // Something is amiss ...
            errorMsg = "Directory [" + userProperties.getArchiveRoot() + "] is Not Accessible";
            // Reached when the archive root is missing and the file system lists no stores at all.
            return freeTotalSpace;
            }

        // Get the total size of the disk
        long totalDiskSize = f.getTotalSpace();

        // Set the pair
        freeTotalSpace.setPQ(freeBytes, totalDiskSize);

        // Return result
        return freeTotalSpace;
        }

    /**
     * Return the minimum free disk space in bytes
     * <p>
     * @return long
     */
    public long minimumFreeSpaceBytes()
        {
        // The base unit of the red and yellow thresholds and of the stop-recording check.
        return ConfigManager.getInstance().getAppConfigManager().getMinimumFreeSpace();
        }

    /**
     * Return the minimum free disk space bytes for the red status
     * <p>
     * @return long
     */
    public long minimumRedFreeSpaceBytes()
        {
        long minBytes = minimumFreeSpaceBytes();
        // For example, a 1 GB minimum gives a red threshold of 3 GB. Must stay in step with
        // isRed().
        return 3 * minBytes;
        }

    /**
     * Return the minimum free disk space bytes for the yellow status
     * <p>
     * @return long
     */
    public long minimumYellowFreeSpaceBytes()
        {
        long minBytes = minimumFreeSpaceBytes();
        // For example, a 1 GB minimum gives a yellow threshold of 10 GB. Must stay in step with
        // isYellow().
        return 10 * minBytes;
        }

    /**
     * If (freeBytes &lt; multiple * minFreeBytes)
     * <p>
     * @param multiple int
     * <p>
     * @return boolean
     */
    public boolean isLessThanMultipleOfMinFreeSpace(int multiple)
        {
        // Queries the disk afresh on every call. When free space is unknown, freeBytes is -1,
        // which is below any positive threshold, so the state reads as red.
        LongLongPair freeTotal = freeTotalDiskSpaceBytes();
        long freeBytes = freeTotal.getP();
        long minBytes = minimumFreeSpaceBytes();
        // The int multiple is widened to long before multiplying, so a large minimum does not
        // overflow int.
        return freeBytes < multiple * minBytes;
        }

    /**
     * If (freeBytes &lt; 3 * minFreeBytes)
     * <p>
     * @return boolean
     */
    public boolean isRed()
        {
        // Must match the factor in minimumRedFreeSpaceBytes(), which the popup shows as the red
        // threshold.
        return isLessThanMultipleOfMinFreeSpace(3);
        }

    /**
     * If (freeBytes &lt; 10 * minFreeBytes)
     * <p>
     * @return boolean
     */
    public boolean isYellow()
        {
        // Also true whenever isRed() is true, so callers test red first.
        return isLessThanMultipleOfMinFreeSpace(10);
        }

    /**
     * If !isYellow()
     * <p>
     * @return boolean
     */
    public boolean isGreen()
        {
        // Green means at least 10 times the minimum is free.
        return !isYellow();
        }

    /**
     * Return true if freeBytes &lt; minFreeBytes
     * <p>
     * @return boolean
     */
    public boolean isLowSpace()
        {
        // When free space is unknown (-1), this reads as low, which also triggers a stream stop in
        // update().
        LongLongPair freeTotal = freeTotalDiskSpaceBytes();
        long freeBytes = freeTotal.getP();
        long minBytes = minimumFreeSpaceBytes();
        // Strictly less than, so free space exactly at the minimum does not count as low.
        return freeBytes < minBytes;
        }

    /**
     * Set the circle colour in the button on the toolbar
     * <p>
     * @param colour Color
     */
    public void setButtonColour(Color colour)
        {
        // buttonCircle is never added to the scene, so this fill does not change what is drawn.
        this.buttonCircle.setFill(colour);
        }

    /**
     * Set the Button to red
     */
    public void setButtonToRed()
        {
        double imageWH = 25.0;
        // Loaded at 25x25 with smooth scaling and the ratio kept. requireNonNull fails immediately
        // if the icon resource is missing from the classpath.
        Image buttonImage = new Image(Objects.requireNonNull(getClass().getResource("/application/icons/red-warning-sign.png")).toExternalForm(), imageWH, imageWH, true, true);
        ImageView buttonImageView = new ImageView(buttonImage);
        buttonImageView.setPreserveRatio(true);
        // Replaces the previous graphic, so exactly one state icon is shown at a time.
        freeSpaceButton.setGraphic(buttonImageView);
        }

    /**
     * Set the Button to yellow
     */
    public void setButtonToYellow()
        {
        double imageWH = 25.0;
        // Same size and loading rules as the red icon.
        Image buttonImage = new Image(Objects.requireNonNull(getClass().getResource("/application/icons/yellow-warning-sign.png")).toExternalForm(), imageWH, imageWH, true, true);
        ImageView buttonImageView = new ImageView(buttonImage);
        buttonImageView.setPreserveRatio(true);
        // Replaces the previous graphic, so exactly one state icon is shown at a time.
        freeSpaceButton.setGraphic(buttonImageView);
        }

    /**
     * Set the Button to green
     */
    public void setButtonToGreen()
        {
        double imageWH = 25.0;
        // Same size and loading rules as the red icon.
        Image buttonImage = new Image(Objects.requireNonNull(getClass().getResource("/application/icons/storage_24dp.png")).toExternalForm(), imageWH, imageWH, true, true);
        ImageView buttonImageView = new ImageView(buttonImage);
        buttonImageView.setPreserveRatio(true);
        // Replaces the previous graphic, so exactly one state icon is shown at a time.
        freeSpaceButton.setGraphic(buttonImageView);
        }

    /**
     * Return the expected disk storage needed based on the current configuration in MB/S
     * <p>
     * If streaming (i.e. writing a stream file) then the output is based on the current device channels used in the stream
     * <p>
     * Otherwise the output is based on the sampleTimeControl settings and the current device channels in the chart window.
     * <p>
     * @return double
     */
    public double mbPerSecBasedOnConfig()
        {
        // The result is MB per second using decimal megabytes (10^6 bytes), summed over all
        // channels.
        double total_mbPerSec;

        // The stream's channels reflect what is actually being written. Otherwise the estimate
        // comes from the chart's settings.
        if(isStreaming())
            {
            // Requires the stream source and its live source to be set while streaming.
            total_mbPerSec = mbPerSecBasedOnConfig_streaming();
            }
        else
            {
            // Requires a sample time to be selectable for every channel's group.
            total_mbPerSec = mbPerSecBasedOnConfig_not_streaming();
            }

        // Never negative in the shown code; 0 when there are no channels.
        return total_mbPerSec;
        }

    /**
     * Return the expected disk storage needed based on the current configuration in MB/S when a stream is running
     * <p>
     * The output is based on the current device channels used in the stream
     * <p>
     * @return double
     */
    private double mbPerSecBasedOnConfig_streaming()
        {
        // For example, a 4-byte channel sampled every 1 000 000 nS (1 mS) gives 4 / 0.001 = 4000
        // B/s, which is 0.004 MB/s.
        double total_mbPerSec = 0;

        // The stream source from the chartWindowController
        StreamSource streamSource = chartWindowController.getStreamSource();

        // The live source from the stream source
        LiveSource liveSource = streamSource.liveSource;

        // The device channels from the live source
        DeviceChannels devChs = liveSource.getDeviceChannels();

        // Iterate ...
        for(ChannelInfoRecord cir : devChs)
            {
            //-----------------------------------------------------------------------------
            // The time between samples in nanoseconds
            long dt_nS = cir.getSampleTime_nS();

            // And in seconds
            double dt_S = dt_nS / 1000000000d;
            //-----------------------------------------------------------------------------

            //-----------------------------------------------------------------------------
            // The number of bytes each sample uses
            int dataTypeBytes = cir.getChannelDataType().getDataType().dataSizeBytes();
            //-----------------------------------------------------------------------------

            //-----------------------------------------------------------------------------
            // The bytes/second needed
            double bPerSec = dataTypeBytes / dt_S;
            //-----------------------------------------------------------------------------

            //-----------------------------------------------------------------------------
            // The MB/second needed
            double mbPerSec = bPerSec / 1000000d;
            //-----------------------------------------------------------------------------

            total_mbPerSec += mbPerSec;
            }

        // A channel with a sample time of 0 makes this total Infinity.
        return total_mbPerSec;
        }

    /**
     * Return the expected disk storage needed based on the current configuration in MB/S when a stream is not running
     * <p>
     * The output is based on the sampleTimeControl settings and the current device channels in the chart window.
     * <p>
     * @return double
     */
    private double mbPerSecBasedOnConfig_not_streaming()
        {
        // Every channel is assumed to use 8 bytes per sample. For example, 8 channels at 1 mS give
        // 8 × 8000 B/s = 0.064 MB/s.
        double total_mbPerSec = 0;

        // The sample time controller
        SampleTimeController sampleTimeController = chartWindowController.getSampleTimeController();

        // The sample time control from it
        SampleTimeControl sampleTimeControl = sampleTimeController.getSampleTimeControl();

        // All the devChs
        DeviceChannels devChs = chartWindowController.getDeviceChannelsRef();

        // Iterate over the channels ...
        for(ChannelInfoRecord cir : devChs)
            {
            //-----------------------------------------------------------------------------
            // The group id of this channel
            int groupId = cir.getDeviceGroupId();

            // The selected time for this group
            String dt_tu = sampleTimeControl.getSelectedTime(groupId);

            // If nothing (yet ??) then use the default sample time
            if(dt_tu == null)
                {
                // Falls back to the control's general selected time when the group has none.
                dt_tu = sampleTimeControl.getSelectedTime();
                }

            // Create a time unit converter so that we can convert the time unit strings to nS
            UnitConverter uc_nS = new UnitConverter("nS");

            // Convert the time unit string to nS
            ObjectObjectPair<Double, UnitConverter.Unit> time_nS = uc_nS.convertToBaseUnits(dt_tu);

            // Get the time double value in long form
            long dt_nS = time_nS.getP().longValue();

            // And in seconds
            double dt_S = dt_nS / 1000000000d;
            //-----------------------------------------------------------------------------

            //-------------------------------------------------------------------------------------------------------------------------------
            // The number of bytes each sample uses
            //
            // N.B. the underlying data type is currently not used here.
            //      This is currently approximated as 8 as the worst case is a 64bit consumer channel that is sampled at a fixed rate.
            int dataTypeBytes = 8;
            //-------------------------------------------------------------------------------------------------------------------------

            //-----------------------------------------------------------------------------
            // The bytes/second needed
            double bPerSec = dataTypeBytes / dt_S;
            //-----------------------------------------------------------------------------

            //-----------------------------------------------------------------------------
            // The MB/second needed
            double mbPerSec = bPerSec / 1000000d;
            //-----------------------------------------------------------------------------

            total_mbPerSec += mbPerSec;
            }

        // Sub-nanosecond fractions are dropped by longValue(), so a time below 1 nS gives dt 0 and
        // an infinite rate.
        return total_mbPerSec;
        }

    /**
     * Return the number of seconds until the minimum space is reached based on the current configuration
     * <p>
     * If the free disk space cannot be determined then the return value is -1
     * <p>
     * @return int
     */
    public int timeTillMinSpaceReached_S()
        {
        // Pair containing all the free space and total space
        LongLongPair freeTotalBytes = freeTotalDiskSpaceBytes();

        // Extract the free space
        long freeBytes = freeTotalBytes.getP();
        // -1 is the failure marker from freeTotalDiskSpaceBytes(); the popup hides the estimate
        // when it sees it.
        if(freeBytes == -1)
            {
            // Not ready to do this yet
            return -1;
            }

        // Minimum space in bytes
        long minBytes = minimumFreeSpaceBytes();

        // The "free above minimum" value
        long tillMinBytes = freeBytes - minBytes;
        // Already at or below the minimum, so no recording time remains.
        if(tillMinBytes <= 0)
            {
            // 0 is shown as "0 S" rather than hidden.
            return 0;
            }

        // The MB/second needed
        double mbPerSec = mbPerSecBasedOnConfig();

        // The Bytes/second needed
        double bPerSec = mbPerSec * 1000000d;

        // The number of seconds until min reached ...
        double timeTillMin_S = tillMinBytes / bPerSec;

        // Truncates toward zero. An infinite time (zero rate) casts to Integer.MAX_VALUE, and an
        // infinite rate gives 0. For example, 1e9 spare bytes at 1 MB/s gives 1000 seconds.
        return (int) timeTillMin_S;
        }

    /**
     * Update the button state
     * <p>
     * N.B. the button MUST be displaying
     */
    public void update()
        {
        // Force the button to display
        showButton();

        //-----------------------------------------------------------------------------------------------------------------------------------------------
        if(isRed())
            {
            // If not already running then start the animation ...
            if(freeSpaceButtonFadeTransition.getStatus() != Animation.Status.RUNNING)
                {
                // Calling play() only when not running keeps a repeated update from restarting the
                // fade.
                freeSpaceButtonFadeTransition.play();
                }

            // Set indicator icon to red
            setButtonToRed();
            }
        else if(isYellow())
            {
            // If not already running then start the animation ...
            if(freeSpaceButtonFadeTransition.getStatus() != Animation.Status.RUNNING)
                {
                // Yellow shares the same fade as red; only the icon differs.
                freeSpaceButtonFadeTransition.play();
                }

            // Set indicator icon to yellow
            setButtonToYellow();
            }
        else if(isGreen())
            {
            // Set indicator icon to green?
            // So ... if an animation is running then stop it ...
            if(freeSpaceButtonFadeTransition.getStatus() == Animation.Status.RUNNING)
                {
                // stop() returns the animation to its start, so the button goes back to full
                // opacity.
                freeSpaceButtonFadeTransition.stop();
                }

            // And set the icon to green
            setButtonToGreen();
            }
        //-----------------------------------------------------------------------------------------------------------------------------------------------

        //--------------------------------------------------------
        // Check if any alerts should be displayed ...

        // Always check and display if needed ...
        userNotifications();
        //--------------------------------------------------------

        //--------------------------------------------------------
        // If we are low on disk space and currently recording
        // then stop recording immediately
        //--------------------------------------------------------
        if(isLowSpace() && isStreaming())
            {
            // Stop the stream
            chartWindowController.stopStream();
            }
        }

    /**
     * Check if any user alerts should be displayed
     */
    private void userNotifications()
        {
        //--------------------------------------------------------
        // Free space in bytes
        LongLongPair freeTotal = freeTotalDiskSpaceBytes();
        // Can be -1 when space is unknown. That reads as low space, so a warning is shown with a
        // negative size.
        long freeBytes = freeTotal.getP();

        // Minimum disk space in bytes
        long minBytes = minimumFreeSpaceBytes();
        //--------------------------------------------------------

        // Display ...
        boolean lowSpace = isLowSpace();

        //--------------------------------------------------------------------
        // The AppConfigManager is the source of the minimum free space
        AppConfigManager appProperties = ConfigManager.getInstance().getAppConfigManager();
        //--------------------------------------------------------------------

        // Free disk space
        DataSize freeSpace = new DataSize(freeBytes, new DecimalFormat("0.0"));

        // A new memory estimate
        AppMemory appMemory = new AppMemory();

        // The title/header and content for any user message ...
        String headerText;
        // The branch order gives a single message per call, with disk space taking priority over
        // memory.
        String content;

        // The low space case can always be displayed, the low memory case is only relevant
        // if we are not recording (only recording has a decent requirement for increased memory)
        // If we are recording and memory is low then more memory will not help anyway.
        if(lowSpace)
            {
            // This branch matches the condition under which update() then stops a running stream.
            headerText = "Warning: Disk Space Limit Reached";
            DataSize minFreeSpace = new DataSize(appProperties.getMinimumFreeSpace());
            // The minimum's value is joined to the units of the free-space figure, which may be a
            // different scale. There is also no space between value and unit.
            content = "The available disk space has fallen below the minimum value of " + minFreeSpace.valueStr + freeSpace.units;

            // Create and display the message to the user
            UserMessageDialog.showWarning(headerText, content, UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.DO_NOT_SHOW, UserMessageDialog.NotificationBehaviour.ACTIVE);
            }
        else if(freeBytes < (1.1 * minBytes))
            {
            // Warns once free space is within 10% above the minimum. For example, with a 1 GB
            // minimum this fires between 1.0 and 1.1 GB.
            headerText = "Warning: Low Disk Space";
            DataSize minFreeSpace = new DataSize(appProperties.getMinimumFreeSpace());
            // Uses the same value-and-units joining as the branch above.
            content = "The available disk space is approaching the minimum value of " + minFreeSpace.valueStr + freeSpace.units;

            // Create and display the message to the user
            UserMessageDialog.showWarning(headerText, content, UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.DO_NOT_SHOW, UserMessageDialog.NotificationBehaviour.ACTIVE);
            }
        else if(!isStreamRunningProperty.get() && appMemory.isLowMemory())
            {
            // Shown only when not streaming, since more memory does not help a running recording.
            headerText = "Warning: Low Memory";
            content = "The available memory has fallen below the minimum value of " + appMemory.minMemory_MB() + "MB";
            content += "\n\n";
            // REPLACE means repeated calls every update swap the dialog instead of stacking new
            // ones.
            content += "To increase the amount of application memory edit the maximum memory in the General | Memory section of the Preferences dialog";

            // Create and display the message to the user
            UserMessageDialog.showWarning(headerText, content, UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.DO_NOT_SHOW, UserMessageDialog.NotificationBehaviour.ACTIVE);
            }
        }

    /**
     * Return the button that displays the free space indicator
     * <p>
     * @return Button
     */
    public Button getFreeSpaceButton()
        {
        return freeSpaceButton;
        }

    /**
     * Return the error message if any
     * <p>
     * @return String
     */
    public String getErrorMsg()
        {
        return errorMsg;
        }

    /**
     * Class to provide the popup information box.
     */
    static class InfoPopup
        {
        /**
         * The popup reads every figure through this owner on each refresh.
         */
        private final AvailableDiskSpace availableDiskSpace;
        private       PopOver            popOver;
        private       AnchorPane         anchorPane;
        private       TextArea           textArea;
        private       Timeline           timeline;

        /**
         * Constructor
         * <p>
         * @param availableDiskSpace AvailableDiskSpace
         */
        public InfoPopup(AvailableDiskSpace availableDiskSpace)
            {
            this.availableDiskSpace = availableDiskSpace;
            buildUI();
            // The timeline is only created here; show() starts it.
            initialiseTimeline();
            }

        /**
         * Build the UI
         */
        private void buildUI()
            {
            buildTextArea();
            buildPopOverVBox();

            // The popup's content is the AnchorPane, so buildPopOverVBox() must run before this.
            popOver = new PopOver(anchorPane);
            popOver.setTitle("Available Disk Space Info");
            popOver.setHeaderAlwaysVisible(true);
            popOver.setAnimated(false);
            popOver.setHideOnEscape(true);
            popOver.setDetachable(true);
            popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_BOTTOM);
            // Auto-hide and Escape both close the popup, which fires onHidden and stops the
            // timeline.
            popOver.setAutoHide(true);

            // Hidden handler
            popOver.setOnHidden(this::onHidden);
            }

        /**
         * Build the TextArea
         */
        private void buildTextArea()
            {
            // The text area
            textArea = new TextArea();
            textArea.setEditable(false);
            textArea.setPadding(new Insets(5));
            textArea.setWrapText(true);
            textArea.setPrefWidth(280);
            // Sized to fit inside the 290x310 VBox once its 10-pixel padding is taken out.
            textArea.setPrefHeight(300);

            // Initial text
            String text = infoText();

            // The text is filled before first display, so no blank frame appears before the first
            // timeline tick.
            textArea.setText(text);
            }

        /**
         * Build the PopOver VBox
         */
        private void buildPopOverVBox()
            {
            // The preferred width of the VBox
            double prefW = 290;

            // The preferred height of the VBox
            double prefH = 310;

            // An AnchorPane
            this.anchorPane = new AnchorPane();
            // The pane and the VBox share the same preferred size.
            this.anchorPane.setPrefWidth(prefW);
            this.anchorPane.setPrefHeight(prefH);

            // A vBox to include everything
            VBox popOverVBox = new VBox();
            popOverVBox.setPadding(new Insets(10, 10, 10, 10)); // top, right, bottom, left
            popOverVBox.setPrefWidth(prefW);
            popOverVBox.setPrefHeight(prefH);
            // The text area must already exist, so buildTextArea() runs first.
            popOverVBox.getChildren().add(textArea);

            // Add the controls list
            anchorPane.getChildren().add(popOverVBox);
            }

        /**
         * Timeline to handle display updates
         */
        private void initialiseTimeline()
            {
            this.timeline = new Timeline();
            this.timeline.setCycleCount(Timeline.INDEFINITE);
            // Refreshes once a second until the popup is hidden.
            this.timeline.setAutoReverse(false);

            // Run every second
            this.timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(1.0), evt -> update()));
            }

        /**
         * The PopOver has been hidden
         * <p>
         * @param event WindowEvent
         */
        private void onHidden(WindowEvent event)
            {
            // Stop the timeline
            timeline.stop();
            }

        /**
         * Update the textArea
         */
        private void update()
            {
            // If the popOver is not showing then there is no need to do anything here
            if(!popOver.isShowing())
                {
                // Guards against a tick arriving after the popup has closed but before stop()
                // takes effect.
                return;
                }

            // Update the information ...
            String text = infoText();
            // Each refresh queries the disk and the configuration again.
            textArea.setText(text);
            }

        /**
         * Return the information text
         * <p>
         * @return String
         */
        private String infoText()
            {
            // The capacity shown is that of the first root directory, which can differ from the
            // archive root's disk used for the free-space figure.
            StringBuilder sb = new StringBuilder();

            //--------------------------
            // Device(s) space and name
            //--------------------------
            try
                {
                FileSystem defaultFileSystem = FileSystems.getDefault();
                Iterable<Path> rootDirs = defaultFileSystem.getRootDirectories();
                for(Path rootDir : rootDirs)
                    {
                    FileStore store = Files.getFileStore(rootDir);
                    // The returned name is not used.
                    store.name();
                    long totalBytes = store.getTotalSpace();

                    // Disk drive: root directory
                    sb.append("Disk drive: ").append(rootDir);
                    sb.append("\n");
                    DataSize totalSpace = new DataSize(totalBytes, new DecimalFormat("0.0"));
                    sb.append("Total capacity: ").append(totalSpace.valueStr).append(" ").append(totalSpace.units);

                    // Just do the first one for now ...
                    break;
                    }
                }
            catch (IOException exception)
                {
                // e.g. Files.getFileStore(...) threw IOException as the device was unplugged or the
                // stored info is no longer valid.
                return "Disk drive error: " + exception.getMessage();
                }
            //-------------------------------------------------------------------------------------------------------------------

            sb.append("\n");
            // Any IOException above replaces the whole text with the error, and the free-space
            // lines are not shown.
            sb.append("\n");

            //--------------------------
            // Available drive space
            LongLongPair freeTotalBytes = availableDiskSpace.freeTotalDiskSpaceBytes();
            // Can be -1 when the archive root is not accessible.
            long freeBytes = freeTotalBytes.getP();
            DataSize freeSpace = new DataSize(freeBytes, new DecimalFormat("0.0"));
            sb.append("Remaining space: ").append(freeSpace.valueStr).append(" ").append(freeSpace.units);
            //-------------------------------------------------------------------------------------------------------------------

            //-------------------------------------------------------------------------------------------------------------------
            if(availableDiskSpace.isRed())
                {
                // Red and yellow are checked in that order because isYellow() is also true when
                // red.
                long minRedBytes = availableDiskSpace.minimumRedFreeSpaceBytes();
                DataSize minSpace = new DataSize(minRedBytes, new DecimalFormat("0.0"));
                // Red = 3 * Min
                sb.append("\n");
                sb.append("The available disk space is becoming critical and fallen below: ").append(minSpace.valueStr).append(" ").append(minSpace.units);
                }
            else if(availableDiskSpace.isYellow())
                {
                long minYellowBytes = availableDiskSpace.minimumYellowFreeSpaceBytes();
                DataSize minSpace = new DataSize(minYellowBytes, new DecimalFormat("0.0"));
                // Yellow = 10 * Min
                sb.append("\n");
                sb.append("The available disk space has fallen below: ").append(minSpace.valueStr).append(" ").append(minSpace.units);
                }
            else if(availableDiskSpace.isGreen())
                {
                sb.append("\n");
                sb.append("Sufficient disk space is currently available");
                }
            //-------------------------------------------------------------------------------------------------------------------

            //--------------------------
            // Expected recording disk space based on the current configuration
            double mbPerSec = availableDiskSpace.mbPerSecBasedOnConfig();
            DecimalFormat df = new DecimalFormat("0.00");
            String mbPerSecFormated = df.format(mbPerSec);

            // The rate is never -1 in the shown code, so this line is always added.
            if(mbPerSec != -1)
                {
                sb.append("\n");
                sb.append("\n");
                sb.append("Estimated storage requirement based on the current instrument and recording settings: ").append(mbPerSecFormated).append(" MB/S");
                }
            //-------------------------------------------------------------------------------------------------------------------

            //--------------------------
            // Estimated time until min space reached (based on the current MB/S)
            int timeTillMinSpaceReached_S = availableDiskSpace.timeTillMinSpaceReached_S();

            // -1 means free space is unknown. A value of 0 is still shown.
            if(timeTillMinSpaceReached_S != -1)
                {
                String timeStr;

                // The toXxxPart() methods split the value into clock fields. For example, 3725
                // seconds gives 01:02:05.
                java.time.Duration duration = java.time.Duration.ofSeconds(timeTillMinSpaceReached_S);

                if(timeTillMinSpaceReached_S < 60)
                    {
                    timeStr = timeTillMinSpaceReached_S + " S";
                    }
                else if(timeTillMinSpaceReached_S < 3600)
                    {
                    int mins = duration.toMinutesPart();
                    int secs = duration.toSecondsPart();

                    timeStr = String.format("%02d:%02d", mins, secs) + " M:S";
                    }
                else
                    {
                    // toHours() counts all whole hours, so whole days are included. For example, 90000
                    // seconds shows 25:00:00.
                    long hours = duration.toHours();
                    int mins = duration.toMinutesPart();
                    int secs = duration.toSecondsPart();

                    timeStr = String.format("%02d:%02d:%02d", hours, mins, secs) + " H:M:S";
                    }

                sb.append("\n");
                sb.append("\n");
                sb.append("Estimated time that the recording can run until the minimum space is reached: ").append(timeStr);
                }
            //-------------------------------------------------------------------------------------------------------------------

            //--------------------------
            // Available memory
            AppMemory appMemory = new AppMemory();
            sb.append("\n");
            sb.append("\n");
            sb.append("Available Memory: ").append(appMemory.freeMemory_MB_string()).append(" of ").append(appMemory.totalMemory_MB_string());

            //-------------------------------------------------------------------------------------------------------------------

            return sb.toString();
            }


        /**
         * Show the popUp
         */
        public void show()
            {
            // Start the timeline (for live updating)
            this.timeline.play();

            // Anchors the popup to the toolbar button.
            Button button = availableDiskSpace.getFreeSpaceButton();
            this.popOver.show(button);

            //------------------------------------------------
            // Use the popover height and button location
            // to set the vertical position
            //------------------------------------------------
            Bounds localBounds   = button.getBoundsInLocal();
            // Screen bounds are only valid once the button is in a showing window.
            Bounds screenBounds  = button.localToScreen(localBounds);

            double buttonMinY = screenBounds.getMinY();
            double buttonH    = button.getHeight();
            // The height is read after show(), when the popup has been laid out.
            double popOverH   = this.popOver.getHeight();

            double fudge = 30;

            // Aligns the popup's bottom with the button's vertical centre, then moves it 30 pixels
            // down.
            double popOverY = buttonMinY + (buttonH / 2) - popOverH + fudge;

            this.popOver.setY(popOverY);
            //------------------------------------------------
            }
        }
    }
