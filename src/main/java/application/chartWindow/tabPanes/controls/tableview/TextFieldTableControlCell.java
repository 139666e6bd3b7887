/*
 * Binds one editable text column of a JavaFX table to a device setting: committing an edit writes
 * the value into the row, optionally validates it, and queues a command that sends it to the
 * device, while a poll handler reads the setting back into the row and the cell. Both handlers do
 * their device work in executePoll on the device data poll thread and touch the cell only in
 * executeGUIUpdate. They read the row and column indices last stored by handle, so polling stays
 * idle until the first commit. All device traffic depends on init having run in the constructor.
 */
package application.chartWindow.tabPanes.controls.tableview;

import commands.CmdStruct;

import application.chartWindow.tabPanes.validators.TextFieldValidator;

import deviceControl.DataPollEntry;
import deviceControl.DeviceCommandInterface;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ObservableList;
import javafx.event.EventType;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.TextFieldTableCell;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

import utils.DebugUtil;

public class TextFieldTableControlCell<TableCellEntry> extends TableControlCell<TableCellEntry, String>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(TextFieldTableControlCell.class);
	/**
	 * Null means edits are kept exactly as typed, with no validation and no fallback value.
	 */
	private TextFieldValidator textfieldValidator;

	private TableCell<TableCellEntry, String> textFieldTableCell;

	/**
	 * Created only by init; the same poll object is registered for repeated polling and also
	 * reused as the read-back after each commit.
	 */
	private TextFieldControlPoll poll;
	private DataPollEntry pollHandler;
	/**
	 * Used below only as a flag: null means init never ran, so commits change the table but send
	 * nothing.
	 */
	private TextFieldControlAction action;
	private DataPollEntry actionHandler;
	private DataPollEntry responseHandler;

	public TextFieldTableControlCell(VirtualDevice virtualDevice, PollActionCommand pollActionCommand, boolean isPollEnabled,
									 boolean isActionEnabled, TextFieldValidator textfieldValidator)
	{
		super(virtualDevice, pollActionCommand, isPollEnabled, isActionEnabled);
		this.textfieldValidator = textfieldValidator;
		textFieldTableCell = createTableCell();

		// Poll and action handlers exist only when the device answered at construction; otherwise
		// handle sends nothing to the device.
		if (virtualDevice.isDeviceResponding())
			init();
	}
	
	private void init()
	{
		poll = new TextFieldControlPoll(this);
		pollHandler = new DataPollEntry(poll, false, deviceConnection.getDeviceDataPoll());
		action = new TextFieldControlAction(this);
		actionHandler = new DataPollEntry(action, false, null);
		responseHandler = new DataPollEntry(poll, false, null);
		// Only the poll is registered for repeated polling; writes are queued one per commit in
		// handle.
		deviceConnection.getDeviceDataPoll().addAsDataPoll(pollHandler);
	}
	
	public TableCell<TableCellEntry, String> createTableCell()
	{
		return new TextFieldTableCell<TableCellEntry,String>();
	}

	public TableCell<TableCellEntry, String> getTableCell()
	{
		return textFieldTableCell;
	}
	
	public TextFieldTableCell<TableCellEntry, String> getTextFieldTableCell()
	{
		// The cast assumes createTableCell produced a TextFieldTableCell; an override returning
		// another cell type makes this throw ClassCastException.
		return (TextFieldTableCell<TableCellEntry, String>) textFieldTableCell;
	}
	
	@Override
	public void handle(TableColumn.CellEditEvent<TableCellEntry, String> event)
	{
		EventType<?> et = event.getEventType();
		// Only the commit event is acted on, matched by event type name; start and cancel events
		// pass through untouched.
		if (et.getName().equals("EDIT_COMMIT"))
		{
			//Modify TableRowEntry
			TableCellEntry cellEntry = event.getRowValue();
			TableRowEntry row = (TableRowEntry) cellEntry;

			List<String> rowValues = row.getRowValues();

			// Stored indices are shared with the poll handler, which does nothing while either is
			// still -1; the action below keeps its own copy.
			rowIndex = event.getTablePosition().getRow();
			colIndex = event.getTablePosition().getColumn();
			String newValue = event.getNewValue();
			row.setValue(colIndex, newValue);

			//Modify TableCell
			textFieldTableCell.setText(newValue);
			
			//Notify Listener
			if (tableViewControl.tableControlCallback != null)
			{
				// The listener runs before validation, so it sees the raw input; a rejected entry
				// is rolled back or replaced only after this call.
				tableViewControl.tableControlCallback.tableControlCallback(event.getTableView(), row, rowIndex, colIndex);
			}

			//No Validation = no processing of new value
			if (textfieldValidator != null)
			{
				//Validate new value
				String validatedValue = textfieldValidator.validateUserInput(newValue, rowValues);
				// Only a null result changes anything; any non-null result leaves the typed value
				// in the row and the cell.
				if (validatedValue == null)
				{
					//Without a default value, fall back to the old value
					String defaultValue =  textfieldValidator.defaultValue();
					String defaultValueText =  textfieldValidator.defaultValueText();
					// Both default strings are needed; if either is null the old value is
					// restored, the table is redrawn, and nothing is sent to the device.
					if (defaultValue == null || defaultValueText == null)
					{
						String errorValue = event.getOldValue();
						row.setValue(colIndex, errorValue);
						textFieldTableCell.setText(errorValue);
						tableViewControl.refreshTable();
						return;
					}

					// The row keeps defaultValueText while the cell shows defaultValue, and the
					// cell text is what the commit below sends, so the device receives
					// defaultValue.
					row.setValue(colIndex, defaultValueText);
					textFieldTableCell.setText(defaultValue);
				}
			}
			
			if (action == null)
			{
				return;
			}

			//Set the value atomically for the DataPoll thread to take
			TextFieldControlAction commitAction = new TextFieldControlAction(this);
			commitAction.actionRowIndex = rowIndex;
			commitAction.actionColIndex = colIndex;
			commitAction.requestedValue.set(textFieldTableCell.getText());
			deviceConnection.getDeviceDataPoll().addAsInteractive(new DataPollEntry(commitAction, false, null));
			// The poll handler is queued as the response to the write, so the setting is read back
			// through executePoll.
			deviceConnection.getDeviceDataPoll().addAsInteractiveResponse(responseHandler);
		}
	}

	/**
	 * Reads the setting at the stored row and column; cmd, lastCmdOkay and currentValue carry the
	 * result from executePoll on the poll thread to executeGUIUpdate.
	 */
	class TextFieldControlPoll implements DataPollEntry.DataPollEntryHandler
	{
		CmdStruct cmd = new CmdStruct();
		IntegerProperty guiUpdateCompleteProperty = new SimpleIntegerProperty(); 	//Auto init to zero
		boolean lastCmdOkay = false;
		private String currentValue;

		private TextFieldTableControlCell<TableCellEntry>  textFieldTableControlCell;

		public TextFieldControlPoll(TextFieldTableControlCell<TableCellEntry> textFieldTableControlCell) {
			this.textFieldTableControlCell = textFieldTableControlCell;
		}

		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface)
		{
			if (isPollEnabled == false)
				return;

			if (rowIndex == -1 || colIndex == -1)
			{
				//One cannot poll until the first action takes place as no rowIndex and colIndex are defined
				return;
			}

			String pollCommand = pollActionCommand.pollCommand(rowIndex, colIndex);
			// A null command means the PollActionCommand has nothing to read for this cell.
			if (pollCommand == null)
			{
				return;
			}

			cmd.command = deviceConnection.makeDeviceCmdString(pollCommand);
			// The CmdStruct is reused on every poll, so the previous response must be cleared
			// before sending.
			cmd.response.clear();
			deviceCommandInterface.executeCommand(cmd);

			lastCmdOkay = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd);
			if (lastCmdOkay)
			{
				String response = cmd.response.get(0);
				currentValue = pollActionCommand.fromDeviceConverter(response);
				// Only a converted value of exactly 0 is shown as OFF; for example 0 becomes OFF,
				// but 0.0 stays as it is.
				if (currentValue.equals("0")) {
					currentValue = "OFF";
				}
				ObservableList<TableRowEntry>rowEntries = textFieldTableControlCell.tableViewControl.getTableView().getItems();
				// The row entry is updated here on the poll thread; the cell text waits for
				// executeGUIUpdate.
				TableRowEntry rowEntry = rowEntries.get(rowIndex);
				rowEntry.setValue(colIndex,currentValue);
			}
		}

		@Override
		public void executeGUIUpdate()
		{
			if (lastCmdOkay)
			{
				// A failed command leaves the cell unchanged, but completion is signalled either
				// way.
				textFieldTableCell.setText(currentValue);
			}

			guiUpdateComplete(guiUpdateCompleteProperty);
		}
		
		@Override
		public IntegerProperty getGUIUpdateCompleteProperty()
		{
			return guiUpdateCompleteProperty;

		}
	}
	
	/**
	 * Sends one requested value for one cell; handle sets the indices and the value before queuing
	 * it.
	 */
	class TextFieldControlAction implements DataPollEntry.DataPollEntryHandler
	{
		CmdStruct cmd = new CmdStruct();
		private TextFieldTableControlCell<TableCellEntry>  textFieldTableControlCell;

		/**
		 * Written on the FX thread in handle and read on the poll thread in executePoll.
		 */
		protected AtomicReference<String> requestedValue = new AtomicReference<String>();

		/**
		 * Stays -1 until handle assigns it; executePoll sends nothing while either index is still
		 * -1.
		 */
		volatile int actionRowIndex = -1;
		volatile int actionColIndex = -1;

		public TextFieldControlAction(TextFieldTableControlCell<TableCellEntry> textFieldTableControlCell) {

			this.textFieldTableControlCell = textFieldTableControlCell;
		}
		
		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface)
		{
			if (isActionEnabled == false)
				return;
		
			if (actionRowIndex == -1 || actionColIndex == -1)
			{
				//One cannot action until the first action takes place as no rowIndex and colIndex are defined
				return;
			}
		
			String command = pollActionCommand.actionCommand(actionRowIndex, actionColIndex);
			if (command == null)
			{
				return;
			}
		
			//Convert
			String actionCommand = pollActionCommand.toDeviceConverter(command) + " " + requestedValue.get();
			
			//Carry out action
			cmd.command = deviceConnection.makeDeviceCmdString(actionCommand);
			cmd.response.clear();
			deviceCommandInterface.executeCommand(cmd);

			// The response is only logged; it is neither checked for success nor written back to
			// the table here.
			if(cmd.response != null && !cmd.response.isEmpty()){
				final String msg = "Cmd: " + cmd.command + ", Res: " + cmd.response.get(0);
				DebugUtil.devDebugMsgln(msg);
				LOGGER.debug(msg);
			}
		}
		
		@Override
		public void executeGUIUpdate()
		{
			// Redraws the whole table after the write rather than setting a single cell.
			tableViewControl.refreshTable();
		}
		
		@Override
		public IntegerProperty getGUIUpdateCompleteProperty()
		{
			//We have not used this flag
			return null;
		}
	}

}
