/*
 * Tracks long samples as bindable properties. These are the last value, the all-time smallest and
 * largest, a total of every sample since reset, and the average, minimum and maximum over a
 * rolling window of the latest statSampleCount samples. Each call to next trims the window,
 * appends the sample and recomputes the window figures in one pass. It then updates the all-time
 * figures.
 */
package application.chartWindow.tabPanes.controls.performance;

import java.util.LinkedList;
import java.util.Queue;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;

public class UILongStat {

    private final LongProperty last = new SimpleLongProperty();
    private final LongProperty smallest = new SimpleLongProperty(Long.MAX_VALUE);
    private final LongProperty largest = new SimpleLongProperty();
    /**
     * Sum of every sample since construction or reset, not only the samples in the window.
     */
    private final LongProperty total = new SimpleLongProperty();
    private final DoubleProperty average = new SimpleDoubleProperty();
    private final LongProperty recentMin = new SimpleLongProperty();
    private final LongProperty recentMax = new SimpleLongProperty();
    private final Queue<Long> samples = new LinkedList<>();
    private final boolean enabled;
    private final IntegerProperty statSampleCount;

    public UILongStat(boolean enabled, IntegerProperty statSampleCount) {
        this.enabled = enabled;
        this.statSampleCount = statSampleCount;
    }

    public void next(long next) {
        if (enabled) {
            last.set(next);
            // Drops the oldest samples so that, after the append below, the window holds at most
            // statSampleCount values.
            while (samples.size() >= statSampleCount.get()) {
                samples.poll();
            }
            samples.offer(next);
            if (!samples.isEmpty()) {
                long sum = 0;
                long count = samples.size();
                long nextRecentMin = Long.MAX_VALUE;
                long nextRecentMax = Long.MIN_VALUE;
                for (Long sample : samples) {
                    sum += sample;
                    if (sample < nextRecentMin) {
                        nextRecentMin = sample;
                    }
                    if (sample > nextRecentMax) {
                        nextRecentMax = sample;
                    }
                }
                // Casting before dividing keeps the fraction: a sum of 7 over 2 samples gives 3.5,
                // where long division would give 3.
                double nextAverage = (double) sum / count;
                average.set(nextAverage);
                recentMax.set(nextRecentMax);
                recentMin.set(nextRecentMin);
            }
            // largest starts at zero and smallest at Long.MAX_VALUE, so the first positive sample
            // sets both; a negative sample can lower smallest but never sets largest.
            if (largest.get() < next) {
                largest.set(next);
            }
            if (smallest.get() > next) {
                smallest.set(next);
            }
            // The total keeps growing beyond the window: samples 5, 5 and 5 with a window of 2
            // give a total of 15 but a window average of 5.0.
            long total = totalProperty().get() + next;
            totalProperty().set(total);
        }
    }

    public LongProperty lastProperty() {
        return last;
    }

    public DoubleProperty averageProperty() {
        return average;
    }

    public LongProperty smallestProperty() {
        return smallest;
    }

    public LongProperty largestProperty() {
        return largest;
    }

    public LongProperty totalProperty() {
        return total;
    }

    public LongProperty recentMinProperty() {
        return recentMin;
    }

    public LongProperty recentMaxProperty() {
        return recentMax;
    }

    public void reset() {
        last.set(0);
        smallest.set(Long.MAX_VALUE);
        largest.set(0);
        average.set(0);
        recentMax.set(0);
        recentMin.set(0);
        total.set(0);
        samples.clear();
    }
}
