/*
 * Builds a small round "?" button whose tooltip shows help text on hover. The text and visibility
 * can be set before the node exists and are applied when createNode builds it. Later setter calls
 * are forwarded to the live button and tooltip if one has been built.
 */
package utils.javafx;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.shape.Circle;

/**
 * Draws a circle with a "?" inside, showing a tooltip on hover.
 */
public class LabelInCircle {

    /**
     * Radius in pixels; the button is fixed to a square of twice this size.
     */
    private final int radius;

    private String tooltipText;
    /**
     * Null until createNode runs; the setters check for that before touching it.
     */
    private QTooltip tooltip;

    /**
     * Kept separately so a value set before createNode is applied when the button is made.
     */
    private boolean visible = true;
    private Button button;


    // ===============================================================================================================
    //	CONSTRUCTORS
    // ===============================================================================================================
    public LabelInCircle(String tooltipText) {
        // Default radius 8 gives a 16 by 16 pixel button.
        this(8, tooltipText);
    }

    public LabelInCircle(int radius, String tooltipText) {
        this.radius = radius;
        this.tooltipText = tooltipText;
    }

    // ===============================================================================================================
    //	UI 
    // ===============================================================================================================
    private Circle createCircle() {
        // circle centred at origin
        Circle circle = new Circle(radius);
        // This fill is an inline style on the shape, which only supplies the button's outline.
        circle.setStyle("-fx-fill: -fx-focus-color");
        circle.relocate(0, 0);
        return circle;
    }

    /**
     * Each call builds a new button and tooltip and replaces the stored references, so later
     * setters affect only the most recent node.
     */
    public Node createNode() {
        Circle circle = createCircle();

        tooltip = new QTooltip(tooltipText);
        tooltip.setWrapText(true);

        button = new Button("?");
        button.setStyle("-fx-fill: -fx-focus-color");
        button.setShape(circle);
        // Min and max are both 2 * radius, for example 16 for radius 8, so layout cannot stretch
        // or shrink the button.
        button.setMinSize(2 * radius, 2 * radius);
        button.setMaxSize(2 * radius, 2 * radius);
        button.setTooltip(tooltip);
        button.setVisible(visible);

        //custom style
        String size = String.valueOf(2 * radius);
        // setStyle replaces the whole inline style, so the earlier -fx-fill style on the button is
        // discarded; the background radius equal to the radius makes the background round.
        button.setStyle(
            "-fx-background-radius: " + radius + "px; " + "-fx-min-width: " + size + "px; " + "-fx-min-height: " + size + "px; " + "-fx-max-width: " + size + "px; " + "-fx-max-height: " + size +
                "px; " + "-fx-background-color: -fx-focus-color;-fx-background-insets: 0px; -fx-padding: 0px;"
        );

        return button;
    }

    // ===============================================================================================================
    //	GETTERS & SETTERS
    // ===============================================================================================================
    public void setTooltipText(String tooltipText) {
        // Before createNode, only the stored text changes, and it is used when the tooltip is
        // built.
        this.tooltipText = tooltipText;
        if (tooltip != null)
            tooltip.setText(tooltipText);
    }

    /**
     * Empties the text instead of removing the tooltip, so the tooltip object stays attached to
     * the button.
     */
    public void clearTooltipText() {
        this.tooltipText = "";
        if (tooltip != null)
            tooltip.setText("");
    }

    /**
     * The stored flag is used by any later createNode call as well as applied to the current
     * button.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (button != null)
            button.setVisible(visible);
    }

    public boolean isVisible() {
        return visible;
    }
}
