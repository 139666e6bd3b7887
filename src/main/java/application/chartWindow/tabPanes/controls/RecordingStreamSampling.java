package application.chartWindow.tabPanes.controls;

import commands.CmdStruct;
import commands.DeviceResponseObject;

import application.chartWindow.tabPanes.ExecuteCommand;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.pairs.ObjectObjectPair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import measure.Measure;
import measure.SampleEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

public abstract class RecordingStreamSampling {

    private static final Logger LOGGER = LoggerFactory.getLogger(RecordingStreamSampling.class);

    protected VirtualDevice virtualDevice;
    protected ExecuteCommand executeCommand;
    protected SampleAveraging sampleAveraging;

    /**
     * This is the constructor.
     * It needs the virtual device to determine the base rate of its sample engine.
     * If the device has no sample engine a default base rate of 250kHz is used.
     */

    public RecordingStreamSampling(VirtualDevice virtualDevice) {
        this.virtualDevice = virtualDevice;
        this.executeCommand = new ExecuteCommand(virtualDevice);
        Measure measure = virtualDevice.getMeasure();
        SampleEngine sampleEngine = measure.getSampleEngine();
        // 250kHz is used only when there is no sample engine; getMeasure() is assumed to be
        // non-null.
        int baseRate = 250000;
        if (sampleEngine != null) {
            // The base rate is truncated to a whole number of Hz.
            baseRate = (int)sampleEngine.getBaseRate();
        }
        sampleAveraging = new SampleAveraging(baseRate);
        // initialise the base sampling time
        double sampleRateUS = 1.0/baseRate;
        // At 250kHz the base sample time is 1/250000 s * 1E6 = 4us.
        sampleRateUS *= 1E6;
        sampleAveraging.setSampleTimeUS(sampleRateUS);
    }

    public SampleAveraging getSampleAveraging() {
        return sampleAveraging;
    }

    /**
     * This sample averaging is called by a user action, therefore we will adjust
     * whatever sample averaging mode the device is in to match what the user requested.
     *
     * @param time  eg 10
     * @param units eg us
     * @return the number of samples to average, in hardware averaging format
     */
    public String sampleAveragingTime(String time, String units) {
        if (time == null || time.isEmpty()) {
            return null;
        }
        if (units == null || units.isEmpty()) {
            return null;
        }
        // clamp the time request to be sensible
        String timeClamped = clampTime(time, units, false);
        // is this time/unit combo a stock product
        boolean isStockSampleAveragingTime = isStockSampleAveragingTime(timeClamped, units);
        // now we have the time units and number we display
        String tu;
        if (isStockSampleAveragingTime) {
            // We want the number of samples to now reflect this exact sample averaging time
            // so we must turn off the recording/streaming resampling mode.
            String currentStreamResampling = getStreamResample();
            // The resampling is read first so that "off" is only sent when it is not already off.
            if (!currentStreamResampling.equalsIgnoreCase("off")) {
                setStreamResample("off");
            }
            tu = timeUnitsToNumberSamples(timeClamped, units);  // the exact time from the stock table
        } else {
            UnitConverter usConverter = new UnitConverter("uS");
            // Conversion uses the raw time, not the clamped one; a null pair, a negative time or
            // an unknown unit makes the whole call return null without touching the device.
            ObjectObjectPair<Double, UnitConverter.Unit> tu_us = usConverter.convertToBaseUnits(time + units);
            if (tu_us == null) {
                return null;
            }
            double t = tu_us.getP();
            UnitConverter.Unit u = tu_us.getQ();
            if (t < 0 || u == null) {
                return null;
            }
            // The resample value sent is the raw request truncated to whole microseconds, not the
            // clamped value, so 12.7uS is sent as "12uS".
            String resampling =  tu_us.getP().intValue()+"uS";
            setStreamResample(resampling);
            String resample = getStreamResample();
            // The read-back is compared with the value sent, in whole microseconds and written in
            // its best-fit unit as the read-back is, so 1500uS sent is expected back as "1.5mS".
            String expectedResample = Utilities.timeHumanReadable(tu_us.getP().intValue(), "uS", sampleAveraging.getNumberDecimalPlaces());
            if (!resample.equalsIgnoreCase(expectedResample)) {
                // the device has not set the requested resampling
                UserMessageDialog.showError("Sample Averaging Error",
                        "The requested sample averaging of "+time+units +
                                " could not be set.\n" +
                                "The device has set a sample averaging of "+resample+" instead." );
            }
            // find the nearest stock hardware averaging time at or below the request
            String [] fastestHWTU = fastestHWTime(timeClamped, units);
            tu = timeUnitsToNumberSamples(fastestHWTU[0], fastestHWTU[1]);
        }
        return tu;
    }

    /**
     * Get the sample averaging from the device
     * <p>
     * The stream resampling of the current group is read first. If it is not "off" it is returned,
     * otherwise the recording averaging of the group (or of the device when the group number is 0)
     * is read and clamped to the base sample time.
     *
     * @return time and units of the number of samples which are averaged.
     */
    public String sampleAveraging() {
        // The result is discarded; the call is made only for any effect the subclass gives it
        // before the group number is read.
        isMultiRate();
        int groupNumber = groupNumber();
        // get the thing from the device
        CmdStruct cmdStruct = executeCommand.executePollWithCmdStruct("stream mode resample?");
        // [<sampleResponseString>]
        // [<sampleResponseString> <fixtureChannelIndicator> <samplesAveraged>]
        List<String> response = cmdStruct.response;
        StreamModeResampleParser streamModeResampleParser = new StreamModeResampleParser(this);
        String initialValue = streamModeResampleParser.parse(response, groupNumber);

        // A resample value other than "off" takes priority over recording averaging and is
        // returned unclamped and as the device reported it.
        if (!initialValue.equalsIgnoreCase("off")) {
            // this is a good response from the device
            return initialValue;
        }
        // stream resampling is "off", so get the recording averaging
        String cmd;
        if (groupNumber == 0) {
            cmd = "record:averaging?";
        } else {
            cmd = "record:averaging:group "+groupNumber+"?";
        }
        DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, cmd);
        if (devResObj.isSUCCESS) {
            sampleAveraging.fromRecAve(devResObj.responseString);
            initialValue = sampleAveraging.sampleTimeUnitString();
            String time = UnitConverter.removeUnits(initialValue);
            String units = UnitConverter.removeNumber(initialValue);
            // The recording averaging is clamped so the result is never shorter than the base
            // sample time, and the units are appended so callers get one time-and-units string.
            initialValue = clampTime(time, units, true);
        }
        return initialValue;
    }

    public abstract int groupNumber();

    public abstract boolean isMultiRate();

    public String getStreamResample() {
        String command = "stream mode resample?";
        DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, command);
        List<String> response = devResObj.rawDeviceResponse;
        int groupNumber = groupNumber();
        StreamModeResampleParser streamModeResampleParser = new StreamModeResampleParser(this);
        return streamModeResampleParser.parse(response, groupNumber);
    }

    private void setStreamResample(String resample) {
        int numFixtureGroups = getNumberFixtureGroups();
        String command;
        // A single fixture group takes the command without a group number; any other count,
        // including zero, sends the group form with the current group number.
        if (numFixtureGroups == 1) {
            command = "stream mode resample " + resample;
        } else {
            // a group command is only sent when there is more than one fixture group
            int groupNumber = groupNumber();
            command = "stream mode resample group " + groupNumber + " " + resample;
        }
        executeCommand.executeAction(command);
    }

    public abstract void setNumberFixtureGroups(int numFixtureGroups);
    public abstract int getNumberFixtureGroups();

    public void setStreamResampleForSpecificGroup(String resample, int groupNumber) {
        try {
            int numberFixtureGroups = getNumberFixtureGroups();
            String command;
            if (numberFixtureGroups == 1) {
                // a single fixture group takes the command without a group number
                command = "stream mode resample " + resample;
            } else {
                // address the required group
                command = "stream mode resample group " + groupNumber + " " + resample;
            }
            // Failures are logged and swallowed, so callers get no sign that the group was not
            // set.
            executeCommand.executeAction(command);
        } catch (Exception e) {
            LOGGER.error("Error setting stream resample for group {} to {}", groupNumber, resample, e);
        }
    }

    /**
     * Clamps the time so that it is never shorter than the base sample time of the device.
     */

    public String clampTime(String time, String units, boolean appendUnits) {
        double baseRateUS = 1.0/sampleAveraging.getBaseRateHz();
        baseRateUS *= 1E6;
        UnitConverter tu = new UnitConverter(units);
        // The base sample time is converted into the caller's units so both sides of the clamp are
        // comparable; at 250kHz the base time is 4us, so "1" us clamps to 4.
        ObjectObjectPair<Double, UnitConverter.Unit> hw4uS = tu.convertToBaseUnits(baseRateUS, UnitConverter.Unit.uS);
        double timeHW4uS = hw4uS.getP();
        // A time that is not numeric throws NumberFormatException here, which reaches the caller
        // of sampleAveragingTime.
        double timeDouble = Double.parseDouble(time);
        // no time shorter than the base sample time
        double timeClamped = Math.max(timeDouble, timeHW4uS);
        String timeClampedStr = sampleAveraging.format(timeClamped);
        if (appendUnits) {
            timeClampedStr += units;
        }
        return timeClampedStr;
    }

    /**
     * This converts a time and units into the number of samples that need to be recorded
     * to achieve this average time.
     *
     * @param time        eg 12.45, numeric string
     * @param units       es mS, timeUnit string
     * @return              number of samples to average, in hardware averaging format
     */
    public String timeUnitsToNumberSamples(String time, String units) {
        if (time == null || units == null) {
            return null;
        }
        double timeDouble;
        try {
            timeDouble = Double.parseDouble(time);
        } catch (NumberFormatException e) {
            return null;
        }
        // Any unit other than ms or us, including "ns", is treated as seconds.
        if (units.equalsIgnoreCase("ms")) {
            timeDouble /= 1000; // reset to S
        } else if (units.equalsIgnoreCase("us")) {
            timeDouble /= 1000000; // reset to S
        } // else 's' is the default
        // now the time is in seconds
        double baseRate = sampleAveraging.getBaseRateHz();
        double baseSampleTimeS = 1/baseRate; // in S
        // At 250kHz, 1ms gives 0.001 / 0.000004 = 250 samples, which is truncated and then passed
        // on to be converted to the nearest power of two.
        double numSamplesDouble = timeDouble/baseSampleTimeS;
        int numSamples = (int)numSamplesDouble;
        return Utilities.averagingNumberSamplesNearestPowerOf2(numSamples); // this converts to HW avg format
    }


    public String[] numberSamplesToTimeUnits(String numberSamples) {
        return sampleAveraging.numberSamplesToTimeUnits(numberSamples);
    }

    public boolean isStockSampleAveragingTime(String time, String units) {
        double argTime = Double.parseDouble(time);
        UnitConverter.Unit argUnit = UnitConverter.Unit.makeUnit(units);
        UnitConverter.Unit thisUnit = UnitConverter.Unit.makeUnit("uS");
        Map<String, String[]> hwSampleAveraging_Complete = sampleAveraging_Complete();
        for (Map.Entry<String, String[]> entry : hwSampleAveraging_Complete.entrySet()) {
            // time and units
            String[] stockTimeUnits = entry.getValue();
            double timeTime = Double.parseDouble(stockTimeUnits[0]);
            // The stock times are always in microseconds, so each entry is compared with the
            // request after unit conversion; a request of "1" mS matches a stock entry of "1000"
            // us.
            boolean isSame = UnitConverter.isSame(argTime,argUnit,timeTime,thisUnit);
            if (isSame) {
                return true;
            }
        }
        return false;
    }


    /**
     * This returns all of the available sampling averaging options of the sample engine,
     * or a default list of power of 2 averages when the sample engine lists none.
     *
     * @return - a map of all of the labels and individual sampling time [time, units] in uS.
     */
    public Map<String, String[]> sampleAveraging_Complete() {
        Map<String, String[]> map = new LinkedHashMap<>();
        Measure measure = virtualDevice.getMeasure();
        // list of all hardware sample avers
        SampleEngine sampleEngine = measure.getSampleEngine();
        if (sampleEngine == null) {
            return sampleAveraging_Complete_Default();
        }
        List<String> hwAveragingList = sampleEngine.getHwAveraging();
        if (hwAveragingList.isEmpty()) {
            return sampleAveraging_Complete_Default();
        }
        for (String hwAveraging : hwAveragingList) {
            String numberSamples = sampleAveraging.hwAveragingToNumberSamples(hwAveraging);
            double sampleRateUS = sampleAveraging.hwAveragingToSampleTimeUS(hwAveraging);
            // The stock time is truncated to whole microseconds, so at base rates where 1/rate is
            // not whole, such as 300kHz giving 3.33us, the entry shows 3us.
            String s = String.valueOf((int)sampleRateUS);
            // Hardware averaging "0" is labelled "No averaging"; every other value is labelled by
            // its number of samples.
            if (hwAveraging.equals("0")) {
                map.put("No averaging",  new String[]{s, "us"});
            } else {
                map.put(numberSamples +" samples averaged", new String[]{s, "us"});
            }
        }
        return map;
    }

    private Map<String, String[]> sampleAveraging_Complete_Default() {
        int baseRateHz = sampleAveraging.getBaseRateHz();
        Map<String, String[]> map = new LinkedHashMap<>();
        // sample time in uS = number of samples averaged / base rate
        double sampleRateUS = (1d/baseRateHz)*1E6;
        String s = String.valueOf((int)sampleRateUS);
        map.put("No averaging",  new String[]{s, "us"});
        sampleRateUS = (2d/baseRateHz)*1E6;
        s = String.valueOf((int)sampleRateUS);
        map.put("2 samples averaged",  new String[]{s, "us"});
        sampleRateUS = (4d/baseRateHz)*1E6;
        s = String.valueOf((int)sampleRateUS);
        map.put("4 samples averaged",  new String[]{s, "us"});
        sampleRateUS = (8d/baseRateHz)*1E6;
        s = String.valueOf((int)sampleRateUS);
        map.put("8 samples averaged",  new String[]{s, "us"});
        sampleRateUS = (16d/baseRateHz)*1E6;
        s = String.valueOf((int)sampleRateUS);
        map.put("16 samples averaged",  new String[]{s, "us"});
        sampleRateUS = (32d/baseRateHz)*1E6;
        s = String.valueOf((int)sampleRateUS);
        map.put("32 samples averaged",  new String[]{s, "us"});
        sampleRateUS = (64d/baseRateHz)*1E6;
        s = String.valueOf((int)sampleRateUS);
        map.put("64 samples averaged",  new String[]{s, "us"});
        sampleRateUS = (128d/baseRateHz)*1E6;
        s = String.valueOf((int)sampleRateUS);
        map.put("128 samples averaged", new String[]{s, "us"});
        sampleRateUS = (256d/baseRateHz)*1E6;
        s = String.valueOf((int)sampleRateUS);
        map.put("256 samples averaged", new String[]{s, "us"});
        sampleRateUS = (512d/baseRateHz)*1E6;
        s = String.valueOf((int)sampleRateUS);
        map.put("512 samples averaged", new String[]{s, "us"});
        sampleRateUS = (1024d/baseRateHz)*1E6;
        s = String.valueOf((int)sampleRateUS);
        map.put("1024 samples averaged", new String[]{s, "us"});
        sampleRateUS = (2048d/baseRateHz)*1E6;
        s = String.valueOf((int)sampleRateUS);
        map.put("2048 samples averaged", new String[]{s, "us"});
        sampleRateUS = (4096d/baseRateHz)*1E6;
        s = String.valueOf((int)sampleRateUS);
        map.put("4096 samples averaged", new String[]{s, "us"});
        sampleRateUS = (8192d/baseRateHz)*1E6;
        s = String.valueOf((int)sampleRateUS);
        map.put("8192 samples averaged", new String[]{s, "us"});
        sampleRateUS = (16384d/baseRateHz)*1E6;
        s = String.valueOf((int)sampleRateUS);
        map.put("16384 samples averaged", new String[]{s, "us"});
        sampleRateUS = (32768d/baseRateHz)*1E6;
        s = String.valueOf((int)sampleRateUS);
        map.put("32768 samples averaged", new String[]{s, "us"});
        return map;
    }

    /**
     * The model can record at many sampling rates, it is helpful to the user if they do not
     * have to select from a massive list of possibilities. So here we return a much smaller
     * subset of these: the base sample time followed by the fixed choices that are not shorter than it.
     */

    public ArrayList<String> sampleAveragingList_Reduced() {
        ArrayList<ObjectObjectPair<Integer,String>> items = new ArrayList<>();
        items.add(new ObjectObjectPair<>(4,       "4uS"));
        items.add(new ObjectObjectPair<>(16,      "16uS"));
        items.add(new ObjectObjectPair<>(100,     "100uS"));
        items.add(new ObjectObjectPair<>(1000,    "1mS"));
        items.add(new ObjectObjectPair<>(10000,   "10mS"));
        items.add(new ObjectObjectPair<>(100000,  "100mS"));
        items.add(new ObjectObjectPair<>(1000000, "1S"));

        double sampleBaseRateUS = 1.0/sampleAveraging.getBaseRateHz();
        sampleBaseRateUS *= 1E6;
        // Truncation means a base time of 4.9us keeps the fixed choices from 4uS upward.
        int sampleAverBaseRateUS = (int) sampleBaseRateUS;
        String fastest = sampleAverBaseRateUS+"uS";

        ArrayList<String> userItems = new ArrayList<>();
        // The base time is always the first item; a fixed choice with the same label is not added
        // twice, so at 250kHz the list starts "4uS", "16uS".
        userItems.add(fastest); // the fastest possible sampling is always an option
        for (ObjectObjectPair<Integer,String> item : items) {
            // Fixed choices shorter than the base time are dropped.
            if (item.getP() >= sampleAverBaseRateUS) {
                if (!userItems.contains(item.getQ())) {
                    userItems.add(item.getQ());
                }
            }
        }
        return userItems;
    }

    /**
     * Given a time and units, find the stock hardware averaging time to use
     *
     * @param time  eg 12.45, numeric string
     * @param units timeUnit string
     * @return      [ time, units ] of the stock hardware averaging
     */
    public String[] fastestHWTime(String time, String units) {
        UnitConverter uc_us = new UnitConverter("uS");
        ObjectObjectPair<Double, UnitConverter.Unit> time_us = uc_us.convertToBaseUnits(time + units);
        double timeUS = time_us.getP();
        Map<String, String[]> hwStocksValues = sampleAveraging_Complete();
        int numValues = hwStocksValues.size();
        List<String[]> hwStockListTimeUnits = new ArrayList<>();
        int [] hwStockList = new int[numValues];
        int index = 0;
        for (Map.Entry<String, String[]> entry : hwStocksValues.entrySet()) {
            String timeStr = entry.getValue()[0];
            String unitStr = entry.getValue()[1];
            ObjectObjectPair<Double, UnitConverter.Unit> stock_us = uc_us.convertToBaseUnits(timeStr+unitStr);
            // Stock times are truncated to whole microseconds, so a stock time of 4.8us compares
            // as 4.
            hwStockList[index++] = stock_us.getP().intValue();
            hwStockListTimeUnits.add(entry.getValue());
        }
        String [] fastest = null;
        boolean foundFastest = false;
        // Both end checks can be true only for a one-entry map; the second then overwrites the
        // first with the same entry. An empty stock map cannot reach here, because
        // sampleAveraging_Complete always falls back to the default list.
        if (timeUS < hwStockList[0]) {
            // shorter than the first stock time, so use the first value
            fastest = hwStockListTimeUnits.getFirst();
            foundFastest = true;
        }
        if (timeUS > hwStockList[numValues-1]) {
            // longer than the last stock time, so use the last value
            fastest = hwStockListTimeUnits.get(numValues-1);
            foundFastest = true;
        }
        if (!foundFastest) {
            int fastestIndex = 0;
            for (int i = 0; i < numValues-1; i++) {
                int iVal = hwStockList[i];
                int i1Val = hwStockList[i+1];
                // The first bracket that holds the request wins, and its lower bound is returned;
                // a request equal to a stock time matches the bracket ending there, so 16uS
                // between 8uS and 16uS returns 8uS. Indexes come from the stock map order, so that
                // order must be ascending.
                if ( timeUS >= iVal && timeUS <= i1Val) {
                    fastestIndex = i;
                    break;
                }
            }
            fastest = hwStockListTimeUnits.get(fastestIndex);
            // [time and units] of the stock setting at or below the request
            return fastest;
        }
        return fastest;
    }

}
