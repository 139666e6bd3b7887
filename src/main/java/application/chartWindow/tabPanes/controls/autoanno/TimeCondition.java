/*
 * Holds a time threshold for an auto-annotation trigger and fires once the supplied time reaches
 * it. setConditionTimeUnits stores the entered text and units and caches the threshold in
 * nanoseconds, converted through TimeHMS. Only the overload of isConditionSatisfied that takes a
 * time can return true. generateAnnotation builds an annotation at the given record number.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import annotations.Annotation;
import annotations.AnnotationTypes;

import com.elsano.qc.utils.TimeHMS;

public class TimeCondition extends TriggerCondition
    {

	protected String conditionTime;
	protected String conditionTimeUnits;
	
	/**
	 * Cached threshold; it stays 0 until setConditionTimeUnits runs, and is -1 when non-"hms" text
	 * is not a whole number.
	 */
	private long conditionTime_nS;

	public TimeCondition()
		{
		triggerConditionType = Types.TriggerConditionType.TIME;
		}
	
	public long getConditionTime_nS()
		{
		return conditionTime_nS;
		}
	
	public void setConditionTimeUnits( String conditionTime, String conditionTimeUnits )
		{
		this.conditionTime = conditionTime;
		this.conditionTimeUnits = conditionTimeUnits;
		conditionTime_nS = time_units_to_nS(conditionTime,conditionTimeUnits);
		}

	public String getConditionTimeUnits()
		{
		return conditionTimeUnits;
		}

	// Converts a time in the given units to nanoseconds; -1 if the time cannot be parsed
    private long time_units_to_nS( String time, String units )
        {
        TimeHMS timeHMS;
        
        // "hms" text goes to TimeHMS unparsed, while all other units need a whole number, for
        // example "5" with "S" converts but "1.5" with "S" returns -1.
        if ( units.equals( "hms" ) )
            {
            timeHMS = new TimeHMS( time );
            }
        else
            {
            long time_long = -1;
            try
                {
                time_long = Long.parseLong( time );
                }
            catch (NumberFormatException exception)
                {
                return -1;
                }
            
            timeHMS = new TimeHMS( time_long, units );
            }
        
        return timeHMS.to_nS();
        }

	/****************
	 * Overrides
	 ****************/
	@Override
	public String conditionString()
		{
		// Joins the condition type's text with the time and units, so time "5" in "S" ends in "5
		// S".
		return conditionType.getType() + conditionTime + " " + conditionTimeUnits;
		}

	@Override
	public boolean isConditionSatisfied( double value, double previousValue )
		{
		// Without a time argument this condition can never fire.
		return false;
		}
	
	@Override
	public boolean isConditionSatisfied( double value, double previousValue, long time_nS )
		{
		// The comparison is inclusive, so a time exactly equal to the threshold satisfies it.
		if ( time_nS >= conditionTime_nS )
			return true;
		return false;
		}

	@Override
	public Annotation generateAnnotation( 
				double value, double prevDataValue, //ignored in this class 
				int counter, long recNumber,
				String annotationString, AnnotationTypes annotationType, String marker, double verticalPosition )
		{
		Annotation annotation = new Annotation(annotationType, recNumber, -1, annotationString );
		// With a null marker no user type is set, so the annotation keeps whatever Annotation's
		// constructor gives it.
		if ( marker != null )
		    annotation.setUserType( marker );
		annotation.setyPosition( verticalPosition );
		return annotation;
		}
	
    }
