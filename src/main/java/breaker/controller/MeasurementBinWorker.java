/*
 * Samples the values of the enabled measurements from LiveMeasurements on a fixed-rate schedule
 * and queues one stripe of ints per tick. On demand, it packs everything queued so far into a
 * single ByteBuffer with a small header. setEnabledMeasurements must be called before
 * startBinning, since every tick reads that list. Each stripe holds one int per enabled
 * measurement, in list order.
 */
package breaker.controller;

import breaker.model.measure.LiveMeasurements;
import breaker.model.support.Measurement;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Class responsible for periodically sampling the current values of the enabled measurements from
 * {@link LiveMeasurements} and packing them into binary stream data.
 */
public class MeasurementBinWorker {

    private final LiveMeasurements liveMeasurements;
    private final ScheduledExecutorService executorService;
    /**
     * Stored by reference, so later changes to the caller's list show up in later stripes.
     */
    private List<Measurement> enabledMeasurements;

    private ScheduledFuture<?> scheduledFuture;

    /**
     * The queue is unbounded and grows by one stripe per tick until it is drained.
     */
    private final BlockingQueue<List<Integer>> binQueue = new LinkedBlockingQueue<>();

    public MeasurementBinWorker(LiveMeasurements liveMeasurements) {
        this.liveMeasurements = liveMeasurements;
        executorService = Executors.newScheduledThreadPool(1);
    }

    public void setEnabledMeasurements(List<Measurement> enabledMeasurements) {
        this.enabledMeasurements = enabledMeasurements;
    }

    /**
     * Any active schedule is cancelled first, so only one generateBin schedule runs at a time.
     */
    public void startBinning(long initialDelay, long period, TimeUnit periodUnit) {
        if (scheduledFuture != null && !scheduledFuture.isDone()) {
            stopBinning();
        }
        scheduledFuture = executorService.scheduleAtFixedRate(this::generateBin, initialDelay, period, periodUnit);
    }

    public void stopBinning() {
        if (scheduledFuture != null && !scheduledFuture.isDone()) {
            // cancel(false) lets a tick that is already running finish and queue its stripe.
            scheduledFuture.cancel(false);
        }
    }

    public ByteBuffer drainToByteBuffer() {
        ArrayList<List<Integer>> items = new ArrayList<>();
        // Queued stripes are removed as they are copied, so each stripe goes out in only one
        // drain.
        binQueue.drainTo(items);

        if (items.isEmpty()) return null;

        // Three int header fields
        int headerSizeInBytes = (3 * 4);
        // Per stripe: a short prefix plus one int per channel
        int streamSize = items.stream().mapToInt(integers -> (integers.size() * 4) + 2).sum();

        // For example, 2 stripes of 3 channels need 12 + 2 × (3 × 4 + 2) = 40 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(headerSizeInBytes + streamSize);
        // The header is two fixed ints and then the stripe count; ByteBuffer writes them
        // big-endian by default.
        byteBuffer.putInt(5);
        byteBuffer.putInt(0);
        // How many stripes
        byteBuffer.putInt(items.size());

        for (List<Integer> stripe : items) {
            // Each stripe starts with a zero short before its channel values.
            byteBuffer.putShort((short) 0);
            stripe.forEach(byteBuffer::putInt);
        }

        // This moves the position back to 0 so the reader starts at the header; the limit already
        // equals the bytes written.
        byteBuffer.rewind();

        return byteBuffer;
    }

    private void generateBin() {
        // Stripe width follows the list at each tick, and the drain sizes each stripe separately,
        // so stripes of different lengths still pack correctly.
        List<Integer> measurements = enabledMeasurements.stream().map(liveMeasurements::getMeasurementValue).toList();
        binQueue.offer(measurements);
    }

    /**
     * Shutdown the binning executor to end this instance from running.
     */
    public void shutdown() {
        // Queued stripes stay in the queue after shutdown and can still be drained.
        stopBinning();
        executorService.shutdown();
    }
}
