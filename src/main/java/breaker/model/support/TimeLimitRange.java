/*
 * Holds one permitted range for a time parameter, read from XML through the annotated getters.
 * TimeStepFactory and MultipliedTimeStepFactory clamp a requested value to its inclusive start and
 * end, then round it to a multiple of the step size.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Objects;

public class TimeLimitRange
{
    /**
     * TimeStepFactory trims and lowercases this and matches s, ms, us or ns; any other text is
     * treated as nanoseconds.
     */
    private String unit;

    /**
     * Values below this are raised to it; the factories unbox it, so it must be set before use.
     */
    private Long startTimeAsUnit;

    private Long endTimeTimeAsUnit;

    /**
     * Inside the range a value rounds to the nearest multiple, e.g. start 0, end 100, step 10 and
     * input 37 give 37/10+0.5, truncated to 4, so 40.
     */
    private Integer stepSize;

    @XmlElement(name = "Unit")
    public String getUnit()
    {
        return unit;
    }

    public void setUnit(String unit)
    {
        this.unit = unit;
    }

    @XmlElement(name = "StartTime")
    public Long getStartTimeAsUnit()
    {
        return startTimeAsUnit;
    }

    public void setStartTimeAsUnit(Long startTimeAsUnit)
    {
        this.startTimeAsUnit = startTimeAsUnit;
    }

    @XmlElement(name = "EndTime")
    public Long getEndTimeTimeAsUnit()
    {
        return endTimeTimeAsUnit;
    }

    public void setEndTimeTimeAsUnit(Long endTimeTimeAsUnit)
    {
        this.endTimeTimeAsUnit = endTimeTimeAsUnit;
    }

    @XmlElement(name = "StepSize")
    public Integer getStepSize()
    {
        return stepSize;
    }

    public void setStepSize(Integer stepSize)
    {
        this.stepSize = stepSize;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeLimitRange that = (TimeLimitRange) o;
        return Objects.equals(unit, that.unit)
                && Objects.equals(startTimeAsUnit, that.startTimeAsUnit)
                && Objects.equals(endTimeTimeAsUnit, that.endTimeTimeAsUnit)
                && Objects.equals(stepSize, that.stepSize);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(unit, startTimeAsUnit, endTimeTimeAsUnit, stepSize);
    }

    @Override
    public String toString()
    {
        return "LimitRange{" +
                "unit='" + unit + '\'' +
                ", startTime=" + startTimeAsUnit +
                ", endTime=" + endTimeTimeAsUnit +
                ", stepSize=" + stepSize +
                '}';
    }
}
