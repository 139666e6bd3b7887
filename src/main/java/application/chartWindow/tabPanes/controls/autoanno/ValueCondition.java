/*
 * Decides, sample by sample, whether a value-based trigger fires, and builds the annotation text
 * for a firing. The greater-or-equal and less-or-equal tests are edge-triggered through
 * awaitingReset: each fires once on crossing the threshold, then stays silent until the value goes
 * back across it. The equality test uses a small tolerance. The rising and falling tests compare
 * the current value with the previous one. conditionType, which picks the test, comes from the
 * parent class.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import annotations.Annotation;
import annotations.AnnotationTypes;

public class ValueCondition extends TriggerCondition {

	protected double conditionValue;
	/**
	 * Latch shared by both threshold tests: it is set when one fires and cleared only when a
	 * sample lands on the other side of conditionValue.
	 */
	protected boolean awaitingReset;

	public ValueCondition() {
		triggerConditionType = Types.TriggerConditionType.VALUE;
		this.awaitingReset = false;
	}

	public double getConditionValue() {
		return conditionValue;
	}

	public void setConditionValue(double conditionValue) {
		this.conditionValue = conditionValue;
	}

	@Override
	public String conditionString() {
		return conditionType.getType() + " " + conditionValue;
	}

	@Override
	public boolean isConditionSatisfied(double value, double previousValue) {
		if (conditionType == Types.ConditionType.GREATER_THAN_EQUAL_TO) {
			// Example with threshold 5 and samples 4, 6, 7, 3, 6: 4 clears the latch; 6 fires and
			// sets it; 7 matches neither branch and falls to the final false; 3 clears it; the
			// second 6 fires again.
			if (value >= conditionValue && !awaitingReset) {
				awaitingReset = true;
				return true;
			} else if(value < conditionValue){
				awaitingReset = false;
				return false;
			}
		} else if (conditionType == Types.ConditionType.LESS_THAN_EQUAL_TO) {
			if (value <= conditionValue && !awaitingReset) {
				awaitingReset = true;
				return true;
			} else if(value > conditionValue){
				awaitingReset = false;
				return false;
			}			
		} else if (conditionType == Types.ConditionType.EQUAL_TO) {
			// Not latched, so every consecutive sample within 1E-6 of the target fires.
			if (Math.abs(value - conditionValue) < 1E-6)
				return true;
		}
		else if (conditionType == Types.ConditionType.ON_RISING) {
			// Rising needs exactly 0 followed by exactly 1; falling needs any non-zero value
			// followed by exactly 0.
			if (previousValue == 0 && value == 1) {
				return true;
			}
		}
		else if (conditionType == Types.ConditionType.ON_FALLING) {
			if (previousValue != 0 && value == 0) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isConditionSatisfied(double value, double previousValue, long time_nS) {
		// The timed overload never fires for this condition type.
		return false;
	}

	@Override
	public Annotation generateAnnotation(double value, double prevDataValue, int counter, long recNumber,
			String annotationString, AnnotationTypes annotationType, String marker, double verticalPosition) {

		String annotatonText = annotationString;

		final String counterOption = "{COUNTER}";
		// replace substitutes every occurrence of the placeholder, so "{COUNTER}" appearing twice
		// gets the counter in both places.
		if (annotationString.contains(counterOption)) {
			annotatonText = annotatonText.replace(counterOption, String.valueOf(counter));
		}

		final String valueOption = "{VALUE}";
		if (annotationString.contains(valueOption)) {
			annotatonText = annotatonText.replace(valueOption, String.valueOf(value));
		}

		Annotation annotation = new Annotation(annotationType, recNumber, -1L, annotatonText);
		if (marker != null)
			annotation.setUserType(marker);
		annotation.setyPosition(verticalPosition);

		return annotation;
	}

}
