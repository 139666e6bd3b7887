/*
 * Builds the "Recording" tab from an FXML layout and connects its controls to the device.
 * Depending on the device kind it adds or removes the trigger, pre-trigger, record-enable,
 * synthetic-channel, shunt and record-config panes. The constructor loads the layout first,
 * because initLiveConnection and every later method reach the UI through the FXML controller.
 * Listeners are attached only for a responding device. The maximum-recording-time fields feed a
 * RecordingDuration that dataAvailableCallback starts once the stream runs. Stream-state and
 * fixture changes reach onControlsDisable on the FX thread.
 */
package application.chartWindow.tabPanes;

import commands.DeviceResponseObject;

import application.ChartWindowController;
import application.Globals;
import application.StreamControlProperties;
import application.chartWindow.tabPanes.base.TabContent;
import application.chartWindow.tabPanes.controls.CheckBoxControl;
import application.chartWindow.tabPanes.controls.ChoiceBoxControl;
import application.chartWindow.tabPanes.controls.RecordEnableControl;
import application.chartWindow.tabPanes.controls.TextFieldControlWithFilter;
import application.chartWindow.tabPanes.controls.recordingconfig.RecordConfigController;
import application.chartWindow.tabPanes.controls.shunt.FixtureShuntController;
import application.chartWindow.tabPanes.controls.shunt.ShuntEditor;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelsControl;
import application.chartWindow.tabPanes.controls.xml.recordingTab.RecordingConfiguration;
import application.chartWindow.tabPanes.validators.DoubleValueTextFieldValidator;
import application.chartWindow.tabPanes.validators.TextFieldValidator;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import dataSource.SourceDataGroupList;

import fixtures.Fixture;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;

import device.controller.CommonController;
import device.deviceXML.Feature;
import device.deviceXML.Features;
import device.deviceXML.ParamList;
import device.virtualDevice.BreakerMeasureDevice;
import device.virtualDevice.VirtualDevice;

import utils.javafx.AlphaNumericTextFormatter;
import utils.javafx.InfoCircle;

public class RecordingTabPane implements TabContent {
    private final ChartWindowController chartWindowController;
    private final VirtualDevice virtualDevice;

    /**
     * FXML controller that holds every UI node of the tab; it is filled during the constructor,
     * before any other method uses it.
     */
    public RecordingTabPaneUI controller;

    private TextFieldControlWithFilter recordingLengthTextFieldControl;
    private ChoiceBoxControl triggerSourceChoiceBoxControl;
    private ChoiceBoxControl triggerTypeChoiceBoxControl;
    private CheckBoxControl recordTriggerStateCheckboxControl;
    private RecordEnableControl recordEnableControl;
    private SyntheticChannelsControl syntheticChannelsControl;
    private RecordConfigController recordConfigController;
    private RecordingDuration recordingDuration;
    private LoopRecording loopRecording;
    boolean isSingleRateControls;
    private ShuntEditor shuntEditor;
    private FixtureShuntController fixtureShuntController;

    private TitledPane recordConfigPane;

    /**
     * Copy of the chart window's stream-running property, written from its listener;
     * dataAvailableCallback reads it to decide whether to start the duration timer.
     */
    private boolean isStreamRunning = false;


    public RecordingTabPane(ChartWindowController chartWindowController, VirtualDevice virtualDevice){
        this.chartWindowController = chartWindowController;
        this.virtualDevice = virtualDevice;

        URL url = RecordingTabPane.class.getResource("/application/chartWindow/tabPanes/RecordingTabPaneUI.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();
        // Sets a default class loader only when none is set, so FXML can resolve this package's
        // controller and custom classes.
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        }
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {
            // The stream is loaded with the location already set so relative references in the
            // FXML resolve. An IOException aborts construction as a RuntimeException.
            fxmlLoader.load(url.openStream());
            controller = fxmlLoader.getController();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        // Must run before addListeners, which uses the RecordingDuration and the controls created
        // here.
        initLiveConnection();
        controller.anchorPaneVBox.setStyle("-fx-background-color : -fx-elsano-color-002;");

        // For an archive or offline device no listeners are attached, so the maximum-time fields,
        // stream state and fixture changes have no effect.
        if (virtualDevice.isDeviceResponding()) {
            addListeners();
            chartWindowController.getIsStreamRunningProperty().addListener((observable, oldValue, newValue) ->  changedStreamRunning(newValue));
            if(syntheticChannelsControl!=null)
                syntheticChannelsControl.addListener(Globals.qpsMainController.getDevice().getDeviceConfiguration());
        }
    }

    @Override
    public void shutdown() {
        if (recordingDuration != null)
            recordingDuration.shutdown();
    }

    private void initLiveConnection(){
        initFromXML();

        boolean isBreaker =virtualDevice instanceof BreakerMeasureDevice;

        StreamControlProperties streamControlProperties = chartWindowController.getStreamControlProperties();

        CommonController commonController = virtualDevice.getCommonController();
        if(commonController != null && commonController.isRecordTriggerPreRequired()) {
            int initialPercentage = commonController.getCommonDeviceState().getRecordTriggerPrePercentage();
            SpinnerValueFactory<Integer> spinnerValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 100, initialPercentage);
            Spinner<Integer> preTriggerSpin = controller.preTriggerSpin;
            preTriggerSpin.getEditor().setTextFormatter(new AlphaNumericTextFormatter());
            preTriggerSpin.setValueFactory(spinnerValueFactory);
            preTriggerSpin.setEditable(true);
            // Each committed spinner value, typed or stepped, is sent straight to the device.
            preTriggerSpin.valueProperty().addListener((observable, oldValue, newValue) -> commonController.applyRecordTriggerPreValue(newValue));
            preTriggerSpin.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) {
                    preTriggerSpin.increment(0); // Increment 0 to commit textfield value into Spinner value
                }
            });
            // Device state changes are pushed back onto the FX thread. A value that differs also
            // fires the listener above and is applied to the device again.
            commonController.addStateListener(state -> JavaFXUtilities.runOnFxThread(()-> spinnerValueFactory.setValue(state.getRecordTriggerPrePercentage())));
        } else {
            // Devices without a pre-trigger requirement lose the memory pane entirely, both
            // removed from the layout and hidden.
            controller.anchorPaneVBox.getChildren().remove(controller.tpMemory);
            controller.tpMemory.setVisible(false);
        }

        // The limit starts off with "SECS" selected. The unit listener in addListeners is attached
        // later, so this first selection sends nothing to the RecordingDuration.
        controller.cbSetMaxRecordingTime.setSelected(false);
        controller.tfRecordingTime.setDisable(true);
        controller.cbMaxRecordingTimeUnits.setDisable(true);
        controller.cbMaxRecordingTimeUnits.getItems().addAll("SECS", "MINS", "HOURS");
        controller.cbMaxRecordingTimeUnits.getSelectionModel().select("SECS");
        recordingDuration = new RecordingDuration(streamControlProperties);
        loopRecording = new LoopRecording(this);

        if(!isBreaker) {
            boolean populateIfInitiallyEmpty = false;
            boolean isPollEnabled = true;
            boolean isActionEnabled = true;

                // Each choice box is given its query and set commands; the items come from
                // initFromXML, and the current value is passed in as the initial selection.
                triggerSourceChoiceBoxControl = new ChoiceBoxControl(virtualDevice, controller.recordTriggerSelectorCB, controller.recordTriggerSelectorCB.getValue(), "record:trigger:MODE?", "record:trigger:MODE", populateIfInitiallyEmpty, isPollEnabled, isActionEnabled);
                triggerTypeChoiceBoxControl = new ChoiceBoxControl(virtualDevice, controller.recordTriggerTypeCB, controller.recordTriggerTypeCB.getValue(), "record:trigger:TYPE?", "record:trigger:TYPE", populateIfInitiallyEmpty, isPollEnabled, isActionEnabled);
                boolean recordTriggerState_initiallySelected = false;

                // Any reply except "off", in any letter case, checks the box; a null reply or a
                // silent device leaves it unchecked.
                if (virtualDevice.isDeviceResponding()) {
                    DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, "stream mode trigger?");
                    String recordTriggerState_response = devResObj.responseString;
                    if (recordTriggerState_response != null)
                        recordTriggerState_initiallySelected = !recordTriggerState_response.equalsIgnoreCase("off");
                }

                String recordTriggerState_actionCommandChecked = "stream mode trigger on";
                String recordTriggerState_actionCommandUnchecked = "stream mode trigger off";

                recordTriggerStateCheckboxControl = new CheckBoxControl(virtualDevice, controller.recordTriggerStateCB, recordTriggerState_initiallySelected, recordTriggerState_actionCommandChecked, recordTriggerState_actionCommandUnchecked);
                Node triggerChannelHelp = new InfoCircle("Adds an additional data channel showing changes to the trigger state").createNode();
                controller.triggerChannelEnableContainer.getChildren().add(triggerChannelHelp);


        } else { //breaker
            // Breaker devices get no trigger pane.
            controller.anchorPaneVBox.getChildren().remove(controller.tpRecordTrigger);
            controller.tpRecordTrigger.setVisible(false);
        }

        // Stays null for breakers. A live device shares the device's configuration, while an
        // archive view gets a new empty one.
        RecordingConfiguration recordingConfiguration = null;
        if(!isBreaker) {
            if (virtualDevice.isDeviceResponding())
                recordingConfiguration = Globals.qpsMainController.getDevice().getDeviceConfiguration().getRecordingConfiguration();
            else
                recordingConfiguration = new RecordingConfiguration();

            recordConfigController = new RecordConfigController(recordingConfiguration);
            recordConfigPane = recordConfigController.getTitledPane();
        }
        recordEnableControl = new RecordEnableControl(virtualDevice,200, chartWindowController.getIsStreamRunningProperty());
        controller.anchorPaneVBox.getChildren().add(recordEnableControl.getTiledPane());
        recordEnableControl.addToolTips();

        // This branch uses recordConfigController, which exists only for non-breaker devices, and
        // it publishes the same configuration to the archive config.
        if(virtualDevice.getIdentity().isPAM()){
            syntheticChannelsControl = new SyntheticChannelsControl(virtualDevice,true,  chartWindowController.getIsStreamRunningProperty());
            recordConfigController.setSyntheticChannelsControl(syntheticChannelsControl);
            Globals.qpsMainController.getArchiveConfig().setRecordingConfiguration(recordingConfiguration);
            syntheticChannelsControl.loadDefaultFunctionChannels();
            controller.anchorPaneVBox.getChildren().add(syntheticChannelsControl.getTiledPane());

            // The shunt editor is added only for a live device whose fixture allows external shunt
            // editing; fixtureChangeShuntControls adds or removes it later.
            if (virtualDevice.isDeviceResponding() && virtualDevice.getFixture().getFixtureChannels().allowExternalShuntEditing()){
                fixtureShuntController = new FixtureShuntController(virtualDevice);
                shuntEditor = new ShuntEditor(fixtureShuntController);
                controller.anchorPaneVBox.getChildren().add(shuntEditor.getTitledPane());
            }

            // An archive view fills the record configuration from the archive instead of the
            // device.
            if(!virtualDevice.isDeviceResponding()) { //archive file
                recordConfigController.loadArchiveConfig();
            }
        }

        // Added last so the configuration pane sits at the bottom of the VBox, below the enable,
        // synthetic-channel and shunt panes.
        if(!isBreaker) {
            controller.anchorPaneVBox.getChildren().add(recordConfigPane);
        }

    }

    /**
     * Always false for breakers, which have no trigger source control.
     */
    public boolean isManualTrigger(){
        return triggerSourceChoiceBoxControl !=null
                && Objects.equals(triggerSourceChoiceBoxControl.getSelectedItem(), "MANUAL");

    }

    /**
     * Reads only the "RecordTrigger" feature. Its "TriggerOptions" list fills the source box and
     * its "TriggerType" list fills the type box. Each observable list is backed by the feature's
     * list rather than copied.
     */
    private void initFromXML() {
        Features triggeringFeatures = virtualDevice.getTriggering();
        List<Feature> features  = triggeringFeatures.features;
        for(Feature feature : features){
            if(feature.getName().equals("RecordTrigger")){
                List<ParamList> paramLists = feature.getParamList();
                for(ParamList paramList : paramLists){
                    String name = paramList.getName();
                    if(name.equals("TriggerOptions")){
                        List<String> values = paramList.getValueList();
                        controller.recordTriggerSelectorCB.setItems(FXCollections.observableList(values));
                    }
                    if(name.equals("TriggerType")){
                        List<String> values = paramList.getValueList();
                        controller.recordTriggerTypeCB.setItems(FXCollections.observableList(values));
                    }
                }
            }
        }
    }

    private void addListeners(){
        // Ticking the box enables the fields, and the limit turns on only if the current text
        // validates within 1e-6 to 1e6. The typed value itself is not sent here, so the limit uses
        // whatever the unit, focus or Enter handlers last stored.
        controller.cbSetMaxRecordingTime.selectedProperty().addListener((observable, oldValue, newValue) -> {

            controller.tfRecordingTime.setDisable(!newValue);
            controller.cbMaxRecordingTimeUnits.setDisable(!newValue);

            boolean isMaximumRecordingTimeSet = newValue;
            TextFieldValidator textFieldValidator = new DoubleValueTextFieldValidator(1e-6d, 1e6d);
            String validated = textFieldValidator.validateUserInput(controller.tfRecordingTime.getText().trim());
            if (validated == null)
                isMaximumRecordingTimeSet = false;
            recordingDuration.setMaximumRecordingTimeSet(isMaximumRecordingTimeSet);
        });

        // A unit change re-applies the typed value in the new unit and turns the limit on; invalid
        // text turns the limit off instead.
        controller.cbMaxRecordingTimeUnits.getSelectionModel().selectedItemProperty().addListener((observable, oldSelection, newSelection) ->  {
            String recTimeS = controller.tfRecordingTime.getText().trim();
            // Empty text leaves the limit and its enabled state as they were.
            if(recTimeS.isEmpty())
                return;
            recTimeS = new DoubleValueTextFieldValidator(1e-6d, 1e6d).validateUserInput(recTimeS);
            if(recTimeS == null){
                recordingDuration.setMaximumRecordingTimeSet(false);
                return;
            }
            double maxRecordingTimeS = Double.parseDouble(recTimeS);
            recordingDuration.setMaximumRecordingTimeAndUnits(maxRecordingTimeS, newSelection);
            recordingDuration.setMaximumRecordingTimeSet(true);
        });

        // On focus loss, invalid text marks the field red and turns the limit off. Valid text
        // clears the style, stores the value with the selected unit, for example "2" with "MINS"
        // as 120 s, and turns the limit on.
        controller.tfRecordingTime.focusedProperty().addListener((observable, oldValue, focused) -> {
            if (!focused) {
                String value = controller.tfRecordingTime.getText().trim();
                TextFieldValidator textFieldValidator = new DoubleValueTextFieldValidator(1e-6d, 1e6d);
                value = textFieldValidator.validateUserInput(value);
                if(value == null){
                    controller.tfRecordingTime.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
                    recordingDuration.setMaximumRecordingTimeSet(false);
                    return;
                }
                controller.tfRecordingTime.setStyle(null);
                double maxRecordingTimeS = Double.parseDouble(value);
                String maxRecordingTimeUnits = controller.cbMaxRecordingTimeUnits.getSelectionModel().getSelectedItem();
                recordingDuration.setMaximumRecordingTimeAndUnits(maxRecordingTimeS, maxRecordingTimeUnits);
                recordingDuration.setMaximumRecordingTimeSet(true);
            }
        });

        // Enter applies the text exactly as focus loss does, so the limit can be set without
        // leaving the field.
        controller.tfRecordingTime.setOnKeyReleased(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                String value = controller.tfRecordingTime.getText().trim();
                TextFieldValidator textFieldValidator = new DoubleValueTextFieldValidator(1e-6d, 1e6d);
                value = textFieldValidator.validateUserInput(value);
                if(value == null){
                    controller.tfRecordingTime.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
                    recordingDuration.setMaximumRecordingTimeSet(false);
                    return;
                }
                controller.tfRecordingTime.setStyle(null);
                double maxRecordingTimeS = Double.parseDouble(value);
                String maxRecordingTimeUnits = controller.cbMaxRecordingTimeUnits.getSelectionModel().getSelectedItem();
                recordingDuration.setMaximumRecordingTimeAndUnits(maxRecordingTimeS, maxRecordingTimeUnits);
                recordingDuration.setMaximumRecordingTimeSet(true);
            }
        });

        Fixture fixture = virtualDevice.getFixture();
        if(fixture != null) {
            fixture.addListener(this::fixtureChange);
        }
    }

    public RecordingTabPaneUI getController(){
        return controller;
    }

    public RecordEnableControl getRecordEnableControl() {
        return recordEnableControl;
    }

    public SyntheticChannelsControl getSyntheticChannelsControl() {
        return syntheticChannelsControl;
    }

    public boolean isSingleRateControls(){
        return isSingleRateControls;
    }

    /**
     * Needs recordConfigController whenever synthetic channels exist, which holds because both are
     * created only for non-breaker PAM devices.
     */
    public void notifyListeners() {
        if(syntheticChannelsControl!=null) {
            syntheticChannelsControl.fireSyntheticChannelEntryEvent();
            syntheticChannelsControl.addListener(recordConfigController.getRecordConfigControl());
        }
    }

    private void changedStreamRunning(boolean isStreamRunning) {
        // Stored before the hop to the FX thread so dataAvailableCallback sees the new state at
        // once; only the control disabling waits for the FX thread.
        this.isStreamRunning = isStreamRunning;
        JavaFXUtilities.runOnFxThread(() ->  onControlsDisable(EnableType.STREAM, isStreamRunning));
    }

    public void fixtureChange(Fixture fixChange){
        // A PPM_PAM or PAM identity takes the PAM path and plain PPM does nothing. Any other
        // identity is ignored.
        boolean isPPM_Plus = virtualDevice.getIdentity().isPPM_PAM();
        boolean isPPM = virtualDevice.getIdentity().isPPM();
        boolean isPAM = virtualDevice.getIdentity().isPAM();
        if (isPPM_Plus || isPAM) {
            changedSimple_PAM(fixChange);
        } else if (isPPM) {
            changedSimple_PPM(fixChange);
        }
    }

    private void changedSimple_PPM(Fixture fixChange){
        // do nothing
    }

    private void changedSimple_PAM(Fixture fixChange){
        boolean disable;
        // Shunt controls are disabled whenever the fixture reports no valid connection, and
        // enabled again when it does.
        if (fixChange.getFixtureProperties().isValidConnection()) {
            disable = false;
        } else {
            disable = true;
        }

        JavaFXUtilities.runOnFxThread(() -> onControlsDisable(EnableType.FIXTURE, disable));

    }

    @Override
    public String getName() {
        return "Recording";
    }

    @Override
    public Node getContentNode() {
        return controller.anchorPaneVBox;
    }

    @Override
    public void onSetToDefaultState() {
        // Resets trigger source and type only where those controls exist, so a breaker only has
        // its record-enable control reset.
        if (triggerSourceChoiceBoxControl!=null)
            triggerSourceChoiceBoxControl.getChoiceBox().setValue("MANUAL");
        if (triggerTypeChoiceBoxControl!=null)
            triggerTypeChoiceBoxControl.getChoiceBox().setValue("EDGE");
        recordEnableControl.initialise();
    }

    @Override
    public void onTabSelected(boolean selected) {

    }

    @Override
    public void onControlsDisable(EnableType enableType, boolean disabled) {
        // A fixture change affects only the shunt editor; stream state also locks the pre-trigger
        // spinner.
        if (enableType == EnableType.FIXTURE) {
            if (shuntEditor != null) shuntEditor.toggleControlsDisabled(disabled);
        } else if (enableType == EnableType.STREAM) {
            if (shuntEditor != null) shuntEditor.toggleControlsDisabled(disabled);
            controller.preTriggerSpin.setDisable(disabled);
        }
    }

    @Override
    public void disableAll() {
        // Disables each top-level pane in the VBox, not the individual controls inside.
        controller.anchorPaneVBox.getChildren().forEach(node -> node.setDisable(true));
    }

    public void fixtureChangeSyntheticChannelControls(Fixture fixture){
        if (syntheticChannelsControl!=null) {
            // Re-binds the synthetic-channel control to this device before reloading its default
            // function channels.
            syntheticChannelsControl.setVirtualDevice(virtualDevice);
            syntheticChannelsControl.loadDefaultFunctionChannels();
        }
    }

    public void fixtureChangeShuntControls(Fixture fixture) {
        // Three cases: editing allowed with an editor refreshes it, allowed without one creates
        // and appends it, and not allowed removes any existing editor and drops both references.
        if (fixture.getFixtureChannels().allowExternalShuntEditing()) {
            if (shuntEditor != null) {
                fixtureShuntController.refreshState(virtualDevice);
            } else {
                fixtureShuntController = new FixtureShuntController(virtualDevice);
                shuntEditor = new ShuntEditor(fixtureShuntController);
                controller.anchorPaneVBox.getChildren().add(shuntEditor.getTitledPane());
            }
        } else {
            if (shuntEditor != null) {
                controller.anchorPaneVBox.getChildren().remove(shuntEditor.getTitledPane());
                shuntEditor = null;
                fixtureShuntController = null;
            }
        }
    }


    /**
     * Starts the duration timer on data received while the stream runs. When no limit is set the
     * timer never reports running, so each callback calls setRecordingState, which returns at
     * once.
     */
    public void dataAvailableCallback(SourceDataGroupList dataGroupList) {
        if(!isStreamRunning)
            return;

        if(!recordingDuration.isStreamRunning()){
            recordingDuration.setRecordingState(true);
        }
    }

    public RecordingDuration getRecordingDuration() {
        return recordingDuration;
    }
}
