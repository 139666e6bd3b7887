package breaker.util;

import breaker.model.support.TimeLimitRange;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import utils.DurationUtils;

/**
 * Class TimeStepFactory - Returns the closest command parameter step values to values requested
 * by the user that satisfy both the limit range and step size to calculate the correct step
 * value from the requested value.
 */
public class TimeStepFactory
{
    private final List<TimeLimitRange> limitRanges;

    /**
     * Constructor - Takes a list of multiple limit ranges.
     *
     * @param limitRanges A list of limit ranges to use when calculating the closest valid time steps
     *                    to those requested.
     */
    public TimeStepFactory(TimeLimitRange... limitRanges)
    {
        this.limitRanges = Arrays.asList(limitRanges);
    }

    /**
     * Constructor - Takes a list of multiple limit ranges.
     *
     * @param limitRanges A list of limit ranges to use when calculating the closest valid time steps
     *                    to those requested.
     */
    public TimeStepFactory(List<TimeLimitRange> limitRanges)
    {
        this.limitRanges = limitRanges;
    }

    /**
     * Returns the closest time step to the given raw time step value provided by the user. This value
     * may differ from the input value both because of the limit range and step size defined for the
     * command parameter.
     *
     * @param rawTimeValue The raw time value given by the user as a signed integer with one of the
     *                     following unitOfTime prefixes: ns, us, mS, S
     *
     * @return A TimeStep object that encapsulates the closest valid time step to the one
     *         requested by the user, the unit being used, and the resulting Duration.
     */
    public TimeStep getClosest(String rawTimeValue)
    {
        // A null result, for text that could not be parsed, is passed on as null rather than as a
        // default step.
        Duration duration = DurationUtils.fromText(rawTimeValue);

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
     * @return A TimeStep object that encapsulates the closest valid time step to the one
     *         requested by the user, the unit being used, and the resulting Duration.
     */
    public TimeStep getClosest(Duration duration)
    {
        // The output starts as Long.MIN_VALUE with Duration.ZERO, so an empty range list returns
        // that pair, narrowed to int.
        long runningErrorNanos = Long.MAX_VALUE;
        long outputValue = Long.MIN_VALUE;
        String outputUnit = "nS";
        Duration outputDuration = Duration.ZERO;

        for(TimeLimitRange limitRange : limitRanges)
        {
            // Throws if a range's unit is null. An unrecognised unit is treated as nanoseconds.
            switch(limitRange.getUnit().trim().toLowerCase())
            {
                // Seconds truncate any fraction before snapping, so the error is still measured in
                // full nanoseconds against the original duration.
                case"s":
                    long testValue = duration.getSeconds();
                    long nextCandidate = getClosestValueInLimitRange(limitRange, testValue);
                    Duration nextCandidateDuration = Duration.ofSeconds(nextCandidate);
                    long errorNanos = Math.abs(duration.minus(nextCandidateDuration).toNanos());

                    if(errorNanos < runningErrorNanos)
                    {
                        runningErrorNanos = errorNanos;
                        outputValue = nextCandidate;
                        // The unit keeps its original spelling and case from the range, not the
                        // lowercased key.
                        outputUnit = limitRange.getUnit();
                        outputDuration = nextCandidateDuration;
                    }

                    break;

                case"ms":
                    testValue = duration.toMillis();
                    nextCandidate = getClosestValueInLimitRange(limitRange, testValue);
                    nextCandidateDuration = Duration.ofMillis(nextCandidate);
                    errorNanos = Math.abs(duration.minus(nextCandidateDuration).toNanos());

                    if(errorNanos < runningErrorNanos)
                    {
                        runningErrorNanos = errorNanos;
                        outputValue = nextCandidate;
                        outputUnit = limitRange.getUnit();
                        outputDuration = nextCandidateDuration;
                    }

                    break;

                // Microseconds are derived from nanoseconds, since Duration has no toMicros method
                // in older Java versions.
                case"us":
                    testValue = duration.toNanos() / 1000;
                    nextCandidate = getClosestValueInLimitRange(limitRange, testValue);
                    nextCandidateDuration = Duration.ofNanos(nextCandidate * 1000);
                    errorNanos = Math.abs(duration.minus(nextCandidateDuration).toNanos());

                    if(errorNanos < runningErrorNanos)
                    {
                        runningErrorNanos = errorNanos;
                        outputValue = nextCandidate;
                        outputUnit = limitRange.getUnit();
                        outputDuration = nextCandidateDuration;
                    }

                    break;

                case"ns":
                default:
                    testValue = duration.toNanos();
                    nextCandidate = getClosestValueInLimitRange(limitRange, testValue);
                    nextCandidateDuration = Duration.ofNanos(nextCandidate);
                    errorNanos = Math.abs(duration.minus(nextCandidateDuration).toNanos());

                    if(errorNanos < runningErrorNanos)
                    {
                        runningErrorNanos = errorNanos;
                        outputValue = nextCandidate;
                        outputUnit = limitRange.getUnit();
                        outputDuration = nextCandidateDuration;
                    }

                    break;
            }
        }

        // The step value is cast to int, so values above Integer.MAX_VALUE wrap while
        // outputDuration stays exact.
        return new TimeStep((int) outputValue, outputDuration, outputUnit);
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
            // valueInRangeSteps is already rounded to nearest, so highValue only wins an exact
            // tie. Steps are aligned to zero, not to the range start.
            long lowValue = valueInRangeSteps * range.getStepSize();

            long highValue = lowValue + range.getStepSize();

            long closestValue = (Math.abs(lowValue - inputValue) < Math.abs(highValue - inputValue))? lowValue : highValue;

            return Math.max(range.getStartTimeAsUnit(), Math.min(range.getEndTimeTimeAsUnit(), closestValue));
        }
    }
}
