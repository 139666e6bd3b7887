/*
 * Builds a label whose graphic is a small swatch: a fixed-size pane painted with one observed
 * color, with a thin rectangle inside painted with another. Listeners on both color properties
 * repaint the swatch whenever either property changes, so the label stays current without further
 * calls.
 */
package color;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import utils.javafx.ColorUtil;

public class ChannelIndicatorLabel {
    private ChannelIndicatorLabel() {
        // prevent instantiation
    }

    public static Label createChannelIndicatorLabel(String text, ObjectProperty<Color> dataBackgroundColor, ObjectProperty<Color> foregroundColor) {
        int outerWidth = 4;
        double outerHeight = 20;

        Pane indicatorPane = new Pane();

        indicatorPane.setMinWidth(outerWidth);
        indicatorPane.setPrefWidth(outerWidth);
        indicatorPane.setMaxWidth(outerWidth);
        indicatorPane.setMinHeight(outerHeight);
        indicatorPane.setPrefHeight(outerHeight);
        indicatorPane.setMaxHeight(outerHeight);
        // The pane color is set through inline CSS, so each update replaces the whole style string
        // rather than adding to it.
        indicatorPane.setStyle("-fx-background-color : " + ColorUtil.toWebColor(dataBackgroundColor.get()));
        dataBackgroundColor.addListener(((observable, oldValue, newValue)
                -> indicatorPane.setStyle("-fx-background-color : " + ColorUtil.toWebColor(newValue))));

        double foregroundHeight = outerHeight - 2;
        int foregroundWidth = 2;
        Rectangle previewRectangle = new Rectangle(foregroundWidth, foregroundHeight, foregroundColor.getValue());
        // An offset of 1 with width 2 and height 18 leaves a one-pixel rim of the outer color on
        // every side: 1 + 2 + 1 = 4 wide and 1 + 18 + 1 = 20 high.
        previewRectangle.setX(1);
        previewRectangle.setY(1);
        foregroundColor.addListener((observable, oldValue, newValue) ->
                previewRectangle.setFill(newValue)
        );
        indicatorPane.getChildren().add(previewRectangle);

        Label result = new Label(text);
        result.setGraphic(indicatorPane);
        return result;
    }
}
