package statsGrid.betweenTimes;

import annotations.Annotation;
import annotations.AnnotationTypes;

/**
 * The annotation behind a statistics range typed in the "between times" window. It marks a row of
 * the stats grid only and is not added to the chart's annotations.
 */
public class BetweenTimesAnnotation extends Annotation {

	/**
	 * Start and end are record numbers, not times, so callers convert typed times to records
	 * first.
	 */
	public BetweenTimesAnnotation(AnnotationTypes annoType, long startRecordNumber, long endRecordNumber, String text) {
		super(annoType, startRecordNumber, endRecordNumber, text);
	}
}
