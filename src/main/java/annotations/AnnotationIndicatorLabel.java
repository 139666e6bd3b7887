/*
 * Shows an annotation-type icon as the graphic of a label: the icon is painted on a canvas held in
 * a fixed-size pane, and that canvas is repainted whenever the pane is resized or the bound color
 * or type property changes. The caller owns the color and type properties, so setting them from
 * outside updates the icon with no further calls.
 */
package annotations;

import javafx.beans.property.ObjectProperty;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import utils.javafx.ColorUtil;

public class AnnotationIndicatorLabel {
	private final Label label;
	private final Canvas canvas;
	private final ObjectProperty<Color> foregroundColor;
	private final ObjectProperty<AnnotationTypes> type;
	
	public AnnotationIndicatorLabel(String text, ObjectProperty<Color> dataBackgoundColor, ObjectProperty<Color> foreGroundColor, ObjectProperty<AnnotationTypes> type, boolean drawBackground) {
		this.foregroundColor = foreGroundColor;
		this.type = type;
		
		// The icon is drawn 15 pixels square at offset (1, 1), so 15 + 2 = 17 leaves a one-pixel
		// margin on every side.
		int outerWidth = AnnotationIconUtil.ICON_WIDTH + 2;
		int outerHeight = AnnotationIconUtil.ICON_HEIGHT + 2;

		// Create a layout pane of the size of the field and add and bind our canvas
		// to it
		Pane indicatorPane = new Pane();
		indicatorPane.setMinWidth(outerWidth);
		indicatorPane.setPrefWidth(outerWidth);
		indicatorPane.setMaxWidth(outerWidth);
		indicatorPane.setMinHeight(outerHeight);
		indicatorPane.setPrefHeight(outerHeight);
		indicatorPane.setMaxHeight(outerHeight);

		// The background style is applied once now and again on each change of the data background
		// color; when drawBackground is false that property is never read.
		if (drawBackground) {
			indicatorPane.setStyle("-fx-background-color : " + ColorUtil.toWebColor(dataBackgoundColor.get()));

			dataBackgoundColor.addListener((observable, oldValue, newValue) -> {
				indicatorPane.setStyle("-fx-background-color : " + ColorUtil.toWebColor(newValue));
			});
		}
		
		canvas = new Canvas();

		indicatorPane.getChildren().add(canvas);
		
		canvas.setHeight(outerHeight);
		canvas.setWidth(outerWidth);
		// The canvas follows the pane's size, and the size listeners below repaint after each
		// resize, because resizing a canvas does not repaint it.
		canvas.widthProperty().bind(indicatorPane.widthProperty());
		canvas.heightProperty().bind(indicatorPane.heightProperty());

		indicatorPane.heightProperty().addListener((observable, oldValue, newValue) -> {
			redraw();
		});

		indicatorPane.widthProperty().addListener((observable, oldValue, newValue) -> {
			redraw();
		});

		foregroundColor.addListener((observable, oldValue, newValue) -> {
			redraw();
		});

		this.type.addListener((observable, oldValue, newValue) -> {
			redraw();
		});

		// And, finally, the label itself
		label = new Label(text);
		label.setGraphic(indicatorPane);
		// Paints the first icon; before this the canvas is blank and no listener has fired yet.
		redraw();
	}
	
	private void redraw() {
		// Clear the canvas
		GraphicsContext gc = canvas.getGraphicsContext2D();

		// The whole canvas is cleared first, so an icon of the previous type or color does not
		// show through the new one.
		gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());

		// Now draw the icon
		AnnotationIconUtil.drawAnnotationIcon(gc, type.get(), 1.0d, 1.0d, foregroundColor.get());
	}
	
	public Label getLabel() {
		return this.label;
	}
	
} // AnnotationIndicatorLabel
