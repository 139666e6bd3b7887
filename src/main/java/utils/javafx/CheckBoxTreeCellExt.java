package utils.javafx;

import javafx.scene.control.cell.CheckBoxTreeCell;

/**
 * Check box cell of the record-enable tree, created by CheckBoxTreeCellFactoryExt.
 */
public class CheckBoxTreeCellExt extends CheckBoxTreeCell<String> {
}
