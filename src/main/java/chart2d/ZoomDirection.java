package chart2d;

/**
 * Distinguishes between positive and negative zooming
 *
 */
public enum ZoomDirection {
	/**
	 * Zooming in, the positive direction.
	 */
	IN,
	/**
	 * Zooming out, the negative direction.
	 */
	OUT
}
