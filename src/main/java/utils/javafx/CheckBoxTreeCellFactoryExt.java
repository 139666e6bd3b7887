package utils.javafx;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.util.Callback;

/**
 * Cell factory creating a CheckBoxTreeCellExt for each tree cell.
 */
public final class CheckBoxTreeCellFactoryExt implements Callback<TreeView<String>, TreeCell<String>> {
	
	/**
	 * A new cell is returned on every call, as the tree view expects from a cell factory.
	 */
	@Override
	public TreeCell<String> call(TreeView<String> tv) {
		return new CheckBoxTreeCellExt();
	}
}
