package application;
import application.chartWindow.tabPanes.controls.StreamToggleButton;
import application.chartWindow.tabPanes.controls.zoom.ZoomControl;
import application.userMessages.UserMessageDialog;
import application.userMessages.UserMessageIndicatorButton;

import gartaLin.GartaLinControls;

import csvUtils.CSVOptions;
import csvUtils.CSVSave;
import dataSource.SaveDataStruct;
import dataSource.SaveDataStructList;
import dataSource.SourceDetails;
import dataSource.StreamSource;
import dataSource.StreamSourceView;

import deviceUI.DeviceConfiguration;

import externalInterface.ConnectionMonitorLabel;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import location.TimeLocationMode;
import location.VerticalBounds;
import location.WindowLocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppConfigManager;
import properties.ConfigManager;
import properties.UserConfigManager;
import utils.javafx.QAnimationTimer;
import utils.javafx.QTooltip;

public class ChartWindowController implements ChartWindowInterface, TimelineMenuInterface,
	SaveAsInterface, ExportToCSVInterface, StreamingInterface, StreamingPreferences, 
	StreamSource.OnDataAvailableEventListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindowController.class);

	private AvailableDiskSpace availableDiskSpace;
	public HBox toolbarFreeDiskSpaceIndicatorContainer;
	public HBox toolbarMessageIndicatorContainer;
	public HBox toolbarRemoteConnectionIndicatorContainer;
	public HBox toolbarRecordingDirContainer;
	public HBox zoomControlContainer;
	public HBox scaleControlContainer;
	public ToggleButton hoverHighlightButton;
	private final Snapshot snapshot = new Snapshot(this);
	private StreamToggleButton streamToggleButton;
	private ConnectionMonitorLabel connectionMonitorLabel;
	private final BooleanProperty hoverHighlight = new SimpleBooleanProperty(true);
	private Duration lastWindowDuration = null;
	private ZoomControl zoomControl;
	private final WindowLocationManager mainChartWindowLocationManager = new WindowLocationManager(null);
	private final WindowLocationManager timelineWindowLocationManager = new WindowLocationManager(null, TimeLocationMode.MAXIMIZED);

	/** The snapshot button. */
	@FXML
	private Button btnSnapshot;
	@FXML
	public Button btnConnectionType;
	/** The save button. */
	@FXML
	private Button btnSaveAs;
	/** The stats window button. */
	@FXML
	private Button btnStatsWindow;

	@FXML
	private HBox hboxStreamingControls;

	private GartaLinControls gartaLinControls;

	protected String recordingName = "";

	/** Stream control properties used by the streaming controls */
	private StreamControlProperties streamControlProperties;
	/** Multi File Save Status */
	private SaveAsProgressDialog showSaveStatusDialog;
	/** Used to synchronise on-screen status updates during multi file save */
	private QAnimationTimer saveAsAnimationTimer;
	/** Set to true during a CSV Save operation */
	public final AtomicBoolean csvSaveInProgress = new AtomicBoolean(false);
	/** Set to true when we want the CSV save progress dialog to be displayed */
	public final AtomicBoolean csvSaveInProgress2 = new AtomicBoolean(false);
	private static boolean wantComandLineSnapshot = false;
	private static String[] wantComandLineSnapshot_params = null;
	private static String wantComandLineSnapshot_filePath = null;
	private final BooleanProperty isStreamRunningProperty = new SimpleBooleanProperty(false);

	@Override
	public String saveRange(StreamSourceView sourceView, SourceDetails[] sourceDetails) {
		LOGGER.debug("saveRange initiated.");
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("QPS Recording",
				"*qps");
		fileChooser.getExtensionFilters().add(extFilter);
		UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();
		if ((userProperties.getPreviousUserDirectory() != null)
				&& (!userProperties.getPreviousUserDirectory().isEmpty())) {
			LOGGER.debug("Setting initial directory from: {}", userProperties.getPreviousUserDirectory());
			// Validate our restored value.
			File prevUserDir = new File(userProperties.getPreviousUserDirectory());
			if (prevUserDir.exists()) {
				File[] childIdFiles = prevUserDir
						.listFiles((dir, name) -> name.toLowerCase().endsWith("qps"));
				// A directory that directly holds .qps entries is taken to be a recording folder,
				// so the chooser opens one level up, among the recordings.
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
	    
		String selectedExt = selectedFilter != null ? selectedFilter.getDescription() : "";
		// The extension is appended only when the QPS filter is the selected one; with no filter
		// reported, the name is kept as typed.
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
		// Strips the extension, assuming the name ends in "qps" plus one separator character;
		// "run1.qps" gives the directory "run1". This holds when the chooser appended ".qps" or
		// the user typed it. If another filter was selected and the name lacks the extension, the
		// last four characters are cut regardless, and a name shorter than four characters throws.
		File targetDir = new File(parentPath + AppConfigManager.fileSeparator + dstRecordingName.substring(0, dstRecordingName.length() - "qps".length() - 1));
		LOGGER.debug("Calculated targetDir: {}", targetDir.getAbsolutePath());

		// An existing directory is never reused or merged into; the save is refused so an earlier
		// archive cannot be overwritten.
		if (!targetDir.exists()) {
			LOGGER.debug("Target directory does not exist, attempting to create.");
			if (targetDir.mkdirs()) {
				LOGGER.debug("Directory created successfully.");
				int nFileSets = 1;
				SaveDataStructList saveDataStructList = new SaveDataStructList();

				// Ensure sourceView object exists and is configured appropriately.
				if ((sourceView != null) && (sourceView.getRoFileSource() != null)) {
					// One SaveDataStruct is built per indexed file set, so sourceDetails must have
					// at least as many entries as there are file sets, or the loop throws
					// ArrayIndexOutOfBoundsException.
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
					// The remembered directory is updated only after saveRangeAs has been handed
					// the list, so a cancelled or refused save leaves the previous value in place.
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

	private long getMaxCSVLineCount(SourceDetails[] sourceDetails) {
		// Starts at Long.MIN_VALUE so that any line count wins. An empty sourceDetails array
		// returns Long.MIN_VALUE, which is then passed on as the line count.
		long retVal = Long.MIN_VALUE;
		for (SourceDetails sd : sourceDetails) {
			// Record numbers are inclusive at both ends; records 10 to 19 give 10 lines.
			long lineCount = sd.lastRecordNumber - sd.firstRecordNumber + 1;
			if (retVal < lineCount) {
				retVal = lineCount;
			}
		}
		return retVal;
	}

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

	private String saveToCSV(CSVOptions csvOptions, SourceDetails[] sourceDetails, boolean runAsSync) {
		File selectedFile = csvOptions.csvFile;
		boolean saveError = false;
		// Only one CSV save may run at a time. The flag is claimed atomically here and released
		// below on both the success and the exception path, because exceptions are caught rather
		// than rethrown.
		if (!csvSaveInProgress.compareAndSet(false, true)) {
			return "Cannot save while another save is in progress";
		}
		try {
			// A null target file skips the export entirely but still reports "OK".
			if (selectedFile != null) {
				String dstRecordingName = selectedFile.getName();
				String directoryName = "";
				// Create the sub folder where we shall put the csv files
				// Don't show the extension name for directories.
				int extPos = dstRecordingName.lastIndexOf(".");
				// extPos > 0 keeps a leading dot: ".data" stays ".data" rather than becoming an
				// empty directory name, while "out.csv" becomes "out".
				if (extPos > 0) {
					directoryName = dstRecordingName.substring(0, extPos);
				} else {
					directoryName = dstRecordingName;
				}
				File targetDir = new File(selectedFile.getParent() + AppConfigManager.fileSeparator + directoryName);
				SaveDataStruct saveDataStruct = new SaveDataStruct(sourceDetails, targetDir, dstRecordingName, getDeviceChannelsRef(), getAnnotations());
				saveDataStruct.linesPerFile = csvOptions.linesPerFile; // Max lines per file
				saveDataStruct.useOneFile = csvOptions.forceOneFile;
				// The listeners and the animation timer must exist before the exporter runs, so
				// that progress and completion changes made during the export are seen.
				initUIFeedback(saveDataStruct);
				// The dialog is created on the FX thread because this method may run off it. It
				// can appear after the export has already begun, and the timer only updates it
				// once it is non-null.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						showSaveStatus(saveDataStruct, SaveAsProgressDialog.ExportType.CSV_FILE);
					}
				});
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
						// A synchronous caller polls every 50 ms until saveAsAnimationTimer is
						// cleared. This loop ends only if another path sets the field back to
						// null, presumably the completion listener, so it must not run on the FX
						// thread that delivers that change.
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
		// linkAtomics is called before the linked counters are read, so the timer samples the
		// linked counters rather than stale ones.
		saveDataStruct.linkAtomics();
		initUIFeedback(currentDestFileNameProperty, completeProperty, saveDataStruct.linkedFileCopyPercent, saveDataStruct.linkedFileCount, saveDataStruct.linkedNumberOfFiles);
	}


	private void initUIFeedback(StringProperty currentDestFileNameProperty, BooleanProperty completeProperty, AtomicInteger fileCopyPercent, AtomicInteger fileCount, AtomicInteger numberOfFilesValue) {
		currentDestFileNameProperty.addListener((observable, oldValue, newValue) -> _lambda$initUIFeedback$0(observable, oldValue, newValue));
		completeProperty.addListener((observable, oldValue, newValue) -> _lambda$initUIFeedback$2(observable, oldValue, newValue));
		// Every call replaces saveAsAnimationTimer without stopping the previous one, and adds
		// further listeners to the given properties.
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
		Timeline diskSpacePoll = new Timeline();
		diskSpacePoll.setCycleCount(Timeline.INDEFINITE);
		diskSpacePoll.setAutoReverse(false);
		// Fires every 2 seconds indefinitely. The timeline is not kept, so nothing here stops it.
		KeyFrame kFrame = new KeyFrame(
			javafx.util.Duration.millis(2000),
			event -> _lambda$initDiskSpaceDisplay$0((ActionEvent) event),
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

	private void takeSnapshot(String fullArchivePath, boolean userFileName) {
		// The command-line snapshot settings are static and take priority over the selection. A
		// command-line file path, when given, replaces the archive path passed in.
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
		// The connection button reflects the state at startup: a connected device shows the
		// connection type, otherwise the recording-properties action.
		boolean connectionStatus = Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice() != null;
		updateConnectionInfoButton(connectionStatus);

		Image highlightImage = new Image(this.getClass().getResource("/application/icons/highlight_24dp_000000.png").toExternalForm(), 28, 20, true, true);
        ImageView highlightImageView = new ImageView(highlightImage);
        hoverHighlightButton.setGraphic(highlightImageView);
		hoverHighlightButton.setTooltip(new QTooltip("Toggle whether hovering the mouse over a channel or group name in a tab should cause the corresponding chart lines to be highlighted"));
		hoverHighlightButton.selectedProperty().bindBidirectional(hoverHighlight);

		btnSnapshot.setOnAction((ActionEvent event) -> _lambda$initControls$0(event));
		btnSnapshot.setTooltip(new QTooltip("Save Snapshot"));
		zoomControl = new ZoomControl(
				() -> mainChartWindowLocationManager.getCurrentWindowLocation().getDuration(),
				duration -> {
					mainChartWindowLocationManager.changeWindowDuration(duration, true, true);
					lastWindowDuration = duration;
				}
		);
		// The zoom control redisplays its value on every window location change, including changes
		// it did not cause itself.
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
		gartaLinControls = new GartaLinControls();
		scaleControlContainer.getChildren().add(gartaLinControls.getContent());
		gartaLinControls.setOnFullButtonClicked(() -> {
			mainChartWindowLocationManager.setWindowVerticalBounds(VerticalBounds.MAXIMIZED_BOUNDS);
			// Falls back to the default duration until the user has zoomed at least once.
			Duration intendedDuration = lastWindowDuration != null ? lastWindowDuration : calculateDefaultWindowDuration();
			mainChartWindowLocationManager.changeWindowDuration(intendedDuration, true, true);
			timelineWindowLocationManager.setMaximized();
		});
		gartaLinControls.setOnAutoScrollToggle(param -> {
			// The toggle parameter is true when auto-scroll is on; off pins the window at its
			// current location.
			boolean paused = !param;
			if (paused) {
				mainChartWindowLocationManager.setFixedLocation();
			} else {
				mainChartWindowLocationManager.setRollingMode();
				mainChartWindowLocationManager.setWindowVerticalBounds(VerticalBounds.MAXIMIZED_BOUNDS);
				timelineWindowLocationManager.setMaximized();
			}
		});
		// The button is initialised from the current mode and then kept in step by the listener,
		// so mode changes made elsewhere also update it.
		gartaLinControls.setAutoScrollEnabled(mainChartWindowLocationManager.getLocationMode() == TimeLocationMode.ROLLING_LATEST);
		mainChartWindowLocationManager.addLocationModeListener(mode -> gartaLinControls.setAutoScrollEnabled(mode == TimeLocationMode.ROLLING_LATEST));

		Globals.STREAM_CONTROL_PROPERTIES.setOnToggleStream(this :: onToggleStreaming);
		streamToggleButton = new StreamToggleButton(streamControlProperties);
		hboxStreamingControls.getChildren().add(streamToggleButton.getNode());
		btnSaveAs.setOnAction((ActionEvent event) -> _lambda$initControls$7(event));
		btnSaveAs.setTooltip(new QTooltip("Save Copy..."));
		btnStatsWindow.setOnAction((ActionEvent event) -> _lambda$initControls$8(event));
		btnStatsWindow.setTooltip(new QTooltip("Show Stats Grid"));
		BooleanProperty statsGridDisableProperty = Globals.mnuStatsGridWin.disableProperty();
		// The disabled state is set before binding so the button starts consistent. After binding,
		// it follows the menu item and must not be set directly.
		btnStatsWindow.setDisable(statsGridDisableProperty.get());
		btnStatsWindow.disableProperty().bind(statsGridDisableProperty);
	}

	public void onToggleStreaming(boolean userInteractionExpected, boolean start) {
		if (start) {
			// A scripted recording path supplies the name for this start; otherwise it is cleared
			// so an earlier name is not reused.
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
		DeviceConfiguration deviceConfiguration = Globals.qpsMainController.getDevice().getDeviceConfiguration();
		int enabledDeviceChannelCount = deviceConfiguration.getEnabledDeviceChannelCount(false);
		// Starting is refused when the device has no channels enabled for recording.
		if (enabledDeviceChannelCount == 0) {
			UserMessageDialog.showError("Start Stream Error", "No channels are enabled for recording. Please enable at least one channel in the \"Channel Record Enable\" tab before starting the stream.");
			return false;
		}
		return true;
	}

	private void updateConnectionInfoButton(boolean live) {
		if (live) {
			String conType;
			Image infoButtonImage;
			String connectedDevice = Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice();
			if (connectedDevice != null) {
				// The connection type is the text before the first ":" in the device string, and
				// only "USB" is distinguished from the rest. A string with no ":" makes indexOf
				// return -1 and substring throw.
				conType = connectedDevice.substring(0,connectedDevice.indexOf(":"));
				if(conType.equals("USB")) {
					infoButtonImage = new Image(this.getClass().getResource("/application/icons/usb-icon.png").toExternalForm(), 28, 20, true, true);
				}else {
					infoButtonImage = new Image(this.getClass().getResource("/application/icons/lan-icon.png").toExternalForm(), 28, 20, true, true);
				}
				btnConnectionType.setOnAction((ActionEvent event) -> _lambda$updateConnectionInfoButton$0(event));
				btnConnectionType.setTooltip(new QTooltip("Device Connected Over: " + conType));
				ImageView view = new ImageView(infoButtonImage);
				btnConnectionType.setGraphic(view);
				btnConnectionType.setVisible(true);
			} else {
				btnConnectionType.setVisible(false);
			}
		}else {
			Image infoButtonImage = new Image(this.getClass().getResource("/application/icons/quick_reference_24dp_000000_FILL0_wght400_GRAD0_opsz24.png").toExternalForm(), 28, 20, true, true);
			btnConnectionType.setOnAction( (ActionEvent event) -> _lambda$updateConnectionInfoButton$1(event));
			btnConnectionType.setTooltip(new QTooltip("Recording Properties"));
			ImageView view = new ImageView(infoButtonImage);
			btnConnectionType.setGraphic(view);
			btnConnectionType.setVisible(true);
		}

	}

}
