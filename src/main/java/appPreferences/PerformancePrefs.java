/*
 * Builds the Performance page of the preferences window, with rows for caching, digital storage,
 * JVM memory, hardware acceleration and the QIS buffer. Most controls apply a change at once
 * through listeners: the caching boxes write to CacheConfig, and the other controls write to the
 * user configuration or to AppMemory. onShow reads the stored values into snapshot fields and
 * loads them into the controls, and onCancel writes those snapshots back, so onShow must run first
 * for a cancel to restore anything. The typed maximum memory is saved only by onClose or by Save
 * And Restart, which also restarts the application with VM options built from the memory and
 * renderer settings.
 */
package appPreferences;

import application.AppMemory;
import application.Globals;
import application.QPSFile;
import application.RestartQPS;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Border;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;

import properties.AppState;
import properties.ConfigManager;
import properties.UserConfigManager;

import utils.javafx.InfoCircle;
import utils.javafx.QTooltip;
import utils.stats.CacheConfig;
import utils.stats.CacheStats;
import utils.stats.StatsTimelineCacheLive;

public class PerformancePrefs extends PreferencePane {

	private final CheckBox liveCachingCheckBox = new CheckBox();
	private final CheckBox statsCachingCheckBox = new CheckBox();
	private final CheckBox displayCachingCheckBox = new CheckBox();
	/**
	 * Snapshots of the three caching settings, taken in onShow and written back by onCancel; they
	 * do not follow the boxes while the user clicks.
	 */
	private boolean isLiveCaching;
	private boolean isStatsCaching;
	private boolean isDisplayCaching;

	private final CheckBox sparseDigitalCheckBox = new CheckBox();
	/**
	 * Snapshot of the sparse digital storage setting, following the same onShow and onCancel
	 * pattern.
	 */
	private boolean isSparseDigital;

	private final TextField maxMemoryTextfield = new TextField();
	private final Button maxmMemorySetToDefaultButton;
	private final Button saveAndRestartButton;

	/**
	 * Maximum heap size in MB as last read from AppMemory, or the default when AppMemory reports
	 * -1; onCancel writes it back to AppMemory.
	 */
	private int memory_MB;

	private final CheckBox disableHardwareAccelerationCheckBox = new CheckBox();
	/**
	 * Snapshot of the software renderer flag, read from AppMemory in onShow rather than from the
	 * user configuration.
	 */
	private boolean isDisableHardwareAcceleration;

	private final CheckBox overrideQISMemoryCheckBox = new CheckBox();
	/**
	 * The override flag and the buffer size below are snapshots for onCancel, filled in by onShow.
	 */
	private boolean overrideQISMemory;

	private final TextField qisMaxBufferTextfield = new TextField();
	private int qisMaxBufferMB;

	/**
	 * Info-circle node created by buildInfoBubble; it stays null until that method has run.
	 */
	protected Node infoNode;

	private final CheckBox showMemoryUsageCheckBox = new CheckBox();

	public PerformancePrefs () {
		super("Performance");

		// CACHING

		addTitleRow("Caching", false);

		// Initial states come straight from the user configuration, and no listener is attached
		// yet, so these calls write nothing to CacheConfig.
		statsCachingCheckBox.setSelected(ConfigManager.getInstance().getUserConfigManager().getIsStatsCaching());
		addComponentRow("Statistics Caching", statsCachingCheckBox);

		displayCachingCheckBox.setSelected(ConfigManager.getInstance().getUserConfigManager().getIsDisplayCaching());
		addComponentRow("Display Caching", displayCachingCheckBox);

		liveCachingCheckBox.setSelected(ConfigManager.getInstance().getUserConfigManager().getIsLiveCaching());
		addComponentRow("Live Caching", liveCachingCheckBox);

		// STORAGE

		addTitleRow("Storage", true);

		sparseDigitalCheckBox.setSelected(ConfigManager.getInstance().getUserConfigManager().getIsSparseDigitalStorage());
		addComponentRow("Optimized Digital Storage", sparseDigitalCheckBox);

		// MEMORY and GRAPHICS ACCELERATION

		addTitleRow("Memory and Acceleration", true);

		final AppMemory appMemory = new AppMemory();
		memory_MB = appMemory.getAppMemory_MB();
		// A result of -1 is replaced by defaultMemory_MB, so the field always shows a number.
		if (memory_MB == -1) {
			memory_MB = appMemory.defaultMemory_MB();
		}
		maxMemoryTextfield.setText(String.valueOf(memory_MB));
		maxMemoryTextfield.setPrefWidth(120);
		maxMemoryTextfield.setMaxWidth(120);

		maxmMemorySetToDefaultButton = new Button("Set To Default");

		final HBox maxMemoryContainer = new HBox(maxMemoryTextfield, maxmMemorySetToDefaultButton);
		maxMemoryContainer.setSpacing(20);

		addComponentRow("Maximum Memory (MB)", maxMemoryContainer);

		addComponentRow("Disable hardware accelerated graphics", disableHardwareAccelerationCheckBox);

		addComponentRow("Override QIS memory default", overrideQISMemoryCheckBox);

		// Starts at the class-wide default; onShow later replaces it with the stored buffer size.
		qisMaxBufferTextfield.setText(String.valueOf(UserConfigManager.DEFAULT_MAX_QIS_BUFFER_MB));
		qisMaxBufferTextfield.setPrefWidth(120);
		qisMaxBufferTextfield.setMaxWidth(120);
		qisMaxBufferTextfield.setDisable(true);
		// The binding makes the field editable only while the override box is ticked, and from now
		// on it decides the disabled state instead of the setDisable call above.
		qisMaxBufferTextfield.disableProperty().bind(overrideQISMemoryCheckBox.selectedProperty().not());
		addComponentRow("Maximum QIS Buffer (MB)", qisMaxBufferTextfield);

		saveAndRestartButton = new Button("Save And Restart");
		saveAndRestartButton.setPrefWidth(120);

		addComponentRow("Restart QPS For Changes To Take Effect", saveAndRestartButton);

		// Must run before the spanning row below, which adds infoNode and would otherwise receive
		// null.
		buildInfoBubble();
		addComponentRow("", new Label("")); // add a small gap
		addSpanningComponentRow(infoNode); // add a info dialog

		// Listeners are attached only after every initial value is set, so the setup calls above
		// trigger no writes.
		addListeners();

		addToolTips();

	}

	private void addListeners () {
		// These three boxes update CacheConfig directly, not the user configuration that onShow
		// reads and onCancel restores.
		liveCachingCheckBox.selectedProperty().addListener((_, _, newValue) -> CacheConfig.setIsLiveCaching(newValue));
		statsCachingCheckBox.selectedProperty().addListener((_, _, newValue) -> CacheConfig.setIsStatsCaching(newValue));
		displayCachingCheckBox.selectedProperty().addListener((_, _, newValue) -> CacheConfig.setIsDisplayCaching(newValue));
		sparseDigitalCheckBox.selectedProperty().addListener((_, _, newValue) -> digitalStorage(newValue));
		maxmMemorySetToDefaultButton.setOnAction(_ -> saveAppMemoryToDefault());
		saveAndRestartButton.setOnAction(_ -> saveAndRestart());
		// Each change stores the renderer choice through a new AppMemory; saveAndRestart later
		// reads it back through getSoftwareRendererVmOption.
		disableHardwareAccelerationCheckBox.selectedProperty().addListener((_, _, newValue) -> {
			AppMemory appMemory = new AppMemory();
			appMemory.setSoftwareRenderer(newValue);
		});

		showMemoryUsageCheckBox.selectedProperty().addListener((_, _, newValue) -> ConfigManager.getInstance().getUserConfigManager().setShowMemoryUsage(newValue));

		overrideQISMemoryCheckBox.selectedProperty().addListener((_, _, newValue) -> {
			ConfigManager.getInstance().getUserConfigManager().setOverrideQISMemory(newValue);
		});

		// The trimmed text is parsed, and zero or a negative number is sent to the same handler as
		// unparsable text by throwing NumberFormatException. For example, " 256 " stores 256 and
		// clears the border, while "0" or "abc" paints a red border and leaves the stored size as
		// it was.
		qisMaxBufferTextfield.textProperty().addListener((_, _, newValue) -> {
			try {
				int bufferSize = Integer.parseInt(newValue.trim());
				if (bufferSize <= 0) {
					throw new NumberFormatException();
				}
				ConfigManager.getInstance().getUserConfigManager().setQISMaxBufferMB(bufferSize);
				qisMaxBufferTextfield.setBorder(null);
			} catch (NumberFormatException e) {
				qisMaxBufferTextfield.setBorder(Border.stroke(Color.RED));
			}
		});
	}

	private void addToolTips () {
		liveCachingCheckBox.setTooltip(new QTooltip("Enable/disable statistics live caching"));
		statsCachingCheckBox.setTooltip(new QTooltip("Enable/disable statistics caching"));
		displayCachingCheckBox.setTooltip(new QTooltip("Enable/disable display caching"));

		String sparseDigitalTooltipText = "Enables / disables optimized disk storage for the digital channels.\n" + "When enabled, digital channels are stored using a sparse storage system that can significantly reduce the amount of required storage.";
		QTooltip sparseDigitalTooltip = new QTooltip(sparseDigitalTooltipText);
		sparseDigitalTooltip.setShowDuration(Duration.seconds(60));
		sparseDigitalCheckBox.setTooltip(sparseDigitalTooltip);

		maxMemoryTextfield.setTooltip(new QTooltip("Application maximum memory"));

		disableHardwareAccelerationCheckBox.setTooltip(new QTooltip("Enable/disable hardware accelerated graphics"));

		overrideQISMemoryCheckBox.setTooltip(new QTooltip("Enable/disable overriding the default QIS memory buffer size"));
		qisMaxBufferTextfield.setTooltip(new QTooltip("Maximum QIS memory buffer size in MB"));

		showMemoryUsageCheckBox.setTooltip(new QTooltip("Show memory usage in the status bar"));
	}

	@Override
	public void onShow () {

		// Each setting is read into its snapshot and pushed into its control; if a box's state
		// changes, its listener fires and applies the value again.
		isLiveCaching = ConfigManager.getInstance().getUserConfigManager().getIsLiveCaching();
		liveCachingCheckBox.setSelected(ConfigManager.getInstance().getUserConfigManager().getIsLiveCaching());

		isStatsCaching = ConfigManager.getInstance().getUserConfigManager().getIsStatsCaching();
		statsCachingCheckBox.setSelected(ConfigManager.getInstance().getUserConfigManager().getIsStatsCaching());

		isDisplayCaching = ConfigManager.getInstance().getUserConfigManager().getIsDisplayCaching();
		displayCachingCheckBox.setSelected(ConfigManager.getInstance().getUserConfigManager().getIsDisplayCaching());

		overrideQISMemory = ConfigManager.getInstance().getUserConfigManager().isOverrideQISMemory();
		overrideQISMemoryCheckBox.setSelected(overrideQISMemory);
		qisMaxBufferMB = ConfigManager.getInstance().getUserConfigManager().getQISMaxBufferMB();
		qisMaxBufferTextfield.setText(String.valueOf(qisMaxBufferMB));

		// Live timeline caching is switched on or off to match the stored live caching setting
		// each time the pane is shown.
		StatsTimelineCacheLive statsTimelineCacheLive = CacheStats.getInstance().getStatsTimelineCacheLive();
		statsTimelineCacheLive.setEnabled(isLiveCaching);

		isSparseDigital = ConfigManager.getInstance().getUserConfigManager().getIsSparseDigitalStorage();
		sparseDigitalCheckBox.setSelected(isSparseDigital);

		final AppMemory appMemory = new AppMemory();
		memory_MB = appMemory.getAppMemory_MB();
		// Same -1 fallback as in the constructor, so the snapshot and the field hold a real size.
		if (memory_MB == -1) {
			memory_MB = appMemory.defaultMemory_MB();
		}
		maxMemoryTextfield.setText(String.valueOf(memory_MB));

		isDisableHardwareAcceleration = appMemory.isSoftwareRendererEnabled();
		disableHardwareAccelerationCheckBox.setSelected(isDisableHardwareAcceleration);

		showMemoryUsageCheckBox.setSelected(ConfigManager.getInstance().getUserConfigManager().isShowMemoryUsage());
	}

	@Override
	public void onCancel () {

		// Each snapshot goes back to the configuration and its control is reset; a control whose
		// state actually changes fires its listener, which for the caching boxes also resets
		// CacheConfig.
		ConfigManager.getInstance().getUserConfigManager().setIsLiveCaching(isLiveCaching);
		liveCachingCheckBox.setSelected(isLiveCaching);

		ConfigManager.getInstance().getUserConfigManager().setIsStatsCaching(isStatsCaching);
		statsCachingCheckBox.setSelected(isStatsCaching);

		ConfigManager.getInstance().getUserConfigManager().setIsDisplayCaching(isDisplayCaching);
		displayCachingCheckBox.setSelected(isDisplayCaching);

		ConfigManager.getInstance().getUserConfigManager().setIsSparseDigitalStorage(isSparseDigital);
		sparseDigitalCheckBox.setSelected(isSparseDigital);

		AppMemory appMemory = new AppMemory();
		// Puts the memory snapshot back into AppMemory, undoing a Set To Default click made while
		// the pane was open.
		appMemory.setAppMemory_MB(memory_MB);

		appMemory.setSoftwareRenderer(isDisableHardwareAcceleration);
		disableHardwareAccelerationCheckBox.setSelected(isDisableHardwareAcceleration);

		ConfigManager.getInstance().getUserConfigManager().setOverrideQISMemory(overrideQISMemory);
		overrideQISMemoryCheckBox.setSelected(overrideQISMemory);

		// Setting the text fires the field's listener, which stores the same value again.
		ConfigManager.getInstance().getUserConfigManager().setQISMaxBufferMB(qisMaxBufferMB);
		qisMaxBufferTextfield.setText(String.valueOf(qisMaxBufferMB));
	}

	@Override
	public boolean onClose () {
		// Validates and persists whatever memory value is typed in the field.
		saveAppMemory();

		ConfigManager.getInstance().getUserConfigManager().setShowMemoryUsage(showMemoryUsageCheckBox.isSelected());

		// Always returns true, so this pane never blocks closing.
		return true;
	}

	@Override
	public void onDefault () {
	}

	/**
	 * Enable optimized digital storage
	 * @param enabled whether to enable or disable optimized digital storage
	 */
	private void digitalStorage (boolean enabled) {
		ConfigManager.getInstance().getUserConfigManager().setIsSparseDigitalStorage(enabled);
	}

	/**
	 * Parses the trimmed field text, falls back to defaultMemory_MB when it is not an integer, and
	 * raises anything below minMemory_MB to that minimum; no upper bound is applied here. For
	 * example, "abc" saves the default and a number under the minimum saves the minimum. The saved
	 * value is returned so that saveAndRestart builds its VM option from exactly what was stored.
	 */
	private int saveAppMemory () {
		AppMemory appMemory = new AppMemory();

		String memoryValueMB = maxMemoryTextfield.getText().trim();
		int memoryValue;
		try {
			memoryValue = Integer.parseInt(memoryValueMB);
		} catch (NumberFormatException exception) {
			memoryValue = appMemory.defaultMemory_MB();
		}
		if (memoryValue < appMemory.minMemory_MB()) {
			memoryValue = appMemory.minMemory_MB();
		}
		appMemory.setAppMemory_MB(memoryValue);
		return memoryValue;
	}

	/**
	 * Persists the default at once and shows it in the field, so a later onClose saves the same
	 * value again.
	 */
	private void saveAppMemoryToDefault () {
		AppMemory appMemory = new AppMemory();
		int defaultValue = appMemory.defaultMemory_MB();
		appMemory.setAppMemory_MB(defaultValue);
		maxMemoryTextfield.setText(String.valueOf(defaultValue));
	}

	private void saveAndRestart () {
		Alert alert = new Alert(Alert.AlertType.INFORMATION, "", ButtonType.YES, ButtonType.NO);
		alert.initOwner(PreferencesWindow.getInstance().getStage());

		alert.setTitle("Confirm Restart");

		alert.setHeaderText("Are you sure you want to restart QPS?");


		var yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
		yesButton.setDefaultButton(false);

		// NO is made the default button, so pressing Enter declines the restart.
		var noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
		noButton.setDefaultButton(true);

		Optional<ButtonType> answer = alert.showAndWait();

		// Only an explicit YES restarts; any other result, including dismissing the dialog, does
		// nothing.
		if (answer.isPresent() && answer.get() == ButtonType.YES) {
			// This local shadows the field, so the snapshot used by onCancel is left untouched.
			int memory_MB = saveAppMemory();

			AppMemory appMemory = new AppMemory();
			String memoryVmOption = appMemory.memoryVmOption(memory_MB);

			Optional<String> softwareRendererVmOption = appMemory.getSoftwareRendererVmOption();

			// The memory option is always passed; the software renderer option is added only when
			// AppMemory supplies one.
			List<String> vmArgs = new ArrayList<>();
			vmArgs.add(memoryVmOption);
			softwareRendererVmOption.ifPresent(vmArgs::add);

			boolean isArchiveView = AppState.getInstance().isArchiveView();
			boolean isDeviceView = AppState.getInstance().isDeviceView();

			// Archive view is tested first and wins if both flags are set: it reopens the
			// recording in the previous user directory, device view reconnects using the raw
			// device string, and any other state does a plain restart.
			if (isArchiveView) {
				String recDir = ConfigManager.getInstance().getUserConfigManager().getPreviousUserDirectory();
				File recFile = QPSFile.qpsFile(recDir);
				RestartQPS restartQPS = new RestartQPS(Globals.qpsMainController, recFile, vmArgs);
				restartQPS.restart();
			} else if (isDeviceView) {
				String deviceString = Globals.STREAM_CONTROL_PROPERTIES.getRawDeviceString();
				RestartQPS restartQPS = new RestartQPS(Globals.qpsMainController, deviceString, vmArgs);
				restartQPS.restart();
			} else {
				RestartQPS restartQPS = new RestartQPS();
				restartQPS.restart();
			}

		}
	}

	/**
	 * Builds the help popover for this pane; stripTrailing drops the text block's final newline.
	 */
	private void buildInfoBubble () {

		String text = """
				The options in the Performance section of Preferences allow you to optimize QPS relating to caching, storage and memory.
				
				Caching
				
				When caching is enabled it can greatly speed up the calculation of statistical values and display of channels in both the timeline and chart windows.
				Compared to the channel data files, the cache files are small in comparison and add little to the overall computing requirements. Whereas, they can accelerate the calculation and display of statistics for large recordings.
				
				When statistics caching is enabled, key statistical values such as min, max, mean, rms, etc are cached into the recording directory.
				
				Display caching exploits cached statistical values when displaying channels in both the timeline and chart windows.
				
				Enabling live caching means that values are cached while making a recording. If this option is disabled, the cache files will be generated when a saved recording is opened, if they have not previously been generated.
				
				Storage
				
				By their very nature, digital channels tend to fluctuate less frequently at incrementing time samples. As a result, large savings in disk storage can be gained by storing digital channels using a sparse format. To enable this feature while recording, enable the "Optimized Digital Storage" checkbox.
				
				Memory and Acceleration
				
				By default, the Java JVM sets the maximum heap memory size to one-quarter of the physical RAM. If this is found to be insufficient when opening large recordings then this can be increased. After changing the maximum memory value, click the "Save and Restart" button for your changes to take effect. The "Set To Default" button resets the heap size to the default value of one-quarter of the physical RAM.
				
				By default, QPS attempts to use the graphics hardware on your computer to improve the performance of the UI. If you are experiencing graphical issues such as a blank chart window, you can try disabling acceleration and forcing Java/QPS to use software rendering to see if that resolves the issue. Note that the overall performance of QPS is likely to be reduced by this setting but it may prevent instances of graphical glitches. This setting requires the "Save and Restart" button to take effect.
				
				If you are experiencing buffer space errors while streaming, you can increase the amount of memory that is used to buffer incoming data from the device. This setting requires the "Save and Restart" button to take effect.
				""".stripTrailing();

		InfoCircle infoCircle = new InfoCircle(text, 8, 300, 340, "Performance Info", PopOver.ArrowLocation.BOTTOM_LEFT);

		// The node is kept in infoNode for the constructor to add as a spanning row.
		infoNode = infoCircle.createNode();
	}
}
