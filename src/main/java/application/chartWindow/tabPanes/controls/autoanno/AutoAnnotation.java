/*
 * Scans blocks of channel samples and adds an annotation to a shared Annotations collection each
 * time a value condition or a time condition is satisfied, using the text, type, marker and
 * vertical position held by the trigger annotation. process keeps the last sample in prevDataValue
 * across calls, so blocks are expected in record order, and it counts every generated annotation
 * in counter. After each annotation, the count limit of the value condition decides whether
 * isComplete is set, or the limit of the time condition when there is no value condition. Once
 * isComplete is set, process does nothing until reset or setComplete(false) is called. toTableRow
 * summarises the same settings for display.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AutoAnnotation {
    protected TriggerCondition valueCondition;
    protected TriggerCondition timeCondition;

    /**
     * Used only as a template: process and toTableRow cast it to TriggerAnnotation, so it must
     * hold a TriggerAnnotation instance.
     */
    protected TriggerCondition triggerAnnotation;
    protected int id;
    /**
     * Previous sample handed to the conditions; it starts at 0, so the first sample ever processed
     * is compared against 0.
     */
    protected double prevDataValue;
    /**
     * Shared by both conditions: value and time triggers add to the same count that the limit is
     * checked against.
     */
    protected AtomicInteger counter;
    protected AtomicBoolean isComplete;

    public AutoAnnotation() {
        // The default constructor creates both conditions, so both are tested on every sample
        // unless one is replaced or set to null.
        this.valueCondition = new ValueCondition();
        this.timeCondition = new TimeCondition();

        this.triggerAnnotation = new TriggerAnnotation();
        this.id = -1;
        this.prevDataValue = 0;
        this.counter = new AtomicInteger(0);
        this.isComplete = new AtomicBoolean(false);
    }


    // ctor
    public AutoAnnotation(TriggerCondition valueCondition,
                          TriggerCondition timeCondition,
                          TriggerCondition triggerAnnotation,
                          int id) {

        this.valueCondition = valueCondition;
        this.timeCondition = timeCondition;
        this.triggerAnnotation = triggerAnnotation;
        this.id = id;
        this.prevDataValue = 0;
        this.counter = new AtomicInteger(0);
        this.isComplete = new AtomicBoolean(false);
    }

    public TriggerCondition getValueCondition() {
        return valueCondition;
    }

    public void setValueCondition(TriggerCondition valueCondition) {
        this.valueCondition = valueCondition;
    }

    public TriggerCondition getTimeCondition() {
        return timeCondition;
    }

    public void setTimeCondition(TriggerCondition timeCondition) {
        this.timeCondition = timeCondition;
    }

    public TriggerCondition getTriggerAnnotation() {
        return triggerAnnotation;
    }

    public void setTriggerAnnotation(TriggerCondition triggerAnnotation) {
        this.triggerAnnotation = triggerAnnotation;
    }

    public boolean isComplete() {
        return isComplete.get();
    }

    public void setComplete(boolean isComplete) {
        this.isComplete.set(isComplete);
    }

    public void reset() {
        this.prevDataValue = 0;
        // Clearing the sample history, the counter and the completion flag lets process generate
        // annotations again as if the object were new.
        this.counter = new AtomicInteger(0);
        this.isComplete.set(false);
    }


    public AutoAnnotationTableRowEntry toTableRow(String group, String channel) {
        String conditionString;

        // The displayed condition, its type and its count settings come from the value condition
        // when one exists, otherwise from the time condition, the same choice
        // updateAutoAnnotationComplete makes; at least one of the two must be non-null.
        if (valueCondition == null) {
            conditionString = this.timeCondition.conditionString();
        }
        else {
            conditionString = this.valueCondition.conditionString();
        }

        // the condition in use: value condition if present, otherwise time condition
        TriggerCondition activeCondition = (this.valueCondition != null) ? this.valueCondition : this.timeCondition;

        String annotationString = this.triggerAnnotation.conditionString();

        AutoAnnotationTableRowEntry tableRow = new AutoAnnotationTableRowEntry();
        tableRow.setId(id);
        tableRow.setGroup(group);
        tableRow.setChannel(channel);
        tableRow.setCondition(conditionString);
        tableRow.setConditionType(activeCondition.conditionType);
        tableRow.setAnnotation(annotationString);
        tableRow.setAnnotationType(((TriggerAnnotation) this.triggerAnnotation).getAnnotationType());
        tableRow.setCountType(activeCondition.getCountType());
        tableRow.setCount(activeCondition.getCount());
        tableRow.setMarker(((TriggerAnnotation)this.triggerAnnotation).getMarker());

        return tableRow;
    }

    /**
     * Walks data in order and gives sample i the record number lastReadStartRecNo + i; for
     * example, a start of 1000 and i of 3 give record 1003.
     */
    public void process(Annotations annotations, long dt_nS, double[] data, long lastReadStartRecNo) {

        if (data == null) {
            return;
        }

        if (isComplete.get()) {
            return;
        }

        for (int i=0; i<data.length; i++) {

            double value = data[i];
            long recNo = lastReadStartRecNo + i;

            // Both conditions are tested for each sample, so a sample that satisfies both adds two
            // annotations before the completion check at the end of the loop can stop the scan.
            if (valueCondition != null) {
                boolean isSatisfied = valueCondition.isConditionSatisfied(value, prevDataValue);
                if (isSatisfied) {
                    TriggerAnnotation trigAnnotation = (TriggerAnnotation) triggerAnnotation;
                    String annotationString = trigAnnotation.getAnnotation();
                    AnnotationTypes annotationType = trigAnnotation.getAnnotationType();

                    // generate the annotation
                    Annotation annotation = valueCondition.generateAnnotation(value, prevDataValue, counter.get(), recNo, annotationString, annotationType, trigAnnotation.getMarker(), trigAnnotation.getVerticalPosition());

                    // add the annotation to the annotations object
                    annotations.add(annotation);

                    // increment the number of annotations generated
                    counter.incrementAndGet();

                    // handle limit conditions
                    updateAutoAnnotationComplete();
                }
            }

            if (timeCondition != null) {
                // Time is the record number times the sample period; for example, record 250 at
                // 4,000,000 ns per sample gives 1,000,000,000 ns.
                long time_nS = recNumberToTime_nS(recNo, dt_nS);
                boolean isSatisfied
                        = timeCondition.isConditionSatisfied(value, prevDataValue, time_nS);

                if (isSatisfied) {
                    TriggerAnnotation trigAnnotation = (TriggerAnnotation) triggerAnnotation;
                    String annotationString = trigAnnotation.getAnnotation();
                    AnnotationTypes annotationType = trigAnnotation.getAnnotationType();

                    // generate the annotation
                    Annotation annotation =
                            timeCondition.generateAnnotation(value, prevDataValue, counter.get(), recNo, annotationString, annotationType, trigAnnotation.getMarker(), trigAnnotation.getVerticalPosition());

                    // add the annotation to the annotations object
                    annotations.add(annotation);

                    // increment the number of annotations generated
                    counter.incrementAndGet();

                    // handle limit conditions
                    updateAutoAnnotationComplete();
                }
            }

            // Updated only after both conditions have seen the sample, so each condition compares
            // the current sample with the one just before it, also across process calls.
            prevDataValue = value;

            // Stops mid-block once the limit is reached, so the remaining samples in the block are
            // never examined.
            if (isComplete.get()) {
                return;
            }
        }
    }

    private long recNumberToTime_nS(long recNo, long dt_nS) {
        return recNo * dt_nS;
    }


    /**
     * Once completes after the first annotation. Count completes when the shared counter reaches
     * count; for example, a count of 10 stops after the tenth annotation. No Limit and any other
     * count type leave isComplete false, so generation continues.
     */
    private void updateAutoAnnotationComplete() {
        TriggerCondition limitCondition = (valueCondition != null) ? valueCondition : timeCondition;
        if (limitCondition.countType.isOnce()) {
            if (counter.get() > 0) {
                isComplete.set(true);
            }
        }
        else if (limitCondition.countType.isCount()) {
            if (counter.get() >= limitCondition.count) {
                isComplete.set(true);
            }
        }
        else if (limitCondition.countType.isNoLimit()) {
            isComplete.set(false);
        }
        else {
            isComplete.set(false);
        }
    }
}
