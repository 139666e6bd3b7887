package breaker.util;

import breaker.model.support.GlitchMultiplier;
import breaker.model.support.TimeLimitRange;

import java.time.Duration;
import java.util.List;

import utils.DurationUtils;

/**
 * Class MultipliedTimeStepFactory - Returns the closest command parameter step values to values requested
 * by the user that satisfy both the provided multipliers and limit ranges to calculate
 * the correct step value from the requested value.
 */
public class MultipliedTimeStepFactory
{
    private final List<TimeLimitRange> limitRanges;

    private final List<GlitchMultiplier> permittedMultipliers;

    /**
     * Constructor - Takes a list of multiple limit ranges.
     *
     * @param limitRanges A list of limit ranges to use when calculating the closest valid time steps
     *                    to those requested.
     */
    public MultipliedTimeStepFactory(List<TimeLimitRange> limitRanges, List<GlitchMultiplier> permittedMultipliers)
    {
        this.limitRanges = limitRanges;
        this.permittedMultipliers = permittedMultipliers;
    }

    /**
     * Returns the closest time step to the given raw time step value provided by the user. This value
     * may differ from the input value both because of the limit range and step size defined for the
     * command parameter.
     *
     * @param rawTimeValue The raw time value given by the user, a signed integer with one of the
     *                     following unitOfTime prefixes: ns, us, mS, S
     *
     * @return A MultipliedTimeStep object that encapsulates the closest valid time step to the one
     *         requested by the user, and the multiplier that should be appended to it when sent to
     *         the instrument to use all correct units and digits.
     */
    public MultipliedTimeStep getClosest(String rawTimeValue)
    {
        Duration duration = DurationUtils.fromText(rawTimeValue, true, false);

        if(duration == null)
        {
            return null;
        }
        else
        {
            return getClosest(duration);
        }
    }

    /**
     * Returns the closest time step to the given Duration provided by the user. This value may differ from
     * the input value both because of the limit range and step size defined for the command parameter.
     *
     * @param duration The time value given by the user in the form of a Duration object.
     *
     * @return A MultipliedTimeStep object that encapsulates the closest valid time step to the one
     *         requested by the user, and the multiplier that should be appended to it when sent to
     *         the instrument to use all correct units and digits.
     */
    public MultipliedTimeStep getClosest(Duration duration)
    {
        // Starts at Long.MAX_VALUE so the first multiplier always wins; ties keep the earlier
        // multiplier, which makes list order the tie-break.
        long runningError = Long.MAX_VALUE;
        long runningMultiplierNanos = 0;
        long runningStepValue = 0;
        String runningMultiplier = "";

        // A null duration or an empty multiplier list returns a zero step with an empty multiplier
        // and Duration.ZERO, not null.
        if(duration != null)
        {
            for(GlitchMultiplier permittedMultiplier : permittedMultipliers)
            {
                long multiplierNanos = permittedMultiplier.getDuration().toNanos();
                long durationNanos = duration.toNanos();

                // Rounds half up to the nearest whole count of this multiplier, e.g. 2500 ns with
                // a 1000 ns multiplier gives 3. This is only correct for non-negative durations,
                // and a zero-length multiplier would divide by zero.
                long requiredStepValue = (long) ((((double) durationNanos) / ((double) multiplierNanos)) + 0.5);

                long closestValueInAllLimitRanges = getClosestValueInAllLimitRanges(requiredStepValue);
                // The error is measured in nanoseconds after clamping, so a multiplier whose step
                // count falls outside every range is judged by its clamped value.
                long error = Math.abs((multiplierNanos * closestValueInAllLimitRanges) - durationNanos);

                if(error < runningError)
                {
                    runningError = error;
                    runningMultiplierNanos = multiplierNanos;
                    runningStepValue = closestValueInAllLimitRanges;
                    runningMultiplier = permittedMultiplier.getCommandParameterValue();
                }
            }
        }

        // The step count is narrowed to int, so counts above Integer.MAX_VALUE wrap.
        return new MultipliedTimeStep((int) runningStepValue,
                runningMultiplier,
                Duration.ofNanos(runningMultiplierNanos * runningStepValue));
    }

    /**
     * Out of the limit range provided to the class during construction, all of which describe
     * step ranges for requested time values, finds which one is closest to the requested value.
     *
     * @param inputValue The requested step value in the correct unit for the range.
     *
     * @return The closest value in any of the limit ranges associated with this class.
     */
    private long getClosestValueInAllLimitRanges(long inputValue)
    {
        // With no limit ranges this returns Long.MIN_VALUE, and the caller then multiplies by
        // that.
        long runningError = Long.MAX_VALUE;
        long outputValue = Long.MIN_VALUE;

        for(TimeLimitRange limitRange : limitRanges)
        {
            long nextCandidate = getClosestValueInLimitRange(limitRange, inputValue);
            long error = Math.abs(nextCandidate - inputValue);

            if(error < runningError)
            {
                runningError = error;
                outputValue = nextCandidate;
            }
        }

        return outputValue;
    }

    /**
     * Calculates the closest value, at a valid step value, to a given requested value in a given limit range.
     *
     * @param range The TimeLimitRange to which we will be compared and used to calculate the closest step value.
     * @param inputValue The value in the correct time unit for the limit range.
     *
     * @return The closest value to the requested time value in the correct time unit for the limit range, and
     *         is an acceptable time step based on both the command parameter range and step size.
     */
    private long getClosestValueInLimitRange(TimeLimitRange range, long inputValue)
    {
        // Out-of-range input is clamped to the nearest bound without rounding to a step, so the
        // bounds themselves are always accepted.
        if(inputValue < range.getStartTimeAsUnit())
        {
            return range.getStartTimeAsUnit();
        }
        else if(inputValue > range.getEndTimeTimeAsUnit())
        {
            return range.getEndTimeTimeAsUnit();
        }
        else
        {
            // Rounds to the nearest step rather than truncating.
            long valueInRangeSteps = (long) ((((double) inputValue) / ((double) range.getStepSize())) + 0.5);

            // After rounding, lowValue is already the nearest step, so highValue is one step above
            // it and only wins an exact tie. Steps count from zero, not from the range start.
            long lowValue = valueInRangeSteps * range.getStepSize();
            long highValue = lowValue + range.getStepSize();

            long closestValue = (Math.abs(lowValue - inputValue) < Math.abs(highValue - inputValue))? lowValue : highValue;

            return Math.max(range.getStartTimeAsUnit(), Math.min(range.getEndTimeTimeAsUnit(), closestValue));
        }
    }
}
