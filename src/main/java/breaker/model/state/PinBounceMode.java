package breaker.model.state;

import java.util.Arrays;

/**
 * Indicates type of pin bounce.
 */
public enum PinBounceMode {
    /**
     * Each member has a label for display and a separate value used as a parameter string, so the
     * two can differ without changing the other.
     */
    NONE("None", "NONE"),
    SIMPLE("Simple", "SIMPLE"),
    USER("User", "USER");

    private final String displayName;
    private final String parameterValue;

    PinBounceMode(String displayName, String parameterValue) {
        this.displayName = displayName;
        this.parameterValue = parameterValue;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getParameterValue() {
        return parameterValue;
    }

    /**
     * Gets the enum member corresponding to the specified string name.
     *
     * @param testName the string name to test
     * @return matching member of the enum, or null if no match
     */
    public static PinBounceMode fromDisplayName(String testName) {
        // Matching ignores case, so "simple" and "SIMPLE" both give SIMPLE; a null argument
        // matches nothing and yields null rather than throwing.
        return Arrays.stream(values())
                .filter(pinBounceMode -> pinBounceMode.displayName.equalsIgnoreCase(testName))
                .findFirst().orElse(null);
    }

    /**
     * Gets the enum member corresponding to the specified parameter value string.
     *
     * @param testName the parameter value string to test
     * @return matching member of the enum, or null if no match
     */
    public static PinBounceMode fromParameterValue(String testName) {
        // Same lookup as fromDisplayName but against the parameter value; callers must handle a
        // null result for unknown input.
        return Arrays.stream(values())
                .filter(pinBounceMode -> pinBounceMode.parameterValue.equalsIgnoreCase(testName))
                .findFirst().orElse(null);
    }
}
