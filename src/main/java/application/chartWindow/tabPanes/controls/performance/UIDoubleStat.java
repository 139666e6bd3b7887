/*
 * Keeps running statistics for double samples as bindable properties. These are the last value,
 * the all-time smallest and largest, and the average, minimum and maximum over a rolling window of
 * the latest statSampleCount samples. Each call to next trims the window, appends the sample and
 * recomputes the window figures with a full pass over it.
 */
package application.chartWindow.tabPanes.controls.performance;

import java.util.LinkedList;
import java.util.Queue;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class UIDoubleStat {

    private final DoubleProperty last = new SimpleDoubleProperty();
    /**
     * Starts at the largest double so that the first sample replaces it; reset restores this
     * value.
     */
    private final DoubleProperty smallest = new SimpleDoubleProperty(Double.MAX_VALUE);
    /**
     * Starts at zero, so if every sample is negative it stays at zero.
     */
    private final DoubleProperty largest = new SimpleDoubleProperty();
    private final DoubleProperty average = new SimpleDoubleProperty();
    private final DoubleProperty recentMin = new SimpleDoubleProperty();
    private final DoubleProperty recentMax = new SimpleDoubleProperty();
    private final Queue<Double> samples = new LinkedList<>();
    private final boolean enabled;
    private final IntegerProperty statSampleCount;

    public UIDoubleStat(boolean enabled, IntegerProperty statSampleCount) {
        this.enabled = enabled;
        this.statSampleCount = statSampleCount;
    }

    public void next(double next) {
        if (enabled) {
            last.set(next);
            // A NaN still becomes the last value but stays out of the window and the extremes, so
            // it cannot turn the average into NaN.
            if (!Double.isNaN(next)) {
                while (samples.size() >= statSampleCount.get()) {
                    samples.poll();
                }
                samples.offer(next);
                if (!samples.isEmpty()) {
                    double sum = 0;
                    double count = samples.size();
                    double nextRecentMin = Double.MAX_VALUE;
                    // Negative MAX_VALUE is the lowest finite double; Double.MIN_VALUE is the
                    // smallest positive value and would be wrong as a starting maximum.
                    double nextRecentMax = -Double.MAX_VALUE;
                    for (Double sample : samples) {
                        sum += sample;
                        if (sample < nextRecentMin) {
                            nextRecentMin = sample;
                        }
                        if (sample > nextRecentMax) {
                            nextRecentMax = sample;
                        }
                    }
                    // A window of 2.0, 4.0 and 9.0 gives an average of 5.0, a recent minimum of
                    // 2.0 and a recent maximum of 9.0.
                    double nextAverage = sum / count;
                    average.set(nextAverage);
                    recentMax.set(nextRecentMax);
                    recentMin.set(nextRecentMin);
                }
                if (largest.get() < next) {
                    largest.set(next);
                }
                if (smallest.get() > next) {
                    smallest.set(next);
                }
            }
        }
    }

    public DoubleProperty lastProperty() {
        return last;
    }

    public DoubleProperty averageProperty() {
        return average;
    }

    public DoubleProperty smallestProperty() {
        return smallest;
    }

    public DoubleProperty largestProperty() {
        return largest;
    }

    public DoubleProperty recentMinProperty() {
        return recentMin;
    }

    public DoubleProperty recentMaxProperty() {
        return recentMax;
    }

    public void reset() {
        last.set(0);
        smallest.set(Double.MAX_VALUE);
        largest.set(0);
        average.set(0);
        recentMin.set(0);
        recentMax.set(0);
        samples.clear();
    }
}
