/*
 * Builds the chart colour preferences page. Each colour picker, preset button and the fade-opacity
 * slider edit the shared fallback colour properties and the fade opacity directly, so every change
 * shows at once. onShow snapshots every ColoredElement colour and the current fade opacity.
 * onCancel writes that snapshot back, and onClose commits the provider's pending changes. The page
 * therefore expects onShow before either onCancel or onClose, because a cancel with no snapshot
 * restores nothing.
 */
package appPreferences;

import color.ColorManager;
import color.ColorPropertyUtils;
import color.ColoredElement;
import color.MutableColorPropertyProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import utils.javafx.ColorUtil;
import utils.javafx.QTooltip;

public class ColorPrefs extends PreferencePane {

	/**
	 * Filled by onShow with one entry per ColoredElement and replayed by onCancel; empty between a
	 * cancel and the next show.
	 */
	private final Map<ColoredElement, Color> temporaryStoredValues = new HashMap<>();
	private final MutableColorPropertyProvider colorPropertyProvider;
	/**
	 * Null means no opacity snapshot is pending: onShow sets it, while onCancel and onClose clear
	 * it.
	 */
	private Double startingOpacity = null;

	public ColorPrefs() {

		super("Chart Colors");
		// Pickers, presets and the preview all work on properties from this provider, so edits
		// reach the chart before commit() runs in onClose.
		colorPropertyProvider = ColorManager.getInstance().getMutableFallbackColors();
		addTitleRow("Customize", false);
		addSelector(ColoredElement.AXIS, "Axis");
		addSelector(ColoredElement.BACKGROUND, "Background");
		addSelector(ColoredElement.DATA_BACKGROUND, "Data Background");
		addSelector(ColoredElement.GRID, "Grid");
		addSelector(ColoredElement.ANNOTATIONS, "Annotations");
		addSelector(ColoredElement.COMMENTS, "Comments");
		addSpanningComponentRow(new Label("Channel colors are customized from the Channels tab on the main chart screen"));
		addTitleRow("Presets", true);

		final Button btnDefaultLight = new Button("Light");
		btnDefaultLight.setOnAction(event -> {
			// Each preset colour goes through the element's property rather than the picker, so
			// the listener added in addSelector moves the matching picker to the new colour.
			ColorPropertyUtils.getDefaultLightElementColors().forEach((element, color) -> colorPropertyProvider.getElementColorAsProperty(element).set(color));
		});
		final Button btnDefaultDark = new Button("Dark");
		btnDefaultDark.setOnAction(event -> {
			ColorPropertyUtils.getDefaultDarkElementColors().forEach((element, color) -> colorPropertyProvider.getElementColorAsProperty(element).set(color));
		});
		HBox buttonBox = new HBox(10);
		buttonBox.getChildren().addAll(btnDefaultDark, btnDefaultLight);
		addSpanningComponentRow(buttonBox);

		addTitleRow("Highlighting", true);
		HBox fadeOpacity = new HBox(5);
		fadeOpacity.setAlignment(Pos.CENTER);
		Slider fadeSlider = new Slider(0d, 1d, ColorManager.getInstance().getFadeOpacity());
		// Seeding the slider with the current opacity before binding keeps the first sync from
		// moving the manager. After that the slider and manager follow each other, so the Default
		// button and onCancel both move the slider.
		ColorManager.getInstance().fadeOpacityProperty().bindBidirectional(fadeSlider.valueProperty());
		QTooltip fadeTooltip = new QTooltip("Sets the opacity of un-highlighted channels when hovering in right hand side tabs");
		fadeSlider.setTooltip(fadeTooltip);
		Button defaultOpacityButton =  new Button("Default");
		defaultOpacityButton.setOnAction(event -> {
			fadeSlider.valueProperty().set(ColorManager.DEFAULT_HOVER_OPACITY);
		});
		// The preview is drawn on the DATA_BACKGROUND colour so it shows faded channels on the
		// background they appear on in the chart.
		Node opacityPreview = createOpacityPreview(colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND));
		fadeOpacity.getChildren().addAll(fadeSlider, defaultOpacityButton, opacityPreview);
		addComponentRow("Un-highlighted Channel Opacity", fadeOpacity);

	}

	/**
	 * Keeps a picker and its element property in step both ways: the picker's action writes the
	 * property, and any other write, such as a preset or a cancel, updates the picker through the
	 * listener.
	 */
	private void addSelector(final ColoredElement element, final String labelText) {
		ObjectProperty<Color> colorProperty = colorPropertyProvider.getElementColorAsProperty(element);
		final ColorPicker colorPicker = new ColorPicker(colorProperty.get());
		colorPicker.setOnAction(e -> colorProperty.set(colorPicker.getValue()));
		colorProperty.addListener((a, b, c) -> colorPicker.setValue(colorProperty.get()));
		addComponentRow(labelText, colorPicker);
	}

	@Override
	public void onShow() {
		temporaryStoredValues.clear();
		for(ColoredElement colorElement : ColoredElement.values()) {
			temporaryStoredValues.put(colorElement, colorPropertyProvider.getElementColor(colorElement));
		}
		// The opacity snapshot is taken here so a cancel can undo both slider drags and Default
		// button presses.
		startingOpacity = ColorManager.getInstance().getFadeOpacity();
	}

	@Override
	public void onCancel() {
		// Writes every snapshotted colour back through the provider, which undoes picker and
		// preset edits; clearing the map makes a repeated cancel a no-op.
		temporaryStoredValues.forEach(colorPropertyProvider::setElementColor);
		temporaryStoredValues.clear();

		// Skipped when no onShow snapshot is pending, such as after a close, so the opacity is not
		// reset to a stale value.
		if (startingOpacity != null) {
			ColorManager.getInstance().fadeOpacityProperty().set(startingOpacity);
			startingOpacity = null;
		}
	}

	@Override
	public boolean onClose() {
		// Colour edits are already live in the properties; committing here is what keeps them
		// beyond this page.
		if(colorPropertyProvider.hasUncommittedChanges()) {
			colorPropertyProvider.commit();
		}
		startingOpacity = null;

		return true;
	}

	@Override
	public void onDefault() {

	}

	/**
	 * Builds a 26 by 26 swatch with a one-pixel border whose fill tracks the given background
	 * colour. It holds red, blue and yellow stripes drawn at the current fade opacity, so the
	 * slider's effect can be seen.
	 */
	private Node createOpacityPreview(final ObjectProperty<Color> background) {

		final double widthDimension = 24;
		Pane indicatorPane = new Pane();
		double outerDimension = 26;
		indicatorPane.setMinWidth(widthDimension+2);
		indicatorPane.setPrefWidth(widthDimension+2);
		indicatorPane.setMaxWidth(widthDimension+2);
		indicatorPane.setMinHeight(outerDimension);
		indicatorPane.setPrefHeight(outerDimension);
		indicatorPane.setMaxHeight(outerDimension);
		indicatorPane.setStyle("-fx-background-color : " + ColorUtil.toWebColor(background.get()));
		indicatorPane.setBorder(new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.DEFAULT_WIDTHS)));

		background.addListener((observable, oldValue, newValue) -> {
			indicatorPane.setStyle("-fx-background-color : " + ColorUtil.toWebColor(newValue));
		});

		// Stripes are 1.5 high and start at y 6.5, 12.5 and 18.5 (step 6). Each is 24 wide at x 1,
		// leaving a one-pixel gap inside each side of the 26-wide pane.
		double y = 6.5;
		List<Color> colors = List.of(Color.RED, Color.BLUE, Color.YELLOW);
		for (Color color: colors) {
			Color fadedColor = color.deriveColor(0, 1, 1, ColorManager.getInstance().getFadeOpacity());
			Rectangle faded = new Rectangle(widthDimension, 1.5, fadedColor);
			faded.setX(1);
			faded.setY(y);
			// The faded colour is recomputed from the manager on every opacity change. The base
			// colour captured per stripe keeps repeated changes from compounding the fade.
			ColorManager.getInstance().fadeOpacityProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
				Color updatedColor = color.deriveColor(0, 1, 1, ColorManager.getInstance().getFadeOpacity());
				faded.setFill(updatedColor);
			});
			indicatorPane.getChildren().add(faded);
			y += 6;
		}
		return indicatorPane;
	}

}
