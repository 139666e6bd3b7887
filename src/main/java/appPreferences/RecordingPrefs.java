/*
 * Preference pane for recording settings: the startup cleanup check, how the cleanup notification
 * is shown, the maximum number of undeleted recordings, minimum free space, the recording
 * directory size limit, the synthetic channel bit count and the recording profile directory. Each
 * control's listener writes its change straight to the app or user config manager as the user
 * edits. onShow snapshots the stored values and fills the controls, and onCancel writes that
 * snapshot back and refills them. The refreshingUI flag stops the free space and size limit
 * listeners from writing back while the controls are being filled from stored values.
 */
package appPreferences;

import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.DataSize;
import com.elsano.qc.utils.DataSizeUnits;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;

import properties.AppConfigManager;
import properties.ConfigManager;
import properties.UserConfigManager;

import utils.javafx.QTooltip;

public class RecordingPrefs extends PreferencePane 
{
    // Public interface to map notification behaviour in the UI to UserMessageDialog.DialogShowBehaviour
    public static final String SHOW_AUTOMATICALLY = "Pop up immediately";
    /**
     * Choosing this entry maps to DO_NOT_SHOW. When reading back, any stored behaviour other than
     * ALWAYS_SHOW is displayed as this entry.
     */
    public static final String SHOW_ON_REQUEST = "Pop up on \"Show Messages\"";
    
    private static final String NO_LIMIT = "No Limit";
    /**
     * NO_LIMIT is stored as -1 KB. The other entries are whole GB values parsed with
     * Long.parseLong. A stored limit that matches no entry is displayed as "10".
     */
    private static final List<String> DIR_SIZE_LIMIT_OPTIONS = List.of(NO_LIMIT, "10", "20", "30", "50", "100");

    /**
     * The selected entry is parsed as an int and stored as the max bit count.
     */
    private static final List<String> SYNTH_CHANNEL_PRECISION_OPTIONS = List.of("8", "16", "32", "64");
    
    private final Spinner<Integer> spinFreeSpaceValue = new Spinner<>();
    private final ChoiceBox<String> cbFreeSpaceUnits = new ChoiceBox<>();
    private final ChoiceBox<String> cbDirSizeLimitValues = new ChoiceBox<>();
    private final ChoiceBox<String> cbSynthChannMaxPrecision = new ChoiceBox<>();
    private final TextField tfRecordingProfileDirectory = new TextField();
    private final Button btnRecordingProfileDirectoryBrowse = new Button("...");

    private final AppConfigManager appProperties = ConfigManager.getInstance().getAppConfigManager();
    private final UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();

    private final CheckBox recordingCleanupCheckbox = new CheckBox();
    private final ChoiceBox<String> cleanupNotificationBehaviourChoiceBox = new ChoiceBox<>();
    /**
     * Limited to the range 1 to 100, starting at 1, until updateUIFromAppProperties sets the
     * stored value.
     */
    private final Spinner<Integer> maxUndeletedFilesSpinner = new Spinner<>(1, 100, 1);
    
    /**
     * Snapshot of every setting this pane can change, taken in onShow so that onCancel can undo
     * the live writes the listeners have made.
     */
    private record PrefsState(String profileRecDir, 
                              long minimumFreeSpace, 
                              long dirSizeLimitKB, 
                              int maxBitCount,
                              boolean recordingCleanup,
                              int maxUndeletedRecordings,
                              UserMessageDialog.DialogShowBehaviour undeletedRecordingLimitNotificationBehaviour) {}
    /**
     * Null until onShow runs, so onCancel must not be called before onShow.
     */
    private PrefsState initialState;
    /** True while stored values are being pushed into the free space and size limit controls. */
    private boolean refreshingUI;

    public RecordingPrefs() 
    {
        super("Recording");
        // Each init method adds its title and component rows, so the order of these calls is the
        // order in which the sections are added.
        initRecordingCleanupControls();
        initDiskUsageControls();
        initRecordingProfileControls();
        addToolTips();
    }

    private void initRecordingCleanupControls() 
    {
        addTitleRow("Cleanup Old Recordings", false);
        addComponentRow("Enable Startup Check", recordingCleanupCheckbox);
        // Written immediately, with no staging; only onCancel undoes it.
        recordingCleanupCheckbox.selectedProperty().addListener((obs, old, newVal) -> 
                appProperties.setNotifications_recordingCleanup(newVal));
        
        cleanupNotificationBehaviourChoiceBox.setItems(FXCollections.observableList(List.of(SHOW_AUTOMATICALLY, SHOW_ON_REQUEST)));
        cleanupNotificationBehaviourChoiceBox.getSelectionModel().selectedItemProperty().addListener((obs, old, newVal) -> {
            if (newVal != null) {
                // Only SHOW_AUTOMATICALLY gives ALWAYS_SHOW; every other non-null entry gives
                // DO_NOT_SHOW. A null selection is ignored, so clearing the box stores nothing.
                UserMessageDialog.DialogShowBehaviour behaviour = newVal.equals(SHOW_AUTOMATICALLY)
                        ? UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW
                        : UserMessageDialog.DialogShowBehaviour.DO_NOT_SHOW;
                appProperties.setUndeletedRecordingLimitNotificationBehaviour(behaviour);
            }
        });
        addComponentRow("Notification Behaviour", cleanupNotificationBehaviourChoiceBox);
        
        maxUndeletedFilesSpinner.setEditable(true);
        // Text that does not parse as an int is left uncommitted and does not change the spinner
        // value.
        maxUndeletedFilesSpinner.getEditor().textProperty().addListener((obs, old, newVal) -> {
            try {
                Integer.parseInt(newVal);
                // Give the spinner itself a chance to update the property and repair the UI
                maxUndeletedFilesSpinner.increment(0); // Use a zero-increment step to trigger listeners
            } catch (NumberFormatException e) {
                // Ignore invalid input
            }
        });
        // This listener also fires when updateUIFromAppProperties sets the stored value, which
        // writes the same value back.
        maxUndeletedFilesSpinner.valueProperty().addListener((obs, old, newVal) -> {
            appProperties.setMaxUndeletedRecordings(newVal);
        });
        addComponentRow("Max Undeleted Recordings", maxUndeletedFilesSpinner);
    }

    private void initDiskUsageControls() 
    {
        addTitleRow("Disk Usage", true);
        // The text filter is installed before the spinner is placed in its row.
        setupIntegerSpinner();
        HBox freeSpaceContainer = new HBox(10, spinFreeSpaceValue, cbFreeSpaceUnits);
        addComponentRow("Minimum Free Space", freeSpaceContainer);
        // Both the number and the unit listeners recompute the byte value from the current pair,
        // so changing either one updates the stored minimum.
        spinFreeSpaceValue.valueProperty().addListener((obs, old, newVal) -> updateMinFreeSpace());
        cbFreeSpaceUnits.getSelectionModel().selectedItemProperty().addListener((obs, old, newVal) -> updateMinFreeSpace());

        cbDirSizeLimitValues.setItems(FXCollections.observableList(DIR_SIZE_LIMIT_OPTIONS));
        cbDirSizeLimitValues.getSelectionModel().selectedItemProperty().addListener((obs,old,newVal) -> {
            // Skipped while refreshing. Otherwise a stored limit such as 15 GB, displayed as "10",
            // would be saved back as 10 GB.
            if (newVal != null && !refreshingUI) {
                // For example, "20" is passed on as 20 GB, and NO_LIMIT becomes -1.
                long newDirSizeLimitGB = newVal.equals(NO_LIMIT) ? -1 : Long.parseLong(newVal);
                setDirSizeLimitInKB(newDirSizeLimitGB);
            }
        });
        addComponentRow("Recording Directory Size Limit (GB)", new HBox(10, cbDirSizeLimitValues));

        cbSynthChannMaxPrecision.setItems(FXCollections.observableList(SYNTH_CHANNEL_PRECISION_OPTIONS));
        cbSynthChannMaxPrecision.getSelectionModel().selectedItemProperty().addListener((obs, old, newVal) -> {
            if (newVal != null) {
                appProperties.setMaxBitCount(Integer.parseInt(newVal));
            }
        });
        addComponentRow("Max Synthetic Channel Bit Count", new HBox(10, cbSynthChannMaxPrecision));
    }

    private void initRecordingProfileControls() 
    {
        addTitleRow("Recording Profile", true);
        setupDirectoryChooser("Profile Directory", tfRecordingProfileDirectory, btnRecordingProfileDirectoryBrowse, userProperties::getRecordingProfileDirectoryPath, userProperties::setRecordingProfileDirectoryPath);
    }

    private void setupIntegerSpinner() 
    {
        spinFreeSpaceValue.setEditable(true);
        java.text.NumberFormat format = java.text.NumberFormat.getIntegerInstance();
        // Rejects any edit whose new text the integer format cannot consume to the end. For
        // example, "12a" stops parsing at index 2, which is less than its length of 3, so the edit
        // is rejected. Empty text passes because index 0 is not less than length 0.
        java.util.function.UnaryOperator<TextFormatter.Change> filter = c -> {
            if (c.isContentChange()) {
                java.text.ParsePosition parsePosition = new java.text.ParsePosition(0);
                format.parse(c.getControlNewText(), parsePosition);
                if (parsePosition.getIndex() < c.getControlNewText().length()) { return null; }
            }
            return c;
        };
        // The editor starts at 0 and converts its text to Integer through IntegerStringConverter.
        TextFormatter<Integer> textFormatter = new TextFormatter<>(new javafx.util.converter.IntegerStringConverter(), 0, filter);
        spinFreeSpaceValue.getEditor().setTextFormatter(textFormatter);
    }

    @Override
    public void onShow() 
    {
        // Capture the stored values before the controls are filled, so Cancel can restore exactly
        // what was there when the pane opened.
        initialState = new PrefsState(
            userProperties.getRecordingProfileDirectoryPath(),
            appProperties.getMinimumFreeSpace(),
            appProperties.getDirSizeLimit_KB(),
            appProperties.getMaxBitCount(),
            appProperties.getNotifications_recordingCleanup(),
            appProperties.getMaxUndeletedRecordings(),
            appProperties.getUndeletedRecordingLimitNotificationBehaviour()
        );
        updateUIFromAppProperties();
    }

    @Override
    public void onCancel() 
    {
        // The listeners have already written the user's edits, so every snapshotted field is
        // written back here and the controls are then refreshed to match.
        userProperties.setRecordingProfileDirectoryPath(initialState.profileRecDir());
        appProperties.setMinimumFreeSpace(initialState.minimumFreeSpace());
        appProperties.setDirSizeLimit_KB(initialState.dirSizeLimitKB());
        appProperties.setMaxBitCount(initialState.maxBitCount());
        appProperties.setNotifications_recordingCleanup(initialState.recordingCleanup());
        appProperties.setMaxUndeletedRecordings(initialState.maxUndeletedRecordings());
        appProperties.setUndeletedRecordingLimitNotificationBehaviour(initialState.undeletedRecordingLimitNotificationBehaviour());
        updateUIFromAppProperties();
    }

    @Override
    public boolean onClose() 
    {
        // Returns whatever validateAndSaveDirectory reports for the typed directory text.
        return validateAndSaveDirectory("Profile Directory", tfRecordingProfileDirectory.getText(), userProperties::setRecordingProfileDirectoryPath);
    }
    
    @Override
    public void onDefault() 
    {
        // Resets only the size limit. The selection listener then stores -1 KB unless a refresh is
        // in progress.
        cbDirSizeLimitValues.getSelectionModel().select(NO_LIMIT);
    }

    private void updateUIFromAppProperties() 
    {
        // Shows the user's home directory when no profile path is stored, but does not store it.
        tfRecordingProfileDirectory.setText(getDefaultProfilePath());
        // Raise the flag only around the two controls whose listeners check it. The finally block
        // clears it even if filling them throws.
        refreshingUI = true;
        try {
            setMinimumFreeSpaceUI(appProperties.getMinimumFreeSpace());
            setDirectorySizeLimitUI(appProperties.getDirSizeLimit_KB());
        } finally {
            refreshingUI = false;
        }
        setMaxSynthChannBitCountUI(appProperties.getMaxBitCount());
        recordingCleanupCheckbox.setSelected(appProperties.getNotifications_recordingCleanup());
        
        UserMessageDialog.DialogShowBehaviour undeletedRecordingLimitNotificationBehaviour = appProperties.getUndeletedRecordingLimitNotificationBehaviour();
        // Any behaviour other than ALWAYS_SHOW, including null, is displayed as SHOW_ON_REQUEST.
        String behaviourString = undeletedRecordingLimitNotificationBehaviour == UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW
                ? SHOW_AUTOMATICALLY : SHOW_ON_REQUEST;
        cleanupNotificationBehaviourChoiceBox.setValue(behaviourString);
    
        maxUndeletedFilesSpinner.getValueFactory().setValue(appProperties.getMaxUndeletedRecordings());

    }

    private void setMinimumFreeSpaceUI(long freeSpaceBytes) 
    {
        DataSize dataSize = new DataSize(freeSpaceBytes);
        // A new factory is built on each refresh, bounded to 0 to 10000. The int cast drops any
        // fractional part of the DataSize value.
        spinFreeSpaceValue.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 10000, (int) dataSize.value));
        cbFreeSpaceUnits.setItems(FXCollections.observableList(DataSizeUnits.getAllAsStringList()));
        // The units are set after the number. The number listener therefore fires while the old
        // unit is still selected, and refreshingUI keeps that mixed pair from being stored.
        cbFreeSpaceUnits.setValue(dataSize.units);
    }

    private void setDirectorySizeLimitUI(long sizeLimitKB) 
    {
        cbDirSizeLimitValues.setValue(convertKbToSizeCategory(sizeLimitKB));
    }

    private void setMaxSynthChannBitCountUI(int bitCount) 
    {
        cbSynthChannMaxPrecision.setValue(String.valueOf(bitCount));
    }

    private void updateMinFreeSpace() 
    {
        Integer value = spinFreeSpaceValue.getValue();
        String units = cbFreeSpaceUnits.getValue();
        if (!refreshingUI && value != null && units != null) {
            // The value and unit pair is converted to a raw byte count and stored as the minimum
            // free space.
            appProperties.setMinimumFreeSpace((long) DataSize.getRawValue(value, units));
        }
    }

    private void setDirSizeLimitInKB(long valueInGB) 
    {
        if (valueInGB < 0) {
            appProperties.setDirSizeLimit_KB(-1L);
        } else {
            // The raw GB amount is divided by 1024 to get KB. If it is 1024-based, 20 GB gives
            // 20971520 KB, which convertKbToSizeCategory turns back into "20".
            long valueInKB = (long) (DataSize.getRawValue(valueInGB, "GB") / 1024.0);
            appProperties.setDirSizeLimit_KB(valueInKB);
        }
    }

    /**
     * Maps a stored KB limit to a choice box entry. Any negative value gives NO_LIMIT. Otherwise
     * integer division gives whole GB, so 11010048 KB (10.5 GB) becomes "10", and a GB count not
     * in the list, such as 15, also falls back to "10".
     */
    private static String convertKbToSizeCategory(long directorySizeKb) {
        if (directorySizeKb < 0) {
            return NO_LIMIT;
		} else {
            long sizeInGb = directorySizeKb / (1024 * 1024); // 1 GB = 1024*1024 KB
            return DIR_SIZE_LIMIT_OPTIONS.contains(String.valueOf(sizeInGb)) ? String.valueOf(sizeInGb) : "10";
        }
    }

    private String getDefaultProfilePath() 
    {
        String path = userProperties.getRecordingProfileDirectoryPath();
        // Null and blank paths both fall back to the user.home system property.
        if (path == null || path.isBlank()) {
            path = System.getProperty("user.home");
        }
        return path;
    }

    private void addToolTips() 
    {
        // Each of the eight tooltips is attached to its control once, during construction.
        btnRecordingProfileDirectoryBrowse.setTooltip(new QTooltip("Select the profile directory"));
        spinFreeSpaceValue.setTooltip(new QTooltip("Specify the required minimum free space"));
        cbFreeSpaceUnits.setTooltip(new QTooltip("Minimum free space units"));
        cbDirSizeLimitValues.setTooltip(new QTooltip("Directory size limit"));
        cbSynthChannMaxPrecision.setTooltip(new QTooltip("Max Synthetic Channel Bit Count"));
        recordingCleanupCheckbox.setTooltip(new QTooltip("Enable check for recording cleanup on application startup"));
        cleanupNotificationBehaviourChoiceBox.setTooltip(new QTooltip("Set whether to show cleanup notifications automatically or on request"));
        maxUndeletedFilesSpinner.setTooltip(new QTooltip("Maximum number of undeleted recordings before notification is shown"));
    }
}
