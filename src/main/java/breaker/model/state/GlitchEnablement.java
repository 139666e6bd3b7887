/*
 * Glitch on/off setting of a signal.
 */
package breaker.model.state;

import java.util.Arrays;

public enum GlitchEnablement {
    ON,
    OFF;

    /**
     * Trims and matches "ON" or "OFF" ignoring case; null, blank or any other text yields null
     * rather than an exception.
     */
    public static GlitchEnablement fromDeviceValue(String rawDeviceValue) {
        if (rawDeviceValue == null)
            return null;
        rawDeviceValue = rawDeviceValue.trim();
        if (rawDeviceValue.isEmpty())
            return null;

        final String finalRawDeviceValue = rawDeviceValue;
        return Arrays.stream(values()).filter((glitchEnablement) ->
            glitchEnablement.toString().equalsIgnoreCase(finalRawDeviceValue)).findFirst().orElse(null);
    }
}
