/*
 * Immutable result of MultipliedTimeStepFactory.getClosest: a step count, the chosen multiplier's
 * command parameter value, and the duration they stand for, which is the multiplier's length in
 * nanoseconds times the step count.
 */
package breaker.util;

import java.time.Duration;
import java.util.Objects;

import utils.DurationUtils;

public class MultipliedTimeStep
{
    private final int stepValue;

    /**
     * Empty when the factory got a null duration; step value and duration are then zero.
     */
    private final String multiplier;

    private final Duration actualDuration;

    public MultipliedTimeStep(int stepValue, String multiplier, Duration actualDuration)
    {
        this.stepValue = stepValue;
        this.multiplier = multiplier;
        this.actualDuration = actualDuration;
    }

    public int getStepValue()
    {
        return stepValue;
    }

    public String getMultiplier()
    {
        return multiplier;
    }

    public Duration getActualDuration()
    {
        return actualDuration;
    }

    /**
     * Formats the duration, not the step and multiplier, so the editor shows the rounded time
     * actually used.
     */
    public String toEditorString()
    {
        return DurationUtils.toText(actualDuration);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MultipliedTimeStep that = (MultipliedTimeStep) o;
        return stepValue == that.stepValue
                && Objects.equals(multiplier, that.multiplier)
                && Objects.equals(actualDuration, that.actualDuration);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(stepValue, multiplier, actualDuration);
    }

    @Override
    public String toString()
    {
        return "MultipliedTimeStep{" +
                "stepValue=" + stepValue +
                ", multiplier='" + multiplier + '\'' +
                ", actualDuration=" + actualDuration +
                '}';
    }
}
