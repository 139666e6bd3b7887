package application.chartWindow.tabPanes.controls.tableview;

import javafx.beans.property.SimpleBooleanProperty;

/**
 * A table row holding a check box column; CheckBoxTableControlCell binds the check box to the
 * property returned here.
 */
public abstract class CheckboxTableRowEntry extends TableRowEntry {

	/**
	 * @return the property that the row's check box shows and sets
	 */
	public abstract SimpleBooleanProperty checkboxProperty();
}
