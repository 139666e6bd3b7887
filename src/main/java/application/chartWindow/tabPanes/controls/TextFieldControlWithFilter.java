/*
 * Binds an editable text field to one device setting like TextFieldControl, but passes values
 * through two reflective filter methods on a supplied object. On focus loss or forceUpdate, the
 * raw text is queued. When the action runs, actionFilterMethod converts that text before
 * actionCommand is sent, and a response entry then reads the setting back. Each poll stores the
 * raw first response line, and when updateUI is set, pollFilterMethod converts it for display.
 * This control has no validator and no Enter handling.
 */
package application.chartWindow.tabPanes.controls;

import commands.CmdStruct;

import deviceUI.DeviceConnection;

import deviceControl.DataPollEntry;
import deviceControl.DeviceCommandInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

import utils.DebugUtil;

public class TextFieldControlWithFilter extends DeviceControl {
	
    private static final Logger LOGGER = 
            LoggerFactory.getLogger(TextFieldControlWithFilter.class);
    
    protected final DeviceConnection deviceConnection;

    private TextField textField;
    
    private String pollCommand;
    private String actionCommand;
    
	/**
	 * The target of both filters. Each filter is invoked with the text as its single argument, and
	 * its result is cast to String.
	 */
	private Object methodObject;
	private Method pollFilterMethod;
    private Method actionFilterMethod;
    
    /**
     * When false, polling still runs and signals completion but never rewrites the field.
     */
    private boolean updateUI;
    
    private TextFieldControlWithFilter.TextFieldControlPoll poll;
    private DataPollEntry pollHandler;

    private TextFieldControlWithFilter.TextFieldControlAction action;
    private DataPollEntry actionHandler;
    private DataPollEntry responseHandler;
    
    public TextFieldControlWithFilter(VirtualDevice virtualDevice, TextField textField, 
			String initialText, 
            String pollCommand, 
            String actionCommand,
            Object methodObject, 
            Method pollFilterMethod, 
            Method actionFilterMethod,
            boolean updateUI) {
		super(virtualDevice);
		this.deviceConnection = virtualDevice.getDeviceConnection();
		this.textField = textField;
		this.textField.setText(initialText);
		this.pollCommand = pollCommand;
		this.actionCommand = actionCommand;
		this.methodObject = methodObject;
		this.pollFilterMethod = pollFilterMethod;
		this.actionFilterMethod = actionFilterMethod;
        this.updateUI = updateUI;
		init();
	}
	
    private void init() {
        poll = new TextFieldControlPoll();
        // Only the repeating poll is registered now; action and response entries are queued per
        // commit.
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
                if (!newValue) {
                    // The raw text is stored unfiltered; filtering waits until the action
                    // executes.
                    action.requestedValue.set(textField.getText());
                    deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
                    deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
                }
            }
        });
    }
    
    // Queues the current text as an interactive action followed by a response poll.
    public void forceUpdate() {
        action.requestedValue.set(textField.getText());
        deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
        deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
    }
    
    class TextFieldControlAction implements DataPollEntry.DataPollEntryHandler {
        CmdStruct cmd = new CmdStruct();
        private TextFieldControlWithFilter textFieldControlWithFilter;
        protected AtomicReference<String> requestedValue = new AtomicReference<>();
        
        public TextFieldControlAction(TextFieldControlWithFilter textFieldControlWithFilter) {
            this.textFieldControlWithFilter = textFieldControlWithFilter;
        }

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            // Example: with value "1.5", the filter receives "1.5"; if it returns "1500", the text
            // before makeDeviceCmdString is actionCommand followed by " 1500".
            Object arglist[] = new Object[1];
            arglist[0] = requestedValue.get();
            Object retObj = null;
            try {
                retObj = actionFilterMethod.invoke(methodObject, arglist);
            } catch (IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException e) {
                // If invoke throws, the trace is printed, retObj stays null, and the command is
                // built with the text null appended.
                e.printStackTrace();
            }
            // A non-String result throws ClassCastException here.
            String filteredValue = (String)retObj;
            cmd.command = deviceConnection.makeDeviceCmdString(actionCommand + " " + filteredValue);
            // The CmdStruct is reused, so clearing keeps replies from earlier runs out of this
            // one.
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
            return null;
        }
    }
    
    class TextFieldControlPoll implements DataPollEntry.DataPollEntryHandler {
        CmdStruct cmd = new CmdStruct();
        IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
        /**
         * Reflects only the latest poll; executeGUIUpdate writes the field only when it is true.
         */
        boolean lastCmdOkay = false;
        
        private String currentValue;

        @Override
        public void executePoll(DeviceCommandInterface deviceCommandInterface) {
            cmd.command = deviceConnection.makeDeviceCmdString(pollCommand);
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);
            lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd);
            if (lastCmdOkay) {            
                String response = cmd.response.get(0);
                // Unlike TextFieldControl, units are kept here; the raw line goes to
                // pollFilterMethod.
                currentValue = response;
            }
        }

        @Override
        public void executeGUIUpdate() {
            // Filtering runs here in the GUI update, not during the poll.
            if (lastCmdOkay && updateUI) {
                Object arglist[] = new Object[1];
                arglist[0] = currentValue;
                Object retObj = null;
				try {
					retObj = pollFilterMethod.invoke(methodObject, arglist);
				} catch (IllegalAccessException | IllegalArgumentException
						| InvocationTargetException e) {
					// On failure retObj stays null, so setText receives null.
					e.printStackTrace();
				}
				String filteredValue = (String)retObj;
                textField.setText(filteredValue);
            }
            // Completion is signalled whether or not the field was updated, including when
            // updateUI is false.
            guiUpdateComplete(guiUpdateCompleteProperty);
        }

        @Override
        public IntegerProperty getGUIUpdateCompleteProperty() {
            return guiUpdateCompleteProperty;
        }
    }
    
    /**
     * Setting this field's text sends nothing until focus is lost or forceUpdate is called.
     */
    public TextField getTextField() {
        return textField;
    }
}
