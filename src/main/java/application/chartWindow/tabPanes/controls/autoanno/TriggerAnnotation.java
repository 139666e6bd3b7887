/*
 * Carries the annotation settings of a trigger: the text, the annotation type, an optional marker
 * and a vertical position. Unlike the value and time conditions, it never decides firing, since
 * both isConditionSatisfied overloads return true. conditionString returns the annotation text,
 * and generateAnnotation returns null rather than building an annotation.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import annotations.Annotation;
import annotations.AnnotationTypes;

public class TriggerAnnotation extends TriggerCondition
    {

	protected String annotation;
	protected AnnotationTypes annotationType;
	private String marker;
	/**
	 * The vertical position is 1.0 until setVerticalPosition changes it; the marker starts as
	 * null.
	 */
	private double verticalPosition = 1.0;
	
    public TriggerAnnotation()
        {
        }
    
    public String getAnnotation()
        {
        return annotation;
        }
    
    public void setAnnotation( String annotation )
        {
        this.annotation = annotation;
        }
    
    public AnnotationTypes getAnnotationType()
        {
        return annotationType;
        }
    
    public void setAnnotationType( AnnotationTypes annotationType )
        {
        this.annotationType = annotationType;
        }
    
    public String getMarker()
        {
        return marker;
        }

    public void setMarker( String marker )
        {
        this.marker = marker;
        }

    public double getVerticalPosition()
        {
        return verticalPosition;
        }

    public void setVerticalPosition( double verticalPosition )
        {
        this.verticalPosition = verticalPosition;
        }

    /****************
     * Overrides
     ****************/
    @Override
    public String conditionString()
        {
        // The annotation text doubles as the condition description, so it is null until
        // setAnnotation is called.
        return annotation;
        }
    
    @Override
    public boolean isConditionSatisfied( double value, double previousValue )
        {
        // Always satisfied, so it never blocks a trigger in either overload.
        return true;
        }
    
    @Override
    public boolean isConditionSatisfied( double value, double previousValue, long time_nS )
        {
        return true;
        }
    
    @Override
    public Annotation generateAnnotation( double value,
            double prevDataValue, int counter, long recNumber,
            String annotationString, AnnotationTypes annotationType, String marker, double verticalPosition )
        {
        // Returns null instead of building an annotation; the stored fields are exposed only
        // through the getters.
        return null;
        }
    
    }
