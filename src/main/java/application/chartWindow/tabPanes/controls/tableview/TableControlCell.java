package application.chartWindow.tabPanes.controls.tableview;

import deviceUI.DeviceConnection;

import javafx.event.EventHandler;
import javafx.scene.control.TableColumn;

import device.virtualDevice.VirtualDevice;

/**
 * Base class for a table cell
 */
public abstract class TableControlCell<TableCellEntry, T> implements EventHandler<TableColumn.CellEditEvent<TableCellEntry, T>> {
    /**
     * Never null once constructed: both constructors reject a null device before any field is set.
     */
    protected VirtualDevice virtualDevice;
    protected DeviceConnection deviceConnection;
    /**
     * The constructors set at most one of pollActionCommand and actionCommand. The poll
     * constructor leaves actionCommand null and the action constructor leaves pollActionCommand
     * null, so subclasses must allow for null in either.
     */
    protected PollActionCommand pollActionCommand;
    protected ActionCommand actionCommand;
    /** Whether the polling is enable for this cell or not */
    protected boolean isPollEnabled;
    /** Whether the set action is enable for this cell or not */
    protected boolean isActionEnabled;
    /** The index of the row for the cell */
    protected int rowIndex = -1;
    /** The index of the column for the cell */
    protected int colIndex = -1;

    /**
     * Null until setTableViewControl is called; neither constructor sets it.
     */
    protected TableViewControl tableViewControl;

    /** <p> Creates a TableControlCell with set specific poll and action commands for the cell, this will create a
     * "multi-cell" one where the poll action can update a cell to be different to the value set </p>
     *
     * <p> Note: The DeviceConnection for the poller and the action will be the same for a single virtual device  </p>
     *
     * @param virtualDevice  The virtual device associated with the table
     * @param pollActionCommand  The command to run when poller is to capture and update the data in the cell
     * @param isPollEnabled  Starting state of whether polling is enabled for this cell or not
     * @param isActionEnabled  Whether the meant to set action is enable for this cell or not
     *
     *
     * @throws IllegalArgumentException  Throws if virtualDevice is null
     */
    public TableControlCell(VirtualDevice virtualDevice, PollActionCommand pollActionCommand, boolean isPollEnabled,
                            boolean isActionEnabled) throws IllegalArgumentException {

        // Checked first so that getDeviceConnection below is never called on null.
        if (virtualDevice == null) {
            throw new IllegalArgumentException("TableControlCell.TableControlCell(); virtualDevice cannot be null");
        }

        this.virtualDevice = virtualDevice;
        // The connection is read once here and kept, so the poller and the action of this cell use
        // the same connection object.
        deviceConnection = virtualDevice.getDeviceConnection();
        this.pollActionCommand = pollActionCommand;
        this.actionCommand = null;
        this.isPollEnabled = isPollEnabled;
        this.isActionEnabled = isActionEnabled;

    }

    /** <p> Creates a TableControlCell with a specific set action command for the cell, this will create a
     * "single-cell" one where a poll action does not update the cell </p> <p>
     *
     * Note: The DeviceConnection for the poller and the action will be the same for a single virtual device  </p>
     *
     * @param virtualDevice  The virtual device associated with the command
     * @param actionCommand  The command to run when the "Action" of the cell is triggered
     * @param isActionEnabled  Whether the meant to set action is enable for this cell or not
     *
     * @throws IllegalArgumentException  Throws if virtualDevice is null
     */
    public TableControlCell(VirtualDevice virtualDevice, ActionCommand actionCommand, boolean isActionEnabled) throws IllegalArgumentException {
        if (virtualDevice == null) {
            throw new IllegalArgumentException("TableControlCell.TableControlCell(); virtualDevice cannot be null");
        }

        this.virtualDevice = virtualDevice;
        deviceConnection = virtualDevice.getDeviceConnection();
        this.pollActionCommand = null;
        this.actionCommand = actionCommand;
        // Polling is always off for a single-cell instance, because there is no poll command to
        // run.
        this.isPollEnabled = false;
        this.isActionEnabled = isActionEnabled;

    }

    /** Sets the internal reference to the tableViewControl that this cell is being displayed in
     * @param tableViewControl  The tableViewControl containing the cell
     */
    public void setTableViewControl(TableViewControl tableViewControl){
        // No null check is made, and a later call replaces the earlier table.
        this.tableViewControl = tableViewControl;
    }
}
