/*
 * Builds a "Master Power Control" panel for PPM devices, with an output-mode choice box tied to
 * the CONFig:OUTput:MODE query and set commands, and Nominal and Zero output buttons. The
 * constructor reads the supply's features from the device XML to get the mode list, builds the
 * controls, and fills the choice box. When the device responds, it also registers for device
 * state, fixture and device-property changes. Picking a mode swaps which channel control is
 * visible, rebuilds the recording tree, retitles pattern tables, passes the mode to the triggering
 * pane and rebuilds the nominal-voltage commands.
 */
package application.chartWindow.tabPanes.controls;

import application.Globals;
import application.chartWindow.tabPanes.PatternTables;
import application.chartWindow.tabPanes.PatternsTabPane;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.triggering.TriggeringTabPane;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import fixtures.Fixture;
import fixtures.FixtureProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import device.deviceXML.Feature;
import device.deviceXML.Param;
import device.deviceXML.ParamList;
import device.deviceXML.Supply;
import device.virtualDevice.DeviceProperties;
import device.virtualDevice.VirtualDevice;
import device.virtualDevice.VirtualDeviceStateChange;

import utils.listeners.QChangeListener;

public class MasterPowerControl extends DeviceControl implements VirtualDeviceStateChange {
	protected TitledPane titledPane;
	protected VBox anchorPaneVBox;
	protected Label outputModeLabel;
	protected ChoiceBox<String> outputModeCB;
	protected Label outputControlLabel;
	protected ChoiceBoxControl outputModeChoiceBoxControl;

	protected Button nominalOutputsBtn;
	protected Button zeroOutputsBtn;
	protected ButtonControl nominalButtonControl;
	protected ButtonControl zeroButtonControl;

	/**
	 * Channel controls keyed by mode or channel name and supplied by the caller; this class only
	 * toggles their visibility and reads their nominal voltages.
	 */
	private final Map<String, ChannelControl> channelControls;
	private DeviceSupplyConfig deviceSupplyConfig;
	/**
	 * Set true only after the PPM panel has been built.
	 */
	private boolean usableControls = false;

	public MasterPowerControl(VirtualDevice virtualDevice, Map<String, ChannelControl> channelControls) {
		super(virtualDevice);
		this.channelControls = channelControls;
		// Must run before the loop below, because it creates deviceSupplyConfig.
		readXMLDeviceDefinition();
		build(virtualDevice);
		for (String outputMode : deviceSupplyConfig.outputModes) {
			this.outputModeCB.getItems().add(outputMode);
		}
		// Listeners and button actions are attached only when the device responds.
		if (virtualDevice.isDeviceResponding()) {
			virtualDevice.getVirtualDeviceState().addListener(this);
			addListeners();
		}
	}

	private void addListeners() {
		// A fixture listener is added only when a fixture exists; the properties handler is always
		// registered with the state poller.
		Fixture fixture = getVirtualDevice().getFixture();
		if (fixture != null) {
			FixtureChangeHandler fixtureChangeHandler = new FixtureChangeHandler();
			fixture.addListener(fixtureChangeHandler);
		}
		DevicePropertiesHandler devicePropertiesHandler = new DevicePropertiesHandler();
		getVirtualDevice().getDeviceStatePoller().addDevicePropertiesListener(devicePropertiesHandler);
	}

	/**
	 * Boolean.parseBoolean makes any OutputModeCheck value other than "true" (in any case) false.
	 * An OutputModeSwitch feature contributes modes only when it has exactly one ParamList and
	 * that list is named "Modes".
	 */
	private void readXMLDeviceDefinition() {
		deviceSupplyConfig = new DeviceSupplyConfig();
		Supply supply = virtualDevice.getSupply();
		List<Feature> features = supply.getFeatures();
		for (Feature feature : features) {
			if (feature.getName().equals("PowerControl")) {
				List<Param> params = feature.getParam();
				for (Param param : params) {
					if (param.getName().equals("OutputModeCheck")) {
						deviceSupplyConfig.outputModeCheck = Boolean.parseBoolean(param.getValue());
					}
				}
			}
			if (feature.getName().equals("OutputModeSwitch")) {
				List<ParamList> paramListList = feature.getParamList();
				if (paramListList.size() == 1) {
					ParamList paramList0 = paramListList.getFirst();
					String name = paramList0.getName();
					if (name.equals("Modes")) {
						List<String> values = paramList0.getValueList();
						deviceSupplyConfig.outputModes.addAll(values);
					}
				}
			}
		}
	}

	private void build(VirtualDevice virtualDevice) {
		// For other devices no controls are created, the fields stay null and hasUsableControls
		// returns false.
		if (virtualDevice.getIdentity().isPPM()) {
			this.titledPane = new TitledPane();
			this.titledPane.setAnimated(false);
			this.titledPane.setText("Master Power Control");

			this.anchorPaneVBox = new VBox();
			this.anchorPaneVBox.setSpacing(5);
			this.anchorPaneVBox.setPadding(new Insets(10, 10, 10, 10));
			this.titledPane.setContent(this.anchorPaneVBox);

			// Output mode
			this.outputModeLabel = new Label("Output Mode");

			this.outputModeCB = new ChoiceBox<>();
			int nodeWidth_WideNode = 100;
			this.outputModeCB.setPrefWidth(nodeWidth_WideNode);
			this.outputModeCB.setMaxWidth(nodeWidth_WideNode);
			boolean populateIfInitiallyEmpty = false;
			boolean isPollEnabled = true;
			boolean isActionEnabled = true;
			// The initial value passed is the empty box's value. Polling and actions are enabled,
			// and the box is not filled from the device when empty.
			this.outputModeChoiceBoxControl = new ChoiceBoxControl(virtualDevice, outputModeCB, outputModeCB.getValue(), "CONFig:OUTput:MODE?", "CONFig:OUTput:MODE", populateIfInitiallyEmpty, isPollEnabled, isActionEnabled);
			this.outputModeChoiceBoxControl.setShowUserAlert(false);
			if (virtualDevice.isDeviceResponding()) {
				this.outputModeCB.getSelectionModel().selectedItemProperty().addListener((observableValue, oldSelection, newSelection) -> {
					// Alerts stay off for the first selection (old value null) and turn on only
					// once one mode replaces another.
					if (oldSelection != null && newSelection != null) {
						this.outputModeChoiceBoxControl.setShowUserAlert(true);
					}
					updateChannelTables(oldSelection, newSelection);

					RecordingTabPane recordingTabPane = Globals.chartWindowClass.getTabManager().recordingTabPane();
					recordingTabPane.getRecordEnableControl().buildTree();

					PatternsTabPane patternsTabPane = Globals.chartWindowClass.getTabManager().patternsTabPane();
					if (patternsTabPane != null && newSelection != null) {
						PatternTables patternTables = patternsTabPane.getPatternTables();
						// On the first selection it uses the table named after the mode. If there
						// is none, it uses the first table whose alternate channel matches the
						// mode ignoring case, retitled and marked as an alias.
						if (oldSelection == null) {
							Map<String, PatternTableControl> patternTablesMap = patternTables.getPatternTables();
							PatternTableControl patternTableControl = patternTablesMap.get(newSelection);
							if (patternTableControl == null) {
								// The newSelection is not a controllable channel, is it an alias?
								Set<Map.Entry<String, PatternTableControl>> set = patternTablesMap.entrySet();
								for (Map.Entry<String, PatternTableControl> entry : set) { // For each pane
									PatternTableControl patTableControl = entry.getValue();
									if (patTableControl.getAlternateChannel().equalsIgnoreCase(newSelection)) {
										// The pane has this channel as an alias
										patTableControl.setTitledPaneChannel(newSelection);
										patTableControl.setAlias(true);
										break;
									}
								}
							} else {
								patternTableControl.setTitledPaneChannel(newSelection);
							}
						} else if (!oldSelection.equals(newSelection)) {
							Map<String, PatternTableControl> patternTablesMap = patternTables.getPatternTables();
							PatternTableControl patternTableControl = patternTablesMap.get(oldSelection);
							if (patternTableControl != null) {
								if (patternTableControl.getAlternateChannel().equals(newSelection)) {
									patternTableControl.setTitledPaneChannel(newSelection); // old-style alias
									patternTableControl.setAlias(true);
								}
							} else {
								patternTableControl = patternTablesMap.get(newSelection);
								patternTableControl.setTitledPaneChannel(newSelection);
								patternTableControl.setAlias(false);
							}
						}
					}

					TriggeringTabPane triggerTabPane = Globals.chartWindowClass.getTabManager().triggeringTabPane();
					if (triggerTabPane != null && newSelection != null) {
						triggerTabPane.setOutputMode(newSelection); // newSelection = master output mode
					}

					// Rebuilds the nominal commands from the visible channels only; a channel "5V"
					// with nominal 5000 yields "SIGNAL:5V:VOLTAGE 5000".
					List<String> newNominalOutputs = new ArrayList<>();
					for (Map.Entry<String, ChannelControl> entry : channelControls.entrySet()) {
						String channelName = entry.getKey();
						ChannelControl channelControl = entry.getValue();
						if (channelControl.isVisible()) {
							String cmd = "SIGNAL:" + channelName + ":VOLTAGE " + channelControl.getNominalVoltage();
							newNominalOutputs.add(cmd);
						}
					}
					this.nominalButtonControl.setActionCommands(newNominalOutputs);
				});
			}

			// Output control
			this.outputControlLabel = new Label("Output Control");

			// Default millivolt commands for three channels; the nominal list is replaced on each
			// mode selection.
			List<String> nominalOutputs = new ArrayList<>();
			nominalOutputs.add("SIGNAL:3V3:VOLTAGE 3300");
			nominalOutputs.add("SIGNAL:5V:VOLTAGE 5000");
			nominalOutputs.add("SIGNAL:12V:VOLTAGE 12000");

			List<String> zeroOutputs = new ArrayList<>();
			zeroOutputs.add("SIGNAL:3V3:VOLTAGE 0");
			zeroOutputs.add("SIGNAL:5V:VOLTAGE 0");
			zeroOutputs.add("SIGNAL:12V:VOLTAGE 0");

			this.nominalOutputsBtn = new Button("Nominal\nOutputs");
			this.nominalOutputsBtn.setTextAlignment(TextAlignment.CENTER);
			nominalButtonControl = new ButtonControl(virtualDevice, this.nominalOutputsBtn, nominalOutputs);

			this.zeroOutputsBtn = new Button("Zero\nOutputs");
			this.zeroOutputsBtn.setTextAlignment(TextAlignment.CENTER);
			zeroButtonControl = new ButtonControl(virtualDevice, this.zeroOutputsBtn, zeroOutputs);

			if (virtualDevice.isDeviceResponding()) {
				this.nominalOutputsBtn.setOnAction(new EventHandler<>() {
					@Override
					public void handle(ActionEvent event) {
						Set<Map.Entry<String, ChannelControl>> set = MasterPowerControl.this.channelControls.entrySet();
						for (Map.Entry<String, ChannelControl> entry : set) {
							ChannelControl channelControl = entry.getValue();
							if (channelControl.isVisible()) {
								channelControl.setOutputVoltageToNominal(true);
								// Records the nominal voltage under the "sig:<channel>:volt?" key;
								// the sender passed is the anonymous handler, not this control.
								virtualDevice.getVirtualDeviceState().setDeviceStateProperty(this, "sig:" + channelControl.getChannel() + ":volt?", Integer.toString(channelControl.getNominalVoltage()));
							}
						}

					}
				});
				this.zeroOutputsBtn.setOnAction(new EventHandler<>() {
					@Override
					public void handle(ActionEvent event) {
						Set<Map.Entry<String, ChannelControl>> set = MasterPowerControl.this.channelControls.entrySet();
						for (Map.Entry<String, ChannelControl> entry : set) {
							ChannelControl channelControl = entry.getValue();
							if (channelControl.isVisible()) {
								channelControl.setOutputVoltageToZero(true);
								// Records 0 under the same key form for each visible channel.
								virtualDevice.getVirtualDeviceState().setDeviceStateProperty(this, "sig:" + channelControl.getChannel() + ":volt?", "0");
							}
						}
					}
				});
			}

			HBox outputControlHBox = new HBox();
			outputControlHBox.setSpacing(5);
			outputControlHBox.getChildren().addAll(this.nominalOutputsBtn, this.zeroOutputsBtn);

			this.anchorPaneVBox.getChildren().addAll(this.outputModeLabel, this.outputModeCB, this.outputControlLabel, outputControlHBox);

			this.nominalOutputsBtn.setTooltip(new Tooltip("Set all outputs to their nominal level"));
			this.zeroOutputsBtn.setTooltip(new Tooltip("Set all outputs to 0mV"));
			usableControls = true;
		}
	}

	/**
	 * Does nothing when either selection is null; otherwise it hides the old mode's channel
	 * control and shows the new one, for example going from 3v3 to 5v.
	 */
	public void updateChannelTables(String oldSelection, String newSelection) {
		if (oldSelection == null) {
			return;
		}
		if (newSelection == null) {
			return;
		}

		ChannelControl oldSelectedChannelControl = channelControls.get(oldSelection);
		oldSelectedChannelControl.setVisible(false);
		ChannelControl newSelectedChannelControl = channelControls.get(newSelection);
		newSelectedChannelControl.setVisible(true);
	}

	public TitledPane getTitledPane() {
		return titledPane;
	}

	public ChoiceBoxControl getOutputModeChoiceBoxControl() {
		return outputModeChoiceBoxControl;
	}

	public String getOutputMode() {
		return this.outputModeChoiceBoxControl.choiceBox.getSelectionModel().getSelectedItem();
	}

	@Override
	public void stateChange(Object sender, String key, String value) {
		if (this == sender) {
			return;
		}
		if (key.equalsIgnoreCase("conf:out:mode?")) {
			String lvalue = value.toLowerCase();
			if (lvalue.equals("5v") || lvalue.equals("3v3")) {
				String currentSelection = this.outputModeChoiceBoxControl.getChoiceBox().getValue();
				if (currentSelection == null) {
					JavaFXUtilities.runOnFxThread(() -> {
						this.outputModeChoiceBoxControl.getChoiceBox().setValue(lvalue);
					});
				}
			}
		}
	}

	public void fixtureChange(Fixture fixChange) {
		if (virtualDevice.getIdentity().isPPM()) {
			changedSimple_PPM(fixChange);
		}
	}

	/**
	 * When the fixture changed and the connection is valid, the current mode is re-sent to the
	 * triggering pane if one is selected.
	 */
	private void changedSimple_PPM(Fixture fixChange) {
		FixtureProperties fixProps = fixChange.getFixtureProperties();
		if (fixProps.isFixChange() && fixProps.isValidConnection()) {
			String outputMode = this.outputModeChoiceBoxControl.getSelectedItem();
			if (outputMode != null) {
				TriggeringTabPane triggerTabPane = Globals.chartWindowClass.getTabManager().triggeringTabPane();
				if (triggerTabPane != null) {
					triggerTabPane.setOutputMode(outputMode); // outputMode = master output mode
				}
			}
		}
	}

	public boolean hasUsableControls() {
		return usableControls;
	}

	private class FixtureChangeHandler implements QChangeListener<Fixture> {

		@Override
		public void changedSimple(Fixture fixChange) {
			fixtureChange(fixChange);
		}
	}

	/**
	 * Only keeps the last reported valid-connection flag.
	 */
	private static class DevicePropertiesHandler implements QChangeListener<DeviceProperties> {
		protected boolean isValidConnection;

		@Override
		public void changedSimple(DeviceProperties devProps) {
			if (devProps.getIsValidConnection() != this.isValidConnection) {
				this.isValidConnection = devProps.getIsValidConnection();
			}
		}
	}

	/**
	 * Holds the values read from the device XML; modes keep their XML order.
	 */
	private static class DeviceSupplyConfig {
		public boolean outputModeCheck = false;
		public List<String> outputModes = new ArrayList<>();
	}
}
