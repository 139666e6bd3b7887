/*
 * Parses the CSV header line: the first column's text holds the time label and units, and each
 * later column that does not start with "Annotation" or "Comment" becomes an allowed channel.
 * process() must run before the channel queries, which read the list it builds, and before
 * timeUnits() and timeIn_nS, which use the first token it stores. The other methods map channel
 * names to 1-based positions, check the header format and compare channel sets between two
 * headers. Time values are scaled through a converter built for "nS".
 */
package csvUtils.importer;

import com.elsano.qc.utils.UnitConverter;

import java.util.ArrayList;
import java.util.List;

public class CSVHeader {
    // Attributes
    // ----------
    private final String line;
    private String timeUnits;
    private List<String> allowedChannels;

    private final UnitConverter nsUnitConverter = new UnitConverter("nS");

    // Constructor
    // -----------
    public CSVHeader(String line) {
        this.line = line;
    }

    // Methods
    // -------
    public boolean process() {
        // Quotes are stripped before splitting, so a quoted Time uS cell yields the token Time uS;
        // the plain split drops trailing empty tokens.
        String lineQuotesFree = getLine(true);
        String[] lineTokens = lineQuotesFree.split(",");
        if (lineTokens.length == 0) return false;

        allowedChannels = new ArrayList<>();
        for (int i=0; i<lineTokens.length; i++) {
            String lineToken = lineTokens[i];
            if (i==0) { // First Column
                timeUnits = lineToken;
            } else { // All other Columns
                // Filter for Annotations/Comments & ignore them
                boolean isAnnotation = false;
                if (lineToken.startsWith("Annotation") ||
                        lineToken.startsWith("Comment")) isAnnotation = true;
                if (!isAnnotation) allowedChannels.add(lineToken);
            }
        }

        return true;
    }

    // Getter & Setter Methods
    // -----------------------
    public String getLine(boolean removeDoubleQuotesIfPresent) {
        if (removeDoubleQuotesIfPresent) {
            // Removes every double quote, including any inside a field.
            return line.replace("\"", "");
        } else {
            return line;
        }
    }

    public String getTimeUnits() { return timeUnits; }

    public String timeUnits() {
        String[] tokens = timeUnits.split(" ");
        // Expects exactly two space-separated words, so "Time uS" gives "uS", while "Time" alone
        // or "Time in uS" gives null.
        if (tokens.length != 2) return null;
        // 0-th token = "Time" string
        // 1-st token = Units
        return tokens[1];
    }

    public double timeIn_nS(double time) {
        String units = timeUnits(); // Eg. timeUnit = "Time uS" => units="uS"
        // The unit suffix comes from the header's first column, so process() must have run first.
        return nsUnitConverter.convertToBaseUnits_ValueOnly(time,units);
    }

    public List<String> getAllowedChannels() { return allowedChannels; }

    // Returns 1-based Index wrt "Time" at idx 0
    public int colIndex(String colHeaderName) {
        // Returns the position in allowedChannels plus one, leaving 0 for the time column. An
        // exact match counts, and so does a match after trimming and collapsing repeated spaces,
        // so a stored "Ch  B" matches the query "Ch B" and returns 2 if it is the second channel.
        for (int i=0; i<allowedChannels.size(); i++) {
            String allowedChannel = allowedChannels.get(i);
            String s = allowedChannel.trim().replaceAll(" +"," "); // Collapse multiple spaces in free-text
            if (allowedChannel.equals(colHeaderName) || s.equals(colHeaderName)) return i+1;
        }
        return -1; // Channel name not found
    }

    public boolean isChannel(String colHeaderName) {
        for (String allowedChannel : allowedChannels) {
            // Only an exact, case-sensitive match counts here, with no trimming or space
            // collapsing.
            if (allowedChannel.equals(colHeaderName)) return true;
        }
        return false;
    }

    public boolean isValid() {
        for (String allowedChannel : allowedChannels) {
            String s = allowedChannel.trim().replaceAll(" +"," "); // Collapse multiple spaces in free-text
            String[] tokens = s.split(" ");
            // Each channel name must be exactly three space-separated words after normalising,
            // such as "A B C"; an empty channel list counts as valid.
            if (tokens.length != 3) return false;
        }
        return true;
    }

    public List<String> commonAllowedChannels(CSVHeader otherHeader) {
        List<String> commonAllowedChannels = new ArrayList<>();

        // Result order follows otherHeader, and a name repeated there is added once per repeat.
        for (String otherAllowedChannel: otherHeader.allowedChannels) {
            if (allowedChannels.contains(otherAllowedChannel)) commonAllowedChannels.add(otherAllowedChannel);
        }

        return commonAllowedChannels;
    }

    public List<String> nonCommonAllowedChannels(CSVHeader otherHeader) {
        List<String> nonCommon = new ArrayList<>();

        List<String> common = commonAllowedChannels(otherHeader);

        // This header's unmatched channels come first, then the other header's, giving the names
        // found in only one of the two headers.
        for (String allowedChannel: allowedChannels) {
            if (!common.contains(allowedChannel)) {
                nonCommon.add(allowedChannel);
            }
        }

        for (String otherAllowedChannel: otherHeader.allowedChannels) {
            if (!common.contains(otherAllowedChannel)) {
                nonCommon.add(otherAllowedChannel);
            }
        }

        return nonCommon;
    }
}
