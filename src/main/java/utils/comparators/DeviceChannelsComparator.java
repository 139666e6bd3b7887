/*
 * Sorts channel info records by group and channel name. With an empty tree-item list, same-group
 * records follow device channel order and other pairs follow GroupNameComparator. Otherwise listed
 * groups come first by their position in the list, unlisted groups come after by group name, and
 * channels within a group go by their position under it.
 */
package utils.comparators;

import Channels.ChannelInfoRecord;

import java.util.Comparator;
import java.util.List;

import utils.javafx.ChannelsTreeItem;

public final class DeviceChannelsComparator
    implements Comparator<ChannelInfoRecord> {

    private final List<ChannelsTreeItem> channelsTreeItems;
    /**
     * Set once from whether the list was empty at construction.
     */
    private final boolean isDefaultOrdering;


    public DeviceChannelsComparator(final List<ChannelsTreeItem> channelsTreeItems) {
        this.channelsTreeItems = channelsTreeItems;
        if (channelsTreeItems.isEmpty()) {
            this.isDefaultOrdering = true;
        } else {
            this.isDefaultOrdering = false;
        }
    }



    @Override
    public int compare(final ChannelInfoRecord cir1, final ChannelInfoRecord cir2) {
        int retVal;
        if (this.isDefaultOrdering) {
            retVal = compare_default(cir1, cir2);
        } else {
            retVal = compare_non_default(cir1, cir2);
        }
        return retVal;
    }


    private int compare_default(final ChannelInfoRecord cir1, final ChannelInfoRecord cir2) {
        final String cir1Group = cir1.getGroup();
        final String cir2Group = cir2.getGroup();
        int retVal;
        // Exact group match decides; names differing only in case reach GroupNameComparator, which
        // returns 0 for them.
        if (cir1Group.equals(cir2Group)) {
            // We need to order by device
            final ChannelNameComparator channelNameComparator = new ChannelNameComparator(ChannelNameOrdering.DEVICE_ORDERING);
            final String cir1Name = cir1.getName();
            final String cir2Name = cir2.getName();
            // Each call builds a fresh comparator, whose channel name list is rebuilt on its first
            // lookup from the device or, with none, the stream file header.
            retVal = channelNameComparator.compare(cir1Name, cir2Name);
        } else {
            // We need to order by groups (vadw)
            final GroupNameComparator groupNameComparator = new GroupNameComparator();
            // Example: "Digital" against "voltage" gives 1, since voltage, current, digital and
            // power sort in that order ahead of other names.
            retVal = groupNameComparator.compare(cir1Group, cir2Group);
        }
        return retVal;
    }


    private int compare_non_default(final ChannelInfoRecord cir1, final ChannelInfoRecord cir2) {
        final String cir1Group = cir1.getGroup();
        final String cir2Group = cir2.getGroup();
        int retVal;
        if (cir1Group.equals(cir2Group)) {
            retVal = compare_sameGroup(cir1, cir2);
        } else {
            retVal = compare_differentGroup(cir1, cir2);
        }
        return retVal;
    }


    /**
     * Same-group records compare by channel item position under the group; if either channel is
     * not found there, the pair counts as equal.
     */
    private int compare_sameGroup(final ChannelInfoRecord cir1, final ChannelInfoRecord cir2) {
        final int cir1Index = listIndex(cir1);
        final int cir2Index = listIndex(cir2);
        if (cir1Index != -1 && cir2Index != -1) {
            return Integer.compare(cir1Index, cir2Index);
        } else {
            return 0;
        }
    }


    /**
     * Example: with [group Power, ..., group Voltage] and a record in "temp", power gives -1
     * against voltage by index, and either listed group gives -1 against temp.
     */
    private int compare_differentGroup(final ChannelInfoRecord cir1, final ChannelInfoRecord cir2) {
        final int cir1Index = listGroupIndex(cir1);
        final int cir2Index = listGroupIndex(cir2);
        if (cir1Index != -1 && cir2Index != -1) {
            return Integer.compare(cir1Index, cir2Index);
        } else if (cir1Index != -1) {
            return -1;
        } else if (cir2Index != -1) {
            return 1;
        } else {
            // Groups missing from the tree list go after the listed ones, ordered by group name.
            final GroupNameComparator groupNameComparator = new GroupNameComparator();
            return groupNameComparator.compare(cir1.getGroup(), cir2.getGroup());
        }
    }


    /**
     * Index of the first "group" item matching the record's group ignoring case, or -1.
     */
    private int listGroupIndex(final ChannelInfoRecord cir) {
        final String cirGroup = cir.getGroup();

        for (int i = 0; i < this.channelsTreeItems.size(); i++) {
            final ChannelsTreeItem channelsTreeItem = this.channelsTreeItems.get(i);
            if (channelsTreeItem.type.equalsIgnoreCase("group")) {
                if (channelsTreeItem.name.equalsIgnoreCase(cirGroup)) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Scans from the matching group item to the next group item for a channel item of the same
     * name, ignoring case; the returned index is into the whole list, so indexes from different
     * records compare directly.
     */
    private int listIndex(final ChannelInfoRecord cir) {
        final String cirGroup = cir.getGroup();
        final String cirName = cir.getName();

        for (int i = 0; i < this.channelsTreeItems.size(); i++) {
            final ChannelsTreeItem channelsTreeItemi = this.channelsTreeItems.get(i);
            if (channelsTreeItemi.type.equalsIgnoreCase("group")) {
                if (channelsTreeItemi.name.equalsIgnoreCase(cirGroup)) {
                    if (i + 1 < this.channelsTreeItems.size()) {
                        for (int j = i + 1; j < this.channelsTreeItems.size(); j++) {
                            final ChannelsTreeItem channelsTreeItemj = this.channelsTreeItems.get(j);
                            if (channelsTreeItemj.type.equalsIgnoreCase("group")) {
                                return -1;
                            } else {
                                if (channelsTreeItemj.type.equalsIgnoreCase("channel")) {
                                    if (channelsTreeItemj.name.equalsIgnoreCase(cirName)) {
                                        return j;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }
}
