/*
 * Turns a device's stream-resampling reply into a readable interval string, or "off". A null,
 * FAIL-prefixed or "off" first line gives "off". Otherwise, lines containing "Group:" are searched
 * for the requested group number, and if there are none the first line itself is read as the
 * interval. The interval goes to a nanosecond count and is rescaled with the divisor and unit from
 * UnitConverter.time_nS_divisor_unit. It is then passed to the sampling object's clampTime and
 * formatted with the averaging object's decimal places. The two constructors differ only in where
 * the sampling and averaging objects come from.
 */
package application.chartWindow.tabPanes.controls;

import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.pairs.ObjectObjectPair;

import java.util.List;

import device.virtualDevice.VirtualDevice;

public class StreamModeResampleParser {
    private final RecordingStreamSampling recordingStreamSampling;
    private final SampleAveraging sampleAveraging;

    public StreamModeResampleParser(RecordingStreamSampling recordingStreamSampling) {
        this.recordingStreamSampling = 
                recordingStreamSampling;
        // The averaging settings are taken from the given sampling object, so both fields describe
        // the same recording stream.
        this.sampleAveraging = 
                recordingStreamSampling.getSampleAveraging();
    }

    public StreamModeResampleParser(VirtualDevice virtualDevice, 
            int group, int baseRateHz) {
        // Builds a new multi-recording sampling for one group of the device and a new averaging
        // object for the base rate, rather than reusing existing ones.
        this.recordingStreamSampling = 
                new MultiRecordingStreamSampling(virtualDevice, group);
        this.sampleAveraging = new SampleAveraging(baseRateHz);
    }

    public String parse(List<String> cmdResponse, int groupNumber) {
        // This default is returned for null or empty input, a failed or off reply, and a group
        // report that lacks groupNumber.
        String resampling = "off";
        if (cmdResponse != null && !cmdResponse.isEmpty()) {
            String response0 = cmdResponse.getFirst();
            if (response0 == null || response0.startsWith("FAIL")) {
                return resampling;
            } else if (response0.equalsIgnoreCase("off")) {
                return resampling;
            } else {
                boolean containsGroup = false;
                for(String responseStr : cmdResponse) {
                    if (responseStr.contains("Group:")) {
                        //is a group report.
                        containsGroup = true;
                        // Example: "Group: 2 500us" gives groupValue "2 500us", tokens ["2",
                        // "500us"], group 2 and interval text "500us". A non-numeric first token
                        // throws NumberFormatException.
                        int colonIndex = responseStr.indexOf(":");
                        String groupValue = responseStr.substring(colonIndex + 1).trim();
                        String[] groupValueTokens = groupValue.split(" ");
                        int groupValueInt = Integer.parseInt(groupValueTokens[0]);
                        if (groupValueInt == groupNumber) {
                            //this is the group we are looking for.
                            String timeUnits = groupValueTokens[1];
                            UnitConverter nsConverter = 
                                    new UnitConverter(UnitConverter.Unit.nS);
                            double totalNS = 
                                    nsConverter.convertToBaseUnits_ValueOnly(timeUnits);
                            ObjectObjectPair<Integer, UnitConverter.Unit> bestFit = 
                                    UnitConverter.time_nS_divisor_unit(totalNS);
                            // The cast truncates toward zero after dividing by the best-fit
                            // divisor, so any fraction below one of the chosen unit is dropped.
                            long timeL = (long) (totalNS / bestFit.getP());
                            String optimizedUnit = bestFit.getQ().getUnit();
                            recordingStreamSampling
                                    .clampTime(String.valueOf(timeL), optimizedUnit, true);
                            resampling = 
                                    Utilities.timeHumanReadable(
                                            timeL, optimizedUnit, sampleAveraging.getNumberDecimalPlaces());
                            return resampling;
                        }
                    }
                }
                // Once any line is a group report, the first line is never read as a plain
                // interval.
                if (containsGroup) {
                    //does not have the group we are looking for.
                    return resampling;
                }
                // For a reply without groups, the whole first line is the interval and goes
                // through the same steps as a matched group's token.
                UnitConverter nsConverter = new UnitConverter(UnitConverter.Unit.nS);
                double totalNS = nsConverter.convertToBaseUnits_ValueOnly(response0);
                ObjectObjectPair<Integer, UnitConverter.Unit> bestFit = UnitConverter.time_nS_divisor_unit(totalNS);
                long timeL = (long) (totalNS / bestFit.getP());
                String optimizedUnit = bestFit.getQ().getUnit();
                recordingStreamSampling.clampTime(String.valueOf(timeL), optimizedUnit, true);
                resampling = 
                        Utilities.timeHumanReadable(timeL, optimizedUnit, sampleAveraging.getNumberDecimalPlaces());
            }
        }
        return resampling;
    }
}
