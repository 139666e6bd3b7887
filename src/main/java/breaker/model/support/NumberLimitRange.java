/*
 * Plain XML-bound holder for a number range's unit, bounds and step size. It stores the four
 * values as read and does not check them against each other.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Objects;

/**
 * One XML-bound limit range for a plain number (such as a duty cycle in %): start and end are
 * inclusive bounds, and values inside are snapped to multiples of StepSize.
 */
public class NumberLimitRange {
    private String unit;
    /**
     * Bounds and step are boxed Doubles so each stays null when its element is absent; callers
     * must handle null before unboxing.
     */
    private Double start;
    private Double end;
    private Double stepSize;

    @XmlElement(name = "Unit")
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @XmlElement(name = "Start")
    public Double getStart() {
        return start;
    }

    public void setStart(Double start) {
        this.start = start;
    }

    @XmlElement(name = "End")
    public Double getEnd() {
        return end;
    }

    public void setEnd(Double end) {
        this.end = end;
    }

    @XmlElement(name = "StepSize")
    public Double getStepSize() {
        return stepSize;
    }

    public void setStepSize(Double stepSize) {
        this.stepSize = stepSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NumberLimitRange that = (NumberLimitRange) o;
        // Doubles are compared through Double.equals, so 0.0 and -0.0 differ and NaN equals NaN,
        // unlike with the == operator.
        return Objects.equals(unit, that.unit)
                && Objects.equals(start, that.start)
                && Objects.equals(end, that.end)
                && Objects.equals(stepSize, that.stepSize);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal ranges share a hash.
        return Objects.hash(unit, start, end, stepSize);
    }

    @Override
    public String toString() {
        return "NumberLimitRange{" +
                "unit='" + unit + '\'' +
                ", start=" + start +
                ", end=" + end +
                ", stepSize=" + stepSize +
                '}';
    }
}
