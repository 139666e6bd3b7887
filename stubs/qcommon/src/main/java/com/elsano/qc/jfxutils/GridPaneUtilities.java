// Replaces a class of the maker's library (GridPane helpers); written from its callers in the project.
package com.elsano.qc.jfxutils;

import javafx.scene.Node;
import javafx.scene.layout.GridPane;

/**
 * Helpers for reading the cells of a GridPane.
 */
public final class GridPaneUtilities {

	private GridPaneUtilities() {
	}

	/**
	 * The first child placed at the row and column (a child with no index counts as row/column 0).
	 *
	 * @return the node, or null when the cell is empty
	 */
	public static Node nodeAtRowColumn(GridPane gridPane, int row, int column) {
		for (Node node : gridPane.getChildren()) {
			Integer r = GridPane.getRowIndex(node);
			Integer c = GridPane.getColumnIndex(node);
			if ((r == null ? 0 : r) == row && (c == null ? 0 : c) == column) {
				return node;
			}
		}
		return null;
	}
}
