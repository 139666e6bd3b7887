package eventCanvas;

import javafx.scene.canvas.GraphicsContext;

/**
 * Draws custom content over a chart's data area
 */
public interface ChartCustomDraw {

    /**
     * Fill, stroke and alpha set on gc here stay set for later drawing unless they are saved and
     * restored.
     */
    void customDraw(GraphicsContext gc);
}
