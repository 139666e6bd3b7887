/*
 * Result of TimeStepFactory.getClosest: the step count in the chosen range's unit, the duration it
 * stands for, and that unit, with two ways to format the duration for a command parameter.
 */
package breaker.util;

import java.time.Duration;
import java.util.Objects;

public class TimeStep
{
    private final int stepValue;

    private final Duration actualDuration;

    /**
     * Taken from the matched range's unit text as given, so its case may vary;
     * toOutputUnitCommandParameterString compares it lowercased.
     */
    private final String outputUnit;

    public TimeStep(int stepValue, Duration actualDuration, String outputUnit)
    {
        this.stepValue = stepValue;
        this.actualDuration = actualDuration;
        this.outputUnit = outputUnit;
    }

    public int getStepValue()
    {
        return stepValue;
    }

    public Duration getActualDuration()
    {
        return actualDuration;
    }

    /**
     * Uses the largest unit that divides the nanosecond count exactly, e.g. 1,500,000 ns is
     * neither whole seconds nor whole milliseconds but is whole microseconds, giving "1500 uS";
     * zero gives "0 S".
     */
    public String toLargestUnitCommandParameterString()
    {
        long testValue = actualDuration.toNanos();

        if(testValue % 1000000000 == 0)
        {
            return actualDuration.getSeconds() + " S";
        }
        else if(testValue % 1000000 == 0)
        {
            return actualDuration.toMillis() + " mS";
        }
        else if(testValue % 1000 == 0)
        {
            return (actualDuration.toNanos() / 1000) + " uS";
        }
        else
        {
            return actualDuration.toNanos() + " nS";
        }
    }

    public String toOutputUnitCommandParameterString()
    {
        // An unknown unit falls through to nanoseconds; seconds and milliseconds drop any smaller
        // remainder.
        switch(outputUnit.toLowerCase())
        {
            case "s":
                return Long.toString(actualDuration.getSeconds());
            case "ms":
                return Long.toString(actualDuration.toMillis());
            case "us":
                return Long.toString(actualDuration.toNanos() / 1000);
            case "ns":
            default:
                return Long.toString(actualDuration.toNanos());
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeStep timeStep = (TimeStep) o;
        // The output unit is left out, so steps differing only in unit compare equal.
        return stepValue == timeStep.stepValue
                && Objects.equals(actualDuration, timeStep.actualDuration);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(stepValue, actualDuration);
    }

    @Override
    public String toString()
    {
        return "TimeStep{" +
                "stepValue=" + stepValue +
                ", actualDuration=" + actualDuration +
                '}';
    }
}
