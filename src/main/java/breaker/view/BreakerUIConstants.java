package breaker.view;

import java.util.Arrays;
import java.util.List;

import javafx.scene.paint.Color;

public class BreakerUIConstants {

	/**
	 * Holds constants only and is never instantiated.
	 */
	private BreakerUIConstants() {}

	//column percent for left side of main UI - signal assignment
	public static final int MAIN_UI_LEFT_COLUMN_PERCENT = 40;

	//colors of main UI buttons for real signals indicating state
	public static Color CONNECTED_BACKGROUND = Color.rgb(144, 238, 144);
	/**
	 * These colors are public and non-final, so a change made anywhere applies to every later use.
	 */
	public static Color DISCONNECTED_BACKGROUND = Color.rgb(219, 112, 147);
	public static Color PARTIAL_BACKGROUND = Color.rgb(255, 160, 122);

	//disabled color
	public static Color DISABLED = Color.DARKGRAY;

	//12 colors for sources, reused to switch between states
	//CSS #HEX_CODE
	public static List<Color> SOURCE_COLORS = Arrays.asList(
			Color.web("#FFC20A"), Color.web("#0C7BDC"), Color.web("#1AFF1A"),
			Color.web("#D41159"), Color.web("#FEFE62"), Color.web("#D35FB7"),
			Color.web("#E1BE6A"), Color.web("#40B0A6"), Color.web("#005AB5"),
			Color.web("#DC3220"), Color.web("#E66100"), Color.web("#5D3A9B"));
}
