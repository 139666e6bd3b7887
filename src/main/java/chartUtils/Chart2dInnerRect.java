package chartUtils;

import javafx.geometry.BoundingBox;

/**
 * The data area of a chart canvas (the "inner rect"): what is left of the canvas once the y axes on
 * the left, a padding on the right, the cursor widgets above and the x axis labels below are taken
 * off.
 */
public class Chart2dInnerRect {

	// the y axes are laid out from this x position
	private static final double LEFT_MARGIN = 5.0;
	// room above the data area for the x cursor widgets
	private static final double TOP_MARGIN = 12.0;
	// room below the data area for the x axis labels and cursor values, or for the x axis labels only
	private static final double LABEL_AREA_HEIGHT = 32.0;
	private static final double NO_LABEL_AREA_HEIGHT = 16.0;

	private double outerWidth;
	private double outerHeight;
	private double rightPadding;
	private boolean noLabelArea;
	// width of the y axis areas on the left [0] and on the right [1]
	private final double[] yAxisScaleWidth = new double[2];

	private double left;
	private double top;
	private double right;
	private double bottom;
	// the height before the latest recalculation
	private double prevHeight;

	/**
	 * @param outerWidth - the canvas width
	 * @param outerHeight - the canvas height available to the chart
	 * @param rightPadding - the gap to leave on the right of the data area
	 * @param noLabelArea - true for the shallow label area (x axis labels only)
	 */
	public Chart2dInnerRect(double outerWidth, double outerHeight, double rightPadding, boolean noLabelArea) {
		// The y axis widths start at zero, so the first layout leaves no room for axes.
		recalculate(outerWidth, outerHeight, rightPadding, noLabelArea);
	}

	public void recalculate(double outerWidth, double outerHeight, double rightPadding, boolean noLabelArea) {
		this.outerWidth = outerWidth;
		this.outerHeight = outerHeight;
		this.rightPadding = rightPadding;
		this.noLabelArea = noLabelArea;
		calculate();
	}

	private void calculate() {
		// Taken before the edges are reset. On the first call both are zero, so prevHeight is 0
		// and getPrevHeight falls back to the current height.
		prevHeight = bottom - top;
		left = LEFT_MARGIN + yAxisScaleWidth[0];
		// Clamped to left so the width is never negative. E.g. width 800, padding 10, left axis
		// 40, no right axis: left 45, right 789, width 744.
		right = Math.max(left, outerWidth - rightPadding - yAxisScaleWidth[1] - 1.0);
		top = TOP_MARGIN;
		// Clamped to top. E.g. height 300 with the label area: bottom 268, height 256; with the
		// shallow area: bottom 284.
		bottom = Math.max(top, outerHeight - (noLabelArea ? NO_LABEL_AREA_HEIGHT : LABEL_AREA_HEIGHT));
	}

	public void setOuterWidth(double outerWidth) {
		this.outerWidth = outerWidth;
		calculate();
	}

	public void setOuterHeight(double outerHeight) {
		this.outerHeight = outerHeight;
		calculate();
	}

	/**
	 * @param yAxisScaleWidth - the width of the y axis areas on the left [0] and on the right [1]
	 */
	public void setyAxisScaleWidth(double[] yAxisScaleWidth) {
		// Copied element by element, so later changes to the caller's array do not move the edges;
		// it needs at least two entries.
		this.yAxisScaleWidth[0] = yAxisScaleWidth[0];
		this.yAxisScaleWidth[1] = yAxisScaleWidth[1];
		calculate();
	}

	/**
	 * @return true once the rect has a canvas size to lie in
	 */
	public boolean isIntialised() {
		// Until both sizes are positive the edges collapse onto the margins, e.g. width 0 gives
		// right equal to left.
		return outerWidth > 0.0 && outerHeight > 0.0;
	}

	public double getLeft() {
		return left;
	}

	public double getTop() {
		return top;
	}

	public double getRight() {
		return right;
	}

	public double getBottom() {
		return bottom;
	}

	public double getWidth() {
		return right - left;
	}

	public double getHeight() {
		return bottom - top;
	}

	/**
	 * @return the height before the latest recalculation, for rescaling positions taken at that
	 * height (the current height when there was none)
	 */
	public double getPrevHeight() {
		return prevHeight > 0.0 ? prevHeight : Math.max(getHeight(), 1.0);
	}

	/**
	 * @return the width inside the one pixel border of the data area
	 */
	public double getInnerWidth() {
		// Zero when the data area is one pixel wide or less.
		return Math.max(0.0, getWidth() - 1.0);
	}

	/**
	 * @return the height inside the one pixel border of the data area
	 */
	public double getInnerHeight() {
		return Math.max(0.0, getHeight() - 1.0);
	}

	public BoundingBox getBoundingBox() {
		return new BoundingBox(left, top, getWidth(), getHeight());
	}
}
