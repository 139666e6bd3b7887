/*
 * Collects write counters as bindable properties: completed writes, files created, and a
 * writes-per-second rate taken from the nanosecond times of the latest statSampleCount completed
 * writes. The three sample statistics share the enabled flag and sample count, and callers feed
 * them through the getters. reset clears them along with the counters here.
 */
package application.chartWindow.tabPanes.controls.performance;

import java.util.LinkedList;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;

public class UIWriteStats {

    private final LongProperty completedWrites = new SimpleLongProperty(0);
    private final LongProperty filesCreated = new SimpleLongProperty(0);
    private final UILongStat writeNanoTimeStat;
    private final UILongStat bytesWrittenStat;
    private final UIDoubleStat writeRateStat;
    private final DoubleProperty completedWriteRate = new SimpleDoubleProperty(0);
    /**
     * System.nanoTime readings, oldest first; they mean something only as differences, which is
     * all the rate uses.
     */
    private final LinkedList<Long> completedWriteTimes = new LinkedList<>();
    private final boolean enabled;
    private final IntegerProperty statSampleCount;

    public UIWriteStats(boolean enabled, IntegerProperty statSampleCount) {
        this.enabled = enabled;
        this.statSampleCount = statSampleCount;
        this.bytesWrittenStat = new UILongStat(enabled, statSampleCount);
        this.writeRateStat = new UIDoubleStat(enabled, statSampleCount);
        this.writeNanoTimeStat = new UILongStat(enabled, statSampleCount);
    }

    public void incrementCompletedWrites() {
        if (enabled) {
            long current = completedWrites.get()+1;
            completedWrites.set(current);
            // nanoTime measures elapsed intervals and does not follow wall-clock adjustments, so
            // clock changes do not distort the rate.
            long now = System.nanoTime();
            while (completedWriteTimes.size() >= statSampleCount.get()) {
                completedWriteTimes.poll();
            }
            completedWriteTimes.offer(now);
            // One interval needs two times, and N times give N-1 intervals, so 11 writes over 0.5
            // s give 10 / 0.5 = 20 writes per second.
            if (completedWriteTimes.size() > 1) {
                Long first = completedWriteTimes.getFirst();
                Long last = completedWriteTimes.getLast();
                int count = completedWriteTimes.size()-1;
                double time = (last-first)/1000000000.0;
                // If both ends hold the same nanoTime reading, the rate is left unchanged instead
                // of being divided by zero.
                if (time != 0) {
                    double rate = count/time;
                    completedWriteRate.set(rate);
                }
            }
        }
    }

    /**
     * Adds count as given, so a negative count lowers the total.
     */
    public void addCreatedFiles(int count) {
        if (enabled) {
            filesCreated.set(filesCreated.get()+count);
        }
    }

    public LongProperty completedWritesProperty() {
        return completedWrites;
    }

    public UILongStat getBytesWrittenStat() {
        return bytesWrittenStat;
    }

    public UIDoubleStat getWriteRateStat() {
        return writeRateStat;
    }

    public UILongStat getWriteNanoTimeStat() {
        return writeNanoTimeStat;
    }

    public DoubleProperty completedWriteRateProperty() {
        return completedWriteRate;
    }
    public LongProperty filesCreatedProperty() {
        return filesCreated;
    }

    public void reset() {
        bytesWrittenStat.reset();
        writeRateStat.reset();
        writeNanoTimeStat.reset();
        completedWrites.set(0);
        completedWriteRate.set(0);
        completedWriteTimes.clear();
        filesCreated.set(0);
    }

}
