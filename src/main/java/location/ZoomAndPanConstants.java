/*
 * Fractions of the current window that serve as step sizes for zooming and panning.
 */
package location;

public class ZoomAndPanConstants {
    // fractional values used to zoom the main chart panel
    public static final double MAIN_CHART_TIME_INWARD_ZOOM_FRACTION = 0.1;
    /**
     * With the time zoom arithmetic above, zooming in by 0.1 leaves 0.9 of the width, and 0.9 × (1
     * + 1/9) = 1.
     */
    public static final double MAIN_CHART_TIME_OUTWARD_ZOOM_FRACTION = 0.11111111111111112;
    public static final double MAIN_CHART_Y_INWARD_ZOOM_FRACTION = 0.05;
    /**
     * Numerically, (1 − 0.05) × (1 + this value) = 1.
     */
    public static final double MAIN_CHART_Y_OUTWARD_ZOOM_FRACTION = 0.052631578947368425;

    public static final double TIMELINE_INWARD_ZOOM_FRACTION = 0.5;
    public static final double TIMELINE_OUTWARD_ZOOM_FRACTION = 1.0;

    public static final double PAN_FRACTION = 0.05;

}
