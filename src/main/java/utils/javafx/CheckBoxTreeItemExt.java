package utils.javafx;

import javafx.scene.control.CheckBoxTreeItem;

/**
 * Check box tree item of the record-enable tree, drawn by CheckBoxTreeCellExt.
 */
public class CheckBoxTreeItemExt extends CheckBoxTreeItem<String> {

	/**
	 * Like any CheckBoxTreeItem, the item starts unchecked.
	 */
	public CheckBoxTreeItemExt(String value) {
		super(value);
	}
}
