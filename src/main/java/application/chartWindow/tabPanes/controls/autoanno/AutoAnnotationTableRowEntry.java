/*
 * Holds the fields of one row in the auto annotation table, filled either through the setters, as
 * AutoAnnotation.toTableRow does, or through the full constructor. isSame decides whether two rows
 * describe the same settings.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import annotations.AnnotationTypes;

import java.util.Objects;

public class AutoAnnotationTableRowEntry {
    private String group;
    private String channel;
    private String condition;
    private Types.ConditionType conditionType;
    private String annotation;
    private AnnotationTypes annotationType;
    private Types.CountType countType;
    private int count;
    /**
     * Not set by the full constructor, so rows built that way keep 0; isSame ignores it.
     */
    private int id;
    /**
     * May be null; isSame compares it with Objects.equals.
     */
    private String marker;

    /**
     * Leaves every object field null and the numbers at 0 until the setters fill them.
     */
    public AutoAnnotationTableRowEntry() {
    }

    // ctor
    public AutoAnnotationTableRowEntry(String group, String channel, String condition,
                                       Types.ConditionType conditionType,
                                       String annotation, AnnotationTypes annotationType,
                                       Types.CountType countType, int count, String marker) {
        this.group = group;
        this.channel = channel;
        this.condition = condition;
        this.conditionType = conditionType;
        this.annotation = annotation;
        this.annotationType = annotationType;
        this.countType = countType;
        this.count = count;
        this.marker = marker;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public AnnotationTypes getAnnotationType() {
        return annotationType;
    }

    public void setAnnotationType(AnnotationTypes annotationType) {
        this.annotationType = annotationType;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Types.ConditionType getConditionType() {
        return conditionType;
    }

    public void setConditionType(Types.ConditionType conditionType) {
        this.conditionType = conditionType;
    }

    public Types.CountType getCountType() {
        return countType;
    }

    public void setCountType(Types.CountType countType) {
        this.countType = countType;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    /**
     * Compares every field except id, returning false at the first mismatch. Text fields are
     * compared ignoring case, condition and count types by their type text ignoring case, the
     * annotation type by its text exactly, and count by value. Marker uses Objects.equals, so two
     * null markers match. All fields other than marker are dereferenced, so both rows need them
     * non-null.
     */
    public boolean isSame(AutoAnnotationTableRowEntry otherRow) {

        if (this.group.equalsIgnoreCase(otherRow.group) == false) {
            return false;
        }

        if (this.channel.equalsIgnoreCase(otherRow.channel) == false) {
            return false;
        }

        if (this.condition.equalsIgnoreCase(otherRow.condition) == false) {
            return false;
        }

        // Comparing type text rather than the type objects means two types whose text differs only
        // in case count as equal.
        if (this.conditionType.getType().equalsIgnoreCase(otherRow.conditionType.getType()) == false) {
            return false;
        }

        if (this.annotation.equalsIgnoreCase(otherRow.annotation) == false) {
            return false;
        }

        if (this.annotationType.getText().equals(otherRow.annotationType.getText()) == false) {
            return false;
        }

        if (this.countType.getType().equalsIgnoreCase(otherRow.countType.getType()) == false) {
            return false;
        }

        if (this.count != otherRow.count) {
            return false;
        }

        if (!Objects.equals(this.marker, otherRow.marker)) {
            return false;
        }

        return true;
    }

}
