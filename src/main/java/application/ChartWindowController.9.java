package application;

import RenlaTra.CmdStruct;

import ElraVio.FXChart2d;
import ElraVio.XYCursors;

import BrireBex.XWidget;
import BrireBex.YWidget;

import quataLio.QuataLio;
import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.StreamModeResampleParser;
import application.chartWindow.tabPanes.controls.StreamToggleButton;
import application.chartWindow.tabPanes.controls.performance.UIChartStats;
import application.chartWindow.tabPanes.controls.performance.UIWriteStats;
import application.sampleTime.SampleTimeController;

import gartaLin.GartaLinControls;
import color.MutableColorPropertyProvider;
import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.UnitConverter;
import dataSource.DeviceChannels;
import dataSource.FileSource;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.StreamRecordModes;
import dataSource.StreamSource;

import norroRen.DeviceInfoBase;

import fixtures.Fixture;
import fixtures.FixtureGroups;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import properties.ConfigManager;
import properties.EndRecordingAction;
import properties.StatsGridProperties;
import zenteRix.virtualDevice.VirtualDevice;

import utils.DebugUtil;

public class ChartWindowController implements ChartWindowInterface, TimelineMenuInterface, SaveAsInterface, ExportToCSVInterface, StreamingInterface, StreamingPreferences, StreamSource.OnDataAvailableEventListener {

	private final static Logger LOGGER = LoggerFactory.getLogger(ChartWindowController.class);

	public HBox liveStreamControlContainer;

	public List<Integer> getStreamResamplingRates(int numberOfGroups, FixtureGroups fixtureGroups) {
		List<Integer> resamplingRatesUs = new ArrayList<>();
		ExecuteCommand executeCommand = new ExecuteCommand(virtualDevice);
		UnitConverter microsecondConverter = new UnitConverter(UnitConverter.Unit.uS);

		for (int i = 0; i < numberOfGroups; ++i) {
			// The same query is sent for every group; the group index is applied by the parser,
			// not by the command.
			String specificCommand = "stream mode resample?";
			CmdStruct commandResult = executeCommand.executePollWithCmdStruct(specificCommand);
			StreamModeResampleParser parser = new StreamModeResampleParser(virtualDevice,
					i,
					fixtureGroups.getFixtureGroup(i).baseRate());

			// A null or empty reply is treated as resampling off. Each group gets exactly one
			// entry, so the list index matches the group index.
			String rawValue = (commandResult.response != null && !commandResult.response.isEmpty())
					? parser.parse(commandResult.response, i)
					: "off";

			// Resampling off, a blank value, a negative value or any parse failure all give 0 in
			// the list, so 0 means no resampling rather than a real rate.
			if (rawValue.trim().isEmpty() || "off".equalsIgnoreCase(rawValue)) {
				resamplingRatesUs.add(0);
			} else {
				try {

					// Only the last space-separated token is used, a number with its unit; for
					// example "group 0 1mS" gives "1mS", which converts to 1000 us.
					String[] parts = rawValue.split(" ");
					String valueWithUnit = parts[parts.length - 1];

					double value = Double.parseDouble(UnitConverter.removeUnits(valueWithUnit));

					if (value < 0) {
						resamplingRatesUs.add(0);
						continue;
					}

					String units = UnitConverter.removeNumber(valueWithUnit);
					double valueInUs = microsecondConverter.convertToBaseUnits_ValueOnly(value, units);
					// The cast truncates toward zero, so a rate below 1 us becomes 0 and reads the
					// same as off.
					resamplingRatesUs.add((int) valueInUs);
				} catch (Exception e) {
					LOGGER.error("Failed to parse resampling rate for group {}: '{}'", i, rawValue);
					resamplingRatesUs.add(0);
				}
			}
		}
		return resamplingRatesUs;
	}


	public List<Integer> getHardwareAveragingRates(int numberOfGroups) {

		List<String> rawResponses = new ArrayList<>();
		ExecuteCommand executeCommand = new ExecuteCommand(virtualDevice);

		for (int i = 0; i < numberOfGroups; ++i) {
			String specificCommand = "record:averaging:group " + i + "?";
			CmdStruct commandResult = executeCommand.executePollWithCmdStruct(specificCommand);

			if (commandResult.response != null && !commandResult.response.isEmpty()) {
				// Only the first response line is kept; an empty or null reply becomes "" so the
				// parser sees one entry per group.
				rawResponses.add(commandResult.response.getFirst());
			} else {
				rawResponses.add("");
			}
		}
		return parseHardwareAveragingRates(rawResponses, numberOfGroups);
	}

	/**
	 * Each rate is a sample-count factor where 1 means no averaging. Missing entries, "No
	 * averaging", unparsable text and values below 1 all yield 1, so every entry is at least 1.
	 */
	private static List<Integer> parseHardwareAveragingRates(List<String> rawResponses, int numberOfGroups) {
		final String AVERAGING_OFF = "No averaging";
		// Takes the first integer after a colon, for example "Group 0: 16" gives 16; without a
		// colon the last whitespace-separated token is parsed instead.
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

	private FXChart2d mainChart2dCanvas;


	private FXChart2d timeline2dCanvas;
	private final BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);
	private final UIChartStats mainChartUIStats = new UIChartStats(DebugUtil.isShowPerformanceControls(), statSampleCount, 0.75);
	private final UIChartStats timelineChartUIStats = new UIChartStats(DebugUtil.isShowPerformanceControls(), statSampleCount, 0.75);
	private final UIWriteStats writeStats = new UIWriteStats(DebugUtil.isShowPerformanceControls(), statSampleCount);
	private MutableColorPropertyProvider colorPropertyProvider;

	private StreamToggleButton streamToggleButton;
	private TabManager tabManager;

	@FXML
	private VBox chartAndTimelineSplitPane;
	@FXML
	private Pane innerChartWinChartPane;
	@FXML
	public ToolBar mainToolbar;
	@FXML
	private Button btnSaveAs;

	private SampleTimeController sampleTimeController;

	private final SimpleObjectProperty<DeviceChannels> obvDeviceChannelsRef = new SimpleObjectProperty<>(new DeviceChannels());

	private GartaLinControls gartaLinControls;
	private final AtomicBoolean awaitingFirstData = new AtomicBoolean(false);
	private File colorPropertiesFileLocation = null;
	private StreamControlProperties streamControlProperties;
	private final Label chartCenterLabel = new Label();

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

	private void setStreamControlsToRunningState() {
		// All UI changes are posted to the FX thread, so this may be called from a stream thread.
		Platform.runLater(() -> {
			resetCursors();
			gartaLinControls.setLiveSource(true);

			btnSaveAs.setDisable(true);

			mainChartUIStats.reset();
			timelineChartUIStats.reset();
			writeStats.reset();

			// Set before the centre label appears so the first data arrival can hide it.
			awaitingFirstData.set(true);

			boolean manualTrigger = tabManager.recordingTabPane().isManualTrigger();
			// This wording follows the shown expression exactly: manual trigger gives "Awaiting
			// data...", otherwise "Awaiting trigger...".
			String chartCenterLabelText = manualTrigger ? "Awaiting data..." : "Awaiting trigger...";
			toggleChartCenterLabel(true, chartCenterLabelText);
			mainChart2dCanvas.progressIndicator.armProgressIndicator(false);
		});
	}

	public void toggleChartCenterLabel(boolean visible, String text) {
		chartCenterLabel.setText(text);
		chartCenterLabel.setVisible(visible);
		repositionChartCenterLabel();
		if (visible) {
			chartCenterLabel.toFront();
		}
	}

	private void repositionChartCenterLabel() {
		// The label is centred using its current size; if that size is 0 before layout the label's
		// top-left corner lands at the pane centre.
		double extraInfoLabelX = innerChartWinChartPane.getWidth() / 2.0 - chartCenterLabel.getWidth() / 2.0;
		double extraInfoLabelY = innerChartWinChartPane.getHeight() / 2.0 - chartCenterLabel.getHeight() / 2.0;
		chartCenterLabel.relocate(extraInfoLabelX, extraInfoLabelY);
	}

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

	private void setStreamControlsToStoppedState() {
		Platform.runLater(() -> {
			gartaLinControls.setLiveSource(false);

			btnSaveAs.setDisable(false);
			toggleChartCenterLabel(false, "");

			mainChart2dCanvas.progressIndicator.disarmProgressIndicator();

			StreamSource streamSource = getStreamSource();

			// A stream started from outside keeps its archive, and the flag is cleared so the next
			// stop follows the configured end-recording action again.
			if (streamControlProperties.isExternalStreamStart()) {
				streamSource.setDeleteOnClose(false);
				streamControlProperties.setExternalStreamStart(false);
			} else {
				if (ConfigManager.getInstance().getAppConfigManager().getEndRecordingAction() == EndRecordingAction.PROMPT) {
					StreamStopDialogData streamStopDialogData = new StreamStopDialogData();

					streamStopDialogData.streamState = streamSource.getStreamStateStrProperty();
					streamStopDialogData.recordingLocation = streamSource.getRwFileSource().fullArchivePath;
					streamStopDialogData.deleteOnClose = true;
					// The dialog is expected to block until closed, since its deleteOnClose result
					// is read right after; it starts as true so closing without a choice keeps the
					// temporary preview mode.
					new StreamStopDialog(Globals.primaryStage, streamStopDialogData);

					if (streamStopDialogData.deleteOnClose) {
						streamSource.setStreamRecordMode(StreamRecordModes.PREVIEWSTREAM);
					} else {
						streamSource.setStreamRecordMode(StreamRecordModes.PERSISTENTSTREAM);
					}
				} else {
					// For any action other than PROMPT, DELETE or PRESERVE the record mode is left
					// as it was.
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
						// The ID file state follows the chosen record mode: a preview stream is
						// marked TEMP, a persistent stream PERSIST.
						String state = (streamSource.getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM) ? "TEMP" : "PERSIST";
						deviceInfoBase.updateFileSetIdState(file, state);
					} else {
						LOGGER.warn("Unable to update ID file for archive because the file source is null");
					}
				} catch (Exception e) {
					// This handler reads fullArchivePath again, so it can itself throw if the file
					// source was null.
					LOGGER.warn("Unable to update ID file for archive: " + streamSource.getRwFileSource().fullArchivePath);
				}

				// Delete-on-close is set from the final record mode, after the ID file update, so
				// only preview streams remove their archive on close.
				streamSource.setDeleteOnClose(streamSource.getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM);
			}
		});
	}

	public DeviceInfoBase getDeviceInfo() {
		return deviceInfo;
	}

	private final List<Runnable> shutdownTasks = new ArrayList<>();

	private void configureOutputControls(boolean forLiveConnectionToDevice) {
		if (forLiveConnectionToDevice) {
			// Device queries run on a background thread so the FX thread is not blocked; a reply
			// is stored only when its value holder accepts it as valid.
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
	 * Hiding also unmanages the node so it takes no layout space.
	 */
	private void toggleControlEnabled(Node node, boolean enable) {
		node.setVisible(enable);
		node.setManaged(enable);
		node.setDisable(!enable);
	}

	public void shutdown() {
		// Order matters: colours, annotations and window properties are saved before
		// Globals.annotations is cleared and before the reader threads and canvases are torn down.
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

		// The shutdown group is a sentinel that tells the reader thread to leave its loop; join
		// then blocks until it has done so. The canvases are shut down only after both readers
		// have stopped, so no reader writes to a disposed chart.
		if (mainChartDataReadTask != null) {
			try {
				// put on an unbounded LinkedBlockingQueue does not block for space, so the only
				// way out of this step is an interrupt, which is logged and the join skipped.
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

	volatile boolean clearStatsGridWindowDone = true;

	private void clearStatsGridWindow() {
		if (getStatsGridWindow() != null) {
			clearStatsGridWindowDone = false;
			Platform.runLater(() -> {
				getStatsGridWindow().clear();
				clearStatsGridWindowDone = true;
			});

			int timeout = 20;
			// Waits at most about 200 ms (19 sleeps of 10 ms, since the pre-decrement stops at
			// zero) for the FX thread to run the clear; after that it returns whether or not the
			// grid was cleared. Called on the FX thread itself it always times out, because the
			// queued clear cannot run until this returns.
			while (!clearStatsGridWindowDone && --timeout > 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					LOGGER.error("Interrupt in clearStatsGridWindow", e);
				}
			}
		}
	}

	private void shutdownStatsGridWindow() {
		if (getStatsGridWindow() != null) {
			Platform.runLater(() -> {
				getStatsGridWindow().shutDown();
				setStatsGridWindow(null);
			});

			int timeout = 20;
			// Polls the window reference, which the queued task sets to null, for at most about
			// 200 ms; the field is volatile so the change made on the FX thread is seen here. On
			// timeout shutdown carries on with the grid possibly still open.
			while (getStatsGridWindow() != null && --timeout > 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					LOGGER.error("Interrupt in shutdownStatsGridWindow", e);
				}
			}
		}
	}

	@Override
	public ReadOnlyBooleanProperty canSave() {
		// Save and CSV export both follow the Save As button's disabled state, which is true while
		// a stream runs.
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
		// saveData is ignored here; what is kept is decided later by the end-recording action.
		stopStream();
	}

	private final LinkedBlockingQueue<GroupedSourceDataBufferLists> mainChartDataQ = new LinkedBlockingQueue<>();
	private final LinkedBlockingQueue<GroupedSourceDataBufferLists> timelineDataQ = new LinkedBlockingQueue<>();
	private Thread mainChartDataReadTask = null;
	private Thread timelineDataReadTask = null;
	private final BooleanProperty isStreamRunningProperty = new SimpleBooleanProperty(false);
	private final BooleanProperty isChartDataAvailableProperty = new SimpleBooleanProperty(false);
	private DeviceInfoBase deviceInfo;

	private StatsGridProperties statsGridProperties;


	public StreamSource getStreamSource() {
		return streamControlProperties.getStreamSource();
	}

	void setStreamSource(StreamSource streamSource) {
		streamControlProperties.setStreamSource(streamSource);
	}

	volatile private QuataLio statsGridWindow;

	QuataLio getStatsGridWindow() {
		return statsGridWindow;
	}

	void setStatsGridWindow(QuataLio sgw) {
		this.statsGridWindow = sgw;
	}

	Label txtOverlay = new Label();

	private final ChartWindowController.InitialDataValues initialDataValues = new ChartWindowController.InitialDataValues();

	private VirtualDevice virtualDevice = null;

	public void setVirtualDevice(VirtualDevice virtualDevice) {
		this.virtualDevice = virtualDevice;

		// A device that does not respond gets no stream controls: the live-stream container is
		// removed from the toolbar.
		if (virtualDevice.isDeviceResponding()) {

			initialiseVirtualDeviceState();
			initialiseToolbarSampleTimeControl();
			initializePowerControl();

			Fixture currentFixture = virtualDevice.getFixture();

			if (currentFixture != null) {
				// The listener updates the stream button on the FX thread whenever the fixture's
				// connection validity changes.
				currentFixture.addListener(fixture -> {
					boolean disable = !fixture.getFixtureProperties().isValidConnection();
					JavaFXUtilities.runOnFxThread(() -> streamToggleButton.setDisable(disable));
				});
				// For PPM devices the initial state is left as it is and only the listener updates
				// the button.
				if (!virtualDevice.getIdentity().isPPM()) {
					boolean disable = !currentFixture.getFixtureProperties().isValidConnection();
					streamToggleButton.setDisable(disable);
				}
			}

		} else {
			mainToolbar.getItems().remove(liveStreamControlContainer);
		}
	}

	private static boolean wantComandLineSnapshot = false;
	private static String[] wantComandLineSnapshot_params = null;
	private static String wantComandLineSnapshot_filePath = null;

	public DeviceChannels getDeviceChannelsRef() {
		return obvDeviceChannelsRef.get();
	}

	private void setDeviceChannelsRef(DeviceChannels deviceChannelsRef) {
		obvDeviceChannelsRef.set(deviceChannelsRef);
	}

	/**
	 * Only records the request in static fields and returns "OK" at once; the snapshot is taken
	 * later by whatever reads these fields.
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
}
