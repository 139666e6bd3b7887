/*
 * Counts chart reads as JavaFX properties that views can bind to: read requests, completed reads
 * and partial reads. Each completed read adds the current millisecond time to a bounded window,
 * and a reads-per-second rate is derived from that window. Large swings in the rate are added to
 * an observable list. The four child sample statistics share the enabled flag and sample count but
 * are fed by callers through their getters. reset returns all of them to their starting state.
 */
package application.chartWindow.tabPanes.controls.performance;

import java.util.LinkedList;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class UIChartStats {

    private final LongProperty readRequestCount = new SimpleLongProperty(0);
    private final LongProperty completedReads = new SimpleLongProperty(0);
    private final LongProperty partialReadCount = new SimpleLongProperty(0);
    private final DoubleProperty completedReadRate = new SimpleDoubleProperty(0);
    private final LongProperty windowDurationNanos = new SimpleLongProperty(0);
    /**
     * Times of the most recent completed reads, in milliseconds and oldest first, with at most
     * statSampleCount of them; the rate uses only the two ends.
     */
    private final LinkedList<Long> completedReadTimes = new LinkedList<>();
    /**
     * Zero means no read request has been seen since construction or reset; rate changes are
     * recorded only after it is set.
     */
    private long startingTimeMillis = 0;
    private final ObservableList<SignificantRateChange> significantRateChanges =
            FXCollections.observableArrayList();

    private final UILongStat readStat;
    private final UILongStat drawStat;
    private final UILongStat bytesReadStat;
    private final UIDoubleStat readRateStat;
    private final boolean enabled;
    private final IntegerProperty statSampleCount;
    /**
     * A new rate at or below threshold times the old rate, or at or above (2 - threshold) times
     * it, is recorded, so 0.8 flags changes of 20% or more in either direction.
     */
    private final double significantThreshold;

    public UIChartStats(boolean enabled, IntegerProperty statSampleCount, double significantThreshold) {

        this.enabled = enabled;
        this.statSampleCount = statSampleCount;
        this.significantThreshold = significantThreshold;
        this.readStat = new UILongStat(enabled, statSampleCount);
        this.drawStat = new UILongStat(enabled, statSampleCount);
        this.bytesReadStat = new UILongStat(enabled, statSampleCount);
        this.readRateStat = new UIDoubleStat(enabled, statSampleCount);

    }

    public void incrementReadRequestCount() {
        if (enabled) {
            long current = readRequestCount.get()+1;
            readRequestCount.set(current);
            // Only the first request after construction or reset sets the start time.
            if (startingTimeMillis==0) {
                startingTimeMillis = System.currentTimeMillis();
            }
        }
    }

    public void incrementCompletedReads() {
        if (enabled) {
            long current = completedReads.get()+1;
            completedReads.set(current);
            long now = System.currentTimeMillis();
            // Trims the oldest times until one more fits, which also shrinks the window if the
            // sample count was lowered.
            while (completedReadTimes.size() >= statSampleCount.get()) {
                completedReadTimes.poll();
            }
            completedReadTimes.offer(now);
            // An interval needs two times; with a sample count of 1 the window never holds two, so
            // the rate keeps its last value.
            if (completedReadTimes.size() > 1) {
                double previousRate = completedReadRate.get();
                Long first = completedReadTimes.getFirst();
                Long last = completedReadTimes.getLast();
                // N times bound N-1 gaps, so five reads spread over 2000 ms give count 4, time 2.0
                // s and a rate of 2.0 reads per second.
                int count = completedReadTimes.size()-1;
                double time = (last-first)/1000.0;
                // All the times can fall in the same millisecond; the rate is then left unchanged
                // rather than divided by zero.
                if (time != 0) {
                    double rate = count/time;
                    completedReadRate.set(rate);
                    if (startingTimeMillis != 0) {
                        // A zero previous rate, as on the first computed rate, gives no ratio, so
                        // nothing is recorded.
                        if (previousRate != 0) {
                            double ratio = rate / previousRate;
                            // With a threshold of 0.8, a previous rate of 2.0 and a new rate of
                            // 1.5 give a ratio of 0.75, which is recorded; a ratio of 1.1 is not.
                            if (ratio <= significantThreshold ||
                                    ratio >= (1 + (1 - significantThreshold))) {
                                // Milliseconds elapsed since the first read request, not a
                                // wall-clock time.
                                long timeSinceFirstRequest = System.currentTimeMillis() - startingTimeMillis;
                                significantRateChanges.add(new SignificantRateChange(previousRate,
                                        rate,
                                        ratio,
                                        timeSinceFirstRequest));
                            }
                        }
                    }
                }
            }

        }
    }

    public void incrementPartialReadCount() {
        if (enabled) {
            long current = partialReadCount.get()+1;
            partialReadCount.set(current);
        }
    }

    /**
     * Not gated by the enabled flag.
     */
    public void nextWindowDuration(long nanos) {
        windowDurationNanos.set(nanos);
    }

    public LongProperty readRequestCountProperty() {
        return readRequestCount;
    }

    public LongProperty completedReadsProperty() {
        return completedReads;
    }

    public LongProperty partialReadCountProperty() {
        return partialReadCount;
    }

    public UILongStat getReadStat() {
        return readStat;
    }

    public UILongStat getDrawStat() {
        return drawStat;
    }

    public UILongStat getBytesReadStat() {
        return bytesReadStat;
    }

    public UIDoubleStat getReadRateStat() {
        return readRateStat;
    }

    public DoubleProperty completedReadRateProperty() {
        return completedReadRate;
    }

    public ObservableList<SignificantRateChange> significantRateChanges() {
        return significantRateChanges;
    }

    public LongProperty windowDurationNanosProperty() {
        return windowDurationNanos;
    }

    public void reset() {
        readStat.reset();
        drawStat.reset();
        bytesReadStat.reset();
        readRateStat.reset();
        readRequestCount.set(0);
        completedReads.set(0);
        partialReadCount.set(0);
        completedReadRate.set(0);
        completedReadTimes.clear();
        significantRateChanges.clear();
        startingTimeMillis = 0;
        windowDurationNanos.set(0);
    }

    /**
     * Immutable record of one flagged change: the rates before and after in reads per second,
     * their ratio, and the milliseconds since the first request.
     */
    public static class SignificantRateChange {
        private final double rateBefore;
        private final double rateAfter;
        private final double ratio;
        private final long timeMillis;

        public SignificantRateChange(double rateBefore,
                                     double rateAfter,
                                     double ratio,
                                     long timeMillis) {
            this.rateBefore = rateBefore;
            this.rateAfter = rateAfter;
            this.ratio = ratio;
            this.timeMillis = timeMillis;
        }

        public double getRateBefore() {
            return rateBefore;
        }

        public double getRateAfter() {
            return rateAfter;
        }

        public double getRatio() {
            return ratio;
        }

        public long getTimeMillis() {
            return timeMillis;
        }
    }
}
