/*
 * Orders the channel names of one group by their place under that group in a channels tree list;
 * listed names come first by position, and unlisted names come after, compared as text.
 */
package utils.comparators;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import utils.javafx.ChannelsTreeItem;

public final class ChannelsTreeChannelNameComparator
    implements Comparator<String> {

    private final List<String> groupChannels;


    public ChannelsTreeChannelNameComparator(
            final String channelGroup,
            final List<ChannelsTreeItem> channelsTreeItems) {

        groupChannels = new ArrayList<>();
        // True while the scan is inside the chosen group. Example: items [group A, channel x,
        // channel y, group B, channel z] with channelGroup "a" give [x, y].
        boolean copyToList = false;

        for (int i = 0; i < channelsTreeItems.size(); i++) {
            final ChannelsTreeItem channelsTreeItem = channelsTreeItems.get(i);

            if (channelsTreeItem.type.equalsIgnoreCase("group") && channelsTreeItem.name.equalsIgnoreCase(channelGroup)) {
                copyToList = true;
            } else {
                if (copyToList && channelsTreeItem.type.equalsIgnoreCase("channel")) {
                    groupChannels.add(channelsTreeItem.name);
                }

                // Any group item other than the chosen one ends copying; a later item naming the
                // chosen group again restarts it through the first branch.
                if (copyToList && channelsTreeItem.type.equalsIgnoreCase("group")) {
                    copyToList = false;
                }
            }
        }
    }


    @Override
    public int compare(final String s1, final String s2) {
        final int s1Index = listIndex(s1);
        final int s2Index = listIndex(s2);
        if (s1Index != -1 && s2Index != -1) {
            return Integer.compare(s1Index, s2Index);
        } else if (s1Index != -1) {
            return -1;
        } else if (s2Index != -1) {
            return 1;
        } else {
            return s1.compareTo(s2);
        }
    }


    /**
     * Case-sensitive match; -1 when the name is absent.
     */
    private int listIndex(final String s) {
        for (int i = 0; i < this.groupChannels.size(); i++) {
            final String channelName = this.groupChannels.get(i);
            if (channelName.equals(s)) {
                return i;
            }
        }
        return -1;
    }
}
