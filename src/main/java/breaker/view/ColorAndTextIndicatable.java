package breaker.view;

import javafx.scene.paint.Color;

/**
 * interface for color and text indicator widget
 */
public interface ColorAndTextIndicatable {
	/**
	 * Shown in upper case by ColorAndTextStateIndicator and must not return null.
	 */
	String getDisplayName();
	/**
	 * Fill color used for the indicator circle.
	 */
	Color getColor();
}
