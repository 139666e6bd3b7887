/*
 * Sorts chart series by the group and name in each series' channel info record. An empty tree-item
 * list selects default ordering: series in one group follow device channel order, and different
 * groups follow GroupNameComparator. Otherwise positions in the tree list decide: different groups
 * by the index of their group item, and same-group series by the index of their channel item under
 * that group. The list is held as passed, so later edits to it change the order.
 */
package utils.comparators;

import chartSeries.Chart2dSeries;

import java.util.Comparator;
import java.util.List;

import utils.javafx.ChannelsTreeItem;

public final class Chart2dSeriesComparator
    implements Comparator<Chart2dSeries> {

    private List<ChannelsTreeItem> channelsTreeItems;
    /**
     * Fixed at construction from whether the list was empty; it is not re-evaluated if the list
     * later fills.
     */
    private boolean isDefaultOrdering;


    public Chart2dSeriesComparator(final List<ChannelsTreeItem> channelsTreeItems) {
        this.channelsTreeItems = channelsTreeItems;
        if (channelsTreeItems.isEmpty()) {
            this.isDefaultOrdering = true;
        } else {
            this.isDefaultOrdering = false;
        }
    }


    @Override
    public int compare(final Chart2dSeries series1, final Chart2dSeries series2) {
        int retVal;
        if (this.isDefaultOrdering) {
            retVal = compare_default(series1, series2);
        } else {
            retVal = compare_non_default(series1, series2);
        }
        return retVal;
    }


    private int compare_default(final Chart2dSeries series1, final Chart2dSeries series2) {
        final String series1Group = series1.getChanelInfoRecord().getGroup();
        final String series2Group = series2.getChanelInfoRecord().getGroup();
        int retVal;
        // Group names are compared case-sensitively here, so "Voltage" and "voltage" take the else
        // branch, where GroupNameComparator then returns 0.
        if (series1Group.equals(series2Group)) {
            // We need to order by channel name in the group (order they come off device)
            final ChannelNameComparator channelNameComparator = new ChannelNameComparator(ChannelNameOrdering.DEVICE_ORDERING);
            final String series1Name = series1.getChanelInfoRecord().getName();
            final String series2Name = series2.getChanelInfoRecord().getName();
            // A new ChannelNameComparator starts with no name list, so each call rebuilds it from
            // the connected device, or from the stream file header when there is none, and matches
            // names ignoring case.
            retVal = channelNameComparator.compare(series1Name, series2Name);
        } else {
            // We need to order by groups (vadw)
            final GroupNameComparator groupNameComparator = new GroupNameComparator();
            // Example: "current" against "power" gives -1; voltage, current, digital and power
            // sort before any other group name.
            retVal = groupNameComparator.compare(series1Group, series2Group);
        }
        return retVal;
    }


    private int compare_non_default(final Chart2dSeries series1, final Chart2dSeries series2) {
        final String series1Group = series1.getChanelInfoRecord().getGroup();
        final String series2Group = series2.getChanelInfoRecord().getGroup();
        int retVal;
        if (series1Group.equals(series2Group)) {
            retVal = compare_sameGroup(series1, series2);
        } else {
            retVal = compare_differentGroup(series1, series2);
        }
        return retVal;
    }


    private int compare_sameGroup(final Chart2dSeries series1, final Chart2dSeries series2) {
        final int series1Index = listIndex(series1);
        final int series2Index = listIndex(series2);
        // Both indexes point into the same whole tree list, so they compare directly.
        if (series1Index != -1 && series2Index != -1) {
            return Integer.compare(series1Index, series2Index);
        } else {
            // A series not found under its group sorts after the listed ones; unlisted series keep
            // their relative place only if the sort is stable.
            return Boolean.compare(series1Index == -1, series2Index == -1);
        }
    }


    private int compare_differentGroup(final Chart2dSeries series1, final Chart2dSeries series2) {
        final int series1GroupIndex = listGroupIndex(series1);
        final int series2GroupIndex = listGroupIndex(series2);
        if (series1GroupIndex != -1 && series2GroupIndex != -1) {
            return Integer.compare(series1GroupIndex, series2GroupIndex);
        } else {
            // When either group has no group item in the list, the pair is reported as equal.
            return 0;
        }
    }


    /**
     * Returns the index of the first "group" item whose name equals the series' group ignoring
     * case, or -1.
     */
    private int listGroupIndex(final Chart2dSeries series) {
        final String cirGroup = series.getChanelInfoRecord().getGroup();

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
     * Finds the first group item matching the series' group, then scans forward to the next group
     * item for a channel item with the same name, both ignoring case. Example: [group V, channel
     * a, channel b, group C, channel a] gives 2 for v/b, 4 for c/a, and -1 for v/z, stopping at
     * index 3.
     */
    private int listIndex(final Chart2dSeries series) {
        final String cirGroup = series.getChanelInfoRecord().getGroup();
        final String cirName = series.getChanelInfoRecord().getName();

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
