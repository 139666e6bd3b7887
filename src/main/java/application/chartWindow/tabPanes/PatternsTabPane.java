package application.chartWindow.tabPanes;

import commands.CmdStruct;

import application.ChartWindowController;
import application.chartWindow.tabPanes.base.TabContent;
import application.chartWindow.tabPanes.controls.ChoiceBoxControl;
import application.chartWindow.tabPanes.controls.ChoiceBoxControlWithFilter;
import application.chartWindow.tabPanes.controls.PatternTableControl;
import application.chartWindow.tabPanes.controls.SpinnerControl;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.Slider;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.layout.AnchorPane;

import device.deviceXML.Channel;
import device.deviceXML.Feature;
import device.deviceXML.Features;
import device.deviceXML.Param;
import device.deviceXML.ParamList;
import device.deviceXML.Supply;
import device.deviceXML.XMLDeviceDefinition;
import device.virtualDevice.VirtualDevice;
import device.virtualDevice.VirtualDeviceStateChange;

import utils.javafx.QTooltip;

/**
 * Tab content for pattern output: builds the controls from the device XML definition, relays
 * repeat and trigger settings to the device, and listens for supply voltage and limit changes to
 * keep the pattern overlay current.
 */
public class PatternsTabPane implements TabContent, VirtualDeviceStateChange {

    protected ChartWindowController chartWindowController; // the main controller

    protected PatternsTabPaneUI controller; // the GUI
    protected PatternRunHandler patternRunHandler; // the pattern runner
    protected PatternTables patternTables; // the pattern supply tables
    protected PatternDisplay patternDisplay; // the pattern display

    // These represent the current supply voltages as returned by the automation
    // interface.
    protected int v3Output_mV;
    protected int v5Output_mV;
    protected int v12Output_mV;

    // These represent the user-configurable voltage limits of the supplies - it's
    // important to note that they do not represent the ABSOLUTE limits of the
    // supplies!
    protected int v3OutputLimit_mV;
    protected int v5OutputLimit_mV;
    protected int v12OutputLimit_mV;

    private ChoiceBoxControlWithFilter repeatModeChoiceBoxControl;
    private SpinnerControl repeatCountSpinnerControl;
    private ChoiceBoxControlWithFilter triggerSourceChoiceBoxControl;
    private ChoiceBoxControl triggerTypeChoiceBoxControl;

    protected List<PatternSupplyChannel> patternSupplyChannels;

    private ExecuteCommand cmdExecutor;
    private final VirtualDevice virtualDevice;

    /**
     * constructor
     * @param chartWindowController main controller
     * @param virtualDevice the associated virtual device
     */
    public PatternsTabPane (ChartWindowController chartWindowController, VirtualDevice virtualDevice) {

        this.chartWindowController = chartWindowController;
        cmdExecutor = new ExecuteCommand(virtualDevice);

        this.virtualDevice = virtualDevice;

        // Construct the GUI tab contents.
        URL url = RecordingTabPane.class.getResource("/application/chartWindow/tabPanes/PatternsTabPaneUI.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();
        // A class loader is set only when none exists yet, so FXML can resolve classes from this
        // loader.
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        }
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        try {
            fxmlLoader.load(url.openStream());
            controller = fxmlLoader.getController();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }

        // This needs controller, so it runs after load. patternTables is created inside it, which
        // must happen before patternRunHandler and patternDisplay, since they receive this object.
        initLiveConnection();

        // Patterns tab background colour...
        controller.anchorPaneVBox.setStyle("-fx-background-color : -fx-elsano-color-002;");

        // Now create the pattern runner.
        patternRunHandler = new PatternRunHandler(this);
        patternDisplay = new PatternDisplay(chartWindowController, this);
        chartWindowController.getInnerChartWinChartPane().getChildren().add(patternDisplay);

        // Set up the control listeners.
        if (virtualDevice.isDeviceResponding()) addListeners();

        // With no responding device, no listeners are attached, and voltages and limits stay at 0.
        if (virtualDevice.isDeviceResponding()) {
            // voltage change listener
            virtualDevice.getVirtualDeviceState().addListener(this);
            // recording state change listener
            chartWindowController.getIsStreamRunningProperty().addListener((observable, oldValue, running) -> {
                onStreamRunningChange(running);
            });
        }

    }// end constructor

    @Override
    public void shutdown() {
        patternRunHandler.shutdown();
    }

    /**
     * Binds fields on the JavaFX GUI to the device
     */
    private void initLiveConnection(){

        // At this point, the volatile information is initialised from the XML definition file.
        // This happens here, rather than in PatternTables, because the set of physical and alias
        // channels is required for the creation of the table.
        initFromXML();

        // Repeat mode
        controller.patternRepeatModeCB.setItems(FXCollections.observableArrayList("ONCE", "COUNT", "CYCLE"));

        // Polling filter method
        Method pollFilterMethod = null;
        Class<?>[] pollFilterParamTypes = new Class<?>[1];
        pollFilterParamTypes[0] = String.class;
        try {
            // The filters are found by reflection using their public name and a single String
            // parameter, so renaming or changing the signature of these methods only prints a
            // stack trace and passes a null Method.
            pollFilterMethod = this.getClass().getMethod("doNothingMethod", pollFilterParamTypes);
        } catch (NoSuchMethodException | SecurityException e) {
            e.printStackTrace();
        }

        // Action filter method
        Method actionFilterMethod = null;
        Class<?>[] actionFilterParamTypes = new Class<?>[1];
        actionFilterParamTypes[0] = String.class;
        try {
            actionFilterMethod = this.getClass().getMethod("literalToCountNumber", actionFilterParamTypes);
        } catch (NoSuchMethodException | SecurityException e) {
            e.printStackTrace();
        }

        // Make the control
        repeatModeChoiceBoxControl = new ChoiceBoxControlWithFilter(virtualDevice,
                controller.patternRepeatModeCB, "ONCE", "PATtern:REPeat?", "PATtern:REPeat", false,
                this, pollFilterMethod, actionFilterMethod, false);

        // Repeat count - min 1, max 65535
        SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 65535, 1);
        controller.patternRepeatCountSpin.setValueFactory(valueFactory);
        controller.patternRepeatCountSpin.setEditable(true);
        boolean isEditable = true;
        // Repeat count uses the same command pair as the repeat mode box, with the range 1 to
        // 65535 taken from the value factory above.
        repeatCountSpinnerControl = new SpinnerControl(virtualDevice, controller.patternRepeatCountSpin,
                 1, 65535, 1, isEditable, null, "PATtern:REPeat?", "PATtern:REPeat",
                 true, true);

        // Depending on the device state, set the initial value
        if (virtualDevice.isDeviceResponding()) initialiseRepeatCount();

        // Trigger source - external or manual
        controller.patternTriggerSourceCB.setItems(FXCollections.observableArrayList("EXTERNAL", "MANUAL"));
        controller.patternTriggerSourceCB.setValue("MANUAL");
        Method triggerSourcePollFilterMethod = null;
        Class<?>[] triggerSourcePollFilterParamTypes = new Class<?>[1];
        triggerSourcePollFilterParamTypes[0] = String.class;
        try {
            triggerSourcePollFilterMethod = this.getClass().getMethod("doNothingMethod", triggerSourcePollFilterParamTypes);
        } catch (NoSuchMethodException | SecurityException e) {
            e.printStackTrace();
        }
        Method triggerSourceActionFilterMethod = null;
        Class<?>[] triggerSourceActionFilterParamTypes = new Class<?>[1];
        triggerSourceActionFilterParamTypes[0] = String.class;
        try {
            triggerSourceActionFilterMethod = this.getClass().getMethod("triggerSourceToOnOff", triggerSourceActionFilterParamTypes);
        } catch (NoSuchMethodException | SecurityException e) {
            e.printStackTrace();
        }
        triggerSourceChoiceBoxControl = new ChoiceBoxControlWithFilter(virtualDevice,
               controller.patternTriggerSourceCB,
               controller.patternTriggerSourceCB.getValue(), "PAT:TRIG:EXT?", "PAT:TRIG:EXT", false,
               this, triggerSourcePollFilterMethod, triggerSourceActionFilterMethod, false);

        // Trigger type
        boolean populateIfInitiallyEmpty = false;
        boolean isPollEnabled = true;
        boolean isActionEnabled = true;
        triggerTypeChoiceBoxControl = new ChoiceBoxControl(virtualDevice,
               controller.patternTriggerTypeCB,
               controller.patternTriggerTypeCB.getValue(), "PAT:TRIG:EXT:TYPE?", "PAT:TRIG:EXT:TYPE",
               populateIfInitiallyEmpty, isPollEnabled, isActionEnabled);

        // initialise the trigger source type - it is only relevant if the trigger source
        // is EXTERNAL, so its value will be greyed out and ignored if the trigger source is MANUAL
        initialiseTriggerSourceType();

        // Now create the pattern tables
        patternTables = new PatternTables(this);
        boolean initiallyExpanded = false;
        for (PatternSupplyChannel patternSupplyChannel : patternSupplyChannels) {
            // Only Physical channels get a table; each alternate appears through its physical
            // channel's alternateChannel.
            if (patternSupplyChannel.type.equals("Physical")) {
                PatternTableControl patternTableControl = new PatternTableControl(this, patternSupplyChannel.channel,
                        patternSupplyChannel.type, patternSupplyChannel.isAlias, patternSupplyChannel.alternateChannel,
                        initiallyExpanded);
                patternTables.addPatternTable(patternSupplyChannel.channel, patternTableControl);
            }
        }
        // Tables are added to the VBox in the order the map iterates.
        for (Map.Entry<String, PatternTableControl> stringPatternTableControlEntry : patternTables.getPatternTables().entrySet()) {
            controller.anchorPaneVBox.getChildren().add(stringPatternTableControlEntry.getValue().getTiledPane());
        }

        // Add some tooltips for UX
        addToolTips();

        AnchorPane.setTopAnchor(controller.anchorPaneVBox, 10.0);
        AnchorPane.setRightAnchor(controller.anchorPaneVBox, 10.0);
        AnchorPane.setBottomAnchor(controller.anchorPaneVBox, 10.0);
        AnchorPane.setLeftAnchor(controller.anchorPaneVBox, 10.0);
    }

    /**
     * initialise information that is derived from the XML definition file
     **/
    private void initFromXML(){
        // Get the data from the XML - set the content control options for trigger options and type
        // (choices come from the XML definition file)
        XMLDeviceDefinition xmlDevDef = virtualDevice.getXMLDeviceDefinition();
        Features triggeringFeatures = xmlDevDef.triggering;
        List<Feature> features = triggeringFeatures.features;
        for (Feature feature : features) {
            if(feature.getName().equals("PatternTrigger")){
                List<ParamList> paramLists = feature.getParamList();
                for (ParamList paramList : paramLists) {
                    String name = paramList.getName();
                    if(name.equals("TriggerOptions")){
                        List<String> values = paramList.getValueList();
                        // The XML options replace the item lists set in initLiveConnection. This
                        // runs first, then the "EXTERNAL"/"MANUAL" items set later overwrite the
                        // trigger source list again.
                        controller.patternTriggerSourceCB.setItems(FXCollections.observableList(values));
                    }
                    if(name.equals("TriggerType")){
                        List<String> values = paramList.getValueList();
                        controller.patternTriggerTypeCB.setItems(FXCollections.observableList(values));
                    }
                }
            }
        }

        // Get supplies information from the XML
        // This is a string array with:
        //    [ChannelName, Type, PhysicalChannel, NominalVoltage, MaxVoltage]
        List<String[]> supplChannelXMLInfos = new ArrayList<>();
        patternSupplyChannels = new ArrayList<>(); // final form of this
        Supply supply = xmlDevDef.supply;
        List<Channel> supplyChannels = supply.getSupplyChannels();
        for (Channel supplyChannel : supplyChannels) { // build an array of the above information
            String [] supplChannelXMLInfo = {null, null, null, null, null};
            String channelName = supplyChannel.getName();
            supplChannelXMLInfo[0] = channelName;
            boolean isAlternate = false;
            List<Param> params = supplyChannel.getParam();
            for (Param param : params) { // scan through the parameters to find [Type] etc
                if(param.getName().equals("Type")){
                    String channelType = param.getValue();
                    supplChannelXMLInfo[1] = channelType;
                    if(channelType.equals("Alternate")) isAlternate = true;
                }
                // PhysicalChannel is kept only once a Type of Alternate has been seen for this
                // channel, so the result depends on Type coming before PhysicalChannel in the XML.
                if(param.getName().equals("PhysicalChannel") && isAlternate){
                    supplChannelXMLInfo[2] = param.getValue();
                }
                if(param.getName().equals("NominalVoltage")){
                    supplChannelXMLInfo[3] = param.getValue();
                }
                if(param.getName().equals("MaxVoltage")){
                    supplChannelXMLInfo[4] = param.getValue();
                }
            }
            supplChannelXMLInfos.add(supplChannelXMLInfo);
        }
        // Now create the list as specified
        // First, populate the physical channels...
        for (String[] supplChannelXMLInfo : supplChannelXMLInfos) {
            // Every channel needs a Type parameter; a missing one leaves index 1 null, and equals
            // would then throw.
            if (supplChannelXMLInfo[1].equals("Physical")){
                PatternSupplyChannel patternSupplyChannel = new PatternSupplyChannel(supplChannelXMLInfo[0],
                        supplChannelXMLInfo[1], false, "",
                        supplChannelXMLInfo[3], supplChannelXMLInfo[4]);
                patternSupplyChannels.add(patternSupplyChannel);
            }
        }
        // ...then set the alias to match the above physical channels...
        for (String[] supplChannelXMLInfo : supplChannelXMLInfos) {
            if (supplChannelXMLInfo[1].equals("Alternate")){
                for (PatternSupplyChannel patternSupplyChannel : patternSupplyChannels) {
                    // An alternate whose PhysicalChannel names no physical channel is dropped
                    // without any error.
                    if(patternSupplyChannel.channel.equals(supplChannelXMLInfo[2])){
                        patternSupplyChannel.alternateChannel = supplChannelXMLInfo[0];
                    }
                }
            }
        }
    } // end initFromXML

    /**
     * Binds the GUI listeners to the device controls
     */
    private void addListeners(){

        // Repeat count control disabling/enabling
        controller.patternRepeatModeCB.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            int selection = newValue.intValue();
            // Index order follows the item list "ONCE", "COUNT", "CYCLE" set in
            // initLiveConnection; reordering those items changes what each index means here.
            if(selection == 0){ // ONCE
                controller.patternRepeatCountSpin.getValueFactory().setValue(1);
                controller.patternRepeatCountSpin.setDisable(true);
            }
            else if(selection == 1){ // COUNT
                controller.patternRepeatCountSpin.setDisable(false);
            }
            else{ // CYCLE
                // CYCLE is shown as the spinner maximum, 65535, matching what literalToCountNumber
                // sends.
                controller.patternRepeatCountSpin.getValueFactory().setValue(65535);
                controller.patternRepeatCountSpin.setDisable(true);
            }
        });

        // Trigger type control disabling/enabling
        triggerSourceChoiceBoxControl.getChoiceBox().getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> {
                    // Only MANUAL and EXTERNAL change the state; any other source value from the
                    // XML list leaves the trigger type box as it is. A null selection throws here.
                    if(newValue.equals("MANUAL")) {
                        triggerTypeChoiceBoxControl.getChoiceBox().setDisable(true);
                    }
                    else if(newValue.equals("EXTERNAL")){
                        triggerTypeChoiceBoxControl.getChoiceBox().setDisable(false);
                    }
                });
    }

    /**
    * Sets up the tooltips for the pattern run buttons
    * */
    public void addToolTips(){
        // Run button
        controller.patternRunPatternBtn.setTooltip(new QTooltip("Execute the current output pattern"));
    }

    /**
     * Utility method to set the initial state of the repeat mode controls
     * */
    private void initialiseRepeatCount() {
        ExecuteCommand execCmd = new ExecuteCommand(virtualDevice);
        String response = execCmd.executePoll("PATtern:REPeat?");
        // The device reply must be a plain integer or parseInt throws. 1 maps to ONCE, 65535 to
        // CYCLE, and anything else to COUNT with that value shown, e.g. 10 gives COUNT with 10.
        int responseValue = Integer.parseInt(response);
        if(responseValue == 1){
            controller.patternRepeatModeCB.setValue("ONCE");
            controller.patternRepeatCountSpin.getValueFactory().setValue(1);
            controller.patternRepeatCountSpin.setDisable(true);
        }
        else if(responseValue == 65535) {
            controller.patternRepeatModeCB.setValue("CYCLE");
            controller.patternRepeatCountSpin.getValueFactory().setValue(65535);
            controller.patternRepeatCountSpin.setDisable(true);
        }
        else{
            controller.patternRepeatModeCB.setValue("COUNT");
            controller.patternRepeatCountSpin.getValueFactory().setValue(responseValue);
            controller.patternRepeatCountSpin.setDisable(false);
        }
    }

    /**
     * Utility method to set the initial state of the trigger source type
     * */
    private void initialiseTriggerSourceType() {
        triggerTypeChoiceBoxControl.getChoiceBox().setDisable(true);
        //..since it is only active in conjunction with the EXTERNAL source option
    }

    /**
     * The poll filter method - just an identity function
     * @param cmd incoming string
     * @return outgoing string
     */
    public String doNothingMethod(String cmd){
        return cmd;
    }

    /**
     * Action filter method for the repeat mode control. Converts between the
     * dedicated repeat mode GUI options and the integers used by the underlying
     * device command.
     * @param literal the GUI selection
     * @return the appropriate number of repetitions structure for an Action structure
     */
    public String literalToCountNumber(String literal){
        String count;
        // ONCE and CYCLE map to the ends of the spinner range, 1 and 65535, the same values
        // initialiseRepeatCount reads back to pick the mode.
        if(literal.equals("ONCE")) count = "1";
        else if(literal.equals("CYCLE")) count = "65535";
        else count = String.valueOf(controller.patternRepeatCountSpin.getValue());
        return count;
    }

    /**
     * Action filter method for the trigger source control. Converts between the
     * dedicated trigger source control options (MANUAL or EXTERNAL) and the ON/OFF
     * entries for the underlying commands.
     * @param selection one of the two GUI choice box selections
     * @return selection converted to either ON or OFF
     */
    public String triggerSourceToOnOff (String selection){
        String retVal;
        if(selection.equals("EXTERNAL")) retVal = "ON";
        else retVal = "OFF";
        return retVal;
    }

    /**
     * Get reference to main chart window controller
     * */
    public ChartWindowController getChartWindowController() { return chartWindowController; }

    /**
     * Gets the reference to the pattern tab.
     * */
    public Tab getTabPatterns() {return controller.tabPatterns;}

    /**
     * Gets the specific controller for this tab.
     * */
    public PatternsTabPaneUI getController() {return controller;}

    /**
     * Gets the pattern display GUI element
     * */
    public PatternDisplay getPatternDisplay() {return patternDisplay;}

    /**
     * Sets the opacity slider used by the pattern display
     * */
    public void setOpacitySlider(Slider opacitySlider) {patternDisplay.setOpacitySlider(opacitySlider);}

    /**
     * Gets the pattern tables object
     * */
    public PatternTables getPatternTables() {return patternTables;}

    /**
     * adds an item to a channel pattern
     * @param channelName the channel to work on
     * @param pattern the pattern
     * @return the response to the pattern add
     */
    public String cmdPatternAdd(String channelName, String pattern){
        String command = "SIGnal:" + channelName + ":PATtern:ADD " + pattern;
        return cmdExecutor.executeAction(command);
    }

    /**
     * deletes an item from a channel
     * @param channelName the channel to work on
     * @param index the item index
     * @return the response to the pattern delete
     */
    public String cmdPatternDelete(String channelName, String index){
        String command = "SIGnal:" + channelName + ":PATtern:DELete " + index;
        return cmdExecutor.executeAction(command);
    }

    /**
     * runs the virtual device pattern generator
     * @param option the run option
     * @return the response to the run pattern cmd
     */
    public String cmdRunPattern(String option){
        String command = "RUN:PATtern " + option;
        return cmdExecutor.executeAction(command);
    }
    /**
     * clears a pattern from a virtual device
     * @param name the channel to work on
     * @return the response to the clear pattern cmd
     */
    public String cmdPatternClear(String name){
        String command = "SIGnal:" + name + ":PATtern:CLEAR";
        return cmdExecutor.executeAction(command);
    }

    /**
     * gets the status of the internal pattern generator
     * @return a response indicating the state of the pattern generator
     */
    public String cmdGetRunPattern(){
        String command = "RUN:PATtern?";
        // A query string, but sent through executeAction like the other commands.
        String response = cmdExecutor.executeAction(command);
        return response;
    }

    /**
     * dumps the stored pattern for a channel
     * @param name the channel to work on
     * @return the lines of the pattern dump response
     */
    public String[] cmdPatternDump(String name){
        String command = "SIGnal:" + name + ":PATtern:DUMP";
        CmdStruct cmd = cmdExecutor.executeActionWithCmdStruct(command);
        // Response lines are copied in order into an array of the same size; an empty response
        // gives an empty array.
        String[] retVal = new String[cmd.response.size()];
        int idx = 0;
        for (String s : cmd.response) {
            retVal[idx++] = s;
        }
        return retVal;
    }

    /**
     * enables the external trigger
     * @param on true to enable, false to disable
     * @return the response to the pattern trigger command
     */
    public String cmdSetPatTriggerExt(boolean on){
        String mode = on ? "ON" : "OFF";
        String command = "pat:trig:ext " + mode;
        return cmdExecutor.executeAction(command);
    }

    @Override
    public String getName() {
        return "Patterns";
    }

    @Override
    public Node getContentNode() {
        return controller.anchorPaneVBox;
    }

    /**
     * Sets all controls on the pattern tab pane to their default states.
     */
    @Override
    public void onSetToDefaultState() {
        initialiseRepeatCount();
        controller.patternTriggerSourceCB.setValue("MANUAL");
        initialiseTriggerSourceType();
        patternTables.queryDevice();
    }

    /**
     * This is a routine run whenever the pattern page is selected
     * (any action that needs to be done in that context)
     */
    @Override
    public void onTabSelected(boolean selected) {
        if(selected) {
            // When selected, the opacity is set before redrawing; when deselected, hiding is set
            // before the final redraw so the pattern is cleared.
            patternDisplay.setOpacitySliderValue(0.5);
            patternDisplay.updateDisplay();
            patternDisplay.setHidePattern(false);
        }
        else {
            // hide the pattern display
            patternDisplay.setOpacitySliderValue(0.0);
            patternDisplay.setHidePattern(true);
            patternDisplay.updateDisplay();
        }
    }

    /**
     * Does nothing for the patterns tab; the pattern table controls manage their own state.
     * @param enableType ENABLE, DISABLE or AUTO
     * @param disabled disabled state
     */
    @Override
    public void onControlsDisable(EnableType enableType, boolean disabled) {
    }

    /**
     * Ready the tab for device not connected scenario - disables all the components
     */
    @Override
    public void disableAll() {
        // Only the VBox's direct children are disabled.
        controller.anchorPaneVBox.getChildren().forEach((node) -> {
            node.setDisable(true);
        });
    }

    /**
     * Watches for information generated from the virtual device being sent through
     * here. Only interested in state changes for the supply voltages and
     * their configured limits.
     * @param sender where the information came from
     * @param key the listener key
     * @param value information obtained from the virtual device
     */
    @Override
    public void stateChange(Object sender, String key, String value) {
        // Changes this object sent itself are ignored, so its own updates do not loop back into
        // it.
        if (this != sender) {

            if (key.equalsIgnoreCase("sig:3v3:volt?")){
                int value_mV = Integer.parseInt(value);
                v3Output_mV = value_mV;
                // Update corresponding member of PatternDisplayData if it exists. If not, then
                // it'll be set during the instantiation of the table, which queries the latest
                // voltage values. If this command exists, then by extension the information
                // will keep itself updated.
                PatternDisplayData patternDisplayData = patternDisplay.getPatternDisplayData("3v3");
                // The display entry may not exist yet; if it doesn't, the table picks up the
                // latest voltage when it is created, so skipping the update here loses nothing.
                if(patternDisplayData != null) patternDisplayData.baseVoltage = value_mV;
            }
            else if (key.equalsIgnoreCase("sig:5v:volt?")){
                int value_mV = Integer.parseInt(value);
                v5Output_mV = value_mV;
                PatternDisplayData patternDisplayData = patternDisplay.getPatternDisplayData("5v");
                if(patternDisplayData != null) patternDisplayData.baseVoltage = value_mV;
            }
            else if (key.equalsIgnoreCase("sig:12v:volt?")){
                int value_mV = Integer.parseInt(value);
                v12Output_mV = value_mV;
                PatternDisplayData patternDisplayData = patternDisplay.getPatternDisplayData("12v");
                if(patternDisplayData != null) patternDisplayData.baseVoltage = value_mV;
            }
            else if (key.equalsIgnoreCase("CONFig:OUTput:LIMit:3v3:VOLTage?")){
                int value_mV = Integer.parseInt(value);
                v3OutputLimit_mV = value_mV;
                PatternDisplayData patternDisplayData = patternDisplay.getPatternDisplayData("3v3");
                if(patternDisplayData != null) patternDisplayData.maxVoltage = value_mV;
            }
            else if (key.equalsIgnoreCase("CONFig:OUTput:LIMit:5v:VOLTage?")){
                int value_mV = Integer.parseInt(value);
                v5OutputLimit_mV = value_mV;
                PatternDisplayData patternDisplayData = patternDisplay.getPatternDisplayData("5v");
                if(patternDisplayData != null) patternDisplayData.maxVoltage = value_mV;
            }
            else if (key.equalsIgnoreCase("CONFig:OUTput:LIMit:12v:VOLTage?")){
                int value_mV = Integer.parseInt(value);
                v12OutputLimit_mV = value_mV;
                PatternDisplayData patternDisplayData = patternDisplay.getPatternDisplayData("12v");
                if(patternDisplayData != null) patternDisplayData.maxVoltage = value_mV;
            }
        }
    }


    /**
     * This is a state change that is caused by the stream running state
     * changing. It's used to disable/enable things so we don't interfere with an ongoing
     * stream.
     * @param running true if a stream is running
     */
    private void onStreamRunningChange(boolean running) {

        // Save and load need to be locked out if a recording stream is running.
        controller.patternSaveBtn.setDisable(running);
        controller.patternLoadBtn.setDisable(running);

    }//end onStreamRunningChange()

    public VirtualDevice getVirtualDevice() {
        return virtualDevice;
    }

    /**
     * A class to encapsulate the salient information about the supply channels.
     */
    private static class PatternSupplyChannel {
        public String channel;
        public String type;
        public boolean isAlias;
        public String alternateChannel;
        public String nominalVoltage;
        public String maxVoltage;
        /**
         * constructor
         * @param channel channel name
         * @param type channel type
         * @param isAlias is channel alias
         * @param alternateChannel alternate channel
         * @param nominalVoltage nominal voltage
         * @param maxVoltage maximum voltage
         */
        public PatternSupplyChannel(String channel,
                                    String type,
                                    boolean isAlias,
                                    String alternateChannel,
                                    String nominalVoltage,
                                    String maxVoltage) {
            this.channel = channel;
            this.type = type;
            this.isAlias = isAlias;
            this.alternateChannel = alternateChannel;
            this.nominalVoltage = nominalVoltage;
            this.maxVoltage = maxVoltage;
        }
    }

}
