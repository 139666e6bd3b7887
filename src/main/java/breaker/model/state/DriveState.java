/*
 * Drive level a signal can be set to: none, low or high.
 */
package breaker.model.state;

import java.util.Arrays;

public enum DriveState {
    NONE,
    LOW,
    HIGH;

    /**
     * Trims the device text and matches a constant name ignoring case, so " high " gives HIGH;
     * null, blank or unknown text gives null.
     */
    public static DriveState fromDeviceValue(String rawDeviceValue) {
        if (rawDeviceValue == null)
            return null;
        rawDeviceValue = rawDeviceValue.trim();
        if (rawDeviceValue.isEmpty())
            return null;

        final String finalRawDeviceValue = rawDeviceValue;
        return Arrays.stream(values()).filter(
            (driveState) -> driveState.toString().equalsIgnoreCase(finalRawDeviceValue)).findFirst().orElse(null);
    }
}
