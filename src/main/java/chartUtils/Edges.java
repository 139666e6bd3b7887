package chartUtils;

/**
 * The edge (or corner, or centre) of a highlight region that a point lies on
 */
public enum Edges {
	/**
	 * Listed row by row, top to bottom and left to right within each row.
	 */
	eTopLeft,
	eTop,
	eTopRight,
	eLeft,
	eCentre,
	eRight,
	eBottomLeft,
	eBottom,
	eBottomRight,
	eUnk
}
