/*
 * Glitch cycle modes, fixed period or PRBS, each pairing a UI label with its command parameter.
 */
package breaker.model.state;

import java.util.Arrays;

public enum GlitchCycleMode {
    FIXED("Fixed Period", "cyc"),
    PRBS("PRBS", "prbs");

    private final String displayName;
    private final String commandParam;

    GlitchCycleMode(String displayName, String commandParam) {
        this.displayName = displayName;
        this.commandParam = commandParam;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCommandParam() {
        return commandParam;
    }

    /**
     * Matches the UI label ignoring case, so "prbs" gives PRBS; an unknown or null label gives
     * null.
     */
    public static GlitchCycleMode fromDisplayName(final String test) {
        return Arrays.stream(values()).filter((glitchCycleMode ->
            glitchCycleMode.getDisplayName().equalsIgnoreCase(test))).findFirst().orElse(null);
    }
}
