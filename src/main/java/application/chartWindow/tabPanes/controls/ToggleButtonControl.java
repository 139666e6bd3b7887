package application.chartWindow.tabPanes.controls;

import commands.CmdStruct;

import deviceUI.DeviceConnection;

import deviceControl.DataPollEntry;
import deviceControl.DeviceCommandInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ToggleButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

import utils.DebugUtil;

/**
 * A specific type of DeviceControl for toggle buttons. This class
 * connects the toggle button to a command set.
 * 
 * In this case when the button is selected, the selected commands will be sent. When not selected the 
 * not-selected commands will be sent.
 */
public class ToggleButtonControl extends DeviceControl  {

	private static final Logger LOGGER =  LoggerFactory.getLogger(ToggleButtonControl.class);
	protected final DeviceConnection deviceConnection;
	protected ToggleButton toggleButton;	
	private List<String> selectedActionCommands;
	private List<String> notSelectedActionCommands;
	private boolean isEnabled = true;
	private BooleanProperty toggleStateOn = new SimpleBooleanProperty(false);
	private ButtonControlAction action;
	private DataPollEntry actionHandler;

	/**
	 * Constructs a new toggle button control and assigns the selected and not-selected commands for the specific
	 * virtualDevice.
	 * @param virtualDevice
	 * @param toggleButton the toggle button to control
	 * @param selectedActionCommand Command to be activated when the toggle is on
	 * @param notSelectedActionCommand Command to be activated when the toggle is off
	 */
	public ToggleButtonControl(VirtualDevice virtualDevice, ToggleButton toggleButton, String selectedActionCommand, String notSelectedActionCommand) {
		
		super(virtualDevice);
		this.deviceConnection = virtualDevice.getDeviceConnection();
		this.toggleButton = toggleButton;
		
		/*
		 * store <selectedActionCommands> and <notSelectedActionCommands> as a list of one element.
		 * This helps us to re-use the code below written for a list of several commands 
		 */
		selectedActionCommands = new ArrayList<String>(); 
		// The single-command form is wrapped in one-element lists so the listener has one code
		// path.
		selectedActionCommands.add(selectedActionCommand);
		notSelectedActionCommands = new ArrayList<String>(); 
		notSelectedActionCommands.add(notSelectedActionCommand);				

		// init() must run after the command lists are set, because the listener reads them.
		init();
	}
	
	/**
	 * Constructs a new toggle button control and assigns the selected and not-selected commands for the specific
	 * virtualDevice. Allows multiple commands to be assigned to selectedAction and notSelectedAction
	 * @param virtualDevice
	 * @param toggleButton the toggle button to control
	 * @param selectedActionCommands Commands to be activated when the toggle is on. 
	 * @param notSelectedActionCommands Commands to be activated when the toggle is off
	 */
	public ToggleButtonControl(VirtualDevice virtualDevice, ToggleButton toggleButton, 
			List<String> selectedActionCommands, List<String> notSelectedActionCommands) {
		super(virtualDevice);
		this.deviceConnection = virtualDevice.getDeviceConnection();
		this.toggleButton = toggleButton;
		this.selectedActionCommands = selectedActionCommands; 
		this.notSelectedActionCommands = notSelectedActionCommands; 
		
		init();
	}
	
	private void init() {				
		
		ToggleButtonControl thisControl = this;
		
		action= new ButtonControlAction(thisControl);     
		// Each queued command gets its own ButtonControlAction and DataPollEntry, so the value
		// in its requestedValue is not replaced by later commands.
		actionHandler = new DataPollEntry(action, false, null);
		
		toggleButton.selectedProperty().addListener(
				(ObservableValue<? extends Boolean> observable,
						Boolean oldValue, Boolean newValue) -> {					
					// Any change other than false to true, including true to false, sends the
					// not-selected commands.
					if (oldValue == false && newValue == true) {											
						
						for (String selectedActionCommand : selectedActionCommands) {
							// Each command is queued with its own requestedValue. The 200 ms sleep
							// below spaces the queued commands.
							ButtonControlAction commandAction = new ButtonControlAction(thisControl);
							commandAction.requestedValue.set(selectedActionCommand);
							deviceConnection.getDeviceDataPoll().addAsInteractive(new DataPollEntry(commandAction, false, null));
							// Keep track of this state change in device state map
							virtualDevice.getVirtualDeviceState().setDeviceStateProperty(thisControl, selectedActionCommand, Boolean.toString(newValue));
							try {
								// This sleep runs on the listener's thread, so with several
								// commands the caller blocks for 200 ms each.
								Thread.sleep(200);
							} catch (InterruptedException e) {								
							}
						}						
						// The state property is updated only after every command has been queued.
						toggleStateOn.set(Boolean.valueOf(true));
					} else {
						for (String notSelectedActionCommand : notSelectedActionCommands) {
							ButtonControlAction commandAction = new ButtonControlAction(thisControl);
							commandAction.requestedValue.set(notSelectedActionCommand);
							deviceConnection.getDeviceDataPoll().addAsInteractive(new DataPollEntry(commandAction, false, null));
							// Keep track of this state change in device state map
							virtualDevice.getVirtualDeviceState().setDeviceStateProperty(thisControl, notSelectedActionCommand, Boolean.toString(newValue));
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {								
							}
						}
						toggleStateOn.set(Boolean.valueOf(false));
					}
				});
	}
	
	public ToggleButton getToggleButton(){
		return toggleButton;
	}
	
	public BooleanProperty getToggleStateProperty() {
		return toggleStateOn;
	}
		
	/**
	 * The enabled check is made when the poll executes, not when it is queued. Commands queued
	 * before disabling are skipped.
	 */
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}	
	
	class ButtonControlAction implements DataPollEntry.DataPollEntryHandler {
		CmdStruct cmd = new CmdStruct();
		private ToggleButtonControl toggleButtonControl;
		protected AtomicReference<String> requestedValue = new AtomicReference<String>();
		

		public ButtonControlAction(ToggleButtonControl toggleButtonControl) {
			this.toggleButtonControl = toggleButtonControl;
		}

		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {

			// a disabled control sends no commands
			if(isEnabled == false) {				
				return;
			}

			// The command string is built at execution time from the latest requestedValue, not
			// the value present at queue time.
			cmd.command = deviceConnection.makeDeviceCmdString(requestedValue.get());
			cmd.response.clear();
			// execute the command requested
			deviceCommandInterface.executeCommand(cmd);
			
			// This reads response element 0 and assumes executeCommand filled at least one
			// response.
			String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response.get(0);
			DebugUtil.devDebugMsgln(msg);
			LOGGER.debug(msg);
		}

		@Override
		public void executeGUIUpdate() {
			// toggle buttons do not update the state.
		}

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			// toggle buttons do not update the state.
			return null;
		}	
	}
	
	
}
