/*
 * Abstract base for the parts of an auto-annotation: the value, time and annotation conditions. It
 * holds the condition kind, the comparison type, and a count type with a count that limits how
 * often the condition applies. Subclasses supply conditionString, the text shown in the trigger
 * table and used for duplicate checks. They also supply the two isConditionSatisfied checks, one
 * with sample values only and one with sample time, and generateAnnotation, which builds an
 * Annotation from a sample. The string setters turn choice box and text field input back into an
 * enum or int, with fixed defaults for bad input.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import annotations.Annotation;
import annotations.AnnotationTypes;

import application.chartWindow.tabPanes.controls.autoanno.Types.ConditionType;
import application.chartWindow.tabPanes.controls.autoanno.Types.CountType;
import application.chartWindow.tabPanes.controls.autoanno.Types.TriggerConditionType;

public abstract class TriggerCondition 
{	// trigger condition types
	protected	TriggerConditionType			triggerConditionType;
	// value condition types
	protected	ConditionType					conditionType;
	// count types
	protected	CountType						countType;
	// count value
	protected	int								count;
	
	/**
	 * The defaults describe an unset condition with no comparison, a ONCE count type and a count
	 * of 1.
	 */
	public TriggerCondition() {
		triggerConditionType = TriggerConditionType.NONE;
		conditionType = ConditionType.NOT_SPECIFIED;
		countType = CountType.ONCE;
		count = 1;
	}

	public TriggerConditionType getTriggerConditionType() {
		return triggerConditionType;
	}

	public void setTriggerConditionType(TriggerConditionType triggerConditionType) {
		this.triggerConditionType = triggerConditionType;
	}

	public ConditionType getConditionType() {
		return conditionType;
	}

	public void setConditionType(ConditionType conditionType) {
		this.conditionType = conditionType;
	}

	public CountType getCountType() {
		return countType;
	}

	public void setCountType(CountType countType) {
		this.countType = countType;
	}
	
	/**
	 * Matches the CountType display strings exactly and case-sensitively: "Count" gives COUNT,
	 * while "count" or any other text gives ONCE. A null argument throws when equals is called on
	 * it.
	 */
	public void setCountType(String countType) {
		if (countType.equals(CountType.ONCE.getType())) {
			this.countType = CountType.ONCE;
		}
		else if (countType.equals(CountType.COUNT.getType())) {
			this.countType = CountType.COUNT;
		}
		else if (countType.equals(CountType.NO_LIMIT.getType())) {
			this.countType = CountType.NO_LIMIT;
		}
		// fallback in case of error
		else this.countType = CountType.ONCE;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	/**
	 * "5" gives 5 and "-3" gives -3, but "", "abc" or null make Integer.parseInt throw
	 * NumberFormatException, which is caught and gives 1.
	 */
	public void setCount(String count) {
		try {
			this.count = Integer.parseInt(count);
		}
		catch (NumberFormatException e) {
			this.count = 1;
		}
	}
	
	public abstract String conditionString();
	
	/**
	 * Checks using only the current and previous sample values.
	 */
	public abstract boolean isConditionSatisfied(final double value, final double previousValue);
	
	/**
	 * Checks that also receive the sample time.
	 */
	public abstract boolean isConditionSatisfied(final double value, final double previousValue, final long time);

	public abstract Annotation generateAnnotation
		(final double value, final double previousValue, final int index, final long time, 
		final String annotationText, final AnnotationTypes annotationType, final String marker, 
		final double verticalPosition);
}
