package breaker.model.state;

import java.util.Arrays;

public enum TriggerInAction {
    POWER, GLITCH, OFF;

    /**
     * Gets trigger action type corresponding to the specified raw device value for action type (regardless of case).
     * The action type returned is one of the pre-defined values in enum type `TriggerInAction`, based on a
     * case-insensitive string match to the raw read value.
     *
     * @param rawDeviceValue raw string value as read from the device
     * @return the trigger action type corresponding to the specified raw device value, or null if null, blank or no match
     */
    public static TriggerInAction fromDeviceValue(String rawDeviceValue) {
        // Null and blank input both map to null, matching the behaviour for no match.
        if (rawDeviceValue == null) {
            return null;
        } else {
            // Trimming lets values with surrounding whitespace or line endings still match a
            // constant name.
            rawDeviceValue = rawDeviceValue.trim();
            if (rawDeviceValue.isEmpty()) {
                return null;
            }
        }

        // The trimmed value is copied to a final variable because the lambda below cannot capture
        // the reassigned parameter.
        final String finalRawDeviceType = rawDeviceValue;
        // Compares against toString, which for these constants is the constant name, ignoring
        // case.
        return Arrays.stream(values())
                .filter(triggerInAction -> triggerInAction.toString().equalsIgnoreCase(finalRawDeviceType))
                .findFirst().orElse(null);
    }
}
