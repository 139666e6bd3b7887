/*
 * Shows the current stream control state as bold text in a small bordered box whose fill switches
 * between an off look and an on look. The box listens to the given property and restyles on every
 * change, and once at construction. Styles are chosen on the calling thread and applied to the
 * nodes on the JavaFX thread.
 */
package application.chartWindow.tabPanes.controls;

import application.StreamControlState;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import chartUtils.QFontMetrics;

import javafx.beans.property.ObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class StreamStateLabel {

    private final Label label = new Label();
    private final VBox container;
    private final ObjectProperty<StreamControlState> valueProperty;

    public StreamStateLabel(ObjectProperty<StreamControlState> valueProperty) {
        this.valueProperty = valueProperty;
        // The width comes from the RECORDING description in the label's font plus 12 pixels of
        // padding. Min and max are equal, so the box keeps one size as the text changes.
        double labelWidth = 
                QFontMetrics.computeStringWidth(label.getFont(), StreamControlState.RECORDING.getDescription());
        labelWidth += 12;
        container = new VBox(label);
        container.setMinHeight(25);
        container.setMinWidth(labelWidth);
        container.setMaxHeight(25);
        container.setMaxWidth(labelWidth);
        container.setAlignment(Pos.CENTER);
        container.setBorder(
                new Border(
                        new BorderStroke(
                                Color.LIGHTGRAY, 
                                BorderStrokeStyle.SOLID, 
                                new CornerRadii(3), 
                                BorderStroke.THIN)));
        valueProperty.addListener((observable, oldValue, newValue) -> onUpdateState());
        onUpdateState();
    }

    private void onUpdateState() {
        // A null state would fail in the switches below, so the property must hold a value.
        StreamControlState value = valueProperty.get();
        String style;
        // STOPPED and STARTING share the light text and OFF_FILL; RECORDING and STOPPING share the
        // grey text and ON_FILL.
        style = switch (value) {
            case STOPPED, STARTING:
                yield "-fx-background-color:  transparent; -fx-text-fill: #E3E3E3; -fx-font-weight : bold;";
            case RECORDING, STOPPING:
                yield "-fx-background-color: transparent; -fx-text-fill: #808080; -fx-font-weight : bold;";
        };
        Background background;
        background = switch (value) {
            case STOPPED, STARTING:
                yield CommonStylingConstants.OFF_FILL;
            case RECORDING, STOPPING:
                yield CommonStylingConstants.ON_FILL;
        };
        // JavaFX property listeners fire on whatever thread sets the property, so node updates are
        // handed to runOnFxThread.
        JavaFXUtilities.runOnFxThread(
                () -> {
                    label.setText(value.getDescription());
                    label.setStyle(style);
                    container.setBackground(background);
                });
    }

    public Node getNode() {
        return container;
    }
}
