/*
 * Enforces an optional maximum recording length for the recording tab. RecordingTabPane stores the
 * limit and its unit here and sets the enabled flag. It calls setRecordingState(true) when
 * streamed data arrives, and the same flag is checked again on every tick. The counter adds a
 * fixed dt per tick instead of reading a clock, and it compares that sum against a limit already
 * converted to seconds.
 */
package application.chartWindow.tabPanes;

import application.StreamControlProperties;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Counts elapsed recording time in 0.1 s ticks on its own single-thread scheduler and, once the
 * limit is reached while a stream is running, asks once for the recording to stop and stops
 * ticking.
 */
public final class RecordingDuration implements Runnable {

    private final StreamControlProperties streamControlProperties;

    public enum TimeUnits{
        SECONDS,
        MINUTES,
        HOURS,
        DAYS,
        WEEKS,
        MONTHS,
        YEARS;
    }

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> scheduledFuture;

    /**
     * Seconds counted since the last start, built only from dt increments; reset to zero on every
     * start.
     */
    private double recordingTimerS;
    private boolean isMaximumRecordingTimeSet;
    /**
     * Holds the raw typed value until calculateMaxRecordingTimeS converts it, and seconds
     * afterwards.
     */
    private double maxRecordingTimeS;
    private String maximumRecordingsUnits;
    private boolean isStreamRunning;
    /**
     * Seconds added per tick; set to 0.1 at each start to match the 100 ms scheduling period.
     */
    private double dt;

    public RecordingDuration(StreamControlProperties streamControlProperties){
        this.streamControlProperties = streamControlProperties;
        this.isMaximumRecordingTimeSet = false;
        this.isStreamRunning = false;
        recordingTimerS = 0d;
        maximumRecordingsUnits = "SECS";
    }

    public boolean isStreamRunning(){
        return isStreamRunning;
    }

    public boolean isMaximumRecordingTimeSet(){
        return isMaximumRecordingTimeSet;
    }

    public void setMaximumRecordingTimeSet(boolean isMaximumRecordingTimeSet){
        this.isMaximumRecordingTimeSet = isMaximumRecordingTimeSet;
    }

    public void setMaximumRecordingTimeAndUnits(double maxRecordingTimeS, String maximumRecordingsUnits){
        this.maxRecordingTimeS = maxRecordingTimeS;
        this.maximumRecordingsUnits = maximumRecordingsUnits;
        calculateMaxRecordingTimeS();
    }

    /**
     * Converts in place: 2 with "MINS" becomes 120 and 1.5 with "HOURS" becomes 5400. "SECS" and
     * any other string leave the value as typed. Because it multiplies the stored field, it must
     * run only once after each new raw value is stored.
     */
    private void calculateMaxRecordingTimeS(){
        if(!maximumRecordingsUnits.equals("SECS")){
            if(maximumRecordingsUnits.equals("MINS")){
                maxRecordingTimeS = 60*maxRecordingTimeS;
            }
            else if(maximumRecordingsUnits.equals("HOURS")){
                maxRecordingTimeS = 3600*maxRecordingTimeS;
            }
        }
    }

    /**
     * Does nothing at all while no limit is set, so the running flag stays false. Each true call
     * resets the count and schedules a new task, so callers check isStreamRunning() first to avoid
     * stacking tasks.
     */
    public void setRecordingState(boolean isStreamRunning){
        if(!isMaximumRecordingTimeSet){
            return;
        }

        this.isStreamRunning = isStreamRunning;
        if(isStreamRunning) {
            recordingTimerS = 0d;
            dt = 0.1;
            scheduledFuture = scheduler.scheduleAtFixedRate(this, 0, 100, TimeUnit.MILLISECONDS);
        }
        else{
            scheduledFuture.cancel(false);
        }
    }

    @Override
    public void run(){
        if(!isMaximumRecordingTimeSet){
            return;
        }
        // With a 1 s limit the tenth tick sums to 0.9999999999999999, so the stop fires on the
        // eleventh tick, about 1.0 s after start because the first tick runs at once.
        recordingTimerS += dt;
        if(recordingTimerS >= maxRecordingTimeS){
            if(isStreamRunning){
                // A stop, not a toggle: the stream may already read as stopping, and a toggle
                // would then start a new recording.
                streamControlProperties.onToggleRecording(true, false);
                scheduledFuture.cancel(false);
                // Clearing the flag lets the next data callback from the tab pane start a fresh
                // count.
                isStreamRunning = false;
            }
        }
    }

    /**
     * Shuts the executor down so its worker thread, which is not a daemon, ends. The future is
     * null when no recording ever started.
     */
    public void shutdown() {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
        }
        scheduler.shutdown();
    }
}
