package application.chartWindow.tabPanes.controls;

import commands.CmdStruct;
import commands.CmdStructUtilities;

import application.userMessages.UserMessageDialog;

import deviceUI.DeviceConnection;

import deviceControl.DataPollEntry;
import deviceControl.DeviceCommandInterface;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.ChoiceBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

import utils.DebugUtil;

/**
 * Class used to more easily populate and handle changes to choice boxes
 * The initialisation is done in the constructor, and following that the class listens for calls to add an action or poll
 * It checks the command structs performs the relevant actions, and reports as needed
 *
 * In general the poll part of the class populates the fields such that the fields represent the state of the elsano device
 * The action part sends commands to the elsano device to make it match the fields
 *
 */
public class ChoiceBoxControl extends DeviceControl implements ChangeListener<String> {

    /**
     * Keeps a choice box and a device setting in step: polling copies the device value into the
     * box and user selections are sent back with the action command.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ChoiceBoxControl.class);

    protected final DeviceConnection deviceConnection;
    protected ChoiceBox<String> choiceBox;

    private String pollCommand; // Supplied on construction
    private String actionCommand; // Supplied on construction
    private boolean populateIfInitiallyEmpty;

    private ChoiceBoxControl.ChoiceBoxControlPoll poll;
    private DataPollEntry pollHandler;              // Used to add to the poll queue
    private ChoiceBoxControlAction action;
    private DataPollEntry actionHandler;            // Used to add to the action queue
    private DataPollEntry responseHandler;          // Used to add to the request queue

    /**
     * Constructor which links the choiceBox and the commands required for polling and action
     * @param virtualDevice
     * @param choiceBox
     * @param initialSelection                      value selected on construction, if not null
     * @param pollCommand
     * @param actionCommand
     * @param populateIfInitiallyEmpty              true if the list should be populated reactively from the selection from the poll
     * @param isPollEnabled                         true if the choiceBox should react to the correctly parsed values from the poll queue
     * @param isActionEnabled                       true if the choiceBox should provide commands to the action queue to be sent to the device
     */
    public ChoiceBoxControl(VirtualDevice virtualDevice,
                            ChoiceBox<String> choiceBox,
                            String initialSelection,
                            String pollCommand,
                            String actionCommand,
                            boolean populateIfInitiallyEmpty,
                            boolean isPollEnabled,
                            boolean isActionEnabled)
    {
        super(virtualDevice);

        this.deviceConnection = virtualDevice.getDeviceConnection();
        this.choiceBox = choiceBox;
        if(initialSelection != null) {
            this.choiceBox.setValue(initialSelection);
        }
        this.pollCommand = pollCommand;
        this.actionCommand = actionCommand;
        this.populateIfInitiallyEmpty = populateIfInitiallyEmpty;
        // These flags are fields of the parent class and are read by the poll and action handlers
        // on each run.
        this.isPollEnabled = isPollEnabled;
        this.isActionEnabled = isActionEnabled;

        init();
    }

    /**
     * Initialise poll, action, and response handlers and the listener
     * If the device is not responding, the action is still created but disabled
     */
    private void init()
    {
        // Are we are ready for polling
        if (virtualDevice.isDeviceResponding())
        {
            // Create poll
            poll = new ChoiceBoxControlPoll();
            pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());

            action = new ChoiceBoxControlAction(this);
            actionHandler = new DataPollEntry(action,false, null);
            responseHandler = new DataPollEntry(poll, false, null);
            // Add as poll
            deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);
            // Add listener
            choiceBox.getSelectionModel().selectedItemProperty().addListener(this);
            // One read of the device value fills the box on start up, as well as the queued
            // regular poll.
            initialiseSelection();
        }
        else
        {
            // Action otherwise
            isActionEnabled = false;
            // The action exists even when the device is not responding, so forceUpdate and
            // setShowUserAlert do not hit a null; with actions disabled it sends nothing.
            action = new ChoiceBoxControlAction(this);
        }
    }

    // Change Listener Interface - Event triggered by a selection change
    @Override
    public void changed(ObservableValue<? extends String> observableValue, String oldSelection, String newSelection) {

        // If action is not enabled, do nothing
        if(!isActionEnabled)
        {
            return;
        }

        // The old selection is kept so the box can go back to it if the device rejects the new
        // one.
        action.previousValue.set(oldSelection);
        action.requestedValue.set(newSelection);

        // Data poll for action
        deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
    }

    /**
     * A once off uses the background task poll to setup the selection and populate the available selection if required
     */
    private void initialiseSelection()
    {
        deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
    }

    @Override
    public void setPollEnabled(boolean isPollEnabled) {
        this.isPollEnabled = isPollEnabled;
    }

    @Override
    public void setActionEnabled(boolean isActionEnabled) {
        this.isActionEnabled = isActionEnabled;
    }

    public ChoiceBox<String> getChoiceBox(){return this.choiceBox;}

    public String getSelectedItem(){return this.choiceBox.getSelectionModel().getSelectedItem();}

    /**
     * Forces an update with the current value of the choice box
     */
    public void forceUpdate()
    {
        // Sends the current box value even if it has not changed; there is no previous value
        // update, so a failure restores whatever was stored last.
        action.requestedValue.set(choiceBox.getValue());
        // Data poll for action
        deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
    }

    /**
     * Forces an update with the given value
     *
     * @param value
     */
    public void forceUpdate(String value)
    {
        action.requestedValue.set(value);
        // Data poll for action
        deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
    }

    public void pollDevice()
    {
        deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
    }

    public void setShowUserAlert(boolean showUserAlert) {
        action.showUserAlert.set(showUserAlert);
    }

    /**
     * Class and interface to send changed selections to the device
     */
    class ChoiceBoxControlAction implements DataPollEntry.DataPollEntryHandler
    {

        CmdStruct cmd = new CmdStruct();
        private boolean lastCmdOkay;   //Set by the action to see if the command succeeded
        private ChoiceBoxControl choiceBoxControl;
        protected AtomicReference<String> previousValue = new AtomicReference<>();
        protected AtomicReference<String> requestedValue = new AtomicReference<>();    // Holds the request from the user
        protected AtomicBoolean showUserAlert = new AtomicBoolean();

        public ChoiceBoxControlAction(ChoiceBoxControl choiceBoxControl)
        {
            this.choiceBoxControl = choiceBoxControl;
        }

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface)
        {
            // Exit if action is not enabled
            if(!isActionEnabled) return;
            // Populate structs
            cmd.command = deviceConnection.makeDeviceCmdString(actionCommand + " " + requestedValue.get());
            // get commands;
            cmd.response.clear();

            // Execute the command
            deviceCommandInterface.executeCommand(cmd);

            // If action fails from device, use the previous and notify user, else use the request value and log.
            if(CmdStructUtilities.isTwoLineResponseFAIL(cmd.response)){
                // Only a two line FAIL response counts as a failure; any other reply is treated as
                // success.
                lastCmdOkay = false;
            }else{
                lastCmdOkay = true;
            }

            // Log response
            if(cmd.response != null && !cmd.response.isEmpty()){
                String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response.get(0);
                DebugUtil.devDebugMsgln("ChoiceBoxControlAction.executePoll(); Cmd: " + cmd.command + ", Res: " + cmd.response.get(0));
                LOGGER.debug(msg);
            }
        }

        @Override
        public void executeGUIUpdate()
        {
            // Exit if action is not enabled
            if(!isActionEnabled) return;
            // Method to parse data from device
            if(lastCmdOkay){
                // Set the selected item to the requested value as our updated selection.
                choiceBox.setValue(requestedValue.get());
            }else {
                // Set choice box to last good value here.
                // The listener is removed while resetting so the reset is not sent back to the device.
                if(previousValue.get() != null) {
                    // Without removing the listener, restoring the old value would fire changed()
                    // and send that value back to the device.
                    choiceBox.getSelectionModel().selectedItemProperty().removeListener(choiceBoxControl);
                    choiceBox.setValue(previousValue.get());
                    choiceBox.getSelectionModel().selectedItemProperty().addListener(choiceBoxControl);
                }

                // Alert user if not initialising and user alerts are enabled.
                if(!choiceBoxControl.isInitialisation && showUserAlert.get()) {
                    String userMessage = "Unknown error";
                    if (cmd.response != null && !cmd.response.isEmpty()) {
                        String[] errorValDes = CmdStructUtilities.errorValueDescription(cmd.response.get(0),true);
                        if(errorValDes != null) {
                            // The second element of the parsed error holds the text shown to the
                            // user; if parsing gives nothing, "Unknown error" is shown.
                            userMessage = errorValDes[1];
                        }
                    }
                    UserMessageDialog.showError("A command error was detected", userMessage);
                }
            }

        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return null;
        }
    }

    /**
     * Class and interface to handle value polled from device and replicating that to the GUI
     */
    class ChoiceBoxControlPoll implements DataPollEntry.DataPollEntryHandler {

        CmdStruct cmd = new CmdStruct();
        IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
        boolean lastCmdOkay = false;   //Set by poll to see if valid data for processing
        private String currentSelection;    // Last selection read from the device

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface)
        {
            // check if polls are enabled
            if(!isPollEnabled) return;
            // The poll property is a query
            cmd.command = deviceConnection.makeDeviceCmdString(pollCommand);
            // get commands;
            cmd.response.clear();

            // Execute the command
            deviceCommandInterface.executeCommand(cmd);

            // Extract the selection on success
            if(lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd)){
                // The assignment inside the condition records success so the GUI update knows
                // whether currentSelection holds fresh data.
                currentSelection = cmd.response.get(0);
            }
        }

        @Override
        public void executeGUIUpdate()
        {
            // check if polls are enabled
            if(!isPollEnabled) return;
            // Method to parse data from device
            if (lastCmdOkay){
                // If the choice box is empty and populateIfInitiallyEmpty is set, the polled selection is added to the list.
                // Otherwise the item matching the polled selection (case insensitive) is selected, or none if not found.
                String selectionLowercase = currentSelection.toLowerCase();
                ObservableList<String> values =  choiceBox.getItems();
                // The listener is removed while copying the polled value so it is not sent back to the device.
                choiceBox.getSelectionModel().selectedItemProperty().removeListener(ChoiceBoxControl.this);
                // A box that already has items, or that was not set to fill itself, only selects
                // an existing match; a polled value missing from the list clears the selection.
                if(!values.isEmpty() || !populateIfInitiallyEmpty){
                    String foundItem = null;
                    for(String option: values){
                        String lowercase = option.toLowerCase();
                        if(lowercase.equals(selectionLowercase)){
                            foundItem = option;
                            break;
                        }
                    }
                    choiceBox.setValue(foundItem);
                }else {
                    // An empty box with populateIfInitiallyEmpty gains the polled value as its
                    // only item and selects it.
                    choiceBox.getItems().add(currentSelection);
                    choiceBox.setValue(currentSelection);
                }
                choiceBox.getSelectionModel().selectedItemProperty().addListener(ChoiceBoxControl.this);
            }
            // Notify complete
            guiUpdateComplete(guiUpdateCompleteProperty);
        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return guiUpdateCompleteProperty;
        }
    }

}
