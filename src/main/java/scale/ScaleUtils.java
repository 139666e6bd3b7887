/*
 * Picks a power-of-thousand divisor for a value range so that axis numbers stay small.
 */
package scale;

public class ScaleUtils {
    private ScaleUtils() {
        // intentionally blank
    }

    public static double calculateOrderOfMagnitudeScaleFactor(final double min, final double max) {
        // The larger absolute bound decides: min -2.5e6 and max 4000 give dataMax 2.5e6 and factor
        // 1e6, while anything below 1000 keeps 1.0.
        final double dataMax = Math.max(Math.abs(min), Math.abs(max));
        final double scaleFactor;
        if (dataMax >= 1.0E12) {
            scaleFactor = 1.0E12;
        } else if (dataMax >= 1.0E9) {
            scaleFactor = 1.0E9;
        } else if (dataMax >= 1.0E6) {
            scaleFactor = 1.0E6;
        } else if (dataMax >= 1_000.0) {
            scaleFactor = 1_000.0;
        } else {
            scaleFactor = 1.0;
        }
        return scaleFactor;
    }
}
