package utils.javafx;

import javafx.scene.paint.Color;

/**
 * Colour conversions for CSS styles and colour property files.
 */
public final class ColorUtil {

	private ColorUtil() {
	}

	/**
	 * @return "#rrggbb", or "#rrggbbaa" when the colour is not opaque; Color.web reads both back
	 */
	public static String toWebColor(Color color) {
		// Each channel from 0.0 to 1.0 is rounded to 0 to 255, e.g. 0.5 gives 128 (80 in hex).
		String rgb = String.format("#%02x%02x%02x", to255(color.getRed()), to255(color.getGreen()), to255(color.getBlue()));
		// Opaque colours leave out the alpha pair, so they stay six hex digits.
		if (color.getOpacity() < 1.0)
			return rgb + String.format("%02x", to255(color.getOpacity()));
		return rgb;
	}

	/**
	 * The colour's own opacity is replaced. The value must be 0.0 to 1.0 or the Color constructor
	 * throws.
	 */
	public static Color toTransparentColor(Color color, double opacity) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), opacity);
	}

	private static int to255(double value) {
		return (int) Math.round(value * 255.0);
	}
}
