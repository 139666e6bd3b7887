package application.chartWindow.tabPanes.controls.tableview;

/**
 * Placeholder for cells that neither poll nor act: empty commands and values passed through.
 */
class DoNothingPollActionCommand implements PollActionCommand {

	@Override
	public String pollCommand(int rowIndex, int colIndex) {
		// Empty commands for every cell. Both converters return the value unchanged.
		return "";
	}

	@Override
	public String actionCommand(int rowIndex, int colIndex) {
		return "";
	}

	@Override
	public String fromDeviceConverter(String value) {
		return value;
	}

	@Override
	public String toDeviceConverter(String value) {
		return value;
	}
}
