/*
 * Holds a few mutable device settings behind plain getters and setters. The setters store whatever
 * is passed, with no range or null checks, so callers own validation.
 */
package device.model;

/**
 * A representation of the mutable properties of a physical device. Note: This is NOT
 * a complete set of device properties as those are dependent on the type of device
 * modelled.
 */
public class CommonDeviceState {

    /**
     * Sentinel used as the initial output mode until a mode is set.
     */
    public static final String UNKNOWN_OUTPUT_MODE = "UNKNOWN";

    /**
     * Starts as UNKNOWN until a caller reports the actual state.
     */
    private PowerState powerState = PowerState.UNKNOWN;
    private String outputMode = UNKNOWN_OUTPUT_MODE;
    /**
     * Starts at 0; the setter accepts any int, including negative values or values over 100.
     */
    private int recordTriggerPrePercentage = 0;

    /**
     * Both flags start false and change only through their setters.
     */
    private boolean devicePerformanceStatsEnabled = false;
    private boolean deviceStreamValidationEnabled = false;

    public PowerState getPowerState() {
        return this.powerState;
    }

    public void setPowerState(PowerState powerState) {
        this.powerState = powerState;
    }

    public String getOutputMode() {
        return this.outputMode;
    }

    public void setOutputMode(String outputMode) {
        this.outputMode = outputMode;
    }

    public int getRecordTriggerPrePercentage() {
        return this.recordTriggerPrePercentage;
    }

    public void setRecordTriggerPrePercentage(int recordTriggerPrePercentage) {
        this.recordTriggerPrePercentage = recordTriggerPrePercentage;
    }

    public boolean isDevicePerformanceStatsEnabled() {
        return this.devicePerformanceStatsEnabled;
    }

    public void setDevicePerformanceStatsEnabled(boolean devicePerformanceStatsEnabled) {
        this.devicePerformanceStatsEnabled = devicePerformanceStatsEnabled;
    }

    public boolean isDeviceStreamValidationEnabled() {
        return this.deviceStreamValidationEnabled;
    }

    public void setDeviceStreamValidationEnabled(boolean deviceStreamValidationEnabled) {
        this.deviceStreamValidationEnabled = deviceStreamValidationEnabled;
    }

}
