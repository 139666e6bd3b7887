/*
 * Extends the JavaFX per-frame AnimationTimer so that the subclass's handleUpdate runs at most
 * once per chosen interval. A paused flag gates frames without unregistering the timer. start
 * backdates the last update so the first tick follows almost at once. Changing the interval while
 * running restarts the timer.
 */
package utils.javafx;

import javafx.animation.AnimationTimer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A function running at fixed time intervals.
 */
public abstract class QAnimationTimer extends AnimationTimer {

    private static final Logger LOGGER = LoggerFactory.getLogger(QAnimationTimer.class);

    /**
     * Interval in seconds, compared with frame times in nanoseconds.
     */
    private double updateIntervalS;
    private long lastUpdateNS;

    @Override
    public void handle(long nowNS) {
        // While paused the timer stays registered and frames keep arriving, but they are ignored.
        if (isPaused) {
            return;
        }

        boolean update = false;
        long elapsedNS = nowNS - lastUpdateNS;
        // The interval is converted to nanoseconds, for example 0.5 s gives 500,000,000 ns. The
        // elapsed time must strictly exceed it, so an update runs on the first frame after the
        // interval has passed.
        if (elapsedNS > updateIntervalS * (1_000_000_000)) {
            update = true;
            lastUpdateNS = nowNS;
        }

        if (!update) {
            return;
        }
        handleUpdate(nowNS);
    }


    /**
     * Starts true, so frames are ignored until start() or restart() clears it.
     */
    private boolean isPaused = true;

    // ===============================================================================================================
    //	CONSTRUCTOR
    // ===============================================================================================================
    public QAnimationTimer(double updateIntervalS) {
        this.updateIntervalS = updateIntervalS;
    }

    @Override
    public void start() {
        LOGGER.debug("Starting QAnimationTimer@{}", this.hashCode());
        lastUpdateNS = System.nanoTime();
        // Backdating by 2 s makes the first frame update at once for any interval up to 2 s;
        // longer intervals still wait for the remainder.
        lastUpdateNS -= 2_000_000_000L; // go 2 s in past so first update occurs rapidly
        isPaused = false;
        super.start();
    }

    @Override
    public void stop() {
        LOGGER.debug("Stopping QAnimationTimer@{}", this.hashCode());
        this.isPaused = true;
        super.stop();
    }

    /**
     * Unlike stop, the timer keeps running; restart resumes without resetting lastUpdateNS, so an
     * update follows on the next frame if the interval has elapsed.
     */
    public void pause() {
        this.isPaused = true;
    }

    public void restart() {
        this.isPaused = false;
    }

    public boolean isSameTimeInterval(double tInterval) {
    	// Intervals within 1 ms (1e-3 s) of each other count as the same.
    	return Math.abs(tInterval - updateIntervalS) < 1e-3;
    }
    
    public void setTimeInterval(double newUpdateIntervalS) {
        if (isSameTimeInterval(newUpdateIntervalS)) {
            return;
        }

        // While paused only the value changes; there is no restart, and start is not called.
        if (isPaused) {
            updateIntervalS = newUpdateIntervalS;
            return;
        }

        // Restarting also resets the backdated timestamp, so the next update comes almost at once.
        stop();
        updateIntervalS = newUpdateIntervalS;
        start();
    }

    public double getTimeInterval() {
        return updateIntervalS;
    }

    public abstract void handleUpdate(long nowNS);
}
