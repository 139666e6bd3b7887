package chartUtils;

import javafx.scene.canvas.Canvas;
import javafx.scene.layout.Pane;

/**
 * A canvas that takes the size of the pane it is given (none when the pane is null); subclasses
 * draw their content in draw()
 */
public class ResizableCanvas extends Canvas {

	/**
	 * With a null pane nothing is bound, and the canvas keeps its default 0 by 0 size.
	 */
	public ResizableCanvas(Pane pane) {
		if (pane != null) {
			widthProperty().bind(pane.widthProperty());
			heightProperty().bind(pane.heightProperty());
		}
	}

	/**
	 * Draws the canvas content; a plain canvas has none
	 */
	public void draw() {
	}
}
