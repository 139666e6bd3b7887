package application.chartWindow.tabPanes.controls.tableview;

/**
 * Supplies the device commands of a check box cell: one sent when a row's box is checked and one
 * when it is cleared.
 */
public interface ActionCommand {

	String selectedActionCommand(int rowIndex, int colIndex);

	/**
	 * Converts a value on its way to the device with the selected command.
	 */
	String selectedToDeviceConverter(String value);

	String unselectedActionCommand(int rowIndex, int colIndex);

	String unselectedToDeviceConverter(String value);
}
