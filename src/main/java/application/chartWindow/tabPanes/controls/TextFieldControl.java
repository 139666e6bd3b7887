/*
 * Binds an editable text field to one device setting through the device data poll. A repeating
 * poll entry reads pollCommand, strips units from the first response line and shows it in the
 * field. When the field loses focus or Enter is released, the trimmed text goes through the
 * optional validator and is stored in the action. Two interactive entries are then queued: the
 * action writes actionCommand with the value, and the same poll handler runs as a response entry
 * to read the setting back. Rejected input turns the border red and queues nothing.
 */
package application.chartWindow.tabPanes.controls;

import commands.CmdStruct;

import application.chartWindow.tabPanes.validators.TextFieldValidator;

import com.elsano.qc.utils.ScalableUnits;

import deviceUI.DeviceConnection;

import deviceControl.DataPollEntry;
import deviceControl.DeviceCommandInterface;

import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

import utils.DebugUtil;

public class TextFieldControl extends DeviceControl {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(TextFieldControl.class);
    
    protected final DeviceConnection deviceConnection;

    protected TextField textField;
    /**
     * Optional; when it is null, any trimmed text is sent as is.
     */
    protected TextFieldValidator  textfieldValidator;
    
    /**
     * Raw command text for makeDeviceCmdString; the action appends a space and the requested
     * value.
     */
    private String pollCommand;
    private String actionCommand;
    
    /**
     * One poll object backs both pollHandler and responseHandler, so scheduled reads and
     * post-write read-backs update the field the same way.
     */
    private TextFieldControl.TextFieldControlPoll poll;
    private DataPollEntry pollHandler;

    private TextFieldControl.TextFieldControlAction action;
    private DataPollEntry actionHandler;
    private DataPollEntry responseHandler;
    
    public TextFieldControl(VirtualDevice virtualDevice, TextField textField,
            String initialText,
            TextFieldValidator  textfieldValidator,
            String pollCommand, 
            String actionCommand) {
        super(virtualDevice);
        this.deviceConnection = virtualDevice.getDeviceConnection();
        this.textField = textField;
        this.textField.setText(initialText);
        this.textfieldValidator = textfieldValidator;
        this.pollCommand = pollCommand;
        this.actionCommand = actionCommand;
        init();
    }

    private void init() {
        poll = new TextFieldControlPoll();
        // Only pollHandler is registered here; actionHandler and responseHandler are queued each
        // time the user commits a value.
        pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());

        action = new TextFieldControlAction(this);
        actionHandler = new DataPollEntry(action, false, null);
        
        responseHandler = new DataPollEntry(poll, false, null);
        
        deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);
        
        textField.setEditable(true);
        textField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable,
                    Boolean oldValue, Boolean newValue) {
                // Commits only when focus is lost; gaining focus does nothing.
                if (!newValue) { // focus lost.
                    String value = textField.getText().trim();
                    if (textfieldValidator != null) {
                        value = textfieldValidator.validateUserInput(value);
                        // The validator returns null to reject. The red border stays until a later
                        // valid commit clears the style.
                        if (value == null) {
                            textField.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
                            return;
                        }
                        textField.setStyle(null);
                    }
                    // The value is stored before queuing so the action reads it when it executes.
                    // A newer commit made before then replaces it.
                    action.requestedValue.set(value);
                    // The write is queued first, then the read-back entry that refreshes the
                    // field.
                    deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
                    deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
                }
            }
        });
        
        // Enter runs the same commit steps as focus loss.
        textField.setOnKeyReleased(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                String value = textField.getText().trim();
                if (textfieldValidator != null) {
                    value = textfieldValidator.validateUserInput(value);
                    if (value == null)  {
                        textField.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
                        return;
                    }
                    textField.setStyle(null);
                }
                action.requestedValue.set(value);
                deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
                deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
            }
        });
    }
    
    /**
     * The write side: it sends the requested value and has no GUI work.
     */
    class TextFieldControlAction implements DataPollEntry.DataPollEntryHandler {
        CmdStruct cmd = new CmdStruct();
        private TextFieldControl textFieldControl;
        /**
         * Written by the field's handlers and read in executePoll; AtomicReference makes the
         * latest value visible to whichever thread runs the action.
         */
        protected AtomicReference<String> requestedValue = new AtomicReference<>();
        
        public TextFieldControlAction(TextFieldControl textFieldControl) {
            this.textFieldControl = textFieldControl;
        }

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            // Example: actionCommand "X" and value "5" give the text "X 5" before
            // makeDeviceCmdString.
            cmd.command = deviceConnection.makeDeviceCmdString(actionCommand + " " + requestedValue.get());
            // The CmdStruct is reused, so clearing keeps earlier replies out of this response.
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);
            String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response.get(0);
            DebugUtil.devDebugMsgln(msg);
            LOGGER.debug(msg);
            
        }

        @Override
        public void executeGUIUpdate() {}

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            // Returns null because this entry has no GUI update to signal.
            return null;
        }
    }
    
    class TextFieldControlPoll implements DataPollEntry.DataPollEntryHandler {
        CmdStruct cmd = new CmdStruct();
        IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
        /**
         * Set by each poll; while it is false, the field keeps its current text.
         */
        boolean lastCmdOkay = false;
        
        private String currentValue;

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            cmd.command = deviceConnection.makeDeviceCmdString(pollCommand);
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);
            // Only a reply that passes isTwoLineResponseSuccess is used, and only its first line.
            lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd);
            if (lastCmdOkay) {            
                String response = cmd.response.get(0);
                // Units are stripped so the field holds just the value text.
                response = ScalableUnits.removeUnits(response); 
                currentValue = response;
            }
        }

        @Override
        public void executeGUIUpdate() {
            if (lastCmdOkay) {
                textField.setText(currentValue);
            }
            // Completion is signalled whether or not the text changed.
            guiUpdateComplete(guiUpdateCompleteProperty);
        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return guiUpdateCompleteProperty;
        }
    }
}
