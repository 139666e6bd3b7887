/*
 * Holds the display settings shared by the time formatters: time base in nanoseconds, decimal
 * precision, HH:MM:SS flag, x-axis mode and a NumberFormat. The setters for diviser, HH:MM:SS,
 * decimal precision and separator bump a counter property only when the value actually changes.
 * The other setters, including setTimeBase_nS, setxAxisMode and setFractionDigits, store their
 * value without bumping it.
 */
package utils;

import chartAxis.XAxisModes;

import java.text.NumberFormat;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

public final class TimeFormatRecordOptions
{
    /**
     * Raised by one for each notified change, e.g. two real changes move it from 0 to 2.
     */
    private IntegerProperty hasChangedProperty = new SimpleIntegerProperty();
    /**
     * Starts at 1 ns, so dividing by the time base cannot hit zero unless 0 is set.
     */
    private long timeBase_nS = 1;
    private long diviser = 1;
    private int decimalPrecision = 0;
    private boolean useSeparator = false;
    private ObjectProperty<XAxisModes> xAxisModeProperty = new SimpleObjectProperty<>();
    private BooleanProperty useHHMMSSProperty = new SimpleBooleanProperty();
    private NumberFormat timeNumberFormat = NumberFormat.getInstance();


    public static final String shortHHMMSS = "hms";

    public IntegerProperty getHasChangedProperty()
    {
        return hasChangedProperty;
    }

    private boolean hasChanged(long oldValue, long newValue)
    {
        return (oldValue != newValue);
    }

    private boolean hasChanged(boolean oldValue, boolean newValue)
    {
        return (oldValue != newValue);
    }

    private void notifyChange()
    {
        getHasChangedProperty().set(getHasChangedProperty().get() + 1);
    }

    public long getTimeBaseUS()
    {
        // Integer division truncates, e.g. 1500 ns reads back as 1, and setTimeBaseUS(1) then
        // stores 1000 ns.
        return timeBase_nS / 1000;
    }

    public void setTimeBaseUS(long timeBaseUS)
    {
        this.timeBase_nS = timeBaseUS * 1000;
    }

    public long getTimeBase_nS()
    {
        return timeBase_nS;
    }

    public void setTimeBase_nS(long timeBase_nS)
    {
        this.timeBase_nS = timeBase_nS;
    }

    public long getDiviser()
    {
        return diviser;
    }

    public void setDiviser(long diviser)
    {
        // Compared before assignment, so setting the same value again notifies nothing.
        boolean changed = hasChanged(this.diviser, diviser);

        this.diviser = diviser;

        if (changed)
        {
            notifyChange();
        }
    }

    public boolean isUseHHMMSS()
    {
        return getUseHHMMSSProperty().get();
    }

    public void setUseHHMMSS(boolean useHHMMSS)
    {
        // Compared against the current property, which setUseHHMMSSProperty may have replaced.
        boolean changed = hasChanged(getUseHHMMSSProperty().get(), useHHMMSS);

        getUseHHMMSSProperty().set(useHHMMSS);

        if (changed)
        {
            notifyChange();
        }
    }

    public BooleanProperty getUseHHMMSSProperty()
    {
        return useHHMMSSProperty;
    }

    public void setUseHHMMSSProperty(BooleanProperty useHHMMSSProperty)
    {
        // Callers that fetched the previous property keep observing it, not this replacement.
        this.useHHMMSSProperty = useHHMMSSProperty;
    }

    public int getDecimalPrecision()
    {
        return decimalPrecision;
    }

    public void setDecimalPrecision(int decimalPrecision)
    {
        boolean changed = hasChanged(this.decimalPrecision, decimalPrecision);

        this.decimalPrecision = decimalPrecision;

        if (changed)
        {
            notifyChange();
        }
    }

    public boolean isUseSeparator()
    {
        return useSeparator;
    }

    public void setUseSeparator(boolean useseparator)
    {
        boolean changed = hasChanged(this.useSeparator, useseparator);

        this.useSeparator = useseparator;

        if (changed)
        {
            notifyChange();
        }
    }

    public XAxisModes getxAxisMode()
    {
        return getxAxisModeProperty().get();
    }

    public void setxAxisMode(XAxisModes xAxisMode)
    {
        getxAxisModeProperty().set(xAxisMode);
    }

    public ObjectProperty<XAxisModes> getxAxisModeProperty()
    {
        return xAxisModeProperty;
    }

    public NumberFormat getTimeNumberFormat()
    {
        return timeNumberFormat;
    }

    public void setTimeNumberFormat(NumberFormat timeNumberFormat)
    {
        this.timeNumberFormat = timeNumberFormat;
    }

    public void setFractionDigits(int decimalPrecision)
    {
        // Writes the same field as setDecimalPrecision but without notifying, then fixes the
        // NumberFormat to exactly that many digits, e.g. 2 prints 1.5 as 1.50.
        this.decimalPrecision = decimalPrecision;
        getTimeNumberFormat().setMinimumFractionDigits(decimalPrecision);
        getTimeNumberFormat().setMaximumFractionDigits(decimalPrecision);
    }
}
