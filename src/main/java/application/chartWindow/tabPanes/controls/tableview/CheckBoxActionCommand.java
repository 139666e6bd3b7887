/*
 * Both converters return their input unchanged, so the cell's value goes into the commands as it
 * stands.
 */
package application.chartWindow.tabPanes.controls.tableview;

/**
 * Uses the same selected and unselected commands for every cell, ignoring row and column.
 */
class CheckBoxActionCommand implements ActionCommand {

	private final String selectedActionCommand;
	private final String unselectedActionCommand;

	public CheckBoxActionCommand(String selectedActionCommand, String unselectedActionCommand) {
		this.selectedActionCommand = selectedActionCommand;
		this.unselectedActionCommand = unselectedActionCommand;
	}

	@Override
	public String selectedActionCommand(int rowIndex, int colIndex) {
		// Every cell gets this same string, so row 2, column 4 and row 0, column 0 both receive
		// it.
		return selectedActionCommand;
	}

	@Override
	public String selectedToDeviceConverter(String value) {
		return value;
	}

	@Override
	public String unselectedActionCommand(int rowIndex, int colIndex) {
		return unselectedActionCommand;
	}

	@Override
	public String unselectedToDeviceConverter(String value) {
		return value;
	}
}
