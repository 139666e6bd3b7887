package location;

import java.util.Optional;

public enum VerticalLocationMode {
    MAXIMIZED, // the chart covers the full vertical extent
    FRACTION;  // the chart covers a vertical subset of the full extent, given as min and max fractions

    /**
     * Returns empty for null, blank or unknown names; surrounding whitespace is ignored, but
     * matching is case sensitive.
     */
    public static Optional<VerticalLocationMode> fromString(String rawValue) {
        if (rawValue == null || rawValue.trim().isEmpty()) return Optional.empty();
        try {
            return Optional.of(VerticalLocationMode.valueOf(rawValue.trim()));
        } catch (IllegalArgumentException ile) {
            return Optional.empty();
        }
    }
}
