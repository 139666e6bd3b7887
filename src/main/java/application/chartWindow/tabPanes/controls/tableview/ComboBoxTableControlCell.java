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
import javafx.scene.control.cell.ComboBoxTableCell;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

import utils.DebugUtil;

/**
 * Table cell holding a combo box whose value is polled from the device and written back, then
 * re-read, after each committed edit.
 */
public class ComboBoxTableControlCell<TableCellEntry> extends TableControlCell<TableCellEntry, String> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ComboBoxTableControlCell.class);
	
	/** The comboBoxTableCell. */
	private ComboBoxTableCell<TableCellEntry, String> comboBoxTableCell;

	private ObservableList<String> choiceList;
	
	private ComboBoxControlPoll poll;
	private DataPollEntry pollHandler;
	
	private ComboBoxControlAction action;
	private DataPollEntry actionHandler;
	private DataPollEntry responseHandler;
		
	/**
	 * The Constructor.
	 *
	 * @param virtualDevice
	 *            the virtual device
	 * @param pollActionCommand
	 *            the poll and action command
	 * @param isPollEnabled
	 *            whether the device value is polled
	 * @param isActionEnabled
	 *            whether selection changes are sent to the device
	 * @param choiceList
	 *            the choice list
	 */
	public ComboBoxTableControlCell(VirtualDevice virtualDevice, PollActionCommand pollActionCommand, boolean isPollEnabled, boolean isActionEnabled, ObservableList<String> choiceList) {				
		
        super(virtualDevice, pollActionCommand, isPollEnabled, isActionEnabled);
        this.choiceList = choiceList;
		// Constructed with choiceList as its items, so the poll's match in executeGUIUpdate
		// searches the choices.
		comboBoxTableCell = new ComboBoxTableCell<TableCellEntry, String>(choiceList);
		
		init();
	}
	
	private void init()
	{
		poll = new ComboBoxControlPoll();		
		pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());
		
		action = new ComboBoxControlAction(this);
		actionHandler = new DataPollEntry(action, false, null);
		// Shares the poll handler but is queued once after each commit to read back the value the
		// device accepted.
		responseHandler = new DataPollEntry(poll, false, null); //poll entry handler but used to execute a response as interactive.
		
		deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);
	}

	
	/**
	 * Gets the comboBoxTableCell.
	 *
	 * @return the comboBoxTableCell
	 */
	public ComboBoxTableCell<TableCellEntry, String> getComboBoxTableCell() {
		return comboBoxTableCell;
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
		
		if (eventType.getName().equals("EDIT_START") || eventType.getName().equals("EDIT_CANCEL"))
		{
			/* Edit start or cancel, so ignore */
		} else if (eventType.getName().equals("EDIT_COMMIT"))
		{
			TableCellEntry cellEntry = event.getRowValue();
			TableRowEntry row = (TableRowEntry) cellEntry;
			// Shared position fields, so the recurring poll follows the last committed cell.
			rowIndex = event.getTablePosition().getRow();
			colIndex = event.getTablePosition().getColumn();
			String newValue = event.getNewValue();		
			row.setValue(colIndex, newValue);			
			comboBoxTableCell.setItem(newValue);	
			// Sends the item just written to the cell, which is the committed newValue.
			ComboBoxControlAction commitAction = new ComboBoxControlAction(this);
			commitAction.actionRowIndex = rowIndex;
			commitAction.actionColIndex = colIndex;
			commitAction.requestedValue.set(comboBoxTableCell.getItem());
			deviceConnection.getDeviceDataPoll().addAsInteractive(new DataPollEntry(commitAction, false, null));
			// Queued after the action so the read-back reflects the value just sent.
			deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
		}
	};

	/**
	 * The ComboBoxControlAction class responsible for action of combo selection.
	 */
	class ComboBoxControlAction implements DataPollEntry.DataPollEntryHandler
	{
		CmdStruct cmd = new CmdStruct();
		
		private ComboBoxTableControlCell<TableCellEntry> comboBoxTableControlCell;
		
		public ComboBoxControlAction(ComboBoxTableControlCell<TableCellEntry> comboBoxTableControlCell)
		{
			this.comboBoxTableControlCell = comboBoxTableControlCell;
		}
		
		protected AtomicReference<String> requestedValue = new AtomicReference<String>();
		
		volatile int actionRowIndex = -1;
		volatile int actionColIndex = -1;
		
		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
			
			if(isActionEnabled == false) return;
			
			// -1 means no cell has been committed yet.
			if (actionRowIndex != -1 && actionColIndex != -1) {
												
				// The converted action command and the value are joined by one space, e.g. "x" and
				// "on" give "x on".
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
	 * The Class ComboBoxControlPoll.
	 */
	class ComboBoxControlPoll implements DataPollEntry.DataPollEntryHandler
	{
		CmdStruct cmd = new CmdStruct();
		
		IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty();
		boolean lastCmdOkay = false;
		
		private String currentSelection;

		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
			
			if(isPollEnabled == false) return;
			
			if (rowIndex != -1 && colIndex != -1) {					
								
				cmd.command = deviceConnection.makeDeviceCmdString(pollActionCommand.pollCommand(rowIndex, colIndex));
				cmd.response.clear();
				deviceCommandInterface.executeCommand(cmd);
								
				// Assignment inside the condition records whether this read succeeded; on failure
				// currentSelection is left unchanged and not shown.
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
				// Matching ignores case and shows the list's own spelling; no match clears the
				// cell to null.
				String selectionLowercase = currentSelection.toLowerCase();
				ObservableList<String> values = comboBoxTableCell.getItems();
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

				comboBoxTableCell.setItem(selection);
			
			}
		
			// Signalled on every GUI update, successful or not, so the poll entry can finish.
			guiUpdateComplete(guiUpdateCompleteProperty);
		}

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			// required for this type of poll entry to signal completion of GUI update
			return guiUpdateCompleteProperty;
		}		
	}	
}
