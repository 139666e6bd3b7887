/*
 * Holds the settings and progress of an automatic on/off cycling mode: how long each on and off
 * phase lasts, how many cycles to run, whether cycling is running, and a running count of finished
 * cycles.
 */
package breaker.model.state;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Contains run-time state for hot-swap auto mode.
 */
public class HotSwapAutoState {
    private Duration onTime = Duration.ofSeconds(30);
    private Duration offTime = Duration.ofSeconds(30);
    /**
     * Defaults to 999999 cycles; the setter does no range check, so zero or negative values are
     * stored as given.
     */
    private int cyclesToRun = 999999;
    private CyclingState cyclingState = CyclingState.STOPPED;
    /**
     * Only the completed-cycle count is atomic; incrementCyclesComplete returns the value after
     * adding one (0 becomes 1 on the first call), and clearCyclesComplete sets it back to 0.
     */
    private final AtomicInteger cyclesComplete = new AtomicInteger(0);

    public Duration getOnTime() {
        return onTime;
    }

    public void setOnTime(Duration onTime) {
        this.onTime = onTime;
    }

    public Duration getOffTime() {
        return offTime;
    }

    public void setOffTime(Duration offTime) {
        this.offTime = offTime;
    }

    public int getCyclesToRun() {
        return cyclesToRun;
    }

    public void setCyclesToRun(int cyclesToRun) {
        this.cyclesToRun = cyclesToRun;
    }

    public CyclingState getCyclingState() {
        return cyclingState;
    }

    public void setCyclingState(CyclingState cyclingState) {
        this.cyclingState = cyclingState;
    }

    public void clearCyclesComplete() {
        cyclesComplete.set(0);
    }

    public int incrementCyclesComplete() {
        return cyclesComplete.incrementAndGet();
    }

    public int getCyclesComplete() {
        return cyclesComplete.get();
    }
}
