package eventCanvas;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.BlendMode;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * Used to save draw parameters before drawing an area.
 * After the area is drawn, the {@link #restoreData restoreData} method can be called to restore
 * the parameters
 */
public class SaveDrawData {
    private final Paint savePaint;
    private final double saveAlpha;
    private final BlendMode saveBlendMode;
    private final Paint saveStrokeColor;
    private final double saveLineWidth;
    private final Font saveFont;
    private final TextAlignment saveTextAlignment;

    /**
     * Captures only these seven settings; transforms, clip and other state are not saved.
     */
    public SaveDrawData(GraphicsContext gc) {
        savePaint = gc.getFill();
        saveAlpha = gc.getGlobalAlpha();
        saveBlendMode = gc.getGlobalBlendMode();
        saveStrokeColor = gc.getStroke();
        saveLineWidth = gc.getLineWidth();
        saveFont = gc.getFont();
        saveTextAlignment = gc.getTextAlign();
    }

    /**
     * Restores onto whichever context is passed, which is normally the one captured from.
     */
    public void restoreData(GraphicsContext gc) {
        gc.setTextAlign(saveTextAlignment);
        gc.setFont(saveFont);
        gc.setStroke(saveStrokeColor);
        gc.setLineWidth(saveLineWidth);
        gc.setGlobalBlendMode(saveBlendMode);
        gc.setFill(savePaint);
        gc.setGlobalAlpha(saveAlpha);
    }
}
