package chartUtils;

/**
 * The quadrant of a highlight region that a point lies in; qUnk when it lies in none
 */
public enum Quadrents {
	qI,
	qII,
	qIII,
	qIV,
	/**
	 * qUnk comes last, so qI to qIV have ordinals 0 to 3.
	 */
	qUnk
}
