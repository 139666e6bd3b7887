/*
 * Holds the inputs and results of one spectrum calculation for a channel. These are the record and
 * time ranges, sample times in nanoseconds, signal values, the frequency/PSD result and the
 * resolution bandwidth. Helpers expose the arrays as lists and format the start and end times for
 * display.
 */
package calculate.fft;

import Channels.ChannelInfoRecord;

import com.google.common.primitives.Doubles;
import com.elsano.qc.math.fft.FreqPSDResult;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.TimeUnit;
import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.ValueUnit;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFTData
{
    private final Logger LOGGER = LoggerFactory.getLogger(FFTData.class);

    protected ChannelInfoRecord selectedChannel;
    protected Range signalRecordRange;
    protected Range signalTimeRange_nS;
    protected double[] times_nS, channelSignal;
    protected FreqPSDResult freqPSDResult;
    protected double resolutionBandwidth;

    /**
     * Sets resolutionBandwidth to -1 when the caller has none to supply.
     */
    public FFTData(ChannelInfoRecord selectedChannel, Range signalRecordRange,
                   Range signalTimeRange_nS, double[] times_nS, double[] channelSignal, FreqPSDResult freqPSDResult)
    {
        this(selectedChannel, signalRecordRange, signalTimeRange_nS, times_nS, channelSignal, freqPSDResult, -1D);
    }

    public FFTData(ChannelInfoRecord selectedChannel, Range signalRecordRange,
                   Range signalTimeRange_nS, double[] times_nS, double[] channelSignal,
                   FreqPSDResult freqPSDResult, double resolutionBandwidth)
    {
        this.selectedChannel = selectedChannel;
        this.signalRecordRange = signalRecordRange;
        this.signalTimeRange_nS = signalTimeRange_nS;
        this.times_nS = times_nS;
        // Only the signal array is cloned, so later changes to the caller's array do not reach it.
        // The times array and PSD result are kept as given. A null signal throws
        // NullPointerException.
        this.channelSignal = channelSignal.clone();
        this.freqPSDResult = freqPSDResult;
        this.resolutionBandwidth = resolutionBandwidth;
    }

    /**
     * Doubles.asList returns a fixed-size view backed by the array, so writes through the list
     * change the stored data.
     */
    public List<Double> timesAsList()
    {
        return Doubles.asList(times_nS);
    }

    public List<Double> frequenciesAsList()
    {
        return Doubles.asList(freqPSDResult.frequencies);
    }

    public List<Double> psdsAsList()
    {
        return Doubles.asList(freqPSDResult.psd);
    }

    /**
     * Both range ends are treated as nanoseconds, and TimeUnit chooses the display formatting.
     */
    public String startTime()
    {
        TimeUnit tu = new TimeUnit(signalTimeRange_nS.getStart(), UnitConverter.Unit.nS);

        return tu.formattedTime();
    }

    public String endTime()
    {
        TimeUnit tu = new TimeUnit(signalTimeRange_nS.getEnd(), UnitConverter.Unit.nS);

        return tu.formattedTime();
    }

    /**
     * Expresses the start time as a number in the unit named by timeUnit, without a unit label.
     * The chart subtitle uses this to match the start to the end time's unit.
     */
    public String startTime(String timeUnit)
    {
        UnitConverter uc = new UnitConverter(timeUnit);
        double t = uc.convertToBaseUnits_ValueOnly(signalTimeRange_nS.getStart(), UnitConverter.Unit.nS);
        ValueUnit vu = new ValueUnit(t, timeUnit);

        return vu.formatDouble(t);
    }

    public String startTimeUnit()
    {
        TimeUnit tu = new TimeUnit(signalTimeRange_nS.getStart(), UnitConverter.Unit.nS);

        return tu.formattedUnit();
    }

    public String endTimeUnit()
    {
        TimeUnit tu = new TimeUnit(signalTimeRange_nS.getEnd(), UnitConverter.Unit.nS);

        return tu.formattedUnit();
    }
}
