package application.chartWindow.tabPanes.controls.recordingconfig;

import application.Globals;
import application.chartWindow.tabPanes.controls.synchls.ChannelFunctionsTableRowEntry;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelCommandUtils;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelsControl;
import application.chartWindow.tabPanes.controls.xml.recordingTab.RecordingConfiguration;
import application.chartWindow.tabPanes.controls.xml.recordingTab.SyntheticChannel;
import application.chartWindow.tabPanes.controls.xml.utils.SaveRecordingConfigurationToXML;
import application.chartWindow.tabPanes.controls.xml.utils.XMLUtils;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TitledPane;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.CommonFiles;
import utils.FileUtils;

public class RecordConfigController {

    private static final Logger LOGGER = LoggerFactory.getLogger(RecordConfigController.class);
    private final RecordingConfiguration recordingConfiguration;
    private final RecordConfigControl recordConfigControl;
    private final ProfileService profileService;
    private final RecordingConfigSelectionDialog recordingConfigSelectionDialog;
    private SyntheticChannelsControl syntheticChannelsControl;

    public RecordConfigController(RecordingConfiguration recordingConfiguration) {
        this.recordingConfiguration = recordingConfiguration;

        this.recordConfigControl = new RecordConfigControl(recordingConfiguration);
        // The service keeps this controller but uses nothing from it.
        this.profileService = new ProfileService(this);
        this.recordingConfigSelectionDialog = new RecordingConfigSelectionDialog();

        initialise();
    }

    /**
     * setSyntheticChannelsControl must be called before any profile is loaded, because loading
     * dereferences that control without a null check.
     */
    private void initialise() {
        wireEvents();
    }

    /**
     * Wire up all the events (event handlers) for the UI elements.
     */
    private void wireEvents() {
        // Load button
        Button loadButton = this.recordConfigControl.getLoadConfigButton();
        // Save button
        Button saveButton = recordConfigControl.getSaveConfigButton();

        // Load button
        Button loadProfileButton = this.recordingConfigSelectionDialog.getLoadButton();
        // Browse profile button
        Button browseProfileButton = this.recordingConfigSelectionDialog.getBrowseProfileButton();
        // Cancel button
        Button cancelButton = this.recordingConfigSelectionDialog.getCancelButton();
        // File Browse Button - open the explorer at the selected profile path
        Button fileBrowseButton = this.recordingConfigSelectionDialog.getFileBrowseButton();

        // Both lists are rebuilt every time the dialog opens, so files added on disk show up
        // without a restart.
        loadButton.setOnAction(event -> {
            ObservableList<ProfileInfo> defaultData = this.profileService.getProfileData(ProfileType.DEFAULT);
            ObservableList<ProfileInfo> customData = this.profileService.getProfileData(ProfileType.CUSTOM);

            this.recordingConfigSelectionDialog.populateTabs(defaultData, customData);

            this.recordingConfigSelectionDialog.show();
        });

        saveButton.setOnAction(event -> saveConfig());

        loadProfileButton.setOnAction(event -> loadProfile());

        browseProfileButton.setOnAction(event -> {
            File selectedFile = browseConfig();

            if (selectedFile != null) {
                this.recordingConfigSelectionDialog.getBrowseProfileTextField().setText(selectedFile.getAbsolutePath());
            }
        });

        cancelButton.setOnAction(event -> this.recordingConfigSelectionDialog.close());

        fileBrowseButton.setOnAction(event -> {
            // The first word of the tab title, for example "Default Profiles" to DEFAULT, selects
            // the profile type; on the browse tab getProfileDirectoryPath returns null, so the
            // common profiles directory is opened instead.
            String selectedTab = this.recordingConfigSelectionDialog.selectedTab().get().getText().split(" ")[0].toUpperCase();

            String profileDirPath = this.profileService.getProfileDirectoryPath(ProfileType.valueOf(selectedTab));
            if (profileDirPath == null) {
                profileDirPath = CommonFiles.getProfilesDirectory();
            }
            File profileDir = new File(profileDirPath);

            FileUtils.openSystemFileExplorer(profileDir);
        });

        // Handle double-click for rows
        this.recordingConfigSelectionDialog.getCustomProfilesTable().setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                loadProfile();
            }
        });

        this.recordingConfigSelectionDialog.getDefaultProfilesTable().setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                loadProfile();
            }
        });
    }

    /**
     * Open a file explorer window, allowing the selection of a configuration file.
     */
    private File browseConfig() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Recording Configuration File");
        // Two filters with the same label; only one extension applies at a time in the chooser.
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Configuration File", "*.rcf"),
                new FileChooser.ExtensionFilter("Configuration File", "*.scf")
        );

        // Set an initial directory
        File defaultDirectory = new File(CommonFiles.getProfilesDirectory());

        fileChooser.setInitialDirectory(defaultDirectory);

        // Show open file dialog
        return fileChooser.showOpenDialog(null);
    }

    /**
     * Load and process a selected configuration file.
     *
     * @param selectedFile The selected configuration file.
     */
    public void loadSelectedConfig(File selectedFile) {
        if (selectedFile != null) {
            // Any path containing ".rcf" counts as a recording configuration and, once accepted,
            // replaces the table; every other file, such as .scf, goes to the synthetic channel file handler.
            if (selectedFile.getAbsolutePath().toLowerCase().contains(".rcf")) {
                load(selectedFile, true);
            } else {
                this.getSyntheticChannelsControl().fileHandler.loadFunctions(selectedFile.getAbsolutePath());
            }
        }
    }

    /**
     * Load and process a selected configuration file from the archive.
     */

    public void loadArchiveConfig() {
        try {
            // The archive always keeps its configuration under the fixed name recordingConfig.rcf
            // inside the recording directory.
            File selectedFile = new File(Paths.get(Globals.qpsMainController.getArchiveConfig().getRecordingDir(), "recordingConfig.rcf").toString());

            if (selectedFile.exists()) {
                load(selectedFile, false);
            } else {
                // With no archived file, the handler receives an empty path instead of being
                // skipped.
                this.syntheticChannelsControl.fileHandler.loadFunctions("");
            }
        } catch (Exception e) {
            // The path is rebuilt here, so a failure of getArchiveConfig itself would throw again
            // inside this handler.
            LOGGER.error("Unable to load file: {}",
                    Paths.get(Globals.qpsMainController.getArchiveConfig().getRecordingDir(), "recordingConfig.rcf"), e);
        }
    }

    /**
     * Load and process a selected configuration file.
     *
     * @param selectedFile The selected configuration file.
     * @param clearTable whether the accepted configuration first clears the synthetic channel table.
     */
    private void load(File selectedFile, boolean clearTable) {
        // A null result means parsing failed and is dropped without logging or user feedback.
        RecordingConfiguration newConfig = XMLUtils.loadXML(selectedFile.getAbsolutePath(), RecordingConfiguration.class);

        if (newConfig != null) {
            if (newConfig.validateRecordingConfiguration()) {
                // The shared configuration is only overwritten after validation, so a rejected
                // file leaves the current setup untouched.
                if (clearTable) {
                    this.syntheticChannelsControl.getChannelFunctionsTable().clearTable();
                }
                recordingConfiguration.updateFrom(newConfig);

                updateChannels();

                // Called after updateFrom so the info circle shows the description from the new
                // header.
                this.recordConfigControl.setTextForLoadedConfigLabel(selectedFile.getName());
                LOGGER.debug("Configuration loaded and updated successfully.");
            } else {
                LOGGER.error("Failed to load the configuration.");
            }
        }
    }

    /**
     * Save the RecordingConfiguration to an XML file.
     */
    private void saveConfig() {

        SaveRecordingConfigurationToXML saveRecordingConfigurationToXML = new SaveRecordingConfigurationToXML(Globals.primaryStage, this.recordingConfiguration);

        saveRecordingConfigurationToXML.show();
    }

    private void updateChannels() {

        // The table is cleared only when the loaded configuration asks for it; otherwise loaded
        // channels are merged into the existing rows.
        if (this.recordingConfiguration.getSyntheticChannels().isClear()) {
            this.syntheticChannelsControl.getChannelFunctionsTable().clearTable();
        }

        // Iterates over a copy so table callbacks that change the configuration during the loop
        // cannot break it.
        List<SyntheticChannel> syntheticChannels = new ArrayList<>(this.recordingConfiguration.getSyntheticChannels().getSyntheticChannels());

        for (SyntheticChannel syntheticChannel : syntheticChannels) {
            ChannelFunctionsTableRowEntry newEntry = this.syntheticChannelsControl.getChannelFunctionsTable().generateNextEntry();

            String displayName = syntheticChannel.getSyntheticChannelFunction().getFunctionDetails().getDisplayName();
            String displayGroup = syntheticChannel.getSyntheticChannelFunction().getFunctionDetails().getDisplayGroup();
            String functionName = syntheticChannel.getSyntheticChannelFunction().getFunctionDetails().getFunctionName();
            List<String> functionArgumentValues = syntheticChannel.getSyntheticChannelFunction().getFunctionArguments().getArguments();

            newEntry.setChannelName(displayName);
            newEntry.setGroupName(displayGroup);
            newEntry.setFunctionName(functionName);
            newEntry.setFunctionArguments(functionArgumentValues);
            newEntry.setEnable(syntheticChannel.getConfiguration().isEnable());
            newEntry.setVisible(syntheticChannel.getConfiguration().isVisible());
            newEntry.setCommandExpression(SyntheticChannelCommandUtils.generateCreateCommandString(displayName, displayGroup, functionName, functionArgumentValues));

            // Rows are identified by display name together with group, so a duplicate pair updates
            // the existing row instead of adding a second one.
            boolean rowAlreadyInTable = this.syntheticChannelsControl.getChannelFunctionsTable().isAlreadyTableDisplayNameGroup(newEntry);

            if (!rowAlreadyInTable) {
                this.syntheticChannelsControl.getChannelFunctionsTable().addRow(newEntry);
            }

            // Runs for new rows as well, so the freshly added entry also passes through
            // externalEditRow.
            Optional<ChannelFunctionsTableRowEntry> existingEntry = this.syntheticChannelsControl.getChannelFunctionsTable().getRowFromNameAndGroup(displayName, displayGroup);

            if (existingEntry.isPresent()) {
                existingEntry.get().setChannelName(displayName);
                existingEntry.get().setGroupName(displayGroup);
                existingEntry.get().setFunctionName(functionName);
                existingEntry.get().setFunctionArguments(functionArgumentValues);
                existingEntry.get().setEnable(syntheticChannel.getConfiguration().isEnable());
                existingEntry.get().setVisible(syntheticChannel.getConfiguration().isVisible());
                existingEntry.get().setCommandExpression(SyntheticChannelCommandUtils.generateCreateCommandString(displayName, displayGroup, functionName, functionArgumentValues));
                this.syntheticChannelsControl.getChannelFunctionsTable().externalEditRow(existingEntry.get());
            }
        }
    }

    private void loadProfile() {
        // Get the ProfileType from the selected Tab
        ProfileType profileType = this.recordingConfigSelectionDialog.getProfileTypeFromSelectedTab();

        // Based on the selected ProfileType, find which table to get the data to load the profile from, and load it
        switch (profileType) {
            case DEFAULT:
            case CUSTOM:
                ReadOnlyObjectProperty<ProfileInfo> profileInfo = this.recordingConfigSelectionDialog.getSelectedItemPropertyFromProfileType(profileType);

                // Nothing is selected in the table of the active tab, so the user is told and
                // nothing loads.
                if (profileInfo.get() != null) {
                    File selectedConfig = new File(profileInfo.get().getFilePath());

                    loadSelectedConfig(selectedConfig);
                } else {
                    Alert alert = new Alert(Alert.AlertType.ERROR, "Please select a recording configuration first.");
                    alert.show();
                }
                break;
            case BROWSE:
                // Only emptiness is checked; a missing file still goes on to loading.
                if (!this.recordingConfigSelectionDialog.getBrowseProfileTextField().getText().isEmpty()) {
                    File selectedConfig = new File(this.recordingConfigSelectionDialog.getBrowseProfileTextField().getText());

                    loadSelectedConfig(selectedConfig);
                } else {
                    Alert alert = new Alert(Alert.AlertType.ERROR, "Please select a recording configuration first.");
                    alert.show();
                }
                break;
        }

        // Close the dialog if it is still open
        this.recordingConfigSelectionDialog.close();
    }

    /**
     * Get the synthetic channels control used by this controller.
     *
     * @return The synthetic channels control instance.
     */
    public SyntheticChannelsControl getSyntheticChannelsControl() {
        return syntheticChannelsControl;
    }

    /**
     * Set the synthetic channels control used by this controller.
     *
     * @param syntheticChannelsControl The synthetic channels control to be set.
     */
    public void setSyntheticChannelsControl(SyntheticChannelsControl syntheticChannelsControl) {
        this.syntheticChannelsControl = syntheticChannelsControl;
    }

    /**
     * Get the user interface control for recording configuration.
     *
     * @return The user interface control for recording configuration.
     */
    public RecordConfigControl getRecordConfigControl() {
        return recordConfigControl;
    }

    public TitledPane getTitledPane() {
        return this.recordConfigControl.getTitledPane();
    }

}
