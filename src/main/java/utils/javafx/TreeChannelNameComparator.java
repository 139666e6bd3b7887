/*
 * Sorts JavaFX tree items by passing their string values to a ChannelNameComparator. The ordering
 * and the fixture channel name list are read and changed through that same delegate.
 */
package utils.javafx;

import java.util.Comparator;
import java.util.List;

import javafx.scene.control.TreeItem;

import utils.comparators.ChannelNameComparator;
import utils.comparators.ChannelNameOrdering;

public class TreeChannelNameComparator implements Comparator<TreeItem<String>> {

	/**
	 * Final, so the setters and clear change this one delegate's state, and that state is used by
	 * later compare calls.
	 */
	private final ChannelNameComparator channelNameComparator;
	
	public TreeChannelNameComparator() {
		this.channelNameComparator = new ChannelNameComparator();
	}
	
	public TreeChannelNameComparator(ChannelNameOrdering ordering) {
		this.channelNameComparator = new ChannelNameComparator(ordering);
	}
	
	public ChannelNameOrdering getOrdering() {
		return channelNameComparator.getOrdering();
	}

	/**
	 * Changing the ordering while a sort is running can make that sort inconsistent, so set it
	 * before sorting.
	 */
	public void setOrdering(ChannelNameOrdering ordering) {
		this.channelNameComparator.setOrdering(ordering);
	}
	
	public List<String> getFixtureChannelsNameList() {
		return channelNameComparator.getFixtureChannelsNameList();
	}
	
	public void setFixtureChannelsNameList(List<String> fixtureChannelsNameList) {
		this.channelNameComparator.setFixtureChannelsNameList(fixtureChannelsNameList);
	}
	
	/** remove channels name lists */
	public void clear() { 
		this.channelNameComparator.clear();
	}


	@Override
	public int compare(TreeItem<String> item1, TreeItem<String> item2) {
		// Only the items' string values are compared; the items themselves and their children are
		// not looked at.
		return channelNameComparator.compare(item1.getValue(), item2.getValue());
	}
}
