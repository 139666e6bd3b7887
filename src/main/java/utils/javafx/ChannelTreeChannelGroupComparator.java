/*
 * Sorts JavaFX tree items by passing their string values to a channel-group comparator built from
 * a list of channel tree items.
 */
package utils.javafx;

import java.util.Comparator;
import java.util.List;

import javafx.scene.control.TreeItem;

import utils.comparators.ChannelsTreeChannelGroupComparator;

public final class ChannelTreeChannelGroupComparator implements Comparator<TreeItem<String>> {

	private ChannelsTreeChannelGroupComparator channelsTreeChannelGroupComparator;

	public ChannelTreeChannelGroupComparator(List<ChannelsTreeItem> channelsTreeItems) { 
		channelsTreeChannelGroupComparator = new ChannelsTreeChannelGroupComparator(channelsTreeItems);
	}


	@Override
	public int compare(TreeItem<String> item1, TreeItem<String> item2) {
		// Only the items' string values are compared, so two nodes holding equal strings sort the
		// same whatever their children.
		return channelsTreeChannelGroupComparator.compare(item1.getValue(), item2.getValue());
	}
}
