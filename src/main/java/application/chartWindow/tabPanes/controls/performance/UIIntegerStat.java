/*
 * Tracks int samples as bindable properties: the last value, the all-time smallest and largest,
 * and the average over a rolling window of the latest statSampleCount samples. Unlike the double
 * and long versions, it keeps no recent minimum or maximum.
 */
package application.chartWindow.tabPanes.controls.performance;

import java.util.LinkedList;
import java.util.Queue;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class UIIntegerStat {

    private final IntegerProperty last = new SimpleIntegerProperty();
    private final IntegerProperty smallest = new SimpleIntegerProperty(Integer.MAX_VALUE);
    private final IntegerProperty largest = new SimpleIntegerProperty();
    private final DoubleProperty average = new SimpleDoubleProperty();
    private final Queue<Integer> samples = new LinkedList<>();
    private final boolean enabled;
    private final IntegerProperty statSampleCount;

    public UIIntegerStat(boolean enabled, IntegerProperty statSampleCount) {
        this.enabled = enabled;
        this.statSampleCount = statSampleCount;
    }

    public void next(int next) {
        if (enabled) {
            last.set(next);
            // Oldest samples are dropped until one more fits, so lowering the sample count shrinks
            // the window on the next call.
            while (samples.size() >= statSampleCount.get()) {
                samples.poll();
            }
            samples.offer(next);
            // The stream average is computed in floating point, so samples 3 and 4 give 3.5;
            // ifPresent skips the update only when the window is empty.
            samples.stream().mapToInt(Integer::intValue)
                    .average()
                    .ifPresent(average::set);
            // largest starts at zero, so negative samples never raise it.
            if (largest.get() < next) {
                largest.set(next);
            }
            if (smallest.get() > next) {
                smallest.set(next);
            }
        }
    }

    public IntegerProperty lastProperty() {
        return last;
    }

    public DoubleProperty averageProperty() {
        return average;
    }

    public IntegerProperty smallestProperty() {
        return smallest;
    }

    public IntegerProperty largestProperty() {
        return largest;
    }

    public void reset() {
        last.set(0);
        smallest.set(Integer.MAX_VALUE);
        largest.set(0);
        average.set(0);
        samples.clear();
    }
}
