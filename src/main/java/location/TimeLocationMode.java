/*
 * Three modes for how a chart's time location is placed.
 */
package location;

public enum TimeLocationMode {
    FIXED_LOCATION,
    ROLLING_LATEST,
    MAXIMIZED
}
