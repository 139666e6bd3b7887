/*
 * Cursor marker that moves vertically over the plot by changing its Y translate, from 0 at the top
 * of the inner rectangle down to its height. It swaps between three point sets: a right-pointing
 * triangle inside the plot, and marker shapes pinned to the top or bottom edge when out of range.
 * A drag takes the scene-Y change since beginDrag, adds it to the starting translate and clamps
 * the result. It also keeps a map of values keyed by axis identifier. XYGraphValues reads that map
 * by axis group name, and the map's accessors synchronize on the widget.
 */
package channelValues;

import com.elsano.qc.utils.Utilities;

import chartUtils.Chart2dInnerRect;

import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Shape;

public class YWidget extends XYWidget {

	private static final double shapeWidth = 10;
	private static final double shapeHeight = 10;

	private final double offset;

	private double orgSceneY;
	private double orgTranslateY;

	/**
	 * setAxisValueMap replaces this map as a whole, and parkCursor empties it.
	 */
	private ObservableMap<String, Double> axisValueMap = FXCollections.observableHashMap();

	private final Double[] inRangeShape;
	private final Double[] aboveTopShape;
	private final Double[] belowBottomShape;

	public YWidget(Chart2dInnerRect irect, double YOffset, double y) {
		super(irect);
		offset = YOffset;
		setLayoutX(irect.getLeft() + offset);
		setLayoutY(y);

		// Right-pointing triangle with its tip at mid height, used while the position lies inside
		// the plot.
		inRangeShape = new Double[]{
				0.0, 0.0,
				0.0, shapeHeight,
				shapeWidth, getHalfHeight(),		
		};

		//             * /\
		//             * \/
		//             * |
		aboveTopShape = new Double[]{
				getHalfWidth(), 0.0,
				shapeWidth,getHalfHeight(),

				getHalfWidth(), getHalfHeight(),

				shapeWidth, shapeHeight,

				0.0, shapeHeight,

				getHalfWidth(), getHalfHeight(),

				0.0, getHalfHeight(),

				getHalfWidth(), 0.0
		};

		//  |
		//  * /\
		//  * \/
		belowBottomShape = new Double[]{
				0.0, 0.0,
				shapeWidth, 0.0,

				getHalfWidth(), getHalfHeight(),

				shapeWidth, getHalfHeight(),

				getHalfWidth(), shapeHeight,

				0.0, getHalfHeight(),

				getHalfWidth(), getHalfHeight(),
				0.0,
		};

		// A new widget starts with the in-range triangle.
		getPoints().addAll(inRangeShape);
	}

	/**
	 * Returns true only when the position falls on the plot. With a plot height of 200, an input
	 * of 250 shows the below-bottom shape, pins the translate to 200 and returns false. A parked
	 * widget ignores the input and goes back to 0.
	 */
	public boolean updatePositionAndIcon(double newPosition) {
		if(isParked()) {
			getPoints().clear();
			getPoints().addAll(inRangeShape);
			setPosition(0);
			return false;
		}
		if(newPosition < 0) {
			getPoints().clear();
			getPoints().addAll(aboveTopShape);
			setPosition(0);
			return false;			
		} 
		if (newPosition > lastIrect.getHeight()) {
			getPoints().clear();
			getPoints().addAll(belowBottomShape);
			setPosition(lastIrect.getHeight());
			return false;						
		}
		
		getPoints().clear();
		getPoints().addAll(inRangeShape);
		setPosition(newPosition);
		
		return true;
	}
	
	public static double getWidth() {
		return YWidget.shapeWidth;
	}

	public static double getHeight() {
		return YWidget.shapeHeight;
	}

	public static double getHalfWidth() {
		return YWidget.shapeWidth / 2.0;
	}

	public static double getHalfHeight() {
		return YWidget.shapeHeight / 2.0;
	}

	public void beginDrag(MouseEvent event) {
		// remember values at beginning of drag
		this.orgSceneY = event.getSceneY();
		this.orgTranslateY = ((Shape) (event.getSource())).getTranslateY();
	}

	/**
	 * updatedPosition is a scene Y value. With orgSceneY 100, orgTranslateY 40 and an input of
	 * 130, the new translate is 70, clamped to 0 through the plot height. The parked flag is
	 * recomputed from the clamped value before the widget moves.
	 */
	public void doDrag(double updatedPosition) {
		if (!lastIrect.isIntialised()) {
			return;
		}
		double offsetY = updatedPosition - orgSceneY;
		double newTranslateY = orgTranslateY + offsetY;

		if(newTranslateY < 0) {
			newTranslateY = 0;
		}else if (newTranslateY > lastIrect.getHeight()) {
			newTranslateY = lastIrect.getHeight();
		}
		setParked(isAtParkedLocation(newTranslateY));
		setPosition(newTranslateY);
	}

	public double getPosition() {
		return getTranslateY();
	}

	public void setPosition(double pos) {
		setTranslateY(pos);
	}



	public void boundsChange() {
		this.setLayoutX(lastIrect.getLeft() + offset);
		// Keeps the cursor at the same fraction of the plot height. A translate of 50 at a
		// previous height of 100 becomes 100 at a new height of 200.
		setTranslateY((getTranslateY() * lastIrect.getHeight()) / lastIrect.getPrevHeight());
	}

	public void hide() {
		this.toBack();
		this.setVisible(false);
	}

	public void show() {
		this.toFront();
		this.setVisible(true);
	}

	public boolean isAtParkedLocation(double yPosition) {
		// Measured against the parked layout Y that parkCursor uses, with magicParkLimit as the
		// tolerance.
		double origin = lastIrect.getTop() - YWidget.getHalfHeight();
		return Utilities.lteq(yPosition, origin, magicParkLimit);	
	}

	@Override
	public void parkCursor() {
		// Both translates go to 0 so that relocate alone sets the parked spot, which is the left
		// edge plus offset at half a marker above the top.
		setTranslateX(0);
		setTranslateY(0);
		this.clearAllAxisValues();
		this.relocate(lastIrect.getLeft() + offset, lastIrect.getTop() - YWidget.getHalfHeight());
		setParked(true);
	}


	public synchronized void putAxisValue(String axisIdentifier, double value) {
		this.axisValueMap.put(axisIdentifier, value);
	}

	public synchronized void clearAxisValue(String axisIdentifier) {
		this.axisValueMap.remove(axisIdentifier);
	}

	public synchronized void clearAllAxisValues() {
		this.axisValueMap.clear();
	}

	public synchronized Optional<Double> getAxisValue(String axisIdentifier) {
		return this.axisValueMap.containsKey(axisIdentifier) ? Optional.of(this.axisValueMap.get(axisIdentifier)) : Optional.empty();
	}


	/**
	 * Synchronization guards only access through this widget, not other holders of the new map.
	 */
	public synchronized void setAxisValueMap(ObservableMap<String, Double> axisValueMap) {
		this.axisValueMap = axisValueMap;
	}

}
