/*
 * Turns a device command into a ChannelFunctionsTableRowEntry by running SynChannelParser twice:
 * once for the display channel identifier and once for the function with its arguments. parse logs
 * a warning and returns null if either part cannot be parsed. Otherwise it copies the channel
 * name, group, function name and arguments into a new row and regenerates the command expression
 * from those fields through SyntheticChannelCommandUtils. parseChannel and parseFunction are
 * public and each creates its own SynChannelParser, so they can also be called on their own.
 */
package application.chartWindow.tabPanes.controls.synchls.parser;

import application.chartWindow.tabPanes.controls.synchls.ChannelFunctionsTableRowEntry;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelCommandUtils;

import com.elsano.qc.channelFunctions.parser.SynChannelFunction;
import com.elsano.qc.channelFunctions.parser.SynChannelIdentifier;
import com.elsano.qc.channelFunctions.parser.SynChannelParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyntheticChannelParser {
    private final static Logger LOGGER = LoggerFactory.getLogger(SyntheticChannelParser.class);

    /**
     * Parse the synthetic channel function from a device command
     * Return null if the command cannot be parsed
     *
     * @param deviceCommand the command string
     * @return a ChannelFunctionsTableRowEntry
     */
    public ChannelFunctionsTableRowEntry parse(String deviceCommand) {
        SynChannelFunction functionPart;
        SynChannelIdentifier channelPart;

        // Both parts are parsed before either is checked; when both fail, only the channel warning
        // is logged.
        channelPart = parseChannel(deviceCommand);
        functionPart = parseFunction(deviceCommand);

        if (channelPart == null) {
            LOGGER.warn("Synthetic channel function parser error. Unable to parse the display channel for command: " + deviceCommand);
            return null;
        }

        if (functionPart == null) {
            LOGGER.warn("Synthetic channel function parser error. Unable to parse the channel function for command: " + deviceCommand);
            return null;
        }

        // parse itself never assigns any index other than -1 to the row it returns.
        int idx = -1;
        ChannelFunctionsTableRowEntry row = new ChannelFunctionsTableRowEntry(idx);

        row.setChannelName(channelPart.channelName);
        row.setGroupName(channelPart.channelGroup);
        row.setFunctionName(functionPart.functionName);
        row.setFunctionArguments(functionPart.functionArguments);

        // rebuild the command from the parsed parts
        row.setCommandExpression(SyntheticChannelCommandUtils.generateCreateCommandString(row.getChannelName(),
                row.getGroupName(), row.getFunctionName(), row.getFunctionArguments()));

        // The row's command expression is the regenerated string, not deviceCommand itself, so the
        // original command's formatting is not carried over.
        return row;
    }

    public SynChannelIdentifier parseChannel(String deviceCommand) {
        SynChannelIdentifier selectedParser = null;
        // A fresh SynChannelParser is made per call, so the two parse methods share no parser
        // state; a null result means that part could not be parsed.
        SynChannelParser synChannelParser = new SynChannelParser();
        selectedParser = synChannelParser.parseChannel(deviceCommand);

        return selectedParser;
    }

    public SynChannelFunction parseFunction(String deviceCommand) {
        SynChannelFunction selectedParser = null;
        SynChannelParser synChannelParser = new SynChannelParser();
        selectedParser = synChannelParser.parseFunction(deviceCommand);

        return selectedParser;
    }
}
