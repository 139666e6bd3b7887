/*
 * Sorts JavaFX tree items by passing their string values to a GroupNameComparator, which can be
 * cleared.
 */
package utils.javafx;

import java.util.Comparator;

import javafx.scene.control.TreeItem;

import utils.comparators.GroupNameComparator;

public class TreeGroupNameComparator implements Comparator<TreeItem<String>> {
	/**
	 * One delegate per instance; clear() resets it in place and keeps the same object.
	 */
	private GroupNameComparator groupNameComparator = new GroupNameComparator();

	/** remove all channel group name ordering */
	public void clear() { 
		groupNameComparator.clear();
	}


	@Override
	public int compare(TreeItem<String> item1, TreeItem<String> item2) {
		return groupNameComparator.compare(item1.getValue(), item2.getValue());
	}
}
