package application.chartWindow.tabPanes.controls.synchls;

import com.elsano.qc.channelFunctions.ChannelFunctionIF;
import com.elsano.qc.utils.Magnitude;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import properties.ConfigManager;

/**
 * Consists of functions that are used by the synchronous channels control tab itself.
 */
public class ChannelFunction {
    public static final  String                AUTO_MAGNITUDE_VALUE              = "Auto";
    /**
     * Insertion order is kept, so iteration follows the order of the puts below; several channel
     * types share one group, so the map cannot be inverted to a single type.
     */
    public static final  Map<String, String>   CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP = new LinkedHashMap<>();

    static {
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanVoltage", "Voltage");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanCurrent", "Current");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanFrequency", "Freq");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanRMSVoltage", "Voltage");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanRMSCurrent", "Current");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanPower", "VA");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanApparentPower", "VA");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanActivePower", "Power");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanInstantaneousPower", "VA");
    }

    /**
     * Determines which groups should be visible in the twin list selectors depending on the chosen function.
     * Some return types map to fixed groups, all other return types allow every available group.
     *
     * @param functionReturnType function type e.g. 'FREQUENCY'
     * @param allGroups          list of all groups on the right side 'available groups'
     * @return the groups to display for the given return type
     * @see #getSubType(String, List) - some functions have a 'sub-type' e.g. a multiple with a channel
     * vs a scalar.
     */
    public static List<String> getDisplayGroups(String functionReturnType, List<String> allGroups) {
        List<String> displayGroups = new ArrayList<>();

        // The data type that is processed
        switch (functionReturnType.toLowerCase()) {
            case "frequency":
                displayGroups.add("Freq"); // Only frequency based functions
                break;
            case "phase":
                displayGroups.add("Phase");
                break;
            case "instantaneouspower":
            case "apparentpower":
                displayGroups.add("VA");
                break;
            case "activepower":
                displayGroups.add("Power");
                break;
            case "reactivepower":
                displayGroups.add("VAR");
                break;
            // The "int%" type offers two groups, so callers must not assume a single fixed group.
            case "int%":
                displayGroups.add("PF%");
                displayGroups.add("THD%");
                break;
            default:
                // Any other return type can use all groups
                displayGroups.addAll(allGroups);
                break;
        }

        return displayGroups;
    }

    /**
     * @param functionName   e.g. 'multiplier'
     * @param functionTokens function argument tokens
     * @return subType e.g. if second channel is channel or scalar instead
     */
    public static String getSubType(String functionName, List<String> functionTokens) {
        // Check multiplier type here, if arg 2 is a channel then it is type "channel" else a scalar.
        if (functionName.equalsIgnoreCase("multiplier") && functionTokens.size() > 2) {

            // Index 0 is the first channel; index 1 is either the optional magnitude or the second
            // operand.
            int    testArgumentIndex = 1; // multiple start at arg 2
            Optional<String> magnitudeOptional = getMagnitudeEditorValue(functionTokens.get(testArgumentIndex));
            if (magnitudeOptional.isPresent()) {
                // With a magnitude present, the operand moves to index 2, which exists because
                // size is above 2.
                testArgumentIndex++; // magnitude was optional so increment
            }

            String testString = functionTokens.get(testArgumentIndex);
            // The channel pattern is tested before number parsing, so a token matching both is
            // treated as a channel.
            if (ChannelFunctionIF.CHANNEL_PARAMETER_PATTERN.matcher(testString).matches()) {
                return "channel";
            }
            // This can throw a NumberFormatException
            try {
                Double.parseDouble(testString);
                return "scalar";
            } catch (NumberFormatException e) {
                // Value is neither a channel nor a scalar, so there is no sub-type.
            }
        }

        // Null means "no sub-type", both for other functions and for an operand that is neither
        // channel nor number.
        return null;
    }

    /**
     * Inserts any necessary optional parameters into the provided list, if they are not present, using
     * the least surprising value.
     * Some functions have optional parameters, however most end points (commands) use positional arguments so will
     * fail if optional arguments are omitted. This method is responsible for ensuring they are added.
     * For example multiplier, if the second arg is magnitude, then no problem, but if its a channel, add in 'Auto'
     * String.
     *
     * @param functionName  name of function, e.g. 'multiplier'
     * @param rawArguments     original argument tokens from the command string, e.g. 'ch1, ch2, '
     * @return list of arguments where now contains auto magnitude if not present. e.g. 'ch1, Auto, ch2, '
     */
    public static List<String> reifyOptionalArguments(String functionName, List<String> rawArguments) {
        // The size check matches getSubType, so a two-token multiplier is returned unchanged
        // without an "Auto".
        if (functionName.equalsIgnoreCase("multiplier") && rawArguments.size() > 2) {

            // raw arguments for ['ch1','channel2','']
            // Look at second arg, if present then great.
            Optional<String> magnitudeOptional = getMagnitudeEditorValue(rawArguments.get(1));
            if (magnitudeOptional.isEmpty()) {
                // There was no optional magnitude parameter. Need to add 'Auto' into the arguments
                List<String> arguments = new ArrayList<>();
                // Example: ['ch1','ch2',''] becomes ['ch1','Auto','ch2',''], so positional
                // commands see the magnitude in slot 1.
                arguments.add(rawArguments.getFirst());
                arguments.add("Auto");
                arguments.addAll(rawArguments.subList(1, rawArguments.size()));

                return arguments;
            }
        }

        // The same list instance is returned, not a copy, so changes by the caller affect the
        // input.
        return rawArguments; // Nothing has changed
    }

    /**
     * @param magnitudeInput magnitude parameter or 'Auto'
     * @return The value that is set in the magnitude editor. Empty if input was null, blank or not a magnitude.
     */
    public static Optional<String> getMagnitudeEditorValue(String magnitudeInput) {
        if (magnitudeInput == null || magnitudeInput.trim().isEmpty()) {
            return Optional.empty();
        }

        // Any casing of "auto" is normalised to the exact constant, so comparisons later can be
        // exact.
        if (AUTO_MAGNITUDE_VALUE.equalsIgnoreCase(magnitudeInput)) {
            return Optional.of(AUTO_MAGNITUDE_VALUE);
        }

        // Non-auto input that Magnitude does not recognise gives empty, which callers treat as "no
        // magnitude given".
        return Magnitude.fromParameter(magnitudeInput).map(Magnitude::getDisplayName);
    }

    /**
     * @return The values that can be displayed in the magnitudeEditor
     */
    public static List<String> getPermittedMagnitudeEditorValues() {
        List<String> displayValues = new ArrayList<>();
        // "Auto" is always first so it appears at the top of the editor choices.
        displayValues.add(AUTO_MAGNITUDE_VALUE);
        displayValues.addAll(getPermittedMagnitudeEditorValuesWithoutAuto());
        return displayValues;
    }

    /**
     * @return The values that can be displayed in the magnitudeEditor, without the 'Auto' display value.
     */
    public static List<String> getPermittedMagnitudeEditorValuesWithoutAuto() {
        // The order here, largest to smallest, is the order shown in the editor.
        return new ArrayList<>(Stream.of(Magnitude.MEGA,
                                         Magnitude.KILO,
                                         Magnitude.UNIT,
                                         Magnitude.MILLI,
                                         Magnitude.MICRO,
                                         Magnitude.NANO
        ).map(Magnitude::getDisplayName).toList());
    }

    /**
     * @param topLevelFilterOption filter name to look up
     * @return the matching configured filter name, or empty if there is none
     */
    public static Optional<String> getFilterHeaderValue(String topLevelFilterOption) {
        if (topLevelFilterOption == null || topLevelFilterOption.trim().isEmpty()) {
            return Optional.empty();
        }

        List<String> filterNames = ConfigManager.getInstance().getAppConfigManager().getFilterNames();
        // Matching is exact and case-sensitive; the stored configured string is returned.
        if (filterNames.contains(topLevelFilterOption)) {
            final int index = filterNames.indexOf(topLevelFilterOption);
            return Optional.of(filterNames.get(index));
        }
        return Optional.empty();
    }

    /**
     * @return The values that can be displayed in the filterEditor
     */
    public static List<String> getPermittedFilterEditorValues() {
        // A copy is returned so callers can modify it without touching the configuration list.
        return new ArrayList<>(ConfigManager.getInstance().getAppConfigManager().getFilterNames());
    }

}
