package application.chartWindow.tabPanes.controls.tableview;

import commands.CmdStruct;

import deviceControl.DataPollEntry;
import deviceControl.DeviceCommandInterface;

import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ObservableList;
import javafx.event.EventType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.ChoiceBoxTableCell;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

import utils.DebugUtil;

/**
 * Table cell holding a choice box whose value is read from the device by a recurring poll and
 * written back when the user commits a new choice.
 */
public class ChoiceBoxTableControlCell<TableCellEntry> extends TableControlCell<TableCellEntry, String> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ChoiceBoxTableControlCell.class);
	
	/** The choiceBoxTableCell. */
	private ChoiceBoxTableCell<TableCellEntry, String> choiceBoxTableCell;

	private ObservableList<String> choiceList;
	
	private ChoiceBoxControlPoll poll;
	private DataPollEntry pollHandler;
	
	private ChoiceBoxControlAction action;
	private DataPollEntry actionHandler;
	private DataPollEntry responseHandler;
		
	public ChoiceBoxTableControlCell(VirtualDevice virtualDevice, PollActionCommand pollActionCommand, boolean isPollEnabled, boolean isActionEnabled, ObservableList<String> choiceList, String initialSelection) {				
		
        super(virtualDevice, pollActionCommand, isPollEnabled, isActionEnabled);
        this.choiceList = choiceList;
		// Raw constructor call, so the cell's generic type is unchecked here.
		choiceBoxTableCell = new ChoiceBoxTableCell(choiceList);
		choiceBoxTableCell.setItem(initialSelection);
				
		// Without a responding device, poll, action and handlers stay null, so a later commit in
		// handle() is not sent to the device.
		if(virtualDevice.isDeviceResponding()) {
			init();
		}
	}
	
	private void init()
	{
		poll = new ChoiceBoxControlPoll();
		pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());
		
		action = new ChoiceBoxControlAction(this);
		actionHandler = new DataPollEntry(action, false, null);
		// Shares the poll handler with the recurring entry but is queued once as an interactive
		// response to read the starting value from the device.
		responseHandler = new DataPollEntry(poll, false, null); //poll entry handler but used to execute initial response as interactive.
		
		deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);
		
		initialiseSelection();
	}
		
	private void initialiseSelection() {
		/* Get the current selected value from the device get response */
		deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
	}

	/**
	 * Gets the choiceBoxTableCell.
	 *
	 * @return the choiceBoxTableCell
	 */
	public ChoiceBoxTableCell<TableCellEntry, String> getChoiceBoxTableCell() {
		return choiceBoxTableCell;
	}
	
	/**
	 * Get the choice list.
	 *
	 * @return the choice list
	 */
	public ObservableList<String> getChoiceList() {
		return choiceList;
	}
		
	/* (non-Javadoc)
	 * @see javafx.event.EventHandler#handle(javafx.event.Event)
	 */
	@Override
	public void handle(TableColumn.CellEditEvent<TableCellEntry, String> event) {
		
		EventType<?> eventType = event.getEventType();
		
		// Event types are compared by name; any other event type is ignored.
		if (eventType.getName().equals("EDIT_START") || eventType.getName().equals("EDIT_CANCEL"))
		{
			/* Edit start or cancel, so ignore */
		} else if (eventType.getName().equals("EDIT_COMMIT"))
		{
			TableCellEntry cellEntry = event.getRowValue();
			TableRowEntry row = (TableRowEntry) cellEntry;
			// Stores the committed cell's position in the shared fields that the poll reads, so the
			// poll switches to this cell; the action below keeps its own copy.
			rowIndex = event.getTablePosition().getRow();
			colIndex = event.getTablePosition().getColumn();
			String newValue = event.getNewValue();		
			row.setValue(colIndex, newValue);			
			choiceBoxTableCell.setItem(newValue);	
			// The requested value is held in an AtomicReference because it is written here on the
			// JavaFX thread and read by the poll thread.
			if (action != null) {
				ChoiceBoxControlAction commitAction = new ChoiceBoxControlAction(this);
				commitAction.actionRowIndex = rowIndex;
				commitAction.actionColIndex = colIndex;
				commitAction.requestedValue.set(newValue);
				deviceConnection.getDeviceDataPoll().addAsInteractive(new DataPollEntry(commitAction, false, null));
			}
							
			if(tableViewControl.tableControlCallback != null) {
				tableViewControl.tableControlCallback.tableControlCallback(tableViewControl.getTableView(), row, rowIndex, colIndex);
			}
		}
	};

	/**
	 * The ChoiceBoxControlAction class responsible for action of choice selection.
	 */
	class ChoiceBoxControlAction implements DataPollEntry.DataPollEntryHandler
	{
		CmdStruct cmd = new CmdStruct();
		
		private ChoiceBoxTableControlCell<TableCellEntry> choiceBoxTableControlCell;
		
		public ChoiceBoxControlAction(ChoiceBoxTableControlCell<TableCellEntry> choiceBoxTableControlCell)
		{
			this.choiceBoxTableControlCell = choiceBoxTableControlCell;
		}
		
		protected AtomicReference<String> requestedValue = new AtomicReference<String>();
		
		volatile int actionRowIndex = -1;
		volatile int actionColIndex = -1;
		
		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
			
			if(isActionEnabled == false) return;
			
			// -1 means no cell has been committed yet, so no command can be built.
			if (actionRowIndex != -1 && actionColIndex != -1) {
								
				// The device command is the converted action command followed by a space and the
				// requested value, e.g. an action "x" with value "on" sends "x on".
				String actionCommand = pollActionCommand.toDeviceConverter(pollActionCommand.actionCommand(actionRowIndex, actionColIndex)) + " " + requestedValue.get();
				cmd.command = deviceConnection.makeDeviceCmdString(actionCommand);
				cmd.response.clear();
				deviceCommandInterface.executeCommand(cmd);

				// Logs the first response line, or an empty string when there is none.
				String msg = "command: " + cmd.command + ", response: " + (cmd.response.isEmpty() ? "" : cmd.response.get(0));
				DebugUtil.devDebugMsgln(msg);
				LOGGER.debug(msg);
			}
		}

		@Override
		public void executeGUIUpdate() {
			//not required for this type of poll
		}

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			// not required for this type of poll entry
			return null;
		}
	}
	
	/**
	 * The Class ChoiceBoxControlPoll responsible for poll of choiceBox selection.
	 */
	class ChoiceBoxControlPoll implements DataPollEntry.DataPollEntryHandler
	{
		CmdStruct cmd = new CmdStruct();
		
		IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
		boolean lastCmdOkay = false;
		
		private String currentSelection;

		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
			
			// With polling disabled nothing is read, but executeGUIUpdate still runs and signals
			// completion.
			if(isPollEnabled == false) return;
			
			if (rowIndex != -1 && colIndex != -1) {					
								
				cmd.command = deviceConnection.makeDeviceCmdString(pollActionCommand.pollCommand(rowIndex, colIndex));
				cmd.response.clear();
				deviceCommandInterface.executeCommand(cmd);
								
				// Assignment inside the condition: lastCmdOkay records whether this read
				// succeeded, and a failed read leaves the old currentSelection unused.
				if (lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd)) 
				{ 					
					String str = cmd.response.get(0);				
					
					currentSelection = pollActionCommand.fromDeviceConverter(str);
				} 

			}
		}

		@Override
		public void executeGUIUpdate() {
			if (lastCmdOkay) {
				// Device values are matched to list entries ignoring case, and the list's own
				// spelling is shown; e.g. "ON" from the device selects "On".
				String selectionLowercase = currentSelection.toLowerCase();
				ObservableList<String> values = choiceBoxTableCell.getItems();
				String selection = null;
				for (String value : values)
				{
					String valueLowercase = value.toLowerCase();
					if (valueLowercase.equals(selectionLowercase))
					{
						selection = value;
						break;
					}
				}

				// With no case-insensitive match the cell is cleared to null rather than keeping
				// the old value.
				choiceBoxTableCell.setItem(selection);
			
			}
		
			// Signalled even when the read failed, so the poll entry is not left waiting.
			guiUpdateComplete(guiUpdateCompleteProperty);
		}

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			// required for this type of poll entry to signal completion of GUI update
			return guiUpdateCompleteProperty;
		}		
	}	
}
