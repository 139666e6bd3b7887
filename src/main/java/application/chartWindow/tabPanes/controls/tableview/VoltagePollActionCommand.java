/*
 * Supplies fixed poll and action commands for voltage cells, ignoring row and column, strips unit
 * text from device replies and passes outgoing values through unchanged.
 */
package application.chartWindow.tabPanes.controls.tableview;

import com.elsano.qc.utils.ScalableUnits;

class VoltagePollActionCommand implements PollActionCommand
{
	private String pollCommand;
	private String actionCommand;
	
	public VoltagePollActionCommand(String pollCommand, String actionCommand)
	{
		this.pollCommand = pollCommand;
		this.actionCommand = actionCommand;
	}

	
	@Override
	public String pollCommand(int rowIndex, int colIndex)
	{
		return pollCommand;
	}
	
	@Override
	public String actionCommand(int rowIndex, int colIndex)
	{
		return actionCommand;
	}

	@Override
	public String fromDeviceConverter(String value)
	{
		// Unit suffixes are removed so the table shows only the number.
		String strFiltered = ScalableUnits.removeUnits(value);
		return strFiltered;
	}

	@Override
	public String toDeviceConverter(String value)
	{
		return value;
	}

}
