/*
 * Holds four single-letter cursor label strings as constants; the private constructor blocks
 * instantiation.
 */
package chart2d;

public class CursorConstants
{
	
	private CursorConstants() {}

	public static final String CURSOR_A_TEXT = "A";
	public static final String CURSOR_B_TEXT = "B";
	public static final String CURSOR_C_TEXT = "C";
	public static final String CURSOR_D_TEXT = "D";

}
