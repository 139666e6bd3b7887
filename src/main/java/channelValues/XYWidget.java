/*
 * Abstract JavaFX polygon base for the plot's cursor markers. It holds the inner plot rectangle
 * that subclasses measure against, a parked flag, fill-colour binding and highlight/fade flags.
 * Subclasses define the shape, movement and how to park.
 */
package channelValues;

import chartUtils.Chart2dInnerRect;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

/**
 * An abstract class for dealing with XCursor and YCursor widget operations.
 *
 *
 */
public abstract class XYWidget extends Polygon {

	protected final Chart2dInnerRect lastIrect;

	/**
	 * Starts true, so a new widget counts as parked until a drag or caller clears it.
	 */
	protected final BooleanProperty isParkedProperty = new SimpleBooleanProperty(true);

	protected ObjectProperty<Color> lineColour;

	/**
	 * Pixel distance within which a position counts as parked. YWidget passes it as the tolerance
	 * of its park test, and XWidget parks when a dragged position is at or below it.
	 */
	public static final double magicParkLimit = 2.0;

	private boolean highlight = false;
	private boolean fade = false;
	
	public XYWidget(Chart2dInnerRect irect) {
		this.lastIrect = irect;
	}
	
	public Chart2dInnerRect getLastIrect() {
		return lastIrect;
	}

	public boolean isParked() {
		return isParkedProperty.get();
	}

	public void setParked(boolean isParked) {
		this.isParkedProperty.set(isParked);
	}

	public BooleanProperty getIsParkedProperty() {
		return isParkedProperty;
	}

	public Color getLineColor() {
		return lineColour.get();
	}

	public void setLineColor(ObjectProperty<Color> lineColour) {
		this.lineColour = lineColour;
	}

	/**
	 * note that this unbinds any previous binding.
	 */
	public void setColor(ObjectProperty<Color> opColor) {
		// A bound JavaFX property rejects set(), so the old binding must go before setFill.
		if(this.fillProperty().isBound()) {
			this.fillProperty().unbind();
		}
		this.setFill(opColor.get());
		this.fillProperty().bind(opColor);
	}

	public Color getColor() {
		// The cast throws if the fill has been set to a non-Color paint such as a gradient.
		return (Color)this.fillProperty().get();
	}

	public abstract void parkCursor();
	
	public boolean isHighlight() {
		return highlight;
	}

	public boolean isFade() {
		return fade;
	}

	public void setHighlighting(boolean highlight, boolean fade) {
		this.highlight = highlight;
		this.fade = fade;
	}

}
