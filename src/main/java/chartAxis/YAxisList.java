package chartAxis;

import Channels.ChannelInfoRecord;

import channelValues.YWidget;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.scene.canvas.GraphicsContext;

import scale.Scale;

/**
 * A simple list of ChAxis instances.
 */
public class YAxisList {
    // A copy on write list for plotting
    private final List<ChAxis> yAxisList = new CopyOnWriteArrayList<>();
    /**
     * Axes whose group is on the ignore list land here instead of yAxisList, so they are never
     * plotted, sorted, scaled or highlighted.
     */
    private final List<ChAxis> yAxisIgnoreList = new CopyOnWriteArrayList<>();

    /**
     * Plain list, not thread safe; duplicates are kept out by addIgnoreGroup. Groups are stored in
     * lowercase because isIgnore lowercases its argument.
     */
    private final List<String> ignoreGroup = new ArrayList<>();

    /**
     * Set only for the duration of clearList so other threads can tell the plotting list is being
     * emptied.
     */
    public AtomicBoolean locked = new AtomicBoolean(false);

    /**
     * Funtions to get correct group and channel order
     */
    private Supplier<Comparator<String>> groupComparatorSupplier = () -> Comparator.comparing(String::toLowerCase);
    /**
     * Takes the group name so each axis can order its channels differently per group.
     */
    private Function<String, Comparator<ChannelInfoRecord>> channelComparatorSupplier =
            s -> Comparator.comparing(ChannelInfoRecord::getName);

    /**
     * The channel comparator is handed to axes only as they are added, so axes already in the list
     * keep the old one.
     */
    public void setComparatorSuppliers(Supplier<Comparator<String>> groupOrderSupplier,
                                       Function<String, Comparator<ChannelInfoRecord>> channelComparatorSupplier) {
        groupComparatorSupplier = groupOrderSupplier;
        this.channelComparatorSupplier = channelComparatorSupplier;
    }

    // Add Y axis.
    public void addAxis(ChAxis yAxis) {
        // Group name must not be null, isIgnore lowercases it.
        if (isIgnore(yAxis.getGroupName())) {
            yAxisIgnoreList.add(yAxis);
        } else {
            // Setup Y-axes comparator
            yAxis.setComparatorSupplier(channelComparatorSupplier);

            yAxisList.add(yAxis);
        }
    }

    public void clearList() {
        // The ignore list is left untouched; only plotted axes are dropped.
        locked.set(true);
        yAxisList.clear();
        locked.set(false);
    }

    public void addIgnoreGroup(String group) {
        // Stored in lowercase, so "Temp" and "temp" are the same group.
        String lowerGroup = group.toLowerCase();
        if (!ignoreGroup.contains(lowerGroup)) {
            ignoreGroup.add(lowerGroup);
        }
    }

    public boolean isIgnore(String group) {
        // The stored group must be lowercase for a match.
        return ignoreGroup.contains(group.toLowerCase());
    }

    public long getTimePerCount_nS() {
        // Long.MIN_VALUE is returned when no axis holds any series, so callers must treat it as
        // "no time base".
        long retVal = Long.MIN_VALUE;
        for (ChAxis axis : yAxisList) {
            // Use the first series found
            for (Chart2dSeries series : axis.getSeriesList()) {
                // Returns on the first series of the first axis that has one; every series is
                // assumed to be a Chart2dSeries_double, otherwise the cast throws.
                return ((Chart2dSeries_double) series).getYData().getTimePerCount_nS();
            }
        }

        return retVal;
    }

    // Get the longest cnt of all series
    public int getMaxSeriesCount() {
        int retVal = 0;
        for (ChAxis axis : yAxisList) {
            // Maximum over axes, not the sum, so two axes with 3 and 5 series give 5.
            retVal = Math.max(retVal, axis.getSeriesCount());
        }

        return retVal;
    }

    public ChAxis getAxisForGroup(String groupName) {
        ChAxis result = null;

        for (ChAxis yAxis : yAxisList) {
            // Exact, case sensitive match, unlike highlightOn which ignores case; returns null
            // when no axis matches.
            if (yAxis.getGroupName().equals(groupName)) {
                result = yAxis;
                break;
            }
        }

        return result;
    }

    public List<ChAxis> getyAxisList() {
        // The live list itself is returned, so callers can change what gets plotted.
        return yAxisList;
    }

    /**
     * Returns a List of axes, sorted by group name with the given comparator.
     *
     * @return List of ordered channel groups
     */
    public List<ChAxis> getOrderedAxisList() {
        final Comparator<String> stringComparator = groupComparatorSupplier.get();

        // Sorts a copy so the copy on write list keeps its insertion order for plotting.
        List<ChAxis> result = new ArrayList<>(yAxisList);

        // NOTE This does not use the channelComparator
        result.sort(Comparator.comparing(ChAxis::getGroupName, stringComparator));
        // The result is a snapshot; later adds or clears do not show up in it.
        return Collections.unmodifiableList(result);
    }

    public void sortAllSeries() {
        yAxisList.forEach(ChAxis::sortSeries);
    }

    /**
     * Smallest sample time means the fastest updating series, which gives the finest time base.
     */
    public Optional<Chart2dSeries> getFastestDrawnSeries() {
        return yAxisList
                .stream()
                // Get all member Series lists
                .map(ChAxis::getSeriesList)
                // Combine all members to one stream
                .flatMap(Collection::stream)
                // We only want visible non empty Series
                .filter(chart2dSeries -> chart2dSeries.getChanelInfoRecord().isEnabled() &&
                                         !chart2dSeries.isEmpty() &&
                                         // Filter events to prevent skewed time base
                                         chart2dSeries.getChanelInfoRecord().getSampleTime_nS() != -1L)
                // Find the one with the highest update frequency
                .min(Comparator.comparingLong(o -> o.getChanelInfoRecord().getSampleTime_nS()));
    }

    /**
     * Unlike getFastestDrawnSeries, event series with sample time -1 are not filtered and will win
     * the minimum.
     */
    public Optional<Chart2dSeries> getAnyDrawnSeries() {
        return yAxisList
                .stream()
                // Get all member Series lists
                .map(ChAxis::getSeriesList)
                // Combine all members to one stream
                .flatMap(Collection::stream)
                // We only want visible non empty Series
                .filter(chart2dSeries -> chart2dSeries.getChanelInfoRecord().isEnabled() &&
                                         !chart2dSeries.isEmpty())
                // Find the one with the smallest sample time
                .min(Comparator.comparingLong(o -> o.getChanelInfoRecord().getSampleTime_nS()));
    }

    /**
     * Fills valueStrings with the values of all shown series at the given x position.
     */
    public void getValueList(int xPos, ArrayList<String> valueStrings) {
        // Clear out the old list
        valueStrings.clear();

        // Running insert position in valueStrings; each axis returns how many entries it added so
        // the next one appends after them.
        int idx = 0;
        for (ChAxis yAxis : yAxisList) {
            if (yAxis.hasAnySeriesToShow()) {
                // The x position is shifted by one before lookup.
                idx += yAxis.getValueStrings(xPos + 1, valueStrings, idx);
            }
        }
    }

    public void drawLabels(GraphicsContext gc, List<YWidget> yCursors) {
        for (ChAxis yAxis : yAxisList) {
            if (yAxis.hasAnySeriesToShow() && yAxis.isAxisVisible()) {
                yAxis.drawLabels(gc, yCursors);
            }
        }
    }

    public void applyScales(Map<String, Scale> scaleMap) {
        // NOTE keys in scaleMap are lowercase
        yAxisList
                .stream()
                .filter(ChAxis::hasAnySeriesToShow)
                .forEach(yAxis -> {
                    String groupName = yAxis.getGroupName().toLowerCase();
                    // Groups missing from the map pass a null scale to applyScale.
                    Scale scale = scaleMap.get(groupName);
                    yAxis.applyScale(scale);
                });
    }

    /**
     * Dims all other groups when given a groupId to keep active.
     *
     * @param groupId ID of the channel group that should stay colored
     */
    public void highlightOn(final String groupId) {
        yAxisList.forEach(chAxis -> {
            if(chAxis.getGroupName().equalsIgnoreCase(groupId)) {
                // Every channel of the matching group is excluded from fading, so the whole group
                // stays colored.
                final List<String> excludeChannels = chAxis.seriesList.stream()
                        .map(chart2dSeries -> chart2dSeries.getChanelInfoRecord().getName())
                        .toList();

                chAxis.fadeChannelsOn(excludeChannels);
            } else {
                // An empty exclude list fades every channel of this axis.
                chAxis.fadeChannelsOn(Collections.emptyList());
            }
        });
    }

    /**
     * Dims all other groups and channels when given a channelId to keep active.
     *
     * @param groupId ID of the channel group that should stay colored
     * @param channelId ID of a channel that should stay colored
     */
    public void highlightOn(final String groupId, final String channelId) {
        yAxisList.forEach(chAxis -> {
            // Both group and channel compare ignoring case; if the channel is not in the group the
            // whole axis is faded.
            if(chAxis.getGroupName().equalsIgnoreCase(groupId) &&
               chAxis.seriesList.stream().anyMatch(series -> series.getChanelInfoRecord().getName().equalsIgnoreCase(channelId))) {
                // Passes the caller's channelId, which may differ in case from the series name.
                chAxis.fadeChannelsOn(List.of(channelId));
            } else {
                chAxis.fadeChannelsOn(Collections.emptyList());
            }
        });
    }

    public void highlightOff() {
        yAxisList.forEach(ChAxis::fadeChannelsOff);
    }
}
