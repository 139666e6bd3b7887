/*
 * Owns one TimeFormatRecordOptions and hands that same object to every TimeFormatRecord and
 * TimeFormatDuration it creates, so mode, HH:MM:SS, time base and precision set here reach all of
 * them. TimeFormatRecord reads the options on each call. TimeFormatDuration fixes its decimal
 * precision when it is created and when its own setFractionDigits runs.
 */
package utils;

import chartAxis.XAxisModes;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;

public final class TimeFormatRecordGroup implements IFTimeFormatRecordOptions
{
    /**
     * Created with the group and never replaced; this is the state that all created formatters
     * share.
     */
    private final TimeFormatRecordOptions timeFormatRecordOptions = new TimeFormatRecordOptions();

    public TimeFormatRecord createTimeFormatRecord()
    {
        return new TimeFormatRecord(timeFormatRecordOptions);
    }

    public TimeFormatDuration createTimeFormatDuration()
    {
        return new TimeFormatDuration(timeFormatRecordOptions);
    }

    @Override
    public void setTimeBase_nS(long timeBase_nS)
    {
        // The value is passed to the nanosecond setter, which stores it as nanoseconds.
        timeFormatRecordOptions.setTimeBase_nS(timeBase_nS);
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
    public void setFractionDigits(int timePrecision)
    {
        timeFormatRecordOptions.setFractionDigits(timePrecision);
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
}
