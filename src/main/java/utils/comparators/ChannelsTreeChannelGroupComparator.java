/*
 * Orders group names by where their "group" items sit in a channels tree list, which is read once
 * in the constructor. Two listed names compare by list position; if either name is unlisted, both
 * fall back to String.compareTo.
 */
package utils.comparators;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import utils.javafx.ChannelsTreeItem;

public final class ChannelsTreeChannelGroupComparator implements
    Comparator<String> {

    private List<String> groups;

    public ChannelsTreeChannelGroupComparator(
            final List<ChannelsTreeItem> channelsTreeItems) {
        this.groups = new ArrayList<>();
        for (int i = 0; i < channelsTreeItems.size(); i++) {
            final ChannelsTreeItem channelsTreeItem = channelsTreeItems.get(i);
            // Item type matches ignoring case, but listIndex matches names exactly, so "Voltage"
            // won't find a group stored as "voltage".
            if (channelsTreeItem.type.equalsIgnoreCase("group")) {
                this.groups.add(channelsTreeItem.name);
            }
        }
    }

    @Override
    public int compare(final String s1, final String s2) {
        final int s1Index = listIndex(s1);
        final int s2Index = listIndex(s2);
        if (s1Index != -1 && s2Index != -1) {
            return Integer.compare(s1Index, s2Index);
        } else {
            return s1.compareTo(s2);
        }
    }

    private int listIndex(final String s) {
        for (int i = 0; i < this.groups.size(); i++) {
            final String groupName = this.groups.get(i);
            if (groupName.equals(s)) {
                return i;
            }
        }
        return -1;
    }
}
