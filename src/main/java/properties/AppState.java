/*
 * Tracks the application's progress through a fixed set of phases. Each phase holds an enabled
 * flag, a completion flag and a logging counter, all kept in one map inside a lazily created
 * shared instance. The constructor builds every entry and then applies the archive-view or
 * device-view defaults. Switching view later reapplies the matching defaults to the existing
 * entries. Callers query and set completion and count log output per phase through the accessors,
 * each of which looks the phase up in that map.
 */
package properties;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppState {


    //*************************************************************************************************
    // Singleton and constructor
    private static volatile AppState instance = null;

    /**
     * Double-checked locking: the volatile field lets the unsynchronised first check see a fully
     * built instance. The second check inside the lock stops two threads that both saw null from
     * each creating one.
     */
    public static AppState getInstance() {
        if (instance == null) {
            synchronized (AppState.class) {
                if (instance == null) {
                    instance = new AppState();
                }
            }
        }
        return instance;
    }

    /**
     * Public, so callers can also build separate instances whose state is not shared with
     * getInstance().
     */
    public AppState() {

        // Initialise the app phase tracking
        initialise();

    }
    //*************************************************************************************************


    //*************************************************************************************************
    // Application state - phases
    public enum AppPhase {

        STARTING_QPS("QPS is starting"),
        STARTING_QIS("Starting QIS"),
        CONNECTED_TO_QIS("Connected to QIS"),
        LAUNCHING("Launching QPS"),
        TRACE_LOADING_STARTING("Trace loading starting"),
        TRACE_LOADING_COMPLETE("Trace loading complete"),
        CACHE_GENERATING_STARTING("Commenced generating statistics/timeline caching"),
        CACHE_GENERATING_COMPLETE("Completed generating statistics/timeline caching"),
        STATS_CACHE_LOADING_COMPLETE("Successfully loaded statistics caching"),
        TIMELINE_CACHE_LOADING_COMPLETE("Successfully loaded timeline caching"),
        STAGE_CLOSING("Stage is closing"),
        SHUTTING_DOWN("QPS is shutting down");


        private final String phase;
        AppPhase(String phase) {
            this.phase = phase;
        }

    }
    /**
     * Per-phase record whose fields the outer class writes directly; every entry starts enabled,
     * not complete and with a zero counter.
     */
    static class EnabledCompleted {
        private boolean isEnabled;
        private boolean isComplete;
        private int loggingCounter;
        public EnabledCompleted(boolean isEnabled, boolean isComplete) {
            this.isEnabled = isEnabled;
            this.isComplete = isComplete;
            this.loggingCounter = 0;
        }
    }

    private boolean isDeviceView = false;       //Live updates from device or viewing data from exported ADC file
    private Map<AppPhase, EnabledCompleted> appState;

    /**
     * Every phase gets an entry here, so the accessors find a record for any AppPhase value, and
     * the LinkedHashMap keeps declaration order. Because isDeviceView is still false when the
     * constructor calls this, the archive defaults are the ones applied at construction.
     */
    private void initialise() {
        appState = new LinkedHashMap<>();
        appState.put(AppPhase.STARTING_QPS, new EnabledCompleted(true, false));
        appState.put(AppPhase.STARTING_QIS, new EnabledCompleted(true, false));
        appState.put(AppPhase.CONNECTED_TO_QIS, new EnabledCompleted(true, false));
        appState.put(AppPhase.LAUNCHING, new EnabledCompleted(true, false));
        appState.put(AppPhase.TRACE_LOADING_STARTING, new EnabledCompleted(true, false));
        appState.put(AppPhase.TRACE_LOADING_COMPLETE, new EnabledCompleted(true, false));
        appState.put(AppPhase.CACHE_GENERATING_STARTING, new EnabledCompleted(true, false));
        appState.put(AppPhase.CACHE_GENERATING_COMPLETE, new EnabledCompleted(true, false));
        appState.put(AppPhase.STATS_CACHE_LOADING_COMPLETE, new EnabledCompleted(true, false));
        appState.put(AppPhase.TIMELINE_CACHE_LOADING_COMPLETE, new EnabledCompleted(true, false));
        appState.put(AppPhase.STAGE_CLOSING, new EnabledCompleted(true, false));
        appState.put(AppPhase.SHUTTING_DOWN, new EnabledCompleted(true, false));

        // Switch app phase tracking depending on live view or archive view mode
        if (isDeviceView) {
            initialise_deviceView();
        }
        else {
            initialise_archiveView();
        }

    }

    // Default for device recording is to disable trace loading, etc
    private void initialise_deviceView() {
        // Don't check for any trace loading states
        appState.get(AppPhase.TRACE_LOADING_STARTING).isEnabled = false;
        appState.get(AppPhase.TRACE_LOADING_COMPLETE).isEnabled = false;
        appState.get(AppPhase.TRACE_LOADING_COMPLETE).loggingCounter = 0;

        // Disable cache generating/loading states
        appState.get(AppPhase.CACHE_GENERATING_STARTING).isEnabled = false;
        // Only the enabled flags are cleared here; completion flags keep their value, so a phase
        // marked complete before switching to device view still reports complete.
        appState.get(AppPhase.CACHE_GENERATING_COMPLETE).isEnabled = false;
        appState.get(AppPhase.STATS_CACHE_LOADING_COMPLETE).isEnabled = false;
        appState.get(AppPhase.TIMELINE_CACHE_LOADING_COMPLETE).isEnabled = false;
    }

    // Default for archive view is to reset completion of trace loading, cache loading etc
    private void initialise_archiveView() {
        // Reset trace loading completion states
        appState.get(AppPhase.TRACE_LOADING_STARTING).isComplete = false;
        appState.get(AppPhase.TRACE_LOADING_COMPLETE).isComplete = false;
        // Only the trace-loading-complete counter is reset; counters of other phases keep their
        // running totals across view switches.
        appState.get(AppPhase.TRACE_LOADING_COMPLETE).loggingCounter = 0;

        // Reset timeline caching checks
        appState.get(AppPhase.CACHE_GENERATING_STARTING).isComplete = false;
        // Archive view clears completion but leaves the enabled flags untouched, so trace and
        // cache phases disabled by an earlier device-view switch stay disabled.
        appState.get(AppPhase.CACHE_GENERATING_COMPLETE).isComplete = false;
        appState.get(AppPhase.STATS_CACHE_LOADING_COMPLETE).isComplete = false;
        appState.get(AppPhase.TIMELINE_CACHE_LOADING_COMPLETE).isComplete = false;
    }

    public boolean isDeviceView() { return isDeviceView; }
    public boolean isArchiveView() { return !isDeviceView; }
    /**
     * Switching view does not rebuild the map; it only reapplies that mode's defaults on top of
     * the current flags.
     */
    public void setToDeviceView() {
        isDeviceView = true;
        initialise_deviceView();
    }
    public void setToArchiveView() {
        isDeviceView = false;
        initialise_archiveView();
    }

    /**
     * Every enum constant has an entry, so the lookup yields null, and this throws, only when
     * appPhase itself is null.
     */
    public boolean isPhaseComplete(AppPhase appPhase) {
        EnabledCompleted ec = appState.get(appPhase);
        return ec.isComplete;
    }

    public boolean isPhaseInComplete(AppPhase appPhase) {
        return !isPhaseComplete(appPhase);
    }

    public void setToComplete(AppPhase appPhase) {
        appState.get(appPhase).isComplete = true;
    }
    public void setToInComplete(AppPhase appPhase) {appState.get(appPhase).isComplete = false;}

    public int getLoggingCounter(AppPhase appPhase) { return appState.get(appPhase).loggingCounter;}
    /**
     * No upper bound is applied; getLoggingCounter returns the running total since that phase's
     * counter was last reset.
     */
    public void incrementLoggingCounter(AppPhase appPhase) { appState.get(appPhase).loggingCounter += 1;}

    //*************************************************************************************************

}
