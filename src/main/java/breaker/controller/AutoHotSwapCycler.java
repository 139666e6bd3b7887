/*
 * Repeatedly toggles the breaker's hot plug state on one background thread, using the on time, off
 * time and cycle count read from the controller's hot swap auto state when start is called. The
 * first toggle goes to the opposite of the current hot plug state, waits, and then returns to the
 * original state, so each cycle ends where it began. The running flag is shared between the caller
 * and the worker thread: stop clears it and cancels the task with interruption, and the loop
 * checks it between steps. Once the loop exits by count, flag or interrupt, the controller is told
 * cycling stopped and the stop annotation is applied if it is enabled.
 */
package breaker.controller;

import breaker.model.annotations.BreakerAnnotationConfig;
import breaker.model.annotations.BreakerAnnotationEvent;
import breaker.model.state.CyclingState;
import breaker.model.state.HotPlugState;
import breaker.model.state.HotSwapAutoState;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Performs auto cycling with configurations from an instance of {@link BreakerController};
 */
public class AutoHotSwapCycler {
    private final BreakerController breakerController;
    private final ExecutorService executorService;

    /**
     * Set to true inside the submitted task, not at submit time, and cleared by both stop and the
     * task's own exit.
     */
    private boolean running = false;
    private Future<?> future;

    public AutoHotSwapCycler(BreakerController breakerController) {
        this.breakerController = breakerController;
        // A single thread means one cycle task executes at a time; a further submission would wait
        // behind it.
        this.executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Starts performing auto-cycles
     */
    public void start() {
        // Times, states and count are captured here, so changing the settings during a run does
        // not affect that run.
        if (!isRunning()) {
            HotSwapAutoState hotSwapAutoState = this.breakerController.getBreakerState().getHotSwapAutoState();
            HotPlugState initialState = this.breakerController.getBreakerState().getHotPlugState();

            // Set up hot swap times and states based on current hot plug state
            Duration onTime = hotSwapAutoState.getOnTime();
            Duration offTime = hotSwapAutoState.getOffTime();
            // Any state other than DISCONNECTED is treated as connected; for example, starting
            // DISCONNECTED gives CONNECTED held for onTime, then DISCONNECTED held for offTime.
            HotPlugState firstState = initialState == HotPlugState.DISCONNECTED ? HotPlugState.CONNECTED : HotPlugState.DISCONNECTED;
            long firstStateTime = initialState == HotPlugState.DISCONNECTED ? onTime.toMillis() : offTime.toMillis();

            HotPlugState secondState = initialState == HotPlugState.DISCONNECTED ? HotPlugState.DISCONNECTED : HotPlugState.CONNECTED;
            long secondStateTime = initialState == HotPlugState.DISCONNECTED ? offTime.toMillis() : onTime.toMillis();

            int cyclesToRun = hotSwapAutoState.getCyclesToRun();
            // The start annotation is applied on the caller's thread before the task is queued.
            if (breakerController.isBreakerAnnotationEventEnabled(BreakerAnnotationEvent.AUTO_CYCLE_START)) {
                BreakerAnnotationConfig breakerAnnotationConfig = breakerController.getAnnotationConfig(BreakerAnnotationEvent.AUTO_CYCLE_START);
                breakerController.applyAnnotation(breakerAnnotationConfig);
            }

            future = executorService.submit(() -> {
                setRunning(true);
                // The completed-cycles counter restarts from zero on every run.
                breakerController.clearHotSwapCompletedCycles();
                int cycles = 0;
                // A cyclesToRun of zero or less skips the loop and goes straight to the stop
                // reporting below.
                while (cycles < cyclesToRun && isRunning()) {
                    // firstStateTime is the amount of time we wait after the first state
                    breakerController.runHotPlugEvent(firstState);
                    try {
                        // The interrupt from stop's cancel(true) lands in one of these sleeps and
                        // ends the loop.
                        Thread.sleep(firstStateTime);
                    } catch (InterruptedException e) {
                        break;
                    }
                    // Re-checked so a stop during the first wait does not produce the second
                    // toggle.
                    if (!isRunning()) break;
                    breakerController.runHotPlugEvent(secondState);
                    // Counted before the second wait, so an interrupt during that wait still
                    // counts the cycle, while the local count does not advance.
                    breakerController.incrementHotSwapCompletedCycles();
                    try {
                        Thread.sleep(secondStateTime);
                    } catch (InterruptedException e) {
                        break;
                    }
                    cycles++;
                }
                setRunning(false);
                // Runs even after cancellation, because cancel only interrupts the thread and the
                // lambda continues to this point.
                breakerController.runAutoHotSwapEvent(CyclingState.STOPPED);

                if (breakerController.isBreakerAnnotationEventEnabled(BreakerAnnotationEvent.AUTO_CYCLE_STOP)) {
                    BreakerAnnotationConfig breakerAnnotationConfig = breakerController.getAnnotationConfig(BreakerAnnotationEvent.AUTO_CYCLE_STOP);
                    breakerController.applyAnnotation(breakerAnnotationConfig);
                }
            });
        }
    }

    /**
     * Stops auto-cycling, interrupting the running cycle task
     */
    public void stop() {
        if (isRunning()) {
            setRunning(false);
            if (future != null && !future.isCancelled() && !future.isDone()) {
                // The future reference is dropped only when it was still pending; a finished
                // future stays assigned.
                future.cancel(true);
                future = null;
            }
        }
    }

    private boolean isRunning() {
        return this.running;
    }

    private void setRunning(boolean running) {
        this.running = running;
    }

    public void shutdown() {
        stop();
        // After this, start would submit to a shut-down executor, which throws
        // RejectedExecutionException.
        executorService.shutdown();
    }
}
