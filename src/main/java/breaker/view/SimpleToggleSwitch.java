package breaker.view;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * represents a "simple", iOS style toggle switch for fit within JavaFX.
 *
 * Creates a toggle switch by creating a rectangle with rounded edges and a circle inside of it that
 * moves left to right; shows the unselected color when unselected and the selected color when selected.
 *
 * Sizes are fixed pixel values set in the Java code.
 */
public class SimpleToggleSwitch {
	// pixel based size variables
	private final int borderWidth;
	/**
	 * Every size derives from radius 6 and border 1: height 6*1+2*6 = 18, width 6*1+4*6 = 30.
	 */
	private final int circleButtonRadius;
	private final int containerWidth;
	private final int containerHeight;
	private final int deselectedCenterX;
	private final int selectedCenterX;
	private final int centerY;

	//border / fill styles
	private final CornerRadii cornerRadii;
	private final BorderWidths borderWidths;
	private final Border enabledBorder;
	private final Border disabledBorder;

	private final Background unselectedBackground;
	private final Background selectedBackground;
	private final Background disabledBackground;

	private final Color enabledFill;
	private final Color disabledFill;

	private final Pane pane;
	private final Circle buttonCircle;

	private final BooleanProperty selected = new SimpleBooleanProperty(false);
	private final BooleanProperty disable = new SimpleBooleanProperty(false);

	/**
     * Constructor, created with fixed values for rendering and sizing.
     */
	public SimpleToggleSwitch() {
		// size constants
		circleButtonRadius = 6;
		// With border 0, height becomes 12, width 24, deselected center X 6, selected 18, and
		// center Y 6.
		borderWidth = 1;// set to 0 to eliminate border

		containerHeight = (6 * borderWidth) + 2 * circleButtonRadius; // 2x button radius - height should be double button
		containerWidth = (6 * borderWidth) + 4 * circleButtonRadius; // width should be 4 button radius

		// center X - can be used as a delta if modifying default border width
		deselectedCenterX = (3 * borderWidth) + circleButtonRadius; // width border & radius
		selectedCenterX = deselectedCenterX + (2 * circleButtonRadius); // width border & button width

		// center Y - total height left/right margin + radius
		centerY = (3 * borderWidth) + circleButtonRadius; // height border & radius

		//style constants
		cornerRadii = new CornerRadii(containerHeight / 2.0);
		borderWidths = new BorderWidths(borderWidth);

		enabledFill = Color.WHITE; //fill used during deselect and select
		disabledFill = Color.GREY;//fill used during disabled background and button fill
		enabledBorder = new Border(new BorderStroke(enabledFill, BorderStrokeStyle.SOLID, cornerRadii,
				borderWidths));
		disabledBorder = new Border(new BorderStroke(disabledFill, BorderStrokeStyle.SOLID, cornerRadii,
				borderWidths));

		selectedBackground = new Background(
				new BackgroundFill(Color.valueOf("#039ED3"), cornerRadii, Insets.EMPTY));
		unselectedBackground = new Background(new BackgroundFill(Color.BLACK, cornerRadii, Insets.EMPTY));

		disabledBackground = new Background(
				new BackgroundFill(Color.DARKGREY, cornerRadii, Insets.EMPTY));

		pane = new Pane();
		// Min, max and pref are all pinned, so parent layouts cannot stretch or squeeze the
		// switch.
		pane.setMinHeight(containerHeight);
		pane.setMaxHeight(containerHeight);
		pane.setPrefHeight(containerHeight);

		pane.setMinWidth(containerWidth);
		pane.setMaxWidth(containerWidth);
		pane.setPrefWidth(containerWidth);

		//default to non-disabled mode
		pane.setBorder(enabledBorder);
		pane.setBackground(unselectedBackground);

		// button Circle setup
		buttonCircle = new Circle(circleButtonRadius, enabledFill);

		// button starting position based on selection
		buttonCircle.setCenterX(deselectedCenterX);
		buttonCircle.setCenterY(centerY);

		// add button Circle before toggle attachment
		pane.getChildren().add(buttonCircle);

		//disable Property
		this.disableProperty().addListener(((observable, oldValue, newValue) -> {
			//if disabled, set special disable look
			if (newValue) {
				pane.setBorder(disabledBorder);
				pane.setBackground(disabledBackground);
				buttonCircle.setFill(disabledFill);
			} else {
				// else if not disabled, set with look based on selected/deselected state
				pane.setBorder(enabledBorder);
				buttonCircle.setFill(enabledFill);
				doSelectUpdate(selectedProperty().get());
			}
		}));


		// selected Property
		selectedProperty().addListener((observable, oldValue, newValue) -> doSelectUpdate(newValue));

		// change toggle switch look and sets listener to fire when clicked to change value
		pane.setCursor(Cursor.HAND);
		// Clicks do nothing while disabled; setSelected still changes the value from code.
		pane.setOnMouseClicked(event -> {
			if(!disableProperty().get()) {
				selected.setValue(!selected.get());
			}
		});
	}

	/**
	 * updates the look based on the selected state; the background is only changed when not disabled
	 */
	private void doSelectUpdate(boolean newValue) {
		// update circle position
		if (newValue) {
			if(!disable.get()) {
				// toggle background (if toggle == on)
				pane.setBackground(selectedBackground);
			}
			buttonCircle.setCenterX(selectedCenterX);
		} else {
			if(!disable.get()) {
				// if == off
				pane.setBackground(unselectedBackground);
			}
			buttonCircle.setCenterX(deselectedCenterX);
		}
	}

	// property code
	/**
	 * Used internally or by parent to get if switch has been pressed by user or automatically.
	 */
	public boolean isSelected() {
		return selected.get();
	}

	/**
	 * Used internally or by parent to register listener for whether selected / de-selected.
	 */
	public BooleanProperty selectedProperty() {
		return selected;
	}

	/**
	 * Sets the toggle switch to selected or deselected
	 */
	public void setSelected(boolean selected) {
		this.selected.setValue(selected);
	}

	/**
	 * Reads only this switch's own flag, which is separate from the pane's Node disable state.
	 */
	public boolean getDisable() {
		return disable.get();
	}

	/**
	 * property for whether the switch is disabled
	 */
	public BooleanProperty disableProperty() {
		return disable;
	}

	/**
	 * disable the toggle switch
	 */
	public void setDisable(boolean disable) {
		this.disable.setValue(disable);
	}

	// end property code

	public Node getNode() {
		return pane;
	}

}
