package application.chartWindow.tabPanes.controls.tableview;

import javafx.scene.control.TableView;

/**
 * Told by the table cells when the user has changed the value of a cell.
 */
public interface TableControlCallback {

	/**
	 * rowIndex and colIndex locate the changed cell, and row is that row's entry.
	 */
	void tableControlCallback(TableView<?> tableView, TableRowEntry row, int rowIndex, int colIndex);
}
