package breaker.model.state;

import java.util.Arrays;

public enum TriggerInGlitchMode {
    ONCE, CYCLE, PRBS;

    /**
     * Gets trigger glitch mode type corresponding to the specified raw device value for glitch source (regardless of case).
     * The glitch source type returned is one of the pre-defined values in enum type `TriggerInGlitchMode`, based on a
     * case-insensitive string match to the raw read value.
     *
     * @param rawDeviceValue raw string value as read from the device
     * @return the trigger glitch mode type corresponding to the specified raw device value
     */
    public static TriggerInGlitchMode fromDeviceValue(String rawDeviceValue) {
        // Null or blank device input returns null, the same result as an unrecognised value.
        if (rawDeviceValue == null) {
            return null;
        } else {
            // Trimming lets device replies padded with whitespace or line endings still match a
            // mode name.
            rawDeviceValue = rawDeviceValue.trim();
            if (rawDeviceValue.isEmpty()) {
                return null;
            }
        }

        // A final copy is needed because the reassigned parameter cannot be captured by the
        // lambda.
        final String finalRawDeviceType = rawDeviceValue;
        // Case-insensitive match against the constant names ONCE, CYCLE and PRBS; anything else
        // gives null.
        return Arrays.stream(values())
                .filter(triggerInGlitchMode -> triggerInGlitchMode.toString().equalsIgnoreCase(finalRawDeviceType))
                .findFirst().orElse(null);
    }
}
