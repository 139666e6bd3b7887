package application.chartWindow.tabPanes.controls.synchls;

import java.util.List;

/**
 * Command writers for synthetic channel commands.
 */
public class SyntheticChannelCommandUtils {

    /**
     * @param channelName    user editable name of channel e.g. My Channel
     * @param groupName      user editable group of template
     * @param functionName   name of function, e.g. 'add'
     * @param argumentValues args values to pass to function, e.g. (ch1,ch2) for add
     * @return create streaming channel command expression based off provided params.
     */
    public static String generateCreateCommandString(String channelName, String groupName, String functionName, List<String> argumentValues) {
        // Example: ("My Chan","Volt","add",[ch1,ch2]) gives "stream create channel chan(My
        // Chan,Volt) add(ch1,ch2)"; values are not escaped, so commas inside a name change how it
        // is split.
        return "stream create channel " + "chan" + "(" + channelName + "," + groupName + ")" + " " + functionName + "(" + String.join(",", argumentValues) + ")";
    }

    /**
     * Remove a channel of this group and name
     * @param channelName e.g. 'My Channel'
     * @param groupName   e.g. 'Voltage'
     * @return command that explicitly removes a channel.
     */
    public static String generateDeleteCommandString( String channelName, String groupName) {
        return  "stream created channel" + " " + "delete" + " " + "chan" + "(" + channelName + "," + groupName + ")";
    }

    /**
     * Converts an abbreviated deviceGroup from the sync channels group properties, to a display version.
     * e.g. "v" -> "Voltage"
     *
     * @param deviceGroup group as shown in the SyncList
     * @return group as displayed in a channel.
     */
    public static String convertAbbreviatedGroupToDisplayGroup(final String deviceGroup) {
        // Unknown groups are returned untrimmed and in their original case; only the matching is
        // trimmed and lower-cased.
        return switch (deviceGroup.trim().toLowerCase()) {
            case "v" -> "Voltage"; // V for voltage
            case "a" -> "Current"; // A for Amp
            case "w" -> "Power"; // Watt for power
            case "d" -> "Digital"; // Digital inputs
            default -> deviceGroup; // If nothing else matches return as is.
        };
    }

    /**
     * Reverses conversion done by {@link #convertAbbreviatedGroupToDisplayGroup(String)}
     * @param displayGroup e.g. "Voltage"
     * @return abbreviated variant
     */
    public static String convertDisplayGroupToAbbreviatedGroup(final String displayGroup) {
        // This inverts only the four known groups; other display groups pass through unchanged.
        return switch (displayGroup.trim().toLowerCase()) {
            case "voltage" -> "v"; // V for voltage
            case "current" -> "a"; // A for Amp
            case "power" -> "w"; // Watt for power
            case "digital" -> "d"; // Digital inputs
            default -> displayGroup; // If nothing else matches return as is.
        };
    }

    /**
     * @param channelName      e.g. "My Channel"
     * @param channelGroupName e.g. "Voltage"
     * @return command string for checking whether channel name exists
     */
    public static String generateExistsQueryCommandString(String channelName, String channelGroupName) {
        return  "stream created channel" + " " + "chan" + "(" + channelName + "," + channelGroupName + ")" + "?";
    }
}
