/*
 * Turns a JavaFX button press into a sequence of device commands. On each press, the handler set
 * up by init walks the current command list. It wraps each string in a fresh ButtonControlAction
 * inside a DataPollEntry and queues it as interactive on the connection's data poll. The poll
 * later calls executePoll, which builds the device string, runs it and records whether the
 * two-line response was OK. setActionCommands swaps the list, and the next press reads whichever
 * list is current.
 */
package application.chartWindow.tabPanes.controls;

import commands.CmdStruct;
import commands.CmdStructUtilities;

import deviceUI.DeviceConnection;

import deviceControl.DataPollEntry;
import deviceControl.DeviceCommandInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.IntegerProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

import utils.DebugUtil;

public class ButtonControl extends DeviceControl {

	private static final Logger LOGGER = LoggerFactory.getLogger(ButtonControl.class);
	
	protected final DeviceConnection deviceConnection;
	
	private Button button;
	
	private List<String> actionCommands; 
	
	private ButtonControlAction action;
	
	private DataPollEntry actionHandler;
	
	/**
	 * Wraps the single command in a new one-element list, so a press queues exactly one command.
	 */
	public ButtonControl(VirtualDevice virtualDevice, Button button, String actionCommand) {
		super(virtualDevice);
		this.virtualDevice = virtualDevice;
		this.deviceConnection = virtualDevice.getDeviceConnection();
		this.button = button;
		actionCommands = new ArrayList<String>();
		actionCommands.add(actionCommand);
		init();
	}
	
	/**
	 * Stores the caller's list reference itself, so entries the caller adds or removes later are
	 * sent on later presses.
	 */
	public ButtonControl(VirtualDevice virtualDevice, Button button, List<String> actionCommands) {
		super(virtualDevice);
		this.deviceConnection = virtualDevice.getDeviceConnection();
		
		this.button = button;
		
		this.actionCommands = actionCommands;
		init();
	}
	
	public void setActionCommands(List<String> actionCommands) {
		this.actionCommands = actionCommands;
	}
	
	private void init() {
		action = new ButtonControlAction(this);
		actionHandler = new DataPollEntry(action, false, null);
		
		button.addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				
				// An empty list makes a press queue nothing; each entry, duplicates included, is
				// queued once per press in list order.
				for (String actionCommand : actionCommands) {
					// Each command gets its own action and poll entry, so a queued command keeps
					// its value until the poll runs it.
					ButtonControlAction commandAction = new ButtonControlAction(ButtonControl.this);
					commandAction.requestedValue.set(actionCommand);
					
					deviceConnection.getDeviceDataPoll().addAsInteractive(new DataPollEntry(commandAction, false, null));
					
					try {
						// The 200 ms pause runs on the thread firing the event and spaces out
						// the queued commands. Three commands hold the handler for about 600 ms.
						Thread.sleep(200);
					} catch (InterruptedException e) {}
				}
				
			}

		});
	}
	
	class ButtonControlAction implements DataPollEntry.DataPollEntryHandler {
		
		private CmdStruct cmd = new CmdStruct(); 
		
		protected AtomicReference<String> requestedValue;
		
		private boolean lastCmdOkay; 

		private ButtonControl buttonControl;
		
		public ButtonControlAction(ButtonControl buttonControl) {
			this.requestedValue = new AtomicReference<String>();
			this.buttonControl = buttonControl;
		}
		
		@Override
		public void executePoll(final DeviceCommandInterface deviceCommandInterface) {
			
			// requestedValue holds the raw command text; the connection turns it into the string
			// actually sent.
			cmd.command = deviceConnection.makeDeviceCmdString(requestedValue.get());
			// cmd is a field, so the response is cleared first to keep lines from an earlier run
			// of this action from being read as this one's.
			cmd.response.clear();
			deviceCommandInterface.executeCommand(cmd);
			
			// Process Response
			if (CmdStructUtilities.isTwoLineResponseOK(cmd)) {
				lastCmdOkay = true;
			} else {
				lastCmdOkay = false;
			}

			// Only the first response line is logged, and an empty response logs nothing.
			if (!cmd.response.isEmpty()) {
				String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response.get(0);
				
				DebugUtil.devDebugMsgln(msg);
				LOGGER.debug(msg);
			}
		}

		@Override
		public void executeGUIUpdate() {}

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			// Not used by buttons
			return null;
		}
	}
}
