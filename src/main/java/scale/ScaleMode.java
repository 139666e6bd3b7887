/*
 * Names the two records a scale can be fitted to, and parses a mode name into an Optional.
 */
package scale;

import java.util.Optional;

public enum ScaleMode {
    FIT_TO_LOCAL_LIMITS,
    FIT_TO_ALL_TIME_LIMITS;

    public static Optional<ScaleMode> fromString(final String rawValue) {
        if (rawValue == null || rawValue.trim().isEmpty()) {
            return Optional.empty();
        }

        try {
            // Matching is case-sensitive after trimming, so a lower-case name yields empty.
            return Optional.of(ScaleMode.valueOf(rawValue.trim()));
        } catch (final IllegalArgumentException ile) {
            return Optional.empty();
        }
    }
}
