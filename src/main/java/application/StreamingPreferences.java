package application;

/**
 * Marks the class that holds the streaming preferences of the chart window
 */
public interface StreamingPreferences {
}
