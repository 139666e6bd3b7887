package application.chartWindow.tabPanes.controls.tableview;

/**
 * Supplies the device commands of a polled table cell: the query that reads the cell's value, the
 * command that sets it, and the conversions of values coming from and going to the device.
 */
public interface PollActionCommand {

	/**
	 * @return the query for the cell, or null when there is nothing to poll
	 */
	String pollCommand(int rowIndex, int colIndex);

	/**
	 * @return the set command for the cell (the value is appended), or null when there is none
	 */
	String actionCommand(int rowIndex, int colIndex);

	/**
	 * Applied to a polled reply before it is shown in the cell.
	 */
	String fromDeviceConverter(String value);

	/**
	 * Applied to the user's value before it is appended to the action command.
	 */
	String toDeviceConverter(String value);
}
