/*
 * Holds shared JavaFX styling for the device controls: two inline CSS strings for on and off text,
 * three rounded background fills for the disabled, off and on states, and a toolbar colour.
 */
package application.chartWindow.tabPanes.controls;

import javafx.geometry.Insets;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;

public class CommonStylingConstants {

	/**
	 * Both text styles keep a transparent background and bold weight, and differ only in text
	 * colour.
	 */
	public static final String ON_STYLE = "-fx-background-color: transparent; -fx-text-fill: #808080; -fx-font-weight : bold;";

	public static final String OFF_STYLE = "-fx-background-color:  transparent; -fx-text-fill: #E3E3E3; -fx-font-weight : bold;";

	/**
	 * All three fills use a 4.0 corner radius with no insets.
	 */
	public static final Background DISABLE_FILL = new Background(
			new BackgroundFill(Color.GRAY, new CornerRadii(4.0), Insets.EMPTY));

	public static final Background OFF_FILL = new Background(
			new BackgroundFill(Color.web("#db3030"), new CornerRadii(4.0), Insets.EMPTY));

	public static final Background ON_FILL = new Background(
			new BackgroundFill(Color.web("#c0ef7a"), new CornerRadii(4.0), Insets.EMPTY));

	public static final Color DEFAULT_TOOLBAR_COLOR = Color.web("#ececec");


	/**
	 * Private so that the class serves only its static constants.
	 */
	private CommonStylingConstants() {
		// prevent instantiation
	}
	

}
