/*
 * Measures how wide and tall a string renders in a given JavaFX font by laying it out in a Text
 * node and reading its layout bounds. The plain width, height and line-height calls reuse one
 * cached Text node per Font, so each call overwrites the text the last one left there. The
 * newline-stripping and wrapping variants build a fresh node each time instead. The cache is a
 * static HashMap shared by all callers and gains one entry per distinct Font.
 */
package chartUtils;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class QFontMetrics {
    /**
     * Keyed by Font, so equal fonts share a node and each new font adds a node that is never
     * removed.
     */
    private final static Map<Font, Text> fontTextMap = new HashMap<>();

    public static double computeStringWidth(Font font, String str) {
        Text text = getTextInstanceForFont(font);
        text.setText(str);
        return text.getLayoutBounds().getWidth();
    }

    public static double computeStringHeight(Font font, String str) {
        Text text = getTextInstanceForFont(font);
        text.setText(str);
        return text.getLayoutBounds().getHeight();
    }

    public static double computeStringWidth(Font font, String str, boolean stripNewlines) {
        if (!stripNewlines) return computeStringWidth(font, str);
        // With stripping on, newlines are removed so the string is measured as one joined line
        // rather than by its widest line.
        String strNewlineFree = str.replace("\n", "");
        Text text = new Text(strNewlineFree);
        text.setFont(font);
        return text.getLayoutBounds().getWidth();
    }

    /**
     * Estimates wrapped height from the unwrapped single-line width; for example, width 250 with
     * wrappingW 100 gives div 2.5, rounded up to 3, so three times one line's height.
     */
    public static double computeStringHeight(Font font, String str, double wrappingW) {
        String strNewlineFree = str.replace("\n", "");
        Text text = new Text(strNewlineFree);
        text.setFont(font);
        double w = text.getLayoutBounds().getWidth();
        double h = text.getLayoutBounds().getHeight();
        // A string strictly narrower than the wrap width counts as one line; one exactly as wide
        // falls through and also gives ceil(1.0) = 1.
        if (w < wrappingW) return h;
        double div = w / wrappingW;
        h *= Math.ceil(div);
        return h;
    }
    public static double getLineHeight(Font font) {
        // The cached node keeps the last string measured; reset it to a single empty line first.
        Text text = getTextInstanceForFont(font);
        text.setText("");
        return text.getLayoutBounds().getHeight();
    }

    private static Text getTextInstanceForFont(Font font) {
        Text text = fontTextMap.get(font);
        if (text == null) {
            text = new Text();
            text.setFont(font);
            fontTextMap.put(font, text);
        }
        return text;
    }
}
