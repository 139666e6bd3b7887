package breaker.model.state;

import java.util.Arrays;

public enum TriggerInType {
    EDGE, LEVEL;

    /**
     * Gets trigger type corresponding to the specified raw device value for trigger type (regardless of case).
     * The trigger type returned is one of the pre-defined values in enum type `TriggerInType`, based on a
     * case-insensitive string match to the raw read value.
     *
     * @param rawDeviceValue raw string value as read from the device
     * @return the trigger type corresponding to the specified raw device value
     */
    public static TriggerInType fromDeviceValue(String rawDeviceValue) {
        // Null or blank device input returns null, the same as an unmatched value, so callers
        // cannot tell the two apart.
        if (rawDeviceValue == null) {
            return null;
        } else {
            // Trimming lets padded device replies still match EDGE or LEVEL.
            rawDeviceValue = rawDeviceValue.trim();
            if (rawDeviceValue.isEmpty()) {
                return null;
            }
        }

        // Copied to a final variable so the lambda below can capture it.
        final String finalRawDeviceType = rawDeviceValue;
        return Arrays.stream(values())
                .filter(triggerInType -> triggerInType.toString().equalsIgnoreCase(finalRawDeviceType))
                .findFirst().orElse(null);
    }
}
