package eventCanvas;

import javafx.scene.paint.Color;

/**
 * The fill colour and the alpha a chart node is drawn with
 */
public class EcnColor {

    /**
     * Defaults to opaque black until a colour and alpha are set.
     */
    private Color color = Color.BLACK;
    private double alpha = 1.0;

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public double getAlpha() {
        return alpha;
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }
}
