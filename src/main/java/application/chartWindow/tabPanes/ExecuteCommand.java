package application.chartWindow.tabPanes;

import commands.CmdStruct;
import commands.DeviceResponseObject;

import deviceUI.DeviceConnection;

import deviceControl.DataPollEntry;
import deviceControl.DeviceCommandInterface;

import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

import utils.DebugUtil;

/**
 * Sends commands through the device's data poll. If the device is not responding at construction,
 * poll and action stay null and every execute method fails.
 */
public class ExecuteCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecuteCommand.class);
    // Backing device connection to communicate with the backing module
    // ALL commands should be sent to the backing module;
    // ALL responses should be read from the backing module;
    protected final DeviceConnection deviceConnection;
    // poll command string
    protected AtomicReference<String> pollCommand = new AtomicReference<>();
    private Poll poll;
    private DataPollEntry pollHandler;
    private Action action;

    /**
     * Constructor
     *
     * @param virtualDevice backing device
     */
    public ExecuteCommand(VirtualDevice virtualDevice) {
        this.deviceConnection = virtualDevice.getDeviceConnection();
        if(virtualDevice.isDeviceResponding()){
            init();
        }
    }

    private void init(){
        poll = new Poll(this);
        // Registered as a data poll, so the poll loop may also call Poll.executePoll using
        // whatever pollCommand was set last.
        pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());
        action = new Action(this);

        deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);
    }

    /**
     * Send a action command to the appropriate elsano device
     *
     * @param command String
     */
    public String executeAction(String command) {
        if (command == null) {
            return null;
        }

        // Action holds a single shared command and response, so calls that overlap overwrite each
        // other's values.
        action.cmdValue.set(command);
        action.executePoll(deviceConnection.getDeviceDataPoll().getDeviceCommandInterface());

        String response = null;
        // This is an assignment, not a comparison: it stores the success flag and then tests it.
        if (this.action.lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(action.cmd)) {
            // on success, return the first response line
            response = action.cmd.response.get(0);
        }
        return response;
    }

    public CmdStruct executeActionWithCmdStruct(String command) {
        // Unlike executeAction, there is no null check here, and a null command is passed on to
        // makeDeviceCmdString.
        action.cmdValue.set(command);
        action.executePoll(deviceConnection.getDeviceDataPoll().getDeviceCommandInterface());
        return action.cmd;
    }

    /**
     * Execute the command string and return response
     *
     * @param commandString Command string
     * @return response
     */
    public String executePoll(String commandString) {
        synchronized (poll) {
            pollCommand.set(commandString);
            poll.executePoll(deviceConnection.getDeviceDataPoll().getDeviceCommandInterface());
            // This is the first response line, or "" if there was none; with a null command the poll
            // returns early and the previous value is returned unchanged.
            String response = poll.currentValue;
            return response;
        }
    }

    public CmdStruct executePollWithCmdStruct(String commandString) {
        synchronized (poll) {
            pollCommand.set(commandString);
            poll.executePoll(deviceConnection.getDeviceDataPoll().getDeviceCommandInterface());
            return poll.cmd;
        }
    }


    /**
     * DataPoll handler that sends a poll command.
     */
    private class Poll implements DataPollEntry.DataPollEntryHandler {
        private CmdStruct cmd = new CmdStruct();
        private IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
        boolean lastCmdOkay = false;
        private ExecuteCommand executeCommand;
        private String currentValue;

        /**
         * Constructor
         *
         * @param executeCommand owning command executor
         */
        public Poll(ExecuteCommand executeCommand) {
            this.executeCommand = executeCommand;
        }

        /**
         * Function executed when poll should be performed
         *
         * @param deviceCommandInterface Interface to connect to the hub
         */
        @Override
        public synchronized void executePoll(DeviceCommandInterface deviceCommandInterface) {

            if(pollCommand.get() == null) return;

            //update the device command with the poll command and execute it on the device
            cmd.command = deviceConnection.makeDeviceCmdString(pollCommand.get());
            // Responses are cleared so the previous command's lines are not read as this command's
            // result.
            cmd.response.clear();

            deviceCommandInterface.executeCommand(cmd);
            currentValue = "";
            if(!cmd.response.isEmpty()){
                currentValue = cmd.response.get(0);
            }
            String msg = "Cmd: " + cmd.command + ", currentValue: " + currentValue;
            DebugUtil.devDebugMsgln(msg);
            LOGGER.debug(msg);
        }

        /**
         * Function updates the GUI based on the poll results
         */
        @Override
        public void executeGUIUpdate() {
            guiUpdateComplete(guiUpdateCompleteProperty);
        }

        /**
         * Returns a property which can be updated to indicate to the calling bean that the GUI should be updated
         *
         * @return property indicating GUI update complete
         */
        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return guiUpdateCompleteProperty;
        }
    }

    private class Action implements DataPollEntry.DataPollEntryHandler {
        private CmdStruct cmd = new CmdStruct();

        //AtomicReferences to the current values selected
        protected AtomicReference<String> cmdValue = new AtomicReference<>();
        private boolean lastCmdOkay;
        private ExecuteCommand executeCommand;

        /**
         * Constructor
         *
         * @param executeCommand owning command executor
         */
        public Action(ExecuteCommand executeCommand) {
            this.executeCommand = executeCommand;
        }

        /**
         * Function executed when poll should be performed
         *
         * @param deviceCommandInterface Interface to connect to the hub
         */
        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            //update the device command with the action command and execute it on the device
            cmd.command = deviceConnection.makeDeviceCmdString(cmdValue.get());
            cmd.response.clear();

            deviceCommandInterface.executeCommand(cmd);

            String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response;
            DebugUtil.devDebugMsgln(msg);
            LOGGER.debug(msg);
        }

        /**
         * Function updates the GUI based on the poll results
         */
        @Override
        public void executeGUIUpdate() {
            //Stays empty as poll has no GUI to update
        }

        /**
         * Returns a property which can be updated to indicate to the calling bean that the GUI should be updated
         *
         * @return property indicating GUI update complete
         */
        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            //return null as the property shouldn't be used
            return null;
        }
    }

    /**
     * Uses its own CmdStruct and does not touch the shared poll or action state.
     */
    public static DeviceResponseObject executeCommand(VirtualDevice virtualDevice, String command){
        CmdStruct cmdStruct = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString(command));
        virtualDevice.getDeviceConnection().getDeviceDataPoll().getDeviceCommandInterface().executeCommand(cmdStruct);
        return new DeviceResponseObject(cmdStruct);
    }

}
