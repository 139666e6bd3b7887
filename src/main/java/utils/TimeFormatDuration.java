/*
 * Turns Duration values into axis label strings, using a TimeFormatRecordOptions held by
 * reference, so mode, HH:MM:SS flag and time base changes made through other holders of that
 * object show up here. Most setters write straight through to that object. setTimeUnits stores a
 * unit locally, and setFractionDigits also rebuilds the DurationStringFormat so it uses the new
 * precision. setTimeUnits must be called before getFormattedStrings, which otherwise returns null.
 * getFormattedStrings shifts or rebases a start/end pair by x-axis mode and passes each end to
 * toFormattedString, which prints a clock time, a record count or a value in the chosen unit.
 */
package utils;

import chartAxis.XAxisModes;

import timeline.DurationStringFormat;

import com.elsano.qc.utils.TimeUnit;

import java.time.Duration;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;

public final class TimeFormatDuration implements IFTimeFormatRecordOptions
{
    /**
     * Held by reference, not copied, so formatters created from the same group read and write the
     * same settings.
     */
    private final TimeFormatRecordOptions timeFormatRecordOptions;
    /**
     * Unit for output that is neither HH:MM:SS nor COUNT; stays null until setTimeUnits is called.
     */
    private TimeUnit timeUnits;
    /**
     * Captures the decimal precision current when it is built; only the constructor and
     * setFractionDigits here rebuild it.
     */
    private DurationStringFormat durationStringFormat;

    public TimeFormatDuration(TimeFormatRecordOptions timeFormatRecordOptions)
    {
        this.timeFormatRecordOptions = timeFormatRecordOptions;

        durationStringFormat = new DurationStringFormat(timeFormatRecordOptions.getDecimalPrecision());
    }

    @Override
    public void setTimeBase_nS(long timeBase_nS)
    {
        timeFormatRecordOptions.setTimeBase_nS(timeBase_nS);
    }

    public void setTimeUnits(TimeUnit.TimeUnits timeUnits)
    {
        this.timeUnits = new TimeUnit(timeUnits);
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

        // Rebuilt after the options are updated so it reads the new precision; rebuilding first
        // would capture the old value.
        durationStringFormat = new DurationStringFormat(timeFormatRecordOptions.getDecimalPrecision());
    }

    public String[] getFormattedStrings(Duration startTime, Duration endTime)
    {
        // A zero initial offset means ABSOLUTE mode prints start and end unshifted.
        return getFormattedStrings(0L, startTime, endTime);
    }

    public String[] getFormattedStrings(long initialTime_nS, Duration startTime, Duration endTime)
    {
        // Without units this returns null rather than an array, so callers must check for it.
        if (getTimeUnits() == null)
        {
            return null;
        }

        Duration outputStart = startTime;
        Duration outputEnd = endTime;

        switch (getxAxisMode())
        {
            case ABSOLUTE:
                // ABSOLUTE shifts both ends by the offset, e.g. start 2 s, end 5 s and offset 10 s
                // give 12 s and 15 s.
                outputStart = startTime.plusNanos(initialTime_nS);
                outputEnd = endTime.plusNanos(initialTime_nS);
                break;

            case RELATIVE:
                // RELATIVE rebases to the start, e.g. 2 s to 5 s becomes 0 to 3 s; initialTime_nS
                // is ignored.
                outputStart = Duration.ZERO;
                outputEnd = outputEnd.minus(startTime);
                break;
            // COUNT and any other mode keep the raw durations; toFormattedString turns them into
            // record numbers for COUNT.
            default:
                break;
        }

        String formattedStartTime = toFormattedString(outputStart);
        String formattedEndTime = toFormattedString(outputEnd);

        return new String[]{formattedStartTime, formattedEndTime};
    }

    public String toFormattedString(Duration time)
    {
        // The HH:MM:SS flag is checked before the axis mode, so COUNT mode still prints a clock
        // time when the flag is set.
        if (timeFormatRecordOptions.isUseHHMMSS())
        {
            return durationStringFormat.prettyStringFromDuration(time, TimeFormatRecordOptions.shortHHMMSS);
        }
        else
        {
            if (getxAxisMode() == XAxisModes.COUNT)
            {
                long timeNanos = time.toNanos();
                // Integer division by the time base, e.g. 2500 ns with a 1000 ns base gives 2
                // RecNo; a time base of 0 throws ArithmeticException.
                long recordNumber = timeNanos / getTimeBase();

                return recordNumber + " RecNo";
            }
            else
            {
                // The unit label is passed as the format target and is also appended after a
                // space.
                return durationStringFormat.prettyStringFromDuration(time, timeUnits.getUnit().getUnit()) + " " + timeUnits.getUnit().getUnit();
            }
        }
    }

    /**
     * Get a string represening the supplied x-axis value
     *
     * @param time_ns time to be converted to a formatted string
     * @return formatted string
     */

    public String getCorrespondingTimeString(double time_ns)
    {
        // Rounds to the nearest whole nanosecond first, e.g. 1.6 becomes 2.
        return toFormattedString(Duration.ofNanos(Math.round(time_ns)));
    }

    /**
     * Get a string represening the supplied RecNo
     *
     * @param recNo The record number for which a time string is to be produced
     * @return formatted string
     */

    public String recNoToCorrespondingTimeString(long recNo)
    {
        // Converts the record to nanoseconds through the time base, e.g. record 3 at 1000 ns is
        // 3000 ns; in COUNT mode toFormattedString divides it back to 3.
        return toFormattedString(Duration.ofNanos(recNo * getTimeBase()));
    }

    private long getTimeBase()
    {
        return timeFormatRecordOptions.getTimeBase_nS();
    }

    public String getMidpointString(Duration startTime, Duration endTime)
    {
        // Midpoint is start plus half the span, e.g. 2 s to 5 s gives 3.5 s; with an odd
        // nanosecond span, integer division drops the last half nanosecond.
        long lengthNanos = endTime.toNanos() - startTime.toNanos();
        Duration midPoint = startTime.plusNanos(lengthNanos/2);

        return toFormattedString(midPoint);
    }

    private TimeUnit getTimeUnits()
    {
        return timeUnits;
    }
}
