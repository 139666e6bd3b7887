package chart2d;

/**
 * The direction of a pan of a chart window
 */
public enum PanDirection {
	/**
	 * UP and DOWN pan vertically, LEFT and RIGHT pan horizontally.
	 */
	UP,
	DOWN,
	LEFT,
	RIGHT
}
