package device.model;

/**
 * An enum describing the power state of the test device. This is enum is not intended to be
 * a complete and complex binding to represent all potential power states. Instead, this is
 * just designed to represent some quick, high-level power states.
 */
public enum PowerState {

    UNKNOWN("Unknown", "Unknown state"),
    /**
     * The tooltip names the action to take, so it is the opposite of the current state.
     */
    OUTPUT_OFF("OFF", "Set Outputs On"),
    OUTPUT_ON("ON", "Set Outputs Off"),
    OUTPUT_DISABLED("Disabled", "Enable Outputs");

    private final String uiString;
    private final String tooltipString;

    PowerState(String uiString, String tooltipString) {
        this.uiString = uiString;
        this.tooltipString = tooltipString;
    }

    public String getUIString() { return this.uiString; }

    public String getTooltipString() { return this.tooltipString; }

    /**
     * Matching is case-insensitive and ignores surrounding whitespace; null, blank or unrecognised
     * input gives UNKNOWN.
     */
    public static PowerState fromDeviceString(String deviceString) {

        if ((deviceString == null) || (deviceString.trim().isEmpty())) {
            return PowerState.UNKNOWN;
        }

        String testString = deviceString.trim().toUpperCase();

        PowerState state;
        switch(testString) {
            // "PLUGGED" and "PULLED" map to on and off as well as "ON" and "OFF".
            case "ON":
            case "PLUGGED":
                state = PowerState.OUTPUT_ON;
                break;
            case "OFF":
            case "PULLED":
                state = PowerState.OUTPUT_OFF;
                break;
            case "DISABLED":
                state = PowerState.OUTPUT_DISABLED;
                break;
            default:
                state = PowerState.UNKNOWN;
                break;
        }

        return state;
    }
}
