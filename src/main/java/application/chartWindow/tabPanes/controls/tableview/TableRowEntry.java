package application.chartWindow.tabPanes.controls.tableview;

import java.util.List;

/**
 * One row of a TableViewControl. The cells address a row's values by column index, in the order of
 * the table's columns.
 */
public abstract class TableRowEntry {

	/**
	 * @return the index of this row in its table
	 */
	public abstract int getRowIndex();

	/**
	 * Sets the value of one column of this row.
	 *
	 * @param colIndex the column index
	 * @param newValue the new value (a String, or a Boolean for a checkbox column)
	 */
	public abstract void setValue(int colIndex, Object newValue);

	/**
	 * @return the values of this row as text, one per column, in column order
	 */
	public abstract List<String> getRowValues();
}
