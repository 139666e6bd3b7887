/*
 * Mutable settings for one annotation: its text, its type, a marker string and a vertical position
 * that defaults to 1. Callers fill it through the setters and use duplicate to get a second holder
 * whose fields can be reassigned without touching the original.
 */
package breaker.model.annotations;

import annotations.AnnotationTypes;

public class BreakerAnnotationConfig {
    private String annotationString;
    private AnnotationTypes annotationType;
    private String marker;
    /**
     * The default 1 is a float literal widened to double.
     */
    private double verticalPosition = 1f;

    public String getAnnotationString() {
        return annotationString;
    }

    public void setAnnotationString(String annotationString) {
        this.annotationString = annotationString;
    }

    public AnnotationTypes getAnnotationType() {
        return annotationType;
    }

    public void setAnnotationType(AnnotationTypes annotationType) {
        this.annotationType = annotationType;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public double getVerticalPosition() {
        return verticalPosition;
    }

    public void setVerticalPosition(double verticalPosition) {
        this.verticalPosition = verticalPosition;
    }

    /**
     * Copies all four fields into a new instance; the field values are shared references, so only
     * reassigning a field on the copy leaves the original unchanged.
     */
    public BreakerAnnotationConfig duplicate() {
        final BreakerAnnotationConfig duplicate = new BreakerAnnotationConfig();
        duplicate.setAnnotationString(annotationString);
        duplicate.setAnnotationType(annotationType);
        duplicate.setVerticalPosition(verticalPosition);
        duplicate.setMarker(marker);
        return duplicate;
    }
}
