/*
 * Fills the node's rectangle, built from two points, with the node's colour and alpha, then
 * restores the context's previous fill and alpha so later drawing is unaffected.
 */
package eventCanvas;

import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Paint;

public class EcnDragGesture extends EventCanvasNode
{
    public EcnDragGesture(Canvas parentCanvas, Point2D p1, Point2D p2)
    {
        super(parentCanvas,p1,p2);
    }

    @Override
    public void draw(GraphicsContext gc)
    {
        Paint savePaint = gc.getFill();
        double saveAlpha = gc.getGlobalAlpha();

        gc.setFill(color.getColor());
        gc.setGlobalAlpha(color.getAlpha());
        gc.fillRect(getX(), getY(), getWidth(), getHeight());

        gc.setFill(savePaint);
        gc.setGlobalAlpha(saveAlpha);
    }
}
