package breaker.model.state;

/**
 * Defines jumper state values for power injection section of app GUI.
 */
public enum PowerInjectionJumperState {
    ON("ON"),
    OFF("OFF"),
    /**
     * Display text for this member is "N/A", not its constant name.
     */
    NOT_APPLICABLE("N/A");

    private final String displayName;

    PowerInjectionJumperState(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
