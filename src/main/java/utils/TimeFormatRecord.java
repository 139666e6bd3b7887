/*
 * Formats a record range by converting record numbers to nanoseconds through the shared time base.
 * It then prints either an HH:MM:SS clock string or a number scaled into the chosen TimeUnit, or a
 * raw record number in COUNT mode. setValues must run first because it supplies the units and the
 * range read by getFormattedStrings and getMidpointString; without units, getFormattedStrings
 * returns null. Setters write through to the shared TimeFormatRecordOptions, so every formatter
 * built on that object sees the same mode, flag, time base and number format.
 */
package utils;

import chartAxis.XAxisModes;

import com.elsano.qc.utils.TimeUnit;
import com.elsano.qc.utils.Utilities;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;

/**
 * Encapsulates all the information relating to how an axis time scale value
 * should be displayed.
 * <p>
 * Based on this information, it provides a string representation of any set of minimum and maximum x-values of
 * an x axes.
 * <p>
 * It also provides a string represention of any single record which could
 * be used to position a value nearby in the GUI.
 */

public final class TimeFormatRecord implements IFTimeFormatRecordOptions, IFTimeFormatRecordStrings
{
    private final TimeFormatRecordOptions timeFormatRecordOptions;
    private TimeUnit timeUnits;

    /**
     * Range endpoints, set together by setValues and read by getFormattedStrings and
     * getMidpointString.
     */
    private long minRecNo;
    private long maxRecNo;


    /**
     * Nanoseconds per second, minute, hour and day, used as divisors in toHHMMSS; one day is
     * 86,400,000,000,000 ns, well within a long.
     */
    static final long constnS_secs = 1_000_000_000;
    static final long constnS_mins = constnS_secs * 60;
    static final long constnS_hours = constnS_mins * 60;
    static final long constnS_Days = constnS_hours * 24;

    /**
     * This class provides a string representation of any
     * given axis values based on {@link TimeFormatRecordOptions}
     */

    public TimeFormatRecord(TimeFormatRecordOptions timeFormatRecordOptions)
    {
        this.timeFormatRecordOptions = timeFormatRecordOptions;
    }

    @Override
    public void setTimeBase_nS(final long timeBase_nS)
    {
        timeFormatRecordOptions.setTimeBase_nS(timeBase_nS);
    }

    public void setValues(TimeUnit.TimeUnits timeUnits, long minRecNo, long maxRecNo)
    {
        // The TimeUnit wrapper is built here from the enum, so units and range always change in
        // the same call.
        setTimeUnits(new TimeUnit(timeUnits));
        setMinRecNo(minRecNo);
        setMaxRecNo(maxRecNo);
    }

    public int getDecimalPrecision()
    {
        return timeFormatRecordOptions.getDecimalPrecision();
    }

    @Override
    public XAxisModes getxAxisMode()
    {
        return timeFormatRecordOptions.getxAxisMode();
    }

    @Override
    public void setxAxisMode(XAxisModes xAxisMode)
    {
        timeFormatRecordOptions.setxAxisMode(xAxisMode);
    }

    @Override
    public ObjectProperty<XAxisModes> getxAxisModeProperty()
    {
        return timeFormatRecordOptions.getxAxisModeProperty();
    }

    @Override
    public void setUseHHMMSS(boolean useHHMMSS)
    {
        timeFormatRecordOptions.setUseHHMMSS(useHHMMSS);
    }

    @Override
    public BooleanProperty getUseHHMMSSProperty()
    {
        return timeFormatRecordOptions.getUseHHMMSSProperty();
    }

    @Override
    public void setFractionDigits(int timePrecision)
    {
        timeFormatRecordOptions.setFractionDigits(timePrecision);
    }

    /**
     * Returns a 2-tuple array of formatted strings representing the min/max
     * x-axis values.
     *
     * @return String array representing minimum and maximum values on the
     * x-axis.
     */

    @Override
    public String[] getFormattedStrings()
    {
        return getFormattedStrings(0L);
    }

    public String[] getFormattedStrings(long initialTime_nS)
    {
        // Cleared by any mode that has no output in the current branch; the method then returns
        // null instead of a pair.
        boolean allOkay = true;

        if (getTimeUnits() == null)
        {
            return null;
        }

        long timePerCount_nS = getTimeBase();

        String[] retVal = null;

        String minXStr;
        String maxXStr;

        if (timeFormatRecordOptions.isUseHHMMSS())
        {
            long minXValue_L = 0;
            long maxXValue_L = 0;

            switch (getxAxisMode())
            {
                case COUNT:
                    // A record count has no clock form, so COUNT with HH:MM:SS yields null.
                    allOkay = false;
                    break;

                case ABSOLUTE:
                    // Record index times time base plus offset, e.g. records 10 to 20 at 1000 ns
                    // with a 5000 ns offset give 15000 and 25000 ns.
                    minXValue_L = initialTime_nS + (getMinRecNo() * timePerCount_nS);
                    maxXValue_L = initialTime_nS + (getMaxRecNo() * timePerCount_nS);
                    break;

                case RELATIVE:
                    minXValue_L = 0;
                    // Only the span counts here, e.g. records 10 to 20 at 1000 ns give 0 and 10000
                    // ns; the offset is ignored.
                    maxXValue_L = (getMaxRecNo() - getMinRecNo()) * timePerCount_nS;
                    break;

                default:
                    allOkay = false;
                    break;
            }

            if (allOkay)
            {
                // The long values widen to double for this call, and the HH:MM:SS branch inside
                // casts them back to long.
                minXStr = getCorrespondingTimeString(minXValue_L);
                maxXStr = getCorrespondingTimeString(maxXValue_L);

                retVal = new String[2];
                retVal[0] = minXStr;
                retVal[1] = maxXStr;
            }
        }

        else
        {
            double minXValue_D = 0;
            double maxXValue_D = 0;

            switch (getxAxisMode())
            {
                case COUNT:
                    // COUNT prints raw record numbers with no time base applied;
                    // getCorrespondingTimeString then uses a divisor of 1.
                    long minXValue_L = (getMinRecNo());
                    long maxXValue_L = (getMaxRecNo());
                    minXValue_D = minXValue_L;
                    maxXValue_D = maxXValue_L;
                    break;

                case ABSOLUTE:
                    minXValue_L = initialTime_nS + (getMinRecNo() * timePerCount_nS);
                    maxXValue_L = initialTime_nS + (getMaxRecNo() * timePerCount_nS);
                    minXValue_D = minXValue_L;
                    maxXValue_D = maxXValue_L;
                    break;

                case RELATIVE:
                    minXValue_L = 0;
                    maxXValue_L = ((getMaxRecNo() - getMinRecNo()) * timePerCount_nS);
                    minXValue_D = 0;
                    maxXValue_D = maxXValue_L;
                    break;

                default:
                    allOkay = false;
                    break;
            }

            if (allOkay)
            {
                minXStr = getCorrespondingTimeString(minXValue_D);
                maxXStr = getCorrespondingTimeString(maxXValue_D);

                retVal = new String[2];
                retVal[0] = minXStr;
                retVal[1] = maxXStr;
            }
        }

        return retVal;
    }

    /**
     * Get a string represening the supplied x-axis value
     *
     * @param time_ns time to be converted to a formatted string
     * @return formatted string
     */

    public String getCorrespondingTimeString(double time_ns)
    {
        // Stays empty for an unrecognised mode outside HH:MM:SS.
        String retVal = "";
        boolean allOkay = true;

        if (timeFormatRecordOptions.isUseHHMMSS())
        {
            retVal = toHHMMSS((long) time_ns);
        }
        else
        {
            // The unit label is read before the mode is checked, so setValues must have run even
            // for COUNT mode.
            String timeUnitsStr = getTimeUnits().getUnit().toString();
            String minMaxXValueModifiedUnits = "";

            // Divisor applied to the nanosecond value to express it in the chosen unit; COUNT
            // resets it to 1 so the value prints unscaled.
            long nsRelativeTimebaseOrder = getTimeUnits().orderRelativeToNS();

            switch (getxAxisMode())
            {
                case COUNT:
                    minMaxXValueModifiedUnits = "RecNo";
                    nsRelativeTimebaseOrder = 1;
                    break;

                case ABSOLUTE:
                case RELATIVE:
                    minMaxXValueModifiedUnits = timeUnitsStr;
                    break;

                default:
                    allOkay = false;
                    break;
            }

            if (allOkay)
            {
                // Uses the shared NumberFormat, whose fraction digits come from setFractionDigits;
                // e.g. 2,500,000 ns over a divisor of 1,000,000 with two digits prints 2.50 in an
                // English locale, then the label.
                retVal = timeFormatRecordOptions.getTimeNumberFormat().format(time_ns / nsRelativeTimebaseOrder) + " " + minMaxXValueModifiedUnits;
            }
        }

        return retVal;
    }

    /**
     * Builds hours, minutes and seconds, each at least two digits, with a day prefix only from one
     * day up, e.g. 3,723,500,000,000 ns gives 01:02:03 followed by the fraction.
     */
    private String toHHMMSS(long value_ns)
    {
        long original_value_ns = value_ns;
        StringBuilder sb = new StringBuilder();
        // The day block is skipped below one day, but hours, minutes and seconds always appear, as
        // 00 when their unit does not fit.
        if (value_ns >= constnS_Days)
        {
            value_ns = reduceAndSB(value_ns, constnS_Days, sb);
            sb.append("d ");
        }

        if (value_ns >= constnS_hours)
        {
            value_ns = reduceAndSB(value_ns, constnS_hours, sb);
            sb.append(":");
        }
        else
        {
            sb.append("00:");
        }

        if (value_ns >= constnS_mins)
        {
            value_ns = reduceAndSB(value_ns, constnS_mins, sb);
            sb.append(":");
        }
        else
        {
            sb.append("00:");
        }

        if (value_ns >= constnS_secs)
        {
            value_ns = reduceAndSB(value_ns, constnS_secs, sb);
        }
        else
        {
            sb.append("00");
        }

        // A fraction is added only when a sub-second remainder is left and the precision is
        // non-zero. It is recomputed from the original value in seconds, and only the text from
        // the decimal point onward is kept; if there is no point, nothing is appended.
        if ((value_ns != 0) && (timeFormatRecordOptions.getDecimalPrecision() != 0))
        {
            double value_s = (((double)original_value_ns)/constnS_secs);
            double fractionalS = Utilities.fractionalPart(value_s);

            String factionalStr = Utilities.toNDecimalPlaces(fractionalS, timeFormatRecordOptions.getDecimalPrecision());

            int decimalIndex = factionalStr.indexOf(".");
            if (decimalIndex != -1)
            {
                String s = factionalStr.substring(decimalIndex);
                sb.append(s);
            }
        }
        return sb.toString();
    }

    private long reduceAndSB(long value, long nanosPerUnit, StringBuilder sb)
    {
        // Appends the whole count of this unit, zero-padded below 10, and returns the remainder,
        // e.g. 7,500,000,000 ns by seconds appends 07 and returns 500,000,000.
        int x = (int) (value / nanosPerUnit);
        value -= (x * nanosPerUnit);
        if (x < 10)
        {
            sb.append("0");
        }
        sb.append(Integer.toString(x));
        return value;
    }

    /**
     * Get a string represening the supplied RecNo
     *
     * @param recNo The record number for which a time string is to be produced
     * @return formatted string
     */

    public String recNoToCorrespondingTimeString(long recNo)
    {
        // In COUNT mode the record number passes unchanged, because getCorrespondingTimeString
        // prints it with a divisor of 1; other modes convert it to nanoseconds first.
        if (getxAxisMode() == XAxisModes.COUNT)
        {
            return getCorrespondingTimeString(recNo);
        }
        else
        {
            return getCorrespondingTimeString(recNo * getTimeBase());
        }
    }

    private long getTimeBase()
    {
        return timeFormatRecordOptions.getTimeBase_nS();
    }

    public String getMidpointString()
    {
        // Min plus half the span, e.g. records 10 to 21 give 15 because integer division drops the
        // half, formatted as a single record.
        return recNoToCorrespondingTimeString((getMaxRecNo() - getMinRecNo())/2 + getMinRecNo());
    }

    private TimeUnit getTimeUnits()
    {
        return timeUnits;
    }

    private void setTimeUnits(TimeUnit timeUnits)
    {
        this.timeUnits = timeUnits;
    }

    private long getMinRecNo()
    {
        return minRecNo;
    }

    private void setMinRecNo(long minRecNo)
    {
        this.minRecNo = minRecNo;
    }

    private long getMaxRecNo()
    {
        return maxRecNo;
    }

    private void setMaxRecNo(long maxRecNo)
    {
        this.maxRecNo = maxRecNo;
    }
}
