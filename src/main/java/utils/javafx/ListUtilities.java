package utils.javafx;

import chartSeries.Chart2dSeries;

import dataSource.DeviceChannels;

import java.util.List;
import java.util.concurrent.Semaphore;

import utils.comparators.Chart2dSeriesComparator;
import utils.comparators.DeviceChannelsComparator;

/**
 * Sorts lists in place using the order of the channels tree.
 */
public final class ListUtilities {

    /**
     * Sort device Channels according to the channels tree ordering.
     *
     * @return true if operation successful
     */
    public static boolean sort(DeviceChannels deviceChannels, List<ChannelsTreeItem> channelsTreeItems) {
        DeviceChannelsComparator comparator = new DeviceChannelsComparator(channelsTreeItems);
        // The semaphore is local to each call, so it does not serialize concurrent sorts.
        Semaphore mutex = new Semaphore(1);
        try {
            mutex.acquire();
            // Sorting is in place on the given object.
            deviceChannels.sort(comparator);
        } catch (InterruptedException exception) {
            // The finally block still releases a permit that was never acquired here; the
            // semaphore is discarded anyway.
            return false;
        } finally {
            mutex.release();
        }
        return true;
    }

    /**
     * Sort a set of series according to the channels tree ordering.
     *
     * @return true if operation successful
     */
    public static boolean sort(List<Chart2dSeries> series, List<ChannelsTreeItem> channelsTreeItems) {
        Chart2dSeriesComparator comparator = new Chart2dSeriesComparator(channelsTreeItems);
        Semaphore mutex = new Semaphore(1);
        try {
            mutex.acquire();
            // The list must be modifiable.
            series.sort(comparator);
        } catch (InterruptedException exception) {
            return false;
        } finally {
            mutex.release();
        }
        return true;
    }
}
