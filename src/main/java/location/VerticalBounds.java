/*
 * Holds an immutable vertical window as min and max fractions of the full vertical extent. It is
 * either the shared MAXIMIZED_BOUNDS constant or a FRACTION value built by createFractionBounds,
 * which checks range and order. Zoom and pan return new instances that are clamped to [0, 1] and
 * pass through that same check. populateWindowProperties and fromWindowProperties store and read
 * the bounds in Properties under window.vertical.* keys. A missing or unknown mode reads back as
 * maximized.
 */
package location;

import chart2d.PanDirection;
import chart2d.ZoomDirection;

import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

public class VerticalBounds {
    /**
     * Fractions 0 and 1 let zoom and pan on the maximized bounds work on the full range.
     */
    public static final VerticalBounds MAXIMIZED_BOUNDS = new VerticalBounds(VerticalLocationMode.MAXIMIZED, 0d, 1d);

    private final VerticalLocationMode verticalLocationMode;
    /**
     * Boxed values are unboxed in createFractionBounds, so a null fraction throws
     * NullPointerException there.
     */
    private final Double minFraction;
    private final Double maxFraction;

    private VerticalBounds(VerticalLocationMode verticalLocationMode, Double minFraction, Double maxFraction) {
        this.verticalLocationMode = verticalLocationMode;
        this.maxFraction = maxFraction;
        this.minFraction = minFraction;
    }

    public static VerticalBounds createFractionBounds(Double minFraction, Double maxFraction) {
        // Both fractions must lie in [0, 1] with max not below min; equal values, a zero-height
        // window, are accepted.
        if (minFraction < 0.0 || minFraction > 1.0 || maxFraction < 0.0 | maxFraction > 1.0 || maxFraction < minFraction)
            throw new IllegalArgumentException("Invalid fraction values min(" + minFraction + "), max(" + maxFraction + ")");
        return new VerticalBounds(VerticalLocationMode.FRACTION, minFraction, maxFraction);
    }
    /**
     * fraction is the share of the current height removed (IN) or added (OUT); an IN fraction
     * above 1 gives a negative height, which createFractionBounds rejects.
     */
    public VerticalBounds copyAndZoomByFraction(double fraction, ZoomDirection zoomDirection, double maintainPointFractionInCurrentScreen) {
        // resize around the maintained point, clamped to [0, 1]
        double currentHeight = maxFraction - minFraction;
        double delta = currentHeight * fraction;
        double revisedHeight = 0.0;
        switch (zoomDirection) {
            case IN:
                revisedHeight = currentHeight - delta;
                break;
            case OUT:
                revisedHeight = currentHeight + delta;
                break;
        }
        // Example: bounds 0.2 to 0.6 (height 0.4), point at 0.5 gives 0.4; zooming IN by 0.5 gives
        // height 0.2, split 0.1 below and 0.1 above, so 0.3 to 0.5 with the point still
        // mid-screen.
        double maintainPointInFullScale = (maintainPointFractionInCurrentScreen * currentHeight) + minFraction;
        double downScaleFraction = revisedHeight * maintainPointFractionInCurrentScreen;
        double upScaleFraction = revisedHeight * (1.0 - maintainPointFractionInCurrentScreen);
        // Each edge is clamped on its own, so near a limit the window is cut short rather than
        // shifted; for example, 0.8 to 1.0 zoomed OUT by 1.0 around 0.5 gives 0.7 to 1.0, height
        // 0.3 not 0.4.
        double revisedYMax = Math.min(1.0, maintainPointInFullScale + upScaleFraction);
        double revisedYMin = Math.max(0.0, maintainPointInFullScale - downScaleFraction);
        return VerticalBounds.createFractionBounds(revisedYMin, revisedYMax);
    }

    /**
     * Pans vertical axis by a fraction of the current bounds.
     * @param fraction - fraction of current bounds travelled by move, positive UP is moving up (new bounds higher on the axis)
     */
    public VerticalBounds copyAndPanByFraction(double fraction, PanDirection direction) {
        // Only UP and DOWN are accepted; any other direction throws IllegalArgumentException.
        switch (direction) {
            case UP: {
                double windowYMax = maxFraction;
                double windowYMin = minFraction;
                double domain = windowYMax - windowYMin;
                double shift = domain*fraction;
                double updatedMax = windowYMax + shift;
                double updatedMin = windowYMin + shift;
                // Overshoot is clamped by sliding the window so its height is kept; for example,
                // 0.7 to 0.9 panned UP by 1.0 would reach 0.9 to 1.1 and becomes 0.8 to 1.0.
                if (updatedMax > 1d) {
                    updatedMax = 1d;
                    updatedMin = 1 - domain;
                }
                return VerticalBounds.createFractionBounds(updatedMin, updatedMax);
            } case DOWN: {
                double windowYMax = maxFraction;
                double windowYMin = minFraction;
                double domain = windowYMax - windowYMin;
                double shift = domain*fraction;
                double updatedMax = windowYMax - shift;
                double updatedMin = windowYMin - shift;
                // This mirrors the UP case at the lower limit, pinning min to 0 and max to the old
                // height.
                if (updatedMin < 0d) {
                    updatedMax = domain;
                    updatedMin = 0;
                }
                return VerticalBounds.createFractionBounds(updatedMin, updatedMax);
            } default:
                throw new IllegalArgumentException("Vertical bounds cannot be panned horizontally");
        }
    }
    public VerticalLocationMode getVerticalLocationMode() {
        return verticalLocationMode;
    }

    public Double getMinFraction() {
        return minFraction;
    }

    public Double getMaxFraction() {
        return maxFraction;
    }

    /**
     * Maximized bounds write only the mode key and leave any fraction keys already in the
     * Properties untouched.
     */
    public void populateWindowProperties(Properties properties) {
        switch (verticalLocationMode) {
            case MAXIMIZED: {
                properties.put("window.vertical.location.mode", verticalLocationMode.toString());
                break;
            } case FRACTION: {
                properties.put("window.vertical.location.mode", verticalLocationMode.toString());
                properties.put("window.vertical.fraction.min", Double.toString(minFraction));
                properties.put("window.vertical.fraction.max", Double.toString(maxFraction));
                break;
            } default: {
                // do nothing
            }
        }
    }

    public static Optional<VerticalBounds> fromWindowProperties(Properties properties) {
        // A missing, blank or unknown mode falls back to MAXIMIZED rather than to an empty result.
        VerticalLocationMode mode = VerticalLocationMode.fromString(properties.getProperty("window.vertical.location.mode")).orElse(VerticalLocationMode.MAXIMIZED);
        switch (mode) {
            case MAXIMIZED:
                return Optional.of(MAXIMIZED_BOUNDS);
            case FRACTION: {
                try {
                    String minRaw = properties.getProperty("window.vertical.fraction.min");
                    double min = Double.parseDouble(minRaw);
                    String maxRaw = properties.getProperty("window.vertical.fraction.max");
                    double max = Double.parseDouble(maxRaw);
                    VerticalBounds fractionBounds = VerticalBounds.createFractionBounds(min, max);
                    return Optional.of(fractionBounds);
                } catch (NumberFormatException | NullPointerException e) {
                    return Optional.empty();
                }
            } default: {
                return Optional.empty();
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VerticalBounds that = (VerticalBounds) o;
        return verticalLocationMode == that.verticalLocationMode && Objects.equals(minFraction, that.minFraction) && Objects.equals(maxFraction, that.maxFraction);
    }

    @Override
    public int hashCode() {
        return Objects.hash(verticalLocationMode, minFraction, maxFraction);
    }

    @Override
    public String toString() {
        return "VerticalBounds{" +
                "verticalLocationMode=" + verticalLocationMode +
                ", minFraction=" + minFraction +
                ", maxFraction=" + maxFraction +
                '}';
    }
}
