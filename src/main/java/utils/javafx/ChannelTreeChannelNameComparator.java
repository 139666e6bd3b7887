/*
 * Sorts JavaFX tree items by passing their string values to a channel-name comparator, which is
 * bound to one channel group and a list of channel tree items.
 */
package utils.javafx;

import java.util.Comparator;
import java.util.List;

import javafx.scene.control.TreeItem;

import utils.comparators.ChannelsTreeChannelNameComparator;

public final class ChannelTreeChannelNameComparator implements Comparator<TreeItem<String>> {
	
	private final ChannelsTreeChannelNameComparator channelsTreeChannelNameComparator;

	/**
	 * The group and item list are handed to the delegate once, and the delegate is never replaced.
	 */
	public ChannelTreeChannelNameComparator(String channelGroup, List<ChannelsTreeItem> channelsTreeItems) {
		channelsTreeChannelNameComparator = new ChannelsTreeChannelNameComparator(channelGroup, channelsTreeItems);
	}

	@Override
	public int compare(TreeItem<String> item1, TreeItem<String> item2) {
		return channelsTreeChannelNameComparator.compare(item1.getValue(), item2.getValue());
	}
}
