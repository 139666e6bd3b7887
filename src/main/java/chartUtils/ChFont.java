package chartUtils;

import javafx.scene.paint.Color;

/**
 * A chart font definition: the size range, the font family and the text and background colours
 */
public class ChFont {

	public final double minSize;
	public final double maxSize;
	public final String fontFamily;
	public final Color color;
	public final Color backgroundColor;

	public ChFont(double minSize, double maxSize, String fontFamily, Color color, Color backgroundColor) {
		this.minSize = minSize;
		this.maxSize = maxSize;
		this.fontFamily = fontFamily;
		this.color = color;
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Only maxSize has a getter; the other fields are read directly as public finals.
	 */
	public double getMaxSize() {
		return maxSize;
	}
}
