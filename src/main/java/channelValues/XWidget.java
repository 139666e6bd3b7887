package channelValues;

import chartUtils.Chart2dInnerRect;

import java.util.ArrayList;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Marker for an x position on the chart. Its position is its translateX, and its points switch
 * between an in-range triangle and edge arrows.
 */
public class XWidget extends XYWidget {

	public static final double SHAPE_WIDTH = 10;
	public static final double SHAPE_HEIGHT = 10;

	/**
	 * Added to the inner rectangle's left edge at construction and again on every boundsChange.
	 */
	private final double xOffset;

	private double orgSceneX;
	private double orgTranslateX;
	private final BooleanProperty dragging = new SimpleBooleanProperty(false);
	private final boolean allowDragging = true;

	private final LongProperty calculatedRecNumberProperty = new SimpleLongProperty(0);

	
	private final Double[] inRangeShape;
	private final Double[] LHSShape;
	private final Double[] RHSShape;
	
	/**
	 * For use by sub classes. Carries any strings that may have been derived for
	 * any value. Need this, as a value may be related to each of multiple separate
	 * modules, whose units and value may differ - and 
	 * there may be multiple XWidgets and YWidgets being manipulated.
	 * This (should be?) an array with a count of sources.
	 */
	public ArrayList<String> valueStrings = new ArrayList<>();

	private boolean inBounds;
	private final String labelTextContent;
	private Text labelText = new Text();

	public XWidget(Chart2dInnerRect irect, double xOffset, double yOffset, String textString) {
		super(irect);
		this.xOffset = xOffset;
		setLayoutX(irect.getLeft() + xOffset);

		// A negative yOffset puts the shape just above the inner rectangle, at its top minus 10
		// minus 1.
		if (yOffset >= 0) {
			setLayoutY(yOffset);
		} else {
			setLayoutY(irect.getTop() - SHAPE_HEIGHT - 1);
		}

		// Triangle pointing down with its tip at (5, 10).
		inRangeShape = new Double[]{
			0.0, 0.0,
			SHAPE_WIDTH, 0.0,
			getNormalHalfWidth(), SHAPE_HEIGHT,
		};

		// || | |<
		LHSShape = new Double[]{
			0.0, getNormalHalfHeight(),
			SHAPE_WIDTH, SHAPE_HEIGHT,

			SHAPE_WIDTH, getNormalHalfHeight(),

			2 * SHAPE_WIDTH, SHAPE_HEIGHT,
			2 * SHAPE_WIDTH, 0.0,

			SHAPE_WIDTH, getNormalHalfHeight(),
			SHAPE_WIDTH, 0.0,

			0.0, getNormalHalfHeight(),
		};

		// >| || |
		RHSShape = new Double[]{
			-SHAPE_WIDTH, 0.0,
			0.0, getNormalHalfHeight(),

			0.0, 0.0,
			SHAPE_WIDTH, getNormalHalfHeight(),

			0.0, SHAPE_HEIGHT,
			0.0, getNormalHalfHeight(),

			-SHAPE_WIDTH, SHAPE_HEIGHT,
			-SHAPE_WIDTH, 0.0,
		};

		this.inBounds = true;

		setInRangeShape();
		this.labelTextContent = textString;

		// if a widget is parked it has a translate of 0. This cleverly balances
		// against the left edge as the plot gets redrawn. We need the recno to be 0
		// so that on redraws of the graph this remains on the LHS. Hopefully.
		this.getIsParkedProperty().addListener((observable, wasParked, isParked) -> {
			if (isParked) {
				setTranslateX(0);
				setCalculatedRecNumber(0);
			} 
		});

	}

	public Text getLabelText() {
		return labelText;
	}

	public void addToPane(Pane pane) {
		// Each call makes a new Text; getLabelText returns an empty Text until addToPane has run.
		this.labelText = new Text(labelTextContent);
		labelText.setFill(Color.RED);
		labelText.setFont(Font.font(11));
		
		// The label sits 5 past the shape's right edge (15 from its origin) and 7 below its top,
		// following both layout and translate.
		labelText.layoutXProperty().bind(Bindings.createDoubleBinding(()
				-> getLayoutX() + getTranslateX() + SHAPE_WIDTH + 5,
				layoutXProperty(), translateXProperty()));
		labelText.layoutYProperty().bind(Bindings.createDoubleBinding(()
				-> getLayoutY() + getTranslateY() + getNormalHalfHeight() + 2,
				layoutYProperty(), translateYProperty()));

		pane.getChildren().addAll(this, labelText);
	}

	private void setInRangeShape() {
		this.getPoints().clear();
		this.getPoints().addAll(inRangeShape);
	}

	private void setLHSShape() {
		this.getPoints().clear();
		this.getPoints().addAll(LHSShape);
	}

	private void setRHSShape() {
		this.getPoints().clear();
		this.getPoints().addAll(RHSShape);
	}

	/**
	 * Sets the new position of the widget. The caller should check that the new
	 * position is on the plot - NB - it may be offscreen to the left so, +ve X
	 * values only checks.
	 *
	 * @param pos The new position, within bounds.
	 */
	public void setPosition(double pos) {
		// Outside a drag the position is applied without a range check; during a drag only 0 <=
		// pos < inner width is accepted.
		if(!isDragging() || validateNewPosition(pos)) {	
			double currentPos = getTranslateX();
			if (pos != currentPos) {
				if(isDragging()) {
					// Dragging to magicParkLimit or below parks the widget; dragging past it
					// unparks it.
					setParked(pos <= magicParkLimit);				
				}
				setTranslateX(pos);
			}
			
		}
	}
	
	private boolean validateNewPosition(double pos) {
		boolean retVal = false;
		synchronized (lastIrect) {
			if(pos >= 0 && pos < lastIrect.getWidth()) {
				retVal = true;
			}
		}
		return retVal;
	}
	
	
	/**
	 * gets the position, which is the X translate value of the node.
	 *
	 * @return the position.
	 */
	public double getPosition() {
		return getTranslateX();
	}

	public double getWidth() {
		return inBounds ? SHAPE_WIDTH : SHAPE_WIDTH * 2;
	}

	public double getHeight() {
		return SHAPE_HEIGHT;
	}

	public static double getNormalHalfWidth() {
		return SHAPE_WIDTH / 2.0;
	}

	public static double getNormalHalfHeight() {
		return SHAPE_HEIGHT / 2.0;
	}
	// tracks drag events and is used to negotiate whether its ok to move to the
	// 'moved' position.


	public void beginDrag(MouseEvent event) {
		// remember values at beginning of drag
		this.orgSceneX = event.getSceneX();
		this.orgTranslateX = ((Shape) (event.getSource())).getTranslateX();
	}

	public void doDrag(double x) {
		if (lastIrect.isIntialised()) {
			// For example, a drag that began at scene x 100 with translate 40 and is now at 130
			// gives translate 70, then clamped to 0 through the inner width.
			double offsetX = x - orgSceneX;
			double newTranslateX = orgTranslateX + offsetX;
			if (newTranslateX < 0) {
				newTranslateX = 0;
			} else if (newTranslateX > lastIrect.getWidth()) {
				newTranslateX = lastIrect.getWidth();
			}

			this.setPosition(newTranslateX);

		}
	}

	public void boundsChange() {
		this.setLayoutX(lastIrect.getLeft() + xOffset);
	}

	public boolean isDragging() {
		return dragging.get();
	}

	public void setDragging(boolean isDragging) {
		this.dragging.set(isDragging);
	}

	public BooleanProperty draggingProperty() {
		return dragging;
	}

	public void setToLHS() {
		// While dragging, this move is still subject to the range check in setPosition.
		setPosition(1);
		setLHSShape();
	}

	public void setToRHS() {
		setPosition(lastIrect.getWidth());
		setRHSShape();
	}

	/**
	 * Parked widgets always count as in bounds. The range is inclusive at both ends; a record
	 * number outside it moves the widget to the nearer edge and swaps in the arrow shape.
	 */
	public boolean testInBounds(long minXRecNo, long maxXRecNo) {
		long calculatedRecNumber = getCalculatedRecNumber();
		if (!this.isParked() && (calculatedRecNumber < minXRecNo || calculatedRecNumber > maxXRecNo)) {
			inBounds = false;
			if (calculatedRecNumber < minXRecNo) {
				this.setToLHS();
			}
			else {
				this.setToRHS();
			}
		}
		else {
			setInRangeShape();
			inBounds = true;
		}
		return inBounds;
	}

	/**
	 * The value obtained from the current translation.
	 *
	 * @return The calculated value for the XRecNumber
	 */
	public long getCalculatedRecNumber() {
		return calculatedRecNumberProperty.get();
	}

	public void setCalculatedRecNumber(long calculatedRecNumber) {
		this.calculatedRecNumberProperty.set(calculatedRecNumber);
	}

	public LongProperty getCalculatedRecNumberProperty() {
		return calculatedRecNumberProperty;
	}

	public void hide() {
		this.toBack();
		this.setVisible(false);
	}

	public void show() {
		this.toFront();
		this.setVisible(true);
	}

	
	@Override
	public void parkCursor() {
		// Only sets the flag; the listener added in the constructor resets translate and record
		// number when the flag changes to true.
		setParked(true);
	}

}
