package externalInterface.cmdparser;

import com.elsano.qc.utils.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This class provides functionality related to parsing of Command strings.
 * </p>
 * 
 * @see Command
 * @see CommandParser
 */
public final class CommandString {

    /**
     *  Command string
     */
    private String cmdString;

    /**
     *  Error message
     */
    private String errorMsg;

////////////////////////////////////////////////////////////////////////////////
    /**
     *  Constructs Command string
     *
     * @param cmdString  Command string
     */
    public CommandString(final String cmdString) {

        this.cmdString = cmdString;
    }

////////////////////////////////////////////////////////////////////////////////
    /**
     *  Command string property accessor
     *
     * @return  Command string
     */
    public String getCmdString() {

        return cmdString;
    }

////////////////////////////////////////////////////////////////////////////////
    /**
     *  Error message from validation of Command string
     *
     * @return  Error message from validation of Command string
     */
    public String getErrorMsg() {

        return errorMsg;
    }


////////////////////////////////////////////////////////////////////////////////
    /**
     *  Prepares Command string for parsing.
     *
     * @return  Trimmed command string with extra spaces removed; e.g. name = RunPSD results in name=RunPSD 
     */
    public String prepareForParsing_PREV() {

        String preparedCmdString;

        // Works on a copy, so cmdString itself is never modified; a null cmdString throws here
        // because this variant has no null check.
        preparedCmdString = cmdString;
        preparedCmdString = preparedCmdString.replaceAll("\\s{2,}", " ");
        preparedCmdString = preparedCmdString.trim(); // Remove leading / trailing white-space 

        // Remove extr spaces around '=' if it is used
        int numEquals = 0;
        for (int i = 0; i < preparedCmdString.length(); i++)
            if (preparedCmdString.charAt(i) == '=') ++numEquals;
        // Without any '=' the string is returned as collapsed and trimmed only.
        if (numEquals == 0) return preparedCmdString;

        preparedCmdString = preparedCmdString.replaceAll("\\s*=\\s*", "=");

        return preparedCmdString;
    }

////////////////////////////////////////////////////////////////////////////////
    /**
     *  Prepares Command string for parsing.
     *
     * @return  Trimmed command string with extra spaces removed; e.g. name = RunPSD results in name=RunPSD 
     */
    public String prepareForParsing() {

        String preparedCmdString;

        // errorMsg is reset on every call, so it always reflects the most recent preparation.
        errorMsg = "OK";
        if (cmdString == null) {
            errorMsg = CommandParser.errorMessage(cmdString, "Command string is empty");
            return null;
        }
        if (cmdString.isEmpty()) {
            errorMsg = CommandParser.errorMessage(cmdString, "Command string is empty");
            return null;
        }

        preparedCmdString = cmdString;
        // Line breaks are deleted rather than turned into spaces, so "a\nb" becomes "ab".
        preparedCmdString = preparedCmdString.replaceAll("\r", ""); // Remove carriage return symbols 
        preparedCmdString = preparedCmdString.replaceAll("\n", ""); // Remove new line symbols

        //
        // Validate string
        //

        boolean containsDoubleQuotes = cmdString.contains("\"");
        // Stays -1 when there are no quotes; the loops bounded by numDoubleQuotes - 1 then never
        // run.
        int numDoubleQuotes = -1;
        if (containsDoubleQuotes) {
            numDoubleQuotes = Utilities.numberOccurrencesOf(preparedCmdString, '"');
            // An odd quote count means some quote has no partner, so the string is rejected before
            // pairing quotes by index.
            if (!Utilities.isEven(numDoubleQuotes)) {
                errorMsg = CommandParser.errorMessage(cmdString, "Command string contains non-matching \"");
                return null;
            }
        } // if (containsDoubleQuotes)

        //
        //  Save string inside " "
        //

        if (containsDoubleQuotes) {
            List<Integer> doubleQuoteIndices = new ArrayList<>();
            for (int i = 0; i < preparedCmdString.length(); ++i) {
                char ch = preparedCmdString.charAt(i);
                if (ch == '"') doubleQuoteIndices.add(i);
            } // for all char

            List<String> doubleQuotedStrings = new ArrayList<>();
            // Quotes are paired in order (0,1), (2,3), ...; e.g. four quotes give two quoted
            // strings.
            for (int i = 0; i < numDoubleQuotes - 1; i = i+2) { // Not passing last ", which is why -1 
                int startIndex = doubleQuoteIndices.get(i);
                int endIndex = doubleQuoteIndices.get(i+1);
                // Adjacent quotes such as "" are rejected, so every saved quoted string has at
                // least one character.
                if (endIndex == startIndex + 1) {
                    errorMsg = CommandParser.errorMessage(cmdString, "Command string contains empty double quotes");
                    return null;
                }
                // Quoted contents are saved before whitespace collapsing so that runs of spaces
                // inside quotes survive.
                String doubleQuotedString = preparedCmdString.substring(startIndex+1, endIndex); // Do not save " " 
                doubleQuotedStrings.add(doubleQuotedString);
            }

            //
            // Remove multiple spaces outside " "
            //

            preparedCmdString = preparedCmdString.replaceAll("\\s{2,}", " ");
            preparedCmdString = preparedCmdString.trim(); // Remove leading / trailing white-space 

            //
            // Replace strings inside " " wit their saved copies 
            //

            doubleQuoteIndices.clear();
            // Quote positions are found again because collapsing and trimming may have shifted
            // them.
            for (int i = 0; i < preparedCmdString.length(); ++i) {
                char ch = preparedCmdString.charAt(i);
                if (ch == '"') doubleQuoteIndices.add(i);
            } // for all char

            // Each collapsed quoted section is swapped back for its saved copy, so internal
            // spacing is restored exactly.
            for (int i = numDoubleQuotes - 2, j = i / 2; i >= 0; i = i-2, j--) { // From the last pair, so no replacement shifts a quote still to come 
                int startIndex = doubleQuoteIndices.get(i) + 1; // Not saving " 
                int endIndex = doubleQuoteIndices.get(i+1); // Saving position of " 
                String doubleQuotedString = doubleQuotedStrings.get(j);
                // Quote positions are not recomputed after each replacement; going from the last
                // pair back means a replacement only changes text after the quotes still to use.
                preparedCmdString = Utilities.replaceSubstring(preparedCmdString, startIndex, endIndex, 
                    doubleQuotedString);
            }

        }
        else {
            preparedCmdString = preparedCmdString.replaceAll("\\s{2,}", " ");
            preparedCmdString = preparedCmdString.trim(); // Remove leading / trailing white-space 
        }

        //
        // Remove extra spaces around '=' if it is used
        //

        int numEquals = 0;
        for (int i = 0; i < preparedCmdString.length(); i++)
            if (preparedCmdString.charAt(i) == '=') ++numEquals;
        // Strings with no '=' skip the regex pass below.
        if (numEquals == 0) {
            return preparedCmdString;
        }

        // Whitespace on both sides of every '=' is removed, quoted text included; e.g. name =
        // RunPSD gives name=RunPSD.
        preparedCmdString = preparedCmdString.replaceAll("\\s*=\\s*", "=");

        return preparedCmdString;
    }

////////////////////////////////////////////////////////////////////////////////
    /**
     *  Returns array of tokens.
     *
     * @return  Array of tokens for this Command string
     */
    public String[] preparedTokens() {

        String[] tokens = null;
        // prepareForParsing returns null for null, empty or malformed input, so callers are
        // expected to check isValid first.
        String preparedString = prepareForParsing();

        //
        // Prepared string doesn't contain any Strings inside " ", so we can
        // use split() safely 
        //

        boolean containsDoubleQuotes = preparedString.contains("\"");
        if (!containsDoubleQuotes) {
            // With no quotes the prepared string has single spaces and no edge spaces, so
            // splitting on one space gives no empty tokens.
            tokens = preparedString.split(" ");
            return tokens;
        }

        //
        //  Do manual string parsing for Strings potentially inside " "
        //

        int strLength = preparedString.length();
        boolean inToken = false;
        int tokenStartIndex = -1;
        int tokenEndIndex = -1;
        boolean betweenQuotes = false;
        List<String> tokensList = new ArrayList<String>();
        for (int i = 0; i < strLength; i++) {
            char ch = preparedString.charAt(i);
            
            // Toggling on each quote keeps the quote characters, and any whitespace between them,
            // inside a single token.
            if (ch == '"') betweenQuotes = !betweenQuotes; 

            boolean is_ch_ws = Character.isWhitespace(ch);
            if (is_ch_ws) inToken = false; else inToken = true;

            if (betweenQuotes) inToken = true;

            if (inToken) {
                if (tokenStartIndex == -1) tokenStartIndex = i;
                tokenEndIndex = i;
            }

            // At the last character the open token is closed, as there is no following whitespace
            // to close it.
            if (inToken && i == strLength - 1) {
                String token = preparedString.substring(tokenStartIndex);
                tokensList.add(token);
            }

            // A whitespace character outside quotes ends the current token; e.g. a "b c" d yields
            // a, "b c" and d.
            if (!inToken && tokenStartIndex != -1 && tokenEndIndex != -1) {
                String token;
                if (tokenEndIndex >= strLength - 1) {
                    token = preparedString.substring(tokenStartIndex); 
                }
                else {
                    token = preparedString.substring(tokenStartIndex, tokenEndIndex + 1); // Extracts [start, end] of the token 
                }
                tokensList.add(token);
                tokenStartIndex = -1;
                tokenEndIndex = -1;
            }

        }

        tokens = tokensList.toArray(new String[tokensList.size()]);

        return tokens;
    }

////////////////////////////////////////////////////////////////////////////////
    /**
     * Validates Command string
     *
     * @return True if the Command string is valid; false otherwise
     */
    public boolean isValid() {

        // isValid repeats the empty checks so errorMsg gets set even before preparation runs.
        errorMsg = "OK";
        if (cmdString == null) {
            errorMsg = CommandParser.errorMessage(cmdString, "Command string is empty");
            return false;
        }
        if (cmdString.isEmpty()) {
            errorMsg = CommandParser.errorMessage(cmdString, "Command string is empty");
            return false;
        }

        //
        // Preprocessing of string and validation done in parsing step  
        //

        String preparedString = prepareForParsing();
        // errorMsg already holds the reason set by prepareForParsing.
        if (preparedString == null) return false;

        //
        // Check that each '=' is followed by non-empty string
        //

        for (int i = 0; i < preparedString.length(); i++) {
            if (preparedString.charAt(i) == '=') {
                // A trailing '=' means a named argument with no value.
                if (i == preparedString.length() - 1) { // No chars after '=' at all 
                    errorMsg = CommandParser.errorMessage(cmdString, "Command string contains an empty " + 
                        "value assigned to named argument");
                    return false;
                }
                boolean non_ws_found = false;
                // Because spaces around '=' were removed, this only fails when nothing but
                // whitespace follows.
                for (int j = i + 1; j < preparedString.length(); j++) { // Look for non_ws char until end of string 
                    if (!Character.isWhitespace(preparedString.charAt(j))) { // do we have non-ws char?
                        non_ws_found = true;
                        break;
                    }
                } // for j 
                if (!non_ws_found) {
                    errorMsg = CommandParser.errorMessage(cmdString, "Command string contains an empty " + 
                        "value assigned to named argument");
                    return false;
                }
            }
        } // for i

        return true;
    }

////////////////////////////////////////////////////////////////////////////////
    /**
     *  Extracts Command matching cmdString. 
     *  The input Command string may contain both Command name, arguments, and argument values. 
     *  This method extracts the longest matching Command name preceeding valid arguments in the input argument cmdString.
     *  For example: if input cmdString = 'ExtractMeasurementData AssertSector Settings', and there are 2 commands: 
     *  ExtractMeasurementData and ExtractMeasurementData AssertSector Settings then ExtractMeasurementData 
     *  AssertSector Settings will be selected. Returned value will be: ExtractMeasurementData AssertSector Settings
     *
     * @param cmdString Input command string that can contain both Command name and arguments and values
     * @return Command name string extracted from cmdString
     */
    public static String extractCommand(final String cmdString) {

        // Returns null for null or empty input, and also whenever no known command matches.
        if (cmdString == null || cmdString.isEmpty()) return null;

        // Convert cmdString to array of tokens 
        String preparedCmdString = cmdString.replaceAll("\\s{2,}", " ");
        preparedCmdString = preparedCmdString.trim(); // Remove leading / trailing white-space 
        // Quoted multi-word values can be split apart here, which only affects argument tokens
        // after the command name.
        String[] preparedCmdStringTokens = preparedCmdString.split(" "); // This may not capture multi-word " " strings correctly 
        int numPreparedCmdStringTokens = preparedCmdStringTokens.length;

        int maxNumMatchingTokens = 0;
        String matchingCommand = null;
        Map<String, QPSCommand> commands = QPSCommandHandler.commandMap();
        Iterator<String> commandsKeySetIt = commands.keySet().iterator();
        while (commandsKeySetIt.hasNext()) {
            String command = commandsKeySetIt.next();
            String[] commandTokens = command.split(" ");
            int numCommandTokens = commandTokens.length;
            // A command with more words than the input cannot be its prefix.
            if (numPreparedCmdStringTokens < numCommandTokens) continue; // Command can't be longer than cmdString 

            int minArrayLength = Math.min(preparedCmdStringTokens.length, commandTokens.length);
            int numMatchingTokens = 0;
            // Tokens are compared position by position, and the count must equal the command's
            // length, so a command matches only as a full leading prefix.
            for (int i = 0; i < minArrayLength; i++) {
                if (preparedCmdStringTokens[i].equals(commandTokens[i])) { // For multi-word " " strings equals will fail 
                    numMatchingTokens++;
                }
            }

            // All tokens of the command must match the leading tokens of cmdString

            if (numMatchingTokens == numCommandTokens) { // We found matching command!
                // Strict '>' keeps the first command found when two equally long commands match;
                // key order comes from the map.
                if (numMatchingTokens > maxNumMatchingTokens) { // We want to find the one with most matching tokens 
                    matchingCommand = command;
                    maxNumMatchingTokens = numMatchingTokens;
                }
            }
        }

        return matchingCommand;
    }

}
