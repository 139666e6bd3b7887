package annotations;

import timeline.DurationStringFormat;

import color.ColoredElement;
import color.MutableColorPropertyProvider;

import java.time.Duration;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

import properties.ConfigManager;

/**
 * Static helpers for formatting annotation times and drawing annotation icons. The icons fit a 15
 * by 15 box.
 */
public class AnnotationIconUtil {
	
	private AnnotationIconUtil() {
		// Util class
	}
	
	public static final int ICON_HEIGHT = 15;
	public static final int ICON_WIDTH = 15;
	
	/**
	 * Formats a duration using the user's x-axis settings. In HH:MM:SS mode the unit name is left
	 * off, because the "hms" format carries its own separators. Otherwise the unit is appended
	 * after a space.
	 */
	public static String getTimeString(Duration time) {

		DurationStringFormat timeFormat = new DurationStringFormat(
				ConfigManager.getInstance().getUserConfigManager().getXAxisTimePrecision());
		
		boolean showAsHms = ConfigManager.getInstance().getUserConfigManager().getXAxisDisplayAsHHMMSS();
		
		String timeUnit = showAsHms ? "hms" : ConfigManager.getInstance().getUserConfigManager().getXAxisTimeUnits().getUnit();
		String result = timeFormat.prettyStringFromDuration(time, timeUnit);
		
		if (!showAsHms) {
			result = result + " " + timeUnit;
		}

		return result;
	} // getTimeString
	
	/**
	 * Builds "<type text>[ / <user type>] at <time>". The user type segment is added only when it
	 * is not null.
	 */
	public static String getTypeAndTimeString(String timeString, Annotation annotation) {
		String result = annotation.getAnnotationType().getText();
		
		if (annotation.getUserType() != null) {
			result = result + " / " + annotation.getUserType();
		}

		result = result + " at " + timeString;
		
		return result;
	}

	/**
	 * Draws the icon for the given annotation type onto the specified graphics context
	 * @param gc the JavaFX graphics context to draw on
	 * @param annotationType the type of annotation whose icon is drawn
	 * @param iconOriginX the X position of the top left of the 'box' that will enclose the icon.  This method will apply a small
	 * amount of padding to avoid the icon touching the containing rectangle and to allow space for line thickness.
	 * @param iconOriginY the Y position of the top left of the 'box' that will enclose the icon.  This method will apply a small
	 * amount of padding to avoid the icon touching the containing rectangle and to allow space for line thickness.
	 * @param color the color to draw the icon in
	 */
	public static void drawAnnotationIcon(GraphicsContext gc, AnnotationTypes annotationType, double iconOriginX, double iconOriginY, Color color) {
		// The graphics context is shared with the caller, so fill, stroke, line width and alpha
		// are saved here and restored at the end. Without this, later drawing on the same context
		// would inherit the icon's colour and 0.7 alpha.
		Paint currentFill = gc.getFill();
		Paint currentStroke = gc.getStroke();
		double currentLineWidth = gc.getLineWidth();
		double currentAlpha = gc.getGlobalAlpha();

		gc.setFill(color);
		gc.setStroke(color);
		gc.setLineWidth(2);
		gc.setGlobalAlpha(0.7);
		
		switch(annotationType) {
		case ANNOTATION:
			// The outer square is inset by 1 and shrunk by 2 so the 2 px stroke stays inside the
			// 15 px box. It spans 1..14 from the origin.
			double x1 = iconOriginX + 1.0d;
			double y1 = iconOriginY + 1.0d;
			int side = ICON_HEIGHT;
			double offset = side / 2.0d;
			double height = side - 2.0d; // -2 to give space for lines
			double width = side - 2.0d;
			
			// The filled square runs from 3.5 to 11.5, which centres it in the 15 px box. 3.5 + 8
			// = 11.5 and 15 - 11.5 = 3.5.
			double fillX = iconOriginX + 3.5d;
			double fillY = iconOriginY + 3.5d;
			double fillHeight = 8.0d;
			double fillWidth = 8.0d;

			// Ticks run from 2.5 to 3.5 in from each edge, bridging the gap between the outer
			// stroke and the filled square.
			double lineStart = 2.5d;
			double lineEnd = 3.5d;

			double midPoint = iconOriginX + offset;
			
			gc.strokeRect(x1, y1, width, height);
			gc.fillRect(fillX, fillY, fillWidth, fillHeight);

			// Short ticks between the outer rectangle and the filled square, on the left and right
			gc.strokeLine(iconOriginX + lineStart, iconOriginY + offset, iconOriginX + lineEnd, iconOriginY + offset);
			gc.strokeLine(iconOriginX + side - lineEnd, iconOriginY + offset, iconOriginX + side - lineStart, iconOriginY + offset);

			// And the same ticks above and below the filled square
			gc.strokeLine(midPoint, iconOriginY + lineStart, midPoint, iconOriginY + lineEnd);
			gc.strokeLine(midPoint, iconOriginY + side - lineEnd, midPoint, iconOriginY + side - lineStart);
			break;

		// COMMENT has no break, but it is the last case, so nothing falls through.
		case COMMENT:
			gc.fillOval(iconOriginX, iconOriginY, ICON_WIDTH, ICON_HEIGHT);
			
			// Three 1 px horizontal gaps are cleared through the disc at the centre line (7.5) and
			// 3 px above and below it. clearRect makes these pixels fully transparent rather than
			// drawing over them.
			gc.clearRect(iconOriginX + 4, iconOriginY + 7.5d - 3d, 8, 1);
			gc.clearRect(iconOriginX + 4, iconOriginY + 7.5d, 8, 1);
			gc.clearRect(iconOriginX + 4, iconOriginY + 7.5d + 3d, 8, 1);
		}

		gc.setFill(currentFill);
		gc.setStroke(currentStroke);
		gc.setLineWidth(currentLineWidth);
		gc.setGlobalAlpha(currentAlpha);
	}
	
	/**
	 * A user type with a known entry takes priority over the base type. An unknown or null user
	 * type falls back to the per-type colour. Any type other than COMMENT uses the ANNOTATIONS
	 * colour.
	 */
	public static Color getIconColor(AnnotationTypes type, String userType, MutableColorPropertyProvider colorPropertyProvider) {
		if (userType != null) {
			UserTypes userTypes = AnnotationData.getInstance().userTypes;

			UserTypeObject ut = userTypes.getSpecificType(userType);
			
			if (ut != null) {
				return Annotations.stringToColor(ut.getTypeColor());
			}
		} 
		switch (type) {
		case COMMENT:
			return colorPropertyProvider.getElementColor(ColoredElement.COMMENTS);
		case ANNOTATION:
		default:
			return colorPropertyProvider.getElementColor(ColoredElement.ANNOTATIONS);
		}
	}
}
