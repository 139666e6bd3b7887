package breaker.controller;

import breaker.model.measure.LiveMeasurements;
import breaker.model.support.Measurement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class responsible for asynchronously requesting and storing the current measurements of the breaker.
 * Utilizes a {@link BreakerController} to get the required values.
 */
public class LiveMeasurementWorker {

    private final LiveMeasurements liveMeasurements = new LiveMeasurements();
    private final BreakerController breakerController;
    private final ScheduledExecutorService executorService;
    private final List<Measurement> allMeasurements;
    private final List<Measurement> enabledMeasurements = new CopyOnWriteArrayList<>();

    private final Map<Measurement, String> unitMap = new HashMap<>();
    private ScheduledFuture<?> scheduledFuture;

    public LiveMeasurementWorker(BreakerController breakerController) {
        this.breakerController = breakerController;
        executorService = Executors.newScheduledThreadPool(1);

        // The unit map and enabled list below are built once from this list. Measurements added to
        // it later get no unit entry.
        allMeasurements = breakerController.getBreakerSupport().getMeasurementsAsList();

        // Set the proper units based on the types of the Measurement, if the unit doesn't already exist from
        // the device read.
        for (Measurement measurement : allMeasurements) {
            String unit = measurement.getUnit();
            if (unit == null) {
                // A unit from the device takes precedence. Otherwise the type, in any case, picks
                // the unit: for example "SelfVoltage" gives "mV", and an unlisted type gives
                // "mUnknowns".
                unit = switch (measurement.getType().toLowerCase()) {
                    case "voltage", "selfvoltage" -> "mV";
                    case "power" -> "mW";
                    case "current" -> "mA";
                    default -> "mUnknowns";
                };
            }
            unitMap.put(measurement, unit);
        }

        // Sets the default enabled channels, excluding the self measurements
        allMeasurements.stream()
                .filter(measurement -> !measurement.getType().toLowerCase().contains("self"))
                .forEach(enabledMeasurements::add);
    }

    /**
     * Start to asynchronously poll Breaker for channel values
     *
     * @param initialDelay delay first time call to getMeasurement task
     * @param period       period between calls to the getMeasurement task
     * @param periodUnit   the unit controlling period and delay
     */

    public void startMeasuring(long initialDelay, long period, TimeUnit periodUnit) {
        // Calling this again replaces the running schedule instead of adding a second one.
        if (scheduledFuture != null && !scheduledFuture.isDone()) {
            stopMeasuring();
        }
        scheduledFuture = executorService.scheduleAtFixedRate(this::updateMeasurements, initialDelay, period, periodUnit);
    }

    /**
     * Stop asynchronously polling Breaker for channel values, doesn't interrupt current, but stops future poll requests.
     */
    public void stopMeasuring() {
        if (scheduledFuture != null && !scheduledFuture.isDone()) {
            // Passing false lets a poll already in progress finish, and only later runs are
            // dropped.
            scheduledFuture.cancel(false);
        }
    }

    /**
     * Returns true if this worker is currently running
     */
    public boolean isRunning() {
        return scheduledFuture != null && !scheduledFuture.isDone() && !scheduledFuture.isCancelled();
    }

    /**
     * Disables all channels.
     */
    public void clearEnabledChannels() {
        enabledMeasurements.clear();
    }

    /**
     * Enable or disable a single measurement channel
     *
     * @param group channel group
     * @param name  channel name
     * @param state state to set the channel to
     */
    public void updateMeasurementChannelEnabled(String group, String name, boolean state) {
        // Group and name are matched ignoring case. If nothing matches, the call does nothing.
        // Enabling a measurement that is already enabled does not add a duplicate.
        allMeasurements.stream()
                .filter(measurement -> measurement.getType().equalsIgnoreCase(group) && measurement.getName().equalsIgnoreCase(name))
                .findAny()
                .ifPresent(measurement -> {
                    if (state) {
                        if (!enabledMeasurements.contains(measurement)) {
                            enabledMeasurements.add(measurement);
                        }
                    } else {
                        enabledMeasurements.remove(measurement);
                    }
                });
    }

    public LiveMeasurements getLiveMeasurements() {
        return liveMeasurements;
    }

    public List<Measurement> getEnabledMeasurements() {
        return enabledMeasurements;
    }

    public List<Measurement> getAllMeasurements() {
        return allMeasurements;
    }

    public Map<Measurement, String> getUnitMap() {
        return unitMap;
    }

    private void updateMeasurements() {
        for (Measurement measurement : enabledMeasurements) {
            // Each value is stored with both the unit from unitMap and the unit reported with the
            // value.
            breakerController.getMeasurement(measurement, (value, unit) ->
                    liveMeasurements.setMeasurementValue(measurement, unitMap.get(measurement), value, unit)
            );
        }
    }

    /**
     * Shutdown the polling executor to end this instance from running.
     */
    public void shutdown() {
        stopMeasuring();
        executorService.shutdown();
    }
}
