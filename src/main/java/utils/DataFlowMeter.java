package utils;

import com.elsano.qc.utils.MovingStats;
import com.elsano.qc.utils.SimpleTimer;
import com.elsano.qc.utils.TimeUnit;

public class DataFlowMeter {

    private int bytesWindow;
    private int numBytesCounter;

    /**
     * Holds one bytes-per-second sample for each call to numBytesPerSecond, and is cleared when
     * recording starts.
     */
    private MovingStats numBytesPerSeconddAverage;

    private SimpleTimer timer;

    /**
     * constructor for the flow meter
     */
    public DataFlowMeter() {
        // The default window is 1,000,000 bytes.
        this(1000000);
    }

    /**
     * constructor for the flow meter
     *
     * @param bytesWindow the window of bytes to be analyzed
     */
    public DataFlowMeter(int bytesWindow) {
        this.bytesWindow = bytesWindow;

        this.numBytesCounter = 0;

        this.timer = new SimpleTimer(TimeUnit.TimeUnits.SECONDS);
        this.numBytesPerSeconddAverage = new MovingStats();
    }

    /**
     * @return the window of bytes to be analyzed
     */
    public int getBytesWindow() {
        return bytesWindow;
    }

    /**
     * @param bytesWindow the size of the window of bytes to analyse
     */
    public void setBytesWindow(int bytesWindow) {
        this.bytesWindow = bytesWindow;
    }

    /**
     * @return the count of numBytes present
     */
    public int getNumBytesCounter() {
        return this.numBytesCounter;
    }

    /**
     * @param numBytes the number of bytes to add to the counter
     */
    public void addToNumberBytesCounters(int numBytes) {
        // This is an int and is not synchronized, so a run past Integer.MAX_VALUE bytes wraps
        // negative.
        this.numBytesCounter += numBytes;
    }

    /**
     * Resets the counter and average, then starts the timer.
     */
    public void startRecording() {
        this.numBytesCounter = 0;
        this.numBytesPerSeconddAverage.clear();
        // Resetting before starting the timer means the first rate covers only bytes counted after
        // this point.
        this.timer.start();
    }

    /**
     * Stops the timer.
     */
    public void stopRecording() {
        this.timer.stop();
    }

    /**
     * @param asMBytes if the metric to return is in MegaBytes
     * @return Get the number of bytes per second.
     */
    public int numBytesPerSecond(boolean asMBytes) {
        // Just after start this may be 0, which makes the rate Infinity or NaN. Casting NaN to int
        // gives 0, and casting Infinity saturates at Integer.MAX_VALUE.
        double elaspedTimeS = this.timer.elapsedTime();
        double numBytes = this.numBytesCounter;
        // Example: 2,500,000 bytes over 2 s gives 1,250,000 B/s, which is 1 when asMBytes is set.
        double bytesPerSec = numBytes / elaspedTimeS;
        // Each query records a sample, so the average depends on how often this is called.
        this.numBytesPerSeconddAverage.addValue(bytesPerSec);
        if (asMBytes) {
            bytesPerSec = bytesPerSec / 1e6;
        }

        return (int) bytesPerSec;
    }

    /**
     * @return if the number of bytes overflow the window
     */
    public boolean hasOverflowedWindow() {
        // This is strictly greater, so a counter equal to the window has not overflowed.
        if (this.numBytesCounter > this.bytesWindow) {
            return true;
        }
        return false;
    }

    /**
     * @param asMBytes if the metric to return is in MegaBytes
     * @return the average number of bytes per second
     */
    public int averageNumBytesPerSecond(boolean asMBytes) {
        double numBytesSAv = this.numBytesPerSeconddAverage.mean();
        if (asMBytes) {
            numBytesSAv = numBytesSAv / 1e6;
        }
        // The cast truncates toward zero, so an average of 0.9 MB/s reports as 0.
        return (int) numBytesSAv;
    }

}
