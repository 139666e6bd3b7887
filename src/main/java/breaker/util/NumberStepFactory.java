package breaker.util;

import breaker.model.support.NumberLimitRange;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class NumberStepFactory
{
    private final List<NumberLimitRange> limitRanges;

    /**
     * Uses the root locale, so the output has a dot as decimal separator whatever the running JVM's
     * locale.
     */
    private final NumberFormat decimalFormatter = NumberFormat.getNumberInstance(Locale.ROOT);

    /**
     * Constructor - Takes a list of multiple limit ranges.
     *
     * @param limitRanges A list of limit ranges to use when calculating the closest value to the one requested.
     */
    public NumberStepFactory(NumberLimitRange... limitRanges)
    {
        // Arrays.asList gives a fixed-size view backed by the varargs array.
        this.limitRanges = Arrays.asList(limitRanges);
    }

    /**
     * Constructor - Takes a list of multiple limit ranges.
     *
     * @param limitRanges A list of limit ranges to use when calculating the closest value to the one requested.
     */
    public NumberStepFactory(List<NumberLimitRange> limitRanges)
    {
        this.limitRanges = limitRanges;
    }

    /**
     * Returns the nearest valid value across all ranges; an earlier range wins ties. With no
     * ranges the result is Double.MIN_VALUE, the smallest positive double, not a negative number.
     */
    public double getClosest(double inputValue)
    {
        double runningError = Double.MAX_VALUE;
        double outputValue = Double.MIN_VALUE;

        for(NumberLimitRange limitRange : limitRanges)
        {
            double nextCandidate = getClosestValueInLimitRange(limitRange, inputValue);
            double error = Math.abs(inputValue - nextCandidate);

            if(error < runningError)
            {
                runningError = error;
                outputValue = nextCandidate;
            }
        }

        return outputValue;
    }

    /**
     * Returns the closest value based on the input value provided by the user. This value may differ from the input
     * value both because of the limit range and step size defined for the command parameter. Returns it as a String
     * formatted with the root locale's number format.
     *
     * @param inputValue A double representing the Value given by the user that we will aim to get closest to.
     *
     * @return A String representing the closest valid command parameter value to the input value.
     */
    public String getClosestAsShortestString(double inputValue)
    {
        double closest = getClosest(inputValue);

        return decimalFormatter.format(closest);
    }

    /**
     * Calculates the closest value, at a valid step value, to a given requested value in a given limit range.
     *
     * @param range The NumberLimitRange to which we will be compared and used to calculate the closest step value.
     * @param inputValue The value in the correct unit for the limit range.
     *
     * @return The closest value to the requested value in the correct unit for the limit range, and
     *         is an acceptable step based on both the command parameter range and step size.
     */
    private double getClosestValueInLimitRange(NumberLimitRange range, double inputValue)
    {
        if(inputValue < range.getStart())
        {
            return range.getStart();
        }
        else if(inputValue > range.getEnd())
        {
            return range.getEnd();
        }
        else
        {
            // Returns the value below the correct step value
            Double stepSize = range.getStepSize();
            // Floors to the step at or below the input, e.g. 7.3 with step 0.5 gives low 7.0 and
            // high 7.5; a tie goes to high. Steps count from zero, not from the range start.
            double valueInRangeSteps = Math.floor(inputValue / stepSize);
            double lowValue = valueInRangeSteps * stepSize;
            double highValue = lowValue + stepSize;

            double closestValue = (Math.abs(lowValue - inputValue) < Math.abs(highValue - inputValue))? lowValue : highValue;

            return Math.max(range.getStart(), Math.min(range.getEnd(), closestValue));
        }
    }
}
