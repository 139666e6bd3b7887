/*
 * Shows one table column as check boxes bound to a boolean property per row, and turns each user
 * toggle into a device command. getCallback serves as the column's cell value factory: for each
 * row it returns that row's checkbox property and, the first time that row is seen, attaches a
 * change listener. On a toggle the listener finds the column index, writes the value into the row,
 * notifies the optional table callback and, when actions are enabled, queues a new
 * CheckBoxControlAction holding the selected or unselected command. The device data poll later
 * runs that action, which sends the command and logs the reply.
 */
package application.chartWindow.tabPanes.controls.tableview;

import commands.CmdStruct;

import deviceControl.DataPollEntry;
import deviceControl.DeviceCommandInterface;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

import utils.DebugUtil;

public class CheckBoxTableControlCell<TableCellEntry> extends TableControlCell<TableCellEntry, Boolean> {

	private static final Logger LOGGER = LoggerFactory.getLogger(CheckBoxTableControlCell.class);
	
	/** The checkBoxTableCell. */
	private TableCell<TableCellEntry, Boolean> checkBoxTableCell;

	/**
	 * Holds row hash codes, not rows; getCallback checks it so that repeated cell-value requests
	 * for the same row do not stack extra listeners on its property.
	 */
	Set<Integer> rowListenersAdded;
	CheckBoxControlAction action;
	DataPollEntry actionHandler;
		
	/**
	 * The Constructor.
	 *
	 * @param virtualDevice
	 *            the virtual device
	 * @param actionCommand
	 *            the action command
	 * @param isActionEnabled
	 *            whether selection changes are sent to the device
	 */
	public CheckBoxTableControlCell(VirtualDevice virtualDevice, ActionCommand actionCommand, boolean isActionEnabled) {				
		
        super(virtualDevice, actionCommand, isActionEnabled);
		
		checkBoxTableCell	  = createTableCell();
		
		init();
	}
	
	private void init()
	{
		rowListenersAdded = new HashSet<>();
		action = new CheckBoxControlAction(this);
		// Each check box change queues its own action and entry, so a queued command keeps the
		// value it was given.
		actionHandler = new DataPollEntry(action, false, null);
	}
	
	
	public TableCell<TableCellEntry, Boolean> createTableCell()
	{
		TableCell<TableCellEntry, Boolean> cell =
	            new CheckBoxTableCell<TableCellEntry, Boolean>();
		
		return cell;
	}
	
	
	
	public TableCell<TableCellEntry, Boolean>  getTableCell()
	{
		return checkBoxTableCell;
	}
	
	public CheckBoxTableCell<TableCellEntry, Boolean> getCheckBoxTableCell() {
		// The cast holds only while createTableCell returns a CheckBoxTableCell; any other cell
		// type would throw ClassCastException here.
		return (CheckBoxTableCell<TableCellEntry, Boolean>) checkBoxTableCell;
	}
	
	/**
	 * Gets the call back.
	 *
	 * @return the call back
	 */
	@SuppressWarnings("unused")
	public Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>> getCallback()
	{
		@SuppressWarnings("unchecked")
		Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>> cb = 

		new Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>>()
		{

			@Override
			public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<TableRowEntry, Boolean> param) {
				TableRowEntry row = param.getValue();
				// Every row in this column must be a CheckboxTableRowEntry, or this cast throws
				// ClassCastException.
				SimpleBooleanProperty checkboxProperty = ((CheckboxTableRowEntry) row).checkboxProperty();
				if (!rowListenersAdded.contains(row.hashCode()))
				{
					checkboxProperty.addListener(new ChangeListener<Boolean>() {						
						@Override
						public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
							TableColumn<TableRowEntry, Boolean> col = param.getTableColumn();
							String collName = col.getText();
							final TableView<TableRowEntry> table = param.getTableView();
	
							// rowIndex and colIndex are fields shared by the whole column; the
							// command below is built from them before its action is queued.
							rowIndex = row.getRowIndex();
							// Matches columns by header text and keeps the first match, so with
							// two columns titled "Enable" at positions 1 and 3, a toggle in column
							// 3 still gives colIndex 1; with no match, colIndex keeps its earlier
							// value.
							ObservableList<TableColumn<TableRowEntry, ?>> tableCols = table.getColumns();
							for (int i = 0; i < tableCols.size(); i++) {
								TableColumn<TableRowEntry, ?> tableCol = tableCols.get(i);
								String tableColName = tableCol.getText();
								if (tableColName.equals(collName)) {
									colIndex = i;
									break;
								}
							}

							Boolean newSelection = newValue;
													
							/* Update the other node(s) with the new value */
							row.setValue(colIndex, newSelection );
							
							if(tableViewControl.tableControlCallback != null) {
								tableViewControl.tableControlCallback.tableControlCallback(table, row, rowIndex, colIndex);
							}
							
							if(isActionEnabled) {								
								CheckBoxControlAction changeAction = new CheckBoxControlAction(CheckBoxTableControlCell.this);
								// A true value takes the selected command pair and a false value
								// the unselected pair, each built for the current rowIndex and
								// colIndex and passed through its device converter.
								if(newValue == true) {
									String command = actionCommand.selectedToDeviceConverter(actionCommand.selectedActionCommand(rowIndex, colIndex));
									changeAction.command.set(command);								
								} else {
									String command = actionCommand.unselectedToDeviceConverter(actionCommand.unselectedActionCommand(rowIndex, colIndex));
									changeAction.command.set(command);
								}
								
								// Nothing is sent here; the command goes to the device only when
								// the data poll runs this entry's executePoll.
								deviceConnection.getDeviceDataPoll().addAsInteractive(new DataPollEntry(changeAction, false, null));
							}
						}
					});
					
					// Recorded only after the listener is attached, so the next request for this
					// row skips straight to returning its property.
					rowListenersAdded.add(row.hashCode());
				}
							
				// Returns the same property the listener watches, so a toggle in the check box
				// cell changes it and fires that listener.
				return (ObservableValue<Boolean>) checkboxProperty;
			}
		};
		return cb;
	}

	
	/**
	 * Device commands come from the property listener in getCallback, not from edit events, so
	 * this handler ignores them.
	 */
	@Override
	public void handle(TableColumn.CellEditEvent<TableCellEntry, Boolean> arg0) {
	};

	/**
	 * Poll entry handler that sends one prepared command string; it has no GUI step.
	 */
	class CheckBoxControlAction implements DataPollEntry.DataPollEntryHandler
	{
		CmdStruct cmd = new CmdStruct();
		
		private CheckBoxTableControlCell<TableCellEntry> checkBoxTableControlCell;
		
		public CheckBoxControlAction(CheckBoxTableControlCell<TableCellEntry> checkBoxTableControlCell)
		{
			this.checkBoxTableControlCell = checkBoxTableControlCell;
		}
		
		/**
		 * Filled by the listener before the entry is queued; while it holds null, executePoll
		 * sends nothing.
		 */
		protected AtomicReference<String> command = new AtomicReference<String>();
		
		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
			
			// The flag is read again when the poll runs, not only when the entry is queued.
			if(isActionEnabled == false) return;
			
			if (command != null && command.get() != null) {
				
				String actionCommand = command.get();				

				cmd.command = deviceConnection.makeDeviceCmdString(actionCommand);
				// Clears any earlier reply so the logged line belongs to this command.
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

		/**
		 * Returns null because this entry has no GUI step whose completion must be signalled.
		 */
		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			// not required for this type of poll entry
			return null;
		}
	}


}
